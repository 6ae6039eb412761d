import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;

/**
 * main game canvas; all state is static, and actors live in parallel arrays indexed by slot, slot
 * 0 being the player driven by inputState
 */
final class GameScreen extends GameCanvas implements Runnable {

    /**
     * capacity of every actor array; activeCount must not exceed it
     */
    private static final int MAX_ACTORS = 32;

    /**
     * world units to scene units, e.g. 160 units become 4.05
     */
    private static final float WORLD_SCALE = 0.0253125F;

    private static int activeCount;
    private static int[] actorX = new int[MAX_ACTORS];
    private static int[] actorY = new int[MAX_ACTORS];
    private static int[] actorType = new int[MAX_ACTORS];
    private static Group[] actorGroup = new Group[MAX_ACTORS];
    private static int[] actorHeading = new int[MAX_ACTORS];
    private static int[] actorSubtype = new int[MAX_ACTORS];
    // high byte selects the animation clip, low byte the frame within it
    private static int[] actorFrame = new int[MAX_ACTORS];
    private static int[] actorHP = new int[MAX_ACTORS];
    private static int[] actorState = new int[MAX_ACTORS];
    private static int[] actorTimer = new int[MAX_ACTORS];
    private static int[] actorAttackMode = new int[MAX_ACTORS];
    private static int[] actorOwner = new int[MAX_ACTORS];
    private static int[] actorLen = new int[MAX_ACTORS];
    private static boolean[] actorActive = new boolean[MAX_ACTORS];
    /**
     * indexed by actorType and used as the climb step; entry 0 is also the camera push
     */
    private static int[] weaponCost = {5, 1, 3, 2, 2, 2, 3, 4};
    private static Camera camera = new Camera();
    /**
     * indexed [actorType][clip][frame] and holding the key passed to animate; 8 types match the
     * cases in tick, 15 clips each
     */
    private static int[][][] animFrames = new int[8][15][];
    private static int[][] typeTable = new int[8][];
    private static Graphics graphics;
    static int inputState;
    private static int keyQueueSize;
    /**
     * attack presses checked at combo points; only indices 0 to keyQueueSize are scanned
     */
    private static int[] keyHistory = new int[16];
    private static int frameCount;
    private static int attractionType;
    private static boolean exiting;
    private static boolean dirtyFlag;
    private static int attackAnim;
    private static int attackerIndex;
    private static boolean cameraFollowing;
    private static byte[] jumpData;
    private static int jumpMax;
    private static int camX;
    private static int bonusTimer;
    private static int comboTimer;
    private static int bonusCount;
    private static int cameraX;
    private static int invulnTimer;
    private static int fadeX;
    private static int fadeY;
    private static short[] cameraData;
    private static int cameraDataMax;
    private static int camXDir;
    private static int camDir;
    private static boolean attackFromRight;
    private static int idleTimer;
    private static boolean gameOver;
    private static boolean nameShowing;
    private static boolean attackFlagA;
    private static boolean attackFlagB;
    private static boolean attackFlagC;
    private static boolean attackFlagD;
    private static boolean attackFlagE;
    private static boolean attackFlagF;
    private static int levelWidth;
    private static int levelHeight;
    private static byte[] mapBytes;
    private static int effectCount;
    private static int[] enemyTileX;
    private static int[] enemyTileY;
    private static int[] enemyInfo;
    private static int[] enemyTimer;
    private static Image digitImage;
    private static int digitW;
    private static int digitH;
    private static Image hudSheet;
    private static int hudSheetWidth;
    private static int hudSheetHeight;
    private static int countA;
    private static int hudY;
    private static int gapX;
    private static int countB;
    private static int fireTimer;
    private static int countC;
    private static int enemyCount;
    private static int bulletCount;
    private static int pendingDownDir;
    private static int panelCenterX;
    private static int panelCenterY;
    private static int buttonHeight;
    private static int buttonSpacing;
    private static int fontHeight;
    private static boolean bonusScore;
    private static int bannerTimer;
    private static int bannerIndex;
    private static byte[] collected;
    private static int fastMode;
    private static boolean controlLocked;
    private static boolean inMenu;
    private static boolean pauseHandled;
    private static int currentMenu;
    private static int introTimer2;
    private static int bossBonus;
    private static boolean bossDefeated;
    private static boolean cutscene;
    private static int holdTimer;

    /**
     * one game step: camera easing, player control, per-type actor logic, item pickups and their
     * prompts drawn into graphics, then the per-tick updates in a fixed order
     */
    private static void tick() {
        frameCount++;

        // after an exit request only frameCount still moves
        if (exiting) return;

        // menu setup runs once per entry, guarded by pauseHandled; the first tick outside the menu
        // clears it, so the next entry sets up again
        if (inMenu) {
            if (!pauseHandled) {
                pauseHandled = true;
                Assets.reset();
                currentMenu = 3;
                introTimer2 = 0;
                beginTransition();
            }
            return;
        }
        pauseHandled = false;

        // gameOver holds off a new attack start for 6 ticks after an attack ends
        if (gameOver && ++idleTimer > 5) gameOver = false;

        if (!cutscene) {
            // the vertical target is refreshed only every 16th frame, or every frame while the
            // player has bit 0x200; between refreshes the camera keeps chasing the old height. An
            // equal height gives camDir 2, which stops at once
            if ((frameCount & 0xF) == 0 || (actorState[0] & 0x200) != 0) {
                bonusCount = -actorY[0];
                camDir = bonusTimer < bonusCount ? 1 : 2;
            }

            // while a direction is held the target sits 20 units from the player on that side, and
            // outside invulnTimer camX is also pushed by weaponCost[0] (5) at once; with both held
            // the 0x20 branch sets the final target
            if ((inputState & 4) != 0 && cameraFollowing) {
                comboTimer = -actorX[0] - 20;
                if (invulnTimer == 0) camX += weaponCost[0];
            }
            if ((inputState & 0x20) != 0 && cameraFollowing) {
                comboTimer = -actorX[0] + 20;
                if (invulnTimer == 0) camX -= weaponCost[0];
            }
        }

        // the camera eases toward its target along the cameraData curve
        short stepX = cameraData[fadeX];
        // cameraData is read as a running total: each tick moves by the gap between neighbouring
        // entries and fadeX acts as the speed; the camera speeds up while the distance left is
        // above cameraData[fadeX] and slows once it is not, e.g. entries 3 and 6 at fadeX 1 and 2
        // give a 3-unit move. cameraData needs more than cameraDataMax entries
        switch (camXDir) {
        case 4:
            if (stepX < camX - comboTimer) {
                // at the end of the table the last gap is reused and fadeX steps back one, so
                // fadeX never exceeds cameraDataMax
                camX -= fadeX < cameraDataMax ? cameraData[++fadeX] - stepX : stepX - cameraData[--fadeX];
                break;
            }
            // braking; once fadeX reaches 0 the axis stops and camXDir drops to 0, so the default
            // branch picks a direction again next tick
            if (--fadeX <= 0) { fadeX = 0; camXDir = 0; }
            camX -= stepX - cameraData[fadeX];
            break;
        case 8:
            if (stepX < comboTimer - camX) {
                camX += fadeX < cameraDataMax ? cameraData[++fadeX] - stepX : stepX - cameraData[--fadeX];
                break;
            }
            if (--fadeX <= 0) { fadeX = 0; camXDir = 0; }
            camX += stepX - cameraData[fadeX];
            break;
        // beyond 8 units a direction is chosen and easing starts next tick; within 8 the camera
        // creeps 1 unit per tick, so it lands exactly on the target
        default: {
            int dist = camX > comboTimer ? camX - comboTimer : comboTimer - camX;
            if (dist > 8) {
                camXDir = camX < comboTimer ? 8 : 4;
                break;
            }
            camX += comboTimer == camX ? 0 : (comboTimer > camX ? 1 : -1);
            break;
        }
        }

        // the same easing on the vertical axis with fadeY and camDir; case 1 raises bonusTimer,
        // case 2 lowers it, and 0 leaves it alone until the target is refreshed
        short stepY = cameraData[fadeY];
        switch (camDir) {
        case 1:
            if (stepY < bonusCount - bonusTimer) {
                bonusTimer += fadeY < cameraDataMax ? cameraData[++fadeY] - stepY : stepY - cameraData[--fadeY];
                break;
            }
            if (--fadeY <= 0) { fadeY = 0; camDir = 0; }
            bonusTimer += stepY - cameraData[fadeY];
            break;
        case 2:
            if (stepY < bonusTimer - bonusCount) {
                bonusTimer -= fadeY < cameraDataMax ? cameraData[++fadeY] - stepY : stepY - cameraData[--fadeY];
                break;
            }
            if (--fadeY <= 0) { fadeY = 0; camDir = 0; }
            bonusTimer -= stepY - cameraData[fadeY];
            break;
        default:
            break;
        }

        if ((inputState & 0x66) != 0 && invulnTimer == 0 && cameraFollowing) {
            // eases toward 96 by a sixteenth of the gap; the shift gives 0 once the gap is under
            // 16, so it rests at 81 (30 gives 34, then 37, and so on)
            if (cameraX < 96) cameraX += (96 - cameraX) >> 4;
        } else {
            // eases back toward 30 by an eighth of the gap and rests at 37 for the same reason;
            // invulnTimer only counts down in this branch
            if (cameraX > 30) cameraX -= (cameraX - 30) >> 3;
            if (invulnTimer > 0) invulnTimer--;
        }

        // x maps to -z and y maps to -y, both scaled by WORLD_SCALE; camX and bonusTimer follow
        // the negated player position, with the camera 50 units above it
        camera.setTranslation(cameraX * WORLD_SCALE, (bonusTimer + 50) * WORLD_SCALE, camX * WORLD_SCALE);

        // exit wins over all player input; from the next tick the method returns early
        if ((inputState & 0x1000000) != 0 && !cutscene) {
            beginTransition();
            exiting = true;
        } else if (actorHP[0] <= 0) {
            cameraFollowing = false;
        } else if ((actorState[0] & 8) == 0) {
            if (cameraFollowing && (actorState[0] & 0x180) == 0 && !controlLocked) {
                boolean moved = false;

                if ((inputState & 0x100) != 0) {
                    invulnTimer = 16;
                    // an attack press always sets invulnTimer to 16, but a new attack starts only
                    // if none is running and gameOver has cleared; the key queue is emptied so
                    // earlier presses cannot feed combo points
                    if ((actorState[0] & 4) == 0 && !gameOver) {
                        keyQueueSize = 0;
                        keyHistory[0] = 0;
                        actorState[0] |= 4;
                        // no direction held, or bit 0x10 set: mode 1, clip 7; bit 0x40: mode 0,
                        // clip 6; a horizontal direction: mode 1, clip 10. The mode chosen here
                        // drives every later frame of the attack
                        if ((inputState & 0x40) == 0 && (inputState & 4) == 0 && (inputState & 0x20) == 0
                                || (actorState[0] & 0x10) != 0) {
                            actorAttackMode[0] = 1;
                            actorFrame[0] = 0x700;
                            actorGroup[0].animate(animFrames[actorType[0]][7][0]);
                        } else if ((inputState & 0x40) != 0) {
                            actorAttackMode[0] = 0;
                            actorFrame[0] = 0x600;
                            actorGroup[0].animate(animFrames[actorType[0]][6][0]);
                        } else {
                            actorAttackMode[0] = 1;
                            actorFrame[0] = 0xA00;
                            actorGroup[0].animate(animFrames[actorType[0]][7][0]);
                        }
                    }
                } else if (actorState[0] != 4) {
                    if ((inputState & 2) != 0) resetActor(0);

                    // with both directions held the backward result alone decides whether
                    // advanceIdle runs
                    if ((inputState & 0x20) != 0) moved = stepForward(0, true, false);
                    if ((inputState & 4) != 0) moved = stepBackward(0, true, false);

                    if (!moved) advanceIdle(0);

                    holdTimer = 0;
                }
            } else {
                advanceIdle(0);
            }
        }

        if (!cutscene) {
            // runs from the last slot down, so the player in slot 0 updates after every enemy;
            // enemies therefore see the attack bit set by input this tick before the player's own
            // clip can clear it
            for (int s = activeCount - 1; s >= 0; s--) {
                // a slot with exactly 0 HP is empty; killed actors get -1 instead, so their death
                // clip keeps running until deactivateActor
                if (actorHP[s] == 0) continue;
                turnActor(s);
                // tiles are 32 units wide and 16 tall, e.g. x 100, y 50 gives tile (3, 3)
                int tileX = actorX[s] >> 5, tileY = actorY[s] >> 4;
                // actors in the outer ring of tiles or on a tile of value 8 are removed; the ring
                // test also keeps tileY * levelWidth + tileX inside the level grid
                if (tileX <= 0 || tileX >= levelWidth - 1 || tileY <= 0 || tileY >= levelHeight - 1
                        || mapBytes[tileY * levelWidth + tileX] == 8) {
                    deactivateActor(s);
                    continue;
                }
                switch (actorType[s]) {
                case 0: {
                    updateMotion(s);
                    int x = actorX[s], y = actorY[s], type = actorType[s];
                    int st = actorState[s];
                    // player death plays clip 5 and pushes the player each frame, with
                    // attackFromRight picking the side; the player is never deactivated here and
                    // stays in this state once the clip ends
                    if ((st & 2) != 0) {
                        int fr = ++actorFrame[s];
                        if (fr >> 8 == 5 && (fr & 0xFF) < animFrames[type][5].length) {
                            actorGroup[s].animate(animFrames[type][5][fr & 0xFF]);
                            // the push direction follows attackFromRight, set by whichever enemy
                            // landed the hit
                            if (attackFromRight) stepForward(s, false, false);
                            else stepBackward(s, false, false);
                        }
                        continue;
                    }
                    if ((st & 1) != 0) {
                        actorState[s] = 0;
                        continue;
                    }
                    // pickup restarts at clip 9 if another clip was playing; releaseItem runs once
                    // at the middle frame, e.g. frame 4 of 8, and the bit clears when the clip
                    // ends. This branch does not leave the tick, so later checks still use st
                    if ((st & 0x100) != 0) {
                        int fr = ++actorFrame[s];
                        if (fr >> 8 != 9) {
                            fr = 0x900;
                            actorFrame[s] = 0x900;
                        }
                        int n = animFrames[type][9].length;
                        if ((fr & 0xFF) >= n) {
                            actorState[0] &= ~0x100;
                        } else {
                            if ((fr & 0xFF) == n >> 1) {
                                releaseItem();
                                dirtyFlag = true;
                            }
                            actorGroup[s].animate(animFrames[type][9][fr & 0xFF]);
                        }
                    }
                    // the jump clip advances only while no attack is playing, so an air attack
                    // keeps its own frames
                    if ((st & 0x10) != 0) {
                        if ((st & 4) == 0) {
                            int fr = ++actorFrame[s];
                            if (fr >> 8 == 2 && (fr & 0xFF) < animFrames[type][2].length)
                                actorGroup[s].animate(animFrames[type][2][fr & 0xFF]);
                        }
                        // actorTimer is the jump phase and jumpData[phase] the rise this tick, a
                        // negative entry increasing y; the phase read reaches jumpMax at most, so
                        // jumpData needs jumpMax + 1 entries
                        int phase = actorTimer[s]++;
                        byte rise = jumpData[phase];
                        // a blocked step ends the jump without moving
                        if (!isFree(x, y - rise)) {
                            actorState[s] &= ~0x10;
                            continue;
                        }
                        if (phase >= jumpMax) actorState[s] &= ~0x10;
                        // the first phase clears input bit 2 and sets bit 0x40, which turns on the
                        // findSpawnY check below from the next tick
                        if (phase == 0) {
                            inputState &= ~2;
                            actorState[s] |= 0x40;
                        }
                        actorY[s] -= rise;
                        actorGroup[s].setTranslation(0.0F, (rise - y) * WORLD_SCALE, -x * WORLD_SCALE);
                    }
                    int landX;
                    // while bit 0x40 is set, a non-negative findSpawnY result is taken as the new
                    // x: the state becomes 0x80 alone, the camera target jumps there and a
                    // transition starts
                    if ((st & 0x40) != 0 && (landX = findSpawnY(x, y)) >= 0) {
                        actorState[s] = 0x80;
                        actorGroup[s].setTranslation(0.0F, -y * WORLD_SCALE, -landX * WORLD_SCALE);
                        actorX[s] = landX;
                        comboTimer = -landX;
                        beginTransition();
                    }
                    // in state 0x80 any horizontal input leaves through resetActor; bits 2 and
                    // 0x40 move by weaponCost[type] (5 for the player) only where findSpawnY
                    // accepts the new y
                    if ((st & 0x80) != 0) {
                        if ((inputState & 0x24) != 0 && cameraFollowing) {
                            resetActor(s);
                            continue;
                        }
                        int climbed = 0;
                        if ((inputState & 2) != 0 && cameraFollowing) {
                            int step = weaponCost[actorType[s]];
                            if (findSpawnY(x, y - step) >= 0) {
                                actorY[s] -= step;
                                actorGroup[s].setTranslation(0.0F, (step - y) * WORLD_SCALE, -x * WORLD_SCALE);
                                climbed = 1;
                            }
                        }
                        if ((inputState & 0x40) != 0 && cameraFollowing) {
                            int step = weaponCost[actorType[s]];
                            if (findSpawnY(x, y + step) >= 0) {
                                actorY[s] += step;
                                actorGroup[s].setTranslation(0.0F, (-step - y) * WORLD_SCALE, -x * WORLD_SCALE);
                                climbed = 1;
                            }
                        }
                        // the clip moves one frame per tick of movement only and loops back to
                        // 0x800 when it runs out
                        int fr = actorFrame[s] += climbed;
                        if (fr >> 8 != 8 || (fr & 0xFF) >= animFrames[type][8].length) {
                            fr = 0x800;
                            actorFrame[s] = 0x800;
                        }
                        actorGroup[s].animate(animFrames[type][8][fr & 0xFF]);
                        continue;
                    }
                    if ((st & 4) != 0) {
                        // the clip follows actorAttackMode[0], the mode set when the attack
                        // started
                        switch (actorAttackMode[0]) {
                        case 0: {
                            // 1 frame per tick, or 2 while fastMode is nonzero; the inner continue
                            // goes to the next frame, break ends the attack
                            for (int n = fastMode == 0 ? 1 : 2; --n >= 0; ) {
                                int fr = ++actorFrame[s];
                                if (fr >> 8 == 6 && (fr & 0xFF) < animFrames[type][6].length) {
                                    actorGroup[s].animate(animFrames[type][6][fr & 0xFF]);
                                    continue;
                                }
                                // ending an attack clears every player state bit and starts the
                                // gameOver wait
                                actorState[s] = 0;
                                idleTimer = 0;
                                gameOver = true;
                                nameShowing = false;
                                break;
                            }
                            continue;
                        }
                        case 1: {
                            for (int n = fastMode == 0 ? 1 : 2; --n >= 0; ) {
                                // the clip comes from the player's own frame, so it is 7 or 10 as
                                // set at the start
                                int clip = actorFrame[0] >> 8;
                                int fr = ++actorFrame[s];
                                if (fr >> 8 == clip && (fr & 0xFF) < animFrames[type][clip].length) {
                                    int key = animFrames[type][clip][fr & 0xFF];
                                    if (key < 0) {
                                        // a negative key marks a combo point: go on only if an attack press is queued
                                        boolean queued = false;
                                        // scans keyHistory[0..keyQueueSize] inclusive and consumes
                                        // the first press with bit 0x100, so each press opens one
                                        // combo point; keyQueueSize must stay below 16
                                        for (int k = keyQueueSize + 1; --k >= 0; ) {
                                            if ((keyHistory[k] & 0x100) != 0) {
                                                keyHistory[k] = 0;
                                                queued = true;
                                                break;
                                            }
                                        }
                                        // the combo goes on only if a queued attack press was
                                        // found and nameShowing is true; an enemy in reach raises
                                        // nameShowing earlier in this same loop, so with nothing
                                        // in range the attack ends here just as if its clip had
                                        // run out
                                        if (!queued || !nameShowing) {
                                            actorState[s] = 0;
                                            idleTimer = 0;
                                            gameOver = true;
                                            nameShowing = false;
                                            break;
                                        }
                                        key = animFrames[type][clip][++actorFrame[s] & 0xFF];
                                    }
                                    actorGroup[s].animate(key);
                                    continue;
                                }
                                actorState[s] = 0;
                                idleTimer = 0;
                                gameOver = true;
                                nameShowing = false;
                                break;
                            }
                            continue;
                        }
                        default:
                            continue;
                        }
                    }
                    // event 3 fires on frame 1 only; the player is pushed each frame and loses bit
                    // 0x80, then the state clears when the clip ends
                    if ((st & 8) != 0) {
                        int fr = ++actorFrame[s];
                        if (fr >> 8 == 3 && (fr & 0xFF) < animFrames[type][3].length) {
                            actorGroup[s].animate(animFrames[type][3][fr & 0xFF]);
                            if ((fr & 0xFF) == 1) GameFlow.onEvent(3);
                            if (attackFromRight) stepForward(s, false, false);
                            else stepBackward(s, false, false);
                            actorState[s] &= ~0x80;
                            continue;
                        }
                        actorState[s] = 0;
                    }
                    continue;
                }
                case 1: {
                    if (actorState[s] == 0) renderFrame(s); else updateMotion(s);
                    int cx = actorX[s], cy = actorY[s];
                    int px = actorX[0], py = actorY[0];
                    int d = cx - px > 0 ? cx - px : px - cx;
                    actorHeading[s] = cx < px ? 0 : 1;
                    // reach is within 32 units of y and under 32 of x, or 42 while the player has
                    // bit 0x10 or 0x40; nameShowing records that some enemy was in reach this tick
                    if (cy >= py - 32 && cy <= py + 32
                            && d < ((actorState[0] & 0x10) == 0 && (actorState[0] & 0x40) == 0 ? 32 : 42)) {
                        nameShowing = true;
                        // the player must face the enemy (heading 0 with the enemy at an equal or
                        // larger x, 1 at an equal or smaller x) and be attacking; an enemy in
                        // state 8 or 2 is not hit again until that ends
                        if ((px <= cx && actorHeading[0] == 0 || px >= cx && actorHeading[0] == 1)
                                && (actorState[0] & 4) != 0 && actorState[s] != 8 && actorState[s] != 2) {
                            // pickBonus(0) packs the damage in the low byte and a heavy flag in
                            // bit 0x100; damage 0 changes nothing
                            int pk = pickBonus(0);
                            boolean heavy = (pk & 0x100) != 0;
                            int damage = pk & 0xFF;
                            if (damage > 0) {
                                attackAnim = 64;
                                attackerIndex = s;
                                if ((actorHP[s] -= damage) <= 0) {
                                    GameFlow.onEvent(1);
                                    // -1 rather than 0, so the slot is not taken for empty while
                                    // the death clip runs
                                    actorHP[s] = -1;
                                    actorState[s] = 2;
                                    actorFrame[s] = 0x500;
                                } else {
                                    actorState[s] = 8;
                                    // a heavy hit in mode 1 uses clip 4 and records which side the
                                    // enemy is on for its push; other hits use clip 3, and any
                                    // other mode leaves the frame as it was
                                    switch (actorAttackMode[0]) {
                                    case 0:
                                        actorFrame[s] = 0x300;
                                        break;
                                    case 1:
                                        if (heavy) {
                                            actorFrame[s] = 0x400;
                                            attackFlagA = cx > px;
                                            break;
                                        }
                                        actorFrame[s] = 0x300;
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // type 1 tests exact state values, so a state with two bits set matches no
                    // case and falls to default
                    switch (actorState[s]) {
                    case 0:
                        if (d <= 100 && cy >= py - 32 && cy <= py + 32) {
                            actorState[s] = 32;
                            continue;
                        }
                        if (actorHeading[s] == 0) {
                            if (++actorLen[s] > 60) { actorLen[s] = 0; actorHeading[s] = 1; continue; }
                            stepForward(s, true, false);
                            continue;
                        }
                        if (++actorLen[s] > 60) { actorLen[s] = 0; actorHeading[s] = 0; continue; }
                        stepBackward(s, true, false);
                        continue;
                    case 1:
                        actorState[s] = 0;
                        continue;
                    case 2: {
                        nameShowing = false;
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 5 && (fr & 0xFF) < animFrames[type][5].length) {
                            actorGroup[s].animate(animFrames[type][5][fr & 0xFF]);
                            continue;
                        }
                        deactivateActor(s);
                        spawnItemAt(cx, cy);
                        continue;
                    }
                    case 4: {
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 6 && (fr & 0xFF) < animFrames[type][6].length) {
                            actorGroup[s].animate(animFrames[type][6][fr & 0xFF]);
                            // damage lands once, on the middle frame, e.g. frame 6 of 12, and only
                            // if the player is in reach, faced, and not already in state 8
                            if ((fr & 0xFF) == animFrames[type][6].length / 2 && actorState[0] != 8 && d <= 35
                                    && cy >= py - 32 && cy <= py + 32
                                    && (actorHeading[s] == 0 && px >= cx || actorHeading[s] == 1 && px <= cx)) {
                                // 50 damage; at 0 or below the player gets -1 HP and the death
                                // clip, and cameraFollowing turns off on the next tick
                                if ((actorHP[0] -= 50) > 0) {
                                    actorState[0] = 8;
                                    actorFrame[0] = 0x300;
                                    attractionType = 8;
                                } else {
                                    actorHP[0] = -1;
                                    actorState[0] = 2;
                                    actorFrame[0] = 0x500;
                                    attractionType = 8;
                                }
                                // true when the player has the larger x; the player's hit and
                                // death clips then use stepForward for the push
                                attackFromRight = actorX[0] > cx;
                            }
                            continue;
                        }
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        continue;
                    }
                    case 8: {
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 3) {
                            if ((fr & 0xFF) < animFrames[type][3].length) {
                                actorGroup[s].animate(animFrames[type][3][fr & 0xFF]);
                                continue;
                            }
                            actorState[s] = 32;
                            actorFrame[s] = 0x100;
                            continue;
                        }
                        if (fr >> 8 == 4) {
                            if ((fr & 0xFF) < animFrames[type][4].length) {
                                actorGroup[s].animate(animFrames[type][4][fr & 0xFF]);
                                if (attackFlagA) {
                                    stepForward(s, false, false);
                                    stepForward(s, false, false);
                                    continue;
                                }
                                stepBackward(s, false, false);
                                stepBackward(s, false, false);
                                continue;
                            }
                            actorState[s] = 32;
                            actorFrame[s] = 0x100;
                        }
                        continue;
                    }
                    case 32:
                        moveActor(s, false);
                        if (d <= 35 && cy >= py - 32 && cy <= py + 32) {
                            actorState[s] = 4;
                            actorFrame[s] = 0x600;
                        }
                        continue;
                    default:
                        continue;
                    }
                }
                case 2: {
                    int cx = actorX[s], cy = actorY[s], px = actorX[0], py = actorY[0];
                    int d = cx - px > 0 ? cx - px : px - cx;
                    // type 2 is hit only with cy from py - 32 to py and with a strict side test,
                    // and it never raises nameShowing, so it cannot keep a combo going
                    if (cy >= py - 32 && cy <= py
                            && d < ((actorState[0] & 0x10) == 0 && (actorState[0] & 0x40) == 0 ? 32 : 42)
                            && (px < cx && actorHeading[0] == 0 || px > cx && actorHeading[0] == 1)
                            && (actorState[0] & 4) != 0 && actorState[s] != 8 && actorState[s] != 2) {
                        int pk = pickBonus(0);
                        boolean heavy = (pk & 0x100) != 0;
                        int damage = pk & 0xFF;
                        if (damage > 0) {
                            attackAnim = 64;
                            attackerIndex = s;
                            if ((actorHP[s] -= damage) <= 0) {
                                GameFlow.onEvent(4);
                                actorHP[s] = -1;
                                actorState[s] = 2;
                                actorFrame[s] = 0x500;
                            } else {
                                actorState[s] = 8;
                                switch (actorAttackMode[0]) {
                                case 0:
                                    actorFrame[s] = 0x300;
                                    break;
                                case 1:
                                    if (heavy) {
                                        actorFrame[s] = 0x400;
                                        // attackFlagC is written by type 2 as well, but only type
                                        // 4 reads it
                                        attackFlagC = cx > px;
                                        break;
                                    }
                                    actorFrame[s] = 0x300;
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                    }
                    switch (actorState[s]) {
                    case 0:
                        // attacks from 10 units or closer and goes back to patrol, not a chase,
                        // after attacking or being hit
                        if (d <= 10 && cy >= py - 32 && cy <= py) {
                            actorState[s] = 4;
                            actorFrame[s] = 0x600;
                            continue;
                        }
                        if (actorHeading[s] == 0) {
                            if (++actorLen[s] > 100) { actorLen[s] = 0; actorHeading[s] = 1; continue; }
                            stepForward(s, true, false);
                            continue;
                        }
                        if (++actorLen[s] > 100) { actorLen[s] = 0; actorHeading[s] = 0; continue; }
                        stepBackward(s, true, false);
                        continue;
                    case 1:
                        actorState[s] = 0;
                        continue;
                    case 2: {
                        nameShowing = false;
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 5 && (fr & 0xFF) < animFrames[type][5].length) {
                            actorGroup[s].animate(animFrames[type][5][fr & 0xFF]);
                            continue;
                        }
                        // dies without spawnItemAt
                        deactivateActor(s);
                        continue;
                    }
                    case 4: {
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 6 && (fr & 0xFF) < animFrames[type][6].length) {
                            actorGroup[s].animate(animFrames[type][6][fr & 0xFF]);
                            // 10 damage on the last frame of the clip rather than the middle, with
                            // no attractionType set
                            if ((fr & 0xFF) == animFrames[type][6].length - 1 && actorState[0] != 8 && d <= 10
                                    && cy >= py - 32 && cy <= py
                                    && (actorHeading[s] == 0 && px > cx || actorHeading[s] == 1 && px < cx)) {
                                if ((actorHP[0] -= 10) > 0) {
                                    actorState[0] = 8;
                                    actorFrame[0] = 0x300;
                                } else {
                                    actorHP[0] = -1;
                                    actorState[0] = 2;
                                    actorFrame[0] = 0x500;
                                }
                                attackFromRight = actorX[0] > cx;
                            }
                            continue;
                        }
                        actorState[s] = 0;
                        continue;
                    }
                    case 8: {
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 3) {
                            if ((fr & 0xFF) < animFrames[type][3].length) {
                                actorGroup[s].animate(animFrames[type][3][fr & 0xFF]);
                                continue;
                            }
                            actorState[s] = 0;
                            continue;
                        }
                        if (fr >> 8 == 4) {
                            if ((fr & 0xFF) < animFrames[type][4].length) {
                                actorGroup[s].animate(animFrames[type][4][fr & 0xFF]);
                                continue;
                            }
                            actorState[s] = 0;
                        }
                        continue;
                    }
                    default:
                        continue;
                    }
                }
                case 3: {
                    if (actorState[s] == 0) renderFrame(s); else updateMotion(s);
                    int cx = actorX[s], cy = actorY[s];
                    int px = actorX[0], py = actorY[0];
                    int d = cx - px > 0 ? cx - px : px - cx;
                    actorHeading[s] = cx < px ? 0 : 1;
                    if (cy >= py - 32 && cy <= py + 32
                            && d < ((actorState[0] & 0x10) == 0 && (actorState[0] & 0x40) == 0 ? 32 : 42)) {
                        nameShowing = true;
                        if ((px <= cx && actorHeading[0] == 0 || px >= cx && actorHeading[0] == 1)
                                && (actorState[0] & 4) != 0 && actorState[s] != 8 && actorState[s] != 2) {
                            int pk = pickBonus(0);
                            boolean heavy = (pk & 0x100) != 0;
                            int damage = pk & 0xFF;
                            if (damage > 0) {
                                attackAnim = 64;
                                attackerIndex = s;
                                if ((actorHP[s] -= damage) <= 0) {
                                    GameFlow.onEvent(1);
                                    actorHP[s] = -1;
                                    actorState[s] = 2;
                                    actorFrame[s] = 0x500;
                                } else {
                                    actorState[s] = 8;
                                    switch (actorAttackMode[0]) {
                                    case 0:
                                        actorFrame[s] = 0x300;
                                        break;
                                    case 1:
                                        if (heavy) {
                                            actorFrame[s] = 0x400;
                                            attackFlagB = cx > px;
                                            break;
                                        }
                                        actorFrame[s] = 0x300;
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // from here the state is read as bits and the first matching branch wins:
                    // reset, death, chase, hit, attack, then idle
                    int st = actorState[s];
                    if ((st & 1) != 0) {
                        actorState[s] = 0;
                        continue;
                    }
                    if ((st & 2) != 0) {
                        nameShowing = false;
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 5 && (fr & 0xFF) < animFrames[type][5].length) {
                            actorGroup[s].animate(animFrames[type][5][fr & 0xFF]);
                            continue;
                        }
                        deactivateActor(s);
                        spawnItemAt(cx, cy);
                        continue;
                    }
                    if ((st & 0x20) != 0) {
                        moveActor(s, true);
                        if (d <= 35 && cy >= py - 32 && cy <= py + 32) {
                            actorState[s] = 4;
                            actorFrame[s] = 0x600;
                        }
                        continue;
                    }
                    if ((st & 8) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 3) {
                            if ((fr & 0xFF) < animFrames[type][3].length) {
                                actorGroup[s].animate(animFrames[type][3][fr & 0xFF]);
                                continue;
                            }
                            actorState[s] = 32;
                            actorFrame[s] = 0x100;
                            continue;
                        }
                        if (fr >> 8 == 4) {
                            if ((fr & 0xFF) < animFrames[type][4].length) {
                                actorGroup[s].animate(animFrames[type][4][fr & 0xFF]);
                                // heavy-hit push is one step per tick for this type, two for types
                                // 1, 5 and 6, three for type 4
                                if (attackFlagB) {
                                    stepForward(s, false, false);
                                    continue;
                                }
                                stepBackward(s, false, false);
                                continue;
                            }
                            actorState[s] = 32;
                            actorFrame[s] = 0x100;
                        }
                        continue;
                    }
                    if ((st & 4) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 6 && (fr & 0xFF) < animFrames[type][6].length) {
                            actorGroup[s].animate(animFrames[type][6][fr & 0xFF]);
                            if ((fr & 0xFF) == animFrames[type][6].length / 2 && actorState[0] != 8 && d <= 35
                                    && cy >= py - 32 && cy <= py + 32
                                    && (actorHeading[s] == 0 && px >= cx || actorHeading[s] == 1 && px <= cx)) {
                                if ((actorHP[0] -= 30) > 0) {
                                    actorState[0] = 8;
                                    actorFrame[0] = 0x300;
                                    attractionType = 8;
                                } else {
                                    actorHP[0] = -1;
                                    actorState[0] = 2;
                                    actorFrame[0] = 0x500;
                                    attractionType = 8;
                                }
                                attackFromRight = actorX[0] > cx;
                            }
                            continue;
                        }
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        continue;
                    }
                    if (d <= 70 && cy >= py - 32 && cy <= py + 32) {
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        continue;
                    }
                    if (actorHeading[s] == 0) {
                        if (++actorLen[s] > 60) { actorLen[s] = 0; actorHeading[s] = 1; continue; }
                        stepForward(s, true, false);
                        continue;
                    }
                    if (++actorLen[s] > 60) { actorLen[s] = 0; actorHeading[s] = 0; continue; }
                    stepBackward(s, true, false);
                    continue;
                }
                case 4: {
                    updateMotion(s);
                    int cx = actorX[s], cy = actorY[s];
                    int px = actorX[0], py = actorY[0];
                    int d = cx - px > 0 ? cx - px : px - cx;
                    actorHeading[s] = cx < px ? 0 : 1;
                    if (cy >= py - 32 && cy <= py + 32
                            && d < ((actorState[0] & 0x10) == 0 && (actorState[0] & 0x40) == 0 ? 32 : 42)) {
                        nameShowing = true;
                        // a state of exactly 16, the clip 2 run before a chase, cannot be hit
                        if ((px <= cx && actorHeading[0] == 0 || px >= cx && actorHeading[0] == 1)
                                && (actorState[0] & 4) != 0 && actorState[s] != 8 && actorState[s] != 2
                                && actorState[s] != 16) {
                            int pk = pickBonus(0);
                            boolean heavy = (pk & 0x100) != 0;
                            int damage = pk & 0xFF;
                            if (damage > 0) {
                                attackAnim = 64;
                                attackerIndex = s;
                                if ((actorHP[s] -= damage) <= 0) {
                                    GameFlow.onEvent(1);
                                    actorHP[s] = -1;
                                    actorState[s] = 2;
                                    actorFrame[s] = 0x500;
                                } else {
                                    actorState[s] = 8;
                                    switch (actorAttackMode[0]) {
                                    case 0:
                                        actorFrame[s] = 0x300;
                                        break;
                                    case 1:
                                        if (heavy) {
                                            actorFrame[s] = 0x400;
                                            attackFlagC = cx > px;
                                            break;
                                        }
                                        actorFrame[s] = 0x300;
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    int st = actorState[s];
                    if ((st & 1) != 0) {
                        actorState[s] = 0;
                        actorFrame[s] = 0;
                        continue;
                    }
                    if ((st & 2) != 0) {
                        nameShowing = false;
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 5 && (fr & 0xFF) < animFrames[type][5].length) {
                            actorGroup[s].animate(animFrames[type][5][fr & 0xFF]);
                            continue;
                        }
                        deactivateActor(s);
                        spawnItemAt(cx, cy);
                        continue;
                    }
                    if ((st & 0x20) != 0) {
                        moveActor(s, false);
                        // attacks from 60 units; within 20 it uses clip 7, otherwise clip 6, and
                        // both deal 100 at their middle frame
                        if (d <= 60 && cy >= py - 32 && cy <= py + 32) {
                            actorState[s] = 4;
                            if (d <= 20) {
                                actorFrame[s] = 0x700;
                                continue;
                            }
                            actorFrame[s] = 0x600;
                        }
                        continue;
                    }
                    if ((st & 0x10) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 2 && (fr & 0xFF) < animFrames[type][2].length) {
                            actorGroup[s].animate(animFrames[type][2][fr & 0xFF]);
                            continue;
                        }
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        continue;
                    }
                    if ((st & 0x800) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 13 && (fr & 0xFF) < animFrames[type][13].length) {
                            actorGroup[s].animate(animFrames[type][13][fr & 0xFF]);
                            continue;
                        }
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        continue;
                    }
                    if ((st & 0x400) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 12 && (fr & 0xFF) < animFrames[type][12].length) {
                            actorGroup[s].animate(animFrames[type][12][fr & 0xFF]);
                            continue;
                        }
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        continue;
                    }
                    if ((st & 8) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 3) {
                            if ((fr & 0xFF) < animFrames[type][3].length) {
                                actorGroup[s].animate(animFrames[type][3][fr & 0xFF]);
                                continue;
                            }
                            actorState[s] = 32;
                            actorFrame[s] = 0x100;
                            continue;
                        }
                        if (fr >> 8 == 4) {
                            if ((fr & 0xFF) < animFrames[type][4].length) {
                                actorGroup[s].animate(animFrames[type][4][fr & 0xFF]);
                                if (attackFlagC) {
                                    stepForward(s, false, false);
                                    stepForward(s, false, false);
                                    stepForward(s, false, false);
                                    continue;
                                }
                                stepBackward(s, false, false);
                                stepBackward(s, false, false);
                                stepBackward(s, false, false);
                                continue;
                            }
                            // after a heavy hit it plays clip 12 (0xC00) before chasing
                            actorState[s] = 0x400;
                            actorFrame[s] = 0xC00;
                        }
                        continue;
                    }
                    if ((st & 4) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        switch (fr >> 8) {
                        case 6:
                            if ((fr & 0xFF) < animFrames[type][6].length) {
                                actorGroup[s].animate(animFrames[type][6][fr & 0xFF]);
                                if ((fr & 0xFF) == animFrames[type][6].length / 2 && actorState[0] != 8 && d <= 60
                                        && cy >= py - 32 && cy <= py + 32
                                        && (actorHeading[s] == 0 && px >= cx || actorHeading[s] == 1 && px <= cx)) {
                                    if ((actorHP[0] -= 100) > 0) {
                                        actorState[0] = 8;
                                        actorFrame[0] = 0x300;
                                        attractionType = 8;
                                    } else {
                                        actorHP[0] = -1;
                                        actorState[0] = 2;
                                        actorFrame[0] = 0x500;
                                        attractionType = 8;
                                    }
                                    attackFromRight = actorX[0] > cx;
                                }
                                continue;
                            }
                            actorState[s] = 32;
                            actorFrame[s] = 0x100;
                            continue;
                        case 7:
                            if ((fr & 0xFF) < animFrames[type][7].length) {
                                actorGroup[s].animate(animFrames[type][7][fr & 0xFF]);
                                if ((fr & 0xFF) == animFrames[type][7].length / 2 && actorState[0] != 8 && d <= 60
                                        && cy >= py - 32 && cy <= py + 32
                                        && (actorHeading[s] == 0 && px >= cx || actorHeading[s] == 1 && px <= cx)) {
                                    if ((actorHP[0] -= 100) > 0) {
                                        actorState[0] = 8;
                                        actorFrame[0] = 0x300;
                                        attractionType = 8;
                                    } else {
                                        actorHP[0] = -1;
                                        actorState[0] = 2;
                                        actorFrame[0] = 0x500;
                                        attractionType = 8;
                                    }
                                    attackFromRight = actorX[0] > cx;
                                }
                                continue;
                            }
                            actorState[s] = 32;
                            actorFrame[s] = 0x100;
                            continue;
                        default:
                            actorState[s] = 32;
                            actorFrame[s] = 0x100;
                            continue;
                        }
                    }
                    if (d <= 70 && cy >= py - 32 && cy <= py + 32) {
                        actorState[s] = 16;
                        actorFrame[s] = 0x200;
                        continue;
                    }
                    int fr = actorFrame[s];
                    int type = actorType[s];
                    actorGroup[s].animate(animFrames[type][0][fr & 0xFF]);
                    continue;
                }
                case 5: {
                    if (actorState[s] == 0) renderFrame(s); else updateMotion(s);
                    int cx = actorX[s], cy = actorY[s];
                    int px = actorX[0], py = actorY[0];
                    int d = cx - px > 0 ? cx - px : px - cx;
                    actorHeading[s] = cx < px ? 0 : 1;
                    if (cy >= py - 32 && cy <= py + 32
                            && d < ((actorState[0] & 0x10) == 0 && (actorState[0] & 0x40) == 0 ? 32 : 42)) {
                        nameShowing = true;
                        if ((px <= cx && actorHeading[0] == 0 || px >= cx && actorHeading[0] == 1)
                                && (actorState[0] & 4) != 0 && actorState[s] != 8 && actorState[s] != 2) {
                            int pk = pickBonus(0);
                            boolean heavy = (pk & 0x100) != 0;
                            int damage = pk & 0xFF;
                            if (damage > 0) {
                                attackAnim = 64;
                                attackerIndex = s;
                                if ((actorHP[s] -= damage) <= 0) {
                                    GameFlow.onEvent(1);
                                    actorHP[s] = -1;
                                    actorState[s] = 2;
                                    actorFrame[s] = 0x500;
                                } else {
                                    actorState[s] = 8;
                                    switch (actorAttackMode[0]) {
                                    case 0:
                                        actorFrame[s] = 0x300;
                                        break;
                                    case 1:
                                        if (heavy) {
                                            actorFrame[s] = 0x400;
                                            attackFlagD = cx > px;
                                            break;
                                        }
                                        actorFrame[s] = 0x300;
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    int st = actorState[s];
                    if ((st & 1) != 0) {
                        actorState[s] = 0;
                        continue;
                    }
                    if ((st & 2) != 0) {
                        nameShowing = false;
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 5 && (fr & 0xFF) < animFrames[type][5].length) {
                            actorGroup[s].animate(animFrames[type][5][fr & 0xFF]);
                            continue;
                        }
                        deactivateActor(s);
                        spawnItemAt(cx, cy);
                        // this type's death also sets bossDefeated and a bossBonus of 10000, after
                        // the item spawn
                        bossDefeated = true;
                        bossBonus = 10000;
                        continue;
                    }
                    if ((st & 0x20) != 0) {
                        moveActor(s, false);
                        if (d <= 35 && cy >= py - 32 && cy <= py + 32) {
                            actorState[s] = 4;
                            actorFrame[s] = 0x600;
                        }
                        continue;
                    }
                    if ((st & 8) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 3) {
                            if ((fr & 0xFF) < animFrames[type][3].length) {
                                actorGroup[s].animate(animFrames[type][3][fr & 0xFF]);
                                continue;
                            }
                            actorState[s] = 32;
                            actorFrame[s] = 0x100;
                            continue;
                        }
                        if (fr >> 8 == 4) {
                            if ((fr & 0xFF) < animFrames[type][4].length) {
                                actorGroup[s].animate(animFrames[type][4][fr & 0xFF]);
                                if (attackFlagD) {
                                    stepForward(s, false, false);
                                    stepForward(s, false, false);
                                    continue;
                                }
                                stepBackward(s, false, false);
                                stepBackward(s, false, false);
                                continue;
                            }
                            actorState[s] = 32;
                            actorFrame[s] = 0x100;
                        }
                        continue;
                    }
                    if ((st & 4) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 6 && (fr & 0xFF) < animFrames[type][6].length) {
                            actorGroup[s].animate(animFrames[type][6][fr & 0xFF]);
                            if ((fr & 0xFF) == animFrames[type][6].length / 2 && actorState[0] != 8 && d <= 35
                                    && cy >= py - 32 && cy <= py + 32
                                    && (actorHeading[s] == 0 && px >= cx || actorHeading[s] == 1 && px <= cx)) {
                                if ((actorHP[0] -= 30) > 0) {
                                    actorState[0] = 8;
                                    actorFrame[0] = 0x300;
                                    attractionType = 8;
                                } else {
                                    actorHP[0] = -1;
                                    actorState[0] = 2;
                                    actorFrame[0] = 0x500;
                                    attractionType = 8;
                                }
                                attackFromRight = actorX[0] > cx;
                            }
                            continue;
                        }
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        continue;
                    }
                    if (d <= 70 && cy >= py - 32 && cy <= py + 32) {
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        continue;
                    }
                    int fr = ++actorFrame[s];
                    int type = actorType[s];
                    // idle loops clip 0, restarting at frame 0 when the clip ends or another clip
                    // was set
                    if (fr >> 8 != 0 || (fr & 0xFF) >= animFrames[type][0].length) {
                        fr = 0;
                        actorFrame[s] = 0;
                    }
                    actorGroup[s].animate(animFrames[type][0][fr & 0xFF]);
                    continue;
                }
                case 6: {
                    updateMotion(s);
                    int cx = actorX[s], cy = actorY[s];
                    int px = actorX[0], py = actorY[0];
                    int d = cx - px > 0 ? cx - px : px - cx;
                    actorHeading[s] = cx < px ? 0 : 1;
                    if (cy >= py - 32 && cy <= py + 32
                            && d < ((actorState[0] & 0x10) == 0 && (actorState[0] & 0x40) == 0 ? 32 : 42)) {
                        nameShowing = true;
                        if ((px <= cx && actorHeading[0] == 0 || px >= cx && actorHeading[0] == 1)
                                && (actorState[0] & 4) != 0 && actorState[s] != 8 && actorState[s] != 2) {
                            int pk = pickBonus(0);
                            boolean heavy = (pk & 0x100) != 0;
                            int damage = pk & 0xFF;
                            if (damage > 0) {
                                attackAnim = 64;
                                attackerIndex = s;
                                if ((actorHP[s] -= damage) <= 0) {
                                    GameFlow.onEvent(5);
                                    actorHP[s] = -1;
                                    actorState[s] = 2;
                                    actorFrame[s] = 0x500;
                                } else {
                                    actorState[s] = 8;
                                    switch (actorAttackMode[0]) {
                                    case 0:
                                        actorFrame[s] = 0x300;
                                        break;
                                    case 1:
                                        if (heavy) {
                                            actorFrame[s] = 0x400;
                                            attackFlagE = cx > px;
                                            break;
                                        }
                                        actorFrame[s] = 0x300;
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    int st = actorState[s];
                    if ((st & 1) != 0) {
                        actorState[s] = 0;
                        continue;
                    }
                    if ((st & 2) != 0) {
                        nameShowing = false;
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 5 && (fr & 0xFF) < animFrames[type][5].length) {
                            actorGroup[s].animate(animFrames[type][5][fr & 0xFF]);
                            continue;
                        }
                        deactivateActor(s);
                        spawnItemAt(cx, cy);
                        continue;
                    }
                    if ((st & 0x20) != 0) {
                        moveActor(s, false);
                        if (d <= 35 && cy >= py - 32 && cy <= py + 32) {
                            actorState[s] = 4;
                            actorFrame[s] = 0x600;
                        }
                        continue;
                    }
                    if ((st & 8) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 3) {
                            if ((fr & 0xFF) < animFrames[type][3].length) {
                                actorGroup[s].animate(animFrames[type][3][fr & 0xFF]);
                                continue;
                            }
                            actorState[s] = 32;
                            actorFrame[s] = 0x100;
                            continue;
                        }
                        if (fr >> 8 == 4) {
                            if ((fr & 0xFF) < animFrames[type][4].length) {
                                actorGroup[s].animate(animFrames[type][4][fr & 0xFF]);
                                if (attackFlagE) {
                                    stepForward(s, false, false);
                                    stepForward(s, false, false);
                                    continue;
                                }
                                stepBackward(s, false, false);
                                stepBackward(s, false, false);
                                continue;
                            }
                            actorState[s] = 32;
                            actorFrame[s] = 0x100;
                        }
                        continue;
                    }
                    if ((st & 4) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 6 && (fr & 0xFF) < animFrames[type][6].length) {
                            actorGroup[s].animate(animFrames[type][6][fr & 0xFF]);
                            if ((fr & 0xFF) == animFrames[type][6].length / 2 && actorState[0] != 8 && d <= 35
                                    && cy >= py - 32 && cy <= py + 32
                                    && (actorHeading[s] == 0 && px >= cx || actorHeading[s] == 1 && px <= cx)) {
                                if ((actorHP[0] -= 20) > 0) {
                                    actorState[0] = 8;
                                    actorFrame[0] = 0x300;
                                    attractionType = 8;
                                } else {
                                    actorHP[0] = -1;
                                    actorState[0] = 2;
                                    actorFrame[0] = 0x500;
                                    attractionType = 8;
                                }
                                attackFromRight = actorX[0] > cx;
                            }
                            continue;
                        }
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        continue;
                    }
                    int fr = ++actorFrame[s];
                    int type = actorType[s];
                    if (d <= 70 && cy >= py - 32 && cy <= py + 32) {
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        continue;
                    }
                    if (fr >> 8 != 0 || (fr & 0xFF) >= animFrames[type][0].length) {
                        fr = 0;
                        actorFrame[s] = 0;
                    }
                    actorGroup[s].animate(animFrames[type][0][fr & 0xFF]);
                    continue;
                }
                case 7: {
                    // type 7 skips updateMotion while its state is 0
                    if (actorState[s] != 0) updateMotion(s);
                    int cx = actorX[s], cy = actorY[s];
                    int px = actorX[0], py = actorY[0];
                    int d = cx - px > 0 ? cx - px : px - cx;
                    actorHeading[s] = cx < px ? 0 : 1;
                    if (cy >= py - 32 && cy <= py + 32
                            && d < ((actorState[0] & 0x10) == 0 && (actorState[0] & 0x40) == 0 ? 32 : 42)) {
                        nameShowing = true;
                        if ((px <= cx && actorHeading[0] == 0 || px >= cx && actorHeading[0] == 1)
                                && (actorState[0] & 4) != 0 && actorState[s] != 8 && actorState[s] != 2) {
                            int pk = pickBonus(0);
                            boolean heavy = (pk & 0x100) != 0;
                            int damage = pk & 0xFF;
                            if (damage > 0) {
                                attackAnim = 64;
                                attackerIndex = s;
                                if ((actorHP[s] -= damage) <= 0) {
                                    GameFlow.onEvent(4);
                                    actorHP[s] = -1;
                                    actorState[s] = 2;
                                    actorFrame[s] = 0x500;
                                } else {
                                    actorState[s] = 8;
                                    switch (actorAttackMode[0]) {
                                    case 0:
                                        actorFrame[s] = 0x300;
                                        break;
                                    case 1:
                                        if (heavy) {
                                            actorFrame[s] = 0x400;
                                            attackFlagF = cx > px;
                                            break;
                                        }
                                        actorFrame[s] = 0x300;
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    int st = actorState[s];
                    if ((st & 1) != 0) {
                        actorState[s] = 0;
                        // state 1 also hides the model
                        actorGroup[s].setRenderingEnable(false);
                        continue;
                    }
                    if ((st & 2) != 0) {
                        nameShowing = false;
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 5 && (fr & 0xFF) < animFrames[type][5].length) {
                            actorGroup[s].animate(animFrames[type][5][fr & 0xFF]);
                            continue;
                        }
                        deactivateActor(s);
                        spawnItemAt(cx, cy);
                        continue;
                    }
                    if ((st & 0x20) != 0) {
                        moveActor(s, false);
                        if (d <= 25 && cy >= py - 32 && cy <= py + 32) {
                            actorState[s] = 4;
                            actorFrame[s] = 0x600;
                        }
                        continue;
                    }
                    if ((st & 0x10) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 2 && (fr & 0xFF) < animFrames[type][2].length) {
                            actorGroup[s].animate(animFrames[type][2][fr & 0xFF]);
                            continue;
                        }
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        continue;
                    }
                    if ((st & 8) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 3) {
                            if ((fr & 0xFF) < animFrames[type][3].length) {
                                actorGroup[s].animate(animFrames[type][3][fr & 0xFF]);
                                continue;
                            }
                            actorState[s] = 32;
                            actorFrame[s] = 0x100;
                            continue;
                        }
                        if (fr >> 8 == 4) {
                            if ((fr & 0xFF) < animFrames[type][4].length) {
                                actorGroup[s].animate(animFrames[type][4][fr & 0xFF]);
                                if (attackFlagF) {
                                    stepForward(s, false, false);
                                    continue;
                                }
                                stepBackward(s, false, false);
                                continue;
                            }
                            // after a heavy hit this type goes through state 16 (clip 2) before
                            // chasing
                            actorState[s] = 16;
                            actorFrame[s] = 0x200;
                        }
                        continue;
                    }
                    if ((st & 4) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorType[s];
                        if (fr >> 8 == 6 && (fr & 0xFF) < animFrames[type][6].length) {
                            actorGroup[s].animate(animFrames[type][6][fr & 0xFF]);
                            if ((fr & 0xFF) == animFrames[type][6].length / 2 && actorState[0] != 8 && d <= 25
                                    && cy >= py - 32 && cy <= py + 32
                                    && (actorHeading[s] == 0 && px >= cx || actorHeading[s] == 1 && px <= cx)) {
                                if ((actorHP[0] -= 20) > 0) {
                                    actorState[0] = 8;
                                    actorFrame[0] = 0x300;
                                    attractionType = 8;
                                } else {
                                    actorHP[0] = -1;
                                    actorState[0] = 2;
                                    actorFrame[0] = 0x500;
                                    attractionType = 8;
                                }
                                attackFromRight = actorX[0] > cx;
                            }
                            continue;
                        }
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        continue;
                    }
                    actorFrame[s]++;
                    // hidden until the player comes near, then it drops in from above
                    if (d <= 70 && cy >= py - 32 && cy <= py + 32) {
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        actorGroup[s].setRenderingEnable(true);
                        actorY[s] -= 60;
                        actorGroup[s].setTranslation(0.0F, (60 - cy) * WORLD_SCALE, -cx * WORLD_SCALE);
                    }
                    continue;
                }
                default:
                    continue;
                }
            }
        }

        // cleared after the actor loop, so only enemies updated earlier in the same loop can raise
        // it for the player's combo check
        nameShowing = false;
        boolean onItem = false;
        int tileX0 = actorX[0] >> 5, tileY0 = actorY[0] >> 4;
        for (int e = effectCount - 1; e >= 0; e--) {
            // a timer of 0 marks an empty effect slot; on the tick it counts down to 0 the item
            // goes through finishEffect(e, false)
            if (enemyTimer[e] == 0) continue;
            if (--enemyTimer[e] == 0) {
                finishEffect(e, false);
                continue;
            }
            // matching is by the player's tile, so anywhere in that 32 by 16 tile counts
            if (enemyTileX[e] == tileX0 && enemyTileY[e] == tileY0) {
                onItem = true;
                bonusScore = true;
                int info = enemyInfo[e];
                switch (info & 0xFF) {
                case 0: case 1: case 2: case 3: {
                    // pickup needs inputState to be exactly 64, bit 0x40 with nothing else held
                    if (inputState == 64) {
                        inputState &= ~0x40;
                        actorState[0] |= 0x100;
                        // collected has 9 slots and 0 marks a free one, so kinds are stored as
                        // kind + 1; with all 9 full the item stays, though the pickup clip still
                        // starts
                        for (int c = 0; c < 9; c++) {
                            if (collected[c] == 0) {
                                collected[c] = (byte) ((info & 0xFF) + 1);
                                finishEffect(e, true);
                                bannerTimer = 32;
                                bannerIndex = info & 0xFF;
                                break;
                            }
                        }
                        continue;
                    }
                    // the prompt is a black box buttonHeight by buttonSpacing centred on the
                    // panel, with one digitW-wide cell of digitImage shown through the clip
                    int fx = panelCenterX - (digitW >> 1), fy = panelCenterY - (digitH >> 1);
                    int dx = panelCenterX - (buttonHeight >> 1), dy = panelCenterY - (buttonSpacing >> 1);
                    graphics.setColor(0);
                    graphics.setClip(dx, dy, buttonHeight, buttonSpacing);
                    graphics.fillRect(dx, dy, buttonHeight, buttonSpacing);
                    graphics.setClip(fx, fy, digitW, digitH);
                    // shifting the strip left by kind * digitW brings that cell into the clip,
                    // e.g. kind 2 with digitW 16 draws 32 units left
                    graphics.drawImage(digitImage, fx - (info & 0xFF) * digitW, fy, 0);
                    continue;
                }
                case 4: case 5: case 6: case 7: case 8: {
                    if (inputState == 64) {
                        inputState &= ~0x40;
                        actorState[0] |= 0x100;
                        bannerTimer = 32;
                        bannerIndex = info & 0xFF;
                        // the picked item swaps places with the one already carried in its slot
                        switch (info & 0xFF) {
                        case 4: case 5:
                            if (countA != 0) {
                                // the carried item is written back in the same packing, low byte
                                // kind and bits 8 to 15 and 16 to 23 its fields, with a fresh
                                // 512-tick timer; countA holds kind - 3, so countA 2 comes back as
                                // kind 5
                                enemyInfo[e] = (countA + 4 - 1) | (hudY << 8) | (gapX << 16);
                                enemyTimer[e] = 512;
                            } else finishEffect(e, true);
                            hudY = (info >> 8) & 0xFF;
                            countA = (info & 0xFF) - 4 + 1;
                            gapX = (info >> 16) & 0xFF;
                            continue;
                        case 6:
                            if (countB != 0) {
                                enemyInfo[e] = 6 | ((countB - 1) << 8) | (fireTimer << 16);
                                enemyTimer[e] = 512;
                            } else finishEffect(e, true);
                            // countB, countC and bulletCount hold field + 1 so that 0 can mean
                            // nothing carried; the - 1 on write-back restores the field, e.g.
                            // field 0 is carried as 1
                            countB = ((info >> 8) & 0xFF) + 1;
                            fireTimer = (info >> 16) & 0xFF;
                            continue;
                        case 7:
                            if (countC != 0) {
                                enemyInfo[e] = 7 | ((countC - 1) << 8) | (enemyCount << 16);
                                enemyTimer[e] = 512;
                            } else finishEffect(e, true);
                            countC = ((info >> 8) & 0xFF) + 1;
                            enemyCount = (info >> 16) & 0xFF;
                            continue;
                        case 8:
                            if (bulletCount != 0) {
                                enemyInfo[e] = 8 | ((bulletCount - 1) << 8) | (pendingDownDir << 16);
                                enemyTimer[e] = 512;
                            } else finishEffect(e, true);
                            bulletCount = ((info >> 8) & 0xFF) + 1;
                            pendingDownDir = (info >> 16) & 0xFF;
                            continue;
                        default:
                            continue;
                        }
                    }
                    // drawn only while no pickup is playing; hudSheet column comes from bits 8 to
                    // 15, row from kind - 4, and the text shows bits 16 to 23
                    if ((actorState[0] & 0x100) == 0) {
                        int fx = panelCenterX - (hudSheetWidth >> 1), fy = panelCenterY - (hudSheetHeight >> 1);
                        int dx = panelCenterX - (buttonHeight >> 1), dy = panelCenterY - (buttonSpacing >> 1);
                        graphics.setColor(0);
                        graphics.setClip(dx, dy, buttonHeight, buttonSpacing);
                        graphics.fillRect(dx, dy, buttonHeight, buttonSpacing);
                        graphics.setClip(fx, fy, hudSheetWidth, hudSheetHeight);
                        graphics.drawImage(hudSheet, fx - ((info >> 8) & 0xFF) * hudSheetWidth,
                                fy - ((info & 0xFF) - 4) * hudSheetHeight, 0);
                        Assets.setFont(2);
                        Assets.drawText(new StringBuffer("=").append((info >> 16) & 0xFF).toString(),
                                panelCenterX + fontHeight, dy, graphics);
                    }
                    continue;
                }
                default:
                    continue;
                }
            }
        }
        // fires once, on the first tick the player stands on no item tile after standing on one
        if (!onItem && bonusScore) {
            bonusScore = false;
            dirtyFlag = true;
        }

        updateTimers();
        updateInputs();
        updateSlot(0);
        updateProjectiles();
        updateEffects();
    }
}
