// Stand-in for JSR-184 javax.microedition.m3g.Camera: the projection is checked but not used.
package javax.microedition.m3g;

public class Camera extends Node {

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0.0F || fovy >= 180.0F || aspectRatio <= 0.0F || near <= 0.0F || far <= 0.0F
                || near == far) {
            throw new IllegalArgumentException();
        }
    }
}
