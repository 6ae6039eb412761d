import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;

final class GameScreen
        extends GameCanvas implements Runnable {

    private static int[] posY = new int[32];
    private static Group[] actorNodes = new Group[32];
    private static int[][][] animFrames2 = new int[8][15][];
    private static int[][] animKeys = new int[8][];

    private static Image backgroundImage;
    static int screenWidth;
    private static Graphics graphics;

    private static int frame;
    private static boolean inMenu;

    private static Object3D loadMesh(String path) {

        // The progress indicator is drawn only while in the menu.
        if (inMenu) drawProgress();
        // Only the first root object of the file is returned.
        return Loader.load(path)[0];
    }

    private static Image loadImage(String path) {

        if (inMenu) drawProgress();
        return Image.createImage(path);
    }

    private static void drawProgress() {

        if (backgroundImage == null) backgroundImage = Image.createImage("/load.png");

        // The image is a strip of four equal frames, and only one is shown at a time.
        int imgWidth = backgroundImage.getWidth() >> 2;
        int imgHeight = backgroundImage.getHeight();

        int posX = (screenWidth - imgWidth) - 1;

        graphics.setClip(posX, 2, imgWidth, imgHeight);
        // frame & 3 cycles through the four frames on each call.
        graphics.drawImage(backgroundImage, posX - ((frame++ & 3) * imgWidth), 2, 0);

        ((GameCanvas) Assets.slotNodes).flushGraphics();
        System.gc();
    }

    private static void loadModels() {

        System.gc();

        for (int i = 8; --i >= 0; ) {
            byte[] aux = Assets.readBytes("/model." + i + ".bin");
            try {
                // The outer loop has no exit of its own; it stops when an index runs past the end
                // of the file or a token fails to parse, and the catch moves on to the next model
                // file.
                int offset = -2;

                while (true) {
                    // Each line starts two bytes after the previous one ended, skipping the CR LF
                    // break; starting at -2 puts the first line at 0.
                    offset += 2;
                    // Check whether this is animation line.
                    String token;

                    int pos = offset;
                    do {
                        offset++;
                    } while (aux[offset] != ',');

                    if ((token = new String(aux, pos, offset - pos)).compareTo("kick") == 0) {
                        // Count the amount of tokens inside the line.
                        int amount = 1;
                        pos = offset;
                        do {
                            offset++;
                            if (offset >= aux.length) break;
                            if (aux[offset] == 13) break;
                            if (aux[offset] == ',') amount++;
                        } while (true);

                        offset = pos;

                        animKeys[i] = new int[amount];
                        int idx = 0;
                        // Get all the tokens of the line.
                        // The token looks like: [frame]=model id.
                        while (offset < aux.length) {
                            if (aux[offset] == 13) break;
                            offset++; // Skip the separator.
                            // Get the frame.
                            pos = offset;
                            do {
                                offset++;
                            } while (aux[offset] != '=');
                            // Save the frame.
                            int frame = Integer.parseInt(new String(aux, pos, offset - pos)) * 100;
                            // Get the model id.
                            offset++;
                            pos = offset;
                            do {
                                offset++;
                                if (offset >= aux.length) break;
                                if (aux[offset] == ',') break;
                                if (aux[offset] == 13) break;
                            } while (true);
                            // Save the key.
                            int temp = Integer.parseInt(new String(aux, pos, offset - pos)) << 16;
                            // The model id goes in the upper 16 bits and frame*100 in the lower
                            // bits, so "3=5" becomes (5 << 16) | 300.
                            animKeys[i][idx++] = temp | frame;
                        }
                    } else {
                        // Parse frame sequences.
                        int anim = Integer.parseInt(token);
                        // Get if sequence must be reversed.
                        offset++;
                        pos = offset;
                        do {
                            offset++;
                        } while (aux[offset] != ',');
                        // Any marker other than ">" makes the sequence play forward and then back.
                        boolean reverse = new String(aux, pos, offset - pos).compareTo(">") != 0;
                        // Get all frames inside the sequence.
                        int currPos, dstPos, nextStart, reverseEnd,
                                startFrame, endFrame;
                        int[] out = null;
                        do {
                            // Get the frame.
                            offset++;
                            currPos = offset;
                            do {
                                offset++;
                            } while (aux[offset] != '-');
                            // Convert the token.
                            startFrame = Integer.parseInt(new String(aux, currPos, offset - currPos));
                            // Check the end frame.
                            offset++;
                            pos = offset;
                            do {
                                offset++;
                                if (offset >= aux.length) break;
                                if (aux[offset] == 13) break;
                                if (aux[offset] == ',') break;
                            } while (true);
                            // Convert the token.
                            endFrame = Integer.parseInt(new String(aux, pos, offset - pos));
                            // Generate model ids.
                            dstPos = startFrame;
                            nextStart = 0;
                            if (out == null) {
                                // Each frame gets four entries, and twice that when reversed, so
                                // the range 2-4 reversed needs 16 slots.
                                out = new int[(reverse ? (endFrame - startFrame) << 1 : (endFrame - startFrame)) << 2];
                            } else {
                                // A later range in the same line is appended after a -1 separator.
                                int[] arr = new int[(nextStart = out.length) + (((reverse ? (endFrame - startFrame) << 1 : (endFrame - startFrame)) << 2) + 1)];
                                System.arraycopy(out, 0, arr, 0, nextStart);
                                arr[nextStart++] = -1;
                                out = arr;
                            }
                            // Reversed frames are filled from the end of the array.
                            reverseEnd = out.length;
                            do {
                                for (int n = 0; n < 4; n++) {
                                    // Save the frame id.
                                    int id = (dstPos * 100) + (n * 25);
                                    out[nextStart++] = id;
                                    // Save the reversed frame.
                                    if (reverse) {
                                        reverseEnd--;
                                        // The back half is written from the end with id + 25, so
                                        // for 2-4 it reads 400, 375, down to 225.
                                        out[reverseEnd] = id + 25;
                                    }
                                }
                            } while (++dstPos < endFrame);
                        } while (offset < aux.length && aux[offset] == ',');
                        // The anim number must be below 15.
                        animFrames2[i][anim] = out;
                    }
                }
            }
            catch (Exception e) { }
        }
    }
}
