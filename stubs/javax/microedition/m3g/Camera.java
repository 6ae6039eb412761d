// Stand-in for JSR-184 javax.microedition.m3g.Camera: nothing is rendered, so the projection is not kept.
package javax.microedition.m3g;

public class Camera extends Node {

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}
