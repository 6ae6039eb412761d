// Stand-in for JSR-184 javax.microedition.m3g.World: a Group with an active camera (nothing renders it).
package javax.microedition.m3g;

public class World extends Group {

    Camera activeCamera;

    public World() {
    }

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }
}
