// Stand-in for JSR-184 javax.microedition.m3g.Group: a list of child nodes.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    Vector children = new Vector();

    public Group() {
    }

    void copied() {
        super.copied();
        Vector old = children;
        children = new Vector();
        for (int i = 0; i < old.size(); i++) {
            addChild((Node) ((Node) old.elementAt(i)).duplicate());
        }
    }

    /**
     * Takes over a child that belongs to another group, without the IllegalArgumentException that
     * JSR-184 throws.
     */
    public void addChild(Node child) {
        if (child.parent == this) {
            return;
        }
        children.addElement(child);
        child.parent = this;
    }

    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            children.removeElement(child);
            child.parent = null;
        }
    }

    public int getReferences(Object3D[] references) {
        int n = children.size();
        if (references != null) {
            children.copyInto(references);
        }
        return n;
    }
}
