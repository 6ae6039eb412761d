// Stand-in for JSR-184 javax.microedition.m3g.Transformable: the component transform is kept.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    float tx, ty, tz;
    float sx = 1.0F, sy = 1.0F, sz = 1.0F;
    float angle, ax, ay, az;

    Transformable() {
    }

    public void setTranslation(float tx, float ty, float tz) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
    }

    public void translate(float tx, float ty, float tz) {
        this.tx += tx;
        this.ty += ty;
        this.tz += tz;
    }

    /**
     * Does not reject a zero axis with a nonzero angle, which JSR-184 refuses with
     * IllegalArgumentException.
     */
    public void setOrientation(float angle, float ax, float ay, float az) {
        this.angle = angle;
        this.ax = ax;
        this.ay = ay;
        this.az = az;
    }

    public void scale(float sx, float sy, float sz) {
        this.sx *= sx;
        this.sy *= sy;
        this.sz *= sz;
    }
}
