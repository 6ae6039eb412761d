// Stand-in for JSR-184 javax.microedition.m3g.Node: parent and rendering flag are kept; nothing is
// rendered, so alignment has no effect.
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    public static final int NONE = 144;
    public static final int ORIGIN = 145;
    public static final int Y_AXIS = 147;

    Node parent;
    boolean renderingEnabled = true;

    Node() {
    }

    void copied() {
        parent = null;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public void setAlignment(Node zRef, int zTarget, Node yRef, int yTarget) {
    }

    public final void align(Node reference) {
    }
}
