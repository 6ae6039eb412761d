import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

final class GameScreen extends GameCanvas implements Runnable {

    // ── Shared slot arrays ────────────────────────────────────────────────────
    private static int activeSlotCount;
    private static int[] slotX = new int[32];  // X position per slot
    private static int[] posY = new int[32];
    private static int[] slotType = new int[32];
    private static Group[] slotNodes = new Group[32];
    private static int[] slotFlag = new int[32];
    /**
     * The high bits select the animation block (counter >> 8) and the low 8 bits the frame within
     * it.
     */
    private static int[] slotCounter = new int[32];  // anim frame counter
    private static int[] slotHealth = new int[32];  // current health
    /**
     * Values set here are 8 while recovering from a hit, 2 once dead, and 128 while the intro's
     * type-0 slot drops.
     */
    private static int[] slotFlags = new int[32];  // state bitmask
    private static int[] slotVisible = new int[32];
    private static int[] slotAux = new int[32];
    private static boolean[] slotPaused = new boolean[32];

    // ── Per-type data, indexed by slotType ───────────────────────────────────
    // per-type movement step
    private static int[] cooldowns = {5, 1, 3, 2, 2, 2, 3, 4};
    private static int[] typeHealth = {300, 150,  1,   300, 1000, 10000,  20,   1};
    private static int[] baseHealth = new int[typeHealth.length];
    private static int[] baseCooldowns = new int[cooldowns.length];

    // ── Shared 3D objects ─────────────────────────────────────────────────────
    private static World world = new World();
    private static Camera camera = new Camera();

    private static Group[] modelCache = new Group[8];
    private static int[][][] tileData = new int[8][15][];

    private static int[][] tileRows = new int[8][];
    // ── Screen / render state ─────────────────────────────────────────────────
    private static Graphics graphics;
    static int screenWidth;
    static int screenHeight;
    static int inputState;  // input bitmask
    private static int frameCount2;  // frame parity toggle
    private static int bonusTier;  // screen shake amount
    private static int idleTicks;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int animStep;
    private static boolean dirtyFlag;
    private static int hudBaseY;

    private static boolean cameraFollowing;
    private static int scrollMinX;
    private static int scrollMinY;
    private static int cameraX;
    private static int cameraY;

    private static int introShift;

    private static int velocityX;
    private static int velocityY;

    private static int offsetX;
    private static int offsetY;

    private static int enemyCount;
    private static int[] enemyTimer;
    private static Group[] enemyNodes;

    private static int selectedWeapon;
    private static int selectedSlot;
    private static int gapX;

    private static int weaponLevelB;
    private static int shieldBonus;
    private static int ammoCount;
    private static int healthBonus;
    private static int weaponLevel;

    private static int armorBonus;
    private static int spawnCounter;

    private static byte[] keyActions;
    private static Group[] platformNodes;
    /**
     * Per platform node: 0 = not yet in the world, 1 = added to the world.
     */
    private static int[] itemStates;

    private static boolean loadingShown;
    private static int musicVolume;
    private static int frameCount;

    private static int triggerCount;
    private static int[] triggerX;  // compared with player X >> 5
    private static int[] triggerY;  // compared with player Y >> 4
    private static int[] triggerState;
    private static int[] triggerTimer;
    private static int[] triggerFlags;

    private static boolean cutscene;  // intro animation active
    private static boolean cameraFollow;
    private static Image iconImage2;
    private static Image arrowImage;
    private static Image checkImage;

    private static int buttonScroll;
    private static int buttonIndex;
    private static int enemyIndex;

    private static int offX;  // (screenWidth - designWidth) >> 1
    private static int offY;  // (hudBaseY - designHeight) >> 1
    private static int designWidth;
    private static int designHeight;
    private static int introY;

    private static byte[][] aboutText;
    private static byte[][] helpText;
    private static byte[][] introPhase3;
    private static byte[][] creditsText;
    private static byte[][] introPhase5;

    private static int bonusScore;
    private static int iconX;
    private static int iconY2;
    private static int prevX;
    private static int overlayAlpha;
    private static int hudMargin;
    private static int nextY2;
    private static int prevX2;
    private static int prevY2;
    private static int finalScore;

    /**
     * Writes one fixed-layout "level" record, then two alive bitmaps keyed by the slot number and
     * by the slot number shifted left 8 (slot 1 gives "1" and "256"). Any exception ends the save
     * silently, and records stored before it stay stored.
     */
    private static void saveGame(int saveSlot) {
        try {
            ByteArrayOutputStream byteAOutputS = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(byteAOutputS);

            // Field order and widths must match the reads in loadGame exactly, since the record
            // has no tags or lengths.
            dataoutputstream.writeByte(saveSlot);
            dataoutputstream.writeInt(slotX[0]);
            dataoutputstream.writeInt(posY[0]);
            // Written as a short and read back unsigned, so only health values 0..65535 survive
            // the round trip.
            dataoutputstream.writeShort(slotHealth[0]);
            dataoutputstream.writeByte(selectedWeapon);
            dataoutputstream.writeByte(selectedSlot);
            dataoutputstream.writeShort(gapX);
            dataoutputstream.writeByte(weaponLevelB);
            dataoutputstream.writeShort(shieldBonus);
            dataoutputstream.writeByte(ammoCount);
            dataoutputstream.writeShort(healthBonus);
            dataoutputstream.writeByte(weaponLevel);
            dataoutputstream.writeShort(armorBonus);

            dataoutputstream.writeShort(spawnCounter);
            // Writes the whole keyActions array, but loadGame reads back exactly 9 bytes.
            dataoutputstream.write(keyActions);

            dataoutputstream.flush();

            Assets.store("level", byteAOutputS.toByteArray());

            // One bit per slot, with slot u at byte u >> 3, bit u & 7. For example, 32 slots give
            // (32 >> 3) + 1 = 5 bytes, the last one spare.
            byte[] bitMapp = new byte[(activeSlotCount >> 3) + 1];
            int u = -1;
            while (++u < activeSlotCount)
                if (slotHealth[u] != 0 && (slotFlags[u] & 2) == 0)
                    bitMapp[u >> 3] |= (1 << (u & 7));

            Assets.store(String.valueOf(String.valueOf(saveSlot)), bitMapp);

            bitMapp = new byte[(enemyCount >> 3) + 1];
            u = -1;
            while (++u < enemyCount)
                bitMapp[u >> 3] |= (byte) ((enemyTimer[u] != 0 && enemyNodes[u] == null ? 1 : 0) << (u & 7));

            Assets.store(String.valueOf(String.valueOf(saveSlot << 8)), bitMapp);

            dataoutputstream.close();

            // Only after this are the stored records pushed through to storage.
            Assets.flush();
        } catch (Exception exception) {

        }
    }

    /**
     * Restores the player state from the "level" record. With no record it starts the intro
     * instead. Read errors are swallowed, leaving whatever fields were already read.
     */
    private static void loadGame() {
        try {
            dirtyFlag = true;
            byte[] data;
            if ((data = Assets.fetch("level")) == null) {
                updateScene();
                return;
            }

            DataInputStream dataInputS = new DataInputStream(new ByteArrayInputStream(data));
            // Java evaluates the arguments left to right, so this reads the type byte, then X,
            // then Y, matching the write order.
            spawnActor(dataInputS.readUnsignedByte(), 0, dataInputS.readInt(), dataInputS.readInt());

            slotHealth[0] = dataInputS.readUnsignedShort();
            selectedWeapon = dataInputS.readUnsignedByte();
            selectedSlot = dataInputS.readUnsignedByte();
            gapX = dataInputS.readUnsignedShort();
            weaponLevelB = dataInputS.readUnsignedByte();
            shieldBonus = dataInputS.readUnsignedShort();
            ammoCount = dataInputS.readUnsignedByte();
            healthBonus = dataInputS.readUnsignedShort();
            weaponLevel = dataInputS.readUnsignedByte();
            armorBonus = dataInputS.readUnsignedShort();
            spawnCounter = dataInputS.readUnsignedShort();
            // Fills only the first 9 entries of keyActions; the rest keep their current values.
            dataInputS.read(keyActions, 0, 9);

            dataInputS.close();
            // Runs after every field is read, so the refresh sees the loaded values.
            refreshSlots();
        } catch (Exception exception) {
        }
    }

    /**
     * Multiplies value by scaleFactor; the rounding term is always zero, so the result is truncated.
     */
    private static int scaleRound(int value, float scaleFactor) {
        float product = value * scaleFactor;
        return (int) (product + (0.0F >= 0.5F ? 1 : 0));
    }

    /**
     * Reuses the highest-index entry whose X is 0, so X 0 marks a free entry. Callers need at
     * least one free entry; otherwise the search ends at -1.
     */
    private static void addEffect(int x, int y, int timer, int state) {
        int cnt = triggerCount;
        while (--cnt >= 0) {
            if (triggerX[cnt] != 0) continue;
            break;
        }

        triggerX[cnt] = x;
        // Stored 32 units (two 16-unit rows) lower than given, because updateEffects matches the
        // player on Y >> 4.
        triggerY[cnt] = y + 32;
        triggerState[cnt] = state;
        triggerTimer[cnt] = timer;
        triggerFlags[cnt] = 0;
    }

    // ── Trigger / effect update ───────────────────────────────────────────────
    private static void updateEffects() {
        // The player's cell is 32 units wide and 16 units tall, matching triggerX >> 5 and
        // triggerY >> 4.
        int px = slotX[0] >> 5;
        int py = posY[0] >> 4;
        int j = triggerCount;
        while (--j >= 0) {
            // triggerFlags is a phase counter that goes up by 2 each frame. Rising lasts timer/2
            // frames at 2 units each, holding lasts 32 frames, and falling lasts timer/8 frames at
            // 8 units each. Both give timer units, so the trigger comes back to its start. For
            // timer 64 that is 32 frames up by 2, then 8 frames down by 8. The node moves by
            // 0.050625 and 0.2025, which are 2 and 8 times the 0.0253125 unit scale used for slot
            // nodes, so it stays in step with triggerY.
            if ((triggerFlags[j] += 2) <= triggerTimer[j]) {
                // Rising phase
                triggerY[j] -= 2;
                ((Transformable) platformNodes[triggerState[j]]).translate(0.0F, 0.050625F, 0.0F);
            } else if (triggerFlags[j] <= triggerTimer[j] + 64) {
                // Hold phase: wait 64 ticks
            } else if (triggerFlags[j] <= triggerTimer[j] + (triggerTimer[j] >> 2) + 64) {
                // Falling phase
                triggerY[j] += 8;
                ((Transformable) platformNodes[triggerState[j]]).translate(0.0F, -0.2025F, 0.0F);
            } else {
                // Restarting at 0 starts a new rise on the next frame, so triggers cycle forever.
                triggerFlags[j] = 0;
            }

            // Damage the player standing on the trigger's cell
            if (px == triggerX[j] >> 5
                    && py == triggerY[j] >> 4
                    && (slotFlags[0] & 8) == 0) {
                // Each hit costs half the player's base health. State 8 blocks further hits until
                // it is cleared.
                slotHealth[0] -= (baseHealth[0] >> 1);
                if (slotHealth[0] > 0) {
                    // Counter 768 is 3 << 8, which starts animation block 3 at frame 0.
                    slotFlags[0] = 8;
                    slotCounter[0] = 768;
                    bonusTier = 16;
                } else {
                    // Death clamps health to -1 and sets state 2, which saveGame treats as not
                    // alive. Counter 1280 is 5 << 8, which starts block 5.
                    slotHealth[0] = -1;
                    slotFlags[0] = 2;
                    slotCounter[0] = 1280;
                    bonusTier = 16;
                }
            }
        }
    }

    // ── Scene update ──────────────────────────────────────────────────────────
    private static void updateScene() {
        // Plays the scripted intro, one call per frame, with frameCount choosing the phase.
        // iconImage2 being null triggers setup, and it is nulled again when the intro ends, so a
        // later call starts the intro over.
        try {
            // ── One-time world initialisation ─────────────────────────────────
            if (iconImage2 == null) {
                releaseResources();
                bonusScore = 2;
                cutscene = true;
                loadingShown = false;

                resetView();
                // Shrinks the design area to the screen when the screen is smaller than 176.
                if (hudBaseY < 176) designHeight = hudBaseY;
                if (screenWidth < 176) designWidth = screenWidth;

                aboutText = Assets.loadLines("start1");
                helpText = Assets.loadLines("start2");
                introPhase3 = Assets.loadLines("start3");
                creditsText = Assets.loadLines("start4");
                introPhase5 = Assets.loadLines("start5");

                // Collecting before each large image decode lowers the peak heap use on small
                // devices.
                System.gc();
                iconImage2 = Image.createImage("/intro.layer.0.png");
                System.gc();
                arrowImage = Image.createImage("/intro.layer.1.png");
                System.gc();
                checkImage = Image.createImage("/intro.layer.2.png");

                // Shift binds looser than minus, so this is (screenWidth - designWidth) / 2. For
                // example, 240 and 176 give 32, which centres the design area.
                offX = screenWidth - designWidth >> 1;
                offY = hudBaseY - designHeight >> 1;
                introY = designHeight - iconImage2.getHeight() + offY;
                clipX = offX;
                clipY = offY;
                clipWidth = designWidth;
                animStep = designHeight;
                (camera).setPerspective(90.0F, clipWidth / (float) animStep, 0.01F, 6.0F);
                frameCount = 0;
                cameraFollow = false;
                cameraFollowing = false;
                finalScore = 0;
                spawnActor(10, -1, 0, 0);

                // Add platform nodes to the world
                int n = platformNodes.length;
                // The state flag makes sure each node is added to the world only once.
                while (--n >= 0)
                    if (itemStates[n] == 0) {
                        itemStates[n] = 1;
                        ((Group) world).addChild(platformNodes[n]);
                    }

                // Add slot nodes to the world
                int slot = activeSlotCount;
                // slotVisible plays the same once-only role for slot nodes.
                while (--slot >= 0)
                    if (slotVisible[slot] == 0) {
                        slotVisible[slot] = 1;
                        ((Group) world).addChild(slotNodes[slot]);
                    }

                // Scatter slots randomly along X and remember the intro actors
                int idx = activeSlotCount;
                while (--idx >= 0) {
                    slotFlag[idx] = 0;
                    n = slotType[idx];
                    // The type-5 slot is left in place and flagged. Every other slot is shifted
                    // along X by up to 47 units.
                    if (n == 5) {
                        buttonScroll = idx;
                        slotFlag[idx] = 1;
                    } else ((Transformable) slotNodes[idx]).translate(Assets.nextRandom() % 48 * 0.0253125F, 0.0F, 0.0F);

                    if (n == 4) buttonIndex = idx;
                    if (n == 0) enemyIndex = idx;
                    // & binds tighter than |, so this is block 6 with a random frame 0..31. The
                    // slots then do not animate in lockstep.
                    slotCounter[idx] = 0x600 | Assets.nextRandom() & 0x1F;
                }
                resetLevel();

                startScene();
            }

            // ── Ease introShift towards 96 (every frame) ──────────────────────
            if (introShift < 96) introShift += (96 - introShift) >> 2;

            // ── Animate every active slot (every frame) ───────────────────────────
            int slot = activeSlotCount;
            while (--slot >= 0) {
                // Loop the animation in block 6 of the slot's type
                int type;
                // The counter's high bits select the block and its low 8 bits the frame. Type 0 is
                // skipped here and animates from block 8 in the last phase.
                if ((type = slotType[slot]) != 0) {
                    // Restarts at 1536 (6 << 8) whenever the next frame would leave block 6 or
                    // pass that block's frame count.
                    if (slotCounter[slot] + 1 >> 8 != 6
                            || (slotCounter[slot] + 1 & 0xFF) >= tileData[type][6].length)
                        slotCounter[slot] = 1536;
                    else
                        ++slotCounter[slot];

                    ((Object3D) slotNodes[slot]).animate(tileData[type][6][slotCounter[slot] & 0xFF]);
                }

                turnActor(slot);
            }

            // The intro ends after 522 frames, or earlier when input bit 0x1000000 is set.
            if (++frameCount == 522 || (inputState & 0x1000000) != 0) {

                // ── Intro finished ────────────────────────────────────────────────
                cutscene = false;
                cameraFollow = true;

                aboutText = null;
                helpText = null;
                introPhase3 = null;
                creditsText = null;
                introPhase5 = null;
                // Nulling iconImage2 also re-arms the one-time setup above.
                iconImage2 = null;
                arrowImage = null;
                checkImage = null;
                spawnActor(0, 0, 0, 0);
                // Writes an initial save right after the player actor is spawned.
                saveGame(0);
                loadingShown = false;
                idleTicks = 0;
                dirtyFlag = true;

                resetView();

                (graphics).setClip(0, 0, screenWidth, screenHeight);
                (graphics).setColor(0);
                (graphics).fillRect(0, 0, screenWidth, hudBaseY);
                bonusScore = 0;

            } else if (frameCount <= 176) {

                // ── Phase 1: layers, text and screen shake ───────────────────────
                int shakeX;
                int shakeY;
                (graphics).setColor(0);
                (graphics).setClip(0, 0, screenWidth, hudBaseY);
                (graphics).fillRect(0, 0, screenWidth, hudBaseY);
                shakeX = 0;
                shakeY = 0;

                // bonusTier is the shake size and shrinks by one each frame. Graphics.translate
                // adds to the current origin, so the matching translate(-shakeX, -shakeY) at the
                // end of this phase is required, or the offset would build up.
                if (bonusTier != 0) {
                    (graphics).setColor(0);
                    (graphics).translate(shakeX = Assets.nextRandom() % bonusTier, shakeY = Assets.nextRandom() % bonusTier--);
                }

                (graphics).setClip(offX, offY, designWidth, designHeight - bonusTier);
                (graphics).drawImage(arrowImage, (-frameCount >> 2) + offX, offY, 0);
                if (frameCount >= 21) {

                    // Redraws the text at its previous position with frameA, then at the new one
                    // with frameB.
                    if (prevX != 0) {
                        Assets.animateModels(Assets.frameA);
                        Assets.drawText(aboutText, prevX, overlayAlpha, graphics);
                    }

                    // Positions are re-rolled every other frame, and always on the phase's first
                    // text frame. The result jitters by up to a pixel.
                    if ((frameCount2 & 1) == 0 || frameCount == 21) {
                        prevX = iconX;
                        overlayAlpha = iconY2;
                        iconX = (screenWidth >> 1) + Assets.nextRandom() % 2;
                        iconY2 = offY + 8 + Assets.nextRandom() % 2;
                    }

                    Assets.animateModels(Assets.frameB);
                    Assets.drawText(aboutText, iconX, iconY2, graphics);
                }
                if (frameCount >= 102) {

                    if (prevX2 != 0) {
                        Assets.animateModels(Assets.frameA);
                        Assets.drawText(helpText, prevX2, prevY2, graphics);
                    }

                    if ((frameCount2 & 1) == 0 || frameCount == 102) {
                        prevX2 = hudMargin;
                        prevY2 = nextY2;
                        hudMargin = (screenWidth >> 1) + Assets.nextRandom() % 2;
                        // Puts the second text block below the first, one lineGap per line of
                        // aboutText.
                        nextY2 = offY + 16 + Assets.lineGap * aboutText.length + Assets.nextRandom() % 2;
                    }

                    Assets.animateModels(Assets.frameB);
                    Assets.drawText(helpText, hudMargin, nextY2, graphics);
                }

                (graphics).setClip(offX, offY, designWidth, designHeight - bonusTier);
                if (frameCount == 20) {
                    (graphics).drawImage(checkImage, 20, offY, 0);
                    bonusTier = 8;
                }
                if (frameCount == 100) {
                    (graphics).drawImage(checkImage, 70, offY, 0);
                    bonusTier = 8;
                }
                if (frameCount == 101) {
                    (graphics).drawImage(checkImage, 100, offY, 0);
                }

                (graphics).drawImage(iconImage2, -frameCount + offX, introY, 0);

                // ── Phase transition: white flash full-screen ────────────────────
                if (frameCount == 21 || frameCount == 102) {
                    (graphics).setColor(16777215);
                    (graphics).fillRect(offX, offY, designWidth, designHeight);
                }

                // ── Phase transition: small white box ────────────────────────────
                if (frameCount == 175) {
                    (graphics).setColor(16777215);
                    (graphics).fillRect(offX + (designWidth >> 2), offY + (designHeight >> 2),
                            designWidth >> 1, designHeight >> 1);
                }

                // ── End of Phase 1: set up camera values ──────────────────────────
                if (frameCount == 176) {
                    offsetX = 0;
                    offsetY = 0;
                    velocityX = 0;
                    velocityY = 0;
                    cameraX = -slotX[buttonScroll] + 200;
                    cameraY = -posY[buttonScroll];
                    scrollMinX = -288;
                    // scrollMinY is assigned before the comparison, so both sides are equal and
                    // offsetY ends as 2.
                    offsetY = (cameraY > (scrollMinY = cameraY)) ? 1 : 2;
                    (graphics).setColor(0);
                    (graphics).setClip(0, 0, screenWidth, hudBaseY);
                    (graphics).fillRect(0, 0, screenWidth, hudBaseY);
                    (graphics).setColor(16777215);
                    (graphics).fillRect(offX, offY, designWidth, designHeight);
                }

                (graphics).translate(-shakeX, -shakeY);

            } else if (frameCount > 176 && frameCount < 220) {

                // ── Phase 1b: 3D view aligned to the type-4 slot ──────────────────
                cameraFollow = true;
                (camera).align(slotNodes[buttonIndex]);

                // ── Phase transition: small white box ────────────────────────────
                if (frameCount == 218) {
                    (graphics).setColor(16777215);
                    (graphics).fillRect(offX + (designWidth >> 2), offY + (designHeight >> 2),
                            designWidth >> 1, designHeight >> 1);
                }

                // ── Phase transition: white flash full-screen ────────────────────
                if (frameCount == 219) {
                    (graphics).setColor(16777215);
                    (graphics).fillRect(offX, offY, designWidth, designHeight);
                }

            } else if (frameCount >= 220 && frameCount <= 340) {

                // ── Phase 2: scrolling layers with text ───────────────────────────
                (graphics).setColor(0);
                (graphics).setClip(0, 0, screenWidth, hudBaseY);
                (graphics).fillRect(0, 0, screenWidth, hudBaseY);

                cameraFollow = false;
                (graphics).setClip(offX, offY, designWidth, designHeight);
                // The far layer scrolls at half the speed of the near one, for parallax.
                int template = -(frameCount - 220) >> 1;

                (graphics).drawImage(arrowImage, template + offX, offY, 0);
                (graphics).drawImage(iconImage2, -(frameCount - 220) + offX, introY, 0);

                // ── Phase transition: small white box ────────────────────────────
                if (frameCount == 339) {
                    (graphics).setColor(16777215);
                    (graphics).fillRect(offX + (designWidth >> 2), offY + (designHeight >> 2),
                            designWidth >> 1, designHeight >> 1);
                }

                // ── Phase 2 text overlay (fires from frameCount ≥ 220) ────────────
                if (frameCount >= 220) {

                    if (prevX != 0) {
                        Assets.animateModels(Assets.frameA);
                        Assets.drawText(introPhase3, prevX, overlayAlpha, graphics);
                    }

                    if ((frameCount2 & 1) == 0) {
                        prevX = iconX;
                        overlayAlpha = iconY2;
                        iconX = (screenWidth >> 1) + Assets.nextRandom() % 2;
                        iconY2 = offY + 8 + Assets.nextRandom() % 2;
                    }

                    Assets.animateModels(Assets.frameB);
                    Assets.drawText(introPhase3, iconX, iconY2, graphics);
                }

                // ── End of Phase 2: set up camera values ──────────────────────────
                if (frameCount == 340) {
                    offsetX = 0;
                    offsetY = 0;
                    velocityX = 0;
                    velocityY = 0;
                    cameraX = -slotX[buttonScroll] + 100;
                    cameraY = -posY[buttonScroll];
                    scrollMinX = -slotX[buttonScroll] - 256;
                    // scrollMinY is assigned first as cameraY + 200, so the comparison is false
                    // and offsetY is 2.
                    offsetY = (cameraY > (scrollMinY = cameraY + 200)) ? 1 : 2;
                    (graphics).setColor(0);
                    (graphics).setClip(0, 0, screenWidth, hudBaseY);
                    (graphics).fillRect(0, 0, screenWidth, hudBaseY);
                    (graphics).setColor(16777215);
                    (graphics).fillRect(offX, offY, designWidth, designHeight);
                }

            } else if (frameCount > 340 && frameCount < 400) {

                // ── Phase 2b: 3D view aligned to the type-5 slot ──────────────────
                cameraFollow = true;
                (camera).align(slotNodes[buttonScroll]);

                // ── Phase transition: small white box ────────────────────────────
                if (frameCount == 398) {
                    (graphics).setColor(16777215);
                    (graphics).fillRect(offX + (designWidth >> 2), offY + (designHeight >> 2),
                            designWidth >> 1, designHeight >> 1);
                }

                // ── Phase transition: white flash full-screen ────────────────────
                if (frameCount == 399) {
                    (graphics).setColor(16777215);
                    (graphics).fillRect(offX, offY, designWidth, designHeight);
                    bonusScore = -1;
                }

            } else if (frameCount >= 400 && frameCount < 459) {

                // ── Phase 3: layers slide, then everything scrolls up ─────────────
                (graphics).setColor(0);
                (graphics).setClip(0, 0, screenWidth, hudBaseY);
                (graphics).fillRect(0, 0, screenWidth, hudBaseY);

                cameraFollow = false;
                // Runs from 0 down to -58 over this phase. The near layer moves 4 units per step
                // and the far layer 2.
                int context = 400 - frameCount;
                int frame = frameCount;

                // From frame 445 everything is pushed up by 4 times (frame - 445) more each frame,
                // a total of -2k(k+1) after k frames. Once it has gone above the top, the local
                // frame is forced to 459. That freezes the layers and hides the text for this draw
                // only; frameCount itself is unchanged.
                if (frame >= 445) if ((finalScore += -(frame - 445) << 2) + hudBaseY < 0) frame = 459;

                (graphics).setClip(offX, offY, designWidth, designHeight);

                // Held at -40 from frame 440, the value context reaches there, so the layers stop
                // without jumping.
                int stack = frame < 440 ? context : -40;
                (graphics).drawImage(arrowImage, (stack << 1) + offX, offY + finalScore, 0);

                if (frame == 437) {
                    (graphics).drawImage(checkImage, 50, offY + finalScore, 0);
                }

                (graphics).drawImage(iconImage2, (stack << 2) + offX, introY + finalScore, 0);

                // ── Phase transition: white flash full-screen ────────────────────
                if (frame == 438) {
                    (graphics).setColor(16777215);
                    (graphics).fillRect(offX, offY, designWidth, designHeight);
                }

                // ── Text overlay ──────────────────────────────────────────────────
                if (frame < 445) {

                    if (prevX != 0) {
                        Assets.animateModels(Assets.frameA);
                        Assets.drawText(creditsText, prevX, overlayAlpha + finalScore, graphics);
                    }

                    if ((frameCount2 & 1) == 0) {
                        prevX = iconX;
                        overlayAlpha = iconY2;
                        iconX = (screenWidth >> 1) + Assets.nextRandom() % 2;
                        iconY2 = offY + 8 + Assets.nextRandom() % 2;
                    }

                    Assets.animateModels(Assets.frameB);
                    Assets.drawText(creditsText, iconX, iconY2 + finalScore, graphics);
                }

            } else if (frameCount >= 459) {

                // ── Phase 4: setup (frame 459), then the type-0 slot moves ────────
                if (frameCount == 459) {
                    cameraFollow = true;
                    bonusScore = 2;
                    (graphics).setClip(0, 0, screenWidth, screenHeight);
                    (graphics).setColor(0);
                    (graphics).fillRect(0, 0, screenWidth, hudBaseY);
                    (graphics).setColor(16777215);
                    (graphics).fillRect(offX + (designWidth >> 2), offY + (designHeight >> 2),
                            designWidth >> 1, designHeight >> 1);
                    offsetX = 0;
                    offsetY = 0;
                    velocityX = 0;
                    velocityY = 0;
                    cameraX = -slotX[enemyIndex];
                    cameraY = -posY[enemyIndex];
                    scrollMinX = cameraX;
                    scrollMinY = cameraY + 200;
                    slotFlags[enemyIndex] = 128;
                }

                // ── Phase transition: small white box ────────────────────────────
                if (frameCount == 520) {
                    (graphics).setColor(16777215);
                    (graphics).fillRect(offX + (designWidth >> 2), offY + (designHeight >> 2),
                            designWidth >> 1, designHeight >> 1);
                }

                // ── Phase transition: white flash full-screen ────────────────────
                if (frameCount == 460 || frameCount == 521) {
                    (graphics).setColor(16777215);
                    (graphics).fillRect(offX, offY, designWidth, designHeight);
                }

                // ── Camera follows the type-0 slot ───────────────────────────────
                cameraX = -slotX[enemyIndex];
                cameraY = -posY[enemyIndex];
                (camera).align(slotNodes[enemyIndex]);

                // State 128 is set at frame 459 and means the type-0 slot is still falling.
                if (slotFlags[enemyIndex] == 128) {
                    int actorX = slotX[enemyIndex];
                    int actorY = posY[enemyIndex];
                    int actorType = slotType[enemyIndex];
                    int step = cooldowns[slotType[enemyIndex]];

                    // Falls by the type's step while the cell below is free, and clears state 128
                    // once blocked. Game Y maps to the node's negative Y, and game X to its
                    // negative Z.
                    if (isFree(actorX, actorY + step) >= 0) {
                        posY[enemyIndex] += step;
                        ((Transformable) slotNodes[enemyIndex]).setTranslation(0.0F, (-step - actorY) * 0.0253125F, -actorX * 0.0253125F);
                    } else slotFlags[enemyIndex] = 0;

                    // Loops block 8 the same way block 6 loops above, restarting at 2048 (8 << 8).
                    if (slotCounter[enemyIndex] + 1 >> 8 != 8
                            || (slotCounter[enemyIndex] + 1 & 0xFF) >= tileData[actorType][8].length)
                        slotCounter[enemyIndex] = 2048;
                    else ++slotCounter[enemyIndex];

                    ((Object3D) slotNodes[enemyIndex]).animate(tileData[actorType][8][slotCounter[enemyIndex] & 0xFF]);

                    offsetY = (scrollMinY < cameraY) ? 1 : 2;
                }

                // The last text block shows from frame 459 until frame 498.
                if (frameCount < 499) {

                    if (prevX != 0) {
                        Assets.animateModels(Assets.frameA);
                        Assets.drawText(introPhase5, prevX, overlayAlpha, graphics);
                    }

                    if ((frameCount2 & 1) == 0) {
                        prevX = iconX;
                        overlayAlpha = iconY2;
                        iconX = (screenWidth >> 1) + Assets.nextRandom() % 2;
                        iconY2 = offY + 8 + Assets.nextRandom() % 2;
                    }

                    Assets.animateModels(Assets.frameB);
                    Assets.drawText(introPhase5, iconX, iconY2, graphics);
                }

            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Insets the 3D viewport by (5 - musicVolume) sixteenths of the screen on each side. For
     * example, a width of 240 and a value of 3 give clipX 30 and clipWidth 180. The camera aspect
     * ratio follows the inset area.
     */
    private static void resetView() {
        int bonus = screenWidth >> 4;
        int margin = screenHeight >> 4;
        int offset2 = 5 - musicVolume;
        clipX = bonus * offset2;
        clipY = margin * offset2;
        clipWidth = screenWidth - (clipX << 1);
        animStep = hudBaseY - (clipY << 1);
        (camera).setPerspective(90.0F, clipWidth / (float) animStep, 0.01F, 6.0F);

        (graphics).setColor(0);
        (graphics).setClip(0, 0, screenWidth, hudBaseY);
        (graphics).fillRect(0, 0, screenWidth, hudBaseY);
    }

    /**
     * Resets the progress fields to their new-game values and clears the first 9 keyActions
     * entries, the same span loadGame reads.
     */
    private static void resetLevel() {

        selectedWeapon = 2;
        selectedSlot = 0;
        gapX = 1;

        weaponLevelB = 0;
        shieldBonus = 0;
        ammoCount = 0;
        healthBonus = 0;
        weaponLevel = 0;
        armorBonus = 0;

        spawnCounter = 0;

        int k = 9;

        while (--k >= 0) keyActions[k] = 0;

        dirtyFlag = true;

        refreshSlots();
    }

}
