// Stand-in for JSR-184 javax.microedition.m3g.Mesh: a node without geometry, made by the Loader.
package javax.microedition.m3g;

public class Mesh extends Node {

    Mesh() {
    }
}
