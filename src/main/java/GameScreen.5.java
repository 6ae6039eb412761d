import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

/**
 * Game canvas whose actors live in static parallel arrays indexed by slot, each SLOT_COUNT long;
 * slot 0 is the player.
 */
final class GameScreen extends GameCanvas implements Runnable {

    private static final int TYPE_HEAVY = 2;
    private static final int NO_BONUS = 0;

    private static final int SLOT_COUNT = 32;
    private static final int PLAYER_SLOT = 0;
    private static final int TIER_THRESHOLD_LOW = 10;
    private static final int TIER_THRESHOLD_HIGH = 20;
    private static final int BONUS_TIER_LOW_VALUE = 4;
    private static final int BONUS_TIER_HIGH_VALUE = 8;
    private static final int BONUS_TIER_TOP_VALUE = 16;
    private static final int WRAP_THRESHOLD = 180;
    private static final int TILE_HEIGHT = 32;
    private static final int TILE_WIDTH = 8;
    private static final int ROTATION_STEP = 36;

    private static int activeSlotCount;
    private static int[] slotX = new int[SLOT_COUNT];
    private static int[] posY = new int[SLOT_COUNT];
    private static int[] slotType = new int[SLOT_COUNT];
    private static Group[] slotNodes = new Group[SLOT_COUNT];
    private static int[] slotFlag = new int[SLOT_COUNT];
    private static int[] slotAngle = new int[SLOT_COUNT];
    /**
     * Packs the animation set in the high byte and the frame in the low byte: 256 is set 1 frame
     * 0, 512 is set 2 frame 0, 3584 is set 14 frame 0. The set indexes TILE_DATA[type].
     */
    private static int[] slotCounter = new int[SLOT_COUNT];
    private static int[] slotHealth = new int[SLOT_COUNT];
    private static int[] slotFlags = new int[SLOT_COUNT];
    private static int[] slotAnim = new int[SLOT_COUNT];
    private static int[] actorAux = new int[SLOT_COUNT];
    private static boolean[] slotPaused = new boolean[SLOT_COUNT];
    private static int[] cooldowns = {5, 1, 3, 2, 2, 2, 3, 4};
    private static int[] typeHealth;
    private static World world = new World();
    private static Camera camera = new Camera();
    private static Group[] modelCache = new Group[8];
    private static int[][][] TILE_DATA = new int[8][15][];
    /**
     * Each entry holds a frame id in its low 16 bits and a hit value in its high 16 bits.
     */
    private static int[][] TILE_TO_COLLISION = new int[8][];
    private static Graphics graphics;
    static int screenWidth;
    static int screenHeight;
    private static int bonusTier;
    private static boolean dirtyFlag;
    private static Image barImage;
    private static int barFullWidth;
    private static int barHeight;
    private static int barX;
    private static int barY;
    private static Image barBgImage;
    private static int barRightX;
    private static int barBgX;
    private static int barTimer;
    private static int attackerIndex;
    private static int levelWidth;
    private static byte[] collisionMap;
    private static int[] tileRowMasks;
    private static int[] enemyTileX;
    private static int[] enemyTileY;
    private static int[] enemyInfo;
    private static int[] enemyTimer;
    private static Group[] enemyNodes;
    private static Image digitImage;
    private static int digitW;
    private static int digitH;
    private static Image hudSheet;
    private static int hudSheetWidth;
    private static int hudCellHeight;
    private static int selectedWeapon;
    private static int selectedSlot;
    private static int gapX;
    private static int weaponLevelB;
    private static int shieldBonus;
    private static int countC;
    private static int enemyCount;
    private static int weaponLevel;
    private static int armorBonus;
    private static int[] labelY;
    private static int[] panelY;
    private static int panelCenterX;
    private static int panelCenterY;
    private static int buttonHeight;
    private static int buttonSpacing;
    private static int fontHeight;
    private static int footerY;
    private static int[] labelPosX;
    private static byte[] collected;
    private static Group[] platformNodes;
    private static int[] itemOriginX;
    private static int[] itemOriginY;
    private static int[] itemStates;
    private static int[] doorTileX;
    private static int[] doorTileY;
    private static int[] doorTarget;
    private static int invincibleTimer;
    private static int[] movingX;
    private static int[] movingY;
    private static int[] movingMaxX;
    private static int[] movingMaxY;
    private static int[] movingMinX;
    private static int[] movingMinY;
    private static int[] movingNode;
    private static int[] movingDirs;
    private static int[] pickupX;
    private static int[] pickupY;
    private static Image iconA;
    private static Image iconB;
    private static Image iconC;
    private static Image iconD;
    private static boolean inMenu;
    private static int[] triggerX;
    private static int[] triggerY;
    private static int[] triggerState;
    private static int[] triggerTimer;
    private static int[] triggerFlags;

    private static void drawOverlay() {
        // The panel is repainted only while dirtyFlag is set. The flag is cleared first, so later
        // frames redraw only the health bars.
        if (dirtyFlag) {
            dirtyFlag = false;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(panelCenterX - (buttonHeight >> 1), panelCenterY - (buttonSpacing >> 1), buttonHeight, buttonSpacing);

            int kind = 9;
            while (--kind >= 0) {
                int dx = labelY[kind] - (digitW >> 1);
                int dy = panelY[kind] - (digitH >> 1);
                graphics.setClip(dx, dy, digitW, digitH);
                graphics.fillRect(dx, dy, digitW, digitH);
                byte v;
                if ((v = collected[kind]) != 0) {
                    // Digit strip: value v shows column v-1, and 0 leaves the cell black. The clip
                    // limits the draw to one digit.
                    graphics.drawImage(digitImage, dx - (v - 1) * digitW, dy, 0);
                }
            }

            int iconY = panelCenterY - (hudCellHeight >> 1);
            int cy = panelCenterY - (buttonSpacing >> 1);
            if (selectedWeapon != 0) {
                int centerX = labelPosX[1];
                int iconX = centerX - (hudSheetWidth >> 1);
                int idx = centerX - (buttonHeight >> 1);
                graphics.setClip(idx, cy, buttonHeight, buttonSpacing);
                graphics.fillRect(idx, cy, buttonHeight, buttonSpacing);
                graphics.setClip(iconX, iconY, hudSheetWidth, hudCellHeight);
                // The HUD sheet has one column per level and one row per item. The weapon row is
                // selectedWeapon-1, and the other items use fixed rows 2, 3 and 4.
                graphics.drawImage(hudSheet, iconX - selectedSlot * hudSheetWidth, iconY - (selectedWeapon - 1) * hudCellHeight, 0);
                Assets.setFont(2);
                Assets.drawText(new StringBuffer("=").append(gapX).toString(), centerX + fontHeight, footerY, graphics);
            }
            if (weaponLevelB != 0) {
                int centerX = labelPosX[2];
                int iconX = centerX - (hudSheetWidth >> 1);
                int idx = centerX - (buttonHeight >> 1);
                graphics.setClip(idx, cy, buttonHeight, buttonSpacing);
                graphics.fillRect(idx, cy, buttonHeight, buttonSpacing);
                graphics.setClip(iconX, iconY, hudSheetWidth, hudCellHeight);
                graphics.drawImage(hudSheet, iconX - (weaponLevelB - 1) * hudSheetWidth, iconY - 2 * hudCellHeight, 0);
                Assets.setFont(2);
                Assets.drawText(new StringBuffer("=").append(shieldBonus).toString(), centerX + fontHeight, footerY, graphics);
            }
            if (countC != 0) {
                int centerX = labelPosX[0];
                int iconX = centerX - (hudSheetWidth >> 1);
                int idx = centerX - (buttonHeight >> 1);
                graphics.setClip(idx, cy, buttonHeight, buttonSpacing);
                graphics.fillRect(idx, cy, buttonHeight, buttonSpacing);
                graphics.setClip(iconX, iconY, hudSheetWidth, hudCellHeight);
                graphics.drawImage(hudSheet, iconX - (countC - 1) * hudSheetWidth, iconY - 3 * hudCellHeight, 0);
                Assets.setFont(2);
                Assets.drawText(new StringBuffer("=").append(enemyCount).toString(), centerX + fontHeight, footerY, graphics);
            }
            if (weaponLevel != 0) {
                int centerX = labelPosX[3];
                int iconX = centerX - (hudSheetWidth >> 1);
                int idx = centerX - (buttonHeight >> 1);
                graphics.setClip(idx, cy, buttonHeight, buttonSpacing);
                graphics.fillRect(idx, cy, buttonHeight, buttonSpacing);
                graphics.setClip(iconX, iconY, hudSheetWidth, hudCellHeight);
                graphics.drawImage(hudSheet, iconX - (weaponLevel - 1) * hudSheetWidth, iconY - 4 * hudCellHeight, 0);
                Assets.setFont(2);
                Assets.drawText(new StringBuffer("=").append(armorBonus).toString(), centerX + fontHeight, footerY, graphics);
            }
        }

        if (!inMenu) {
            // Barre de vie du joueur
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(barBgImage, 4, 8, 0);
            // The clip width scales with health: with barFullWidth 60, 30 of 120 health shows 15
            // pixels.
            graphics.setClip(barX, barY, barFullWidth * slotHealth[PLAYER_SLOT] / typeHealth[0], barHeight);
            graphics.drawImage(barImage, barX, barY, 0);
            // Barre de vie de l'adversaire, qui remonte hors de l'écran à la fin du délai
            if (--barTimer > -(barHeight << 2)) {
                int offset = barTimer > 0 ? 0 : barTimer;
                int width = barFullWidth * slotHealth[attackerIndex] / typeHealth[slotType[attackerIndex]];
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(barBgImage, barBgX, offset + 8, 0);
                graphics.setClip(barRightX - width, barY + offset, width, barHeight);
                // Drawing the image one barHeight higher shows its second band. This bar grows
                // leftward from barRightX.
                graphics.drawImage(barImage, barRightX - width, barY + offset - barHeight, 0);
            }
        }
    }

    private static void turnActor(int slot) {
        // Eases the facing 36 degrees per call about the Y axis: toward 0 when slotFlag is 0,
        // toward 180 when it is 1. A full turn takes five calls, and angles stay multiples of 36
        // only if they start as one.
        int angle = slotAngle[slot];
        ((Transformable) slotNodes[slot])
                .setOrientation(slotAngle[slot] = slotFlag[slot] == 0 ? angle > 0 ? angle - ROTATION_STEP : 0 : angle < WRAP_THRESHOLD ? angle + ROTATION_STEP : WRAP_THRESHOLD, 0.0F, 1.0F, 0.0F);
    }

    // Vrai si le point (x, worldY) n'est pas marqué dans le masque de collision du niveau
    private static boolean isFree(int x, int worldY) {
        // Collision cells are 32 pixels wide and 16 tall. The map byte picks a block of 16 row
        // masks, and bit x&31 of the row is the pixel. For x=70 and worldY=35 this reads map row
        // 2, column 2, mask row 3 of that block, bit 6.
        if ((tileRowMasks[(worldY & 0xf) + (collisionMap[(worldY >> 4) * levelWidth + (x >> 5)] << 4)] & 1 << (x & 0x1f)) == 0) {
            return true;
        }
        return false;
    }

    // Chute : descend l'acteur d'au plus 10 pas tant que le dessous est libre
    private static void updateMotion(int slot) {
        // Skipped while flag 0x200, 0x80 or 0x10 is set. 0x40 is set while the actor moved down
        // this tick and cleared once it stands.
        if ((slotFlags[slot] & 0x290) == 0) {
            int k = 10;
            int d = -1;
            // d ends as the number of free points directly under posY, capped at 9 when all ten
            // probes are free.
            while (--k >= 0 && isFree(slotX[slot], posY[slot] + ++d)) {
            }

            if (d > 0) {
                slotFlags[slot] |= 0x40;
                ((Transformable) slotNodes[slot]).setTranslation(0.0F, -(posY[slot] += d) * 0.0253125F, -slotX[slot] * 0.0253125F);
                // A drop that reached the cap shows the middle frame of animation set 2.
                if (d >= 9) {
                    int type = slotType[slot];
                    ((Object3D) slotNodes[slot]).animate(TILE_DATA[type][2][TILE_DATA[type][2].length >> 1 & 0xff]);
                    return;
                }
            } else {
                slotFlags[slot] &= ~0x40;
            }
        }
    }

    private static void resolveTurn(int slot) {
        int k = 10;
        int d = -1;
        while (--k >= 0 && isFree(slotX[slot], posY[slot] + ++d)) {
        }

        if (d > 0) {
            // After the actor has once stood on ground, a drop of 9 or more reverses its facing
            // and clears its flags instead of moving it, so it turns back at ledges.
            if (d >= 9 && slotPaused[slot]) {
                actorAux[slot] = 0;
                slotFlag[slot] = slotFlag[slot] == 0 ? 1 : 0;
                slotFlags[slot] = 0;
                return;
            }
            slotFlags[slot] |= 0x40;
            ((Transformable) slotNodes[slot]).setTranslation(0.0F, -(posY[slot] += d) * 0.0253125F, -slotX[slot] * 0.0253125F);
        } else {
            slotFlags[slot] &= ~0x40;
            // Records that the actor has touched ground, which enables the ledge turn above.
            slotPaused[slot] = true;
        }
    }

    private static void advanceIdle(int slot) {
        if ((slotFlags[PLAYER_SLOT] & ~0x200) == 0) {
            int frame = ++slotCounter[PLAYER_SLOT];
            int type = slotType[PLAYER_SLOT];
            // Restarts idle set 0 when the counter belongs to another set or has run past that
            // set's last frame.
            if (frame >> 8 != 0 || (frame & 0xff) >= TILE_DATA[type][0].length) {
                frame = slotCounter[PLAYER_SLOT] = 0;
            }

            ((Object3D) slotNodes[PLAYER_SLOT]).animate(TILE_DATA[type][0][frame & 0xff]);
        }
    }

    private static boolean stepForward(int slot, boolean animated, boolean fast) {
        // The step size per type comes from cooldowns and is doubled when fast: type 0 moves 5, or
        // 10 when fast.
        int step = fast ? cooldowns[slotType[slot]] << 1 : cooldowns[slotType[slot]];
        int newX = slotX[slot] + step;
        int newY = posY[slot] - 1;
        // A live actor in the way blocks the step, except for TYPE_HEAVY, which walks through.
        if (isCellOccupied(newX, newY, slot) && slotType[slot] != TYPE_HEAVY) {
            return false;
        }
        // Marche : monte d'au plus 8 pas pour franchir un obstacle
        if (!isFree(newX, newY)) {
            int k = 8;
            while (--k >= 0) {
                if (isFree(newX, --newY)) {
                    break;
                }
            }

            // k below zero means none of the eight raised points was free, so the step fails and
            // nothing moves.
            if (k < 0) {
                return false;
            }
            // Only a climb stores the new height; a flat step leaves posY as it was.
            posY[slot] = newY;
            ((Transformable) slotNodes[slot]).setTranslation(0.0F, (9 - k - newY) * 0.0253125F, -newX * 0.0253125F);
        }
        if (animated) {
            // The player skips walking frames while flag 0x10 is set, which resetActor sets.
            if (slot != 0 || (slotFlags[slot] & 0x10) == 0) {
                int frame = ++slotCounter[slot];
                int type = slotType[slot];
                if (fast) {
                    // Fast movement uses set 14. A counter outside that set, or past its end,
                    // restarts at 3584.
                    if (frame >> 8 != 14 || (frame & 0xff) >= TILE_DATA[type][14].length) {
                        frame = slotCounter[slot] = 3584;
                    }

                    ((Object3D) slotNodes[slot]).animate(TILE_DATA[type][14][frame & 0xff]);
                } else {
                    // Normal movement uses set 1. A counter outside it, or past its end, restarts
                    // at 256.
                    if (frame >> 8 != 1 || (frame & 0xff) >= TILE_DATA[type][1].length) {
                        frame = slotCounter[slot] = 256;
                    }

                    ((Object3D) slotNodes[slot]).animate(TILE_DATA[type][1][frame & 0xff]);
                }
            }

            // slotFlag 0 means facing increasing x, and stepBackward sets 1. turnActor rotates the
            // model toward it.
            slotFlag[slot] = 0;
        }
        ((Transformable) slotNodes[slot]).setTranslation(0.0F, -newY * 0.0253125F, -newX * 0.0253125F);
        // x is written only after every check passes, so a failed step leaves the actor in place.
        slotX[slot] = newX;
        return true;
    }

    private static boolean stepBackward(int slot, boolean animated, boolean fast) {
        int step = fast ? cooldowns[slotType[slot]] << 1 : cooldowns[slotType[slot]];
        int newX = slotX[slot] - step;
        int newY = posY[slot] - 1;
        if (isCellOccupied(newX, newY, slot) && slotType[slot] != TYPE_HEAVY) {
            return false;
        }
        // Marche : monte d'au plus 8 pas pour franchir un obstacle
        if (!isFree(newX, newY)) {
            int k = 8;
            while (--k >= 0) {
                if (isFree(newX, --newY)) {
                    break;
                }
            }

            if (k < 0) {
                return false;
            }
            posY[slot] = newY;
            ((Transformable) slotNodes[slot]).setTranslation(0.0F, (9 - k - newY) * 0.0253125F, -newX * 0.0253125F);
        }
        if (animated) {
            if (slot != 0 || (slotFlags[slot] & 0x10) == 0) {
                int frame = ++slotCounter[slot];
                int type = slotType[slot];
                if (fast) {
                    if (frame >> 8 != 14 || (frame & 0xff) >= TILE_DATA[type][14].length) {
                        frame = slotCounter[slot] = 3584;
                    }

                    ((Object3D) slotNodes[slot]).animate(TILE_DATA[type][14][frame & 0xff]);
                } else {
                    if (frame >> 8 != 1 || (frame & 0xff) >= TILE_DATA[type][1].length) {
                        frame = slotCounter[slot] = 256;
                    }

                    ((Object3D) slotNodes[slot]).animate(TILE_DATA[type][1][frame & 0xff]);
                }
            }

            slotFlag[slot] = 1;
        }
        ((Transformable) slotNodes[slot]).setTranslation(0.0F, -newY * 0.0253125F, -newX * 0.0253125F);
        slotX[slot] = newX;
        return true;
    }

    private static void resetActor(int slot) {
        // Snaps to the landing state when the actor's point is inside solid ground or flag 0x200
        // or 0x80 is set. Flags then become 0x10 only, and the counter points at set 2 frame 0.
        if (!isFree(slotX[slot], posY[slot]) || (slotFlags[slot] & 0x280) != 0) {
            slotFlags[slot] = 0x10;
            slotAnim[slot] = 0;
            slotCounter[slot] = 512;
            ((Object3D) slotNodes[slot]).animate(TILE_DATA[slotType[slot]][2][0]);
        }
    }

    private static boolean isCellOccupied(int cx, int yCursor, int slotIdx) {
        int k = activeSlotCount;
        while (--k >= 0) {
            // Only live slots below activeSlotCount, other than the caller, count.
            if (slotHealth[k] > 0 && k != slotIdx) {
                int cx2 = slotX[k];
                int cy2 = posY[k];
                // Strict box test: another actor blocks when it is within 7 pixels horizontally
                // and strictly between yCursor and yCursor+32 vertically. With cx=100 and
                // yCursor=50, an actor at (107, 60) blocks, but one at (108, 60) or (100, 50) does
                // not.
                if (cx2 > cx - TILE_WIDTH && cx2 < cx + TILE_WIDTH && cy2 > yCursor && cy2 < yCursor + TILE_HEIGHT) {
                    return true;
                }
            }
        }

        return false;
    }

    // Cherche l'image d'animation courante du joueur ; les 16 bits hauts de l'entrée donnent la valeur du coup
    private static int pickBonus(int slot) {
        int type = slotType[PLAYER_SLOT];
        int frame = slotCounter[PLAYER_SLOT];
        // frame>>8 selects the animation set, so the counter's high byte must stay below 15.
        int tileIdx = TILE_DATA[type][frame >> 8][frame & 0xff];
        int t = TILE_TO_COLLISION[type].length;

        while (--t >= 0) {
            if (tileIdx == (TILE_TO_COLLISION[type][t] & 0xffff)) {
                // The arithmetic shift keeps the sign of the high half, and an active
                // invincibleTimer doubles the value. A high half of 12 gives 12, or 24 while
                // invincible.
                int pickupValue = TILE_TO_COLLISION[type][t] >> 16 << (invincibleTimer == 0 ? 0 : 1);
                // The tier comes from the value's low byte: up to 10 gives 4, up to 20 gives 8,
                // and above that gives 16. So 12 gives 8 and 24 gives 16.
                bonusTier = ((pickupValue & 0xff) <= TIER_THRESHOLD_LOW ? BONUS_TIER_LOW_VALUE : (pickupValue & 0xff) <= TIER_THRESHOLD_HIGH ? BONUS_TIER_HIGH_VALUE : BONUS_TIER_TOP_VALUE);
                return pickupValue + gapX;
            }
        }

        // NO_BONUS is returned when the player's current frame carries no hit.
        return NO_BONUS;
    }

    private static boolean moveActor(int slot, boolean flag) {
        // Walks toward the player; at equal x it steps backward.
        if (slotX[slot] < slotX[PLAYER_SLOT]) {
            return stepForward(slot, true, flag);
        }
        return stepBackward(slot, true, flag);
    }

    private static void releaseResources() {
        ((Node) camera).setAlignment(null, Node.NONE, null, Node.NONE);
        if (world != null) {
            // getReferences with null returns the count, and the second call fills the array.
            Object3D objs[] = new Object3D[((Object3D) world).getReferences((Object3D[]) null)];
            ((Object3D) world).getReferences(objs);
            int k = objs.length;
            while (--k >= 0) {
                ((Group) world).removeChild((Node) objs[k]);
            }
            world = null;
        }

        collisionMap = null;
        int k = SLOT_COUNT;
        while (--k >= 0) {
            // Zero health makes every slot count as dead to isCellOccupied.
            slotHealth[k] = 0;
            slotNodes[k] = null;
        }
        if (modelCache != null) {
            k = modelCache.length;
            while (--k > 0) {
                modelCache[k] = null;
            }
        }
        if (platformNodes != null) {
            k = platformNodes.length;
            while (--k > 0) {
                platformNodes[k] = null;
            }
        }

        collisionMap = null;
        platformNodes = null;
        itemOriginX = null;
        itemOriginY = null;
        itemStates = null;
        movingMaxX = null;
        movingMaxY = null;
        movingX = null;
        movingY = null;
        movingNode = null;
        movingMinY = null;
        movingMinX = null;
        movingDirs = null;
        pickupX = null;
        pickupY = null;
        doorTileX = null;
        doorTileY = null;
        doorTarget = null;
        enemyTileX = null;
        enemyTileY = null;
        enemyInfo = null;
        enemyTimer = null;
        enemyNodes = null;
        triggerX = null;
        triggerY = null;
        triggerState = null;
        triggerTimer = null;
        triggerFlags = null;
        iconA = null;
        iconB = null;
        iconC = null;
        iconD = null;
        System.gc();
    }
}
