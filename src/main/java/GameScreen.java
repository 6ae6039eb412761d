/*
 * Runs a side-view action game drawn with M3G on a full-screen GameCanvas, all from static state
 * shared by the game thread and the key callbacks. The constructor starts a thread whose run()
 * loads images, models, the collision grid and localized texts, steps through set-up screens, then
 * alternates tick() and drawFrame() with flushGraphics. tick() eases the camera, turns inputState
 * into hero moves and attacks, runs one state machine per enemy kind over 32 parallel slot arrays,
 * and updates items, bonus timers, moving platforms, portals and traps. drawFrame() draws the
 * menus, or renders the World with the HUD, game over and pause overlays. loadLevel rebuilds the
 * World, tile map and per-level arrays from level.N.bin, saveGame and loadGame keep progress in
 * GameApp records, and updateScene plays the intro before level 0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

/**
 * Full-screen canvas that runs its own thread. All game state is static. run() loads assets, shows
 * the menus, then ticks and renders about every 50 ms until running becomes false.
 */
final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Design width of the layout; every horizontal scale factor below is screenWidth / 176, so
     * with the 208-wide screen set in run() x positions grow by about 1.18.
     */
    private static final int BASE_WIDTH = 176;
    /**
     * Height of the bottom button strip at the 208-high design size; run() scales it by
     * screenHeight / 208 and places hudBaseY just above it.
     */
    private static final int BUTTON_SIZE = 32;

    /**
     * One past the highest slot with nonzero health; createHero recomputes it by scanning down
     * from 32, and the actor loop, isCellOccupied and saveGame stop below it, so a slot above it
     * is never updated or saved.
     */
    private static int activeCount;
    /**
     * Slot-indexed parallel arrays of 32 entries, slot 0 being the hero; posX and posY are game
     * units where a map tile is 32 wide and 16 tall, so the tile is (posX >> 5, posY >> 4) and a
     * larger posY is lower down.
     */
    private static int[] posX = new int[32];
    private static int[] posY = new int[32];
    /**
     * Kind per slot, 0 to 7, indexing moveSteps, maxHealth, actorModels and actorAnims; tick()
     * runs one state machine per kind, and kind 0 is the hero.
     */
    private static int[] actorKind = new int[32];
    private static Group[] actorNodes = new Group[32];
    /**
     * 0 faces increasing x and 1 decreasing x; turnActor eases actorAngle toward 0 or 180 to
     * match, so the mesh turns over several ticks after the direction flips.
     */
    private static int[] actorDir = new int[32];
    private static int[] actorAngle = new int[32];
    /**
     * Packs the clip in bits 8 and up and the frame in the low byte, so 0x603 is frame 3 of
     * actorAnims[kind][6]; every increment is followed by a clip and length test, which restarts
     * or ends the clip.
     */
    private static int[] actorFrame = new int[32];
    /**
     * 0 marks a free slot, a positive value is live hit points, and -1 marks an actor playing its
     * death clip; only releaseActor and releaseResources write 0.
     */
    private static int[] health = new int[32];
    /**
     * State flags per slot: 1 just spawned, 2 dying, 4 attacking, 8 hit, 0x10 jumping or noticing,
     * 0x20 chasing, 0x40 airborne, 0x80 climbing, 0x100 picking up and 0x200 carried by a
     * platform; enemy code also compares whole values such as 32.
     */
    private static int[] actorState = new int[32];
    /**
     * Per-slot phase counter; for the hero it indexes jumpData during a jump.
     */
    private static int[] actorTimer = new int[32];
    /**
     * Only mode[0] is read: 0 for the clip-6 attack and 1 for the clip-7 or clip-10 combo attack;
     * enemy hit handling uses it to pick the knockback clip.
     */
    private static int[] mode = new int[32];
    /**
     * 1 while the slot's node is a child of world; drawFrame adds and removes nodes by distance
     * and releaseActor removes a node only when this is set, so the World never gets a node twice.
     */
    private static int[] attached = new int[32];
    /**
     * Patrol counter: enemies walking in state 0 raise it each tick and flip actorDir once it
     * passes 60, or 100 for kind 2, then reset it.
     */
    private static int[] actorAux = new int[32];
    /**
     * Set by resolveTurn once an actor has stood on solid ground; only after that does a drop of 9
     * or more turn it around instead of letting it fall.
     */
    private static boolean[] active = new boolean[32];

    /**
     * Units per step for each kind; stepForward and stepBackward use it, doubled in fast mode, and
     * the hero's entry becomes 7 while fireSpeedTimer runs.
     */
    private static int[] moveSteps = {5, 1, 3, 2, 2, 2, 3, 4};
    /**
     * Starting hit points per kind, copied into health by createHero; the hero's entry is
     * rewritten by refreshWeaponMeshes and by the energy boost, and both health bars divide by it.
     */
    private static int[] maxHealth = {300, 150, 1, 300, 1000, 10000, 20, 1};
    /**
     * Filled in the constructor by a loop over baseMaxHealth.length that also indexes baseMoveSteps,
     * so moveSteps and maxHealth must stay the same length (8 each).
     */
    private static int[] baseMaxHealth = new int[maxHealth.length];
    /**
     * Unchanged copy of moveSteps, so updateBonusTimers can restore the hero's step when a speed
     * bonus ends.
     */
    private static int[] baseMoveSteps = new int[moveSteps.length];

    /**
     * Scene root replaced by each loadLevel and nulled by releaseResources; drawFrame renders it
     * and attaches actor and scenery nodes near the camera.
     */
    private static World world = new World();
    /**
     * Shared by every level: run() mirrors it on x and z once, loadLevel adds it to each new
     * World, and tick() and traceViewPoint place it from camX, camY and camDistance.
     */
    private static Camera camera = new Camera();

    /**
     * Model templates per kind, loaded on first use by createHero and duplicated for each actor,
     * so one file load serves every actor of that kind.
     */
    private static Group[] actorModels = new Group[8];
    /**
     * Scenery templates from land.0 to land.13; loadLevel duplicates landGroups[objectType] for
     * each placed object, so object types must stay below 14.
     */
    private static Group[] landGroups = new Group[14];
    /**
     * actorAnims[kind][clip] holds the keys passed to Group.animate, built by loadModels; each
     * kind has 15 clip slots, and a -1 inside a clip marks a combo point.
     */
    private static int[][][] actorAnims = new int[8][15][];
    /**
     * Per kind, the hit table from the kick line of model.N.bin: each entry is value << 16 | frame
     * * 100, and pickBonus matches its low half against the hero's current animation key.
     */
    private static int[][] animKeys = new int[8][];

    /**
     * Canvas Graphics used by every draw call; the static draw helpers need run() to have set it
     * before they run.
     */
    private static Graphics graphics;
    private static Graphics3D graphics3D = Graphics3D.getInstance();
    /**
     * Both are fixed to 208 in run(), so layout scales come out as 208 / 176 across and 208 / 208
     * down.
     */
    static int screenWidth;
    static int screenHeight;
    private static boolean running = false;
    /**
     * Bits of held input, set by keyPressed and cleared by keyReleased: 2 up, 4 left, 0x20 right,
     * 0x40 down, 0x100 fire and 0x1000000 for the listed back keys; menus compare it with ==, so
     * only a lone key counts there.
     */
    static int inputState;
    /**
     * Raw code of the last key pressed, cleared on any release; updateBonusTimers compares it with
     * the digit codes 49 to 57.
     */
    private static int lastKeyCode;
    /**
     * Number of snapshots in keyHistory; keyPressed stores at indices 1 to 15 and stops at 15, and
     * the hero's attack start resets it to 0.
     */
    private static int keyQueueSize;

    /**
     * Snapshots of inputState taken at each key press; the combo check scans them at each combo
     * point for a queued fire press.
     */
    private static int[] keyHistory = new int[16];

    /**
     * Four-frame spinner strip drawn by drawProgress, loaded on its first call.
     */
    private static Image spinnerImage;
    private static int spinnerFrame;
    /**
     * Counts every tick() call, including paused ones; the camera reads its low 4 bits and the
     * intro text jitter its parity.
     */
    private static int tickCount;
    /**
     * When set, run() adds extra ticks after a slow frame.
     */
    private static boolean catchUpEnabled = true;

    /**
     * Screen shake size; drawFrame offsets the view by random values modulo it and lowers it by
     * one per frame, so a shake of 8 dies out over 8 frames.
     */
    private static int shakeAmount;
    /**
     * Frames since the hero died; the game over choices accept input only after 32.
     */
    private static int gameOverTicks;

    /**
     * 3D viewport set by resetView or by the intro set-up; drawFrame clips the render to it.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    /**
     * Also set by showNotify and hideNotify, so the game pauses whenever the canvas is shown or
     * hidden.
     */
    private static boolean paused = false;

    /**
     * Row of the pause list; the list is drawn bottom-up from index 0, so with three rows cursor 1
     * is ingameLabels[1].
     */
    private static int pauseCursor;
    /**
     * Request to repaint the bottom panel: drawOverlay repaints the potion slots and equipment
     * once and clears it, so any code changing those values sets it.
     */
    private static boolean dirtyFlag = true;
    /**
     * Top of the bottom panel in screen units, 177 on the 208-high screen; the 3D view and in-game
     * texts stay above it.
     */
    private static int hudBaseY;
    /**
     * Bar sheet with two rows of barHeight: the top row draws the hero bar and the bottom row the
     * enemy bar.
     */
    private static Image barImage;
    private static int barFullWidth;
    private static int barHeight;
    private static int barX;
    private static int barY;
    private static Image barBgImage;
    private static int barRightX;
    private static int barBgX;
    /**
     * Frames left to show the enemy bar: a hit sets 64, drawOverlay lowers it each frame, and
     * below 0 the bar slides up until -(barHeight * 4); the large negative start keeps it hidden
     * until the first hit.
     */
    private static int enemyBarTimer = -65536;
    /**
     * Slot whose health the enemy bar shows, the last enemy hit.
     */
    private static int enemyBarSlot;
    /**
     * Off while dead, paused or on level 0; tick() then ignores movement and attack keys and the
     * camera does not follow direction keys.
     */
    private static boolean controlsEnabled = true;
    /**
     * Height gained at each jump phase, indexed by actorTimer[0]; jumpMax is its last index and
     * ends the jump.
     */
    private static byte[] jumpData;
    private static int jumpMax;
    /**
     * Camera position as the negated hero position, so camX is -posX[0] when centred; camTargetX
     * and camTargetY are where the easing in tick() is heading.
     */
    private static int camX;
    private static int camY;
    private static int camTargetX;
    private static int camTargetY;
    /**
     * Distance along the camera's first axis; tick() pulls it toward 96 while a direction is held
     * and back toward 30 otherwise.
     */
    private static int camDistance = 30;
    /**
     * Set to 16 by a fire press; while nonzero, direction keys neither push camX nor zoom out, and
     * it counts down only on ticks with no direction held.
     */
    private static int camHoldTimer;
    /**
     * Index into cameraData for each axis; it grows while the camera accelerates and shrinks while
     * it brakes.
     */
    private static int camSpeedX;
    private static int camSpeedY;
    /**
     * Running-total easing table: the gap between neighbouring entries is one tick's movement, so
     * a larger index means a faster camera.
     */
    private static short[] cameraData;
    private static int cameraDataMax;
    /**
     * 0 means pick a direction, 4 lowers camX toward the target and 8 raises it; camDirY uses 1 to
     * raise camY, 2 to lower it and 0 to rest.
     */
    private static int camDirX;
    private static int camDirY;
    /**
     * Set when an enemy hits the hero: true when the hero is right of the attacker, so the hero's
     * hit and death clips step it forward, away from that enemy.
     */
    private static boolean attackFromRight;
    /**
     * Ticks since the last attack ended; attackCooldown clears once it passes 5.
     */
    private static int cooldownTicks;
    private static boolean attackCooldown;
    /**
     * Raised by any enemy in reach during the actor loop and cleared right after it, so only ticks
     * with an enemy close can keep a combo going.
     */
    private static boolean playerInRange = false;
    /**
     * Heavy-hit push direction per enemy kind, true when the enemy is right of the hero, so its
     * knockback clip steps it forward and away from the hero.
     */
    private static boolean knockForward1;
    private static boolean knockForward3;
    private static boolean knockForward4;
    private static boolean knockForward5;
    private static boolean knockForward6;
    private static boolean knockForward7;
    /**
     * Level size in tiles from level.N.bin; the actor loop removes actors that reach the outer
     * ring of tiles.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Per object type, triples of dx, dy and tile value written into mapBytes around the object's
     * block; types left null write nothing.
     */
    private static byte[][] objectShapes = new byte[14][];
    /**
     * One byte per tile at tileY * mapWidth + tileX; isFree uses it to pick a 16-row group of
     * masks in gridCells, and the value 8 removes any actor standing on it.
     */
    private static byte[] mapBytes;
    /**
     * Collision masks from grid.bin: the int at (tile value << 4) + row holds one bit per x unit
     * across a 32-wide tile, set where solid.
     */
    private static int[] gridCells;

    /**
     * Item slots: the level's own items first, then 8 spare slots for drops; spawnerX and spawnerY
     * are tile coordinates.
     */
    private static int spawnerCount;
    private static int[] spawnerX;
    private static int[] spawnerY;
    /**
     * Packs the kind in bits 0 to 7, the level in bits 8 to 15 and the amount from bit 16; kinds 0
     * to 3 are potions and 4 to 8 equipment.
     */
    private static int[] spawnerPrize;

    /**
     * 0 marks a free slot; dropped items count down from 512 and vanish at 0, while level-placed
     * items without a node re-arm to 512 instead.
     */
    private static int[] spawnerTimer;

    /**
     * Visible node of a dropped item; null for items placed by the level data.
     */
    private static Group[] spawnerNodes;

    /**
     * Template duplicated for every dropped item.
     */
    private static Group prizeGroup;

    /**
     * Potion strip with four cells side by side, one per potion kind.
     */
    private static Image potionImage;
    private static int potionCellWidth;
    private static int potionCellHeight;
    /**
     * Equipment sheet of 5 by 5 cells: columns by level, rows by item.
     */
    private static Image hudSheet;
    private static int hudCellWidth;
    private static int hudCellHeight;
    /**
     * Carried equipment; weaponType holds kind - 3 and the other types hold field + 1, so 0 means
     * nothing carried, and weaponDamage is added to every hit by pickBonus.
     */
    private static int weaponType;
    private static int weaponLevel;
    private static int weaponDamage;
    private static int helmetType;
    private static int helmetEnergy;
    private static int armorType;
    private static int armorEnergy;
    private static int gearType;
    private static int gearAmount;
    /**
     * Number of drops so far; spawnPrize turns it into the item level, one tier up every 20 drops
     * after the first 16, so 16 gives level 1 and 36 gives level 2.
     */
    private static int prizeCounter;

    /**
     * Amount base and random range for equipment, 25 entries at (kind - 4) * 5 + level for kinds 4
     * to 8 and levels 0 to 4; kind 6 at level 1 is entry 11, giving 2 plus 0 to 4.
     */
    private static int[] prizeAmountBase = new int[]{1, 5, 10, 18, 25, 1, 3, 7, 12, 20, 1, 2, 4, 8, 12, 1, 3, 6, 10, 20, 1, 2, 3, 4, 5};
    private static int[] prizeAmountRange = new int[]{5, 10, 20, 30, 60, 5, 8, 15, 25, 40, 2, 5, 10, 15, 25, 5, 10, 20, 30, 60, 1, 3, 7, 12, 20};
    /**
     * Scaled in place once in run() by a loop over potionSlotX.length that also indexes potionSlotY, so both
     * arrays must stay the same length (9).
     */
    private static int[] potionSlotX = new int[]{41, 51, 61, 41, 51, 61, 41, 51, 61};
    /**
     * After scaling on the 208 screen the first row sits at 10 + 177 = 187 and the slot columns at
     * 48, 60 and 72.
     */
    private static int[] potionSlotY = new int[]{10, 10, 10, 19, 19, 19, 28, 28, 28};
    /**
     * Centre of the pickup prompt box at the left of the panel, scaled once by run(); on the 208
     * screen it becomes 23, 195.
     */
    private static int panelCenterX = 20;
    private static int panelCenterY = 18;
    /**
     * Size of the black boxes behind the prompt and equipment icons, 28 by 20 after scaling.
     */
    private static int slotBoxWidth = 24;
    private static int slotBoxHeight = 20;
    /**
     * Offset from an equipment centre to its value text.
     */
    private static int textOffsetX = 14;
    /**
     * Baseline of the equipment value texts, moved into the panel by run().
     */
    private static int footerY = 12;
    /**
     * True while the hero stands on an item tile; leaving the tile sets dirtyFlag so the prompt
     * drawn over the panel gets painted over.
     */
    private static boolean onItemTile = false;
    /**
     * Centres of the equipment boxes: index 0 armor, 1 weapon, 2 helmet and 3 gear, as drawOverlay
     * uses them.
     */
    private static int[] equipSlotX = new int[]{80, 107, 134, 162};

    /**
     * Item titles, read from the end by foundKind.
     */
    private static byte[][] foundTexts;
    /**
     * Frames left for the found-item title, set to 32 on pickup.
     */
    private static int foundBannerTimer;
    private static int foundKind;
    /**
     * One byte per entry, 9 in all, matching the 9 entries of potionSlotX and potionSlotY.
     */
    private static byte[] collected = new byte[9];
    /**
     * Scenery node per placed object with its position in game units and an attached flag;
     * drawFrame attaches those near the camera, and moving lines and traps move them by index.
     */
    private static Group[] objectNodes;
    private static int[] objectX;
    private static int[] objectY;
    private static int[] objectAttached;
    /**
     * Level loaded last: 0 and 1 show guide texts, 10 is the intro scene and 30 runs the wave
     * script in drawFrame.
     */
    private static int currentLevel;
    /**
     * Portal block coordinates, stored one row below the object, and target level; a block x of 0
     * marks a free entry.
     */
    private static int[] portalBlockX;
    private static int[] portalBlockY;
    private static int[] portalTarget;
    private static int portalCount;
    /**
     * Bonus durations in ticks, each set to 1024 when its potion is used and counted down by
     * updateBonusTimers.
     */
    private static int fireSpeedTimer;
    private static int shieldTimer;
    private static int energyBoostTimer;
    /**
     * True while '#' or '*' is held; digit keys then use potions and tick() ignores movement
     * input.
     */
    private static boolean inventoryOpen = false;
    /**
     * Strip of three bonus icons; timerIconWidth is one icon.
     */
    private static Image iconImage;
    private static int timerIconWidth;
    private static int effectsY;
    /**
     * Moving platforms: current, start and end positions in game units, the scenery index they
     * move, and a direction word whose upper half carries this tick's horizontal shift.
     */
    private static int[] movingX;
    private static int[] movingY;
    private static int[] movingStartX;
    private static int[] movingStartY;
    private static int[] movingEndX;
    private static int[] movingEndY;
    private static int[] movingNode;
    private static int[] movingDirs;
    private static int movingCount;
    /**
     * Mesh user IDs looked up in the hero model: entries 0 to 9 are weapons at (weaponType - 1) *
     * 5 + level, 10 to 14 helmets and 15 to 19 armor.
     */
    private static byte[] weaponMeshIds = new byte[]{2, 2, 3, 3, 3, 4, 4, 5, 5, 6, 1, 1, 1, 1, 1, 7, 7, 7, 7, 7};
    /**
     * Climbable columns from pickup objects, 9 units wide and 129 tall, tested by
     * findPickupColumn.
     */
    private static int[] pickupX;
    private static int[] pickupY;
    private static int pickupCount;
    /**
     * Menu background in four images stacked top to bottom; releaseResources nulls them and the
     * next menu entry reloads them.
     */
    private static Image menuImage1;
    private static Image menuImage2;
    private static Image menuImage3;
    private static Image menuImage4;
    /**
     * Menu text anchor and extra line gap in design units, scaled once on the first menu entry.
     */
    private static int menuX = 118;
    private static int menuY = 140;
    private static int menuLineGap = 2;
    private static boolean menuLayoutScaled = false;
    /**
     * True while the menu shows; tick() then skips the game and drawFrame draws the menu.
     */
    private static boolean inMenu = true;
    /**
     * Makes the menu entry set-up in tick() run once per visit.
     */
    private static boolean menuEntryHandled = true;
    /**
     * 0 main, 1 exit, 2 about, 3 play, 4 help and 5 settings.
     */
    private static int currentMenu = 0;
    private static int menuCursor;
    private static int exitCursor;
    private static int playCursor;
    private static int scrollIndex;
    private static int settingsCursor;
    private static int gameOverCursor;
    private static byte[][] menuItems;
    private static byte[][] exitLabels;
    private static byte[][] aboutLabels;
    private static byte[][] continueLabels;
    private static byte[][] helpLabels;
    private static byte[][] optionItems;
    private static byte[][] gameOverItems;
    private static byte[][] onLabels;
    private static byte[][] ingameLabels;
    private static byte[][] soundLabels;
    private static byte[] waitText;
    private static byte[][] potionNames;
    /**
     * Viewport size 0 to 5 used by resetView, where 5 fills the screen; saved in the settings
     * record.
     */
    private static int viewSize = 5;
    /**
     * Second settings slider, 0 to 5, saved with viewSize.
     */
    private static int sfxVolume = 0;
    /**
     * True when no level record exists, which hides the continue entry.
     */
    private static boolean noSavedLevel;
    private static byte[][] introLabels;
    /**
     * Tick stamp taken when play starts, timing the level-0 labels; during the intro it is the
     * scene's frame counter.
     */
    private static int frameCount;
    /**
     * Guide texts shown one line per 32 frames: the line is max - (ticks >> 5), so each runs from
     * its last entry to its first and stops once the index goes negative.
     */
    private static byte[][] tipTexts;
    private static int tipTicks;
    private static int tipMax;
    private static byte[][] comboTexts;
    private static int comboTicks;
    private static int comboMax;
    private static byte[][] prizeTexts;
    private static int prizeTicks;
    private static int prizeMax;
    private static byte[][] endTexts;
    private static int endTicks;
    private static int endMax;
    private static byte[][] congTexts;
    private static int congMax;
    /**
     * Frames since the level loaded; the level-30 script reads it, and the boss's death sets 10000
     * to start the ending.
     */
    private static int levelTime;
    /**
     * Traps: position in game units, scenery index, rise height and phase counter.
     */
    private static int[] trapX;
    private static int[] trapY;
    private static int[] trapNode;
    private static int[] trapHeight;
    private static int[] trapPhase;
    private static int trapCount;
    /**
     * Set when the kind-5 boss dies; drawFrame runs the ending and the next menu entry starts over
     * at level 0.
     */
    private static boolean bossDefeated = false;
    private static int bossIndex;
    /**
     * True while the intro runs; tick() skips camera input and actors, and drawFrame hands each
     * frame to updateScene.
     */
    private static boolean cutscene = false;
    /**
     * Off during the intro's 2D phases, so drawFrame skips the 3D render.
     */
    private static boolean render3d = true;
    /**
     * Intro image layers; introLayer0 also serves as the flag that the intro is set up.
     */
    private static Image introLayer0;
    private static Image introLayer1;
    private static Image introLayer2;
    /**
     * Slots of the kind-5, kind-4 and kind-0 actors found at intro set-up; the camera aligns to
     * each in turn.
     */
    private static int introBossSlot;
    private static int introKind4Slot;
    private static int introHeroSlot;
    /**
     * Top left of the centred intro area, designWidth by designHeight.
     */
    private static int offX;
    private static int offY;
    private static int designWidth = 176;
    private static int designHeight = 176;
    /**
     * y that puts the bottom of the ground layer on the bottom of the intro area.
     */
    private static int introY;
    private static byte[][] introText1;
    private static byte[][] introText2;
    private static byte[][] introText3;
    private static byte[][] introText4;
    private static byte[][] introText5;
    /**
     * Three frames stacked vertically; skipIconFrame picks one and -1 hides the icon.
     */
    private static Image skipIcon;
    private static int skipIconWidth;
    private static int skipIconFrameHeight;
    private static int skipIconFrame = -1;
    /**
     * Current and previous positions of the intro text blocks; each block is redrawn at its old
     * spot in highlightFont before the new spot in normalFont.
     */
    private static int introTextX;
    private static int introTextY;
    private static int prevX;
    private static int prevY;
    private static int introText2X;
    private static int introText2Y;
    private static int prevX2;
    private static int prevY2;
    /**
     * Upward scroll of the last intro phase, growing faster each frame.
     */
    private static int introScrollY;
    private static final int MAX_ACTORS = 32;
    /**
     * Converts game units to M3G units; every setTranslation maps game x to -z and game y to -y.
     */
    private static final float WORLD_SCALE = 0.0253125F;
    private static int holdTimer;
    /**
     * The kind that ignores other actors when stepping.
     */
    private static final int TYPE_HEAVY = 2;
    private static final int NO_BONUS = 0;
    private static final int SLOT_COUNT = 32;
    /**
     * The hero's slot.
     */
    private static final int PLAYER_SLOT = 0;
    /**
     * Hit value limits for the shake tiers in pickBonus: up to 10 shakes 4, up to 20 shakes 8,
     * more shakes 16.
     */
    private static final int TIER_THRESHOLD_LOW = 10;
    private static final int TIER_THRESHOLD_HIGH = 20;
    private static final int BONUS_TIER_LOW_VALUE = 4;
    private static final int BONUS_TIER_HIGH_VALUE = 8;
    private static final int BONUS_TIER_TOP_VALUE = 16;
    /**
     * Largest facing angle; turnActor stops there.
     */
    private static final int WRAP_THRESHOLD = 180;
    /**
     * Height and half width of the box isCellOccupied tests: 32 units tall, 8 units each side.
     */
    private static final int TILE_HEIGHT = 32;
    private static final int TILE_WIDTH = 8;
    private static final int ROTATION_STEP = 36;

    static {
        System.currentTimeMillis();
    }

    public GameScreen() {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which feed
        // inputState.
        super(false);
        // Keeps the starting step and hit point values so bonuses and equipment can be undone.
        for (int i = baseMaxHealth.length; --i >= 0;) {
            baseMoveSteps[i] = moveSteps[i];
            baseMaxHealth[i] = maxHealth[i];
        }

        // Triples of dx, dy and tile value; type 4 writes value 1 into the four tiles from blockX
        // - 2 to blockX + 1 on the row below the block.
        objectShapes[0] = new byte[]{-4, 1, 1, -3, 1, 1, -2, 1, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1, 2, 1, 1, 3, 1, 1};
        objectShapes[1] = new byte[]{-2, 1, 1, -2, 2, 1, -2, 3, 1, -2, 4, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1};
        objectShapes[2] = new byte[]{-2, 1, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 2, 1, 1, 3, 1, 1, 4, 1};
        objectShapes[3] = new byte[]{-4, 2, 2, -3, 2, 3, -3, 1, 4, -2, 1, 5, -2, 2, 1, -1, 1, 1, -1, 0, 2, 0, 0, 3, 0, -1, 4, 1, -1, 5, 1, 0, 1, 2, -1, 1, 2, -2, 2, 3, -2, 3};
        objectShapes[4] = new byte[]{-2, 1, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1};
        objectShapes[6] = new byte[]{-4, 1, 1, -3, 1, 1, -2, 1, 7, 1, 1, 1, 2, 1, 1, 3, 1, 1};
        objectShapes[9] = new byte[]{-2, 2, 8, -1, 2, 8, 0, 2, 8, 1, 2, 8};
        objectShapes[10] = new byte[]{1, 0, 1, 1, -1, 1, 1, -2, 1, 1, -3, 1, 1, -4, 1, -1, 0, 1, -1, -1, 1, -1, -2, 1, -1, -3, 1, -1, -4, 1};
        objectShapes[11] = new byte[]{-2, -1, 6, -2, 0, 1, -1, 0, 6, -1, 1, 1, 0, 1, 6, 0, 2, 1, 1, 2, 6, 1, 3, 1};

        setFullScreenMode(true);

        graphics = getGraphics();

        // The game thread starts last, after the tables it reads are filled.
        new Thread(this).start();
    }

    protected final void showNotify() {
        paused = true;
    }

    protected final void hideNotify() {
        paused = true;
    }

    public final void run() {
        try {
            running = true;
            setFullScreenMode(true);
        // Polls every 50 ms until the canvas hands out a Graphics, since drawing starts right
        // after.
        waitForGraphics: while (true) {
            Thread.sleep(50L);
            flushGraphics();
            graphics = getGraphics();
            if (graphics != null) {
                break waitForGraphics;
            }
            continue;
        }
        // Layout uses a fixed 208 by 208 area rather than the canvas size.
        screenWidth = 208;
        screenHeight = 208;
        System.gc();
        Image logo = Image.createImage("/logo.png");
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Centres the logo; subtraction binds before the shift, so a 100-wide logo sits at (208 -
        // 100) >> 1 = 54.
        graphics.drawImage(logo, screenWidth - logo.getWidth() >> 1, screenHeight - logo.getHeight() >> 1, 0);
        flushGraphics();
        Thread.sleep(2000L);
        // Smaller font indices for screens narrower than the design width.
        if (screenWidth < BASE_WIDTH) {
            GameApp.normalFont = 2;
            GameApp.highlightFont = 3;
        }
        GameApp.loadFonts();
        clearInput();
        // Each set-up screen draws one frame per call and returns true when finished; the loop
        // flushes and waits 50 ms between frames.
        while (!GameApp.drawLanguageScreen(graphics)) {
            flushGraphics();
            Thread.sleep(50L);
        }
        clearInput();
        while (!GameApp.drawSoundScreen(graphics)) {
            flushGraphics();
            Thread.sleep(50L);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(Image.createImage("/splash.png"), 0, 0, 0);
        flushGraphics();
        try {
            System.gc();
            // With screenHeight 208 this is 208 - 32 + 1 = 177, the top of the button strip.
            hudBaseY = screenHeight - (int) (BUTTON_SIZE * ((float) screenHeight / 208)) + 1;
            // Localized lists; the menus draw them from the last entry down, so entry 0 sits at
            // the bottom.
            menuItems = GameApp.getLocaleText("menu");
            exitLabels = GameApp.getLocaleText("exit");
            aboutLabels = GameApp.getLocaleText("about");
            continueLabels = GameApp.getLocaleText("continue");
            // Help text wraps at 100 design units, 118 on the 208 screen.
            helpLabels = GameApp.wrapText(GameApp.getText("help"), scaleRound(100, (float) screenWidth / BASE_WIDTH));
            optionItems = GameApp.getLocaleText("settings");
            gameOverItems = GameApp.getLocaleText("restart");
            onLabels = GameApp.getLocaleText("on");
            ingameLabels = GameApp.getLocaleText("ingame");
            soundLabels = GameApp.getLocaleText("son");
            waitText = GameApp.getText("wait");
            potionNames = GameApp.getLocaleText("potion");
            introLabels = GameApp.getLocaleText("intro");
            // The ticker maxima are last indices, so each guide text starts with its final entry.
            tipMax = (tipTexts = GameApp.getLocaleText("tips")).length - 1;
            comboMax = (comboTexts = GameApp.getLocaleText("combo")).length - 1;
            prizeMax = (prizeTexts = GameApp.getLocaleText("prize")).length - 1;
            endMax = (endTexts = GameApp.getLocaleText("end")).length - 1;
            congMax = (congTexts = GameApp.getLocaleText("cong")).length - 1;
            skipIcon = loadImage("/iskip.png");
            skipIconWidth = skipIcon.getWidth();
            // Three skip icon frames stacked vertically.
            skipIconFrameHeight = skipIcon.getHeight() / 3;
            barImage = loadImage("/life.png");
            barBgImage = loadImage("/life.border.png");
            barFullWidth = barImage.getWidth();
            barHeight = barImage.getHeight() >> 1;
            // Centres the fill inside its border, which drawOverlay draws at 4, 8.
            barX = 4 + (barBgImage.getWidth() - barFullWidth >> 1);
            barY = 8 + (barBgImage.getHeight() - barHeight >> 1);
            // The enemy bar border is right-aligned 4 units in; barRightX is the right end of its
            // fill.
            barBgX = screenWidth - 4 - barBgImage.getWidth();
            barRightX = screenWidth - 4 - (barBgImage.getWidth() - barFullWidth >> 1);
            potionImage = loadImage("/potion.png");
            // Four potion cells in a row.
            potionCellWidth = potionImage.getWidth() >> 2;
            potionCellHeight = potionImage.getHeight();
            hudSheet = loadImage("/weapons.png");
            // 5 by 5 equipment cells.
            hudCellWidth = hudSheet.getWidth() / 5;
            hudCellHeight = hudSheet.getHeight() / 5;
            prizeGroup = (Group) loadMesh("/prize.m3g");
            // About 1.18 across and 1.0 down on this screen; each layout value below is multiplied
            // exactly once.
            float scaleX = (float) screenWidth / BASE_WIDTH;
            float scaleY = (float) screenHeight / 208;
            // Values are overwritten in place, so this must run only once. potionSlotX uses the
            // x-scale, while potionSlotY uses the y-scale and is offset by hudBaseY.
            for (int i = potionSlotX.length; --i >= 0;) {
                // Slot 0 goes from 41 to 48 across.
                potionSlotX[i] = scaleRound(potionSlotX[i], scaleX);
                // The y scale is 1.0 here, so 10 becomes 10 + 177 = 187.
                potionSlotY[i] = scaleRound(potionSlotY[i], scaleY) + hudBaseY;
            }
            GameApp.setFont(2);
            // 20 across becomes 23 and 18 down becomes 195.
            panelCenterX = scaleRound(panelCenterX, scaleX);
            panelCenterY = scaleRound(panelCenterY, scaleY) + hudBaseY;
            slotBoxWidth = scaleRound(slotBoxWidth, scaleX);
            slotBoxHeight = scaleRound(slotBoxHeight, scaleY);
            // Must follow setFont(2) so that GameApp.fontActiveSpace is the font used here. Subtracting
            // half of it centres text on the scaled line.
            footerY = scaleRound(footerY, scaleY) + hudBaseY - (GameApp.fontActiveSpace >> 1) + 1;
            // This field is separate from GameApp.fontActiveSpace and is the x-scaled row height minus
            // 1.
            textOffsetX = scaleRound(textOffsetX, scaleX) - 1;
            foundTexts = GameApp.getLocaleText("found");
            // The four equipment centres 80, 107, 134 and 162 become 94, 126, 158 and 191.
            for (int i = equipSlotX.length; --i >= 0;) {
                equipSlotX[i] = scaleRound(equipSlotX[i], scaleX);
            }
            iconImage = loadImage("/effects.png");
            // Three icons side by side.
            timerIconWidth = iconImage.getWidth() / 3;
            // Bonus icons sit 2 units under the hero bar's border.
            effectsY = barY + barBgImage.getHeight() + 2;
            System.gc();
            // All 14 scenery templates load here, before any loadLevel needs them.
            for (int i = 14; --i >= 0;) {
                landGroups[i] = (Group) loadMesh(new StringBuffer().append("/land.").append(i).append(".m3g").toString());
            }
            // three header bytes, then the cells as little-endian ints
            byte[] gridBytes = GameApp.getResource("/grid.bin");
            // After the three increments bytePos is 3, the first cell byte.
            int bytePos = 0;
            bytePos++;
            byte gridW = gridBytes[0];
            bytePos++;
            // Header bytes are signed, so each must be below 128; the grid holds (b0 * b1 >> 5) *
            // b2 ints, e.g. 32, 16 and 9 give 16 * 9 = 144.
            int cellCount = gridW * gridBytes[1] >> 5;
            bytePos++;
            gridCells = new int[cellCount * gridBytes[2]];
            int cellIndex = 0;
            // Reads four bytes per int until cellTotal are filled; one cell is read before the
            // test, so the grid must not be empty.
            for (int cellTotal = gridCells.length; ; ) {
                gridCells[cellIndex] = gridBytes[bytePos++] & 0xFF | (gridBytes[bytePos++] & 0xFF) << 8 | (gridBytes[bytePos++] & 0xFF) << 16 | (gridBytes[bytePos++] & 0xFF) << 24;
                cellIndex++;
                if (cellIndex < cellTotal) {
                    continue;
                }
                break;
            }
            // Builds actorAnims and animKeys before any actor is created.
            loadModels();
            // Mirrors the shared camera on x and z once; every level reuses it.
            camera.scale(-1F, 1F, -1F);
            // Easing table for the camera and its last index.
            cameraData = GameApp.byteToShort("camera.bin");
            cameraDataMax = cameraData.length - 1;
            // Jump rise table and its last index.
            jumpData = GameApp.getResource("jump.bin");
            jumpMax = jumpData.length - 1;
            byte[] settingsBytes;
            // Without a saved record, viewSize stays 5 and sfxVolume stays 0. A record needs at
            // least two bytes.
            if ((settingsBytes = GameApp.getRecord("settings")) != null) {
                viewSize = settingsBytes[0];
                sfxVolume = settingsBytes[1];
            }
            // Clears any pause set by showNotify while loading.
            paused = false;
            inMenu = true;
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (!Sound.isPlaying()) {
            Sound.play("menu");
        }
        GameApp.setFont(GameApp.normalFont);
        GameApp.drawGlyphs(GameApp.getText("press"), screenWidth >> 1, screenHeight - GameApp.fontActiveSpace - 2, graphics);
        flushGraphics();
        clearInput();
        // Waits for a fire press before the first menu frame.
        while ((inputState & 0x100) == 0) {
            Thread.sleep(50L);
        }
        clearInput();
        while (running) {
            long startMillis = System.currentTimeMillis();
            tick();
            drawFrame();
            // skipIconFrame -1 hides the skip icon.
            if (skipIcon != null && skipIconFrame >= 0) {
                int iconX = screenWidth - skipIconWidth;
                int iconY = screenHeight - skipIconFrameHeight;
                graphics.setClip(iconX, iconY, skipIconWidth, skipIconFrameHeight);
                graphics.drawImage(skipIcon, iconX, iconY - skipIconFrameHeight * skipIconFrame, 0);
            }
            flushGraphics();
            // Time spent on tick, draw and flush this frame.
            int frameMillis = (int) (System.currentTimeMillis() - startMillis);
            // Adds one extra tick when the frame took 100 ms or more and a second at 250 ms or
            // more; a 120 ms frame gives 2 missed frames and one extra tick.
            if (catchUpEnabled) {
                int missedFrames = frameMillis / 50;
                if (--missedFrames > 0) {
                    tick();
                }
                missedFrames--;
                missedFrames--;
                if (--missedFrames > 0) {
                    tick();
                }
            }
            // Sleeps the rest of the 50 ms slot; a slow frame only yields for 1 ms.
            if (frameMillis < 50) {
                Thread.sleep(50 - frameMillis);
                continue;
            }
            Thread.sleep(1L);
        }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Drops the large arrays and images before GameApp.shutdown.
        actorAnims = null;
        animKeys = null;
        camera = null;
        cameraData = null;
        prizeAmountRange = null;
        prizeAmountBase = null;
        maxHealth = null;
        moveSteps = null;
        graphics = null;
        graphics3D = null;
        weaponMeshIds = null;
        iconImage = null;
        barImage = null;
        barBgImage = null;
        menuImage1 = null;
        potionImage = null;
        hudSheet = null;
        jumpData = null;
        keyHistory = null;
        landGroups = null;
        baseMaxHealth = null;
        spinnerImage = null;
        menuItems = null;
        aboutLabels = null;
        continueLabels = null;
        exitLabels = null;
        helpLabels = null;
        optionItems = null;
        actorModels = null;
        gridCells = null;
        objectShapes = null;
        actorState = null;
        actorTimer = null;
        mode = null;
        actorFrame = null;
        health = null;
        actorNodes = null;
        active = null;
        attached = null;
        actorAngle = null;
        actorAux = null;
        actorKind = null;
        actorDir = null;
        posX = null;
        posY = null;
        prizeGroup = null;
        potionSlotX = null;
        equipSlotX = null;
        potionSlotY = null;
        collected = null;
        baseMoveSteps = null;
        comboTexts = null;
        congTexts = null;
        endTexts = null;
        foundTexts = null;
        ingameLabels = null;
        soundLabels = null;
        introLabels = null;
        tipTexts = null;
        onLabels = null;
        potionNames = null;
        prizeTexts = null;
        gameOverItems = null;
        waitText = null;
        GameApp.shutdown();
        System.gc();

    }

    protected final void keyPressed(int keyCode) {
        // Kept for the potion keys checked in updateBonusTimers.
        lastKeyCode = keyCode;
        // Leaving this block early skips the raw-code switch, so raw codes are read only when no
        // game action set a bit.
        handled: {
            try {
                // getGameAction throws IllegalArgumentException for an invalid key code; the empty
                // catch lets the raw-code switch handle that key.
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        inputState |= 2;
                        break handled;
                    case Canvas.LEFT:
                        inputState |= 4;
                        break handled;
                    case Canvas.RIGHT:
                        inputState |= 0x20;
                        break handled;
                    case Canvas.DOWN:
                        inputState |= 0x40;
                        break handled;
                    case Canvas.FIRE:
                        // These codes are kept out of FIRE and fall through to the raw-code
                        // switch, which maps them to 0x1000000.
                        switch (keyCode) {
                            case -8:
                            case -7:
                            case -6:
                            case -4:
                            case -1:
                                break;
                            default:
                                inputState |= 0x100;
                                break handled;
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }

            // Raw codes: the listed ones set 0x1000000, digits 2, 4, 5, 6 and 8 mirror up, left,
            // fire, right and down, and '#' or '*' opens the inventory.
            switch (keyCode) {
                case -23:
                case -22:
                case -21:
                case -20:
                case -11:
                case -8:
                case -7:
                case -6:
                case -4:
                case -1:
                case 21:
                case 22:
                case 23:
                case 48:
                case 57345:
                case 57346:
                case 524288:
                case 1769472:
                    inputState |= 0x1000000;
                    break;
                case '2':
                    inputState |= 2;
                    break;
                case '4':
                    inputState |= 4;
                    break;
                case '5':
                    inputState |= 256;
                    break;
                case '6':
                    inputState |= 32;
                    break;
                case '8':
                    inputState |= 64;
                    break;
                case '#':
                case '*':
                    inventoryOpen = true;
                    break;
                default:
                    break;
            }
        }

        // Stores the state after this press at indices 1 to 15; the combo check scans them for a
        // fire bit.
        if (keyQueueSize < 15) {
            keyHistory[++keyQueueSize] = inputState;
        }


    }

    protected final void keyReleased(int keyCode) {
        // Any release clears lastKeyCode and closes the inventory before the bit handling.
        lastKeyCode = 0;
        inventoryOpen = false;
        try {
            // Same game action mapping as keyPressed, clearing bits instead of setting them.
            switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    inputState &= ~2;
                    return;
                case Canvas.LEFT:
                    inputState &= ~4;
                    return;
                case Canvas.RIGHT:
                    inputState &= ~32;
                    return;
                case Canvas.DOWN:
                    inputState &= ~64;
                    return;
                case Canvas.FIRE:
                    switch (keyCode) {
                        case -8:
                        case -7:
                        case -6:
                        case -4:
                        case -1:

                            break;
                        default:
                            inputState &= ~256;
                            return;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }

        switch (keyCode) {
            // Digits 1, 3, 7 and 9 return without clearing anything, since they set no bit.
            case 49:
            case 51:
            case 55:
            case 57:
                return;
            case '2':
                inputState &= ~2;
                return;
            case '4':
                inputState &= ~4;
                return;
            case '5':
                inputState &= ~256;
                return;
            case '6':
                inputState &= ~32;
                return;
            case '8':
                inputState &= ~64;
                return;
            case '#':
            case '*':
                inventoryOpen = true;
                return;
            case -23:
            case -22:
            case -21:
            case -20:
            case -11:
            case -8:
            case -7:
            case -6:
            case -4:
            case -1:
            case 21:
            case 22:
            case 23:
            case 48:
            case 57345:
            case 57346:
            case 524288:
            case 1769472:

                // 0xfeffffff clears only bit 0x1000000.
                inputState &= 0xfeffffff;
                return;
            default:
                return;
        }
    }

    /**
     * Clears held bits and the last key so the press that opened a screen is not seen by the next
     * screen; keyHistory and keyQueueSize are left as they are.
     */
    static void clearInput() {
        inputState = 0;
        lastKeyCode = 0;
    }


    /**
     * Returns the first root object of the file read by M3G's Loader, drawing a spinner frame
     * first while in the menu.
     */
    private static Object3D loadMesh(String path) throws IOException {

        if (inMenu) drawProgress();
        return Loader.load(path)[0];
    }

    private static Image loadImage(String path) throws IOException {

        if (inMenu) drawProgress();
        return Image.createImage(path);
    }

    /**
     * Draws the next spinner frame in the top right corner and flushes at once, so the screen
     * moves during long loads.
     */
    private static void drawProgress() throws IOException {

        if (spinnerImage == null) spinnerImage = Image.createImage("/load.png");

        // Four frames side by side, so a frame is a quarter of the width.
        int imgWidth = spinnerImage.getWidth() >> 2;
        int imgHeight = spinnerImage.getHeight();

        // This local shadows the posX field.
        int posX = (screenWidth - imgWidth) - 1;

        graphics.setClip(posX, 2, imgWidth, imgHeight);
        // spinnerFrame & 3 cycles through the four frames on each call.
        graphics.drawImage(spinnerImage, posX - ((spinnerFrame++ & 3) * imgWidth), 2, 0);

        GameApp.canvas.flushGraphics();
        System.gc();
    }

    /**
     * Parses model.0.bin to model.7.bin, text lines of comma-separated tokens ending in CR LF,
     * into actorAnims and animKeys. A line starting with kick lists frame=value hit entries; any
     * other line gives a clip number, a direction token and start-end frame ranges. Nothing tests
     * for the end of the data: reading past it throws, and the empty catch ends that model.
     */
    private static void loadModels() {

        System.gc();

        for (int i = 8; --i >= 0; ) {
            byte[] aux = GameApp.getResource("/model." + i + ".bin");
            try {
                // Starting at -2 makes the first += 2 land on 0; later the += 2 steps over the CR
                // and LF that end the previous line.
                int offset = -2;

                while (true) {
                    offset += 2;
                    // Check whether this is animation line.
                    String token;

                    int pos = offset;
                    do {
                        offset++;
                    } while (aux[offset] != ',');

                    // The first token of each line picks the branch: kick for the hit table,
                    // anything else must parse as a clip number from 0 to 14.
                    if ((token = new String(aux, pos, offset - pos)).compareTo("kick") == 0) {
                        // Count the amount of tokens inside the line.
                        int amount = 1;
                        // Counts the commas after the kick token; amount starts at 1, so it equals
                        // the number of frame=value entries.
                        pos = offset;
                        do {
                            offset++;
                            if (offset >= aux.length) break;
                            if (aux[offset] == 13) break;
                            if (aux[offset] == ',') amount++;
                        } while (true);

                        // Rewinds to the comma after kick, so each entry starts by skipping its
                        // separator.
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
                            // frame * 100 matches the key given to the first quarter of that
                            // frame, so frame 3 pairs with key 300.
                            pos = offset;
                            do {
                                offset++;
                                if (offset >= aux.length) break;
                                if (aux[offset] == ',') break;
                                if (aux[offset] == 13) break;
                            } while (true);
                            // Save the key.
                            int temp = Integer.parseInt(new String(aux, pos, offset - pos)) << 16;
                            // The value sits in the upper half, so "3=12" is stored as 12 << 16 |
                            // 300, and pickBonus returns 12 plus weaponDamage while the hero's key
                            // is 300.
                            animKeys[i][idx++] = temp | frame;
                        }
                    } else {
                        // Parse frame sequences.
                        int anim = Integer.parseInt(token);
                        // Get if sequence must be reversed.
                        offset++;
                        // The direction token: ">" plays the ranges forward only, any other token
                        // appends a backward pass, doubling the clip length.
                        pos = offset;
                        do {
                            offset++;
                        } while (aux[offset] != ',');
                        // reverse is true for every token except ">".
                        boolean reverse = new String(aux, pos, offset - pos).compareTo(">") != 0;
                        // Get all frames inside the sequence.
                        int currPos, dstPos, nextStart, reverseEnd,
                                startFrame, endFrame;
                        // out grows by one range at a time and is stored only when the line ends.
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
                                // Each frame of a range gives four keys 25 apart, so range 2-4
                                // forward gives 200, 225, 250, 275, 300, 325, 350 and 375.
                                out = new int[(reverse ? (endFrame - startFrame) << 1 : (endFrame - startFrame)) << 2];
                            } else {
                                // A later range extends the array by its own size plus one slot
                                // for the -1 separator, which the hero's combo code treats as a
                                // combo point.
                                int[] arr = new int[(nextStart = out.length) + (((reverse ? (endFrame - startFrame) << 1 : (endFrame - startFrame)) << 2) + 1)];
                                System.arraycopy(out, 0, arr, 0, nextStart);
                                arr[nextStart++] = -1;
                                out = arr;
                            }
                            // Reversed frames are filled from the end of the array.
                            reverseEnd = out.length;
                            // The inner loop writes four keys per frame from start up to end - 1,
                            // so end itself gets no keys.
                            do {
                                for (int n = 0; n < 4; n++) {
                                    // Save the frame id.
                                    int id = (dstPos * 100) + (n * 25);
                                    out[nextStart++] = id;
                                    // Save the reversed frame.
                                    if (reverse) {
                                        reverseEnd--;
                                        // Backward keys fill from the array's end and run one
                                        // quarter ahead, so range 2-4 reversed ends with 400, 375
                                        // and so on down to 225.
                                        out[reverseEnd] = id + 25;
                                    }
                                }
                            } while (++dstPos < endFrame);
                        } while (offset < aux.length && aux[offset] == ',');
                        // The clip number indexes the 15 slots made per kind, so a larger number
                        // throws and ends this model.
                        actorAnims[i][anim] = out;
                    }
                }
            }
            catch (Exception e) { }
        }
    }

    /**
     * Advances the game by one step. Order matters: camera easing, hero input, the actor loop,
     * item slots, then bonus timers, platforms, portals and traps.
     */
    private static void tick() {
        // Counts even while paused, so the camera's 16-tick rhythm and the text jitter keep
        // moving.
        tickCount++;

        // after an exit request only tickCount still moves
        if (paused) return;

        // menu setup runs once per entry, guarded by menuEntryHandled; the first tick outside the menu
        // clears it, so the next entry sets up again
        if (inMenu) {
            if (!menuEntryHandled) {
                menuEntryHandled = true;
                Sound.stop();
                currentMenu = 3;
                playCursor = 0;
                clearInput();
            }
            return;
        }
        // Any tick outside the menu re-arms the set-up for the next menu visit.
        menuEntryHandled = false;

        // attackCooldown holds off a new attack start for 6 ticks after an attack ends
        if (attackCooldown && ++cooldownTicks > 5) attackCooldown = false;

        // The cutscene drives the camera itself, so the hero-based targets are skipped.
        if (!cutscene) {
            // the vertical target is refreshed only every 16th frame, or every frame while the
            // player has bit 0x200; between refreshes the camera keeps chasing the old height. An
            // equal height gives camDirY 2, which stops at once
            if ((tickCount & 0xF) == 0 || (actorState[0] & 0x200) != 0) {
                camTargetY = -posY[0];
                camDirY = camY < camTargetY ? 1 : 2;
            }

            // while a direction is held the target sits 20 units from the player on that side, and
            // outside camHoldTimer camX is also pushed by moveSteps[0] (5) at once; with both held
            // the 0x20 branch sets the final target
            if ((inputState & 4) != 0 && controlsEnabled) {
                camTargetX = -posX[0] - 20;
                if (camHoldTimer == 0) camX += moveSteps[0];
            }
            if ((inputState & 0x20) != 0 && controlsEnabled) {
                camTargetX = -posX[0] + 20;
                if (camHoldTimer == 0) camX -= moveSteps[0];
            }
        }

        // the camera eases toward its target along the cameraData curve
        short stepX = cameraData[camSpeedX];
        // cameraData is read as a running total: each tick moves by the gap between neighbouring
        // entries and camSpeedX acts as the speed; the camera speeds up while the distance left is
        // above cameraData[camSpeedX] and slows once it is not, e.g. entries 3 and 6 at camSpeedX 1 and 2
        // give a 3-unit move. cameraData needs more than cameraDataMax entries
        switch (camDirX) {
        // Case 4 runs while the camera is above its target, 8 while it is below; both accelerate
        // while the distance left exceeds the current entry and brake otherwise.
        case 4:
            if (stepX < camX - camTargetX) {
                // at the end of the table the last gap is reused and camSpeedX steps back one, so
                // camSpeedX never exceeds cameraDataMax
                camX -= camSpeedX < cameraDataMax ? cameraData[++camSpeedX] - stepX : stepX - cameraData[--camSpeedX];
                break;
            }
            // braking; once camSpeedX reaches 0 the axis stops and camDirX drops to 0, so the default
            // branch picks a direction again next tick
            if (--camSpeedX <= 0) { camSpeedX = 0; camDirX = 0; }
            // While braking the camera still moves by the gap to the lower entry, so it glides to
            // a stop instead of halting.
            camX -= stepX - cameraData[camSpeedX];
            break;
        case 8:
            if (stepX < camTargetX - camX) {
                camX += camSpeedX < cameraDataMax ? cameraData[++camSpeedX] - stepX : stepX - cameraData[--camSpeedX];
                break;
            }
            if (--camSpeedX <= 0) { camSpeedX = 0; camDirX = 0; }
            camX += stepX - cameraData[camSpeedX];
            break;
        default: {
            // Within 8 units the camera creeps 1 unit per tick without easing; farther away it
            // picks direction 8 or 4 and the eased cases take over next tick.
            int dist = camX > camTargetX ? camX - camTargetX : camTargetX - camX;
            if (dist > 8) {
                camDirX = camX < camTargetX ? 8 : 4;
                break;
            }
            camX += camTargetX == camX ? 0 : (camTargetX > camX ? 1 : -1);
            break;
        }
        }

        // the same easing on the vertical axis with camSpeedY and camDirY; case 1 raises camY,
        // case 2 lowers it, and 0 leaves it alone until the target is refreshed
        short stepY = cameraData[camSpeedY];
        switch (camDirY) {
        case 1:
            if (stepY < camTargetY - camY) {
                camY += camSpeedY < cameraDataMax ? cameraData[++camSpeedY] - stepY : stepY - cameraData[--camSpeedY];
                break;
            }
            if (--camSpeedY <= 0) { camSpeedY = 0; camDirY = 0; }
            camY += stepY - cameraData[camSpeedY];
            break;
        case 2:
            if (stepY < camY - camTargetY) {
                camY -= camSpeedY < cameraDataMax ? cameraData[++camSpeedY] - stepY : stepY - cameraData[--camSpeedY];
                break;
            }
            if (--camSpeedY <= 0) { camSpeedY = 0; camDirY = 0; }
            camY -= stepY - cameraData[camSpeedY];
            break;
        default:
            break;
        }

        // Holding any direction pulls the camera back by a sixteenth of the gap to 96 each tick,
        // e.g. 30 becomes 34, then 37, settling at 81 where the gap drops below 16.
        if ((inputState & 0x66) != 0 && camHoldTimer == 0 && controlsEnabled) {
            if (camDistance < 96) camDistance += (96 - camDistance) >> 4;
        } else {
            // eases back toward 30 by an eighth of the gap and rests at 37 for the same reason;
            // camHoldTimer only counts down in this branch
            if (camDistance > 30) camDistance -= (camDistance - 30) >> 3;
            if (camHoldTimer > 0) camHoldTimer--;
        }

        // x maps to -z and y maps to -y, both scaled by WORLD_SCALE; camX and camY follow
        // the negated player position, with the camera 50 units above it
        camera.setTranslation(camDistance * WORLD_SCALE, (camY + 50) * WORLD_SCALE, camX * WORLD_SCALE);

        // The back-key bit pauses play outside the intro; clearInput stops the pause menu from
        // reading the same press.
        if ((inputState & 0x1000000) != 0 && !cutscene) {
            clearInput();
            paused = true;
        } else if (health[0] <= 0) {
            controlsEnabled = false;
        } else if ((actorState[0] & 8) == 0) {
            // Climbing and pickup flags and an open inventory block new moves; the else branch
            // only advances the idle clip.
            if (controlsEnabled && (actorState[0] & 0x180) == 0 && !inventoryOpen) {
                boolean moved = false;

                if ((inputState & 0x100) != 0) {
                    camHoldTimer = 16;
                    // an attack press always sets camHoldTimer to 16, but a new attack starts only
                    // if none is running and attackCooldown has cleared; the key queue is emptied so
                    // earlier presses cannot feed combo points
                    if ((actorState[0] & 4) == 0 && !attackCooldown) {
                        keyQueueSize = 0;
                        keyHistory[0] = 0;
                        actorState[0] |= 4;
                        // With no direction held, or mid-jump, the combo attack starts on clip 7;
                        // down alone starts mode 0 on clip 6; left or right starts mode 1 with
                        // actorFrame on clip 10, although the first pose shown is frame 0 of clip
                        // 7.
                        if ((inputState & 0x40) == 0 && (inputState & 4) == 0 && (inputState & 0x20) == 0
                                || (actorState[0] & 0x10) != 0) {
                            mode[0] = 1;
                            actorFrame[0] = 0x700;
                            actorNodes[0].animate(actorAnims[actorKind[0]][7][0]);
                        } else if ((inputState & 0x40) != 0) {
                            mode[0] = 0;
                            actorFrame[0] = 0x600;
                            actorNodes[0].animate(actorAnims[actorKind[0]][6][0]);
                        } else {
                            mode[0] = 1;
                            actorFrame[0] = 0xA00;
                            actorNodes[0].animate(actorAnims[actorKind[0]][7][0]);
                        }
                    }
                } else if (actorState[0] != 4) {
                    // Up starts a jump through resetActor, which acts only when the feet tile is
                    // solid or the hero is climbing or riding a platform.
                    if ((inputState & 2) != 0) resetActor(0);

                    // With left and right both held the hero steps both ways in one tick, and
                    // moved keeps the backward result.
                    if ((inputState & 0x20) != 0) moved = stepForward(0, true, false);
                    if ((inputState & 4) != 0) moved = stepBackward(0, true, false);

                    // Standing still plays the idle clip.
                    if (!moved) advanceIdle(0);

                    holdTimer = 0;
                }
            } else {
                advanceIdle(0);
            }
        }

        if (!cutscene) {
            // Runs from the highest slot down to the hero in slot 0, so enemies act before the
            // hero in each tick.
            for (int s = activeCount - 1; s >= 0; s--) {
                // a slot with exactly 0 HP is empty; killed actors get -1 instead, so their death
                // clip keeps running until releaseActor
                if (health[s] == 0) continue;
                turnActor(s);
                // Tile coordinates: 32 units across, 16 down.
                int tileX = posX[s] >> 5, tileY = posY[s] >> 4;
                // actors in the outer ring of tiles or on a tile of value 8 are removed; the ring
                // test also keeps tileY * mapWidth + tileX inside the level grid
                if (tileX <= 0 || tileX >= mapWidth - 1 || tileY <= 0 || tileY >= mapHeight - 1
                        || mapBytes[tileY * mapWidth + tileX] == 8) {
                    releaseActor(s);
                    continue;
                }
                switch (actorKind[s]) {
                case 0: {
                    // The hero falls through updateMotion before its flags are read.
                    updateMotion(s);
                    int x = posX[s], y = posY[s], type = actorKind[s];
                    int st = actorState[s];
                    // Death: plays clip 5 while stepping away from the attacker, then holds the
                    // last frame; the hero's slot is never released here.
                    if ((st & 2) != 0) {
                        int fr = ++actorFrame[s];
                        if (fr >> 8 == 5 && (fr & 0xFF) < actorAnims[type][5].length) {
                            actorNodes[s].animate(actorAnims[type][5][fr & 0xFF]);
                            if (attackFromRight) stepForward(s, false, false);
                            else stepBackward(s, false, false);
                        }
                        continue;
                    }
                    // A freshly spawned hero clears its state on the next tick.
                    if ((st & 1) != 0) {
                        actorState[s] = 0;
                        continue;
                    }
                    // pickup restarts at clip 9 if another clip was playing; refreshWeaponMeshes runs once
                    // at the middle frame, e.g. frame 4 of 8, and the bit clears when the clip
                    // ends. This branch does not leave the tick, so later checks still use st
                    if ((st & 0x100) != 0) {
                        int fr = ++actorFrame[s];
                        if (fr >> 8 != 9) {
                            fr = 0x900;
                            actorFrame[s] = 0x900;
                        }
                        int n = actorAnims[type][9].length;
                        if ((fr & 0xFF) >= n) {
                            actorState[0] &= ~0x100;
                        } else {
                            if ((fr & 0xFF) == n >> 1) {
                                refreshWeaponMeshes();
                                dirtyFlag = true;
                            }
                            actorNodes[s].animate(actorAnims[type][9][fr & 0xFF]);
                        }
                    }
                    // Jump phase: while not attacking it plays clip 2, and each tick rises by
                    // jumpData[phase] until the space above is solid or the table runs out.
                    if ((st & 0x10) != 0) {
                        if ((st & 4) == 0) {
                            int fr = ++actorFrame[s];
                            if (fr >> 8 == 2 && (fr & 0xFF) < actorAnims[type][2].length)
                                actorNodes[s].animate(actorAnims[type][2][fr & 0xFF]);
                        }
                        int phase = actorTimer[s]++;
                        byte rise = jumpData[phase];
                        // Hitting something above ends the jump at once, without rising this tick.
                        if (!isFree(x, y - rise)) {
                            actorState[s] &= ~0x10;
                            continue;
                        }
                        if (phase >= jumpMax) actorState[s] &= ~0x10;
                        // the first phase clears input bit 2 and sets bit 0x40, which turns on the
                        // findPickupColumn check below from the next tick
                        if (phase == 0) {
                            inputState &= ~2;
                            actorState[s] |= 0x40;
                        }
                        // A smaller posY is higher, so the rise is subtracted.
                        posY[s] -= rise;
                        actorNodes[s].setTranslation(0.0F, (rise - y) * WORLD_SCALE, -x * WORLD_SCALE);
                    }
                    int landX;
                    // while bit 0x40 is set, a non-negative findPickupColumn result is taken as the new
                    // x: the state becomes 0x80 alone, the camera target jumps there and a
                    // transition starts
                    if ((st & 0x40) != 0 && (landX = findPickupColumn(x, y)) >= 0) {
                        actorState[s] = 0x80;
                        actorNodes[s].setTranslation(0.0F, -y * WORLD_SCALE, -landX * WORLD_SCALE);
                        posX[s] = landX;
                        camTargetX = -landX;
                        clearInput();
                    }
                    // in state 0x80 any horizontal input leaves through resetActor; bits 2 and
                    // 0x40 move by moveSteps[type] (5 for the player) only where findPickupColumn
                    // accepts the new y
                    if ((st & 0x80) != 0) {
                        // Left or right while climbing calls resetActor, which starts a jump
                        // because the climbing flag is set.
                        if ((inputState & 0x24) != 0 && controlsEnabled) {
                            resetActor(s);
                            continue;
                        }
                        int climbed = 0;
                        if ((inputState & 2) != 0 && controlsEnabled) {
                            int step = moveSteps[actorKind[s]];
                            if (findPickupColumn(x, y - step) >= 0) {
                                posY[s] -= step;
                                actorNodes[s].setTranslation(0.0F, (step - y) * WORLD_SCALE, -x * WORLD_SCALE);
                                climbed = 1;
                            }
                        }
                        if ((inputState & 0x40) != 0 && controlsEnabled) {
                            int step = moveSteps[actorKind[s]];
                            if (findPickupColumn(x, y + step) >= 0) {
                                posY[s] += step;
                                actorNodes[s].setTranslation(0.0F, (-step - y) * WORLD_SCALE, -x * WORLD_SCALE);
                                climbed = 1;
                            }
                        }
                        // The climbing clip advances only on ticks that moved, and restarts at
                        // 0x800 past its end.
                        int fr = actorFrame[s] += climbed;
                        if (fr >> 8 != 8 || (fr & 0xFF) >= actorAnims[type][8].length) {
                            fr = 0x800;
                            actorFrame[s] = 0x800;
                        }
                        actorNodes[s].animate(actorAnims[type][8][fr & 0xFF]);
                        continue;
                    }
                    // Attack phase, one or two frames per tick.
                    if ((st & 4) != 0) {
                        // the clip follows mode[0], the mode set when the attack
                        // started
                        switch (mode[0]) {
                        case 0: {
                            // 1 frame per tick, or 2 while fireSpeedTimer is nonzero; the inner continue
                            // goes to the next frame, break ends the attack
                            for (int n = fireSpeedTimer == 0 ? 1 : 2; --n >= 0; ) {
                                int fr = ++actorFrame[s];
                                if (fr >> 8 == 6 && (fr & 0xFF) < actorAnims[type][6].length) {
                                    actorNodes[s].animate(actorAnims[type][6][fr & 0xFF]);
                                    continue;
                                }
                                // ending an attack clears every player state bit and starts the
                                // attackCooldown wait
                                actorState[s] = 0;
                                cooldownTicks = 0;
                                attackCooldown = true;
                                playerInRange = false;
                                break;
                            }
                            continue;
                        }
                        case 1: {
                            for (int n = fireSpeedTimer == 0 ? 1 : 2; --n >= 0; ) {
                                // mode 1 plays whichever clip the attack started on, clip 7 or
                                // clip 10.
                                int clip = actorFrame[0] >> 8;
                                int fr = ++actorFrame[s];
                                if (fr >> 8 == clip && (fr & 0xFF) < actorAnims[type][clip].length) {
                                    int key = actorAnims[type][clip][fr & 0xFF];
                                    if (key < 0) {
                                        // a negative key marks a combo point: go on only if an attack press is queued
                                        boolean queued = false;
                                        // Scans from the newest snapshot down and uses up the
                                        // first one with the fire bit.
                                        for (int k = keyQueueSize + 1; --k >= 0; ) {
                                            if ((keyHistory[k] & 0x100) != 0) {
                                                keyHistory[k] = 0;
                                                queued = true;
                                                break;
                                            }
                                        }
                                        // the combo goes on only if a queued attack press was
                                        // found and playerInRange is true; an enemy in reach raises
                                        // playerInRange earlier in this same loop, so with nothing
                                        // in range the attack ends here just as if its clip had
                                        // run out
                                        if (!queued || !playerInRange) {
                                            actorState[s] = 0;
                                            cooldownTicks = 0;
                                            attackCooldown = true;
                                            playerInRange = false;
                                            break;
                                        }
                                        // Skips the -1 marker so the combo goes on with the next
                                        // key.
                                        key = actorAnims[type][clip][++actorFrame[s] & 0xFF];
                                    }
                                    actorNodes[s].animate(key);
                                    continue;
                                }
                                actorState[s] = 0;
                                cooldownTicks = 0;
                                attackCooldown = true;
                                playerInRange = false;
                                break;
                            }
                            continue;
                        }
                        default:
                            continue;
                        }
                    }
                    // Hit reaction: clip 3, a sound on its frame 1, a step away from the attacker
                    // each frame, and the climbing flag cleared; the state returns to 0 when the
                    // clip ends.
                    if ((st & 8) != 0) {
                        int fr = ++actorFrame[s];
                        if (fr >> 8 == 3 && (fr & 0xFF) < actorAnims[type][3].length) {
                            actorNodes[s].animate(actorAnims[type][3][fr & 0xFF]);
                            if ((fr & 0xFF) == 1) Sound.playEffect(3);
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
                    // Patrolling enemies use resolveTurn so they turn at ledges; any other state
                    // falls normally.
                    if (actorState[s] == 0) resolveTurn(s); else updateMotion(s);
                    int cx = posX[s], cy = posY[s];
                    int px = posX[0], py = posY[0];
                    int d = cx - px > 0 ? cx - px : px - cx;
                    // The enemy always faces the hero, whatever state it is in.
                    actorDir[s] = cx < px ? 0 : 1;
                    // reach is within 32 units of y and under 32 of x, or 42 while the player has
                    // bit 0x10 or 0x40; playerInRange records that some enemy was in reach this tick
                    if (cy >= py - 32 && cy <= py + 32
                            && d < ((actorState[0] & 0x10) == 0 && (actorState[0] & 0x40) == 0 ? 32 : 42)) {
                        playerInRange = true;
                        // The hero must face the enemy, be attacking, and the enemy must not
                        // already be hit or dying.
                        if ((px <= cx && actorDir[0] == 0 || px >= cx && actorDir[0] == 1)
                                && (actorState[0] & 4) != 0 && actorState[s] != 8 && actorState[s] != 2) {
                            // pickBonus returns 0 unless the hero's current frame is in the hit
                            // table, so only listed frames damage; bit 0x100 marks a heavy hit and
                            // the low byte is the damage.
                            int pk = pickBonus(0);
                            boolean heavy = (pk & 0x100) != 0;
                            int damage = pk & 0xFF;
                            if (damage > 0) {
                                enemyBarTimer = 64;
                                enemyBarSlot = s;
                                // The kill leaves health at -1 so the death clip can play until
                                // releaseActor.
                                if ((health[s] -= damage) <= 0) {
                                    Sound.playEffect(1);
                                    health[s] = -1;
                                    actorState[s] = 2;
                                    actorFrame[s] = 0x500;
                                } else {
                                    actorState[s] = 8;
                                    // Only a heavy hit from the combo mode uses the knockback clip
                                    // 4; other hits use clip 3.
                                    switch (mode[0]) {
                                    case 0:
                                        actorFrame[s] = 0x300;
                                        break;
                                    case 1:
                                        if (heavy) {
                                            actorFrame[s] = 0x400;
                                            knockForward1 = cx > px;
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
                    switch (actorState[s]) {
                    case 0:
                        // State 0 patrols: a hero within 100 across and 32 up or down switches the
                        // enemy to chase state 32.
                        if (d <= 100 && cy >= py - 32 && cy <= py + 32) {
                            actorState[s] = 32;
                            continue;
                        }
                        if (actorDir[s] == 0) {
                            // Walks one way for 61 ticks, then turns for the next 61.
                            if (++actorAux[s] > 60) { actorAux[s] = 0; actorDir[s] = 1; continue; }
                            stepForward(s, true, false);
                            continue;
                        }
                        if (++actorAux[s] > 60) { actorAux[s] = 0; actorDir[s] = 0; continue; }
                        stepBackward(s, true, false);
                        continue;
                    case 1:
                        actorState[s] = 0;
                        continue;
                    // Death: plays clip 5, then frees the slot and drops an item at the last
                    // position.
                    case 2: {
                        playerInRange = false;
                        int fr = ++actorFrame[s];
                        int type = actorKind[s];
                        if (fr >> 8 == 5 && (fr & 0xFF) < actorAnims[type][5].length) {
                            actorNodes[s].animate(actorAnims[type][5][fr & 0xFF]);
                            continue;
                        }
                        releaseActor(s);
                        spawnPrize(cx, cy);
                        continue;
                    }
                    // Attack clip 6: damage lands once, on the middle frame, e.g. frame 5 of 10,
                    // if the hero is still within 35 across, within 32 up or down, and in front.
                    case 4: {
                        int fr = ++actorFrame[s];
                        int type = actorKind[s];
                        if (fr >> 8 == 6 && (fr & 0xFF) < actorAnims[type][6].length) {
                            actorNodes[s].animate(actorAnims[type][6][fr & 0xFF]);
                            if ((fr & 0xFF) == actorAnims[type][6].length / 2 && actorState[0] != 8 && d <= 35
                                    && cy >= py - 32 && cy <= py + 32
                                    && (actorDir[s] == 0 && px >= cx || actorDir[s] == 1 && px <= cx)) {
                                // 50 damage; at 0 or below the player gets -1 HP and the death
                                // clip, and controlsEnabled turns off on the next tick
                                if ((health[0] -= 50) > 0) {
                                    actorState[0] = 8;
                                    actorFrame[0] = 0x300;
                                    shakeAmount = 8;
                                } else {
                                    health[0] = -1;
                                    actorState[0] = 2;
                                    actorFrame[0] = 0x500;
                                    shakeAmount = 8;
                                }
                                attackFromRight = posX[0] > cx;
                            }
                            continue;
                        }
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        continue;
                    }
                    // Hit reactions: clip 3 plays in place, clip 4 steps two units' worth per
                    // frame in the stored push direction; both end in chase state 32.
                    case 8: {
                        int fr = ++actorFrame[s];
                        int type = actorKind[s];
                        if (fr >> 8 == 3) {
                            if ((fr & 0xFF) < actorAnims[type][3].length) {
                                actorNodes[s].animate(actorAnims[type][3][fr & 0xFF]);
                                continue;
                            }
                            actorState[s] = 32;
                            actorFrame[s] = 0x100;
                            continue;
                        }
                        if (fr >> 8 == 4) {
                            if ((fr & 0xFF) < actorAnims[type][4].length) {
                                actorNodes[s].animate(actorAnims[type][4][fr & 0xFF]);
                                if (knockForward1) {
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
                    // Chases with normal steps and attacks once within 35 across.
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
                    int cx = posX[s], cy = posY[s], px = posX[0], py = posY[0];
                    int d = cx - px > 0 ? cx - px : px - cx;
                    // type 2 is hit only with cy from py - 32 to py and with a strict side test,
                    // and it never raises playerInRange, so it cannot keep a combo going
                    if (cy >= py - 32 && cy <= py
                            && d < ((actorState[0] & 0x10) == 0 && (actorState[0] & 0x40) == 0 ? 32 : 42)
                            && (px < cx && actorDir[0] == 0 || px > cx && actorDir[0] == 1)
                            && (actorState[0] & 4) != 0 && actorState[s] != 8 && actorState[s] != 2) {
                        // Kind 2 uses the same damage rules as the other kinds, with its own death
                        // sound.
                        int pk = pickBonus(0);
                        boolean heavy = (pk & 0x100) != 0;
                        int damage = pk & 0xFF;
                        if (damage > 0) {
                            enemyBarTimer = 64;
                            enemyBarSlot = s;
                            if ((health[s] -= damage) <= 0) {
                                Sound.playEffect(4);
                                health[s] = -1;
                                actorState[s] = 2;
                                actorFrame[s] = 0x500;
                            } else {
                                actorState[s] = 8;
                                switch (mode[0]) {
                                case 0:
                                    actorFrame[s] = 0x300;
                                    break;
                                case 1:
                                    if (heavy) {
                                        actorFrame[s] = 0x400;
                                        // knockForward4 is written by type 2 as well, but only type
                                        // 4 reads it
                                        knockForward4 = cx > px;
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
                        // Attacks only from 10 units or closer, and only when at the hero's height
                        // or up to 32 above.
                        if (d <= 10 && cy >= py - 32 && cy <= py) {
                            actorState[s] = 4;
                            actorFrame[s] = 0x600;
                            continue;
                        }
                        if (actorDir[s] == 0) {
                            // Walks one way for 101 ticks before turning.
                            if (++actorAux[s] > 100) { actorAux[s] = 0; actorDir[s] = 1; continue; }
                            stepForward(s, true, false);
                            continue;
                        }
                        if (++actorAux[s] > 100) { actorAux[s] = 0; actorDir[s] = 0; continue; }
                        stepBackward(s, true, false);
                        continue;
                    case 1:
                        actorState[s] = 0;
                        continue;
                    case 2: {
                        playerInRange = false;
                        int fr = ++actorFrame[s];
                        int type = actorKind[s];
                        if (fr >> 8 == 5 && (fr & 0xFF) < actorAnims[type][5].length) {
                            actorNodes[s].animate(actorAnims[type][5][fr & 0xFF]);
                            continue;
                        }
                        // dies without spawnPrize
                        releaseActor(s);
                        continue;
                    }
                    case 4: {
                        int fr = ++actorFrame[s];
                        int type = actorKind[s];
                        if (fr >> 8 == 6 && (fr & 0xFF) < actorAnims[type][6].length) {
                            actorNodes[s].animate(actorAnims[type][6][fr & 0xFF]);
                            // 10 damage on the last frame of the clip rather than the middle, with
                            // no shakeAmount set
                            if ((fr & 0xFF) == actorAnims[type][6].length - 1 && actorState[0] != 8 && d <= 10
                                    && cy >= py - 32 && cy <= py
                                    && (actorDir[s] == 0 && px > cx || actorDir[s] == 1 && px < cx)) {
                                if ((health[0] -= 10) > 0) {
                                    actorState[0] = 8;
                                    actorFrame[0] = 0x300;
                                } else {
                                    health[0] = -1;
                                    actorState[0] = 2;
                                    actorFrame[0] = 0x500;
                                }
                                attackFromRight = posX[0] > cx;
                            }
                            continue;
                        }
                        // After an attack kind 2 goes back to patrolling rather than chasing.
                        actorState[s] = 0;
                        continue;
                    }
                    case 8: {
                        int fr = ++actorFrame[s];
                        int type = actorKind[s];
                        if (fr >> 8 == 3) {
                            if ((fr & 0xFF) < actorAnims[type][3].length) {
                                actorNodes[s].animate(actorAnims[type][3][fr & 0xFF]);
                                continue;
                            }
                            // Kind 2 has no chase state, so both hit clips end in patrol state 0.
                            actorState[s] = 0;
                            continue;
                        }
                        if (fr >> 8 == 4) {
                            if ((fr & 0xFF) < actorAnims[type][4].length) {
                                actorNodes[s].animate(actorAnims[type][4][fr & 0xFF]);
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
                    // Kind 3 patrols with ledge turning like kind 1.
                    if (actorState[s] == 0) resolveTurn(s); else updateMotion(s);
                    int cx = posX[s], cy = posY[s];
                    int px = posX[0], py = posY[0];
                    int d = cx - px > 0 ? cx - px : px - cx;
                    actorDir[s] = cx < px ? 0 : 1;
                    if (cy >= py - 32 && cy <= py + 32
                            && d < ((actorState[0] & 0x10) == 0 && (actorState[0] & 0x40) == 0 ? 32 : 42)) {
                        playerInRange = true;
                        if ((px <= cx && actorDir[0] == 0 || px >= cx && actorDir[0] == 1)
                                && (actorState[0] & 4) != 0 && actorState[s] != 8 && actorState[s] != 2) {
                            int pk = pickBonus(0);
                            boolean heavy = (pk & 0x100) != 0;
                            int damage = pk & 0xFF;
                            if (damage > 0) {
                                enemyBarTimer = 64;
                                enemyBarSlot = s;
                                if ((health[s] -= damage) <= 0) {
                                    Sound.playEffect(1);
                                    health[s] = -1;
                                    actorState[s] = 2;
                                    actorFrame[s] = 0x500;
                                } else {
                                    actorState[s] = 8;
                                    switch (mode[0]) {
                                    case 0:
                                        actorFrame[s] = 0x300;
                                        break;
                                    case 1:
                                        if (heavy) {
                                            actorFrame[s] = 0x400;
                                            knockForward3 = cx > px;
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
                    // Kind 3 tests flags in a fixed order: new, dying, chasing, hit, attacking,
                    // then the notice check.
                    int st = actorState[s];
                    if ((st & 1) != 0) {
                        actorState[s] = 0;
                        continue;
                    }
                    if ((st & 2) != 0) {
                        playerInRange = false;
                        int fr = ++actorFrame[s];
                        int type = actorKind[s];
                        if (fr >> 8 == 5 && (fr & 0xFF) < actorAnims[type][5].length) {
                            actorNodes[s].animate(actorAnims[type][5][fr & 0xFF]);
                            continue;
                        }
                        releaseActor(s);
                        spawnPrize(cx, cy);
                        continue;
                    }
                    if ((st & 0x20) != 0) {
                        // Chases in fast mode, twice the step with clip 14, and attacks within 35.
                        moveActor(s, true);
                        if (d <= 35 && cy >= py - 32 && cy <= py + 32) {
                            actorState[s] = 4;
                            actorFrame[s] = 0x600;
                        }
                        continue;
                    }
                    if ((st & 8) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorKind[s];
                        if (fr >> 8 == 3) {
                            if ((fr & 0xFF) < actorAnims[type][3].length) {
                                actorNodes[s].animate(actorAnims[type][3][fr & 0xFF]);
                                continue;
                            }
                            actorState[s] = 32;
                            actorFrame[s] = 0x100;
                            continue;
                        }
                        if (fr >> 8 == 4) {
                            if ((fr & 0xFF) < actorAnims[type][4].length) {
                                actorNodes[s].animate(actorAnims[type][4][fr & 0xFF]);
                                // Its knockback moves one step per frame.
                                if (knockForward3) {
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
                        int type = actorKind[s];
                        if (fr >> 8 == 6 && (fr & 0xFF) < actorAnims[type][6].length) {
                            actorNodes[s].animate(actorAnims[type][6][fr & 0xFF]);
                            if ((fr & 0xFF) == actorAnims[type][6].length / 2 && actorState[0] != 8 && d <= 35
                                    && cy >= py - 32 && cy <= py + 32
                                    && (actorDir[s] == 0 && px >= cx || actorDir[s] == 1 && px <= cx)) {
                                // Kind 3 deals 30 per landed attack.
                                if ((health[0] -= 30) > 0) {
                                    actorState[0] = 8;
                                    actorFrame[0] = 0x300;
                                    shakeAmount = 8;
                                } else {
                                    health[0] = -1;
                                    actorState[0] = 2;
                                    actorFrame[0] = 0x500;
                                    shakeAmount = 8;
                                }
                                attackFromRight = posX[0] > cx;
                            }
                            continue;
                        }
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        continue;
                    }
                    // A hero within 70 across and 32 up or down starts the chase.
                    if (d <= 70 && cy >= py - 32 && cy <= py + 32) {
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        continue;
                    }
                    if (actorDir[s] == 0) {
                        if (++actorAux[s] > 60) { actorAux[s] = 0; actorDir[s] = 1; continue; }
                        stepForward(s, true, false);
                        continue;
                    }
                    if (++actorAux[s] > 60) { actorAux[s] = 0; actorDir[s] = 0; continue; }
                    stepBackward(s, true, false);
                    continue;
                }
                case 4: {
                    // Kind 4 never patrols: it falls normally and waits in place until the hero
                    // comes near.
                    updateMotion(s);
                    int cx = posX[s], cy = posY[s];
                    int px = posX[0], py = posY[0];
                    int d = cx - px > 0 ? cx - px : px - cx;
                    actorDir[s] = cx < px ? 0 : 1;
                    if (cy >= py - 32 && cy <= py + 32
                            && d < ((actorState[0] & 0x10) == 0 && (actorState[0] & 0x40) == 0 ? 32 : 42)) {
                        playerInRange = true;
                        if ((px <= cx && actorDir[0] == 0 || px >= cx && actorDir[0] == 1)
                                && (actorState[0] & 4) != 0 && actorState[s] != 8 && actorState[s] != 2
                                && actorState[s] != 16) {
                            int pk = pickBonus(0);
                            boolean heavy = (pk & 0x100) != 0;
                            int damage = pk & 0xFF;
                            if (damage > 0) {
                                enemyBarTimer = 64;
                                enemyBarSlot = s;
                                if ((health[s] -= damage) <= 0) {
                                    Sound.playEffect(1);
                                    health[s] = -1;
                                    actorState[s] = 2;
                                    actorFrame[s] = 0x500;
                                } else {
                                    actorState[s] = 8;
                                    switch (mode[0]) {
                                    case 0:
                                        actorFrame[s] = 0x300;
                                        break;
                                    case 1:
                                        if (heavy) {
                                            actorFrame[s] = 0x400;
                                            knockForward4 = cx > px;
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
                        // A new kind-4 actor also starts its idle clip at frame 0.
                        actorFrame[s] = 0;
                        continue;
                    }
                    if ((st & 2) != 0) {
                        playerInRange = false;
                        int fr = ++actorFrame[s];
                        int type = actorKind[s];
                        if (fr >> 8 == 5 && (fr & 0xFF) < actorAnims[type][5].length) {
                            actorNodes[s].animate(actorAnims[type][5][fr & 0xFF]);
                            continue;
                        }
                        releaseActor(s);
                        spawnPrize(cx, cy);
                        continue;
                    }
                    if ((st & 0x20) != 0) {
                        moveActor(s, false);
                        // Attacks within 60: clip 7 when within 20, clip 6 otherwise, and either
                        // deals 100 on its middle frame.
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
                    // Notice clip 2 plays once, then the chase starts.
                    if ((st & 0x10) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorKind[s];
                        if (fr >> 8 == 2 && (fr & 0xFF) < actorAnims[type][2].length) {
                            actorNodes[s].animate(actorAnims[type][2][fr & 0xFF]);
                            continue;
                        }
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        continue;
                    }
                    if ((st & 0x800) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorKind[s];
                        if (fr >> 8 == 13 && (fr & 0xFF) < actorAnims[type][13].length) {
                            actorNodes[s].animate(actorAnims[type][13][fr & 0xFF]);
                            continue;
                        }
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        continue;
                    }
                    // Clip 12 plays after a knockback ends, then the chase resumes.
                    if ((st & 0x400) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorKind[s];
                        if (fr >> 8 == 12 && (fr & 0xFF) < actorAnims[type][12].length) {
                            actorNodes[s].animate(actorAnims[type][12][fr & 0xFF]);
                            continue;
                        }
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        continue;
                    }
                    if ((st & 8) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorKind[s];
                        if (fr >> 8 == 3) {
                            if ((fr & 0xFF) < actorAnims[type][3].length) {
                                actorNodes[s].animate(actorAnims[type][3][fr & 0xFF]);
                                continue;
                            }
                            actorState[s] = 32;
                            actorFrame[s] = 0x100;
                            continue;
                        }
                        if (fr >> 8 == 4) {
                            if ((fr & 0xFF) < actorAnims[type][4].length) {
                                actorNodes[s].animate(actorAnims[type][4][fr & 0xFF]);
                                // Its knockback moves three steps per frame.
                                if (knockForward4) {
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
                            // The knockback clip leads into clip 12 instead of straight back to
                            // the chase.
                            actorState[s] = 0x400;
                            actorFrame[s] = 0xC00;
                        }
                        continue;
                    }
                    if ((st & 4) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorKind[s];
                        // The clip chosen when the attack started decides which branch runs.
                        switch (fr >> 8) {
                        case 6:
                            if ((fr & 0xFF) < actorAnims[type][6].length) {
                                actorNodes[s].animate(actorAnims[type][6][fr & 0xFF]);
                                if ((fr & 0xFF) == actorAnims[type][6].length / 2 && actorState[0] != 8 && d <= 60
                                        && cy >= py - 32 && cy <= py + 32
                                        && (actorDir[s] == 0 && px >= cx || actorDir[s] == 1 && px <= cx)) {
                                    if ((health[0] -= 100) > 0) {
                                        actorState[0] = 8;
                                        actorFrame[0] = 0x300;
                                        shakeAmount = 8;
                                    } else {
                                        health[0] = -1;
                                        actorState[0] = 2;
                                        actorFrame[0] = 0x500;
                                        shakeAmount = 8;
                                    }
                                    attackFromRight = posX[0] > cx;
                                }
                                continue;
                            }
                            actorState[s] = 32;
                            actorFrame[s] = 0x100;
                            continue;
                        case 7:
                            if ((fr & 0xFF) < actorAnims[type][7].length) {
                                actorNodes[s].animate(actorAnims[type][7][fr & 0xFF]);
                                if ((fr & 0xFF) == actorAnims[type][7].length / 2 && actorState[0] != 8 && d <= 60
                                        && cy >= py - 32 && cy <= py + 32
                                        && (actorDir[s] == 0 && px >= cx || actorDir[s] == 1 && px <= cx)) {
                                    if ((health[0] -= 100) > 0) {
                                        actorState[0] = 8;
                                        actorFrame[0] = 0x300;
                                        shakeAmount = 8;
                                    } else {
                                        health[0] = -1;
                                        actorState[0] = 2;
                                        actorFrame[0] = 0x500;
                                        shakeAmount = 8;
                                    }
                                    attackFromRight = posX[0] > cx;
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
                    // A hero within 70 across sets the notice state 16 with clip 2.
                    if (d <= 70 && cy >= py - 32 && cy <= py + 32) {
                        actorState[s] = 16;
                        actorFrame[s] = 0x200;
                        continue;
                    }
                    // While waiting the idle frame is shown but not advanced.
                    int fr = actorFrame[s];
                    int type = actorKind[s];
                    actorNodes[s].animate(actorAnims[type][0][fr & 0xFF]);
                    continue;
                }
                case 5: {
                    // Kind 5, the boss, patrols with ledge turning and uses the same chase and hit
                    // flow as kind 3.
                    if (actorState[s] == 0) resolveTurn(s); else updateMotion(s);
                    int cx = posX[s], cy = posY[s];
                    int px = posX[0], py = posY[0];
                    int d = cx - px > 0 ? cx - px : px - cx;
                    actorDir[s] = cx < px ? 0 : 1;
                    if (cy >= py - 32 && cy <= py + 32
                            && d < ((actorState[0] & 0x10) == 0 && (actorState[0] & 0x40) == 0 ? 32 : 42)) {
                        playerInRange = true;
                        if ((px <= cx && actorDir[0] == 0 || px >= cx && actorDir[0] == 1)
                                && (actorState[0] & 4) != 0 && actorState[s] != 8 && actorState[s] != 2) {
                            int pk = pickBonus(0);
                            boolean heavy = (pk & 0x100) != 0;
                            int damage = pk & 0xFF;
                            if (damage > 0) {
                                enemyBarTimer = 64;
                                enemyBarSlot = s;
                                if ((health[s] -= damage) <= 0) {
                                    Sound.playEffect(1);
                                    health[s] = -1;
                                    actorState[s] = 2;
                                    actorFrame[s] = 0x500;
                                } else {
                                    actorState[s] = 8;
                                    switch (mode[0]) {
                                    case 0:
                                        actorFrame[s] = 0x300;
                                        break;
                                    case 1:
                                        if (heavy) {
                                            actorFrame[s] = 0x400;
                                            knockForward5 = cx > px;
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
                        playerInRange = false;
                        int fr = ++actorFrame[s];
                        int type = actorKind[s];
                        if (fr >> 8 == 5 && (fr & 0xFF) < actorAnims[type][5].length) {
                            actorNodes[s].animate(actorAnims[type][5][fr & 0xFF]);
                            continue;
                        }
                        releaseActor(s);
                        spawnPrize(cx, cy);
                        // this type's death also sets bossDefeated and a levelTime of 10000, after
                        // the item spawn
                        bossDefeated = true;
                        levelTime = 10000;
                        continue;
                    }
                    if ((st & 0x20) != 0) {
                        // Chases at normal speed and attacks within 35 for 30 damage.
                        moveActor(s, false);
                        if (d <= 35 && cy >= py - 32 && cy <= py + 32) {
                            actorState[s] = 4;
                            actorFrame[s] = 0x600;
                        }
                        continue;
                    }
                    if ((st & 8) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorKind[s];
                        if (fr >> 8 == 3) {
                            if ((fr & 0xFF) < actorAnims[type][3].length) {
                                actorNodes[s].animate(actorAnims[type][3][fr & 0xFF]);
                                continue;
                            }
                            actorState[s] = 32;
                            actorFrame[s] = 0x100;
                            continue;
                        }
                        if (fr >> 8 == 4) {
                            if ((fr & 0xFF) < actorAnims[type][4].length) {
                                actorNodes[s].animate(actorAnims[type][4][fr & 0xFF]);
                                if (knockForward5) {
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
                        int type = actorKind[s];
                        if (fr >> 8 == 6 && (fr & 0xFF) < actorAnims[type][6].length) {
                            actorNodes[s].animate(actorAnims[type][6][fr & 0xFF]);
                            if ((fr & 0xFF) == actorAnims[type][6].length / 2 && actorState[0] != 8 && d <= 35
                                    && cy >= py - 32 && cy <= py + 32
                                    && (actorDir[s] == 0 && px >= cx || actorDir[s] == 1 && px <= cx)) {
                                if ((health[0] -= 30) > 0) {
                                    actorState[0] = 8;
                                    actorFrame[0] = 0x300;
                                    shakeAmount = 8;
                                } else {
                                    health[0] = -1;
                                    actorState[0] = 2;
                                    actorFrame[0] = 0x500;
                                    shakeAmount = 8;
                                }
                                attackFromRight = posX[0] > cx;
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
                    // The idle clip loops from frame 0 while no hero is near.
                    int fr = ++actorFrame[s];
                    int type = actorKind[s];
                    if (fr >> 8 != 0 || (fr & 0xFF) >= actorAnims[type][0].length) {
                        fr = 0;
                        actorFrame[s] = 0;
                    }
                    actorNodes[s].animate(actorAnims[type][0][fr & 0xFF]);
                    continue;
                }
                case 6: {
                    // Kind 6 waits in place like kind 4 and falls normally.
                    updateMotion(s);
                    int cx = posX[s], cy = posY[s];
                    int px = posX[0], py = posY[0];
                    int d = cx - px > 0 ? cx - px : px - cx;
                    actorDir[s] = cx < px ? 0 : 1;
                    if (cy >= py - 32 && cy <= py + 32
                            && d < ((actorState[0] & 0x10) == 0 && (actorState[0] & 0x40) == 0 ? 32 : 42)) {
                        playerInRange = true;
                        if ((px <= cx && actorDir[0] == 0 || px >= cx && actorDir[0] == 1)
                                && (actorState[0] & 4) != 0 && actorState[s] != 8 && actorState[s] != 2) {
                            int pk = pickBonus(0);
                            boolean heavy = (pk & 0x100) != 0;
                            int damage = pk & 0xFF;
                            if (damage > 0) {
                                enemyBarTimer = 64;
                                enemyBarSlot = s;
                                if ((health[s] -= damage) <= 0) {
                                    // Kind 6 has its own death sound.
                                    Sound.playEffect(5);
                                    health[s] = -1;
                                    actorState[s] = 2;
                                    actorFrame[s] = 0x500;
                                } else {
                                    actorState[s] = 8;
                                    switch (mode[0]) {
                                    case 0:
                                        actorFrame[s] = 0x300;
                                        break;
                                    case 1:
                                        if (heavy) {
                                            actorFrame[s] = 0x400;
                                            knockForward6 = cx > px;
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
                        playerInRange = false;
                        int fr = ++actorFrame[s];
                        int type = actorKind[s];
                        if (fr >> 8 == 5 && (fr & 0xFF) < actorAnims[type][5].length) {
                            actorNodes[s].animate(actorAnims[type][5][fr & 0xFF]);
                            continue;
                        }
                        releaseActor(s);
                        spawnPrize(cx, cy);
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
                        int type = actorKind[s];
                        if (fr >> 8 == 3) {
                            if ((fr & 0xFF) < actorAnims[type][3].length) {
                                actorNodes[s].animate(actorAnims[type][3][fr & 0xFF]);
                                continue;
                            }
                            actorState[s] = 32;
                            actorFrame[s] = 0x100;
                            continue;
                        }
                        if (fr >> 8 == 4) {
                            if ((fr & 0xFF) < actorAnims[type][4].length) {
                                actorNodes[s].animate(actorAnims[type][4][fr & 0xFF]);
                                if (knockForward6) {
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
                        int type = actorKind[s];
                        if (fr >> 8 == 6 && (fr & 0xFF) < actorAnims[type][6].length) {
                            actorNodes[s].animate(actorAnims[type][6][fr & 0xFF]);
                            if ((fr & 0xFF) == actorAnims[type][6].length / 2 && actorState[0] != 8 && d <= 35
                                    && cy >= py - 32 && cy <= py + 32
                                    && (actorDir[s] == 0 && px >= cx || actorDir[s] == 1 && px <= cx)) {
                                // Kind 6 deals 20 per landed attack.
                                if ((health[0] -= 20) > 0) {
                                    actorState[0] = 8;
                                    actorFrame[0] = 0x300;
                                    shakeAmount = 8;
                                } else {
                                    health[0] = -1;
                                    actorState[0] = 2;
                                    actorFrame[0] = 0x500;
                                    shakeAmount = 8;
                                }
                                attackFromRight = posX[0] > cx;
                            }
                            continue;
                        }
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        continue;
                    }
                    // The idle frame advances before the notice test, but the new value is dropped
                    // if the chase starts.
                    int fr = ++actorFrame[s];
                    int type = actorKind[s];
                    if (d <= 70 && cy >= py - 32 && cy <= py + 32) {
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        continue;
                    }
                    if (fr >> 8 != 0 || (fr & 0xFF) >= actorAnims[type][0].length) {
                        fr = 0;
                        actorFrame[s] = 0;
                    }
                    actorNodes[s].animate(actorAnims[type][0][fr & 0xFF]);
                    continue;
                }
                case 7: {
                    // A hidden kind-7 actor, state 0, does not fall; the spawn tick still runs one
                    // fall step.
                    if (actorState[s] != 0) updateMotion(s);
                    int cx = posX[s], cy = posY[s];
                    int px = posX[0], py = posY[0];
                    int d = cx - px > 0 ? cx - px : px - cx;
                    actorDir[s] = cx < px ? 0 : 1;
                    if (cy >= py - 32 && cy <= py + 32
                            && d < ((actorState[0] & 0x10) == 0 && (actorState[0] & 0x40) == 0 ? 32 : 42)) {
                        playerInRange = true;
                        if ((px <= cx && actorDir[0] == 0 || px >= cx && actorDir[0] == 1)
                                && (actorState[0] & 4) != 0 && actorState[s] != 8 && actorState[s] != 2) {
                            int pk = pickBonus(0);
                            boolean heavy = (pk & 0x100) != 0;
                            int damage = pk & 0xFF;
                            if (damage > 0) {
                                enemyBarTimer = 64;
                                enemyBarSlot = s;
                                if ((health[s] -= damage) <= 0) {
                                    Sound.playEffect(4);
                                    health[s] = -1;
                                    actorState[s] = 2;
                                    actorFrame[s] = 0x500;
                                } else {
                                    actorState[s] = 8;
                                    switch (mode[0]) {
                                    case 0:
                                        actorFrame[s] = 0x300;
                                        break;
                                    case 1:
                                        if (heavy) {
                                            actorFrame[s] = 0x400;
                                            knockForward7 = cx > px;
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
                    // A new kind-7 actor hides its node and waits in state 0.
                    if ((st & 1) != 0) {
                        actorState[s] = 0;
                        actorNodes[s].setRenderingEnable(false);
                        continue;
                    }
                    if ((st & 2) != 0) {
                        playerInRange = false;
                        int fr = ++actorFrame[s];
                        int type = actorKind[s];
                        if (fr >> 8 == 5 && (fr & 0xFF) < actorAnims[type][5].length) {
                            actorNodes[s].animate(actorAnims[type][5][fr & 0xFF]);
                            continue;
                        }
                        releaseActor(s);
                        spawnPrize(cx, cy);
                        continue;
                    }
                    if ((st & 0x20) != 0) {
                        moveActor(s, false);
                        // Chases and attacks within 25 for 20 damage.
                        if (d <= 25 && cy >= py - 32 && cy <= py + 32) {
                            actorState[s] = 4;
                            actorFrame[s] = 0x600;
                        }
                        continue;
                    }
                    if ((st & 0x10) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorKind[s];
                        if (fr >> 8 == 2 && (fr & 0xFF) < actorAnims[type][2].length) {
                            actorNodes[s].animate(actorAnims[type][2][fr & 0xFF]);
                            continue;
                        }
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        continue;
                    }
                    if ((st & 8) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorKind[s];
                        if (fr >> 8 == 3) {
                            if ((fr & 0xFF) < actorAnims[type][3].length) {
                                actorNodes[s].animate(actorAnims[type][3][fr & 0xFF]);
                                continue;
                            }
                            actorState[s] = 32;
                            actorFrame[s] = 0x100;
                            continue;
                        }
                        if (fr >> 8 == 4) {
                            if ((fr & 0xFF) < actorAnims[type][4].length) {
                                actorNodes[s].animate(actorAnims[type][4][fr & 0xFF]);
                                if (knockForward7) {
                                    stepForward(s, false, false);
                                    continue;
                                }
                                stepBackward(s, false, false);
                                continue;
                            }
                            // After a knockback it replays the notice clip 2, then chases.
                            actorState[s] = 16;
                            actorFrame[s] = 0x200;
                        }
                        continue;
                    }
                    if ((st & 4) != 0) {
                        int fr = ++actorFrame[s];
                        int type = actorKind[s];
                        if (fr >> 8 == 6 && (fr & 0xFF) < actorAnims[type][6].length) {
                            actorNodes[s].animate(actorAnims[type][6][fr & 0xFF]);
                            if ((fr & 0xFF) == actorAnims[type][6].length / 2 && actorState[0] != 8 && d <= 25
                                    && cy >= py - 32 && cy <= py + 32
                                    && (actorDir[s] == 0 && px >= cx || actorDir[s] == 1 && px <= cx)) {
                                if ((health[0] -= 20) > 0) {
                                    actorState[0] = 8;
                                    actorFrame[0] = 0x300;
                                    shakeAmount = 8;
                                } else {
                                    health[0] = -1;
                                    actorState[0] = 2;
                                    actorFrame[0] = 0x500;
                                    shakeAmount = 8;
                                }
                                attackFromRight = posX[0] > cx;
                            }
                            continue;
                        }
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        continue;
                    }
                    // While hidden the frame counter moves but nothing is animated.
                    actorFrame[s]++;
                    // hidden until the player comes near, then it drops in from above
                    if (d <= 70 && cy >= py - 32 && cy <= py + 32) {
                        actorState[s] = 32;
                        actorFrame[s] = 0x100;
                        actorNodes[s].setRenderingEnable(true);
                        // Lifts the actor 60 units so updateMotion drops it back onto the floor
                        // over the next ticks.
                        posY[s] -= 60;
                        actorNodes[s].setTranslation(0.0F, (60 - cy) * WORLD_SCALE, -cx * WORLD_SCALE);
                    }
                    continue;
                }
                default:
                    continue;
                }
            }
        }

        playerInRange = false;
        boolean onItem = false;
        // The hero's tile, compared with each item's tile.
        int tileX0 = posX[0] >> 5, tileY0 = posY[0] >> 4;
        // Draws pickup prompts straight into the canvas during tick(); they sit in the panel below
        // hudBaseY, outside the 3D clip, so the render in drawFrame does not cover them.
        for (int e = spawnerCount - 1; e >= 0; e--) {
            // a timer of 0 marks an empty effect slot; on the tick it counts down to 0 the item
            // goes through spawnSpawnerItem(e, false)
            if (spawnerTimer[e] == 0) continue;
            // Dropped items vanish here; level-placed items re-arm to 512.
            if (--spawnerTimer[e] == 0) {
                spawnSpawnerItem(e, false);
                continue;
            }
            if (spawnerX[e] == tileX0 && spawnerY[e] == tileY0) {
                onItem = true;
                onItemTile = true;
                int info = spawnerPrize[e];
                // Low byte of the packed prize: 0 to 3 potions, 4 to 8 equipment.
                switch (info & 0xFF) {
                case 0: case 1: case 2: case 3: {
                    // Only down pressed alone takes an item, and the bit is cleared so one press
                    // takes one item.
                    if (inputState == 64) {
                        inputState &= ~0x40;
                        actorState[0] |= 0x100;
                        // Stores kind + 1 in the first empty of the nine potion slots; when all
                        // are full nothing is stored, but the pickup clip still starts.
                        for (int c = 0; c < 9; c++) {
                            if (collected[c] == 0) {
                                collected[c] = (byte) ((info & 0xFF) + 1);
                                spawnSpawnerItem(e, true);
                                foundBannerTimer = 32;
                                foundKind = info & 0xFF;
                                break;
                            }
                        }
                        continue;
                    }
                    // the prompt is a black box slotBoxWidth by slotBoxHeight centred on the
                    // panel, with one potionCellWidth-wide cell of potionImage shown through the clip
                    int fx = panelCenterX - (potionCellWidth >> 1), fy = panelCenterY - (potionCellHeight >> 1);
                    int dx = panelCenterX - (slotBoxWidth >> 1), dy = panelCenterY - (slotBoxHeight >> 1);
                    graphics.setColor(0);
                    graphics.setClip(dx, dy, slotBoxWidth, slotBoxHeight);
                    graphics.fillRect(dx, dy, slotBoxWidth, slotBoxHeight);
                    graphics.setClip(fx, fy, potionCellWidth, potionCellHeight);
                    // shifting the strip left by kind * potionCellWidth brings that cell into the clip,
                    // e.g. kind 2 with potionCellWidth 16 draws 32 units left
                    graphics.drawImage(potionImage, fx - (info & 0xFF) * potionCellWidth, fy, 0);
                    continue;
                }
                case 4: case 5: case 6: case 7: case 8: {
                    // Taking equipment also starts the pickup clip and the found title.
                    if (inputState == 64) {
                        inputState &= ~0x40;
                        actorState[0] |= 0x100;
                        foundBannerTimer = 32;
                        foundKind = info & 0xFF;
                        // the picked item swaps places with the one already carried in its slot
                        switch (info & 0xFF) {
                        case 4: case 5:
                            // weaponType 0 means no weapon carried, so the floor item is removed
                            // instead of swapped.
                            if (weaponType != 0) {
                                // the carried item is written back in the same packing, low byte
                                // kind and bits 8 to 15 and 16 to 23 its fields, with a fresh
                                // 512-tick timer; weaponType holds kind - 3, so weaponType 2 comes back as
                                // kind 5
                                spawnerPrize[e] = (weaponType + 4 - 1) | (weaponLevel << 8) | (weaponDamage << 16);
                                spawnerTimer[e] = 512;
                            } else spawnSpawnerItem(e, true);
                            // The new item's level and amount come from bits 8 to 15 and 16 and up
                            // of the packed prize.
                            weaponLevel = (info >> 8) & 0xFF;
                            weaponType = (info & 0xFF) - 4 + 1;
                            weaponDamage = (info >> 16) & 0xFF;
                            continue;
                        case 6:
                            if (helmetType != 0) {
                                // helmetType - 1 restores the level field when the carried helmet
                                // goes back on the floor.
                                spawnerPrize[e] = 6 | ((helmetType - 1) << 8) | (helmetEnergy << 16);
                                spawnerTimer[e] = 512;
                            } else spawnSpawnerItem(e, true);
                            // helmetType, armorType and gearType hold field + 1 so that 0 can mean
                            // nothing carried; the - 1 on write-back restores the field, e.g.
                            // field 0 is carried as 1
                            helmetType = ((info >> 8) & 0xFF) + 1;
                            helmetEnergy = (info >> 16) & 0xFF;
                            continue;
                        case 7:
                            if (armorType != 0) {
                                spawnerPrize[e] = 7 | ((armorType - 1) << 8) | (armorEnergy << 16);
                                spawnerTimer[e] = 512;
                            } else spawnSpawnerItem(e, true);
                            armorType = ((info >> 8) & 0xFF) + 1;
                            armorEnergy = (info >> 16) & 0xFF;
                            continue;
                        case 8:
                            if (gearType != 0) {
                                spawnerPrize[e] = 8 | ((gearType - 1) << 8) | (gearAmount << 16);
                                spawnerTimer[e] = 512;
                            } else spawnSpawnerItem(e, true);
                            gearType = ((info >> 8) & 0xFF) + 1;
                            gearAmount = (info >> 16) & 0xFF;
                            continue;
                        default:
                            continue;
                        }
                    }
                    // The equipment prompt is hidden while the pickup clip runs.
                    if ((actorState[0] & 0x100) == 0) {
                        int fx = panelCenterX - (hudCellWidth >> 1), fy = panelCenterY - (hudCellHeight >> 1);
                        int dx = panelCenterX - (slotBoxWidth >> 1), dy = panelCenterY - (slotBoxHeight >> 1);
                        graphics.setColor(0);
                        graphics.setClip(dx, dy, slotBoxWidth, slotBoxHeight);
                        graphics.fillRect(dx, dy, slotBoxWidth, slotBoxHeight);
                        graphics.setClip(fx, fy, hudCellWidth, hudCellHeight);
                        // Column by the item's level and row by kind - 4, matching the rows
                        // drawOverlay uses for each slot.
                        graphics.drawImage(hudSheet, fx - ((info >> 8) & 0xFF) * hudCellWidth,
                                fy - ((info & 0xFF) - 4) * hudCellHeight, 0);
                        GameApp.setFont(2);
                        // The item's amount is printed right of the prompt box.
                        GameApp.drawString(new StringBuffer("=").append((info >> 16) & 0xFF).toString(),
                                panelCenterX + textOffsetX, dy, graphics);
                    }
                    continue;
                }
                default:
                    continue;
                }
            }
        }
        // Leaving every item tile repaints the panel once to clear the prompt.
        if (!onItem && onItemTile) {
            onItemTile = false;
            dirtyFlag = true;
        }

        // Bonus timers and potion keys run after the actors, followed by platforms, portals and
        // traps.
        updateBonusTimers();
        updateMovLines();
        carryOnMovLines(0);
        checkPortals();
        updateTraps();
    }

    /**
     * Draws one frame: the menu screens with their input while inMenu is set, otherwise the 3D
     * world followed by the HUD, texts, game over choices and the pause list.
     */
    private static void drawFrame() {
        if (inMenu) {
            // A null menuImage1 means the menu is being entered, so the one-time menu set-up runs
            // here.
            if (menuImage1 == null) {
                // Reaching the menu after the boss died reloads level 0 and saves it, so the next
                // continue starts a new run.
                if (bossDefeated) {
                    loadLevel(0, 0, 0, 0);
                    saveGame(0);
                    currentMenu = 0;
                }
                // Checked on each menu entry, since a save may have been written during play.
                noSavedLevel = GameApp.getRecord("level") == null;
                // Frame 1 of the skip icon shows in the menu.
                skipIconFrame = 1;
                System.gc();
                try {
                    System.gc();
                    Thread.sleep(50L);
                    menuImage1 = Image.createImage("/menu.png");
                    try {
                        System.gc();
                        menuImage2 = Image.createImage("/menu2.png");
                        System.gc();
                        menuImage3 = Image.createImage("/menu3.png");
                        System.gc();
                        menuImage4 = Image.createImage("/menu4.png");
                    } catch (Exception ex) {
                    }
                    // menuX, menuY and menuLineGap are scaled in place, so this block must run
                    // only once. A second pass would scale them again.
                    if (!menuLayoutScaled) {
                        // layout was designed for a 176x208 screen
                        float scaleX = (float) screenWidth / BASE_WIDTH;
                        float scaleY = (float) screenHeight / 208;
                        menuX = (int) (menuX * scaleX);
                        menuY = (int) (menuY * scaleY);
                        menuLineGap = (int) (menuLineGap * (scaleY + (0.0F >= 0.5F ? 1 : 0)));
                        try {
                            System.gc();
                            Image bar = Image.createImage("/menu.bar.png");
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.drawImage(bar, 0, screenHeight - bar.getHeight(), 0);
                        } catch (Exception ex) {
                        }
                    }
                    menuLayoutScaled = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                clearInput();
                if (!Sound.isPlaying()) {
                    Sound.play("menu");
                }
            }
            // The four background images are stacked from the top.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(menuImage1, 0, 0, 0);
            if (menuImage2 != null) {
                int y = menuImage1.getHeight();
                graphics.drawImage(menuImage2, 0, y, 0);
                y += menuImage2.getHeight();
                graphics.drawImage(menuImage3, 0, y, 0);
                graphics.drawImage(menuImage4, 0, y + menuImage3.getHeight(), 0);
            }
            int index = 0;
            GameApp.setFont(GameApp.normalFont);
            int step = menuLineGap + GameApp.fontActiveSpace;
            switch (currentMenu) {
                case 0: {
                    // Each menu reads input before drawing, so a choice shows on the same frame.
                    switch (inputState) {
                        case 2:
                            clearInput();
                            if (--menuCursor < 0) {
                                menuCursor = menuItems.length - 1;
                            }
                            break;
                        case 64:
                            clearInput();
                            if (++menuCursor >= menuItems.length) {
                                menuCursor = 0;
                            }
                            break;
                        case 256:
                            clearInput();
                            // Cursor 0 highlights the top line, menuItems[length - 1]; the entries
                            // lead to play, settings, help, about and exit.
                            switch (menuCursor) {
                                case 0:
                                    currentMenu = 3;
                                    break;
                                case 1:
                                    currentMenu = 5;
                                    break;
                                case 2:
                                    currentMenu = 4;
                                    break;
                                case 3:
                                    currentMenu = 2;
                                    break;
                                case 4:
                                    currentMenu = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 16777216:
                            clearInput();
                            currentMenu = 1;
                            break;
                        default:
                            break;
                    }
                    int line = menuItems.length;
                    // Starts half the lines above menuY so the list is centred on it.
                    int y = menuY - (line >> 1) * step;
                    while (--line >= 0) {
                        GameApp.setFont(index++ == menuCursor ? GameApp.highlightFont : GameApp.normalFont);
                        GameApp.drawGlyphs(menuItems[line], menuX, y, graphics);
                        y += step;
                    }
                    break;
                }
                case 1: {
                    switch (inputState) {
                        case 2:
                        case 64:
                            clearInput();
                            // Two choices, so up and down both flip the cursor.
                            exitCursor = exitCursor + 1 & 1;
                            break;
                        case 256:
                            clearInput();
                            // Cursor 0 returns to the main menu; cursor 1 clears running, which
                            // ends the loop in run().
                            switch (exitCursor) {
                                case 0:
                                    currentMenu = 0;
                                    break;
                                case 1:
                                    running = false;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 16777216:
                            clearInput();
                            currentMenu = 0;
                            break;
                        default:
                            break;
                    }
                    int line = exitLabels.length;
                    int y = menuY - (line >> 1) * step;
                    // the first lines are the question, the last two are the choices
                    int item = -3;
                    while (--line >= 0) {
                        GameApp.setFont(item++ == exitCursor ? GameApp.highlightFont : GameApp.normalFont);
                        GameApp.drawGlyphs(exitLabels[line], menuX, y, graphics);
                        y += step;
                    }
                    break;
                }
                case 2: {
                    // Fire or the back key leaves the about text.
                    if (inputState == 256 || inputState == 16777216) {
                        clearInput();
                        currentMenu = 0;
                    }
                    GameApp.setFont(GameApp.normalFont);
                    int line = aboutLabels.length;
                    int y = menuY - (line >> 1) * step;
                    while (--line >= 0) {
                        GameApp.drawGlyphs(aboutLabels[line], menuX, y, graphics);
                        y += step;
                    }
                    break;
                }
                case 3: {
                    int line = continueLabels.length;
                    // without a saved level the first entry is hidden
                    if (noSavedLevel) {
                        line--;
                    }
                    int y = menuY - (line >> 1) * step;
                    while (--line >= 0) {
                        GameApp.setFont(index++ == playCursor ? GameApp.highlightFont : GameApp.normalFont);
                        GameApp.drawGlyphs(continueLabels[line], menuX, y, graphics);
                        y += step;
                    }
                    switch (inputState) {
                        case 2:
                            clearInput();
                            if (--playCursor < 0) {
                                playCursor = continueLabels.length - 1;
                                if (noSavedLevel) {
                                    playCursor--;
                                }
                            }
                            break;
                        case 64: {
                            clearInput();
                            // The hidden entry shrinks the cycle, so the cursor never lands on it.
                            int entries = noSavedLevel ? continueLabels.length - 1 : continueLabels.length;
                            playCursor = (playCursor + 1) % entries;
                            break;
                        }
                        case 256:
                            clearInput();
                            // Adding 1 without a saved level keeps the case numbers the same: 0
                            // continue, 1 new game, 2 back.
                            switch (noSavedLevel ? playCursor + 1 : playCursor) {
                                case 0:
                                    System.gc();
                                    // A living player means a game is already in progress, so play
                                    // resumes where it was. currentMenu is reset so the next visit
                                    // to the menu opens on the main list.
                                    if (health[0] > 0) {
                                        currentMenu = 0;
                                    } else {
                                        // No living hero: rebuilds the level from the save, or
                                        // starts the intro when no save exists.
                                        loadGame();
                                        // If loadGame flagged a new game, the screen stays in
                                        // the menu this frame, and updateScene runs from the game
                                        // branch later.
                                        if (cutscene) {
                                            break;
                                        }
                                    }
                                    inMenu = false;
                                    gameOverTicks = 0;
                                    dirtyFlag = true;
                                    frameCount = tickCount;
                                    // Restores the in-game viewport after the menu.
                                    resetView();
                                    break;
                                case 1:
                                    System.gc();
                                    // New game: updateScene releases the old scene and starts the
                                    // intro.
                                    updateScene();
                                    break;
                                case 2:
                                    clearInput();
                                    currentMenu = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 16777216:
                            clearInput();
                            currentMenu = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 4: {
                    switch (inputState) {
                        case 2:
                            clearInput();
                            if (scrollIndex > 0) {
                                scrollIndex--;
                            }
                            break;
                        case 64:
                            clearInput();
                            // Scrolling stops when six lines remain, so helpLabels needs at least
                            // six lines.
                            if (scrollIndex < helpLabels.length - 6) {
                                scrollIndex++;
                            }
                            break;
                        case 256:
                            clearInput();
                            currentMenu = 0;
                            break;
                        case 16777216:
                            clearInput();
                            currentMenu = 0;
                            break;
                        default:
                            break;
                    }
                    GameApp.setFont(GameApp.normalFont);
                    // six lines are visible at a time
                    int line = 6;
                    int y = menuY - step * 3;
                    // With scrollIndex 0 the top line is the last entry; scrolling down moves
                    // toward entry 0.
                    int first = helpLabels.length - scrollIndex - 6;
                    while (--line >= 0) {
                        GameApp.drawGlyphs(helpLabels[first + line], menuX, y, graphics);
                        y += step;
                    }
                    break;
                }
                case 5: {
                    switch (inputState) {
                        case 2:
                            clearInput();
                            // Selectable rows sit at even indices 0, 2 and 4, and the odd rows
                            // hold slider and value lines. optionItems must have an even length.
                            if ((settingsCursor -= 2) < 0) {
                                settingsCursor = optionItems.length - 2;
                            }
                            break;
                        case 4:
                            clearInput();
                            switch (settingsCursor) {
                                case 0:
                                    // Left, right and fire on the first row toggle music between
                                    // off and volume 3.
                                    Sound.volume = Sound.volume == 0 ? 3 : 0;
                                    if (Sound.volume != 0) {
                                        Sound.play("menu");
                                    } else {
                                        Sound.stop();
                                    }
                                    break;
                                case 2:
                                    if (viewSize > 0) {
                                        viewSize--;
                                    }
                                    break;
                                case 4:
                                    if (sfxVolume > 0) {
                                        sfxVolume--;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 32:
                            clearInput();
                            switch (settingsCursor) {
                                case 0:
                                    Sound.volume = Sound.volume == 0 ? 3 : 0;
                                    if (Sound.volume != 0) {
                                        Sound.play("menu");
                                    } else {
                                        Sound.stop();
                                    }
                                    break;
                                case 2:
                                    if (viewSize < 5) {
                                        viewSize++;
                                    }
                                    break;
                                case 4:
                                    if (sfxVolume < 5) {
                                        sfxVolume++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 64:
                            clearInput();
                            if ((settingsCursor += 2) >= optionItems.length) {
                                settingsCursor = 0;
                            }
                            break;
                        case 256:
                            clearInput();
                            if (settingsCursor == 0) {
                                Sound.volume = Sound.volume == 0 ? 3 : 0;
                                if (Sound.volume != 0) {
                                    Sound.play("menu");
                                } else {
                                    Sound.stop();
                                }
                            }
                            break;
                        case 16777216:
                            clearInput();
                            currentMenu = 0;
                            // Leaving settings saves both sliders and the music flag.
                            GameApp.putRecord("settings", new byte[]{(byte) viewSize, (byte) sfxVolume});
                            GameApp.putRecord("sound", new byte[]{(byte) (Sound.volume != 0 ? 3 : 0)});
                            GameApp.saveRecords();
                            break;
                        default:
                            break;
                    }
                    graphics.setColor(16777215);
                    // The sliders sit under the second and fourth rows, one step apart from the
                    // rows above.
                    int sliderY = menuY + (GameApp.fontActiveSpace >> 1);
                    graphics.drawLine(menuX - 20, sliderY, menuX + 20, sliderY);
                    // The 3-wide marker runs from menuX - 16 at 0 to menuX + 14 at 5 along the
                    // 40-unit line.
                    graphics.drawRect(menuX - 16 + 30 * viewSize / 5, sliderY - 2, 3, 4);
                    int lowerY = sliderY + (step << 1);
                    graphics.drawLine(menuX - 20, lowerY, menuX + 20, lowerY);
                    graphics.drawRect(menuX - 16 + 30 * sfxVolume / 5, lowerY - 2, 3, 4);
                    int line = optionItems.length;
                    int y = menuY - (line >> 1) * step;
                    while (--line >= 0) {
                        GameApp.setFont(index++ == settingsCursor ? GameApp.highlightFont : GameApp.normalFont);
                        GameApp.drawGlyphs(optionItems[line], menuX, y, graphics);
                        y += step;
                    }
                    GameApp.setFont(2);
                    // After the loop y is one step past the last row, so y - 5 steps is the second
                    // row, right under the music entry.
                    GameApp.drawGlyphs(onLabels[Sound.volume != 0 ? 1 : 0], menuX, y - step * 5, graphics);
                    break;
                }
                default:
                    break;
            }
            // The panel is drawn in the menu too, but only when dirtyFlag is set.
            drawOverlay();
            return;
        }
        int shakeX = 0;
        int shakeY = 0;
        if (shakeAmount != 0) {
            // The modulus uses shakeAmount before the decrement, so offsets stay below the size in
            // use this frame.
            graphics.translate(shakeX = GameApp.nextRandom() % shakeAmount, shakeY = GameApp.nextRandom() % shakeAmount--);
        }
        if (render3d) {
            // The clip also loses the shake size at its bottom edge.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight - shakeAmount);
            graphics3D.bindTarget(graphics);
            graphics3D.render(world);
            graphics3D.releaseTarget();
        }
        // Undoes the shake offset so the HUD is drawn in place.
        graphics.translate(-shakeX, -shakeY);
        // During the intro updateScene draws everything else.
        if (cutscene) {
            updateScene();
            return;
        }
        // attach only what lies near the camera
        int centerX = -camX;
        // The window centre sits 48 units above the point the camera tracks.
        int centerY = -camY - 48;
        int actor = activeCount;
        // Stops before slot 0, whose node createHero adds to the World for good.
        while (--actor > 0) {
            if (health[actor] > 0) {
                int dx = posX[actor] - centerX;
                int dy = posY[actor] - centerY;
                // Attaches nodes within 352 units across, 11 tiles, and 176 up or down, 11 rows,
                // and detaches the rest, so far actors are not rendered.
                if ((dx < 0 ? -dx : dx) < 352 && (dy < 0 ? -dy : dy) < 176) {
                    if (attached[actor] == 0) {
                        attached[actor] = 1;
                        world.addChild(actorNodes[actor]);
                    }
                    continue;
                }
                if (attached[actor] != 0) {
                    attached[actor] = 0;
                    world.removeChild(actorNodes[actor]);
                }
            }
        }
        int scenery = objectNodes.length;
        while (--scenery >= 0) {
            int dx = objectX[scenery] - centerX;
            int dy = objectY[scenery] - centerY;
            if ((dx < 0 ? -dx : dx) < 352 && (dy < 0 ? -dy : dy) < 176) {
                if (objectAttached[scenery] == 0) {
                    objectAttached[scenery] = 1;
                    world.addChild(objectNodes[scenery]);
                }
                continue;
            }
            if (objectAttached[scenery] != 0) {
                objectAttached[scenery] = 0;
                world.removeChild(objectNodes[scenery]);
            }
        }
        if (health[0] <= 0) {
            // For the first 33 frames after death input is thrown away, so a held key cannot
            // choose at once.
            if (gameOverTicks++ > 32) {
                switch (inputState) {
                    case 2:
                    case 64:
                        clearInput();
                        Sound.playEffect(0);
                        // Two choices: cursor 0 retries from the save, cursor 1 returns to the
                        // menu.
                        gameOverCursor = (gameOverCursor + 1) & 1;
                        break;
                    case 256:
                        clearInput();
                        Sound.playEffect(0);
                        gameOverTicks = 0;
                        switch (gameOverCursor) {
                            case 0:
                                loadGame();
                                break;
                            case 1:
                                inMenu = true;
                                currentMenu = 0;
                                GameApp.saveRecords();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // Drawn from the last entry down, starting 16 units from the top.
                int line = gameOverItems.length;
                int y = 16;
                int item = 0;
                while (--line >= 0) {
                    GameApp.setFont(item++ == gameOverCursor ? GameApp.highlightFont : GameApp.normalFont);
                    GameApp.drawGlyphs(gameOverItems[line], screenWidth >> 1, y, graphics);
                    y += GameApp.fontActiveSpace;
                }
            } else {
                clearInput();
            }
        } else {
            // While alive the camera's alignment follows the hero's node.
            camera.align(actorNodes[0]);
        }
        drawOverlay();
        // Active bonus icons pack from the left under the health bar.
        int x = barX;
        // iconImage holds three icons side by side. Each one is drawn shifted left by its index
        // times timerIconWidth, and a clip one icon wide shows only that icon. Absent icons take no
        // space.
        if (shieldTimer != 0) {
            graphics.setClip(x, 0, timerIconWidth, screenHeight);
            graphics.drawImage(iconImage, x, effectsY, 0);
            x += timerIconWidth;
        }
        if (energyBoostTimer != 0) {
            graphics.setClip(x, 0, timerIconWidth, screenHeight);
            graphics.drawImage(iconImage, x - timerIconWidth, effectsY, 0);
            x += timerIconWidth;
        }
        if (fireSpeedTimer != 0) {
            graphics.setClip(x, 0, timerIconWidth, screenHeight);
            graphics.drawImage(iconImage, x - (timerIconWidth << 1), effectsY, 0);
        }
        if (currentLevel == 0) {
            GameApp.setFont(GameApp.normalFont);
            // Steps back one label every 48 ticks since play began and stays on entry 0.
            int line = introLabels.length - 1 - (tickCount - frameCount) / 48;
            GameApp.drawGlyphs(introLabels[line < 0 ? 0 : line], screenWidth >> 1, hudBaseY - GameApp.fontActiveSpace - 8, graphics);
        }
        if (currentLevel == 1) {
            // Map cells are 32 units wide and 16 tall; a posX of 560 gives cell 17.
            int cellX = posX[0] >> 5;
            int cellY = posY[0] >> 4;
            // Each text starts when the hero first stands on its tile and then counts on; nothing
            // here resets the counter, so the sequence runs once.
            if (cellX == 17 && cellY == 33 || tipTicks != 0) {
                int line = tipMax - (tipTicks++ >> 5);
                if (line >= 0) {
                    GameApp.setFont(GameApp.normalFont);
                    GameApp.drawGlyphs(tipTexts[line], screenWidth >> 1, hudBaseY - GameApp.fontActiveSpace - 8, graphics);
                }
            }
            if (cellX == 23 && cellY == 57 || comboTicks != 0) {
                int line = comboMax - (comboTicks++ >> 5);
                if (line >= 0) {
                    GameApp.setFont(GameApp.normalFont);
                    GameApp.drawGlyphs(comboTexts[line], screenWidth >> 1, hudBaseY - GameApp.fontActiveSpace - 8, graphics);
                }
            }
            if (cellX == 30 && cellY == 57 || prizeTicks != 0) {
                int line = prizeMax - (prizeTicks++ >> 5);
                if (line >= 0) {
                    GameApp.setFont(GameApp.normalFont);
                    GameApp.drawGlyphs(prizeTexts[line], screenWidth >> 1, hudBaseY - GameApp.fontActiveSpace - 8, graphics);
                }
            }
        }
        if (currentLevel == 30) {
            // waves of enemies spawned at random positions
            if (++levelTime > 100 && levelTime < 300 && (levelTime & 0x1f) == 0) {
                // Spawn x is (13 + random 0 to 31) << 5, from 416 to 1408; multiples of 32 between
                // 100 and 300 give six kind-6 spawns, at 128 up to 288.
                actorState[createHero(13 + (GameApp.nextRandom() & 0x1f) << 5, 160, 6)] = 32;
            }
            // Six kind-1 spawns from 512 to 672, four kind-3 from 928 to 1024, and two kind-4 at
            // 1216 and 1248.
            if (levelTime > 500 && levelTime < 700 && (levelTime & 0x1f) == 0) {
                actorState[createHero(13 + (GameApp.nextRandom() & 0x1f) << 5, 160, 1)] = 32;
            }
            if (levelTime > 900 && levelTime < 1050 && (levelTime & 0x1f) == 0) {
                actorState[createHero(13 + (GameApp.nextRandom() & 0x1f) << 5, 160, 3)] = 32;
            }
            if (levelTime > 1200 && levelTime < 1265 && (levelTime & 0x1f) == 0) {
                actorState[createHero(13 + (GameApp.nextRandom() & 0x1f) << 5, 160, 4)] = 32;
            }
            // Setting state 32 at once skips each kind's spawn handling, so these actors chase
            // straight away.
            if (levelTime == 1500) {
                bossIndex = createHero(896, 160, 5);
                actorState[bossIndex] = 32;
            }
            // When nothing spawns this frame, dead slots are trimmed from the end, so activeCount
            // reaches 1 once only the player is left.
            if (levelTime > 1500 && (levelTime & 0x3f) == 0 && !bossDefeated) {
                // Kind-7 reinforcements every 64 ticks until the boss dies.
                actorState[createHero(13 + (GameApp.nextRandom() & 0x1f) << 5, 160, 7)] = 32;
            } else {
                while (health[activeCount - 1] == 0) {
                    activeCount--;
                }
            }
            // hold at the end of a wave until only the player is left
            if ((levelTime == 300 || levelTime == 700 || levelTime == 1050 || levelTime == 1265) && activeCount != 1) {
                levelTime--;
            }
            if (bossDefeated) {
                // endTime counts frames since levelTime passed 10000, less one after the decrement
                // below.
                int endTime = levelTime - 10000;
                // On the first ending frame every other live actor is switched to its death clip.
                if (--endTime == 0) {
                    int other = MAX_ACTORS;
                    while (--other > 0) {
                        if (health[other] != 0) {
                            actorState[other] = 2;
                        }
                    }
                }
                // For 160 frames the camera pulls back fast and the shake grows up to 16.
                if (endTime < 160) {
                    if (camDistance < 96) {
                        camDistance += (96 - camDistance) >> 2;
                    }
                    // e.g. endTime 10 shakes by 10, anything from 16 on by 16.
                    shakeAmount = endTime < 16 ? endTime : 16;
                }
                if (endTime > 200) {
                    controlsEnabled = false;
                    GameApp.setFont(GameApp.normalFont);
                    int lineHeight = GameApp.fontActiveSpace;
                    // Credits start one line below hudBaseY and rise 2 units per frame.
                    int y = hudBaseY + lineHeight - (endTime - 200 << 1);
                    int line = congMax;
                    while (--line >= 0) {
                        // Lines outside the band above hudBaseY are skipped, and the rest are
                        // clipped to it.
                        if ((y += lineHeight) >= -lineHeight && y <= hudBaseY + lineHeight) {
                            GameApp.drawGlyphsClipped(congTexts[line], screenWidth >> 1, y, graphics, 0, 0, screenWidth, hudBaseY);
                        }
                    }
                    // When the last line passes mid-view, levelTime is held so endTime stops and
                    // the text stays in place.
                    if (y < hudBaseY >> 1) {
                        levelTime--;
                    }
                }
                // translate adds to the node's position, so each frame moves it down by endTime
                // and the fall speeds up; each earlier object starts 16 frames after the one
                // before, e.g. at endTime 40 the last object moves 40, the next 24, then 8.
                int group = objectNodes.length;
                while (--group >= 0) {
                    if (endTime > 0) {
                        objectNodes[group].translate(0.0F, -endTime * WORLD_SCALE, 0.0F);
                    }
                    endTime -= 16;
                }
            }
            // The level-30 text ticker runs every frame from level start.
            int line = endMax - (endTicks++ >> 5);
            if (line >= 0) {
                GameApp.setFont(GameApp.normalFont);
                GameApp.drawGlyphs(endTexts[line], screenWidth >> 1, hudBaseY - GameApp.fontActiveSpace - 8, graphics);
            }
        }
        if (foundBannerTimer > 0) {
            GameApp.setFont(3);
            // Titles are read from the end, assuming nine titles; foundKind 0 shows entry 8.
            GameApp.drawGlyphs(foundTexts[9 - foundKind - 1], screenWidth >> 1, 16, graphics);
            foundBannerTimer--;
        }
        if (inventoryOpen) {
            GameApp.setFont(3);
            int labelX = equipSlotX[0] - textOffsetX;
            // Amounts start three glyph widths right of the slot label.
            int valueX = labelX + GameApp.fontActiveAdvance * 3;
            int y = hudBaseY;
            // The nine slots are labelled 1 to 9 and listed upward from hudBaseY, with empty
            // slots skipped.
            int slot = 9;
            while (--slot >= 0) {
                byte amount = collected[slot];
                if (amount != 0) {
                    y -= GameApp.fontActiveSpace + 1;
                    GameApp.drawString((slot + 1) + ":", labelX, y, graphics);
                    // Amounts 1 to 4 map to potionNames entries 3 down to 0.
                    GameApp.drawGlyphsAdvance(potionNames[4 - amount], valueX, y, graphics);
                }
            }
        }
        // The pause list draws over the frozen game; tick() does nothing while paused.
        if (paused) {
            skipIconFrame = 1;
            // The second pause entry always shows the current music state.
            ingameLabels[1] = soundLabels[Sound.volume != 0 ? 1 : 0];
            controlsEnabled = false;
            boolean select = false;
            switch (inputState) {
                case 2:
                    clearInput();
                    Sound.playEffect(0);
                    // Up and down cycle through the entries with a click sound.
                    if (--pauseCursor < 0) {
                        pauseCursor = ingameLabels.length - 1;
                    }
                    break;
                case 4:
                case 32:
                    // left and right only toggle the sound entry
                    select = pauseCursor == 1;
                    break;
                case 64:
                    clearInput();
                    Sound.playEffect(0);
                    pauseCursor = (pauseCursor + 1) % ingameLabels.length;
                    break;
                case 256:
                    select = true;
                    break;
                // The back key resumes at once, with controls back on except on level 0.
                case 16777216:
                    clearInput();
                    controlsEnabled = currentLevel != 0;
                    paused = false;
                    skipIconFrame = 0;
                    break;
                default:
                    break;
            }
            if (select) {
                clearInput();
                paused = false;
                controlsEnabled = currentLevel != 0;
                Sound.playEffect(0);
                switch (pauseCursor) {
                    // Toggling music keeps the game paused.
                    case 1:
                        Sound.volume = Sound.volume == 0 ? 3 : 0;
                        paused = true;
                        controlsEnabled = false;
                        break;
                    // Saves, frees the level and returns to the main menu.
                    case 2:
                        saveGame(currentLevel);
                        releaseResources();
                        inMenu = true;
                        currentMenu = 0;
                        break;
                    // The first entry resumes play.
                    default:
                        skipIconFrame = 0;
                        break;
                }
            }
            // Drawn from the last entry down, starting 16 units from the top.
            int line = ingameLabels.length;
            int y = 16;
            int item = 0;
            while (--line >= 0) {
                GameApp.setFont(item++ == pauseCursor ? GameApp.highlightFont : GameApp.normalFont);
                GameApp.drawGlyphs(ingameLabels[line], screenWidth >> 1, y, graphics);
                y += GameApp.fontActiveSpace + 1;
            }
        }
    }

    private static void drawOverlay() {
        // The bottom panel is drawn only on request, so it is not redrawn every frame.
        if (dirtyFlag) {
            dirtyFlag = false;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            // Black box of the pickup prompt.
            graphics.fillRect(panelCenterX - (slotBoxWidth >> 1), panelCenterY - (slotBoxHeight >> 1), slotBoxWidth, slotBoxHeight);

            // Clears all nine potion slots, then draws cell value - 1 of the potion strip for each
            // filled one.
            int kind = 9;
            while (--kind >= 0) {
                int dx = potionSlotX[kind] - (potionCellWidth >> 1);
                int dy = potionSlotY[kind] - (potionCellHeight >> 1);
                graphics.setClip(dx, dy, potionCellWidth, potionCellHeight);
                graphics.fillRect(dx, dy, potionCellWidth, potionCellHeight);
                byte v;
                if ((v = collected[kind]) != 0) {
                    graphics.drawImage(potionImage, dx - (v - 1) * potionCellWidth, dy, 0);
                }
            }

            // Equipment icons share one row centred on panelCenterY.
            int iconY = panelCenterY - (hudCellHeight >> 1);
            int cy = panelCenterY - (slotBoxHeight >> 1);
            // Weapon in box 1, helmet in box 2, armor in box 0 and gear in box 3, each with its
            // value printed to the right.
            if (weaponType != 0) {
                int centerX = equipSlotX[1];
                int iconX = centerX - (hudCellWidth >> 1);
                int idx = centerX - (slotBoxWidth >> 1);
                graphics.setClip(idx, cy, slotBoxWidth, slotBoxHeight);
                graphics.fillRect(idx, cy, slotBoxWidth, slotBoxHeight);
                graphics.setClip(iconX, iconY, hudCellWidth, hudCellHeight);
                // The HUD sheet has one column per level and one row per item. The weapon row is
                // weaponType-1, and the other items use fixed rows 2, 3 and 4.
                graphics.drawImage(hudSheet, iconX - weaponLevel * hudCellWidth, iconY - (weaponType - 1) * hudCellHeight, 0);
                GameApp.setFont(2);
                GameApp.drawString(new StringBuffer("=").append(weaponDamage).toString(), centerX + textOffsetX, footerY, graphics);
            }
            if (helmetType != 0) {
                int centerX = equipSlotX[2];
                int iconX = centerX - (hudCellWidth >> 1);
                int idx = centerX - (slotBoxWidth >> 1);
                graphics.setClip(idx, cy, slotBoxWidth, slotBoxHeight);
                graphics.fillRect(idx, cy, slotBoxWidth, slotBoxHeight);
                graphics.setClip(iconX, iconY, hudCellWidth, hudCellHeight);
                // Helmet column is helmetType - 1, its level, on row 2.
                graphics.drawImage(hudSheet, iconX - (helmetType - 1) * hudCellWidth, iconY - 2 * hudCellHeight, 0);
                GameApp.setFont(2);
                GameApp.drawString(new StringBuffer("=").append(helmetEnergy).toString(), centerX + textOffsetX, footerY, graphics);
            }
            if (armorType != 0) {
                int centerX = equipSlotX[0];
                int iconX = centerX - (hudCellWidth >> 1);
                int idx = centerX - (slotBoxWidth >> 1);
                graphics.setClip(idx, cy, slotBoxWidth, slotBoxHeight);
                graphics.fillRect(idx, cy, slotBoxWidth, slotBoxHeight);
                graphics.setClip(iconX, iconY, hudCellWidth, hudCellHeight);
                // Armor uses row 3, gear row 4.
                graphics.drawImage(hudSheet, iconX - (armorType - 1) * hudCellWidth, iconY - 3 * hudCellHeight, 0);
                GameApp.setFont(2);
                GameApp.drawString(new StringBuffer("=").append(armorEnergy).toString(), centerX + textOffsetX, footerY, graphics);
            }
            if (gearType != 0) {
                int centerX = equipSlotX[3];
                int iconX = centerX - (hudCellWidth >> 1);
                int idx = centerX - (slotBoxWidth >> 1);
                graphics.setClip(idx, cy, slotBoxWidth, slotBoxHeight);
                graphics.fillRect(idx, cy, slotBoxWidth, slotBoxHeight);
                graphics.setClip(iconX, iconY, hudCellWidth, hudCellHeight);
                graphics.drawImage(hudSheet, iconX - (gearType - 1) * hudCellWidth, iconY - 4 * hudCellHeight, 0);
                GameApp.setFont(2);
                GameApp.drawString(new StringBuffer("=").append(gearAmount).toString(), centerX + textOffsetX, footerY, graphics);
            }
        }

        if (!inMenu) {
            // Barre de vie du joueur
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Hero bar, redrawn every frame over the 3D view.
            graphics.drawImage(barBgImage, 4, 8, 0);
            // Fill width is barFullWidth * health / max: 60 wide at 150 of 300 shows 30.
            graphics.setClip(barX, barY, barFullWidth * health[PLAYER_SLOT] / maxHealth[0], barHeight);
            graphics.drawImage(barImage, barX, barY, 0);
            // Barre de vie de l'adversaire, qui remonte hors de l'écran à la fin du délai
            if (--enemyBarTimer > -(barHeight << 2)) {
                // While the timer is positive the enemy bar stays in place; afterwards the
                // negative timer is its y offset, so it slides up one unit per frame.
                int offset = enemyBarTimer > 0 ? 0 : enemyBarTimer;
                int width = barFullWidth * health[enemyBarSlot] / maxHealth[actorKind[enemyBarSlot]];
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(barBgImage, barBgX, offset + 8, 0);
                // The clip is right-aligned, so the enemy fill shrinks toward the right edge.
                graphics.setClip(barRightX - width, barY + offset, width, barHeight);
                // The enemy fill uses the bar sheet's bottom row.
                graphics.drawImage(barImage, barRightX - width, barY + offset - barHeight, 0);
            }
        }
    }

    private static void turnActor(int slot) {
        // Eases the facing 36 degrees per call about the Y axis: toward 0 when actorDir is 0,
        // toward 180 when it is 1. A full turn takes five calls, and angles stay multiples of 36
        // only if they start as one.
        int angle = actorAngle[slot];
        // An actor at 0 that turns to actorDir 1 passes 36, 72, 108 and 144 and settles at 180.
        actorNodes[slot]
                .setOrientation(actorAngle[slot] = actorDir[slot] == 0 ? angle > 0 ? angle - ROTATION_STEP : 0 : angle < WRAP_THRESHOLD ? angle + ROTATION_STEP : WRAP_THRESHOLD, 0.0F, 1.0F, 0.0F);
    }

    // Vrai si le point (x, worldY) n'est pas marqué dans le masque de collision du niveau
    private static boolean isFree(int x, int worldY) {
        // Row y & 15 of group mapBytes[tile] << 4, bit x & 31; e.g. x 70, y 37 reads tile (2, 2)
        // row 5 bit 6. Tile values are signed bytes, so they must stay below 128.
        if ((gridCells[(worldY & 0xf) + (mapBytes[(worldY >> 4) * mapWidth + (x >> 5)] << 4)] & 1 << (x & 0x1f)) == 0) {
            return true;
        }
        return false;
    }

    // Chute : descend l'acteur d'au plus 10 pas tant que le dessous est libre
    private static void updateMotion(int slot) {
        // Jumping, climbing and riding actors do not fall.
        if ((actorState[slot] & 0x290) == 0) {
            int k = 10;
            int d = -1;
            // Tests rows posY to posY + 9 and stops at the first solid one, so d is the free depth
            // below the feet, at most 9.
            while (--k >= 0 && isFree(posX[slot], posY[slot] + ++d)) {
            }

            // Falls the whole free depth in one tick and marks the actor airborne; e.g. rows 100
            // to 102 free and 103 solid move the feet from 100 to 103.
            if (d > 0) {
                actorState[slot] |= 0x40;
                actorNodes[slot].setTranslation(0.0F, -(posY[slot] += d) * WORLD_SCALE, -posX[slot] * WORLD_SCALE);
                // A full 9-unit fall shows the middle frame of clip 2.
                if (d >= 9) {
                    int type = actorKind[slot];
                    actorNodes[slot].animate(actorAnims[type][2][actorAnims[type][2].length >> 1 & 0xff]);
                    return;
                }
            } else {
                // Solid at the feet: the actor stands.
                actorState[slot] &= ~0x40;
            }
        }
    }

    /**
     * Ground test for patrolling actors: like updateMotion it drops them into free space, but a
     * drop of 9 or more turns an actor that has already landed around instead.
     */
    private static void resolveTurn(int slot) {
        int k = 10;
        int d = -1;
        while (--k >= 0 && isFree(posX[slot], posY[slot] + ++d)) {
        }

        if (d > 0) {
            // Before its first landing an actor still falls, so spawns above the floor reach it.
            if (d >= 9 && active[slot]) {
                actorAux[slot] = 0;
                actorDir[slot] = actorDir[slot] == 0 ? 1 : 0;
                actorState[slot] = 0;
                return;
            }
            actorState[slot] |= 0x40;
            actorNodes[slot].setTranslation(0.0F, -(posY[slot] += d) * WORLD_SCALE, -posX[slot] * WORLD_SCALE);
        } else {
            actorState[slot] &= ~0x40;
            // Standing on ground arms the ledge turn for later drops.
            active[slot] = true;
        }
    }

    /**
     * Always animates slot 0, whatever slot it is given, and only when the hero's state is 0 or
     * only the platform flag.
     */
    private static void advanceIdle(int slot) {
        if ((actorState[PLAYER_SLOT] & ~0x200) == 0) {
            int frame = ++actorFrame[PLAYER_SLOT];
            int type = actorKind[PLAYER_SLOT];
            // Restarts the idle clip at 0 once it runs past its end or another clip was playing.
            if (frame >> 8 != 0 || (frame & 0xff) >= actorAnims[type][0].length) {
                frame = actorFrame[PLAYER_SLOT] = 0;
            }

            actorNodes[PLAYER_SLOT].animate(actorAnims[type][0][frame & 0xff]);
        }
    }

    private static boolean stepForward(int slot, boolean animated, boolean fast) {
        // fast doubles the step, so a kind-3 chase moves 6 per call.
        int step = fast ? moveSteps[actorKind[slot]] << 1 : moveSteps[actorKind[slot]];
        int newX = posX[slot] + step;
        // The probe point is one unit above the feet.
        int newY = posY[slot] - 1;
        // Another live actor in the way blocks the step, except for kind 2, which walks through.
        if (isCellOccupied(newX, newY, slot) && actorKind[slot] != TYPE_HEAVY) {
            return false;
        }
        // Marche : monte d'au plus 8 pas pour franchir un obstacle
        if (!isFree(newX, newY)) {
            // Tries up to 8 rows further up, from posY - 2 to posY - 9, and gives up if all are
            // solid, so steps up to 9 units high can be climbed.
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
            actorNodes[slot].setTranslation(0.0F, (9 - k - newY) * WORLD_SCALE, -newX * WORLD_SCALE);
        }
        if (animated) {
            // A jumping hero keeps its jump pose instead of the walk clip.
            if (slot != 0 || (actorState[slot] & 0x10) == 0) {
                int frame = ++actorFrame[slot];
                int type = actorKind[slot];
                if (fast) {
                    if (frame >> 8 != 14 || (frame & 0xff) >= actorAnims[type][14].length) {
                        // Fast steps loop clip 14, starting at 0xE00.
                        frame = actorFrame[slot] = 3584;
                    }

                    actorNodes[slot].animate(actorAnims[type][14][frame & 0xff]);
                } else {
                    if (frame >> 8 != 1 || (frame & 0xff) >= actorAnims[type][1].length) {
                        // Normal steps loop clip 1, starting at 0x100.
                        frame = actorFrame[slot] = 256;
                    }

                    actorNodes[slot].animate(actorAnims[type][1][frame & 0xff]);
                }
            }

            // actorDir 0 means facing increasing x, and stepBackward sets 1. turnActor rotates the
            // model toward it.
            actorDir[slot] = 0;
        }
        // posY changes only when the step climbs, but the node always moves to the new spot.
        actorNodes[slot].setTranslation(0.0F, -newY * WORLD_SCALE, -newX * WORLD_SCALE);
        posX[slot] = newX;
        return true;
    }

    private static boolean stepBackward(int slot, boolean animated, boolean fast) {
        int step = fast ? moveSteps[actorKind[slot]] << 1 : moveSteps[actorKind[slot]];
        int newX = posX[slot] - step;
        int newY = posY[slot] - 1;
        if (isCellOccupied(newX, newY, slot) && actorKind[slot] != TYPE_HEAVY) {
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
            actorNodes[slot].setTranslation(0.0F, (9 - k - newY) * WORLD_SCALE, -newX * WORLD_SCALE);
        }
        if (animated) {
            if (slot != 0 || (actorState[slot] & 0x10) == 0) {
                int frame = ++actorFrame[slot];
                int type = actorKind[slot];
                if (fast) {
                    if (frame >> 8 != 14 || (frame & 0xff) >= actorAnims[type][14].length) {
                        frame = actorFrame[slot] = 3584;
                    }

                    actorNodes[slot].animate(actorAnims[type][14][frame & 0xff]);
                } else {
                    if (frame >> 8 != 1 || (frame & 0xff) >= actorAnims[type][1].length) {
                        frame = actorFrame[slot] = 256;
                    }

                    actorNodes[slot].animate(actorAnims[type][1][frame & 0xff]);
                }
            }

            // Stepping backward faces decreasing x.
            actorDir[slot] = 1;
        }
        actorNodes[slot].setTranslation(0.0F, -newY * WORLD_SCALE, -newX * WORLD_SCALE);
        posX[slot] = newX;
        return true;
    }

    private static void resetActor(int slot) {
        // A jump starts only when the feet tile is solid or the actor is climbing or riding.
        if (!isFree(posX[slot], posY[slot]) || (actorState[slot] & 0x280) != 0) {
            actorState[slot] = 0x10;
            actorTimer[slot] = 0;
            // Starts clip 2 at frame 0, and actorTimer 0 restarts the jumpData table.
            actorFrame[slot] = 512;
            actorNodes[slot].animate(actorAnims[actorKind[slot]][2][0]);
        }
    }

    private static boolean isCellOccupied(int cx, int yCursor, int slotIdx) {
        int k = activeCount;
        while (--k >= 0) {
            // Only live slots below activeCount, other than the caller, count.
            if (health[k] > 0 && k != slotIdx) {
                int cx2 = posX[k];
                int cy2 = posY[k];
                // Blocked when another actor stands less than 8 units away across and its posY
                // lies strictly between the probe row and 32 below it, so an actor at the same
                // height counts.
                if (cx2 > cx - TILE_WIDTH && cx2 < cx + TILE_WIDTH && cy2 > yCursor && cy2 < yCursor + TILE_HEIGHT) {
                    return true;
                }
            }
        }

        return false;
    }

    // Cherche l'image d'animation courante du joueur ; les 16 bits hauts de l'entrée donnent la valeur du coup
    private static int pickBonus(int slot) {
        // Ignores its slot argument and reads the hero's current animation key.
        int type = actorKind[PLAYER_SLOT];
        int frame = actorFrame[PLAYER_SLOT];
        int tileIdx = actorAnims[type][frame >> 8][frame & 0xff];
        int t = animKeys[type].length;

        while (--t >= 0) {
            if (tileIdx == (animKeys[type][t] & 0xffff)) {
                // The arithmetic shift keeps the sign of the high half, and an active
                // fireSpeedTimer doubles the value. A high half of 12 gives 12, or 24 while
                // invincible.
                int pickupValue = animKeys[type][t] >> 16 << (fireSpeedTimer == 0 ? 0 : 1);
                // Shake tiers by the hit value's low byte: 15 shakes 8 and 25 shakes 16.
                shakeAmount = ((pickupValue & 0xff) <= TIER_THRESHOLD_LOW ? BONUS_TIER_LOW_VALUE : (pickupValue & 0xff) <= TIER_THRESHOLD_HIGH ? BONUS_TIER_HIGH_VALUE : BONUS_TIER_TOP_VALUE);
                // weaponDamage is added on top, so bit 0x100 of the result can come from a value
                // of 256 or more.
                return pickupValue + weaponDamage;
            }
        }

        return NO_BONUS;
    }

    /**
     * Steps toward the hero; flag selects fast mode.
     */
    private static boolean moveActor(int slot, boolean flag) {
        if (posX[slot] < posX[PLAYER_SLOT]) {
            return stepForward(slot, true, flag);
        }
        return stepBackward(slot, true, flag);
    }

    private static void releaseResources() {
        // Removes the camera's alignment before its target nodes are dropped.
        camera.setAlignment(null, Node.NONE, null, Node.NONE);
        if (world != null) {
            // Removes every object the World reports as referenced, then drops the World;
            // loadLevel makes a new one.
            Object3D objs[] = new Object3D[world.getReferences(null)];
            world.getReferences(objs);
            int k = objs.length;
            while (--k >= 0) {
                world.removeChild((Node) objs[k]);
            }
            world = null;
        }

        mapBytes = null;
        int k = SLOT_COUNT;
        // Every slot becomes free, so the next createHero calls fill from slot 0.
        while (--k >= 0) {
            health[k] = 0;
            actorNodes[k] = null;
        }
        if (actorModels != null) {
            k = actorModels.length;
            while (--k > 0) {
                actorModels[k] = null;
            }
        }
        if (objectNodes != null) {
            k = objectNodes.length;
            while (--k > 0) {
                objectNodes[k] = null;
            }
        }

        mapBytes = null;
        objectNodes = null;
        objectX = null;
        objectY = null;
        objectAttached = null;
        movingStartX = null;
        movingStartY = null;
        movingX = null;
        movingY = null;
        movingNode = null;
        movingEndY = null;
        movingEndX = null;
        movingDirs = null;
        pickupX = null;
        pickupY = null;
        portalBlockX = null;
        portalBlockY = null;
        portalTarget = null;
        spawnerX = null;
        spawnerY = null;
        spawnerPrize = null;
        spawnerTimer = null;
        spawnerNodes = null;
        trapX = null;
        trapY = null;
        trapNode = null;
        trapHeight = null;
        trapPhase = null;
        // Nulling the menu images makes the next menu visit reload them and run its set-up.
        menuImage1 = null;
        menuImage2 = null;
        menuImage3 = null;
        menuImage4 = null;
        System.gc();
    }

	/**
	 * Builds level mode from level.N.bin: the header gives width and height in tiles, the object
	 * count and byte counts of moving lines, pickups, portals, item slots and traps, then a record
	 * count and 7-byte records. type is the level being left, which picks the entry portal, or -1
	 * for the intro, which skips hero placement and the save masks; a nonzero entryX or entryY
	 * places the hero at that saved position.
	 */
	private static void loadLevel(int mode, int type, int entryX, int entryY)
	{
		// In game a wait text is shown before the slow rebuild.
		if(!inMenu)
		{
			graphics.setClip(0, 0, screenWidth, screenHeight);
			GameApp.setFont(2);
			GameApp.drawGlyphs(waitText, screenWidth >> 1, 16, graphics);
			GameApp.canvas.flushGraphics();
		}
		currentLevel = mode;
		levelTime = 0;
		bossDefeated = false;
		paused = false;
		// Clears the old scene and every actor slot before anything new is created.
		releaseResources();
		world = new World();
		world.addChild(camera);
		world.setActiveCamera(camera);
		// Keeps the camera upright along the World's y axis while it aligns to a node.
		camera.setAlignment(null, Node.ORIGIN, world, Node.Y_AXIS);
		byte data[] = GameApp.getResource(new StringBuffer().append("level.").append(currentLevel).append(".bin").toString());
		int i = 0;
		mapWidth = GameApp.buffToShort(data, i);
		i += 2;
		mapHeight = GameApp.buffToShort(data, i);
		mapBytes = new byte[mapWidth * mapHeight];
		i += 2;
		objectNodes = new Group[GameApp.buffToShort(data, i)];
		objectX = new int[objectNodes.length];
		objectY = new int[objectNodes.length];
		objectAttached = new int[objectNodes.length];
		int objectIdx = 0;
		i += 2;
		movingStartX = new int[movingCount = data[i] & 255];
		movingStartY = new int[movingCount];
		movingX = new int[movingCount];
		movingY = new int[movingCount];
		movingNode = new int[movingCount];
		movingEndX = new int[movingCount];
		movingEndY = new int[movingCount];
		movingDirs = new int[movingCount];
		i++;
		pickupX = new int[pickupCount = data[i] & 255];
		pickupY = new int[pickupCount];
		i++;
		portalBlockX = new int[portalCount = data[i] & 255];
		portalBlockY = new int[portalCount];
		portalTarget = new int[portalCount];
		i++;
		// Eight spare item slots beyond the level's own, used by spawnPrize for drops.
		spawnerX = new int[spawnerCount = (data[i] & 255) + 8];
		spawnerY = new int[spawnerCount];
		spawnerPrize = new int[spawnerCount];
		spawnerTimer = new int[spawnerCount];
		spawnerNodes = new Group[spawnerCount];
		i++;
		trapX = new int[trapCount = data[i] & 255];
		trapY = new int[trapCount];
		trapNode = new int[trapCount];
		trapHeight = new int[trapCount];
		trapPhase = new int[trapCount];
		int portalX = 0;
		int portalY = 0;
		i++;
		int count = GameApp.buffToShort(data, i);
		// i now sits on the count's second byte; each record's leading i++ moves onto its first
		// field, and the next record's i++ steps past this record's type byte.
		i++;
		// each record: block x, block y, parameter (shorts) and object type (byte)
		while(--count >= 0)
		{
			System.gc();
			i++;
			int blockX = GameApp.buffToShort(data, i);
			i += 2;
			int blockY = GameApp.buffToShort(data, i);
			i += 2;
			// Negated here, so -param is the raw stored value.
			int param = -GameApp.buffToShort(data, i);
			i += 2;
			byte objectType = data[i];
			if((objectType & 0x80) == 0)
			{
				boolean fillsMap = true;
				// A moving object becomes a line instead of a map shape: the low byte of the raw
				// value is the distance right in tiles and the high byte up in rows, so raw 0x0203
				// ends 96 units right and 32 up.
				if(objectType == 4 && param != 0)
				{
					startMovLine(blockX << 5, blockY << 4, -(byte)-param << 5, -(byte)(-param >> 8) << 4, objectIdx);
					param = 0;
					fillsMap = false;
				}
				if(objectType == 13)
				{
					// The raw low byte times 16 is the rise height, e.g. raw 4 gives 64; the
					// scenery index lets updateTraps move this object.
					addTrap(blockX << 5, blockY << 4, (byte)-param << 4, objectIdx);
					param = 0;
					fillsMap = false;
				}
				if(objectType == 8)
					createBonusPickup(blockX << 5, blockY << 4);
				// Portals store their target level; the one leading back to the level being left
				// marks the entry area, 8 blocks left of and above it.
				if(objectType == 5)
				{
					int portal = createPortal(blockX, blockY, -param);
					if(-param == type)
					{
						portalX = portalBlockX[portal] - 8;
						portalY = portalBlockY[portal] - 8;
					}
					param = 0;
				}
				// Level-placed items: raw low byte - 1 is the kind and high byte - 1 the level, so
				// raw 0x0106 places kind 5 at level 0.
				if(objectType == 12 && param != 0)
				{
					createSpawner(blockX, blockY, (-param & 255) - 1, (-param >> 8 & 255) - 1);
					param = 0;
				}
				// Scenery node at y -(blockY * 16) - 16 and z -(blockX * 32); x holds the
				// parameter for types that kept it.
				objectNodes[objectIdx] = (Group)landGroups[objectType].duplicate();
				objectX[objectIdx] = blockX << 5;
				objectY[objectIdx] = blockY << 4;
				objectNodes[objectIdx++].setTranslation(param * WORLD_SCALE, ((-blockY << 4) - 16) * WORLD_SCALE, (-blockX << 5) * WORLD_SCALE);
				if(fillsMap && objectShapes[objectType] != null)
				{
					// Reads the shape's triples from the end, writing each value at the block plus
					// its offset.
					for(int l = objectShapes[objectType].length - 3; l >= 0; l -= 3)
						mapBytes[(blockY + objectShapes[objectType][l + 1]) * mapWidth + (blockX + objectShapes[objectType][l])] = objectShapes[objectType][l + 2];

				}
			} else
			{
				// A set high bit makes the record an actor of kind objectType & 0x7f, e.g. 0x81 is
				// kind 1; actor records take no objectNodes entry.
				createHero(blockX << 5, blockY << 4, objectType & 0x7f);
			}
		}
		// The intro, type -1, skips hero placement, the camera set-up and the save masks.
		if(type >= 0)
		{
			// Entering level 1 fresh uses the fixed entry block 17, 32.
			if(type == 0 && currentLevel == 1)
			{
				portalX = 17;
				portalY = 32;
			}
			// A saved position moves the search window out of reach, so no placed hero matches and
			// the saved point is used.
			if(entryX != 0 || entryY != 0)
			{
				portalX = 0x7fffffff;
				portalY = 0x7fffffff;
			}
			// Levels with several portals, and level 1, carry kind-0 records at each entrance: all
			// are released, the one within 16 blocks of the entry area is kept as the start, and
			// the hero is recreated there.
			if(portalCount > 1 || currentLevel == 1)
			{
				int heroX = 0;
				int heroY = 0;
				int actor = -1;
				// Walks slots from 0 while their kind is 0.
				while(actorKind[++actor] == 0) 
				{
					int actorX = posX[actor] >> 5;
					int actorY = posY[actor] >> 4;
					if(actorX >= portalX && actorX <= portalX + 16 && actorY >= portalY && actorY <= portalY + 16)
					{
						heroX = actorX;
						heroY = actorY;
					}
					releaseActor(actor);
				}
				if(entryX == 0 && entryY == 0)
					createHero(heroX << 5, heroY << 4, 0);
				else
					createHero(entryX, entryY, 0);
			}
			camDirX = 0;
			camDirY = 0;
			camSpeedX = 0;
			camSpeedY = 0;
			camTargetX = -posX[0];
			camTargetY = -posY[0];
			// Starts the camera 256 or 384 units to one side and 64 or 128 below its target so it
			// glides in; the sign depends on which half of the map the hero is in.
			camX = camTargetX - ((GameApp.nextRandom() & 1) + 2 << 7) * (posX[0] > mapWidth << 5 >> 1 ? -1 : 1);
			camY = camTargetY + ((GameApp.nextRandom() & 1) + 1 << 6);
			// camX is the negated position, so clamping at 0 keeps the camera at x 0 or beyond.
			if(camX > 0)
				camX = 0;
			if(currentLevel == 1 && type == 0)
				camTargetX += 32;
			traceViewPoint();
			controlsEnabled = true;
			// The first step faces the hero toward the middle of the map.
			if(posX[0] > mapWidth << 5 >> 1)
				stepBackward(0, true, false);
			else
				stepForward(0, true, false);
			// Level 0 is the start: the camera starts farther off, controls stay off, every saved
			// mask for levels 0 to 31 is deleted and the gear resets.
			if(currentLevel == 0)
			{
				bossIndex = 0;
				camX = camTargetX -= 256;
				camY = camTargetY += 128;
				controlsEnabled = false;
				for(int slot = 32; --slot >= 0;)
					if(GameApp.getRecord(String.valueOf(slot)) != null)
					{
						GameApp.putRecord(String.valueOf(slot), null);
						GameApp.putRecord(String.valueOf(slot << 8), null);
					}

				resetLevel();
			}
			// saved bit masks: a cleared bit marks an actor or item already gone; the loops end on the first exception
			try
			{
				// Missing records come back null and throw at once; a present mask throws when
				// actor >> 3 passes its end. Either way the item pass in the catch runs.
				byte actorMask[] = GameApp.getRecord(String.valueOf(mode));
				for(int actor = 0;; actor++)
					if((actorMask[actor >> 3] & 1 << (actor & 7)) == 0 && actorKind[actor] != 0 && health[actor] != 0)
						releaseActor(actor);

			}
			catch(Exception e)
			{
				try
				{
					// Items whose bit is clear were taken before and are removed; the loop also
					// ends only by an exception.
					byte itemMask[] = GameApp.getRecord(String.valueOf(mode << 8));
					for(int item = 0;; item++)
						if((itemMask[item >> 3] & 1 << (item & 7)) == 0 && spawnerTimer[item] != 0 && spawnerNodes[item] == null)
							spawnSpawnerItem(item, true);

				}
				catch(Exception e2)
				{
					// Reached on every load with type 0 or more, since both passes end by
					// throwing; it refreshes the hero's meshes and max health.
					refreshWeaponMeshes();
					if(currentLevel > 0)
						Sound.playEffect(7);
				}
			}
		} else
		{
			Sound.play("intro");
		}
		System.gc();
	}

	private static void traceViewPoint()
	{
		// Same placement as in tick(), used right after a level load.
		camera.setTranslation(camDistance * WORLD_SCALE, (camY + 50) * WORLD_SCALE, camX * WORLD_SCALE);
	}

	/**
	 * Fills the lowest free slot and returns it, or -1 when all 32 are taken.
	 */
	private static int createHero(int x, int y, int type)
	{
		int actor = 0;
		do
		{
			if(health[actor] == 0)
			{
				posX[actor] = x;
				posY[actor] = y;
				actorKind[actor] = type;
				if(actorModels[type] == null)
				{
					try
					{
						// Loads the kind's model on its first use.
						actorModels[type] = (Group)loadMesh(new StringBuffer().append("/model.").append(type).append(".m3g").toString());
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				actorNodes[actor] = (Group)actorModels[type].duplicate();
				// New actors get their kind's full hit points and state 1, which each kind's code
				// handles on its next tick.
				health[actor] = maxHealth[type];
				actorState[actor] = 1;
				actorDir[actor] = 1;
				actorAngle[actor] = 0;
				active[actor] = false;
				actorNodes[actor].setTranslation(0.0F, -y * WORLD_SCALE, -x * WORLD_SCALE);
				attached[actor] = 0;
				// Only the hero joins the world here. attached lets releaseActor remove
				// only what was added.
				if(actor == 0)
				{
					world.addChild(actorNodes[actor]);
					attached[actor] = 1;
				}
				// one past the last living actor
				activeCount = MAX_ACTORS;
				while(health[--activeCount] == 0) ;
				// activeCount is one past the highest live slot found scanning down from 31.
				activeCount++;
				return actor;
			}
		} while(++actor < MAX_ACTORS);
		return -1;
	}

	private static void releaseActor(int actor)
	{
		// Health 0 frees the slot for createHero.
		health[actor] = 0;
		if(attached[actor] != 0)
			world.removeChild(actorNodes[actor]);
		actorNodes[actor] = null;
	}

	/**
	 * Drops a random item where an enemy died, unless one already lies on that tile or the level
	 * is 30.
	 */
	private static void spawnPrize(int x, int y)
	{
		if(currentLevel == 30)
			return;
		// Counts every call outside level 30, even when the tile already holds an item.
		prizeCounter++;
		int blockX = x >> 5;
		int blockY = y >> 4;
		int item = spawnerCount;
		while(--item >= 0)
			if(spawnerTimer[item] != 0 && spawnerX[item] == blockX && spawnerY[item] == blockY)
				return;
		int slot = spawnerCount;
		while(--slot >= 0)
			if(spawnerTimer[slot] == 0)
			{
				spawnerX[slot] = blockX;
				spawnerY[slot] = blockY;
				spawnerTimer[slot] = 512;
				// Masking to 16 bits keeps the modulus non-negative; kinds 0 to 8.
				int kind = (GameApp.nextRandom() & 0xffff) % 9;
				int level = ((prizeCounter >> 2) + 1) / 5 % 5;
				int table = (kind - 4) * 5 + level;
				// Potions get amount 0; equipment draws from the tables, e.g. kind 6 at level 1
				// gives 2 plus 0 to 4.
				int amount = kind >= 4 ? (GameApp.nextRandom() & 0xffff) % prizeAmountRange[table] + prizeAmountBase[table] : 0;
				// kind in the low byte, level in the second byte, amount in the upper half
				spawnerPrize[slot] = kind | amount << 16 | level << 8;
				// Drops get their own node, so spawnSpawnerItem can remove them.
				spawnerNodes[slot] = (Group)prizeGroup.duplicate();
				spawnerNodes[slot].setTranslation(0.0F, -y * WORLD_SCALE, -x * WORLD_SCALE);
				world.addChild(spawnerNodes[slot]);
				return;
			}
	}

	/**
	 * Adds a level-placed item one row below its block, using the highest free slot; it gets no
	 * node.
	 */
	private static void createSpawner(int blockX, int blockY, int kind, int level)
	{
		int slot = spawnerCount;
		while(--slot >= 0)
			if(spawnerTimer[slot] == 0)
			{
				spawnerX[slot] = blockX;
				spawnerY[slot] = blockY + 1;
				spawnerTimer[slot] = 512;
				int table = (kind - 4) * 5 + level;
				int amount = kind >= 4 ? (GameApp.nextRandom() & 0xffff) % prizeAmountRange[table] + prizeAmountBase[table] : 0;
				spawnerPrize[slot] = kind | amount << 16 | level << 8;
				spawnerNodes[slot] = null;
				return;
			}
	}

	/**
	 * Clears an item slot: a dropped item's node leaves the World, while a placed item re-arms to
	 * 512 unless remove is set.
	 */
	private static void spawnSpawnerItem(int item, boolean remove)
	{
		spawnerTimer[item] = 0;
		if(spawnerNodes[item] == null)
		{
			if(!remove)
				spawnerTimer[item] = 512;
		} else
		{
			world.removeChild(spawnerNodes[item]);
		}
	}

	/**
	 * Uses the highest free portal slot and returns its index, or -1 when none is free.
	 */
	private static int createPortal(int blockX, int blockY, int target)
	{
		int portal = portalCount;
		while(--portal >= 0)
			if(portalBlockX[portal] == 0)
			{
				portalBlockX[portal] = blockX;
				portalBlockY[portal] = blockY + 1;
				portalTarget[portal] = target;
				return portal;
			}
		return -1;
	}

	/**
	 * Takes the first portal whose column matches the hero's tile and whose row is within 4 above
	 * it: saves this level, loads the target with this level as type so the hero arrives at the
	 * way back, and saves again.
	 */
	private static void checkPortals()
	{
		int heroX = posX[0] >> 5;
		int heroY = posY[0] >> 4;
		int portal = portalCount;
		while(--portal >= 0)
		{
			int portalY;
			if(heroX == portalBlockX[portal] && heroY <= (portalY = portalBlockY[portal]) && heroY >= portalY - 4)
			{
				saveGame(currentLevel);
				int target = portalTarget[portal];
				int fromLevel = currentLevel;
				loadLevel(target, fromLevel, 0, 0);
				saveGame(currentLevel);
				return;
			}
		}
	}

	private static void updateBonusTimers()
	{
		if(fireSpeedTimer > 0)
			moveSteps[0] = --fireSpeedTimer == 0 ? baseMoveSteps[0] : baseMoveSteps[0] * 3 >> 1;
		if(shieldTimer > 0)
			shieldTimer--;
		if(energyBoostTimer > 0)
		{
			// The first tick after a boost starts adds the base maximum to both health and
			// maximum, e.g. 200 of 300 becomes 500 of 500.
			if(energyBoostTimer == 1024)
			{
				health[0] = maxHealth[0] = health[0] + baseMaxHealth[0];
				dirtyFlag = true;
			}
			// When the boost ends the maximum drops back and health is capped to it.
			if(--energyBoostTimer == 0)
			{
				int maxEnergy;
				maxHealth[0] = maxEnergy = baseMaxHealth[0];
				if(health[0] > maxEnergy)
					health[0] = maxEnergy;
				dirtyFlag = true;
			}
		}
		if(!inventoryOpen)
			return;
		// keys '1'..'9' use the bonus stored in their slot
		int key = 58;
		// Scans codes 57 down to 49, keys '9' to '1'; slot key - 49 is used and then emptied.
		while(--key >= 49)
			if(lastKeyCode == key)
			{
				// Stored value - 1: 0 full heal, 1 energy boost, 2 speed bonus, 3 shield, each for
				// 1024 ticks.
				switch(collected[key - 49] - 1)
				{
					case 0:
						health[0] = maxHealth[0];
						dirtyFlag = true;
						Sound.playEffect(2);
					break;

					case 1:
						energyBoostTimer = 1024;
						dirtyFlag = true;
						Sound.playEffect(2);
					break;

					case 2:
						fireSpeedTimer = 1024;
						dirtyFlag = true;
						Sound.playEffect(2);
					break;

					case 3:
						shieldTimer = 1024;
						dirtyFlag = true;
						Sound.playEffect(2);
					break;

					default:
					break;
				}
				collected[key - 49] = 0;
			}
	}

	/**
	 * Adds a moving platform in the highest free line slot; a start x of 0 marks a free slot.
	 */
	private static void startMovLine(int x, int y, int dx, int dy, int objectIdx)
	{
		int line = movingStartX.length;
		while(--line >= 0)
			if(movingStartX[line] == 0)
			{
				// Shifts the stored start 64 left and 8 down, which the node offsets in
				// updateMovLines undo.
				x -= 64;
				movingStartX[line] = x;
				movingX[line] = x;
				y += 8;
				movingStartY[line] = y;
				movingY[line] = y;
				// dx and dy arrive negated from loadLevel, so the end lies right of and above the
				// start.
				movingEndX[line] = x - dx;
				movingEndY[line] = y + dy;
				movingNode[line] = objectIdx;
				// Horizontal lines start moving right (8), vertical ones up (1).
				movingDirs[line] = (dx != 0 ? 8 : 0) | (dy != 0 ? 1 : 0);
				return;
			}
	}

	/**
	 * Moves each platform 2 units per tick between its start and end, flipping direction at each
	 * end; bits 1 and 2 are up and down, 4 and 8 left and right.
	 */
	private static void updateMovLines()
	{
		int line = movingCount;
		while(--line >= 0)
		{
			int x = movingX[line];
			int y = movingY[line];
			int flags;
			// bits 0..3: moving up, down, left, right; the upper half holds this step's horizontal shift
			if(((flags = movingDirs[line] & 0xffff) & 1) != 0)
			{
				if(y > movingEndY[line])
				{
					movingY[line] -= 2;
					// Places the node at the new y; with the -64 and +8 from startMovLine this is
					// the spot loadLevel gave it, so the platform moves from there.
					objectNodes[movingNode[line]].setTranslation(0.0F, (2 - y - 16 + 8) * WORLD_SCALE, (-x - 64) * WORLD_SCALE);
				} else
				{
					flags = flags & ~1 | 2;
				}
			}
			if((flags & 2) != 0)
			{
				if(y < movingStartY[line])
				{
					movingY[line] += 2;
					objectNodes[movingNode[line]].setTranslation(0.0F, (-2 - y - 16 + 8) * WORLD_SCALE, (-x - 64) * WORLD_SCALE);
				} else
				{
					flags = flags & ~2 | 1;
				}
			}
			if((flags & 4) != 0)
			{
				if(x > movingStartX[line])
				{
					movingX[line] -= 2;
					objectNodes[movingNode[line]].setTranslation(0.0F, (-y - 16 + 8) * WORLD_SCALE, (2 - x - 64) * WORLD_SCALE);
					// Sets the upper half to -2 for this tick's horizontal shift; the & 0xffff
					// above clears the previous tick's shift.
					flags |= 0xfffe0000;
				} else
				{
					flags = flags & ~4 | 8;
				}
			}
			if((flags & 8) != 0)
			{
				if(x < movingEndX[line])
				{
					movingX[line] += 2;
					objectNodes[movingNode[line]].setTranslation(0.0F, (-y - 16 + 8) * WORLD_SCALE, (-2 - x - 64) * WORLD_SCALE);
					// Upper half +2 while moving right.
					flags |= 0x20000;
				} else
				{
					flags = flags & ~8 | 4;
				}
			}
			movingDirs[line] = flags;
		}
	}

	/**
	 * Carries the hero on the first platform under it; the argument is unused by the body.
	 */
	private static void carryOnMovLines(int actor)
	{
		int heroX = posX[0];
		int heroY = posY[0] - 16;
		int line = movingCount;
		while(--line >= 0)
		{
			int lineX;
			int lineY;
			// The platform spans 128 units from movingX, and its y must be within 16 below the
			// point 16 above the hero's feet.
			if((lineX = movingX[line]) < heroX && lineX + 128 > heroX && (lineY = movingY[line]) > heroY && lineY - 16 < heroY)
			{
				int dy = lineY - 8 - heroY;
				int dx = movingDirs[line] >> 16;
				// Snaps the feet to the platform's y + 8, e.g. a line at 200 puts posY at 208, and
				// adds its horizontal shift.
				posY[0] += dy;
				posX[0] += dx;
				actorNodes[0].setTranslation(0.0F, (-heroY - dy - 16) * WORLD_SCALE, (-heroX - dx) * WORLD_SCALE);
				// Riding clears the jump and airborne flags and sets 0x200, which stops falling in
				// updateMotion.
				actorState[0] = actorState[0] & ~0x50 | 0x200;
				return;
			}
		}
		// Off every platform the riding flag clears.
		actorState[0] &= ~0x200;
	}

	/**
	 * Hides every equipment mesh on the hero's model, shows the carried ones, and recomputes the
	 * maximum as base + armor + helmet, e.g. 300 + 30 + 20 = 350.
	 */
	private static void refreshWeaponMeshes()
	{
		int mesh = weaponMeshIds.length;
		// The hero's model must hold a Mesh for every ID in the table.
		while(--mesh >= 0)
			((Mesh)actorNodes[0].find(weaponMeshIds[mesh])).setRenderingEnable(false);
		if(weaponType != 0)
			((Mesh)actorNodes[0].find(weaponMeshIds[(weaponType - 1) * 5 + weaponLevel])).setRenderingEnable(true);
		if(helmetType != 0)
			((Mesh)actorNodes[0].find(weaponMeshIds[10 + (helmetType - 1)])).setRenderingEnable(true);
		if(armorType != 0)
			((Mesh)actorNodes[0].find(weaponMeshIds[15 + (armorType - 1)])).setRenderingEnable(true);
		maxHealth[0] = baseMaxHealth[0] + armorEnergy + helmetEnergy;
	}

	/**
	 * Records a climbable column in the first free slot from the top, 4 left of and 16 above the
	 * given point.
	 */
	private static void createBonusPickup(int x, int y)
	{
		int pickup = pickupCount;
		while(--pickup >= 0)
			if(pickupX[pickup] == 0)
			{
				pickupX[pickup] = x - 4;
				pickupY[pickup] = y - 16;
				return;
			}
	}

	/**
	 * Returns the column's centre x when the point lies within 9 units across and 129 down from
	 * its top, otherwise -1; e.g. a column placed at x 96 is stored at 92 and accepts x 92 to 100,
	 * returning 96.
	 */
	private static int findPickupColumn(int x, int y)
	{
		int pickup = pickupCount;
		while(--pickup >= 0)
		{
			int pickupX;
			int pickupY;
			if(x >= (pickupX = GameScreen.pickupX[pickup]) && x <= pickupX + 8 && y >= (pickupY = GameScreen.pickupY[pickup]) && y <= pickupY + 128)
				return pickupX + 4;
		}
		return -1;
	}

    /**
     * Writes the "level" record and two bit masks for saveSlot, keyed by its number and its number
     * << 8, e.g. level 1 uses "1" and "256"; any failure is ignored.
     */
    private static void saveGame(int saveSlot) {
        try {
            ByteArrayOutputStream byteAOutputS = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(byteAOutputS);

            // Field order must match loadGame: byte level, two ints of position, short health,
            // then each equipment type as a byte with its value as a short, the drop count and the
            // potion slots.
            dataoutputstream.writeByte(saveSlot);
            dataoutputstream.writeInt(posX[0]);
            dataoutputstream.writeInt(posY[0]);
            dataoutputstream.writeShort(health[0]);
            dataoutputstream.writeByte(weaponType);
            dataoutputstream.writeByte(weaponLevel);
            dataoutputstream.writeShort(weaponDamage);
            dataoutputstream.writeByte(helmetType);
            dataoutputstream.writeShort(helmetEnergy);
            dataoutputstream.writeByte(armorType);
            dataoutputstream.writeShort(armorEnergy);
            dataoutputstream.writeByte(gearType);
            dataoutputstream.writeShort(gearAmount);

            dataoutputstream.writeShort(prizeCounter);
            // Writes the whole collected array, but loadGame reads back exactly 9 bytes.
            dataoutputstream.write(collected);

            dataoutputstream.flush();

            GameApp.putRecord("level", byteAOutputS.toByteArray());

            // One bit per slot below activeCount, set for live actors not dying; loadLevel
            // releases actors whose bit is clear, matching them by slot index.
            byte[] bitMapp = new byte[(activeCount >> 3) + 1];
            int u = -1;
            while (++u < activeCount)
                if (health[u] != 0 && (actorState[u] & 2) == 0)
                    bitMapp[u >> 3] |= (1 << (u & 7));

            GameApp.putRecord(String.valueOf(saveSlot), bitMapp);

            // One bit per item slot, set for level-placed items still there; dropped items are not
            // saved.
            bitMapp = new byte[(spawnerCount >> 3) + 1];
            u = -1;
            while (++u < spawnerCount)
                bitMapp[u >> 3] |= ((spawnerTimer[u] != 0 && spawnerNodes[u] == null ? 1 : 0) << (u & 7));

            GameApp.putRecord(String.valueOf(saveSlot << 8), bitMapp);

            dataoutputstream.close();

            GameApp.saveRecords();
        } catch (Exception exception) {

        }
    }

    /**
     * Restores the last saved level: without a record it starts the intro, otherwise it loads the
     * saved level at the saved position and reads the progress fields back.
     */
    private static void loadGame() {
        try {
            dirtyFlag = true;
            byte[] data;
            if ((data = GameApp.getRecord("level")) == null) {
                updateScene();
                return;
            }

            DataInputStream dataInputS = new DataInputStream(new ByteArrayInputStream(data));
            // loadLevel runs first, so its resetLevel on level 0 is overwritten by the saved
            // values read next.
            loadLevel(dataInputS.readUnsignedByte(), 0, dataInputS.readInt(), dataInputS.readInt());

            health[0] = dataInputS.readUnsignedShort();
            weaponType = dataInputS.readUnsignedByte();
            weaponLevel = dataInputS.readUnsignedByte();
            weaponDamage = dataInputS.readUnsignedShort();
            helmetType = dataInputS.readUnsignedByte();
            helmetEnergy = dataInputS.readUnsignedShort();
            armorType = dataInputS.readUnsignedByte();
            armorEnergy = dataInputS.readUnsignedShort();
            gearType = dataInputS.readUnsignedByte();
            gearAmount = dataInputS.readUnsignedShort();
            prizeCounter = dataInputS.readUnsignedShort();
            // Fills only the first 9 entries of collected; the rest keep their current values.
            dataInputS.read(collected, 0, 9);

            dataInputS.close();
            // Shows the restored gear and recomputes max health.
            refreshWeaponMeshes();
        } catch (Exception exception) {
        }
    }

    /**
     * Multiplies value by scaleFactor; the rounding term is always zero, so the result is truncated.
     */
    private static int scaleRound(int value, float scaleFactor) {
        // The added term is always 0, so the product is truncated: 20 times 1.18 gives 23.
        return (int) (value * scaleFactor + (0.0F >= 0.5F ? 1 : 0));
    }

    /**
     * Uses the highest trap slot whose x is 0.
     */
    private static void addTrap(int x, int y, int timer, int state) {
        int cnt = trapCount;
        while (--cnt >= 0) {
            if (trapX[cnt] != 0) continue;
            break;
        }

        trapX[cnt] = x;
        // Stored 32 units (two 16-unit rows) lower than given, because updateTraps matches the
        // player on Y >> 4.
        trapY[cnt] = y + 32;
        // state is the scenery index of the trap's node.
        trapNode[cnt] = state;
        trapHeight[cnt] = timer;
        trapPhase[cnt] = 0;
    }

    // ── Trigger / effect update ───────────────────────────────────────────────
    private static void updateTraps() {
        // The player's cell is 32 units wide and 16 units tall, matching trapX >> 5 and
        // trapY >> 4.
        int px = posX[0] >> 5;
        // Both sides are in tile units.
        int py = posY[0] >> 4;
        int j = trapCount;
        // Damage runs every tick the hero shares the trap's tile, skipped only during the hit
        // reaction.
        while (--j >= 0) {
            // trapPhase is a phase counter that goes up by 2 each frame. Rising lasts timer/2
            // frames at 2 units each, holding lasts 32 frames, and falling lasts timer/8 frames at
            // 8 units each. Both give timer units, so the trigger comes back to its start. For
            // timer 64 that is 32 frames up by 2, then 8 frames down by 8. The node moves by
            // 0.050625 and 0.2025, which are 2 and 8 times the 0.0253125 unit scale used for slot
            // nodes, so it stays in step with trapY.
            if ((trapPhase[j] += 2) <= trapHeight[j]) {
                // Rising phase
                trapY[j] -= 2;
                objectNodes[trapNode[j]].translate(0.0F, 0.050625F, 0.0F);
            } else if (trapPhase[j] <= trapHeight[j] + 64) {
                // Hold phase: wait 64 ticks
            } else if (trapPhase[j] <= trapHeight[j] + (trapHeight[j] >> 2) + 64) {
                // Falling phase
                trapY[j] += 8;
                objectNodes[trapNode[j]].translate(0.0F, -0.2025F, 0.0F);
            } else {
                trapPhase[j] = 0;
            }

            // Damage the player standing on the trigger's cell
            if (px == trapX[j] >> 5
                    && py == trapY[j] >> 4
                    && (actorState[0] & 8) == 0) {
                // Takes half the base maximum, 150 of 300, and shakes by 16.
                health[0] -= (baseMaxHealth[0] >> 1);
                if (health[0] > 0) {
                    actorState[0] = 8;
                    actorFrame[0] = 768;
                    shakeAmount = 16;
                } else {
                    health[0] = -1;
                    actorState[0] = 2;
                    actorFrame[0] = 1280;
                    shakeAmount = 16;
                }
            }
        }
    }

    // ── Scene update ──────────────────────────────────────────────────────────
    private static void updateScene() {
        // Plays the scripted intro, one call per frame, with frameCount choosing the phase.
        // introLayer0 being null triggers setup, and it is nulled again when the intro ends, so a
        // later call starts the intro over.
        try {
            // ── One-time world initialisation ─────────────────────────────────
            if (introLayer0 == null) {
                // Clears any level and the menu images before the intro scene is built.
                releaseResources();
                skipIconFrame = 2;
                cutscene = true;
                inMenu = false;

                resetView();
                // Keeps the intro area within the space above the panel and the screen width; on
                // the 208 screen it stays 176 by 176.
                if (hudBaseY < 176) designHeight = hudBaseY;
                if (screenWidth < 176) designWidth = screenWidth;

                introText1 = GameApp.getLocaleText("start1");
                introText2 = GameApp.getLocaleText("start2");
                introText3 = GameApp.getLocaleText("start3");
                introText4 = GameApp.getLocaleText("start4");
                introText5 = GameApp.getLocaleText("start5");

                System.gc();
                introLayer0 = Image.createImage("/intro.layer.0.png");
                System.gc();
                introLayer1 = Image.createImage("/intro.layer.1.png");
                System.gc();
                introLayer2 = Image.createImage("/intro.layer.2.png");

                // Centres the area: on the 208 screen offX is 16 and offY 0.
                offX = screenWidth - designWidth >> 1;
                offY = hudBaseY - designHeight >> 1;
                introY = designHeight - introLayer0.getHeight() + offY;
                clipX = offX;
                clipY = offY;
                clipWidth = designWidth;
                clipHeight = designHeight;
                (camera).setPerspective(90.0F, clipWidth / (float) clipHeight, 0.01F, 6.0F);
                frameCount = 0;
                render3d = false;
                controlsEnabled = false;
                introScrollY = 0;
                // Level 10 is the intro set; type -1 skips hero placement and plays the intro
                // music.
                loadLevel(10, -1, 0, 0);

                // Add platform nodes to the world
                int n = objectNodes.length;
                // The intro attaches every node at once, since drawFrame's distance check does not
                // run during the cutscene.
                while (--n >= 0)
                    if (objectAttached[n] == 0) {
                        objectAttached[n] = 1;
                        world.addChild(objectNodes[n]);
                    }

                // Add slot nodes to the world
                int slot = activeCount;
                // attached plays the same once-only role for slot nodes.
                while (--slot >= 0)
                    if (attached[slot] == 0) {
                        // attached stops the same node being added twice.
                        attached[slot] = 1;
                        world.addChild(actorNodes[slot]);
                    }

                // Scatter slots randomly along X and remember the intro actors
                int idx = activeCount;
                // Every actor faces forward except the kind-5 one, which faces back and keeps its
                // place.
                while (--idx >= 0) {
                    actorDir[idx] = 0;
                    n = actorKind[idx];
                    if (n == 5) {
                        introBossSlot = idx;
                        actorDir[idx] = 1;
                    } else actorNodes[idx].translate(GameApp.nextRandom() % 48 * WORLD_SCALE, 0.0F, 0.0F);

                    if (n == 4) introKind4Slot = idx;
                    if (n == 0) introHeroSlot = idx;
                    // | binds after &, so each actor starts clip 6 at a random frame from 0 to 31.
                    actorFrame[idx] = 0x600 | GameApp.nextRandom() & 0x1F;
                }
                // Resets the gear so the new game starts fresh.
                resetLevel();

                startScene();
            }

            // ── Ease camDistance towards 96 (every frame) ──────────────────────
            if (camDistance < 96) camDistance += (96 - camDistance) >> 2;

            // ── Animate every active slot (every frame) ───────────────────────────
            int slot = activeCount;
            // Loops clip 6 for every non-hero actor, restarting at 0x600 past the clip's end.
            while (--slot >= 0) {
                // Loop the animation in block 6 of the slot's type
                int type;
                if ((type = actorKind[slot]) != 0) {
                    if (actorFrame[slot] + 1 >> 8 != 6
                            || (actorFrame[slot] + 1 & 0xFF) >= actorAnims[type][6].length)
                        actorFrame[slot] = 1536;
                    else
                        ++actorFrame[slot];

                    actorNodes[slot].animate(actorAnims[type][6][actorFrame[slot] & 0xFF]);
                }

                turnActor(slot);
            }

            // The intro ends at frame 522 or on the back key.
            if (++frameCount == 522 || (inputState & 0x1000000) != 0) {

                // ── Intro finished ────────────────────────────────────────────────
                cutscene = false;
                // Restores the 3D render for normal play.
                render3d = true;

                introText1 = null;
                introText2 = null;
                introText3 = null;
                introText4 = null;
                introText5 = null;
                // Nulling introLayer0 also re-arms the one-time setup above.
                introLayer0 = null;
                introLayer1 = null;
                introLayer2 = null;
                // Starts level 0 and saves it, so continue works right away.
                loadLevel(0, 0, 0, 0);
                saveGame(0);
                inMenu = false;
                gameOverTicks = 0;
                dirtyFlag = true;

                resetView();

                (graphics).setClip(0, 0, screenWidth, screenHeight);
                (graphics).setColor(0);
                (graphics).fillRect(0, 0, screenWidth, hudBaseY);
                // The skip icon shows frame 0 in play.
                skipIconFrame = 0;
                // A skip key still held would otherwise pause level 0 on the next tick.
                clearInput();

            } else if (frameCount <= 176) {

                // ── Phase 1: layers, text and screen shake ───────────────────────
                int shakeX;
                // Shake offsets for this frame.
                int shakeY;
                (graphics).setColor(0);
                (graphics).setClip(0, 0, screenWidth, hudBaseY);
                (graphics).fillRect(0, 0, screenWidth, hudBaseY);
                shakeX = 0;
                shakeY = 0;

                // shakeAmount is the shake size and shrinks by one each frame. Graphics.translate
                // adds to the current origin, so the matching translate(-shakeX, -shakeY) at the
                // end of this phase is required, or the offset would build up.
                if (shakeAmount != 0) {
                    (graphics).setColor(0);
                    (graphics).translate(shakeX = GameApp.nextRandom() % shakeAmount, shakeY = GameApp.nextRandom() % shakeAmount--);
                }

                (graphics).setClip(offX, offY, designWidth, designHeight - shakeAmount);
                (graphics).drawImage(introLayer1, (-frameCount >> 2) + offX, offY, 0);
                // From frame 21 the first text jitters by up to one unit each even tick.
                if (frameCount >= 21) {

                    // Redraws the text at its previous position with highlightFont, then at the new one
                    // with normalFont.
                    if (prevX != 0) {
                        GameApp.setFont(GameApp.highlightFont);
                        GameApp.drawGlyphRows(introText1, prevX, prevY, graphics);
                    }

                    // The text moves on even ticks, and on frame 21 so it gets a first position.
                    if ((tickCount & 1) == 0 || frameCount == 21) {
                        prevX = introTextX;
                        prevY = introTextY;
                        introTextX = (screenWidth >> 1) + GameApp.nextRandom() % 2;
                        introTextY = offY + 8 + GameApp.nextRandom() % 2;
                    }

                    GameApp.setFont(GameApp.normalFont);
                    GameApp.drawGlyphRows(introText1, introTextX, introTextY, graphics);
                }
                // From frame 102 the second text joins under the first.
                if (frameCount >= 102) {

                    if (prevX2 != 0) {
                        GameApp.setFont(GameApp.highlightFont);
                        GameApp.drawGlyphRows(introText2, prevX2, prevY2, graphics);
                    }

                    if ((tickCount & 1) == 0 || frameCount == 102) {
                        prevX2 = introText2X;
                        prevY2 = introText2Y;
                        introText2X = (screenWidth >> 1) + GameApp.nextRandom() % 2;
                        // Puts the second text block below the first, one fontActiveSpace per line of
                        // introText1.
                        introText2Y = offY + 16 + GameApp.fontActiveSpace * introText1.length + GameApp.nextRandom() % 2;
                    }

                    GameApp.setFont(GameApp.normalFont);
                    GameApp.drawGlyphRows(introText2, introText2X, introText2Y, graphics);
                }

                (graphics).setClip(offX, offY, designWidth, designHeight - shakeAmount);
                // Frames 20 and 100 stamp the explosion layer and start an 8-unit shake.
                if (frameCount == 20) {
                    (graphics).drawImage(introLayer2, 20, offY, 0);
                    shakeAmount = 8;
                }
                if (frameCount == 100) {
                    (graphics).drawImage(introLayer2, 70, offY, 0);
                    shakeAmount = 8;
                }
                if (frameCount == 101) {
                    (graphics).drawImage(introLayer2, 100, offY, 0);
                }

                (graphics).drawImage(introLayer0, -frameCount + offX, introY, 0);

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
                    // Camera set-up for the following 3D shots: easing stopped, target 200 units
                    // beyond the boss.
                    camDirX = 0;
                    camDirY = 0;
                    camSpeedX = 0;
                    camSpeedY = 0;
                    camTargetX = -posX[introBossSlot] + 200;
                    camTargetY = -posY[introBossSlot];
                    camX = -288;
                    // camY is assigned before the comparison, so both sides are equal and
                    // camDirY ends as 2.
                    camDirY = (camTargetY > (camY = camTargetY)) ? 1 : 2;
                    (graphics).setColor(0);
                    (graphics).setClip(0, 0, screenWidth, hudBaseY);
                    (graphics).fillRect(0, 0, screenWidth, hudBaseY);
                    (graphics).setColor(16777215);
                    (graphics).fillRect(offX, offY, designWidth, designHeight);
                }

                (graphics).translate(-shakeX, -shakeY);

            } else if (frameCount > 176 && frameCount < 220) {

                // ── Phase 1b: 3D view aligned to the type-4 slot ──────────────────
                render3d = true;
                (camera).align(actorNodes[introKind4Slot]);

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

                // Back to 2D drawing; the layers scroll at half and full speed.
                render3d = false;
                (graphics).setClip(offX, offY, designWidth, designHeight);
                // The back layer moves one unit every two frames.
                int template = -(frameCount - 220) >> 1;

                (graphics).drawImage(introLayer1, template + offX, offY, 0);
                (graphics).drawImage(introLayer0, -(frameCount - 220) + offX, introY, 0);

                // ── Phase transition: small white box ────────────────────────────
                if (frameCount == 339) {
                    (graphics).setColor(16777215);
                    (graphics).fillRect(offX + (designWidth >> 2), offY + (designHeight >> 2),
                            designWidth >> 1, designHeight >> 1);
                }

                // ── Phase 2 text overlay (fires from frameCount ≥ 220) ────────────
                if (frameCount >= 220) {

                    if (prevX != 0) {
                        GameApp.setFont(GameApp.highlightFont);
                        GameApp.drawGlyphRows(introText3, prevX, prevY, graphics);
                    }

                    if ((tickCount & 1) == 0) {
                        prevX = introTextX;
                        prevY = introTextY;
                        introTextX = (screenWidth >> 1) + GameApp.nextRandom() % 2;
                        introTextY = offY + 8 + GameApp.nextRandom() % 2;
                    }

                    GameApp.setFont(GameApp.normalFont);
                    GameApp.drawGlyphRows(introText3, introTextX, introTextY, graphics);
                }

                // ── End of Phase 2: set up camera values ──────────────────────────
                if (frameCount == 340) {
                    // Second camera set-up: the camera starts 256 units off on x and 200 below the
                    // target, easing toward the boss.
                    camDirX = 0;
                    camDirY = 0;
                    camSpeedX = 0;
                    camSpeedY = 0;
                    camTargetX = -posX[introBossSlot] + 100;
                    camTargetY = -posY[introBossSlot];
                    camX = -posX[introBossSlot] - 256;
                    // camY is assigned first as camTargetY + 200, so the comparison is false
                    // and camDirY is 2.
                    camDirY = (camTargetY > (camY = camTargetY + 200)) ? 1 : 2;
                    (graphics).setColor(0);
                    (graphics).setClip(0, 0, screenWidth, hudBaseY);
                    (graphics).fillRect(0, 0, screenWidth, hudBaseY);
                    (graphics).setColor(16777215);
                    (graphics).fillRect(offX, offY, designWidth, designHeight);
                }

            } else if (frameCount > 340 && frameCount < 400) {

                // ── Phase 2b: 3D view aligned to the type-5 slot ──────────────────
                render3d = true;
                (camera).align(actorNodes[introBossSlot]);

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
                    // Hides the skip icon for the next phase.
                    skipIconFrame = -1;
                }

            } else if (frameCount >= 400 && frameCount < 459) {

                // ── Phase 3: layers slide, then everything scrolls up ─────────────
                (graphics).setColor(0);
                (graphics).setClip(0, 0, screenWidth, hudBaseY);
                (graphics).fillRect(0, 0, screenWidth, hudBaseY);

                // Layers slide left at two and four units per frame until frame 440, then hold at
                // -40.
                render3d = false;
                int context = 400 - frameCount;
                int frame = frameCount;

                // After frame 445 the scene scrolls up faster each frame, e.g. 4 then 8 more; once
                // it clears the top the local frame becomes 459 so only the later drawing steps
                // run.
                if (frame >= 445) if ((introScrollY += -(frame - 445) << 2) + hudBaseY < 0) frame = 459;

                (graphics).setClip(offX, offY, designWidth, designHeight);

                int stack = frame < 440 ? context : -40;
                (graphics).drawImage(introLayer1, (stack << 1) + offX, offY + introScrollY, 0);

                if (frame == 437) {
                    (graphics).drawImage(introLayer2, 50, offY + introScrollY, 0);
                }

                (graphics).drawImage(introLayer0, (stack << 2) + offX, introY + introScrollY, 0);

                // ── Phase transition: white flash full-screen ────────────────────
                if (frame == 438) {
                    (graphics).setColor(16777215);
                    (graphics).fillRect(offX, offY, designWidth, designHeight);
                }

                // ── Text overlay ──────────────────────────────────────────────────
                if (frame < 445) {

                    if (prevX != 0) {
                        GameApp.setFont(GameApp.highlightFont);
                        GameApp.drawGlyphRows(introText4, prevX, prevY + introScrollY, graphics);
                    }

                    if ((tickCount & 1) == 0) {
                        prevX = introTextX;
                        prevY = introTextY;
                        introTextX = (screenWidth >> 1) + GameApp.nextRandom() % 2;
                        introTextY = offY + 8 + GameApp.nextRandom() % 2;
                    }

                    GameApp.setFont(GameApp.normalFont);
                    GameApp.drawGlyphRows(introText4, introTextX, introTextY + introScrollY, graphics);
                }

            } else if (frameCount >= 459) {

                // ── Phase 4: setup (frame 459), then the type-0 slot moves ────────
                if (frameCount == 459) {
                    // Last phase: 3D on, the camera placed on the hero 200 units below its target,
                    // and the hero set to climb down.
                    render3d = true;
                    skipIconFrame = 2;
                    (graphics).setClip(0, 0, screenWidth, screenHeight);
                    (graphics).setColor(0);
                    (graphics).fillRect(0, 0, screenWidth, hudBaseY);
                    (graphics).setColor(16777215);
                    (graphics).fillRect(offX + (designWidth >> 2), offY + (designHeight >> 2),
                            designWidth >> 1, designHeight >> 1);
                    camDirX = 0;
                    camDirY = 0;
                    camSpeedX = 0;
                    camSpeedY = 0;
                    // Camera set-up for the hero's descent.
                    camTargetX = -posX[introHeroSlot];
                    camTargetY = -posY[introHeroSlot];
                    camX = camTargetX;
                    camY = camTargetY + 200;
                    // State 128 means climbing in this phase.
                    actorState[introHeroSlot] = 128;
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
                camTargetX = -posX[introHeroSlot];
                // The camera target follows the hero each frame.
                camTargetY = -posY[introHeroSlot];
                (camera).align(actorNodes[introHeroSlot]);

                // Climbs down by moveSteps each frame while the column continues, then stops with
                // state 0.
                if (actorState[introHeroSlot] == 128) {
                    int actorX = posX[introHeroSlot];
                    int actorY = posY[introHeroSlot];
                    int actorType = actorKind[introHeroSlot];
                    int step = moveSteps[actorKind[introHeroSlot]];

                    if (findPickupColumn(actorX, actorY + step) >= 0) {
                        posY[introHeroSlot] += step;
                        actorNodes[introHeroSlot].setTranslation(0.0F, (-step - actorY) * WORLD_SCALE, -actorX * WORLD_SCALE);
                    } else actorState[introHeroSlot] = 0;

                    // Loops the climbing clip 8.
                    if (actorFrame[introHeroSlot] + 1 >> 8 != 8
                            || (actorFrame[introHeroSlot] + 1 & 0xFF) >= actorAnims[actorType][8].length)
                        actorFrame[introHeroSlot] = 2048;
                    else ++actorFrame[introHeroSlot];

                    actorNodes[introHeroSlot].animate(actorAnims[actorType][8][actorFrame[introHeroSlot] & 0xFF]);

                    // Vertical easing re-aims each frame as the hero descends.
                    camDirY = (camY < camTargetY) ? 1 : 2;
                }

                // The fifth text shows until frame 499.
                if (frameCount < 499) {

                    if (prevX != 0) {
                        GameApp.setFont(GameApp.highlightFont);
                        GameApp.drawGlyphRows(introText5, prevX, prevY, graphics);
                    }

                    if ((tickCount & 1) == 0) {
                        prevX = introTextX;
                        prevY = introTextY;
                        introTextX = (screenWidth >> 1) + GameApp.nextRandom() % 2;
                        introTextY = offY + 8 + GameApp.nextRandom() % 2;
                    }

                    GameApp.setFont(GameApp.normalFont);
                    GameApp.drawGlyphRows(introText5, introTextX, introTextY, graphics);
                }

            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Insets the 3D viewport by (5 - viewSize) sixteenths of the screen on each side. For
     * example, a width of 240 and a value of 3 give clipX 30 and clipWidth 180. The camera aspect
     * ratio follows the inset area.
     */
    private static void resetView() {
        // Margins in sixteenths of the screen: 13 on the 208 screen, so viewSize 3 gives clipY 26.
        int bonus = screenWidth >> 4;
        int margin = screenHeight >> 4;
        int offset2 = 5 - viewSize;
        clipX = bonus * offset2;
        clipY = margin * offset2;
        clipWidth = screenWidth - (clipX << 1);
        // The height ends at hudBaseY, so viewSize 3 gives 177 - 52 = 125.
        clipHeight = hudBaseY - (clipY << 1);
        (camera).setPerspective(90.0F, clipWidth / (float) clipHeight, 0.01F, 6.0F);

        (graphics).setColor(0);
        (graphics).setClip(0, 0, screenWidth, hudBaseY);
        (graphics).fillRect(0, 0, screenWidth, hudBaseY);
    }

    private static void startScene() {
        // Drops the key that started the intro.
        clearInput();
    }

    /**
     * Resets the progress fields to their new-game values and clears the first 9 collected
     * entries, the same span loadGame reads.
     */
    private static void resetLevel() {

        // A new game starts with weapon type 2 at level 0, damage 1, and nothing else carried.
        weaponType = 2;
        weaponLevel = 0;
        weaponDamage = 1;

        helmetType = 0;
        helmetEnergy = 0;
        armorType = 0;
        armorEnergy = 0;
        gearType = 0;
        gearAmount = 0;

        prizeCounter = 0;

        int k = 9;

        while (--k >= 0) collected[k] = 0;

        // Redraws the panel with the reset gear.
        dirtyFlag = true;

        // Shows the starting weapon and resets the hero's maximum to base.
        refreshWeaponMeshes();
    }
}
