// Stand-in for JSR-184 javax.microedition.m3g.Loader: reads uncompressed M3G files, keeping only
// Group, World and Mesh objects with their user IDs, translations and children.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class Loader {

    private static final byte[] FILE_ID = {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};

    private byte[] data;
    private int pos;

    private Loader(byte[] data) {
        this.data = data;
    }

    public static Object3D[] load(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException();
        }
        // Reads the name only as a class-path resource, whereas JSR-184 also accepts other URIs
        // and PNG images.
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("not found: " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        try {
            return new Loader(out.toByteArray()).read();
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("truncated: " + name);
        }
    }

    private int u8() {
        return data[pos++] & 0xFF;
    }

    private int u32() {
        pos += 4;
        return (data[pos - 4] & 0xFF) | (data[pos - 3] & 0xFF) << 8 | (data[pos - 2] & 0xFF) << 16 | data[pos - 1] << 24;
    }

    private float f32() {
        return Float.intBitsToFloat(u32());
    }

    private Object3D[] read() throws IOException {
        for (int i = 0; i < FILE_ID.length; i++) {
            if (data[i] != FILE_ID[i]) {
                throw new IOException("not an M3G file");
            }
        }
        pos = FILE_ID.length;
        // Index 0 is the null reference and index 1 the Header; others are null when not kept.
        Vector objects = new Vector();
        objects.addElement(null);
        while (pos < data.length) {
            int start = pos;
            // Refuses compressed sections, which JSR-184 inflates, and skips each section's
            // checksum without checking it.
            if (u8() != 0) {
                throw new IOException("compressed section");
            }
            int end = start + u32();
            pos += 4;
            while (pos < end - 4) {
                int type = u8();
                int next = u32();
                next += pos;
                if ((objects.size() == 1) != (type == 0)) {
                    throw new IOException("bad header");
                }
                // Objects of any other type are kept as null and are left out of the result,
                // whereas JSR-184 builds every object type.
                Node node = null;
                if (type == 9) {
                    node = new Group();
                } else if (type == 22) {
                    node = new World();
                } else if (type == 14) {
                    node = new Mesh();
                }
                if (node != null) {
                    readNode(node);
                    if (node instanceof Group) {
                        for (int n = u32(); n > 0; n--) {
                            int index = u32();
                            if (index >= objects.size()) {
                                throw new IOException("bad reference");
                            }
                            Object child = objects.elementAt(index);
                            if (child instanceof Node) {
                                ((Group) node).addChild((Node) child);
                            }
                        }
                    }
                    if (pos > next) {
                        throw new IOException("bad object length");
                    }
                }
                objects.addElement(node);
                pos = next;
            }
            pos = end;
        }
        Vector roots = new Vector();
        for (int i = 2; i < objects.size(); i++) {
            Node node = (Node) objects.elementAt(i);
            if (node != null && node.parent == null) {
                roots.addElement(node);
            }
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private void readNode(Node node) {
        node.userID = u32();
        // Skips animation tracks and user parameters, which JSR-184 would attach to the node.
        int skip = 4 * u32();
        pos += skip;
        for (int n = u32(); n > 0; n--) {
            pos += 4;
            skip = u32();
            pos += skip;
        }
        if (u8() != 0) {
            node.setTranslation(f32(), f32(), f32());
            pos += 28;
        }
        if (u8() != 0) {
            pos += 64;
        }
        node.setRenderingEnable(u8() != 0);
        pos += 6;
        if (u8() != 0) {
            pos += 10;
        }
    }
}
