import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.World;

/**
 * All game and menu state is static, with one screen at a time. Actors live in parallel arrays of
 * 32 slots, and slot 0 is always the player.
 */
final class GameScreen extends GameCanvas implements Runnable {
    private static int actorCount;
    /**
     * Every actor array below is indexed by the same slot number, so all of them must stay at 32
     * together.
     */
    private static int[] actorX = new int[32];
    private static int[] actorY = new int[32];
    private static Group[] actorGroups = new Group[32];
    private static int[] actorAngle = new int[32];
    private static int[] actorFrame = new int[32];
    private static int[] health = new int[32];
    private static int[] actorState = new int[32];
    /// non-zero while the actor's group is attached to the world
    private static int[] actorAttached = new int[32];
    private static int[] actorAux = new int[32];
    private static boolean[] actorActive = new boolean[32];
    private static int[] levelParams = {300, 150, 1, 300, 1000, 10000, 20, 1};
    private static int[] directionFlags = new int[levelParams.length];
    private static World world = new World();
    private static Camera camera = new Camera();
    private static Group[] enemyGroups = new Group[8];
    private static int[][][] enemyFrames = new int[8][15][];
    private static Graphics graphics;
    private static Graphics3D graphics3D = Graphics3D.getInstance();
    static int screenWidth;
    static int screenHeight;
    private static boolean running = false;
    static int keyPressed;
    private static int tick;
    private static int shake;
    private static int gameOverTimer;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean paused;
    private static int pauseSelection;
    private static boolean levelStarted;
    private static int viewBottom;
    private static int iconX;
    private static boolean controlsActive;
    private static int cameraX;
    private static int cameraY;
    private static int cameraDistance;
    private static int inventoryOffset;
    private static int[] inventoryX;
    private static byte[][] levelTitles;
    private static int levelTitleTimer;
    private static int titleIndex;
    private static byte[] inventory;
    private static Group[] sceneryGroups;
    private static int[] sceneryX;
    private static int[] sceneryY;
    /// non-zero while the scenery group is attached to the world
    private static int[] sceneryAttached;
    private static int level;
    private static int iconThird;
    private static int iconFirst;
    private static int iconSecond;
    private static boolean showInventory;
    private static Image iconsImage;
    private static int iconWidth;
    private static int iconY;
    private static Image menuImage;
    private static Image menuImage2;
    private static Image menuImage3;
    private static Image menuImage4;
    private static int menuX;
    private static int menuY;
    private static int lineSpacing;
    private static boolean menuBarDrawn;
    private static boolean inMenu;
    private static int menuScreen;
    private static int mainSelection;
    private static int exitSelection;
    private static int playSelection;
    private static int creditsScroll;
    private static int settingsSelection;
    private static int gameOverSelection;
    private static byte[][] mainMenuText;
    private static byte[][] exitMenuText;
    private static byte[][] helpText;
    private static byte[][] playMenuText;
    private static byte[][] creditsText;
    private static byte[][] settingsText;
    private static byte[][] gameOverText;
    private static byte[][] onOffText;
    private static byte[][] pauseText;
    private static byte[][] pauseSoundText;
    private static byte[][] inventoryText;
    private static int upperSlider;
    private static int lowerSlider;
    private static boolean noSavedLevel;
    private static byte[][] introText;
    private static int introStart;
    private static byte[][] firstHintText;
    private static int firstHintTimer;
    private static int firstHintLast;
    private static byte[][] secondHintText;
    private static int secondHintTimer;
    private static int secondHintLast;
    private static byte[][] thirdHintText;
    private static int thirdHintTimer;
    private static int thirdHintLast;
    private static byte[][] bossText;
    private static int bossTextTimer;
    private static int bossTextLast;
    private static byte[][] endingText;
    private static int endingLines;
    private static int bossTimer;
    private static boolean gameWon;
    private static int bossIndex;
    private static boolean newGamePending;
    private static boolean render3d;
    private static int softkeyState;

    /**
     * Runs one frame: the menu when inMenu is set, otherwise the 3D view plus the game overlays.
     * Menu key handling and drawing happen in the same pass.
     */
    private static void drawFrame() {
        if (inMenu) {
            // A null menuImage means the menu is being entered, so the one-time menu set-up runs
            // here.
            if (menuImage == null) {
                // After a win, progress goes back to level 0 and is saved, so the next continue
                // starts from the beginning.
                if (gameWon) {
                    int startX = 0;
                    loadLevel(0, startX, 0, 0);
                    saveProgress(0);
                    menuScreen = 0;
                }
                // Without a stored level record, the play menu hides its continue entry.
                noSavedLevel = Assets.loadRecord("level") == null;
                softkeyState = 1;
                System.gc();
                // Calling gc before each image load frees heap between the large decodes.
                try {
                    System.gc();
                    Thread.sleep(50L);
                    menuImage = Image.createImage("/menu.png");
                    try {
                        System.gc();
                        menuImage2 = Image.createImage("/menu2.png");
                        System.gc();
                        menuImage3 = Image.createImage("/menu3.png");
                        System.gc();
                        menuImage4 = Image.createImage("/menu4.png");
                    } catch (Exception ex) {
                    }
                    // menuX, menuY and lineSpacing are scaled in place, so this block must run
                    // only once. A second pass would scale them again.
                    if (!menuBarDrawn) {
                        // layout was designed for a 176x208 screen
                        float scaleX = (float) screenWidth / 176;
                        float scaleY = (float) screenHeight / 208;
                        menuX = (int) (menuX * scaleX);
                        menuY = (int) (menuY * scaleY);
                        // The added term is always 0, so spacing scales by scaleY alone; a spacing
                        // of 4 becomes 6 at scaleY 1.54.
                        lineSpacing = (int) (lineSpacing * (scaleY + (0.0F >= 0.5F ? 1 : 0)));
                        try {
                            System.gc();
                            Image bar = Image.createImage("/menu.bar.png");
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.drawImage(bar, 0, screenHeight - bar.getHeight(), 0);
                        } catch (Exception ex) {
                        }
                    }
                    // Set even when the bar image failed to load, so the scaling above is still
                    // applied only once.
                    menuBarDrawn = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                resetKeys();
                if (!Sound.isPlaying()) {
                    Sound.play("menu");
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(menuImage, 0, 0, 0);
            // The four menu images are stacked top to bottom. Only menuImage2 is checked, so
            // menuImage3 and menuImage4 are expected whenever it loaded.
            if (menuImage2 != null) {
                int y = menuImage.getHeight();
                graphics.drawImage(menuImage2, 0, y, 0);
                y += menuImage2.getHeight();
                graphics.drawImage(menuImage3, 0, y, 0);
                graphics.drawImage(menuImage4, 0, y + menuImage3.getHeight(), 0);
            }
            int index = 0;
            Assets.setFont(Assets.normalFont);
            // Row pitch used by every menu list below.
            int step = lineSpacing + Assets.fontHeight;
            switch (menuScreen) {
                case 0: {
                    switch (keyPressed) {
                        case 2:
                            resetKeys();
                            if (--mainSelection < 0) {
                                mainSelection = mainMenuText.length - 1;
                            }
                            break;
                        case 64:
                            resetKeys();
                            if (++mainSelection >= mainMenuText.length) {
                                mainSelection = 0;
                            }
                            break;
                        case 256:
                            resetKeys();
                            switch (mainSelection) {
                                case 0:
                                    menuScreen = 3;
                                    break;
                                case 1:
                                    menuScreen = 5;
                                    break;
                                case 2:
                                    menuScreen = 4;
                                    break;
                                case 3:
                                    menuScreen = 2;
                                    break;
                                case 4:
                                    menuScreen = 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 16777216:
                            resetKeys();
                            menuScreen = 1;
                            break;
                        default:
                            break;
                    }
                    int line = mainMenuText.length;
                    // Centers the list on menuY. With 5 lines and a step of 14, drawing starts 28
                    // pixels above menuY.
                    int y = menuY - (line >> 1) * step;
                    // Text arrays are drawn from their last entry down, so selection 0 is the top
                    // row, which holds the last array entry.
                    while (--line >= 0) {
                        Assets.setFont(index++ == mainSelection ? Assets.highlightFont : Assets.normalFont);
                        Assets.drawText(mainMenuText[line], menuX, y, graphics);
                        y += step;
                    }
                    break;
                }
                case 1: {
                    switch (keyPressed) {
                        case 2:
                        case 64:
                            resetKeys();
                            // Up and down both flip between the two choices 0 and 1.
                            exitSelection = exitSelection + 1 & 1;
                            break;
                        case 256:
                            resetKeys();
                            switch (exitSelection) {
                                case 0:
                                    menuScreen = 0;
                                    break;
                                case 1:
                                    running = false;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 16777216:
                            resetKeys();
                            menuScreen = 0;
                            break;
                        default:
                            break;
                    }
                    int line = exitMenuText.length;
                    int y = menuY - (line >> 1) * step;
                    // the first lines are the question, the last two are the choices
                    int item = -3;
                    while (--line >= 0) {
                        Assets.setFont(item++ == exitSelection ? Assets.highlightFont : Assets.normalFont);
                        Assets.drawText(exitMenuText[line], menuX, y, graphics);
                        y += step;
                    }
                    break;
                }
                case 2: {
                    if (keyPressed == 256 || keyPressed == 16777216) {
                        resetKeys();
                        menuScreen = 0;
                    }
                    Assets.setFont(Assets.normalFont);
                    int line = helpText.length;
                    int y = menuY - (line >> 1) * step;
                    while (--line >= 0) {
                        Assets.drawText(helpText[line], menuX, y, graphics);
                        y += step;
                    }
                    break;
                }
                case 3: {
                    int line = playMenuText.length;
                    // without a saved level the first entry is hidden
                    if (noSavedLevel) {
                        line--;
                    }
                    int y = menuY - (line >> 1) * step;
                    while (--line >= 0) {
                        Assets.setFont(index++ == playSelection ? Assets.highlightFont : Assets.normalFont);
                        Assets.drawText(playMenuText[line], menuX, y, graphics);
                        y += step;
                    }
                    switch (keyPressed) {
                        case 2:
                            resetKeys();
                            if (--playSelection < 0) {
                                // Wrapping from the top lands on the last visible row, which is
                                // one less when the first entry is hidden.
                                playSelection = playMenuText.length - 1;
                                if (noSavedLevel) {
                                    playSelection--;
                                }
                            }
                            break;
                        case 64: {
                            resetKeys();
                            // Down wraps within the visible entries only.
                            int entries = noSavedLevel ? playMenuText.length - 1 : playMenuText.length;
                            playSelection = (playSelection + 1) % entries;
                            break;
                        }
                        case 256:
                            resetKeys();
                            // With continue hidden, selections are shifted by one, so case 0 can
                            // only be reached when a saved level exists.
                            switch (noSavedLevel ? playSelection + 1 : playSelection) {
                                case 0:
                                    System.gc();
                                    // A living player means a game is already in progress, so play
                                    // resumes where it was. menuScreen is reset so the next visit
                                    // to the menu opens on the main list.
                                    if (health[0] > 0) {
                                        menuScreen = 0;
                                    } else {
                                        restartLevel();
                                        // If restartLevel flagged a new game, the screen stays in
                                        // the menu this frame, and startNewGame runs from the game
                                        // branch later.
                                        if (newGamePending) {
                                            break;
                                        }
                                    }
                                    inMenu = false;
                                    gameOverTimer = 0;
                                    levelStarted = true;
                                    // Marks the start time for the intro text timing further down.
                                    introStart = tick;
                                    beginPlay();
                                    break;
                                case 1:
                                    System.gc();
                                    startNewGame();
                                    break;
                                case 2:
                                    resetKeys();
                                    menuScreen = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 16777216:
                            resetKeys();
                            menuScreen = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 4: {
                    switch (keyPressed) {
                        case 2:
                            resetKeys();
                            if (creditsScroll > 0) {
                                creditsScroll--;
                            }
                            break;
                        case 64:
                            resetKeys();
                            // Scrolling stops once the first credit line is visible. This needs at
                            // least six credit lines.
                            if (creditsScroll < creditsText.length - 6) {
                                creditsScroll++;
                            }
                            break;
                        case 256:
                            resetKeys();
                            menuScreen = 0;
                            break;
                        case 16777216:
                            resetKeys();
                            menuScreen = 0;
                            break;
                        default:
                            break;
                    }
                    Assets.setFont(Assets.normalFont);
                    // six lines are visible at a time
                    int line = 6;
                    int y = menuY - step * 3;
                    // With 10 lines and a scroll of 0, rows show entries 9 down to 4; at the
                    // maximum scroll of 4 they show 5 down to 0.
                    int first = creditsText.length - creditsScroll - 6;
                    while (--line >= 0) {
                        Assets.drawText(creditsText[first + line], menuX, y, graphics);
                        y += step;
                    }
                    break;
                }
                case 5: {
                    switch (keyPressed) {
                        case 2:
                            resetKeys();
                            // Selectable rows sit at even indices 0, 2 and 4, and the odd rows
                            // hold slider and value lines. settingsText must have an even length.
                            if ((settingsSelection -= 2) < 0) {
                                settingsSelection = settingsText.length - 2;
                            }
                            break;
                        case 4:
                            resetKeys();
                            switch (settingsSelection) {
                                case 0:
                                    // Volume is either 0 or 3; any other value is treated as on.
                                    Sound.volume = Sound.volume == 0 ? 3 : 0;
                                    if (Sound.volume != 0) {
                                        Sound.play("menu");
                                    } else {
                                        Sound.stop();
                                    }
                                    break;
                                case 2:
                                    if (upperSlider > 0) {
                                        upperSlider--;
                                    }
                                    break;
                                case 4:
                                    if (lowerSlider > 0) {
                                        lowerSlider--;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 32:
                            resetKeys();
                            switch (settingsSelection) {
                                case 0:
                                    Sound.volume = Sound.volume == 0 ? 3 : 0;
                                    if (Sound.volume != 0) {
                                        Sound.play("menu");
                                    } else {
                                        Sound.stop();
                                    }
                                    break;
                                case 2:
                                    // Both sliders range over 0..5.
                                    if (upperSlider < 5) {
                                        upperSlider++;
                                    }
                                    break;
                                case 4:
                                    if (lowerSlider < 5) {
                                        lowerSlider++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 64:
                            resetKeys();
                            if ((settingsSelection += 2) >= settingsText.length) {
                                settingsSelection = 0;
                            }
                            break;
                        case 256:
                            resetKeys();
                            if (settingsSelection == 0) {
                                Sound.volume = Sound.volume == 0 ? 3 : 0;
                                if (Sound.volume != 0) {
                                    Sound.play("menu");
                                } else {
                                    Sound.stop();
                                }
                            }
                            break;
                        case 16777216:
                            resetKeys();
                            menuScreen = 0;
                            // Settings persist only when leaving this screen with the back key.
                            // Slider values fit in one byte each.
                            Assets.saveRecord("settings", new byte[]{(byte) upperSlider, (byte) lowerSlider});
                            Assets.saveRecord("sound", new byte[]{(byte) (Sound.volume != 0 ? 3 : 0)});
                            Assets.flushRecords();
                            break;
                        default:
                            break;
                    }
                    graphics.setColor(16777215);
                    int sliderY = menuY + (Assets.fontHeight >> 1);
                    graphics.drawLine(menuX - 20, sliderY, menuX + 20, sliderY);
                    // The knob moves 6 pixels per step, from menuX-16 at 0 to menuX+14 at 5,
                    // inside the 40-pixel line.
                    graphics.drawRect(menuX - 16 + 30 * upperSlider / 5, sliderY - 2, 3, 4);
                    // The lower slider sits two rows below the upper one.
                    int lowerY = sliderY + (step << 1);
                    graphics.drawLine(menuX - 20, lowerY, menuX + 20, lowerY);
                    graphics.drawRect(menuX - 16 + 30 * lowerSlider / 5, lowerY - 2, 3, 4);
                    int line = settingsText.length;
                    int y = menuY - (line >> 1) * step;
                    while (--line >= 0) {
                        Assets.setFont(index++ == settingsSelection ? Assets.highlightFont : Assets.normalFont);
                        Assets.drawText(settingsText[line], menuX, y, graphics);
                        y += step;
                    }
                    Assets.setFont(2);
                    // y is one row past the last drawn row, so stepping back five rows lands on
                    // the second row when there are six entries.
                    Assets.drawText(onOffText[Sound.volume != 0 ? 1 : 0], menuX, y - step * 5, graphics);
                    break;
                }
                default:
                    break;
            }
            drawOverlay();
            return;
        }
        int shakeX = 0;
        int shakeY = 0;
        if (shake != 0) {
            // Shifts the 3D view by a random offset smaller than shake, and shake counts down by
            // one each frame until 0.
            graphics.translate(shakeX = Assets.random() % shake, shakeY = Assets.random() % shake--);
        }
        if (render3d) {
            // The clip height shrinks by the remaining shake.
            graphics.setClip(viewX, viewY, viewWidth, viewHeight - shake);
            graphics3D.bindTarget(graphics);
            graphics3D.render(world);
            graphics3D.releaseTarget();
        }
        // The offset is undone before the 2D overlays, so text and icons do not shake.
        graphics.translate(-shakeX, -shakeY);
        // Checked after rendering, so the last game frame is still drawn.
        if (newGamePending) {
            startNewGame();
            return;
        }
        // attach only what lies near the camera
        int centerX = -cameraX;
        int centerY = -cameraY - 48;
        int actor = actorCount;
        // Stops before slot 0, so the player is never detached. Actors with no health keep
        // whatever attached state they had.
        while (--actor > 0) {
            if (health[actor] > 0) {
                int dx = actorX[actor] - centerX;
                int dy = actorY[actor] - centerY;
                if ((dx < 0 ? -dx : dx) < 352 && (dy < 0 ? -dy : dy) < 176) {
                    // The attached flag keeps addChild and removeChild paired, so a group is never
                    // added or removed twice.
                    if (actorAttached[actor] == 0) {
                        actorAttached[actor] = 1;
                        world.addChild(actorGroups[actor]);
                    }
                    continue;
                }
                if (actorAttached[actor] != 0) {
                    actorAttached[actor] = 0;
                    world.removeChild(actorGroups[actor]);
                }
            }
        }
        int scenery = sceneryGroups.length;
        while (--scenery >= 0) {
            int dx = sceneryX[scenery] - centerX;
            int dy = sceneryY[scenery] - centerY;
            if ((dx < 0 ? -dx : dx) < 352 && (dy < 0 ? -dy : dy) < 176) {
                if (sceneryAttached[scenery] == 0) {
                    sceneryAttached[scenery] = 1;
                    world.addChild(sceneryGroups[scenery]);
                }
                continue;
            }
            if (sceneryAttached[scenery] != 0) {
                sceneryAttached[scenery] = 0;
                world.removeChild(sceneryGroups[scenery]);
            }
        }
        if (health[0] <= 0) {
            // The game-over menu waits 32 frames, and keys pressed during that wait are discarded.
            if (gameOverTimer++ > 32) {
                switch (keyPressed) {
                    case 2:
                    case 64:
                        resetKeys();
                        Sound.playEffect(0);
                        gameOverSelection = (gameOverSelection + 1) & 1;
                        break;
                    case 256:
                        resetKeys();
                        Sound.playEffect(0);
                        gameOverTimer = 0;
                        switch (gameOverSelection) {
                            case 0:
                                restartLevel();
                                break;
                            case 1:
                                inMenu = true;
                                menuScreen = 0;
                                Assets.flushRecords();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                int line = gameOverText.length;
                int y = 16;
                int item = 0;
                while (--line >= 0) {
                    Assets.setFont(item++ == gameOverSelection ? Assets.highlightFont : Assets.normalFont);
                    Assets.drawText(gameOverText[line], screenWidth >> 1, y, graphics);
                    y += Assets.fontHeight;
                }
            } else {
                resetKeys();
            }
        } else {
            // The camera follows the player only while alive.
            camera.align(actorGroups[0]);
        }
        drawOverlay();
        int x = iconX;
        // iconsImage holds three icons side by side. Each one is drawn shifted left by its index
        // times iconWidth, and a clip one icon wide shows only that icon. Absent icons take no
        // space.
        if (iconFirst != 0) {
            graphics.setClip(x, 0, iconWidth, screenHeight);
            graphics.drawImage(iconsImage, x, iconY, 0);
            x += iconWidth;
        }
        if (iconSecond != 0) {
            graphics.setClip(x, 0, iconWidth, screenHeight);
            graphics.drawImage(iconsImage, x - iconWidth, iconY, 0);
            x += iconWidth;
        }
        if (iconThird != 0) {
            graphics.setClip(x, 0, iconWidth, screenHeight);
            graphics.drawImage(iconsImage, x - (iconWidth << 1), iconY, 0);
        }
        if (level == 0) {
            Assets.setFont(Assets.normalFont);
            // The shown line changes every 48 ticks, counting down from the last entry and then
            // holding at entry 0. With 4 lines, 100 ticks in, entry 1 is shown.
            int line = introText.length - 1 - (tick - introStart) / 48;
            Assets.drawText(introText[line < 0 ? 0 : line], screenWidth >> 1, viewBottom - Assets.fontHeight - 8, graphics);
        }
        if (level == 1) {
            // Map cells are 32 units wide and 16 tall; an actorX of 560 gives cell 17.
            int cellX = actorX[0] >> 5;
            int cellY = actorY[0] >> 4;
            // Once started, a hint keeps running after the player leaves its cell. Each line lasts
            // 32 frames, and drawing stops when the index goes below 0.
            if (cellX == 17 && cellY == 33 || firstHintTimer != 0) {
                int line = firstHintLast - (firstHintTimer++ >> 5);
                if (line >= 0) {
                    Assets.setFont(Assets.normalFont);
                    Assets.drawText(firstHintText[line], screenWidth >> 1, viewBottom - Assets.fontHeight - 8, graphics);
                }
            }
            if (cellX == 23 && cellY == 57 || secondHintTimer != 0) {
                int line = secondHintLast - (secondHintTimer++ >> 5);
                if (line >= 0) {
                    Assets.setFont(Assets.normalFont);
                    Assets.drawText(secondHintText[line], screenWidth >> 1, viewBottom - Assets.fontHeight - 8, graphics);
                }
            }
            if (cellX == 30 && cellY == 57 || thirdHintTimer != 0) {
                int line = thirdHintLast - (thirdHintTimer++ >> 5);
                if (line >= 0) {
                    Assets.setFont(Assets.normalFont);
                    Assets.drawText(thirdHintText[line], screenWidth >> 1, viewBottom - Assets.fontHeight - 8, graphics);
                }
            }
        }
        if (level == 30) {
            // waves of enemies spawned at random positions
            if (++bossTimer > 100 && bossTimer < 300 && (bossTimer & 0x1f) == 0) {
                actorState[spawnActor(13 + (Assets.random() & 0x1f) << 5, 160, 6)] = 32;
            }
            if (bossTimer > 500 && bossTimer < 700 && (bossTimer & 0x1f) == 0) {
                actorState[spawnActor(13 + (Assets.random() & 0x1f) << 5, 160, 1)] = 32;
            }
            if (bossTimer > 900 && bossTimer < 1050 && (bossTimer & 0x1f) == 0) {
                actorState[spawnActor(13 + (Assets.random() & 0x1f) << 5, 160, 3)] = 32;
            }
            if (bossTimer > 1200 && bossTimer < 1265 && (bossTimer & 0x1f) == 0) {
                actorState[spawnActor(13 + (Assets.random() & 0x1f) << 5, 160, 4)] = 32;
            }
            if (bossTimer == 1500) {
                bossIndex = spawnActor(896, 160, 5);
                actorState[bossIndex] = 32;
            }
            // When nothing spawns this frame, dead slots are trimmed from the end, so actorCount
            // reaches 1 once only the player is left.
            if (bossTimer > 1500 && (bossTimer & 0x3f) == 0 && !gameWon) {
                actorState[spawnActor(13 + (Assets.random() & 0x1f) << 5, 160, 7)] = 32;
            } else {
                while (health[actorCount - 1] == 0) {
                    actorCount--;
                }
            }
            // hold at the end of a wave until only the player is left
            if ((bossTimer == 300 || bossTimer == 700 || bossTimer == 1050 || bossTimer == 1265) && actorCount != 1) {
                bossTimer--;
            }
            if (gameWon) {
                // endTime counts frames since bossTimer passed 10000, less one after the decrement
                // below.
                int endTime = bossTimer - 10000;
                // Runs on the first ending frame only, and moves every remaining actor to state 2.
                if (--endTime == 0) {
                    int other = 32;
                    while (--other > 0) {
                        if (health[other] != 0) {
                            actorState[other] = 2;
                        }
                    }
                }
                if (endTime < 160) {
                    if (cameraDistance < 96) {
                        // The camera eases a quarter of the way to 96 each frame; a distance of 64
                        // becomes 72.
                        cameraDistance += (96 - cameraDistance) >> 2;
                    }
                    // Shake builds up by one per frame to a limit of 16.
                    shake = endTime < 16 ? endTime : 16;
                }
                if (endTime > 200) {
                    controlsActive = false;
                    Assets.setFont(Assets.normalFont);
                    int lineHeight = Assets.fontHeight;
                    // The ending text scrolls up 2 pixels per frame once 200 frames have passed.
                    int y = viewBottom + lineHeight - (endTime - 200 << 1);
                    int line = endingLines;
                    while (--line >= 0) {
                        if ((y += lineHeight) >= -lineHeight && y <= viewBottom + lineHeight) {
                            Assets.drawTextClipped(endingText[line], screenWidth >> 1, y, graphics, 0, 0, screenWidth, viewBottom);
                        }
                    }
                    // When the last line passes mid-view, bossTimer is held so endTime stops and
                    // the text stays in place.
                    if (y < viewBottom >> 1) {
                        bossTimer--;
                    }
                }
                // Each scenery group starts sinking 16 frames after the previous one. The step
                // grows with endTime; at 40 it is about 1.01 units per frame.
                int group = sceneryGroups.length;
                while (--group >= 0) {
                    if (endTime > 0) {
                        sceneryGroups[group].translate(0.0F, -endTime * 0.0253125F, 0.0F);
                    }
                    endTime -= 16;
                }
            }
            // Each boss line lasts 32 frames.
            int line = bossTextLast - (bossTextTimer++ >> 5);
            if (line >= 0) {
                Assets.setFont(Assets.normalFont);
                Assets.drawText(bossText[line], screenWidth >> 1, viewBottom - Assets.fontHeight - 8, graphics);
            }
        }
        if (levelTitleTimer > 0) {
            Assets.setFont(3);
            // Titles are read from the end, assuming nine titles; titleIndex 0 shows entry 8.
            Assets.drawText(levelTitles[9 - titleIndex - 1], screenWidth >> 1, 16, graphics);
            levelTitleTimer--;
        }
        if (showInventory) {
            Assets.setFont(3);
            int labelX = inventoryX[0] - inventoryOffset;
            // The value column starts three characters right of the label.
            int valueX = labelX + Assets.charWidth * 3;
            int y = viewBottom;
            // The nine slots are labelled 1 to 9 and listed upward from viewBottom, with empty
            // slots skipped.
            int slot = 9;
            while (--slot >= 0) {
                byte amount = inventory[slot];
                if (amount != 0) {
                    y -= Assets.fontHeight + 1;
                    Assets.drawString((slot + 1) + ":", labelX, y, graphics);
                    // Amounts 1 to 4 map to inventoryText entries 3 down to 0.
                    Assets.drawTextLeft(inventoryText[4 - amount], valueX, y, graphics);
                }
            }
        }
        if (paused) {
            softkeyState = 1;
            // The sound label is refreshed every frame so it matches the current volume.
            pauseText[1] = pauseSoundText[Sound.volume != 0 ? 1 : 0];
            controlsActive = false;
            boolean select = false;
            switch (keyPressed) {
                case 2:
                    resetKeys();
                    Sound.playEffect(0);
                    if (--pauseSelection < 0) {
                        pauseSelection = pauseText.length - 1;
                    }
                    break;
                case 4:
                case 32:
                    // left and right only toggle the sound entry
                    select = pauseSelection == 1;
                    break;
                case 64:
                    resetKeys();
                    Sound.playEffect(0);
                    pauseSelection = (pauseSelection + 1) % pauseText.length;
                    break;
                case 256:
                    select = true;
                    break;
                case 16777216:
                    resetKeys();
                    // Controls stay off in level 0.
                    controlsActive = level != 0;
                    paused = false;
                    softkeyState = 0;
                    break;
                default:
                    break;
            }
            if (select) {
                resetKeys();
                paused = false;
                controlsActive = level != 0;
                Sound.playEffect(0);
                switch (pauseSelection) {
                    // Toggling sound keeps the pause menu open.
                    case 1:
                        Sound.volume = Sound.volume == 0 ? 3 : 0;
                        paused = true;
                        controlsActive = false;
                        break;
                    case 2:
                        // Progress is saved before the level is released and the menu opens.
                        saveProgress(level);
                        releaseLevel();
                        inMenu = true;
                        menuScreen = 0;
                        break;
                    default:
                        // Any other entry resumes play and clears the softkey state.
                        softkeyState = 0;
                        break;
                }
            }
            int line = pauseText.length;
            int y = 16;
            int item = 0;
            while (--line >= 0) {
                Assets.setFont(item++ == pauseSelection ? Assets.highlightFont : Assets.normalFont);
                Assets.drawText(pauseText[line], screenWidth >> 1, y, graphics);
                y += Assets.fontHeight + 1;
            }
        }
    }
}
