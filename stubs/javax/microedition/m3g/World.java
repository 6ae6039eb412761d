// Stand-in for JSR-184 javax.microedition.m3g.World: a Group with an active camera.
package javax.microedition.m3g;

public class World extends Group {

    Camera activeCamera;

    public World() {
    }

    public void setActiveCamera(Camera camera) {
        if (camera == null) {
            throw new NullPointerException();
        }
        activeCamera = camera;
    }
}
