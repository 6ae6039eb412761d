// Stand-in for JSR-184 javax.microedition.m3g.Graphics3D: checks the calls as the real one does
// and draws nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {

    private static Graphics3D instance;
    private Object target;

    private Graphics3D() {
    }

    public static final Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        if (target == null) {
            throw new NullPointerException();
        }
        if (!(target instanceof Graphics)) {
            throw new IllegalArgumentException();
        }
        if (this.target != null) {
            throw new IllegalStateException();
        }
        this.target = target;
    }

    public void render(World world) {
        if (world == null) {
            throw new NullPointerException();
        }
        if (target == null) {
            throw new IllegalStateException();
        }
        Node n = world.activeCamera;
        while (n != null && n != world) {
            n = n.parent;
        }
        if (n == null) {
            throw new IllegalStateException();
        }
    }

    public void releaseTarget() {
        target = null;
    }
}
