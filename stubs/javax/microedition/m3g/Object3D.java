// Stand-in for JSR-184 javax.microedition.m3g.Object3D: user ID, duplicate, find and references;
// nothing is animated.
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {

    int userID;

    Object3D() {
    }

    public final int animate(int time) {
        return Integer.MAX_VALUE;
    }

    public final Object3D duplicate() {
        Object3D copy;
        try {
            copy = (Object3D) clone();
        } catch (CloneNotSupportedException e) {
            throw new Error();
        }
        copy.copied();
        return copy;
    }

    // Called on a fresh shallow copy made by duplicate.
    void copied() {
    }

    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        Object3D[] refs = new Object3D[getReferences(null)];
        getReferences(refs);
        for (int i = 0; i < refs.length; i++) {
            Object3D found = refs[i].find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public int getReferences(Object3D[] references) {
        return 0;
    }
}
