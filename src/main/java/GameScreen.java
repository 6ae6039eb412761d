import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.World;

/**
 * Full-screen canvas that runs its own thread. All game state is static. run() loads assets, shows
 * the menus, then ticks and renders about every 50 ms until menuSelectionDone becomes false.
 */
final class GameScreen extends GameCanvas implements Runnable {

    private static final int BASE_WIDTH = 176;
    private static final int BUTTON_SIZE = 32;

    /**
     * Parallel per-actor arrays share one slot index, so every array must keep the same length of
     * 32.
     */
    private static int activeCount;
    private static int[] posX = new int[32];
    private static int[] posY = new int[32];
    private static int[] actorKind = new int[32];
    private static Group[] actorNodes = new Group[32];
    private static int[] actorDir = new int[32];
    private static int[] actorAngle = new int[32];
    private static int[] actorFrame = new int[32];
    private static int[] health = new int[32];
    private static int[] actorState = new int[32];
    private static int[] actorTimer = new int[32];
    private static int[] mode = new int[32];
    private static int[] attached = new int[32];
    private static int[] actorAux = new int[32];
    private static boolean[] active = new boolean[32];

    private static int[] itemCosts = {5, 1, 3, 2, 2, 2, 3, 4};
    private static int[] levelParams = {300, 150, 1, 300, 1000, 10000, 20, 1};
    /**
     * Filled in the constructor by a loop over damageTable.length that also indexes itemCounters,
     * so itemCosts and levelParams must stay the same length (8 each).
     */
    private static int[] damageTable = new int[levelParams.length];
    private static int[] itemCounters = new int[itemCosts.length];

    private static World world = new World();
    private static Camera camera = new Camera();

    private static Group[] highlightGroups = new Group[8];
    private static Group[] landGroups = new Group[14];
    private static int[][][] animFrames2 = new int[8][15][];
    private static int[][] animKeys = new int[8][];

    private static Graphics graphics;
    private static Graphics3D graphics3D = Graphics3D.getInstance();
    static int screenWidth;
    static int clipHeight;
    private static boolean menuSelectionDone = false;
    static int inputState;
    private static int lastKeyCode;
    private static int keyQueueSize;

    private static int[] keyHistory = new int[16];

    private static Image backgroundImage;
    private static int frame;
    private static int frameCount2;
    private static boolean musicOn = true;

    private static int bonusTier;
    private static int idleTicks;

    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int animStep;

    private static boolean exiting = false;

    private static int fadeLevel;
    private static boolean dirtyFlag = true;
    private static int hudBaseY;
    private static Image barImage;
    private static int barFullWidth;
    private static int barHeight;
    private static int barX;
    private static int barY;
    private static Image barBgImage;
    private static int barRightX;
    private static int barBgX;
    private static int textColor = -65536;
    private static int attackerIndex;
    private static boolean infoVisible = true;
    private static byte[] jumpData;
    private static int jumpMax;
    private static int camX;
    private static int bonusTimer;
    private static int comboTimer;
    private static int bonusCount;
    private static int cameraX = 30;
    private static int invulnTimer;
    private static int fadeX;
    private static int fadeY;
    private static short[] cameraData;
    private static int cameraDataMax;
    private static int camFrameX;
    private static int camDir;
    private static boolean attackFromRight;
    private static int idleTimer;
    private static boolean gameOver;
    private static boolean playerInRange = false;
    private static boolean attackFlagA;
    private static boolean attackFlagB;
    private static boolean attackFlagC;
    private static boolean attackFlagD;
    private static boolean attackFlagE;
    private static boolean attackFlagF;
    private static int introTimer;
    private static int exitTimer;
    private static byte[][] animFrames = new byte[14][];
    private static byte[] mapBytes;
    private static int[] gridCells;

    private static int effectCount;
    private static int[] effectX2;
    private static int[] effectY2;
    private static int[] effectType;

    private static int[] discovered;

    private static Group[] enemyGroups;

    private static Group prizeGroup;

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
    private static int scrollY;

    private static int[] levelCosts = new int[]{1, 5, 10, 18, 25, 1, 3, 7, 12, 20, 1, 2, 4, 8, 12, 1, 3, 6, 10, 20, 1, 2, 3, 4, 5};
    private static int[] levelTimes = new int[]{5, 10, 20, 30, 60, 5, 8, 15, 25, 40, 2, 5, 10, 15, 25, 5, 10, 20, 30, 60, 1, 3, 7, 12, 20};
    /**
     * Scaled in place once in run() by a loop over labelY.length that also indexes panelY, so both
     * arrays must stay the same length (9).
     */
    private static int[] labelY = new int[]{41, 51, 61, 41, 51, 61, 41, 51, 61};
    private static int[] panelY = new int[]{10, 10, 10, 19, 19, 19, 28, 28, 28};
    private static int panelCenterX = 20;
    private static int panelCenterY = 18;
    private static int buttonHeight = 24;
    private static int buttonSpacing = 20;
    private static int fontHeight = 14;
    private static int footerY = 12;
    private static boolean aboutShown = false;
    private static int[] labelPosX = new int[]{80, 107, 134, 162};

    private static byte[][] foundTexts;
    private static int levelIndex;
    private static int foundCount;
    /**
     * One byte per entry, 9 in all, matching the 9 entries of labelY and panelY.
     */
    private static byte[] collected = new byte[9];
    private static Group[] pickupGroups;
    private static int[] triggerX;
    private static int[] triggerY;
    private static int[] triggerState;
    private static int triggerCount;
    private static int[] itemOriginX;
    private static int[] itemOriginY;
    private static int[] itemStates;
    private static int speedBoostTimer;
    private static int invincibleTimer;
    private static int healTimer;
    private static int difficultyDelay;
    private static boolean inputLocked = false;
    private static Image iconImage;
    private static int pickupCount;
    private static int effectsY;
    private static int[] movingX;
    private static int[] movingY;
    private static int[] movingMaxX;
    private static int[] movingMaxY;
    private static int[] movingMinX;
    private static int[] movingMinY;
    private static int[] movingNode;
    private static int[] movingDirs;
    private static int movingCount;
    private static byte[] tileTypes = new byte[]{2, 2, 3, 3, 3, 4, 4, 5, 5, 6, 1, 1, 1, 1, 1, 7, 7, 7, 7, 7};
    private static int[] pickupX;
    private static int[] pickupY;
    private static int doorCount;
    private static Image iconA;
    private static Image iconB;
    private static Image iconC;
    private static Image iconD;
    private static int menuX = 118;
    private static int menuY = 140;
    private static int maxMenuIndex = 2;
    private static boolean bgmPlaying = false;
    private static boolean inMenu = true;
    private static boolean pauseHandled = true;
    private static int currentMenu = 0;
    private static int menuCursor;
    private static int submenuCursor;
    private static int introTimer2;
    private static int scrollIndex;
    private static int settingsCursor;
    private static int pauseCursor;
    private static byte[][] menuItems;
    private static byte[][] exitLabels;
    private static byte[][] aboutLabels;
    private static byte[][] continueLabels;
    private static byte[][] helpLabels;
    private static byte[][] optionItems;
    private static byte[][] pauseItems;
    private static byte[][] onLabels;
    private static byte[][] ingameLabels;
    private static byte[][] pauseSoundIcons;
    private static byte[] waitText;
    private static byte[][] digitSprites;
    private static int musicVolume = 5;
    private static int sfxVolume = 0;
    private static boolean skipFirstLevel;
    private static byte[][] introLabels;
    private static int frameCount;
    private static byte[][] sparkFrames;
    private static int sparkTicks;
    private static int sparkCount;
    private static byte[][] comboTexts;
    private static int comboIndex;
    private static int comboMax;
    private static byte[][] fireFrames;
    private static int fireTicks;
    private static int fireCount;
    private static byte[][] endTexts;
    private static int endIndex;
    private static int endMax;
    private static byte[][] cloudFrames;
    private static int cloudCount;
    private static int congIndex;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectSlot;
    private static int[] effectBase;
    private static int[] effectPhase;
    private static int effectTotal;
    private static boolean bossSlot = false;
    private static int bossIndex;
    private static boolean cutscene = false;
    private static boolean cameraFollow = true;
    private static Image iconImage2;
    private static Image arrowImage;
    private static Image checkImage;
    private static int buttonScroll;
    private static int buttonIndex;
    private static int enemyIndex;
    private static int offX;
    private static int offY;
    private static int designWidth = 176;
    private static int designHeight = 176;
    private static int introY;
    private static byte[][] aboutText;
    private static byte[][] helpText;
    private static byte[][] introPhase3;
    private static byte[][] creditsText;
    private static byte[][] introPhase5;
    private static Image skipIcon;
    private static int skipIconWidth;
    private static int skipIconFrameHeight;
    private static int iconFrame = -1;
    private static int iconX;
    private static int iconY2;
    private static int prevX;
    private static int overlayAlpha;
    private static int hudMargin;
    private static int nextY2;
    private static int prevX2;
    private static int prevY2;
    private static int finalScore;

    static {
        System.currentTimeMillis();
    }

    public GameScreen() {
        super(false);
        // Counts down from length - 1 to 0, copying the defaults into the working arrays.
        for (int i = damageTable.length; --i >= 0;) {
            itemCounters[i] = itemCosts[i];
            damageTable[i] = levelParams[i];
        }

        // Rows 5, 7, 8, 12 and 13 are left null.
        animFrames[0] = new byte[]{-4, 1, 1, -3, 1, 1, -2, 1, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1, 2, 1, 1, 3, 1, 1};
        animFrames[1] = new byte[]{-2, 1, 1, -2, 2, 1, -2, 3, 1, -2, 4, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1};
        animFrames[2] = new byte[]{-2, 1, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 2, 1, 1, 3, 1, 1, 4, 1};
        animFrames[3] = new byte[]{-4, 2, 2, -3, 2, 3, -3, 1, 4, -2, 1, 5, -2, 2, 1, -1, 1, 1, -1, 0, 2, 0, 0, 3, 0, -1, 4, 1, -1, 5, 1, 0, 1, 2, -1, 1, 2, -2, 2, 3, -2, 3};
        animFrames[4] = new byte[]{-2, 1, 1, -1, 1, 1, 0, 1, 1, 1, 1, 1};
        animFrames[6] = new byte[]{-4, 1, 1, -3, 1, 1, -2, 1, 7, 1, 1, 1, 2, 1, 1, 3, 1, 1};
        animFrames[9] = new byte[]{-2, 2, 8, -1, 2, 8, 0, 2, 8, 1, 2, 8};
        animFrames[10] = new byte[]{1, 0, 1, 1, -1, 1, 1, -2, 1, 1, -3, 1, 1, -4, 1, -1, 0, 1, -1, -1, 1, -1, -2, 1, -1, -3, 1, -1, -4, 1};
        animFrames[11] = new byte[]{-2, -1, 6, -2, 0, 1, -1, 0, 6, -1, 1, 1, 0, 1, 6, 0, 2, 1, 1, 2, 6, 1, 3, 1};

        setFullScreenMode(true);

        graphics = getGraphics();

        // run() starts here, so every field it reads must already be set above.
        new Thread((Runnable) this).start();
    }

    protected final void showNotify() {
        exiting = true;
    }

    protected final void hideNotify() {
        exiting = true;
    }

    public final void run() {
        try {
            // The main loop at the end of run() keeps going while this stays true. Once it is
            // false, run() drops its references and returns.
            menuSelectionDone = true;
            setFullScreenMode(true);
        // Polls every 50 ms until getGraphics() returns a context, flushing before each try.
        waitForGraphics: while (true) {
            Thread.sleep(50L);
            flushGraphics();
            graphics = getGraphics();
            if (graphics != null) {
                break waitForGraphics;
            }
            continue;
        }
        // All later layout comes from these sizes. Width 208 against BASE_WIDTH 176 gives an
        // x-scale of about 1.18, and height 208 against 208 gives a y-scale of 1.
        screenWidth = 208;
        clipHeight = 208;
        System.gc();
        Image logo = Image.createImage("/logo.png");
        graphics.setClip(0, 0, screenWidth, clipHeight);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, clipHeight);
        // Shift binds looser than minus, so this is (208 - width) >> 1. A 100-pixel logo is drawn
        // at x = 54, which centres it.
        graphics.drawImage(logo, screenWidth - logo.getWidth() >> 1, clipHeight - logo.getHeight() >> 1, 0);
        flushGraphics();
        Thread.sleep(2000L);
        if (screenWidth < 176) {
            Assets.mainFont = 2;
            Assets.altFont = 3;
        }
        Assets.init();
        clearInput();
        // Input is cleared before each screen so a key held from the step before doesn't end it at
        // once. Each screen is redrawn until its update returns true.
        while (!Assets.updateFirstScreen(graphics)) {
            flushGraphics();
            Thread.sleep(50L);
        }
        clearInput();
        while (!Assets.updateSecondScreen(graphics)) {
            flushGraphics();
            Thread.sleep(50L);
        }
        graphics.setClip(0, 0, screenWidth, clipHeight);
        graphics.drawImage(Image.createImage("/splash.png"), 0, 0, 0);
        flushGraphics();
        try {
            System.gc();
            // With clipHeight 208 this is 208 - 32 + 1 = 177, the top of the button strip.
            hudBaseY = clipHeight - (int) (BUTTON_SIZE * ((float) clipHeight / 208)) + 1;
            menuItems = Assets.loadLines("menu");
            exitLabels = Assets.loadLines("exit");
            aboutLabels = Assets.loadLines("about");
            continueLabels = Assets.loadLines("continue");
            // Wrap width is 100 scaled by screenWidth / 176, about 118 on a 208-wide screen.
            helpLabels = Assets.wrapText(Assets.loadText("help"), scaleRound(100, (float) screenWidth / (float) BASE_WIDTH));
            optionItems = Assets.loadLines("settings");
            pauseItems = Assets.loadLines("restart");
            onLabels = Assets.loadLines("on");
            ingameLabels = Assets.loadLines("ingame");
            pauseSoundIcons = Assets.loadLines("son");
            waitText = Assets.loadText("wait");
            digitSprites = Assets.loadLines("potion");
            introLabels = Assets.loadLines("intro");
            // Each of these counts is the highest valid index (length - 1), not the number of
            // lines.
            sparkCount = (sparkFrames = Assets.loadLines("tips")).length - 1;
            comboMax = (comboTexts = Assets.loadLines("combo")).length - 1;
            fireCount = (fireFrames = Assets.loadLines("prize")).length - 1;
            endMax = (endTexts = Assets.loadLines("end")).length - 1;
            cloudCount = (cloudFrames = Assets.loadLines("cong")).length - 1;
            skipIcon = loadImage("/iskip.png");
            skipIconWidth = skipIcon.getWidth();
            // The skip icon holds three frames stacked vertically. The main loop clips to one
            // frame and shifts the image up by frame times height.
            skipIconFrameHeight = skipIcon.getHeight() / 3;
            barImage = loadImage("/life.png");
            barBgImage = loadImage("/life.border.png");
            barFullWidth = barImage.getWidth();
            // life.png holds two rows, so one bar is half the image height.
            barHeight = barImage.getHeight() >> 1;
            // Centres the fill inside the border, 4 pixels in. A 60-wide border around a 50-wide
            // bar gives 4 + 5 = 9.
            barX = 4 + (barBgImage.getWidth() - barFullWidth >> 1);
            barY = 8 + (barBgImage.getHeight() - barHeight >> 1);
            barBgX = screenWidth - 4 - barBgImage.getWidth();
            // Right edge of the fill inside a border aligned 4 pixels from the right of the
            // screen.
            barRightX = screenWidth - 4 - (barBgImage.getWidth() - barFullWidth >> 1);
            digitImage = loadImage("/potion.png");
            // potion.png is four frames wide. weapons.png below is a 5 by 5 grid.
            digitW = digitImage.getWidth() >> 2;
            digitH = digitImage.getHeight();
            hudSheet = loadImage("/weapons.png");
            hudSheetWidth = hudSheet.getWidth() / 5;
            hudSheetHeight = hudSheet.getHeight() / 5;
            prizeGroup = (Group) loadMesh("/prize.m3g");
            float scaleX = (float) screenWidth / (float) BASE_WIDTH;
            float scaleY = (float) clipHeight / 208;
            // Values are overwritten in place, so this must run only once. labelY uses the
            // x-scale, while panelY uses the y-scale and is offset by hudBaseY.
            for (int i = labelY.length; --i >= 0;) {
                labelY[i] = scaleRound(labelY[i], scaleX);
                panelY[i] = scaleRound(panelY[i], scaleY) + hudBaseY;
            }
            Assets.setFont(2);
            panelCenterX = scaleRound(panelCenterX, scaleX);
            panelCenterY = scaleRound(panelCenterY, scaleY) + hudBaseY;
            buttonHeight = scaleRound(buttonHeight, scaleX);
            buttonSpacing = scaleRound(buttonSpacing, scaleY);
            // Must follow setFont(2) so that Assets.fontHeight is the font used here. Subtracting
            // half of it centres text on the scaled line.
            footerY = scaleRound(footerY, scaleY) + hudBaseY - (Assets.fontHeight >> 1) + 1;
            // This field is separate from Assets.fontHeight and is the x-scaled row height minus
            // 1.
            fontHeight = scaleRound(fontHeight, scaleX) - 1;
            foundTexts = Assets.loadLines("found");
            for (int i = labelPosX.length; --i >= 0;) {
                labelPosX[i] = scaleRound(labelPosX[i], scaleX);
            }
            iconImage = loadImage("/effects.png");
            // One third of the width of effects.png.
            pickupCount = iconImage.getWidth() / 3;
            effectsY = barY + barBgImage.getHeight() + 2;
            System.gc();
            // Loads land.13.m3g down to land.0.m3g, one per landGroups slot.
            for (int i = 14; --i >= 0;) {
                landGroups[i] = (Group) loadMesh(new StringBuffer().append("/land.").append(i).append(".m3g").toString());
            }
            // three header bytes, then the cells as little-endian ints
            byte[] gridBytes = Assets.loadBytes("/grid.bin");
            int bytePos = 0;
            bytePos++;
            byte gridW = gridBytes[0];
            bytePos++;
            // Multiplies first, then shifts right by 5, the same as dividing by 32: 64 * 64 >> 5 =
            // 128. The header bytes are signed, so values above 127 come out negative.
            int cellCount = gridW * gridBytes[1] >> 5;
            bytePos++;
            gridCells = new int[cellCount * gridBytes[2]];
            int cellIndex = 0;
            // The body runs before the bound is checked, so a zero-length grid throws on the first
            // store, and the handler below catches it. The file must hold 3 + 4 * cells bytes.
            for (int cellTotal = gridCells.length; ; ) {
                gridCells[cellIndex] = gridBytes[bytePos++] & 0xFF | (gridBytes[bytePos++] & 0xFF) << 8 | (gridBytes[bytePos++] & 0xFF) << 16 | (gridBytes[bytePos++] & 0xFF) << 24;
                cellIndex++;
                if (cellIndex < cellTotal) {
                    continue;
                }
                break;
            }
            loadModels();
            // Mirrors the camera on the X and Z axes.
            camera.scale(-1F, 1F, -1F);
            cameraData = Assets.loadShorts("camera.bin");
            cameraDataMax = cameraData.length - 1;
            jumpData = Assets.loadBytes("jump.bin");
            jumpMax = jumpData.length - 1;
            byte[] settingsBytes;
            // Without a saved record, musicVolume stays 5 and sfxVolume stays 0. A record needs at
            // least two bytes.
            if ((settingsBytes = Assets.loadRecord("settings")) != null) {
                musicVolume = settingsBytes[0];
                sfxVolume = settingsBytes[1];
            }
            exiting = false;
            inMenu = true;
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (!Sound.isPlaying()) {
            Sound.play("menu");
        }
        Assets.setFont(Assets.mainFont);
        Assets.drawText(Assets.loadText("press"), screenWidth >> 1, clipHeight - Assets.fontHeight - 2, graphics);
        flushGraphics();
        clearInput();
        // Waits for the fire bit, which FIRE or key '5' sets.
        while ((inputState & 0x100) == 0) {
            Thread.sleep(50L);
        }
        clearInput();
        while (menuSelectionDone) {
            long startMillis = System.currentTimeMillis();
            tick();
            renderFrame();
            // iconFrame -1 hides the skip icon.
            if (skipIcon != null && iconFrame >= 0) {
                int iconX = screenWidth - skipIconWidth;
                int iconY = clipHeight - skipIconFrameHeight;
                graphics.setClip(iconX, iconY, skipIconWidth, skipIconFrameHeight);
                graphics.drawImage(skipIcon, iconX, iconY - skipIconFrameHeight * iconFrame, 0);
            }
            flushGraphics();
            int frameMillis = (int) (System.currentTimeMillis() - startMillis);
            // Catch-up ticks keep the game speed when rendering is slow. missedFrames starts at
            // frameMillis / 50. It gives one extra tick from 100 ms and a second from 250 ms. A
            // 120 ms frame gets one extra tick, and a 260 ms frame gets two.
            if (musicOn) {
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
            // Sleeps out the rest of the 50 ms frame. A slow frame still sleeps 1 ms so other
            // threads can run.
            if (frameMillis < 50) {
                Thread.sleep(50 - frameMillis);
                continue;
            }
            Thread.sleep(1L);
        }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Drops the references so the garbage collector can reclaim them once the loop ends or an
        // exception leaves it.
        animFrames2 = null;
        animKeys = null;
        camera = null;
        cameraData = null;
        levelTimes = null;
        levelCosts = null;
        levelParams = null;
        itemCosts = null;
        graphics = null;
        graphics3D = null;
        tileTypes = null;
        iconImage = null;
        barImage = null;
        barBgImage = null;
        iconA = null;
        digitImage = null;
        hudSheet = null;
        jumpData = null;
        keyHistory = null;
        landGroups = null;
        damageTable = null;
        backgroundImage = null;
        menuItems = null;
        aboutLabels = null;
        continueLabels = null;
        exitLabels = null;
        helpLabels = null;
        optionItems = null;
        highlightGroups = null;
        gridCells = null;
        animFrames = null;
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
        labelY = null;
        labelPosX = null;
        panelY = null;
        collected = null;
        itemCounters = null;
        comboTexts = null;
        cloudFrames = null;
        endTexts = null;
        foundTexts = null;
        ingameLabels = null;
        pauseSoundIcons = null;
        introLabels = null;
        sparkFrames = null;
        onLabels = null;
        digitSprites = null;
        fireFrames = null;
        pauseItems = null;
        waitText = null;
        Assets.release();
        System.gc();

    }

    /**
     * Sets bits in inputState: 2 up, 4 left, 0x20 right, 0x40 down, 0x100 fire, 0x1000000 for the
     * listed key codes. Each press also appends a snapshot to keyHistory.
     */
    protected final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        int key = keyCode;
        Canvas canvas = this;
        handled: {
            // getGameAction throws IllegalArgumentException for a code that isn't a valid key, so
            // the digit and code checks below still run.
            try {
                switch (canvas.getGameAction(key)) {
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
                        // These codes report FIRE but are kept out of the fire bit. They fall
                        // through to the second switch and set 0x1000000 instead.
                        switch (key) {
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

            switch (key) {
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
                // Digit keys set the same bits as the game actions, so the result doesn't depend
                // on how the device maps them.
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
                    inputLocked = true;
                    break;
                default:
                    break;
            }
        }

        // Slots 1 to 15 are filled through the pre-increment, and slot 0 is never written here.
        // Once 15 presses are queued, later presses are not recorded. clearInput() doesn't reset
        // this count.
        if (keyQueueSize < 15) {
            keyHistory[++keyQueueSize] = inputState;
        }


    }

    /**
     * Mirrors keyPressed and clears the matching bits. lastKeyCode goes back to 0 on any release.
     */
    protected final void keyReleased(int keyCode) {
        lastKeyCode = 0;
        inputLocked = false;
        try {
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
            // Codes 49, 51, 55 and 57 leave inputState unchanged.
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
                inputLocked = true;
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

                // Clears only bit 0x1000000 and keeps every other bit.
                inputState &= 0xfeffffff;
                return;
            default:
                return;
        }
    }

    /**
     * Resets the bits and the last key, but leaves keyHistory and keyQueueSize as they are.
     */
    static void clearInput() {
        inputState = 0;
        lastKeyCode = 0;
    }
}
