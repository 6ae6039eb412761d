// Stand-in for JSR-184 javax.microedition.m3g.Graphics3D: binds the target and draws nothing.
package javax.microedition.m3g;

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
        this.target = target;
    }

    /**
     * Draws nothing, and skips the check JSR-184 makes that a target is bound.
     */
    public void render(World world) {
    }

    public void releaseTarget() {
        target = null;
    }
}
