/*
 * Runs a tile-map game on a MIDP canvas. One thread loops input, logic and repaint at a fixed
 * frame delay, while a second thread only repaints during start-up. A bytecode script, held in
 * scriptOps with per-entry byte arguments, drives play, cutscenes, camera pans, boards and saves:
 * updateScript runs entries until one must wait for later frames. setState is the only place
 * gameState and screenId change, and both the update and the render dispatch branch on that pair.
 * The map is drawn into a ring of 32-pixel chunk images that moveCamera, scrollChunks and
 * refreshBuffers keep lined up with the camera. Options, progress and level scores live in one
 * 46-byte record that is read and written through Resources with a per-byte mask.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so the Actors and Resources code and this class share it without
 * passing references. The instance itself holds only the two thread loop flags, the helper objects
 * and the tile fallback flag.
 */
public class Game extends MidiGameCanvas implements Runnable {

    /**
     * starThresholds locks the five challenge levels: a level stays locked while totalScore is at
     * or below its entry and hasAllLevels is false. levelScriptStarts gives the script entry each
     * level starts at. timeLimits is the elapsedTime below which screen 36 awards a time bonus.
     */
    public static final short[] starThresholds = new short[]{132, 166, 205, 252, 335},
            levelScriptStarts = new short[]{113, 134, 168, 213, 265},
            timeLimits = new short[]{635, 3300, 2700, 2400, 3300};

    /**
     * Item id lists. The main and pause menus feed the rotating wheel, which acts on whichever id
     * sits at index 1. The others feed the vertical lists, where the cursor index itself is the
     * selection.
     */
    public static final byte[] mainMenuWithContinue = new byte[]{7, 8, 26, 21, 9, 10, 11},
            mainMenu = new byte[]{11, 7, 26, 21, 9, 10},
            pauseMenu = new byte[]{22, 15, 21, 11, 9},
            languageList = new byte[]{0, 1, 2, 3, 4},
            soundList = new byte[]{5, 6},
            optionsList = new byte[]{39, 40, 33},
            choiceList = new byte[]{25, 16},
            confirmList = new byte[]{23, 24};

    /**
     * Filled from the MIDlet-Version application property and spliced into the text shown on
     * screen 32, in place of a line that holds only "V".
     */
    public static String versionName = "";

    public static boolean wideScreen = false;

    /**
     * Row-major tile bytes of the current map, with mapWidth bytes per row. Bit 7 picks one of the
     * two sheets named in tileImageIndex, and the low seven bits pick the tile within that sheet.
     */
    public static byte[] mapTiles = null;

    public static int mapWidth = -1,
            mapHeight = -1;

    /**
     * The two tileImages slots (0 to 4) the current map draws from, read from bytes 3 and 4 of the
     * map file.
     */
    public static byte[] tileImageIndex = null;
    /**
     * Five bytes per placed object: tile x, tile y, then a packed pixel offset (high nibble x, low
     * nibble y). Next comes a packed byte with the draw type in the high nibble and the object set
     * in the low nibble, and last the frame within that set.
     */
    public static byte[][] mapObjects = null;
    /**
     * For each set, four bytes per frame: anchor x, anchor y, width and height. drawObjects uses
     * them to clip the frame and position its sheet.
     */
    public static byte[][][] objectSets = null;

    /**
     * Starts at -1, so the first loadMap call always reads a file.
     */
    public static byte currentMapId = -1;

    /**
     * Parallel arrays built by loadScript: entry i runs opcode scriptOps[i] with argument bytes
     * scriptArgs[i]. Coordinates and text ids inside the arguments are 16-bit little-endian pairs.
     */
    public static byte[][] scriptArgs = null;
    public static byte[] scriptOps = null;
    /**
     * Index of the entry updateScript runs next. It is saved in the record, and several handlers
     * compare it with fixed entry numbers (the skip prompt span, the slot-screen limit, entry
     * 159).
     */
    public static int scriptPos = 0;
    /**
     * True while the current entry needs more frames. Each waiting op sets it on its first run and
     * clears it once its condition holds; only then does updateScript advance.
     */
    public static boolean scriptWaiting = false;
    public static boolean drawEnabled = true;
    /**
     * Cleared every time the script advances, so render skips drawing for that one frame; render
     * sets it again at its end.
     */
    public static boolean frameReady = true;
    /**
     * Frame countdown for op 18. In op 24 it is also the grace countdown after a state match, with
     * -1 meaning no match seen yet.
     */
    public static int scriptCounter = 0;
    /**
     * Letterbox bar height in pixels: op 4 grows it to 15 and op 5 shrinks it below 1. While
     * letterbox is set, handleInput accepts only the pause action in play.
     */
    public static boolean letterbox = false;
    public static byte letterboxSize = 0;
    public static byte cutsceneImageId;
    /**
     * -1 when no cutscene image is active. drawIntro shows cutsceneImage while this is above -1.
     */
    public static byte cutsceneTimer = -1;
    public static boolean cutsceneShown = false;
    public static Image cutsceneImage = null;
    public static boolean flashActive = false;
    public static byte flashTimer = 0;
    public static boolean textDone = false;
    /**
     * Trigger box for op 17: min x, min y, max x and max y in map pixels, then the mode. Mode 0
     * completes on entry; mode 1 also needs the confirm action while the player is inside.
     */
    public static short[] regionBounds = null;
    public static boolean inRegion = false,
            regionEntered = false;
    public static boolean[] spareFlags = null;

    /**
     * Set by the scripted walk (op 13) and cleared only when op 5 finishes removing the letterbox.
     */
    public static boolean movementLocked = false;
    /**
     * Set by op 32 for as long as its actor sequence runs, and -1 otherwise.
     */
    public static byte itemIndex = -1;
    public static boolean itemUsed = false;

    /**
     * Timeout in frames for ops 24 and 31, loaded with 80 each time either op starts.
     */
    public static byte timerCounter = 0;

    /**
     * tileSize must equal 1 << tileShift, tilesPerChunk must equal 1 << chunkShift, and chunkSize
     * must equal tilesPerChunk * tileSize. The code freely mixes shifts and multiplications of
     * these values. With the values here, tiles are 8 pixels, chunks are 4 tiles, and chunks are
     * 32 pixels on a side.
     */
    public static byte tileSize = 8,
            tileShift = 3,
            tilesPerChunk = 4,
            chunkShift = 2,
            chunkSize = (byte) (tilesPerChunk * tileSize);

    /**
     * Size of the chunk grid, set by createChunks so the grid covers the view plus one spare chunk
     * on each axis.
     */
    public static int chunkCols = -1,
            chunkRows = -1,
            chunkCount = -1;
    /**
     * One off-screen image per chunk, plus its Graphics, so tiles are drawn once into chunks and
     * the frame only blits whole chunks.
     */
    public static Image[] chunkImages = null;
    public static Graphics[] chunkGraphics = null;
    /**
     * Maps a grid slot (row * chunkCols + col) to the chunk image drawn there. Scrolling rotates
     * this table instead of moving pixels.
     */
    public static byte[] chunkOrder = null;

    /**
     * scrollOffsetX and scrollOffsetY are where the chunk grid's top-left corner is drawn;
     * scrollChunks moves them by a chunk, rotating chunkOrder, whenever they leave the span from
     * -chunkSize to 0. cameraX and cameraY are the map pixel at the view's top-left. lastCameraX
     * and lastCameraY hold the previous frame's values, used to find newly exposed tiles.
     * keyHoldFrames counts consecutive frames with an action held.
     */
    public static int scrollOffsetX = 0,
            scrollOffsetY = 0,
            cameraX = 0,
            cameraY = 0,
            lastCameraX = -1,
            lastCameraY = -1,
            keyHoldFrames = 0;

    /**
     * View size in whole tiles. walkTargetX/Y hold op 13's goal. walkDirection names the axis and
     * sign op 13 watches: 2 is decreasing x, 3 increasing x, 0 decreasing y, 1 increasing y.
     */
    public static int viewTilesX,
            viewTilesY,
            walkTargetX,
            walkTargetY;
    public static byte walkDirection;
    /**
     * gameState picks the update and render branch, and screenId the sub-screen within it; -1
     * means nothing has been set yet. Only setState changes either of them.
     */
    public static byte gameState = -1,
            screenId = -1;

    /**
     * Both threads run this object's run method, which compares Thread.currentThread() with these
     * fields to decide which loop to enter.
     */
    public static Thread logicThread = null,
            renderThread = null,
            currentThread = null;

    /**
     * Minimum length of a logic frame in milliseconds; run busy-yields until it has passed.
     */
    public static int frameDelay = 100;

    /**
     * Set when state 6 (the pause menu) is entered and by the debug number entry. While it is set,
     * update runs only the pause-menu list logic.
     */
    public static boolean menuOpen = false;
    public static Random random = null;

    public static boolean paused = false;
    /**
     * 0 to 100, drawn by drawLoading as a fraction of a 50-pixel bar.
     */
    public static byte loadProgress;
    public static int frameCounter;
    public static byte introStep;
    public static int countdown;

    public static boolean firstRun = true;
    public static boolean hasSave = false;
    /**
     * Mirrors record byte 44. State 9 sets that byte the first time the language list is shown.
     */
    public static boolean languageChosen = false;

    /**
     * Frames elapsed in op 35. Its multiples of 4 below 13 (4, 8 and 12) each spawn an effect.
     */
    public static int eventTicks = 0;

    public static boolean inEvent = false;

    public static boolean keyHandled = false;
    /**
     * True while the debug jump box collects digits into inputText; inputGlyphs is the encoded
     * form drawn by drawInputBox.
     */
    public static boolean textInputMode = false;
    public static String inputText = "";
    public static byte[] inputGlyphs = null;

    public static long lastTime = 0L;

    public static Image[] tileImages = null;
    public static Image[] objectImages = null;
    public static Image[] extraImagesA = null,
            extraImagesB = null;
    public static Image[] uiImages = null;
    /**
     * Indexed by the low nibble of each object's set byte. loadMap rebuilds it so loadObjectImages
     * decodes only the images the map places.
     */
    public static boolean[] usedObjectSets = new boolean[10];
    public static byte[] pairBuffer = new byte[2];

    /**
     * Read from record bytes 2 and 3, which op 12 fills with scriptPos, so it tracks saved script
     * progress. It chooses the main menu with or without Continue and, against starThresholds,
     * decides which levels are locked.
     */
    public static int totalScore = 0;
    public static byte menuScroll = 0;
    /**
     * textLines holds board text wrapped by op 20. textTitle is op 6's title index: -1 gives a
     * taller text box, and above 0 draws title text 46 + textTitle.
     */
    public static byte[][] textLines = null;
    public static byte textTitle = 0;
    /**
     * Slot-screen state: the slot chosen through actors.findNextTarget, and the time actors.getObjectCountdown
     * reports for it, shown as minutes and seconds.
     */
    public static int selectedSlot = -1;
    public static int slotTime = 0;
    public static int[] slotData = null;
    public static int spareIndex = -1;
    /**
     * Result of the last moveCamera, true if the camera moved this frame. Ops 3 and 23, screen 39
     * and the main menu wait for it to turn false.
     */
    public static boolean cameraMoving = false;

    /**
     * A target of (-1, -1) means follow the player with look-ahead; any other pair is a fixed map
     * point the camera eases toward. cameraFocusX/Y are the map point under the view's focus
     * offset, as moveCamera last computed it.
     */
    public static int cameraTargetX = -1,
            cameraTargetY = -1,
            cameraFocusX = -1,
            cameraFocusY = -1;
    public static boolean focusRaised = false;
    public static boolean spareFlag = false;

    /**
     * shakeCount is the number of shake frames left, with -1 meaning none. lastShakeDir stops two
     * shakes in a row from going the same way. cameraSpeed caps the per-frame camera step in
     * pixels; -1 leaves only cameraStep's own cap of 15.
     */
    public static byte shakeCount = -1,
            lastShakeDir = -1,
            shakeDir = -1,
            cameraSpeed = -1;

    /**
     * Camera speed profile started by op 27. speedScriptPos is the entry whose arguments are
     * (speed, frames) pairs, speedStep the index of the current pair, and speedTicks the frames
     * spent on it.
     */
    public static int speedScriptPos = -1;
    public static byte speedStep = 0;
    public static int speedTicks = 0;

    /**
     * Two floating text slots; addPopup fills a free one and drawPopups moves it and clears it.
     */
    public static byte[][] popupTexts = new byte[2][];
    public static int[] popupX = new int[2],
            popupY = new int[2],
            popupRise = new int[2];

    /**
     * Score shown on the boards, recomputed by addScore. The boards cap it at 100 for display.
     */
    public static int progressPercent = 0;
    public static byte[] statValueText = null,
            labelBytesB = null,
            progressText = null;

    /**
     * Five stats. statMaxValues scale the formula in addScore, and their halves are the reset
     * values used by op 36 and by a new game. statWeights set each stat's share of
     * progressPercent.
     */
    public static int baseValue = 60;
    public static int[] statValues = new int[]{52, 160, 118, 201, 94};
    public static short[] statMaxValues = new short[]{105, 320, 237, 403, 191};
    public static final byte[] statWeights = new byte[]{4, 14, 6, 10, 6};
    /**
     * Sum of the absolute score changes during the current stat; it is saved in the record and
     * cleared when op 20 moves to the next stat.
     */
    public static int movesMade = 0;
    public static byte currentStat = 0;
    /**
     * Challenge-mode tallies filled by addScore and shown on screen 36: total points, time bonus,
     * and the number of gains and losses.
     */
    public static int earnedPoints = 0;
    public static int bonusPoints = 0;
    public static int positiveCount = 0,
            negativeCount = 0;
    /**
     * Counts frames in play in which a waiting script op set suspendScript. The result screen
     * reads it as tenths of a second.
     */
    public static int elapsedTime = 0;
    public static boolean suspendScript = false;
    public static int levelIndex = 0;
    /**
     * Best challenge score per level, stored as four little-endian bytes each in record bytes 23
     * to 42.
     */
    public static int[] levelScores = new int[]{0, 0, 0, 0, 0};

    public static boolean[] levelUnlocked = new boolean[]{false, false, false, false, false};

    /**
     * Text ids for the board shown by ops 20 and 30: the two header labels, the body, and the
     * wrapped board text.
     */
    public static int headerLeftText,
            headerRightText,
            bodyTextId,
            boardTextId;
    /**
     * Entry marked by op 7; ops 20 and 30 read body and board text ids from its arguments.
     */
    public static int savedScriptPos = 0;
    public static boolean showHud = true;

    /**
     * When set, closing a board with handlePopupKey resumes the script directly; otherwise screen
     * 19 offers a choice list. On screen 36 it is also required for the time bonus.
     */
    public static boolean introMode = false;

    /**
     * True while a level picked from the level list is being replayed. Saves, flashes and boards
     * are skipped, and addScore fills earnedPoints instead of the stats.
     */
    public static boolean challengeMode = false;
    /**
     * Mirror record bytes 22 and 45. Op 35 sets both; a new game clears only the second.
     */
    public static boolean hasAllLevels = false,
            gameFinished = false;

    /**
     * Wheel geometry. menuHeight grows to 12 while the wheel opens. menuSpeed drops to 0 when a
     * rotation starts and climbs back to 10; menuScrollLeft gives the rotation's direction.
     */
    public static int menuY,
            menuX,
            menuWidth;
    public static byte menuHeight,
            menuSpeed;
    public static boolean menuScrollLeft;

    /**
     * menuItems is the wheel's current order, rotated in place by rotateMenu. defaultMenuItems is
     * mainMenuWithContinue or mainMenu, chosen when the main menu state is entered.
     */
    public static byte[] menuItems = null,
            defaultMenuItems = null;

    /**
     * Set when the wheel's quit item is picked. The shared confirm list (screen 34 or 43) then
     * shows its own text and leaves through state 8.
     */
    public static boolean quitSelected = false;
    public static boolean refreshMenu = false;
    /**
     * Cycled 0, 1, 2 by action 128; it decides which player action action 32 triggers.
     */
    public static byte actionMode = 0;

    public static boolean showPanel = false;
    /**
     * Inset of the look-mode frame in pixels, growing by one per drawn frame up to 15. flashColor
     * swings between 0x6600 and 0xAA00 in steps of 0x1100, and flashRising gives the direction.
     */
    public static byte waveHeight = 0;
    public static int flashColor = 0xAA00;
    public static boolean flashRising = false;
    public static byte menuIndex = 0;
    /**
     * Height animation of the vertical list box. menuAnim grows by 10 a frame to menuMaxHeight
     * while menuAnimOpen, and shrinks to -1 once closing. A negative value tells updateList the
     * choice is final. Input is taken only at full height.
     */
    public static int menuMaxHeight = 0;
    public static int menuAnim = 0;
    public static boolean menuAnimOpen = true;
    public static byte[] currentMenuItems = null;
    /**
     * Frames left to show the hint box, set to 15 by the save op.
     */
    public static byte hintTimer = 0;
    public static String footerText = "5/OK";

    public static boolean introShown = false;
    /**
     * running keeps the logic loop alive and ends the MIDlet when it turns false. rendering keeps
     * the repaint-only loop alive.
     */
    private boolean running = true;
    private boolean rendering = true;
    private GameDynamics actors = null;
    public TextRenderer resources = null;
    public static boolean cutscenePlaying = false;
    /**
     * Set when the start-up sound choice is confirmed and cleared at op 26's camera step;
     * onKeyPressed drops all presses in between.
     */
    public static boolean keyLocked = false;
    public static boolean statsShown = false;
    /**
     * When true, drawTile paints a black cell instead of a sheet tile.
     */
    public boolean drawFallback = false;

    /**
     * viewTilesX/Y come from the width and height fields of the superclass, so those must already
     * hold the view size when this runs.
     */
    public Game() {
        viewTilesX = width >> tileShift;
        viewTilesY = height >> tileShift;
        actors = new GameDynamics();
        resources = new TextRenderer();
        random = new Random();
        String appProperty = SuperMIDlet.instance.getAppProperty("MIDlet-Version");
        Display.getDisplay(SuperMIDlet.instance).setCurrent(this);
        versionName = appProperty;
    }

    /**
     * Draws into a 176x204 area with the scene moved 38 pixels down. The scene is drawn first,
     * then the translation is undone and rows 0 to 37 and 166 to 203 are filled black, so only the
     * middle 128 rows of the scene stay visible.
     */
    public void render(Graphics g) {

        g.translate(0, 38);

        // Game drawing is skipped while drawEnabled is false, and for the one frame in which the
        // script advanced.
        if (drawEnabled && frameReady) {
            switch (gameState) {
                case 1:
                    drawBlank(g);
                    break;

                case 2:
                    drawLoading(g);
                    break;

                case 3:
                    drawIntro(g);
                    introShown = true;
                    break;

                case 4:
                    drawMainMenu(g);
                    break;

                case 5:
                    if (!menuOpen) {
                        drawGame(g, true);
                    }
                    break;

                case 6:
                    drawPauseMenu(g);
                    break;

                case 9:
                case 10:
                    drawList(g, width - 30, false, -1);
                    break;

                default:
                    break;
            }
            // The number entry box appears only when the jumpCheat switch is on.
            if (textInputMode && SuperMIDlet.jumpCheat) {
                drawInputBox(g);
            }
        }

        frameReady = true;

        g.translate(-g.getTranslateX(), -g.getTranslateY());

        g.setClip(0, 0, 176, 204);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 38);
        g.fillRect(0, 166, 176, 38);
    }

    /**
     * Presses are dropped from the moment the sound choice is confirmed until op 26 clears
     * keyLocked. Otherwise the already remapped code goes to the canvas's own handler.
     */
    private void onKeyPressed(int keyCode) {
        if (keyLocked) {
            return;
        }
        super.keyPressed(keyCode);
    }

    private void onKeyReleased(int keyCode) {
        super.keyReleased(keyCode);
    }

    /**
     * Only play reacts to being hidden: sound is stopped once, and the logic loop then sleeps
     * instead of updating.
     */
    public void hideNotify() {
        if (gameState != 5) {
            return;
        }
        if (!paused) {
            stopSound();
        }
        paused = true;
    }

    /**
     * Drawing is always re-enabled. In play the loop is unpaused and onResume decides whether to
     * open the pause menu.
     */
    public void showNotify() {
        if (gameState != 5) {
            drawEnabled = true;
            return;
        }
        paused = false;
        onResume();
        drawEnabled = true;
    }

    public void run() {
        currentThread = Thread.currentThread();

        // Logic loop: read input, advance the game, and paint synchronously, so each frame's
        // drawing sees a finished update.
        if (Thread.currentThread() == logicThread) {
            try {
                while (running) {
                    if (!paused) {
                        // frameTime is also read by handleGameKey to time long presses against the
                        // first press time.
                        now = System.currentTimeMillis();

                        handleInput();
                        update();

                        repaint(0, 0, 176, 204);
                        serviceRepaints();

                        // Busy-yields to pad each frame to frameDelay. Time spent in update counts
                        // toward it, so with the default of 100 ms the loop runs at most about ten
                        // frames a second.
                        while (System.currentTimeMillis() - now < frameDelay) {
                            Thread.yield();
                        }
                        continue;
                    }
                    // While hidden the loop only sleeps, re-checking every 100 ms until showNotify
                    // clears paused.
                    Thread.sleep(100L);
                }
            } catch (Exception e) {
                System.out.println("e: " + e);
            }
        } else if (Thread.currentThread() == renderThread) {
            // Repaints about every 100 ms until setState clears rendering. That happens on
            // entering the intro or exit state, or the language list on first run. Meanwhile the
            // loading bar keeps animating while the logic thread is blocked in loadResources.
            while (rendering) {
                long start = System.currentTimeMillis();

                repaint(0, 0, 176, 204);
                serviceRepaints();

                while (System.currentTimeMillis() - start < 100L) {
                    Thread.yield();
                }
            }
        }
        // Both threads pass here, but the MIDlet ends only when quit or state 8 has cleared
        // running.
        if (!running) {
            SuperMIDlet.instance.destroyApp(true);
            SuperMIDlet.instance.notifyDestroyed();
        }
    }

    /**
     * Loads everything needed before the first menu. It runs on the logic thread, so loadProgress
     * is written as it goes for the render thread's bar. Any exception ends loading at that point
     * without a message.
     */
    private void loadResources() {
        objectSets = new byte[10][][];
        objectImages = new Image[10];
        uiImages = new Image[7];
        try {
            System.gc();
            resources.loadData();
            System.gc();
            loadProgress = 2;

            byte[][][] pf3Data = resources.readPageFile("/pf3");
            // Object sets 0 to 9 come from the first ten /pf3 entries, in order.
            byte[] setIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
            int entry = 0;
            for (int i = 0; i < setIds.length; i++) {
                loadObjectSet(setIds[i], pf3Data[entry++][1]);
            }
            // Of the seven UI image slots starting at /pf3 entry 16, only slot 1 (entry 17) is
            // decoded here. setState loads slots 2 and 4 on demand, and they are freed again when
            // leaving the screens that use them.
            int imageEntry = 16;
            for (int i = 0; i < 7; i++) {
                if (i == 1) {
                    uiImages[i] = Image.createImage(pf3Data[imageEntry][1], 0, pf3Data[imageEntry][1].length);
                    loadProgress++;
                }
                imageEntry++;
            }
            System.gc();
            // In /pf1, entry 2 feeds actor data, entry 1 the script, and entry 0 (read by loadMap)
            // the actor types.
            byte[][][] pf1Data = resources.readPageFile("/pf1");
            actors.loadLevelData(pf1Data[2][1]);
            loadProgress = 24;
            loadScript(pf1Data[1][1]);
            loadProgress = 28;
            System.gc();
            System.gc();
            actors.loadSpriteSheets();
            // Five tile sheet slots; loadMap fills the two a map names and frees the rest.
            tileImages = new Image[5];
            createChunks();
            loadProgress = 55;

            System.gc();
            // The rest of the bar runs out to 100 at 5 ms a step, so it visibly completes before
            // the next state.
            for (int i = loadProgress; i <= 100; i++) {
                loadProgress = (byte) i;
                try {
                    Thread.sleep(5L);
                } catch (Exception e) {
                }
            }
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * Every object image is dropped and garbage collected first, so old and new images are never
     * held at once. Then only sets the map uses and whose table entry is non-zero are decoded from
     * that /pf3 entry.
     */
    private void loadObjectImages(boolean[] used) {
        byte[][][] pf3Data = resources.readPageFile("/pf3");
        byte[] entries = {12, 0, 13, 0, 0, 0, 14, 0, 0, 0, 0};
        for (int i = 0; i < objectImages.length; i++) {
            objectImages[i] = null;
        }
        System.gc();
        for (int i = 0; i < used.length; i++) {
            if (used[i] && entries[i] != 0) {
                objectImages[i] = Image.createImage(pf3Data[entries[i]][1], 0, pf3Data[entries[i]][1].length);
            }
        }
    }

    /**
     * On a new map id, reads map<id>.dat, loads its two tile sheets and objects, and works out
     * which object images it needs. On every call it then loads the sprite sets for the stretch of
     * script that runs on this map. Errors, including a missing file, are swallowed.
     */
    public void loadMap(byte mapId) {
        try {
            // Map 4 is reread even when it is current, so any change made to its mapObjects (for
            // example by revealObjects) is discarded.
            if (currentMapId != mapId || currentMapId == 4) {
                currentMapId = mapId;
                byte[] data = resources.readEntry(0, "/pf1");
                actors.loadCollisionData(data);

                InputStream resourceAsStream = getClass().getResourceAsStream("map" + mapId + ".dat");

                // File layout: width and height bytes, the two sheet indexes, mapWidth * mapHeight
                // tile bytes, a count byte, then five bytes per object.
                mapWidth = resourceAsStream.read() & 0xff;
                mapHeight = resourceAsStream.read() & 0xff;
                tileImageIndex = new byte[2];
                tileImageIndex[0] = (byte) resourceAsStream.read();
                tileImageIndex[1] = (byte) resourceAsStream.read();

                // Sheets the new map does not use are released before the new ones are decoded,
                // which keeps at most the needed images alive.
                for (int i = 0; i < 5; i++) {
                    if (i != tileImageIndex[0] && i != tileImageIndex[1]) {
                        tileImages[i] = null;
                    }
                }

                if (tileImages[tileImageIndex[0]] == null) {
                    byte[] image = resources.readEntry(tileImageIndex[0], "/pf4");
                    tileImages[tileImageIndex[0]] = Image.createImage(image, 0, image.length);
                }

                if (tileImages[tileImageIndex[1]] == null) {
                    byte[] image = resources.readEntry(tileImageIndex[1], "/pf4");
                    tileImages[tileImageIndex[1]] = Image.createImage(image, 0, image.length);
                }

                // The pause after collecting gives the VM time before the large tile array is
                // allocated.
                System.gc();

                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }

                int tileCount = mapWidth * mapHeight;
                mapTiles = new byte[tileCount];
                for (int i = 0; i < tileCount; i++) {
                    mapTiles[i] = (byte) resourceAsStream.read();
                }
                int objectCount = (byte) resourceAsStream.read() & 0xff;
                mapObjects = new byte[objectCount][5];
                for (int i = 0; i < objectCount; i++) {
                    for (int k = 0; k < 5; k++) {
                        mapObjects[i][k] = (byte) resourceAsStream.read();
                    }
                }

                resourceAsStream.close();
                // Rebuilt from scratch so object images left over from an earlier map are not
                // kept.
                for (int k = 0; k < usedObjectSets.length; k++) {
                    usedObjectSets[k] = false;
                }
                for (int i = 0; i < mapObjects.length; i++) {
                    usedObjectSets[mapObjects[i][3] & 0xf] = true;
                }
                loadObjectImages(usedObjectSets);
            }

            // Sprite sets start as the map's object sets. Index 0 is not copied and is set only if
            // the script scan below needs it.
            boolean[] usedSprites = new boolean[10];
            for (int k = 0; k < usedSprites.length; k++) {
                usedSprites[k] = false;
            }
            for (int i = 1; i < usedObjectSets.length; i++) {
                usedSprites[i] = usedObjectSets[i];
            }
            // Finds the next op-0 entry from scriptPos (the current entry when op 0 calls this).
            // The loop then scans the entries after it up to the next op 0 or 34.
            int pos;
            for (pos = scriptPos; scriptOps[pos] != 0; pos++) {
            }
            pos++;
            for (; scriptOps[pos] != 0 && scriptOps[pos] != 34; pos++) {
                // Ops 8 and 32 start actor sequences. For each row of the referenced actorTable
                // entry, the bytes at 16, 18, 20 and 22 name sprite sets to load.
                if (scriptOps[pos] == 8 || scriptOps[pos] == 32) {
                    for (int k = 0; k < GameDynamics.levelObjects[scriptArgs[pos][0]].length; k++) {
                        for (int i = 0; i < 4; i++) {
                            usedSprites[GameDynamics.levelObjects[scriptArgs[pos][0]][k][16 + i * 2]] = true;
                        }
                    }
                }
            }
            actors.loadSpritesForStates(usedSprites);
        } catch (Exception e) {
        }
    }

    /**
     * Builds scriptOps and scriptArgs from a count followed by (op, length, argument bytes)
     * records. Entries are stored in file order, except for the entries before the first op 26,
     * which are reordered around it. Errors stop parsing silently and leave later entries null.
     */
    private void loadScript(byte[] data) {
        int pos = 0;
        int mode = 0;
        byte[] headerOps = new byte[5];
        byte[][] headerArgs = new byte[5][];
        try {
            // Entry count, 16-bit little-endian.
            int count = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            scriptArgs = new byte[count][];
            scriptOps = new byte[count];
            for (int i = 0; i < scriptArgs.length; i++) {
                // After the first op 26 every record goes straight into slot i.
                if (mode == 1) {
                    scriptOps[i] = (byte) (data[pos++] & 0xff);
                    byte length = (byte) (data[pos++] & 0xff);
                    scriptArgs[i] = new byte[length];
                    for (int j = 0; j < scriptArgs[i].length; j++) {
                        scriptArgs[i][j] = (byte) (data[pos++] & 0xff);
                    }
                } else if (mode == 0) {
                    byte op = (byte) (data[pos++] & 0xff);
                    byte length = (byte) (data[pos++] & 0xff);
                    // Places the first op 26 at index 1, with the first buffered entry before it
                    // and the next four after it. Op 26 with image 0 reads the entries at +1, +2
                    // and +3 as its map, position and camera steps. For example, buffered entries
                    // h0 to h4 followed by op 26 become h0, 26, h1, h2, h3, h4.
                    if (op == 26) {
                        scriptOps[0] = headerOps[0];
                        scriptArgs[0] = new byte[headerArgs[0].length];
                        for (int j = 0; j < scriptArgs[0].length; j++) {
                            scriptArgs[0][j] = headerArgs[0][j];
                        }
                        scriptOps[1] = op;
                        scriptArgs[1] = new byte[length];
                        for (int j = 0; j < scriptArgs[1].length; j++) {
                            scriptArgs[1][j] = (byte) (data[pos++] & 0xff);
                        }
                        for (int j = 1; j < 5; j++) {
                            scriptOps[j + 1] = headerOps[j];
                            scriptArgs[j + 1] = new byte[headerArgs[j].length];
                            for (int k = 0; k < scriptArgs[j + 1].length; k++) {
                                scriptArgs[j + 1][k] = headerArgs[j][k];
                            }
                        }
                        mode = 1;
                    } else {
                        // Buffered by loop index, which relies on at most five entries preceding
                        // the first op 26. The copy above then expects exactly five of them.
                        headerOps[i] = op;
                        headerArgs[i] = new byte[length];
                        for (int j = 0; j < headerArgs[i].length; j++) {
                            headerArgs[i][j] = (byte) (data[pos++] & 0xff);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Format: a count byte, then four bytes per frame (anchor x, anchor y, width, height). A short
     * or missing array is reported to the console and leaves the set partly filled.
     */
    private void loadObjectSet(int set, byte[] data) {
        int pos = 0;
        try {
            int count = data[pos++] & 0xff;
            objectSets[set] = new byte[count][4];
            for (int k = 0; k < count; k++) {
                for (int i = 0; i < 4; i++) {
                    objectSets[set][k][i] = data[pos++];
                }
            }
        } catch (Exception e) {
            System.out.println("loadObjectSet(byte[]): " + e);
        }
    }

    public void update() {
        // Counts how long the current action has been held; handleLookKey uses this to speed up
        // panning.
        if (lastAction == -1) {
            keyHoldFrames = 0;
        } else {
            keyHoldFrames++;
        }
        if (!menuOpen) {
            switch (gameState) {
                case 1:
                    // The blank state lasts one frame, then loading starts.
                    setState(2, -1);
                    break;

                case 2:
                    // Loading blocks this thread for its whole length, while the render thread
                    // keeps repainting the bar.
                    loadResources();
                    // Builds without isEfigs apply the language page and read the save marker
                    // (record byte 43) here, then go straight to the sound list. isEfigs builds go
                    // to the language list, state 9, first.
                    if (!SuperMIDlet.isEfigs) {
                        saveLanguage();
                        byte[] record = resources.readRecord();
                        if (record != null) {
                            hasSave = record[43] != 0;
                        } else {
                            hasSave = false;
                        }
                    }
                    setState(SuperMIDlet.isEfigs ? 9 : 10, -1);
                    break;

                case 3:
                    updateScript();
                    if (drawEnabled) {
                        updateIntro();
                    }
                    break;

                case 4: {
                    int sound = getCurrentSound();
                    // Restarts menu sound 1 when another sound or none is current. It also
                    // restarts it when the player sits in state 300, PREFETCHED in the Mobile
                    // Media API, meaning it has stopped playing.
                    if (sound != 1 && (sound == -1 || player == null || player.getState() == 300)) {
                        if (soundData[1] == null) {
                            loadSounds(1, 4);
                        }
                        playSound((byte) 1, (byte) 0, true);
                    }
                    // These list screens animate a vertical list; every other menu screen runs the
                    // camera and actors behind the wheel.
                    if (screenId == 33 || screenId == 34 || screenId == 35 || screenId == 37 || screenId == 38) {
                        updateList();
                    } else {
                        updateMenuScene();
                    }
                    break;
                }

                case 5:
                    if (screenId == 19) {
                        updateList();
                    }
                    // The slot screen, 13, freezes the script. Otherwise the script runs before
                    // the scene, so camera targets it sets apply in this same frame.
                    if (screenId != 13) {
                        updateScript();
                    }
                    if (drawEnabled) {
                        updateGame();
                    }
                    // Only frames in which a waiting op asked for it count toward the timed
                    // result.
                    if (suspendScript) {
                        elapsedTime++;
                    }
                    break;

                case 9:
                case 10:
                    updateList();
                    break;

                case 11:
                    updateScript();
                    break;

                default:
                    break;
            }
            // Counted only while no menu is open; op 29 flashes on its parity.
            frameCounter++;
        } else {
            // With the pause menu open, only its list screens animate; the game world stands
            // still.
            switch (gameState) {
                case 6:
                    if (screenId == 42 || screenId == 43 || screenId == 44 || screenId == 45) {
                        updateList();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the signed step for this frame: half the remaining distance, capped at 15. For
     * example, a target of 100 from 60 gives 40 >> 1 = 20, capped to 15; a target of 60 from 70
     * gives 10 >> 1 = 5, so -5. The cap keeps each move under one 32-pixel chunk, so scrollChunks
     * never needs more than one rotation per axis.
     */
    private int cameraStep(int target, int current) {
        int step = Math.abs(target - current) >> 1;
        if (step > 15) {
            step = 15;
        }
        if (target - current < 0) {
            step = -step;
        }
        return step;
    }

    /**
     * Jumps the camera so the target sits at the view centre, records the target as the camera's
     * fixed target, and mirrors the result into Actors. With refresh it redraws all chunks and
     * paints at once.
     */
    public void centerCamera(int targetX, int targetY, boolean refresh, boolean clamp) {
        int mapPixelWidth = mapWidth * tileSize;
        int mapPixelHeight = mapHeight * tileSize;
        cameraX = targetX - halfWidth;
        cameraY = targetY - halfHeight;
        cameraTargetX = targetX;
        cameraTargetY = targetY;
        // Keeps the view inside the map. For example, a target x of 20 with a half-width of 88
        // gives -68, which is clamped to 0.
        if (clamp) {
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraY < 0) {
                cameraY = 0;
            }
            if (cameraX + width > mapPixelWidth) {
                cameraX -= cameraX + width - mapPixelWidth;
            }
            if (cameraY + height > mapPixelHeight) {
                cameraY -= cameraY + height - mapPixelHeight;
            }
        }
        // Snaps to the 8-pixel tile grid because the chunk contents are drawn tile-aligned. For
        // example, 212 becomes 208.
        cameraX = cameraX >> tileShift << tileShift;
        cameraY = cameraY >> tileShift << tileShift;
        GameDynamics.cameraX = cameraX;
        GameDynamics.cameraY = cameraY;
        if (refresh) {
            refreshBuffers();
            repaint(0, 0, 176, 204);
            serviceRepaints();
        }
    }

    /**
     * moveCamera eases toward this point over the next frames; (-1, -1) returns it to following
     * the player.
     */
    public void setCameraTarget(int x, int y) {
        cameraTargetX = x;
        cameraTargetY = y;
        cameraMoving = true;
    }

    /**
     * Runs one shake frame. It picks a random direction that differs from the last one (0 and 1
     * horizontal, 2 and 3 vertical, limited by the flags) and an offset of 8 to 16 pixels. It
     * eases the camera one step toward that point, then restores the saved target, so the shake
     * never replaces it.
     */
    public void shakeCamera(boolean horizontal, boolean vertical) {
        if (shakeCount > -1 && (horizontal || vertical)) {
            int minDir = 0;
            int maxDir = 3;
            if (!horizontal) {
                minDir = 2;
            }
            if (!vertical) {
                maxDir = 1;
            }
            int savedTargetX = cameraTargetX;
            int savedTargetY = cameraTargetY;
            int focusX = cameraFocusX;
            int focusY = cameraFocusY;
            // With no fixed target, and while GameDynamics.levelMode is 2 or the player state is from 13
            // to 29, the shake centres on the player instead of the last focus point.
            if (cameraTargetX == -1 && cameraTargetY == -1
                    && (GameDynamics.levelMode == 2 || (GameDynamics.actionState < 30 && GameDynamics.actionState > 12))) {
                focusX = GameDynamics.playerX;
                focusY = GameDynamics.playerY;
            }
            // Both direction values start at -1, so the first call always draws at least once.
            while (shakeDir == lastShakeDir) {
                shakeDir = (byte) (Math.abs(random.nextInt() % (maxDir - minDir + 1)) + minDir);
            }
            lastShakeDir = shakeDir;
            int distance = Math.abs(random.nextInt() % 9) + 8;

            switch (shakeDir) {
                case 0:
                    setCameraTarget(focusX - distance, focusY);
                    break;

                case 1:
                    setCameraTarget(focusX + distance, focusY);
                    break;

                case 2:
                    setCameraTarget(focusX, focusY - distance);
                    break;

                case 3:
                    setCameraTarget(focusX, focusY + distance);
                    break;

                default:
                    break;
            }
            moveCamera();
            cameraTargetX = savedTargetX;
            cameraTargetY = savedTargetY;
            // Op 25 waits for this count to drop below 0.
            --shakeCount;
        }
    }

    /**
     * Moves the camera one eased step toward the fixed target, or toward the player seen through a
     * focus offset. The step is capped by cameraSpeed and clamped to the map. scrollOffset is
     * shifted by the same amount, opposite in sign, so the chunk grid slides with the view.
     * Returns whether the position differs from last frame's.
     */
    public boolean moveCamera() {
        int targetX = GameDynamics.playerX;
        int targetY = GameDynamics.playerY;
        if (cameraTargetX != -1 && cameraTargetY != -1) {
            targetX = cameraTargetX;
            targetY = cameraTargetY;
        }
        int offsetX = halfWidth;
        int offsetY = halfHeight;
        // When following the player, the focus sits a quarter of the width from one side, picked
        // by GameDynamics.facing, so more of the map shows ahead. focusMode 0 moves the focus to the
        // bottom centre, and focusMode 1 to the centre.
        if (!focusRaised && cameraTargetX == -1 && cameraTargetY == -1) {
            if (GameDynamics.facing == 2) {
                offsetX = halfWidth + (halfWidth >> 1);
            } else {
                offsetX = halfWidth >> 1;
            }
            if (GameDynamics.facingNext == 0) {
                offsetY = height;
                offsetX = halfWidth;
            } else if (GameDynamics.facingNext == 1) {
                offsetY = halfHeight;
                offsetX = halfWidth;
            }
        } else if (focusRaised) {
            offsetY = height - 30;
        }
        cameraFocusX = cameraX + offsetX;
        cameraFocusY = cameraY + offsetY;
        int stepX = cameraStep(targetX, cameraFocusX);
        int stepY = cameraStep(targetY, cameraFocusY);
        // For example, with a cameraSpeed of 4, a step of 15 becomes 4 and a step of -9 becomes
        // -4.
        if (cameraSpeed != -1) {
            if (Math.abs(stepX) > cameraSpeed) {
                stepX = stepX > 0 ? cameraSpeed : -cameraSpeed;
            }
            if (Math.abs(stepY) > cameraSpeed) {
                stepY = stepY > 0 ? cameraSpeed : -cameraSpeed;
            }
        }
        if (stepX < 0) {
            int delta = -stepX;
            // Near the left edge the camera moves only as far as 0.
            if (cameraX - delta >= 0) {
                cameraX -= delta;
                scrollOffsetX += delta;
            } else {
                int rest = cameraX;
                cameraX -= rest;
                scrollOffsetX += rest;
            }
        } else if (stepX > 0) {
            // Moving right stops at the map's right edge. For example, with mapWidth 40,
            // viewTilesX 22, cameraX 140 and a step of 10: (150 >> 3) + 22 = 40 is not below 40,
            // so the camera moves by 320 - (140 + 176) - 1 = 3 instead.
            if ((cameraX + stepX >> tileShift) + viewTilesX < mapWidth) {
                cameraX += stepX;
                scrollOffsetX -= stepX;
            } else {
                int rest = mapWidth * tileSize - (cameraX + viewTilesX * tileSize) - 1;
                cameraX += rest;
                scrollOffsetX -= rest;
            }
        }
        if (stepY < 0) {
            int delta = -stepY;
            if (cameraY - delta >= 0) {
                cameraY -= delta;
                scrollOffsetY += delta;
            } else {
                int rest = cameraY;
                cameraY -= rest;
                scrollOffsetY += rest;
            }
        } else if (stepY > 0) {
            if ((cameraY + stepY >> tileShift) + viewTilesY < mapHeight) {
                cameraY += stepY;
                scrollOffsetY -= stepY;
            } else {
                int rest = mapHeight * tileSize - (cameraY + viewTilesY * tileSize) - 1;
                cameraY += rest;
                scrollOffsetY -= rest;
            }
        }
        GameDynamics.cameraX = cameraX;
        GameDynamics.cameraY = cameraY;
        // Compared with the previous frame's stored position, which callers set after scrolling,
        // not with the position on entry.
        if (lastCameraX == cameraX && lastCameraY == cameraY) {
            return false;
        }
        return true;
    }

    /**
     * Advances play. The screens that show the world (play, look and event) take input, update the
     * actors, move or shake the camera, and update the chunks. Board screens only count down, and
     * screen 19 runs its list. Exceptions end the frame quietly.
     */
    public void updateGame() {
        try {
            if (screenId == 12 || screenId == 18 || screenId == 20) {
                if (screenId == 12) {
                    if (!letterbox) {
                        // During the ending event, play input is ignored and only the pause action
                        // is taken.
                        if (!inEvent) {
                            handleGameKey(lastAction);
                        } else if (lastAction == 512) {
                            setState(6, 40);
                            clearKeys();
                        }
                    }
                } else if (!letterbox && lastAction != -1) {
                    handleLookKey(lastAction);
                }
                if (screenId == 20) {
                    // The third argument is true only on the event screen, 20.
                    actors.update(letterbox, movementLocked, true);
                } else {
                    actors.update(letterbox, movementLocked, false);
                }
                // While a shake is pending it replaces the normal ease, and cameraMoving is not
                // updated that frame.
                if (shakeCount > -1) {
                    shakeCamera(true, true);
                } else {
                    cameraMoving = moveCamera();
                }
                // Chunks are redrawn only when the camera crosses a tile boundary. Moves within a
                // tile just slide the grid through scrollOffset.
                if (cameraX >> tileShift != lastCameraX >> tileShift || cameraY >> tileShift != lastCameraY >> tileShift) {
                    scrollChunks();
                }
                lastCameraX = cameraX;
                lastCameraY = cameraY;
                return;
            }
            if (screenId == 15 || screenId == 17) {
                // The board screens count down so handleInput accepts closing keys only once this
                // drops below 10.
                --countdown;
                return;
            }
            if (screenId != 19) {
                if (screenId == 13) {
                    return;
                }
                return;
            }
            handleListKey(lastAction);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Runs the current script entry. Instant ops finish at once; waiting ops set scriptWaiting and
     * run again next frame until their condition holds. When the entry is done, scriptPos advances
     * and this method calls itself, so a chain of instant ops runs in one frame and stops at the
     * first op that waits. Exceptions are printed and treated as the op having run.
     */
    public void updateScript() {
        // Reset every frame; waiting ops that should count toward elapsedTime set it again.
        suspendScript = false;
        try {
            switch (scriptOps[scriptPos]) {
                case 0: {
                    // Op 0: load the map and its actors, then reset and spawn them.
                    loadMap(scriptArgs[scriptPos][0]);
                    actors.setLevelMode(scriptArgs[scriptPos][0]);
                    actors.reset();
                    actors.resetActionTimers();

                    System.gc();
                }

                break;

                case 1: {
                    // Op 1: place the player from two 16-bit coordinates, then set its animation
                    // from bytes 4 and 5.
                    actors.setPlayerPos((scriptArgs[scriptPos][0] & 0xff) + ((scriptArgs[scriptPos][1] & 0xff) << 8), (scriptArgs[scriptPos][2] &
                            0xff) + ((scriptArgs[scriptPos][3] & 0xff) << 8));
                    actors.setAction((byte) (scriptArgs[scriptPos][4] & 0xff), (byte) (scriptArgs[scriptPos][5] & 0xff));
                }

                break;

                case 2: {
                    // Op 2: jump the camera to centre on the point, clamped, without redrawing the
                    // chunks.
                    centerCamera((scriptArgs[scriptPos][0] & 0xff) + ((scriptArgs[scriptPos][1] & 0xff) << 8), (scriptArgs[scriptPos][2] & 0xff) + ((scriptArgs[scriptPos][3] & 0xff) << 8), false, true);
                }

                break;

                case 3: {
                    // Op 3: pan to a point and wait until the camera stops, following any speed
                    // profile from op 27 on the way.
                    if (!scriptWaiting) {
                        setCameraTarget((scriptArgs[scriptPos][0] & 0xff) + ((scriptArgs[scriptPos][1] & 0xff) << 8), (scriptArgs[scriptPos][2] &
                                0xff) + ((scriptArgs[scriptPos][3] & 0xff) << 8));

                        scriptWaiting = true;
                        break;
                    }

                    if (speedScriptPos > -1) {
                        updateCameraSpeed();
                    }
                    if (!cameraMoving) {
                        scriptWaiting = false;
                    }
                }

                break;

                case 4: {
                    // Op 4: letterbox in. The bars grow 4 pixels a frame, 0 to 4 to 8 to 12 to 16
                    // clamped to 15, so the op waits four frames. Look mode is closed and keys are
                    // cleared first.
                    if (!scriptWaiting) {
                        scriptWaiting = true;

                        letterboxSize = 0;
                        letterbox = true;

                        closeLook();
                        clearKeys();
                        break;
                    }

                    letterboxSize += 4;
                    if (letterboxSize > 15) {
                        letterboxSize = 15;
                        scriptWaiting = false;
                    }
                }

                break;

                case 5: {
                    // Op 5: letterbox out from 10 pixels, 10 to 6 to 2 to -2, then bars off and
                    // movement unlocked.
                    if (!scriptWaiting) {
                        scriptWaiting = true;

                        letterboxSize = 10;
                        break;
                    }

                    letterboxSize -= 4;

                    if (letterboxSize < 1) {
                        scriptWaiting = false;
                        letterbox = false;
                        movementLocked = false;
                    }
                }

                break;

                case 6: {
                    // Op 6: show a text box and wait for handleInput to set textDone. The text id
                    // comes from bytes 0 and 1, and byte 2 picks the title and box height.
                    if (!scriptWaiting) {
                        int textId = (scriptArgs[scriptPos][0] & 0xff) + ((scriptArgs[scriptPos][1] & 0xff) << 8);
                        textTitle = (byte) (scriptArgs[scriptPos][2] & 0xff);

                        if (textTitle == -1) {
                            resources.setTextWindow(textId, width - 20 - 20, 50, 3);
                        } else {
                            resources.setTextWindow(textId, width - 20 - 20, 40, 3);
                        }
                        closeLook();

                        setState(5, 14);
                        scriptWaiting = true;

                        textDone = false;
                        break;
                    }

                    if (textDone) {
                        scriptWaiting = false;
                        // Another text op right after stays on the text screen instead of flicking
                        // back to play.
                        if (scriptOps[scriptPos + 1] != 6) {
                            setState(5, 12);
                        }
                    }
                }

                break;

                case 7: {
                    // Op 7 marks this entry for the boards of ops 20 and 30.
                    savedScriptPos = scriptPos;
                }

                break;

                case 8: {
                    // Op 8: start an actor sequence and wait for it to finish, with the time
                    // counted toward elapsedTime.
                    if (!scriptWaiting) {
                        actors.loadLevel(scriptArgs[scriptPos][0]);

                        scriptWaiting = true;
                        break;
                    }

                    suspendScript = true;

                    if (!actors.hasOpenObjects()) {
                        scriptWaiting = false;
                    }
                }

                break;

                case 12: {
                    // Op 12: checkpoint save, skipped in challenge mode. The hint box shows for 15
                    // frames.
                    if (challengeMode) {
                        break;
                    }
                    hintTimer = 15;

                    int pose;
                    // The saved pose is 5 for player states from 4 up, apart from the listed ones,
                    // and 1 otherwise. State 11 restores it straight into GameDynamics.actionState.
                    if (GameDynamics.actionState >= 4 && GameDynamics.actionState != 40 && GameDynamics.actionState != 41 && GameDynamics.actionState != 42
                            && GameDynamics.actionState != 43 && GameDynamics.actionState != 45 && GameDynamics.actionState != 47) {
                        pose = 5;
                    } else {
                        pose = 1;
                    }
                    // Record layout written here: byte 0 sound, 1 language page, 2 and 3
                    // scriptPos, then five stats as 16-bit little-endian from byte 4. After them
                    // come player x and y at 14 to 17, movesMade at 18 and 19, currentStat at 20,
                    // pose at 21 and hasAllLevels at 22.
                    byte[] record = new byte[46];
                    record[0] = isSoundEnabled() ? (byte) 1 : (byte) 0;
                    record[1] = TextRenderer.currentLanguage;
                    record[2] = (byte) (scriptPos & 0xff);
                    record[3] = (byte) (scriptPos >> 8);

                    record[4] = (byte) (statValues[0] & 0xff);
                    record[5] = (byte) (statValues[0] >> 8);

                    record[6] = (byte) (statValues[1] & 0xff);
                    record[7] = (byte) (statValues[1] >> 8);

                    record[8] = (byte) (statValues[2] & 0xff);
                    record[9] = (byte) (statValues[2] >> 8);

                    record[10] = (byte) (statValues[3] & 0xff);
                    record[11] = (byte) (statValues[3] >> 8);

                    record[12] = (byte) (statValues[4] & 0xff);
                    record[13] = (byte) (statValues[4] >> 8);

                    record[14] = (byte) (GameDynamics.playerX & 0xff);
                    record[15] = (byte) (GameDynamics.playerX >> 8);
                    record[16] = (byte) (GameDynamics.playerY & 0xff);
                    record[17] = (byte) (GameDynamics.playerY >> 8);

                    record[18] = (byte) (movesMade & 0xff);
                    record[19] = (byte) (movesMade >> 8);

                    record[20] = currentStat;

                    record[21] = (byte) pose;

                    record[22] = hasAllLevels ? (byte) 1 : (byte) 0;

                    // Bytes 23 to 45 are zeroed, but the mask leaves them false, so only the first
                    // 23 are marked for writing. This keeps the scores and flags stored there
                    // unaffected.
                    for (int i = 23; i < 44; i++) {
                        record[i] = 0;
                    }
                    record[44] = 0;
                    record[45] = gameFinished ? (byte) 1 : (byte) 0;

                    boolean[] mask = new boolean[46];
                    for (int i = 0; i < 46; i++) {
                        if (i < 23) {
                            mask[i] = true;
                        } else {
                            mask[i] = false;
                        }
                    }

                    resources.saveRecord(record, mask);
                }

                break;

                case 13: {
                    if (!scriptWaiting) {
                        // Op 13: scripted walk. Movement is locked and the player's animation is
                        // pointed toward the target.
                        movementLocked = true;
                        walkTargetX = (scriptArgs[scriptPos][0] & 0xff) + ((scriptArgs[scriptPos][1] & 0xff) << 8);

                        walkTargetY = (scriptArgs[scriptPos][2] & 0xff) + ((scriptArgs[scriptPos][3] & 0xff) << 8);
                        int dx = GameDynamics.playerX - walkTargetX;
                        int dy = GameDynamics.playerY - walkTargetY;

                        if (GameDynamics.playerX <= walkTargetX) {
                            walkDirection = 3;
                            actors.setAction((byte) (scriptArgs[scriptPos][4] & 0xff), (byte) 3);
                        } else {
                            walkDirection = 2;
                            actors.setAction((byte) (scriptArgs[scriptPos][4] & 0xff), (byte) 2);
                        }
                        // The vertical axis is watched only when the target is further away
                        // vertically. For example, dx = -10 and dy = 30 gives direction 0, waiting
                        // for playerY to reach the target.
                        if (Math.abs(dx) < Math.abs(dy)) {
                            if (GameDynamics.playerY <= walkTargetY) {
                                walkDirection = 1;
                            } else {
                                walkDirection = 0;
                            }
                        }

                        scriptWaiting = true;
                        break;
                    }

                    // Each direction ends once the player reaches or passes the target on the
                    // watched axis only.
                    if (walkDirection == 2) {
                        if (GameDynamics.playerX <= walkTargetX) {
                            scriptWaiting = false;
                        }
                        break;
                    }
                    if (walkDirection == 3) {
                        if (GameDynamics.playerX >= walkTargetX) {
                            scriptWaiting = false;
                        }
                        break;
                    }
                    if (walkDirection == 0) {
                        if (GameDynamics.playerY <= walkTargetY) {
                            scriptWaiting = false;
                        }
                        break;
                    }
                    if (walkDirection == 1) {
                        if (GameDynamics.playerY >= walkTargetY) {
                            scriptWaiting = false;
                        }
                    }
                }

                break;

                case 14: {
                    // Op 14: stop sound and show the main menu. This op never clears scriptWaiting
                    // itself; the script stays here until a new game or a loaded save resets
                    // scriptPos and scriptWaiting.
                    if (!scriptWaiting) {
                        scriptWaiting = true;
                        stopSound();

                        setState(4, 30);
                    }
                }

                break;

                case 17: {
                    // Op 17: wait for the player to enter a box. The bounds are four 16-bit
                    // values, followed by the mode byte.
                    if (!scriptWaiting) {
                        inRegion = false;
                        regionEntered = false;

                        regionBounds = new short[5];
                        regionBounds[0] = (short) ((scriptArgs[scriptPos][0] & 0xff) + ((scriptArgs[scriptPos][1] & 0xff) << 8));
                        regionBounds[1] = (short) ((scriptArgs[scriptPos][2] & 0xff) + ((scriptArgs[scriptPos][3] & 0xff) << 8));
                        regionBounds[2] = (short) ((scriptArgs[scriptPos][4] & 0xff) + ((scriptArgs[scriptPos][5] & 0xff) << 8));
                        regionBounds[3] = (short) ((scriptArgs[scriptPos][6] & 0xff) + ((scriptArgs[scriptPos][7] & 0xff) << 8));
                        regionBounds[4] = (short) (scriptArgs[scriptPos][8] & 0xff);
                        scriptWaiting = true;
                        break;
                    }

                    suspendScript = true;
                    // Mode 0 finishes on entry. Mode 1 marks inRegion so handleGameKey's confirm
                    // can set regionEntered. Leaving the box clears both flags.
                    if (GameDynamics.playerX >= regionBounds[0] && GameDynamics.playerX <= regionBounds[2] && GameDynamics.playerY >= regionBounds[1] && GameDynamics.playerY <= regionBounds[3]) {
                        switch (regionBounds[4]) {
                            case 0:
                                scriptWaiting = false;
                                break;

                            case 1:
                                inRegion = true;
                                if (regionEntered) {
                                    scriptWaiting = false;
                                }
                                break;

                            default:
                                break;
                        }
                    } else {
                        inRegion = false;
                        regionEntered = false;
                    }
                }

                break;

                case 18: {
                    // Op 18: wait a number of frames. For example, a byte of 5 waits five more
                    // frames (5, 4, 3, 2, 1, 0) after the first.
                    if (!scriptWaiting) {
                        clearKeys();
                        scriptWaiting = true;
                        scriptCounter = scriptArgs[scriptPos][0];
                        break;
                    }
                    suspendScript = true;
                    --scriptCounter;
                    if (scriptCounter < 1) {
                        scriptWaiting = false;
                    }
                }

                break;

                case 19: {
                    // Op 19 snaps the camera to the player without redrawing the chunks.
                    centerOnPlayer();
                }

                break;

                case 20: {
                    if (!scriptWaiting) {
                        // Op 20: stat board. In challenge mode it ends the level and opens the
                        // result screen instead.
                        if (challengeMode) {
                            scriptWaiting = true;
                            playSound((byte) 2, (byte) 0, false);
                            setState(4, 36);
                            break;
                        }
                        introMode = true;
                        clearKeys();
                        loadSounds(2, 2);
                        playSound((byte) 2, (byte) 0, false);
                        try {
                            // Header labels come from this entry, and body and board text from the
                            // entry op 7 marked.
                            headerLeftText = (scriptArgs[scriptPos][0] & 0xff) + ((scriptArgs[scriptPos][1] & 0xff) << 8);
                            headerRightText = (scriptArgs[scriptPos][2] & 0xff) + ((scriptArgs[scriptPos][3] & 0xff) << 8);

                            bodyTextId = (scriptArgs[savedScriptPos][0] & 0xff) + ((scriptArgs[savedScriptPos][1] & 0xff) << 8);
                            boardTextId = (scriptArgs[savedScriptPos][2] & 0xff) + ((scriptArgs[savedScriptPos][3] & 0xff) << 8);
                        } catch (Exception e) {
                        }
                        int textWidth = width - 10 - 40;
                        textLines = resources.wrapText(1, boardTextId, textWidth);
                        // The current stat is formatted before currentStat moves on. The next stat
                        // starts at 0, and the move count restarts.
                        statValueText = formatValue(statValues[currentStat], 3, false);
                        progressText = formatValue(progressPercent > 100 ? 100 : progressPercent, 3, true);
                        currentStat++;
                        if (currentStat < statValues.length) {
                            statValues[currentStat] = 0;
                        }
                        movesMade = 0;
                        // Sets the camera target so the player appears at a fixed spot while the
                        // board is up. The horizontal offset is width/2 - 20 (68 for a 176 width),
                        // nudged by 8 for states 22 and 23 or by 5 for facing. The vertical offset
                        // is 60 - height/2.
                        int offsetX = (width >> 1) - 8 - 12;

                        if (GameDynamics.actionState == 22) {
                            offsetX -= 8;
                        } else if (GameDynamics.actionState == 23) {
                            offsetX += 8;
                        } else if (GameDynamics.facing == 2) {
                            offsetX -= 5;
                        } else if (GameDynamics.facing == 3) {
                            offsetX += 5;
                        }

                        int offsetY = -((height >> 1) - 60);
                        setState(5, 15);

                        setCameraTarget(GameDynamics.playerX + offsetX, GameDynamics.playerY + offsetY);
                        centerCamera(GameDynamics.playerX + offsetX, GameDynamics.playerY + offsetY, true, false);
                        scriptWaiting = true;
                        break;
                    }
                    // Waits until the board closes back to screen 12. Clearing the target every
                    // frame matters only then, because the board screens do not move the camera.
                    if (screenId == 12) {
                        scriptWaiting = false;
                    }
                    setCameraTarget(-1, -1);
                }

                break;

                case 21: {
                    // Op 21 hides game drawing so the following ops can rebuild the scene unseen.
                    drawEnabled = false;
                }

                break;

                case 22: {
                    // Op 22 redraws all chunks on its first frame and shows the scene the next.
                    if (!scriptWaiting) {
                        refreshBuffers();
                        scriptWaiting = true;
                        break;
                    }
                    drawEnabled = true;
                    cutscenePlaying = false;
                    scriptWaiting = false;
                }

                break;

                case 23: {
                    // Op 23: return the camera to the player and wait until it settles.
                    if (!scriptWaiting) {
                        setCameraTarget(-1, -1);
                        scriptWaiting = true;
                        break;
                    }
                    if (speedScriptPos > -1) {
                        updateCameraSpeed();
                    }
                    if (!cameraMoving) {
                        scriptWaiting = false;
                    }
                }

                break;

                case 24: {
                    // Op 24: wait for the player to reach any of the states listed in bytes 1
                    // onward.
                    if (!scriptWaiting) {
                        scriptWaiting = true;
                        scriptCounter = -1;
                        timerCounter = 80;
                        break;
                    }
                    suspendScript = true;
                    --timerCounter;
                    if (timerCounter < 1) {
                        // On timeout, jump back by byte 0 entries; the normal advance then adds
                        // one. For example, a value of 2 at entry 50 resumes at entry 49.
                        scriptPos -= scriptArgs[scriptPos][0];
                        scriptWaiting = false;
                    }
                    // A match starts a three-frame grace count: 3 to 2 to 1 to 0, then the op
                    // completes.
                    if (scriptCounter == -1) {
                        for (int i = 1; i < scriptArgs[scriptPos].length; ++i) {
                            if (GameDynamics.actionState == scriptArgs[scriptPos][i]) {
                                scriptCounter = 3;
                            }
                        }
                    }
                    if (scriptCounter > 0) {
                        --scriptCounter;
                        break;
                    }
                    if (scriptCounter == 0) {
                        scriptWaiting = false;
                    }
                }

                break;

                case 25: {
                    if (!scriptWaiting) {
                        // Op 25 shakes for the given number of frames; updateGame calls
                        // shakeCamera while the count is not negative.
                        shakeCount = (byte) (scriptArgs[scriptPos][0] & 0xff);
                        scriptWaiting = true;
                        break;
                    }
                    if (shakeCount < 0) {
                        scriptWaiting = false;
                    }
                }

                break;

                case 26: {

                    if (!scriptWaiting) {
                        // Op 26: show a full-screen image from /pf3 entry 23 + id for a number of
                        // frames.
                        cutsceneImageId = (byte) (scriptArgs[scriptPos][0] & 0xff);
                        cutsceneTimer = (byte) (scriptArgs[scriptPos][1] & 0xff);
                        byte[] img = resources.readEntry(23 + cutsceneImageId, "/pf3");
                        Image srcImage = Image.createImage(img, 0, img.length);
                        cutsceneImage = srcImage;

                        if (cutsceneImageId == 0) {
                            drawEnabled = true;
                        }
                        cutscenePlaying = true;
                        cutsceneShown = true;
                        scriptWaiting = true;
                        break;
                    }
                    cutsceneTimer = (byte) (cutsceneTimer - 1);

                    // Image 0 also rebuilds the scene from the next three entries on three frames
                    // in a row. For example, a timer reaching 35 loads the map and jumps to 26.
                    // The next frame, 25, places the player and jumps to 16. Then 15 centres the
                    // camera and jumps to 3, and three frames later the timer goes negative.
                    if (cutsceneImageId == 0) {
                        if (cutsceneTimer == 35) {
                            loadMap(scriptArgs[scriptPos + 1][0]);
                            actors.setLevelMode(scriptArgs[scriptPos + 1][0]);
                            actors.reset();
                            actors.resetActionTimers();
                            System.gc();
                            cutsceneTimer -= 9;
                            drawEnabled = false;
                        } else if (cutsceneTimer == 25) {
                            actors.setPlayerPos((scriptArgs[scriptPos + 2][0] & 0xff) + ((scriptArgs[scriptPos + 2][1] & 0xff) << 8), (scriptArgs[scriptPos + 2][2] & 0xff) + ((scriptArgs[scriptPos + 2][3] & 0xff) << 8));
                            actors.setAction((byte) (scriptArgs[scriptPos + 2][4] & 0xff), (byte) (scriptArgs[scriptPos + 2][5] & 0xff));
                            cutsceneTimer -= 9;
                        } else if (cutsceneTimer == 15) {
                            centerCamera((scriptArgs[scriptPos + 3][0] & 0xff) + ((scriptArgs[scriptPos + 3][1] & 0xff) << 8), (scriptArgs[scriptPos + 3][2] & 0xff) + ((scriptArgs[scriptPos + 3][3] & 0xff) << 8), false, true);
                            cutsceneTimer -= 12;
                            keyLocked = false;
                        }

                        // The three consumed entries are skipped so they do not run again.
                        if (cutsceneTimer < 0) {
                            scriptPos += 3;
                        }
                    }

                    if (cutsceneTimer < 0) {
                        scriptWaiting = false;
                    }
                }

                break;

                case 27: {
                    // Op 27 starts a camera speed profile from this entry's (speed, frames) pairs.
                    speedScriptPos = scriptPos;
                    speedTicks = 0;
                    speedStep = 0;
                }

                break;

                case 28: {
                    // Op 28 ends the profile and removes the speed cap.
                    cameraSpeed = -1;
                    speedScriptPos = -1;
                }

                break;

                case 29: {
                    // Op 29: white flash, skipped in challenge mode. It alternates white on odd
                    // frameCounter values and counts down only on those frames.
                    if (!scriptWaiting) {
                        if (challengeMode) {
                            scriptWaiting = false;
                            break;
                        }
                        closeLook();
                        flashTimer = (byte) (scriptArgs[scriptPos][0] & 0xff);
                        scriptWaiting = true;
                        break;
                    }

                    if ((frameCounter & 1) == 1) {
                        flashActive = true;
                        --flashTimer;
                    } else {
                        flashActive = false;
                    }

                    // When the flash ends, the character overlay stays hidden.
                    if (flashTimer < 1) {
                        scriptWaiting = false;
                        flashActive = false;
                        showHud = false;
                    }
                }

                break;

                case 30: {
                    // Op 30: final board. In challenge mode it ends the level and opens the result
                    // screen instead.
                    if (!scriptWaiting) {
                        if (challengeMode) {
                            introMode = false;
                            scriptWaiting = true;
                            playSound((byte) 3, (byte) 0, false);
                            setState(4, 36);
                            break;
                        }
                        headerLeftText = (scriptArgs[scriptPos][0] & 0xff) + ((scriptArgs[scriptPos][1] & 0xff) << 8);
                        headerRightText = (scriptArgs[scriptPos][2] & 0xff) + ((scriptArgs[scriptPos][3] & 0xff) << 8);

                        // Every entry except the last takes all four text ids from itself. The
                        // last entry also ends the script's scene: bars off and sound 3, with body
                        // and board ids taken from the marked entry.
                        if (scriptPos != scriptArgs.length - 1) {
                            bodyTextId = (scriptArgs[scriptPos][4] & 0xff) + ((scriptArgs[scriptPos][5] & 0xff) << 8);
                            boardTextId = (scriptArgs[scriptPos][6] & 0xff) + ((scriptArgs[scriptPos][7] & 0xff) << 8);
                            introMode = true;
                        } else {
                            letterbox = false;
                            loadSounds(3, 3);
                            playSound((byte) 3, (byte) 0, false);
                            bodyTextId = (scriptArgs[savedScriptPos][4] & 0xff) + ((scriptArgs[savedScriptPos][5] & 0xff) << 8);
                            boardTextId = (scriptArgs[savedScriptPos][6] & 0xff) + ((scriptArgs[savedScriptPos][7] & 0xff) << 8);
                            introMode = false;
                        }

                        // The camera framing matches op 20. Entering screen 15 then 17 runs that
                        // screen's set-up twice; either way the board shows.
                        if (!introMode) {
                            int offsetX = (width >> 1) - 8 - 12;

                            if (GameDynamics.actionState == 22) {
                                offsetX -= 8;
                            } else if (GameDynamics.actionState == 23) {
                                offsetX += 8;
                            } else if (GameDynamics.facing == 2) {
                                offsetX -= 5;
                            } else if (GameDynamics.facing == 3) {
                                offsetX += 5;
                            }
                            int offsetY = -((height >> 1) - 60);
                            setState(5, 15);

                            setCameraTarget(GameDynamics.playerX + offsetX, GameDynamics.playerY + offsetY);
                            centerCamera(GameDynamics.playerX + offsetX, GameDynamics.playerY + offsetY, true, false);
                            setState(5, 17);
                        } else if (gameState != 4) {
                            setCameraTarget(-1, -1);
                        }
                        setState(5, 17);
                        scriptWaiting = true;
                        break;
                    }
                    if (gameState != 4) {
                        setCameraTarget(-1, -1);
                    }
                }

                break;

                case 31: {
                    // Op 31: wait up to 80 frames for itemUsed, which opening the slot screen
                    // sets. On timeout it jumps back like op 24.
                    if (!scriptWaiting) {
                        itemUsed = false;
                        scriptWaiting = true;
                        timerCounter = 80;
                        break;
                    }
                    --timerCounter;
                    if (timerCounter < 1) {
                        scriptPos -= scriptArgs[scriptPos][0];
                        scriptWaiting = false;
                    }
                    suspendScript = true;
                    if (itemUsed) {
                        scriptWaiting = false;
                    }
                }

                break;

                case 32: {
                    // Op 32: like op 8, but itemIndex holds byte 1 while the sequence runs.
                    if (!scriptWaiting) {
                        actors.loadLevel(scriptArgs[scriptPos][0]);
                        itemIndex = (byte) (scriptArgs[scriptPos][1] & 0xff);

                        scriptWaiting = true;
                        break;
                    }
                    suspendScript = true;
                    if (!actors.hasOpenObjects()) {
                        itemIndex = -1;
                        scriptWaiting = false;
                    }
                }

                break;

                case 33: {
                    actors.reset();
                    scriptWaiting = false;
                }

                break;

                case 35: {
                    // Op 35: ending. Record bytes 22 and 45 are saved as 1 and screen 20 is shown.
                    // handleEventKey, not this op, moves the script on.
                    if (!scriptWaiting) {
                        hasAllLevels = true;
                        gameFinished = true;
                        byte[] record = new byte[46];
                        boolean[] mask = new boolean[46];
                        for (int j = 0; j < 46; ++j) {
                            if (j != 22 && j != 45) {
                                record[j] = 0;
                                mask[j] = false;
                            } else {
                                record[j] = 1;
                                mask[j] = true;
                            }
                        }
                        resources.saveRecord(record, mask);
                        eventTicks = 0;
                        inEvent = true;
                        setState(5, 20);
                        scriptWaiting = true;
                        break;
                    }
                    ++eventTicks;
                    // Spawns effects at ticks 4, 8 and 12, near the middle-bottom of the view,
                    // offset at random by up to a quarter of the width.
                    if (eventTicks % 4 == 0 && eventTicks < 13) {
                        int offset = actors.rng.nextInt() % (halfWidth >> 1);
                        int offsetY = halfHeight;
                        actors.spawnEffectBurst(cameraX + offset + halfWidth, cameraY + offsetY, false);
                    }
                }

                break;

                case 36: {
                    // Op 36 resets every stat to half its maximum, for example 105 >> 1 = 52.
                    for (int j = 0; j < statValues.length; ++j) {
                        statValues[j] = statMaxValues[j] >> 1;
                    }
                }

                break;

                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println("updateScript(): " + e);
        }
        // Advancing clears frameReady so the half-applied frame is not drawn.
        if (!scriptWaiting) {
            scriptPos++;
            frameReady = false;
            // Running past the script's end returns to the main menu state.
            if (scriptPos > scriptArgs.length) {
                setState(4, -1);
            } else {
                updateScript();
            }
        }
    }

    /**
     * Intro scenes: the camera and actors move and the chunks follow, except while a cutscene
     * image covers the screen.
     */
    public void updateIntro() {

        if (cutscenePlaying) {
            return;
        }

        try {
            cameraMoving = moveCamera();
            actors.update(letterbox, movementLocked, false);
            if (cameraX >> tileShift != lastCameraX >> tileShift || cameraY >> tileShift != lastCameraY >> tileShift) {
                scrollChunks();
            }
            lastCameraX = cameraX;
            lastCameraY = cameraY;
        } catch (Exception e) {
            System.out.println("updateIntro(): " + e);
        }
    }

    /**
     * Menu background scene: the camera eases, the actors update and the chunks follow.
     */
    public void updateMenuScene() {
        cameraMoving = moveCamera();
        // The scores pan on screen 39 ends when the camera stops. Passing through state 5 makes
        // state 4 count as new, so its entry set-up runs again.
        if (screenId == 39 && !cameraMoving) {
            setState(5, 12);
            setState(4, 30);
        }
        if (screenId == 36) {
            actors.update(letterbox, movementLocked, true);
        } else {
            actors.update(letterbox, movementLocked, false);
        }
        if (cameraX >> tileShift != lastCameraX >> tileShift || cameraY >> tileShift != lastCameraY >> tileShift) {
            scrollChunks();
        }
        lastCameraX = cameraX;
        lastCameraY = cameraY;
    }

    /**
     * Routes the pending action to the handler for the current state and screen. The debug number
     * entry gets first refusal. A handled action is consumed so later frames do not see it again.
     */
    private void handleInput() {
        boolean handled = false;
        if (SuperMIDlet.jumpCheat) {
            handled = handleDebugKey(keyAction);
        }
        if (keyAction != -1 && !handled) {
            switch (gameState) {
                case 3:
                    // With a save present and the intro already drawn, these actions skip the
                    // intro to the menu and set scriptPos to entry 13.
                    if ((keyAction == 256 || keyAction == 16 || keyAction == 512) && hasSave && introShown) {
                        scriptPos = 13;
                        keyAction = -1;
                        firstRun = false;

                        stopSound();
                        setState(4, 30);
                    }
                    break;

                case 4:
                    if (screenId == 30) {
                        handled = handleWheelKey(keyAction);
                    } else if (screenId == 31 || screenId == 32) {
                        handled = handleTextKey(keyAction);
                    } else if (screenId == 34 || screenId == 33 || screenId == 35 || screenId == 38 || screenId == 37) {
                        handled = handleListKey(keyAction);
                    } else if (screenId == 36 || screenId == 39) {
                        handled = handleResultKey(keyAction);
                    }
                    break;

                case 5:
                    // Under the letterbox, only the pause action works, except on the text screen.
                    if (letterbox && screenId != 14) {
                        if (keyAction == 512) {
                            setState(6, 40);
                            handled = true;
                        }
                    } else if (!letterbox || screenId == 14) {
                        if (screenId == 12) {
                            handled = handleGameKey(keyAction);
                        } else if (screenId == 13) {
                            handled = handleSlotKey(keyAction);
                        } else if (screenId == 14) {
                            handled = handleTextKey(keyAction);
                            // Confirm pages the text box down and, once no more text is left,
                            // finishes the text op.
                            if (!handled && keyAction == 16) {
                                if (!TextRenderer.canScrollDown) {
                                    textDone = true;
                                    TextRenderer.visibleLines = null;
                                } else {
                                    resources.scroll((byte) 1);
                                }
                                clearKeys();
                            }
                        } else if (screenId == 18) {
                            handled = handleLookKey(keyAction);
                        } else if (screenId == 20) {
                            handled = handleEventKey(keyAction);
                        } else if ((screenId == 15 || screenId == 17) && countdown < 10) {
                            handled = handlePopupKey(keyAction);
                        }
                    }
                    break;

                case 6:
                    if (screenId == 40) {
                        handled = handleWheelKey(keyAction);
                    } else if (screenId == 41) {
                        handled = handleTextKey(keyAction);
                    } else if (screenId == 43 || screenId == 42 || screenId == 44 || screenId == 45) {
                        handled = handleListKey(keyAction);
                    }
                    break;

                case 9:
                case 10:
                    handled = handleListKey(keyAction);
                    break;

                default:
                    break;
            }
        }
        // keyAction is cleared only when the action was handled, so an unhandled one stays
        // pending.
        if (handled) {
            keyHandled = true;
            keyAction = -1;
        }
    }

    /**
     * Maps the current action to a player action code through actors.setAction, depending on
     * GameDynamics.actionState. A completed double tap and a press held past 350 ms are checked before
     * single presses. Returns false only for actions no case matches.
     */
    private boolean handleGameKey(int key) {
        boolean handled = true;
        // Double-tap results come from secondAction, and are used only when a new action is
        // present.
        if (doubleTapped) {
            if (key != -1) {
                if (GameDynamics.actionState != 48 && GameDynamics.actionState != 54
                        && !(GameDynamics.actionState >= 50 && GameDynamics.actionState <= 53)) {
                    if (secondAction == 4) {
                        actors.handleInput((byte) 20);
                    } else if (secondAction == 8) {
                        actors.handleInput((byte) 21);
                    } else if (secondAction == 1) {
                        actors.handleInput((byte) 22);
                    } else if (secondAction == 2 && GameDynamics.levelMode != 4) {
                        actors.handleInput((byte) 23);
                    }
                } else if (GameDynamics.actionState == 48 && secondAction == 16) {
                    actors.handleInput((byte) 49);
                    firstPressTime = -1L;
                    secondPressTime = -1L;
                    firstAction = -1;
                    secondAction = -1;
                }
                doubleTapped = false;
            } else {
                doubleTapped = false;
            }
        } else if (firstAction != -1 && now - firstPressTime > 350L) {
            switch (firstAction) {
                case 4:
                    if (GameDynamics.actionState == 1 || GameDynamics.actionState == 2 || GameDynamics.actionState == 47) {
                        actors.handleInput((byte) 4);
                    }
                    break;

                default:
                    break;
            }
            firstAction = -1;
        } else {
            switch (key) {
                case -1:
                    // With no action, the player gets action 0.
                    actors.handleInput((byte) 0);
                    break;

                case 1:
                    if (GameDynamics.actionState == 1
                            || GameDynamics.actionState == 47
                            || GameDynamics.actionState == 2
                            || GameDynamics.actionState == 40
                            || GameDynamics.actionState == 41) {
                        actors.handleInput((byte) 40);
                    } else if (GameDynamics.actionState == 20 || GameDynamics.actionState == 21) {
                        actors.handleInput((byte) 33);
                    } else if (GameDynamics.actionState == 5
                            || GameDynamics.actionState == 11
                            || GameDynamics.actionState == 23
                            || (GameDynamics.actionState >= 6 && GameDynamics.actionState <= 9)) {
                        actors.handleInput((byte) 8);
                    } else if (GameDynamics.actionState == 48 || GameDynamics.actionState == 54 || (GameDynamics.actionState >= 50 && GameDynamics.actionState <= 53)) {
                        actors.handleInput((byte) 52);
                    } else if (GameDynamics.actionState == 22 && doubleTapTime == -1L) {
                        actors.handleInput((byte) 8);
                    }
                    break;

                case 2:
                    if (GameDynamics.actionState == 1
                            || GameDynamics.actionState == 47
                            || GameDynamics.actionState == 2
                            || GameDynamics.actionState == 41
                            || GameDynamics.actionState == 40) {
                        actors.handleInput((byte) 41);
                    } else if (GameDynamics.actionState == 20 || GameDynamics.actionState == 21) {
                        actors.handleInput((byte) 34);
                    } else if (GameDynamics.actionState == 5
                            || GameDynamics.actionState == 11
                            || GameDynamics.actionState == 22
                            || (GameDynamics.actionState >= 6 && GameDynamics.actionState <= 9)) {
                        actors.handleInput((byte) 9);
                    } else if (GameDynamics.actionState == 48 || GameDynamics.actionState == 54 || (GameDynamics.actionState >= 50 && GameDynamics.actionState <= 53)) {
                        actors.handleInput((byte) 53);
                    } else if (GameDynamics.actionState == 23 && doubleTapTime == -1L) {
                        actors.handleInput((byte) 9);
                    }
                    break;

                case 4:
                    if (GameDynamics.actionState == 22 || GameDynamics.actionState == 23) {
                        actors.handleInput((byte) 31);
                    } else if (GameDynamics.actionState == 5 || GameDynamics.actionState == 11 || GameDynamics.actionState == 21
                            || (GameDynamics.actionState >= 6 && GameDynamics.actionState <= 9)) {
                        actors.handleInput((byte) 6);
                    } else if (GameDynamics.actionState == 48 || GameDynamics.actionState == 54 || (GameDynamics.actionState >= 50 && GameDynamics.actionState <= 53)) {
                        actors.handleInput((byte) 50);
                    } else if (GameDynamics.actionState == 20 && doubleTapTime == -1L) {
                        actors.handleInput((byte) 6);
                    }
                    break;

                case 8:
                    if (GameDynamics.actionState == 22 || GameDynamics.actionState == 23) {
                        actors.handleInput((byte) 32);
                    } else if (GameDynamics.actionState == 5 || GameDynamics.actionState == 11 || GameDynamics.actionState == 20
                            || (GameDynamics.actionState >= 6 && GameDynamics.actionState <= 9)) {
                        actors.handleInput((byte) 7);
                    } else if (GameDynamics.actionState == 48 || GameDynamics.actionState == 54 || (GameDynamics.actionState >= 50 && GameDynamics.actionState <= 53)) {
                        actors.handleInput((byte) 51);
                    } else if (GameDynamics.actionState == 21 && doubleTapTime == -1L) {
                        actors.handleInput((byte) 7);
                    }
                    break;

                case 16:
                    // Inside an op-17 trigger box, confirm completes the trigger instead of
                    // acting.
                    if (scriptOps[scriptPos] == 17 && inRegion) {
                        regionEntered = true;
                    } else if (GameDynamics.actionState == 5 || GameDynamics.actionState == 11 || (GameDynamics.actionState >= 6 && GameDynamics.actionState <= 9)) {
                        actors.handleInput((byte) 12);
                    } else if (GameDynamics.actionState == 40
                            || GameDynamics.actionState == 41
                            || GameDynamics.actionState == 1
                            || GameDynamics.actionState == 47
                            || GameDynamics.actionState == 2
                            || GameDynamics.actionState == 56) {
                        actors.handleInput((byte) 42);
                    } else if (GameDynamics.actionState == 48 || GameDynamics.actionState == 55) {
                        actors.handleInput((byte) 49);
                    }
                    break;

                case 32:
                    if (actionMode == 0) {
                        if (GameDynamics.actionState == 1 || GameDynamics.actionState == 47 || GameDynamics.actionState == 2 || GameDynamics.actionState == 5 || GameDynamics.actionState == 11) {
                            setState(5, 18);
                            clearKeys();
                        }
                    } else if (actionMode == 1) {
                        if (GameDynamics.actionState == 40 || GameDynamics.actionState == 41 || GameDynamics.actionState == 1 || GameDynamics.actionState == 47 || GameDynamics.actionState == 2) {
                            actors.handleInput((byte) 45);
                        }
                        if (GameDynamics.actionState == 5 || GameDynamics.actionState == 11) {
                            actors.handleInput((byte) 46);
                        }
                    } else if (actionMode == 2) {
                        if (GameDynamics.actionState == 40 || GameDynamics.actionState == 41 || GameDynamics.actionState == 1 || GameDynamics.actionState == 47 || GameDynamics.actionState == 2) {
                            actors.handleInput((byte) 43);
                        }
                        if (GameDynamics.actionState == 5 || GameDynamics.actionState == 11 || GameDynamics.actionState >= 6 && GameDynamics.actionState <= 9) {
                            actors.handleInput((byte) 44);
                        }
                    }
                    break;

                case 64:
                    // The slot screen opens only before script entry 332.
                    if (scriptPos < 332) {
                        selectedSlot = -1;
                        setState(5, 13);
                    }
                    break;

                case 128:
                    // Cycles the mode 0 to 1 to 2 to 0.
                    actionMode = actionMode < 2 ? ++actionMode : (byte) 0;
                    clearKeys();
                    break;

                case 256:
                    if (scriptPos < 102 && scriptPos > 57) {
                        scriptPos = 102;
                        letterbox = false;
                        scriptWaiting = false;
                    }
                    break;

                case 512:
                    // Pausing is blocked while the flash is on.
                    if (!flashActive) {
                        setState(6, 40);
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }

    /**
     * Steps through slots with actors.findNextTarget and shows each slot's time. Confirm or the slot
     * action returns to play with the camera following the player.
     */
    private boolean handleSlotKey(int key) {
        boolean handled = true;
        switch (key) {
            case 1:
                selectedSlot = actors.findNextTarget(true);
                slotTime = actors.getObjectCountdown(selectedSlot);
                break;

            case 2:
                selectedSlot = actors.findNextTarget(false);
                slotTime = actors.getObjectCountdown(selectedSlot);
                break;

            case 16:
            case 64:
                lastAction = -1;
                setCameraTarget(-1, -1);
                setState(5, 12);
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Pans look mode by moving the fixed target from the current focus. The step is (12 +
     * keyHoldFrames) * 2, because + binds before <<, capped at 30: 24 on the first frame, then 26
     * and 28, and 30 from the third frame held on.
     */
    private boolean handleLookKey(int key) {
        boolean handled = true;
        int step = 12 + keyHoldFrames << 1;
        if (step > 30) {
            step = 30;
        }
        switch (key) {
            case 1:
                setCameraTarget(cameraFocusX - step, cameraFocusY);
                break;

            case 2:
                setCameraTarget(cameraFocusX + step, cameraFocusY);
                break;

            case 4:
                setCameraTarget(cameraFocusX, cameraFocusY - step);
                break;

            case 8:
                setCameraTarget(cameraFocusX, cameraFocusY + step);
                break;

            // These return to play centred on the player with fresh chunks. They fall into the
            // default case, so handled stays false.
            case 32:
            case 128:
                clearKeys();
                centerOnPlayer();
                setState(5, 12);
                refreshBuffers();
            default:
                handled = false;
                break;

            // These leave look mode and open the pause menu.
            case 256:
            case 512:
                centerOnPlayer();
                refreshBuffers();
                setState(6, 40);
                break;
        }

        return handled;
    }

    /**
     * Leaves the result screens for the main menu. Passing through state 5 makes state 4 count as
     * new, so its set-up runs again.
     */
    private boolean handleResultKey(int key) {
        boolean handled = true;
        switch (key) {
            case 16:
            case 256:
            case 512:
                setState(5, 12);
                setState(4, 30);
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Ends the event screen by stepping the script past the waiting op 35 and back to play.
     */
    private boolean handleEventKey(int key) {
        boolean handled = true;
        switch (key) {
            case 16:
            case 256:
            case 512:
                setState(5, 12);
                scriptPos++;
                scriptWaiting = false;
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Debug jump entry. Action 1024 opens the number box, or, if it is open, closes it and jumps
     * to the typed entry when that is below the script length. Digit key codes append to the
     * number while it is open.
     */
    private boolean handleDebugKey(int key) {
        boolean handled = true;
        switch (key) {
            case 1024:
                if (textInputMode) {
                    if (inputText.toString() != "") {
                        try {
                            int target = Integer.parseInt(inputText);
                            if (target < scriptArgs.length) {
                                setState(5, 12);
                                scriptPos = target;
                                letterbox = false;
                                cameraSpeed = -1;
                                GameDynamics.pendingAction = -1;
                                scriptWaiting = false;
                            }
                        } catch (Exception e) {
                        }
                    }
                    textInputMode = false;
                    menuOpen = false;
                    inputGlyphs = null;
                    break;
                }
                if (key == 1024) {
                    lastKeyCode = -1;
                    inputText = "";
                    textInputMode = true;
                    menuOpen = true;
                }
                break;

            default:
                handled = false;
                break;
        }
        if (textInputMode && !handled) {
            handled = true;
            // Key codes 48 to 57 are the ASCII digits '0' to '9'.
            switch (lastKeyCode) {
                case KEY_NUM0:
                    inputText = inputText + "0";
                    break;

                case KEY_NUM1:
                    inputText = inputText + "1";
                    break;

                case KEY_NUM2:
                    inputText = inputText + "2";
                    break;

                case KEY_NUM3:
                    inputText = inputText + "3";
                    break;

                case KEY_NUM4:
                    inputText = inputText + "4";
                    break;

                case KEY_NUM5:
                    inputText = inputText + "5";
                    break;

                case KEY_NUM6:
                    inputText = inputText + "6";
                    break;

                case KEY_NUM7:
                    inputText = inputText + "7";
                    break;

                case KEY_NUM8:
                    inputText = inputText + "8";
                    break;

                case KEY_NUM9:
                    inputText = inputText + "9";
                    break;

                default:
                    handled = false;
                    break;
            }
            if (handled) {
                inputGlyphs = resources.encodeText(0, inputText.getBytes());
                lastKeyCode = -1;
            }
        }
        return handled;
    }

    /**
     * Pages the board text up and down. Confirm or pause closes the board: with introMode set the
     * script moves on, otherwise the choice list on screen 19 opens. The board image is then
     * freed.
     */
    private boolean handlePopupKey(int key) {
        boolean handled = true;
        switch (key) {
            case 4:
                resources.scroll((byte) 0);
                break;

            case 8:
                resources.scroll((byte) 1);
                break;

            case 16:
            case 512:
                lastAction = -1;
                if (introMode) {
                    scriptWaiting = false;
                    ++scriptPos;
                    setState(5, 16);
                } else {
                    setState(5, 19);
                }
                if (scriptPos == 159) {
                    centerOnPlayer();
                    refreshBuffers();
                }
                uiImages[4] = null;
                TextRenderer.visibleLines = null;
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Moves the cursor with wrap-around and confirms the choice. Keys arriving while the box is
     * still animating are cleared and ignored. Confirm saves language or sound where the list sets
     * them and starts the close animation; updateList acts once it finishes.
     */
    private boolean handleListKey(int key) {
        if (menuAnim != menuMaxHeight) {
            clearKeys();
            return false;
        }
        boolean handled = true;
        switch (key) {
            case 4:
                // Outside isEfigs builds, item 0 of the options list is skipped, so wrapping goes
                // between the last item and item 1.
                if (!SuperMIDlet.isEfigs && (gameState == 4 && screenId == 33 || gameState == 6 && screenId == 42)) {
                    menuIndex = menuIndex == 1 ? (byte) (currentMenuItems.length - 1) : --menuIndex;
                } else {
                    menuIndex = menuIndex == 0 ? (byte) (currentMenuItems.length - 1) : --menuIndex;
                }
                break;

            case 8:
                if (!SuperMIDlet.isEfigs && (gameState == 4 && screenId == 33 || gameState == 6 && screenId == 42)) {
                    menuIndex = menuIndex == currentMenuItems.length - 1 ? 1 : (byte) (++menuIndex);
                } else {
                    menuIndex = menuIndex == currentMenuItems.length - 1 ? 0 : (byte) (++menuIndex);
                }
                break;

            case 16:
                boolean otherState = false;
                switch (gameState) {
                    case 9:
                        saveLanguage();
                        break;

                    case 10:
                        keyLocked = true;
                        saveSound();
                        break;

                    default:
                        otherState = true;
                        break;
                }
                if (otherState) {
                    switch (screenId) {
                        case 37:
                        case 44:
                            saveSound();
                            break;

                        case 38:
                        case 45:
                            saveLanguage();
                            break;

                        default:
                            break;
                    }
                }
                // Confirm on a locked level does nothing, so the list stays open.
                if (screenId == 35 && menuIndex <= 4 && totalScore <= starThresholds[menuIndex] && !hasAllLevels) {
                    break;
                }
                menuAnimOpen = false;
                break;

            default:
                handled = false;
                break;
        }
        clearKeys();

        return handled;
    }

    /**
     * Wheel input is taken only once the wheel is fully open (speed 10, height 12) and, in the
     * main menu, once the camera has stopped. Otherwise the keys are cleared.
     */
    private boolean handleWheelKey(int key) {
        if (menuSpeed == 10 && menuHeight == 12 && (!cameraMoving || gameState == 6)) {
            boolean handled = true;
            switch (key) {
                case 4:
                    menuSpeed = 0;
                    menuScrollLeft = true;
                    break;

                case 8:
                    menuSpeed = 0;
                    menuScrollLeft = false;
                    break;

                case 16:
                    // The wheel's visible item is index 1, so that id decides the action.
                    switch (menuItems[1]) {
                        case 7: {
                            // mainMenu has one item fewer than mainMenuWithContinue, so a menu of
                            // that length starts a new game at once; otherwise a confirm list
                            // comes first.
                            if (menuItems.length == mainMenu.length) {
                                setState(5, 11);
                            } else {
                                setState(4, 34);
                            }

                            break;
                        }

                        case 10: {
                            setState(4, 32);

                            break;
                        }

                        case 22: {
                            setState(6, 43);

                            break;
                        }

                        case 11: {
                            quitSelected = true;
                            if (gameState == 4) {
                                setState(4, 34);
                            } else {
                                setState(6, 43);
                            }

                            break;
                        }

                        case 21: {
                            if (gameState == 4) {
                                setState(4, 33);
                            } else {
                                setState(6, 42);
                            }

                            break;
                        }

                        case 15: {
                            menuOpen = false;
                            setState(5, 12);
                            // Map 5 needs its chunks redrawn when play resumes.
                            if (currentMapId == 5) {
                                refreshBuffers();
                            }

                            break;
                        }

                        case 9: {
                            if (gameState == 4) {
                                setState(4, 31);
                            } else {
                                setState(6, 41);
                            }

                            break;
                        }

                        case 8: {
                            setState(11, -1);

                            break;
                        }

                        case 26: {
                            setState(4, 35);

                            break;
                        }

                        default:
                            break;
                    }

                    clearKeys();

                    break;

                default:
                    handled = false;

                    break;
            }

            return handled;

        }

        clearKeys();

        return false;
    }

    /**
     * Pages text up and down. In the menu or the pause menu, confirm goes back to that menu's
     * wheel; elsewhere it is left for the caller, unhandled.
     */
    private boolean handleTextKey(int key) {
        boolean handled = true;
        switch (key) {
            case 4:
                resources.scroll((byte) 0);
                break;

            case 8:
                resources.scroll((byte) 1);
                break;

            case 16: {
                if (gameState != 6 && gameState != 4) {
                    handled = false;
                } else {
                    if (gameState == 4) {
                        setState(4, 30);
                    } else {
                        setState(6, 40);
                    }
                    TextRenderer.visibleLines = null;
                    clearKeys();
                }
                break;
            }

            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Called when the canvas is shown again. In play, it opens the pause menu unless a text box or
     * board is up. In the pause wheel or text, it asks for the game to be redrawn under the menu.
     * In the main menu with sound on, it restarts menu music.
     */
    public void onResume() {
        if (gameState == 5) {
            switch (screenId) {
                case 14:
                case 15:
                case 17:
                    break;

                default:
                    setState(6, 40);
                    break;
            }
        } else if (gameState == 6) {
            switch (screenId) {
                case 40:
                case 41:
                    refreshMenu = true;
                    break;

                default:
                    break;
            }
        } else if (gameState == 4 && isSoundEnabled()) {
            playSound((byte) 1, (byte) 0, true);
        }
    }

    public void quit() {
        running = false;
    }

    /**
     * Starts the two loops on a fresh start only, not when returning from a pause.
     */
    public void start() {
        if (!paused) {
            setState(1, -1);

            renderThread = new Thread(this);
            renderThread.start();

            logicThread = new Thread(this);
            logicThread.start();
        }
    }

    /**
     * Changes the state and screen. Entry set-up runs only when the state actually changes, and
     * screen set-up only when the screen changes. A screen of -1 keeps the current one, so calling
     * again with the same values does nothing.
     */
    public void setState(int state, int screen) {
        boolean stateChanged = false;
        if (gameState != state) {
            gameState = (byte) state;
            stateChanged = true;
        }
        if (stateChanged) {
            switch (gameState) {
                case 1:
                    introStep = 0;
                    break;
                case 2:
                    loadProgress = 0;
                    break;
                case 3:
                    // The intro state ends the repaint-only thread, since the logic loop paints
                    // from now on.
                    rendering = false;
                    drawEnabled = false;
                    playSound((byte) 0, (byte) 0, true);
                    break;
                case 4: {
                    inEvent = false;
                    drawEnabled = false;
                    challengeMode = false;
                    showPanel = false;
                    // The wheel header image is loaded while in the menu and freed on entering
                    // play.
                    if (uiImages[2] == null) {
                        byte[] img = resources.readEntry(18, "/pf3");
                        uiImages[2] = Image.createImage(img, 0, img.length);
                    }
                    for (int i = 0; i < popupTexts.length; i++) {
                        popupTexts[i] = null;
                    }
                    // On the first menu of a run without a save, only byte 43 is written, marking
                    // that a record exists. Later visits instead rebuild the menu backdrop: map 0
                    // with the camera panning up at speed 15.
                    if (firstRun) {
                        if (!hasSave) {
                            byte[] record = new byte[46];
                            boolean[] mask = new boolean[46];
                            for (int i = 0; i < 46; i++) {
                                record[i] = 0;
                                mask[i] = false;
                            }
                            record[43] = 1;
                            mask[43] = true;
                            resources.saveRecord(record, mask);
                        }
                        firstRun = false;
                    } else {
                        loadMap((byte) 0);
                        actors.reset();
                        actors.setPlayerPos(655, 233);
                        actors.setAction((byte) 2, (byte) 0);
                        centerCamera(625, 400, false, true);
                        setCameraTarget(625, 213);
                        cameraSpeed = 15;
                        refreshBuffers();
                    }
                    drawEnabled = true;
                    // The record's sound flag is applied each time the menu opens.
                    byte[] recordBytes = resources.readRecord();
                    setSoundEnabled(recordBytes[0] == 1);

                    gameFinished = recordBytes[45] == 1;
                    totalScore = (recordBytes[2] & 0x00ff) + ((recordBytes[3] & 0x00ff) << 8);
                    // Progress without a finished game gives mainMenuWithContinue; otherwise
                    // mainMenu.
                    if (totalScore != 0 && !gameFinished) {
                        defaultMenuItems = mainMenuWithContinue;
                        break;
                    }
                    defaultMenuItems = mainMenu;
                    break;
                }
                case 5:
                    uiImages[2] = null;
                    menuScroll = 10;
                    stopSound();
                    break;
                case 6:
                    menuOpen = true;
                    break;
                case 8:
                    stopSound();
                    running = false;
                    rendering = false;
                    break;
                case 9: {
                    // Language list. Shown only when record byte 44 is 0, and that byte is written
                    // as 1 at once. Otherwise the saved page is applied and the sound list
                    // follows.
                    byte[] record = resources.readRecord();
                    if (record != null) {
                        hasSave = record[43] != 0;
                        languageChosen = record[44] != 0;
                    } else {
                        hasSave = false;
                        languageChosen = false;
                    }
                    if (!languageChosen) {
                        // No more repaint-only frames are needed once the lists run on the logic
                        // thread.
                        rendering = false;
                        menuMaxHeight = (resources.lineHeight(0) + 3) * (languageList.length + 1);
                        currentMenuItems = languageList;
                        menuIndex = 0;
                        menuAnim = 1;
                        menuAnimOpen = true;
                        byte[] data = new byte[46];
                        boolean[] mask = new boolean[46];
                        for (int i = 0; i < 46; i++) {
                            data[i] = 0;
                            mask[i] = false;
                        }
                        data[44] = 1;
                        mask[44] = true;
                        resources.saveRecord(data, mask);
                        break;
                    }
                    TextRenderer.currentLanguage = record[1];
                    resources.setLanguage(TextRenderer.currentLanguage);

                    setState(10, -1);

                    break;
                }
                case 10:
                    // Loads sounds 0 to 4 before the sound choice is offered.
                    loadSounds(0, 4);
                    menuMaxHeight = (resources.lineHeight(0) + 3) * (soundList.length + 1);
                    currentMenuItems = soundList;
                    menuIndex = 0;
                    menuAnim = 1;
                    menuAnimOpen = true;

                    break;
                case 11: {
                    // Restores a saved game from the record written by op 12.
                    cameraSpeed = -1;
                    speedScriptPos = -1;
                    actors.clearLinks();
                    actors.reset();
                    actors.resetActionTimers();
                    byte[] savedData = resources.readRecord();
                    scriptPos = (savedData[2] & 0x00ff) + ((savedData[3] & 0x00ff) << 8);
                    // Saves from entry 247 onward set GameDynamics.inCombat; earlier ones clear it.
                    if (scriptPos < 247) {
                        GameDynamics.inCombat = false;
                    } else {
                        GameDynamics.inCombat = true;
                    }
                    for (int i = 0; i < statValues.length; i++) {
                        statValues[i] = (savedData[4 + i * 2] & 0x00ff) + ((savedData[5 + i * 2] & 0x00ff) << 8);
                        // Sign-extends the 16-bit stats. For example, a stored 0xFFFB is 65531;
                        // (short) gives -5, ~(-5) + 1 is 5, and negating gives -5.
                        if (statValues[i] >> 15 == 1) {
                            statValues[i] = -(~(short) statValues[i] + 1);
                        }
                    }
                    actors.setPlayerPos((savedData[14] & 0x00ff) + ((savedData[15] & 0x00ff) << 8), (savedData[16] & 0x00ff) + ((savedData[17] & 0x00ff) << 8));
                    movesMade = (savedData[18] & 0x00ff) + ((savedData[19] & 0x00ff) << 8);
                    currentStat = savedData[20];
                    GameDynamics.actionState = savedData[21];
                    GameDynamics.facing = 3;
                    scriptWaiting = false;
                    setState(5, 12);
                    break;
                }
                default:
                    break;
            }
        }
        boolean screenChanged = false;
        if (screenId != screen && screen != -1) {
            screenId = (byte) screen;
            screenChanged = true;
        }
        if (screenChanged) {
            switch (screenId) {
                // New game: record bytes 2, 3 and 45 are cleared. The script then starts one entry
                // after the first op 14, with stats reset and the first stat at 0.
                case 11: {
                    gameFinished = false;
                    byte[] savedData = new byte[46];
                    boolean[] mask = new boolean[46];
                    for (int i = 0; i < 46; ++i) {
                        if (i != 2 && i != 3 && i != 45) {
                            savedData[i] = 0;
                            mask[i] = false;
                        } else {
                            savedData[i] = 0;
                            mask[i] = true;
                        }
                    }
                    resources.saveRecord(savedData, mask);
                    jumpToEnding();
                    ++scriptPos;
                    scriptWaiting = false;
                    drawEnabled = false;
                    letterbox = false;
                    clearKeys();
                    for (int i = 0; i < statValues.length; ++i) {
                        statValues[i] = statMaxValues[i] >> 1;
                    }
                    currentStat = 0;
                    movesMade = 0;
                    statValues[currentStat] = 0;
                    actors.reset();
                    GameDynamics.inCombat = false;
                    setState(5, 12);
                    break;
                }
                // Play screen: sound 4 is loaded and the character overlay and panel are shown.
                case 12: {
                    loadSounds(4, 4);
                    showHud = true;
                    showPanel = true;
                    break;
                }
                // The slot screen starts on the next slot, and itemUsed satisfies a waiting op 31.
                case 13: {
                    selectedSlot = actors.findNextTarget(false);
                    slotTime = actors.getObjectCountdown(selectedSlot);
                    itemUsed = true;
                    break;
                }
                case 14: {
                    showPanel = false;
                    break;
                }
                // Boards: the countdown ends at 50, the board image is loaded if absent, and the
                // board text is laid out.
                case 15:
                case 17: {
                    clearKeys();
                    countdown = 10;
                    countdown = 50;
                    showPanel = false;
                    if (uiImages[4] == null) {
                        byte[] img = resources.readEntry(20, "/pf3");
                        uiImages[4] = Image.createImage(img, 0, img.length);
                    }

                    resources.setTextWindow(boardTextId, width - 10 - 40 - 20, height >> 1, 1);

                    break;
                }
                // Screen 16 only passes back to play.
                case 16: {
                    setState(5, 12);
                    break;
                }
                // Look mode starts at the current focus point, with the frame inset at 0.
                case 18: {
                    cameraTargetX = cameraFocusX;
                    cameraTargetY = cameraFocusY;
                    waveHeight = 0;
                    refreshBuffers();
                    break;
                }
                case 19: {
                    loadSounds(4, 4);
                    menuMaxHeight = (resources.lineHeight(0) + 3) * (choiceList.length + 1);
                    currentMenuItems = choiceList;
                    menuIndex = 0;
                    menuAnim = 1;
                    menuAnimOpen = true;

                    break;
                }
                // Ending event backdrop: map 0 with the player parked at (900, 900) and the camera
                // at the origin.
                case 20: {
                    hintTimer = 0;
                    loadMap((byte) 0);
                    actors.setPlayerPos(900, 900);
                    actors.setAction((byte) 2, (byte) 0);
                    centerCamera(0, 0, false, true);
                    setCameraTarget(0, 0);
                    refreshBuffers();
                    break;
                }
                case 30: {
                    quitSelected = false;

                    menuSpeed = 14;
                    // The wheel sits a quarter above the bottom, inset by a sixth of the width on
                    // each side. For example, a width of 176 gives menuX 29 and menuWidth 118.
                    menuY = ((height >> 2) * 3) - 12;
                    menuX = width / 6;
                    menuWidth = width - (menuX << 1);
                    menuItems = defaultMenuItems;
                    if (getCurrentSound() != 1 && getCurrentSound() != 0) {
                        playSound((byte) 1, (byte) 0, true);
                    }
                    break;
                }
                case 31:
                case 41: {
                    resources.setTextWindow(54, width - 8 - 10, height - 42 - 10, 1);
                    break;
                }
                case 32: {
                    // The about text has any line that is only the encoded "V" replaced by "V"
                    // plus the version.
                    resources.setTextWindow(53, width - 8 - 10, height - 42 - 10, 1);
                    boolean replaced = false;
                    byte[] versionMarker = resources.encodeText(1, "V".getBytes());
                    for (int i = 0; i < TextRenderer.visibleLines.length && !replaced; i++) {
                        if (TextRenderer.visibleLines[i].length == 1 && TextRenderer.visibleLines[i][0] == versionMarker[0]) {
                            TextRenderer.visibleLines[i] = resources.encodeText(1, ("V" + versionName).getBytes());
                            replaced = true;
                        }
                    }
                    break;
                }
                case 33:
                case 42: {
                    // Outside isEfigs builds the options list hides item 0, so it is one row
                    // shorter and its cursor starts on item 1.
                    menuMaxHeight = SuperMIDlet.isEfigs ? (resources.lineHeight(0) + 3) * (optionsList.length + 1) : (resources.lineHeight(0) + 3) * optionsList.length;
                    currentMenuItems = optionsList;
                    menuIndex = SuperMIDlet.isEfigs ? (byte) 0 : (byte) 1;
                    menuAnim = 1;
                    menuAnimOpen = true;

                    break;
                }
                case 34:
                case 43: {
                    // The confirm lists start with the cursor on item 1.
                    menuMaxHeight = (resources.lineHeight(0) << 1) * (confirmList.length + 1);
                    currentMenuItems = confirmList;
                    menuIndex = 1;
                    menuAnim = 1;
                    menuAnimOpen = true;

                    break;
                }
                case 35: {
                    loadScores();
                    // Level list: each level shows item 27 while locked and 28 + index once open,
                    // followed by items 41 and 33.
                    currentMenuItems = new byte[7];
                    for (int i = 0; i < 5; i++) {
                        currentMenuItems[i] = (byte) (totalScore <= starThresholds[i] && !hasAllLevels ? 27 : 28 + i);
                    }
                    currentMenuItems[5] = 41;
                    currentMenuItems[6] = 33;
                    menuMaxHeight = (resources.lineHeight(0) + 3) * (currentMenuItems.length + 1);
                    menuIndex = 0;
                    menuAnim = 1;
                    menuAnimOpen = true;

                    break;
                }
                case 36: {
                    try {
                        // The time bonus is 100 points per unit under the level's limit. For
                        // example, level 0 with a limit of 635 and 500 elapsed earns 13500. A new
                        // best is saved.
                        if (elapsedTime < timeLimits[levelIndex] && introMode) {
                            bonusPoints = (timeLimits[levelIndex] - elapsedTime) * 100;
                            earnedPoints += bonusPoints;
                        }
                        if (earnedPoints > levelScores[levelIndex]) {
                            levelScores[levelIndex] = earnedPoints;
                            saveScores();
                        }
                    } catch (Exception e) {
                    }
                    loadMap((byte) 0);
                    actors.setPlayerPos(900, 900);
                    actors.setAction((byte) 2, (byte) 0);
                    centerCamera(0, 0, false, true);
                    setCameraTarget(0, 0);
                    refreshBuffers();
                    break;
                }
                case 37:
                case 44: {
                    menuMaxHeight = (resources.lineHeight(0) + 3) * (soundList.length + 1);
                    currentMenuItems = soundList;
                    menuIndex = isSoundEnabled() ? (byte) 0 : (byte) 1;
                    menuAnim = 1;
                    menuAnimOpen = true;

                    break;
                }
                case 38:
                case 45: {
                    menuMaxHeight = (resources.lineHeight(0) + 3) * (languageList.length + 1);
                    currentMenuItems = languageList;
                    // The language list opens on the current language.
                    menuIndex = TextRenderer.currentLanguage;
                    menuAnim = 1;
                    menuAnimOpen = true;

                    break;
                }
                // Scores view: map 0 panned slowly (speed 1) from x 0 to 1300; updateMenuScene
                // leaves when the pan stops.
                case 39: {
                    loadScores();
                    cameraSpeed = 1;
                    loadMap((byte) 0);
                    actors.setPlayerPos(800, 100);

                    actors.setAction((byte) 2, (byte) 0);
                    centerCamera(0, 200, false, true);
                    setCameraTarget(1300, 200);
                    refreshBuffers();
                    break;
                }
                case 40: {
                    quitSelected = false;

                    menuSpeed = 14;
                    // The pause wheel is centred vertically: (height - menuHeight) >> 1, since -
                    // binds before >>.
                    menuY = height - menuHeight >> 1;
                    menuX = width / 6;
                    menuWidth = width - (menuX << 1);
                    menuItems = pauseMenu;

                    refreshMenu = true;

                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Draws a centred list box whose height is menuAnim, with optional wrapped text above the
     * items and a cursor sprite on menuIndex. Items appear only at full height. When overlay is
     * false the screen is cleared first; otherwise the clip is reset and the box drawn over the
     * scene.
     */
    private void drawList(Graphics g, int listWidth, boolean overlay, int textId) {
        if (!overlay) {
            g.setColor(0x000000);
            g.fillRect(0, 0, width, height);
        } else {
            resetClip(g);
        }
        if (menuAnim > 0) {
            int x = width - listWidth >> 1;
            int y = height - menuAnim >> 1;
            g.setColor(7761746);
            g.fillRect(x, y, listWidth, menuAnim);
            g.setColor(13217619);
            g.drawRect(x, y, listWidth, menuAnim);

            if (menuAnim == menuMaxHeight) {
                if (textId > -1) {
                    byte[][] stringLines = resources.wrapText(3, textId, listWidth);

                    // Wrapped text taller than one line makes the box taller by the extra lines.
                    if (stringLines.length > 1) {
                        int boxHeight = menuAnim + resources.lineHeight(3) * (stringLines.length - 1);
                        g.setColor(7761746);
                        g.fillRect(x, y, listWidth, boxHeight);
                        g.setColor(13217619);
                        g.drawRect(x, y, listWidth, boxHeight);
                    }
                    for (int n = 0; n < stringLines.length; ++n) {
                        resources.drawGlyphs(g, 3, 0, stringLines[n], halfWidth, y + resources.lineHeight(3), 1);
                        y += resources.lineHeight(3);
                    }
                    y += 5;
                }

                // With text present, the items are indented a quarter width minus 12.
                int indent = textId > -1 ? (width >> 2) - 12 : 0;
                int startItem = (!SuperMIDlet.isEfigs && (gameState == 4 && screenId == 33 || gameState == 6 && screenId == 42)) ? 1 : 0;
                for (int n = startItem; n < currentMenuItems.length; ++n) {
                    resources.drawLine(g, 0, currentMenuItems[n], x + 25 + indent, !SuperMIDlet.isEfigs && (gameState == 4 && screenId == 33 || gameState == 6 && screenId == 42) ? (y + 8 + ((n - 1) * (resources.lineHeight(0) + 3))) : (y + 8 + (n * (resources.lineHeight(0) + 3))), 0);
                    if (n == menuIndex) {
                        actors.drawObjectFrame(g, 9, 5, x + 23 + indent, !SuperMIDlet.isEfigs && (gameState == 4 && screenId == 33 || gameState == 6 && screenId == 42) ? (7 + (y + (n - 1) * (resources.lineHeight(0) + 3))) : (7 + (y + n * (resources.lineHeight(0) + 3))));
                    }
                }
                resources.drawGlyphs(g, 0, 0, resources.encodeText(0, footerText.getBytes()), halfWidth, height - 2 - resources.lineHeight(0), 1);
            }
        }
        // While closed, menuAnim keeps moving further below 0; updateList still treats any
        // negative value as closed.
        if (menuAnim < 0) {
            --menuAnim;
        }
    }

    /**
     * A 50 by 2 outline centred on screen, filled one pixel high in proportion to loadProgress.
     * For example, 55% draws 27 pixels.
     */
    private void drawLoading(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        int barWidth = 50;
        int barHeight = 2;
        int x = (width >> 1) - (barWidth >> 1);
        int y = (height >> 1) - (barHeight >> 1);
        g.setColor(10031377);
        g.drawRect(x, y, barWidth, barHeight);
        g.setColor(16716049);
        g.drawRect(x, y, barWidth * loadProgress / 100, 1);
    }

    private void drawBlank(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
    }

    /**
     * Sizes the chunk grid to one more chunk than the view needs on each axis, because the grid
     * may sit up to a chunk off-screen. For example, a width of 176 gives 176/32 = 5 remainder 16,
     * so 7 columns; 128 gives 4 plus 2 minus 1 = 5 rows. Each chunk starts black, and chunkOrder
     * starts as identity.
     */
    private void createChunks() {
        try {
            chunkCols = (width / chunkSize) + 2;
            if ((width % chunkSize) == 0) {
                --chunkCols;
            }
            chunkRows = (height / chunkSize) + 2;
            if ((height % chunkSize) == 0) {
                --chunkRows;
            }
            chunkCount = chunkCols * chunkRows;
            chunkImages = new Image[chunkCount];
            chunkOrder = new byte[chunkCount];
            chunkGraphics = new Graphics[chunkCount];
            boolean light = false;
            for (int i = 0; i < chunkCount; i++) {
                chunkOrder[i] = (byte) i;

                if (i % chunkCols != 0 || i == 0 || chunkCols % 2 == 1) {
                    light = !light;
                }

                chunkImages[i] = Image.createImage(chunkSize, chunkSize);
                chunkGraphics[i] = chunkImages[i].getGraphics();

                chunkGraphics[i].setColor(0x000000);
                chunkGraphics[i].fillRect(0, 0, chunkSize, chunkSize);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Two jobs. When the list has closed (menuAnim < 0), it acts on the chosen index for the
     * current state and screen. Otherwise it animates the box by 10 pixels a frame: for example 1,
     * 11, 21, 31, 41, then 45 for a maximum of 45, and on closing down to -1.
     */
    private void updateList() {
        if (menuAnim < 0) {
            switch (gameState) {
                case 4:
                    // Confirm list: item 0 quits or starts a new game; any other item returns to
                    // the wheel.
                    if (screenId == 34) {
                        if (menuIndex == 0) {
                            if (quitSelected) {
                                setState(8, -1);
                            } else {
                                setState(5, 11);
                            }
                        } else {
                            setState(4, 30);
                        }
                    } else if (screenId == 33) {
                        if (menuIndex == 0) {
                            setState(4, 38);
                        } else if (menuIndex == 1) {
                            setState(4, 37);
                        } else {
                            setState(4, 30);
                        }
                    } else if (screenId == 37) {
                        if (isSoundEnabled() && getCurrentSound() != 1) {
                            playSound((byte) 1, (byte) 0, true);
                        }
                        setState(4, 33);
                    } else if (screenId == 38) {
                        setState(4, 33);
                    } else if (screenId == 35) {
                        // Item 6 is back and item 5 the scores pan; a locked level returns to the
                        // wheel.
                        if (menuIndex == 6) {
                            setState(4, 30);
                        } else if (menuIndex == 5) {
                            setState(4, 39);
                        } else if (totalScore <= starThresholds[menuIndex] && !hasAllLevels) {
                            setState(4, 30);
                        } else {
                            // Starts the chosen level in challenge mode from its script entry,
                            // with all tallies and the timer cleared.
                            levelIndex = menuIndex;
                            earnedPoints = 0;
                            positiveCount = 0;
                            negativeCount = 0;
                            bonusPoints = 0;
                            elapsedTime = 0;
                            introMode = true;
                            challengeMode = true;
                            letterbox = false;
                            GameDynamics.inCombat = false;
                            scriptPos = levelScriptStarts[menuIndex];
                            scriptWaiting = false;
                            actors.reset();
                            actors.resetActionTimers();
                            cameraSpeed = -1;
                            setState(5, 12);
                        }
                    }
                    break;

                case 5:
                    if (menuIndex == 0) {
                        setState(11, -1);
                    } else {
                        loadSounds(1, 4);
                        setState(4, 30);
                    }
                    break;

                case 6:
                    if (screenId == 43) {
                        if (menuIndex == 0) {
                            if (quitSelected) {
                                setState(8, -1);
                            } else {
                                loadSounds(1, 4);
                                setState(4, 30);
                                letterbox = false;
                                menuOpen = false;
                            }
                        } else {
                            setState(6, 40);
                        }
                    } else if (screenId == 42) {
                        if (menuIndex == 0) {
                            setState(6, 45);
                        } else if (menuIndex == 1) {
                            setState(6, 44);
                        } else {
                            setState(6, 40);
                        }
                    } else if (screenId == 45 || screenId == 44) {
                        setState(6, 42);
                    }
                    break;

                // The language list leads to the sound list, and the sound list to the intro.
                case 9:
                    setState(10, -1);
                    break;

                case 10:
                    setState(3, -1);
                    break;

                default:
                    break;
            }
        }
        if (menuAnim < menuMaxHeight && menuAnimOpen) {
            menuAnim += 10;
            if (menuAnim > menuMaxHeight) {
                menuAnim = menuMaxHeight;
            }
        } else if (menuAnim > -1 && !menuAnimOpen) {
            menuAnim -= 10;
            if (menuAnim < 0) {
                menuAnim = -1;
            }
        }
    }

    /**
     * Keeps the chunk ring aligned after the camera crossed a tile boundary. First it rotates
     * chunkOrder one chunk along any axis whose offset left the -chunkSize to 0 span, so the chunk
     * leaving one edge is reused at the other. Then it redraws the newly exposed tile columns and
     * rows into the chunks now holding them, one column or row per 8 pixels moved, plus one.
     */
    private void scrollChunks() {
        // Offset at or above 0 means the view moved left past a chunk. Each row rotates right, so
        // its last chunk becomes the new first.
        if (scrollOffsetX >= 0) {
            scrollOffsetX -= chunkSize;
            for (int row = 0; row < chunkRows; row++) {
                byte last = chunkOrder[(row + 1) * chunkCols - 1];
                for (int i = (row + 1) * chunkCols - 1; i > row * chunkCols; i--) {
                    chunkOrder[i] = chunkOrder[i - 1];
                }
                chunkOrder[row * chunkCols] = last;
            }
        } else if (scrollOffsetX <= -chunkSize) {
            scrollOffsetX += chunkSize;
            for (int row = 0; row < chunkRows; row++) {
                byte first = chunkOrder[row * chunkCols];
                for (int i = row * chunkCols; i < (row + 1) * chunkCols - 1; i++) {
                    chunkOrder[i] = chunkOrder[i + 1];
                }
                chunkOrder[(row + 1) * chunkCols - 1] = first;
            }
        }
        if (scrollOffsetY >= 0) {
            scrollOffsetY -= chunkSize;
            for (int col = 0; col < chunkCols; col++) {
                byte last = chunkOrder[chunkCols * (chunkRows - 1) + col];
                for (int i = chunkCols * (chunkRows - 1) + col; i > col; i -= chunkCols) {
                    chunkOrder[i] = chunkOrder[i - chunkCols];
                }
                chunkOrder[col] = last;
            }
        } else if (scrollOffsetY <= -chunkSize) {
            scrollOffsetY += chunkSize;
            for (int col = 0; col < chunkCols; col++) {
                byte first = chunkOrder[col];
                for (int i = col; i < chunkCols * (chunkRows - 1) + col; i += chunkCols) {
                    chunkOrder[i] = chunkOrder[i + chunkCols];
                }
                chunkOrder[chunkCols * (chunkRows - 1) + col] = first;
            }
        }
        // firstCol and firstRow are the grid-relative tile at the view's top-left corner; tileX
        // and tileY are that tile's map coordinates.
        int firstCol = -scrollOffsetX >> tileShift;
        int firstRow = -scrollOffsetY >> tileShift;
        int lastCol = firstCol + viewTilesX;
        int lastRow = firstRow + viewTilesY;
        int tileX = cameraX >> tileShift;
        int tileY = cameraY >> tileShift;
        int scrolled = 0;
        int step = 0;
        try {
            // Moving left redraws from the left edge inward. For example, from cameraX 64 with
            // offset 0 to 59: the offset becomes 5, which rotates and gives -27. firstCol is 27 >>
            // 3 = 3 and tileX is 7, so map column 7 is drawn into grid column 3, screen x -3.
            if (cameraX < lastCameraX) {
                while (scrolled <= lastCameraX - cameraX) {
                    for (int row = firstRow; row <= lastRow; row++) {
                        int chunk = (row >> chunkShift) * chunkCols + ((firstCol + step) >> chunkShift);
                        if (chunk >= chunkCount) {
                            chunk %= chunkCount;
                        }
                        int tile = tileX + step + (tileY + row - firstRow) * mapWidth;
                        if (tile < mapTiles.length) {
                            drawTile(chunkGraphics[chunkOrder[chunk]], (firstCol + step) & (tilesPerChunk - 1), row & (tilesPerChunk - 1), mapTiles[tile]);
                        }
                    }
                    scrolled += tileSize;
                    step++;
                }
            } else if (cameraX > lastCameraX) {
                while (scrolled <= cameraX - lastCameraX) {
                    // The right-edge column wraps around the grid's width in tiles.
                    if (lastCol >= chunkCols * tilesPerChunk) {
                        lastCol %= chunkCols * tilesPerChunk;
                    }
                    for (int row = firstRow; row <= lastRow; row++) {
                        int chunk = (row >> chunkShift) * chunkCols + ((lastCol - step) >> chunkShift);
                        if (chunk >= chunkCount) {
                            chunk %= chunkCount;
                        }
                        int tile = tileX - step + viewTilesX + (tileY + row - firstRow) * mapWidth;
                        if (tile < mapTiles.length) {
                            drawTile(chunkGraphics[chunkOrder[chunk]], (lastCol - step) & (tilesPerChunk - 1), row & (tilesPerChunk - 1), mapTiles[tile]);
                        }
                    }
                    scrolled += tileSize;
                    step++;
                }
            }
        } catch (Exception e) {
            System.out.println(e);
        }

        int scrolledY = 0;
        int stepY = 0;
        try {
            if (cameraY < lastCameraY) {
                while (scrolledY <= lastCameraY - cameraY) {
                    for (int col = firstCol; col <= lastCol; col++) {
                        int chunk = ((firstRow + stepY) >> chunkShift) * chunkCols + (col >> chunkShift);
                        if (chunk >= chunkCount) {
                            chunk %= chunkCount;
                        }
                        int tile = tileX + col - firstCol + (tileY + stepY) * mapWidth;
                        if (tile < mapTiles.length) {
                            drawTile(chunkGraphics[chunkOrder[chunk]], col & (tilesPerChunk - 1), (firstRow + stepY) & (tilesPerChunk - 1), mapTiles[tile]);
                        }
                    }
                    scrolledY += tileSize;
                    stepY++;
                }
            } else if (cameraY > lastCameraY) {
                while (scrolledY <= cameraY - lastCameraY) {
                    if (lastRow >= chunkRows * tilesPerChunk) {
                        lastRow %= chunkRows * tilesPerChunk;
                    }
                    for (int col = firstCol; col <= lastCol; col++) {
                        int chunk = ((lastRow - stepY) >> chunkShift) * chunkCols + (col >> chunkShift);
                        if (chunk >= chunkCount) {
                            chunk %= chunkCount;
                        }
                        int tile = tileX + col - firstCol + (tileY - stepY + viewTilesY) * mapWidth;
                        if (tile < mapTiles.length) {
                            drawTile(chunkGraphics[chunkOrder[chunk]], col & (tilesPerChunk - 1), (lastRow - stepY) & (tilesPerChunk - 1), mapTiles[tile]);
                        }
                    }
                    scrolledY += tileSize;
                    stepY++;
                }
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Redraws every chunk from the map at the current camera and resets the grid to offset 0 and
     * identity-free slots. The camera is snapped to tiles first, and lastCamera is synced so the
     * next scrollChunks measures from here. Grid cells past the end of mapTiles are painted black.
     */
    public void refreshBuffers() {
        try {
            actors.clearEffects();
            cameraX = cameraX >> tileShift << tileShift;
            cameraY = cameraY >> tileShift << tileShift;
            lastCameraX = cameraX;
            lastCameraY = cameraY;
            scrollOffsetX = 0;
            scrollOffsetY = 0;
            int tileX = cameraX >> tileShift;
            int tileY = cameraY >> tileShift;
            for (int row = 0; row < chunkRows; row++) {
                for (int col = 0; col < chunkCols; col++) {
                    int chunk = row * chunkCols + col;
                    if (chunk >= chunkCount) {
                        break;
                    }
                    for (int x = 0; x < tilesPerChunk; x++) {
                        for (int y = 0; y < tilesPerChunk; y++) {
                            int tile = tileX + col * tilesPerChunk + x + (tileY + row * tilesPerChunk + y) * mapWidth;
                            if (tile < mapTiles.length) {
                                try {
                                    drawFallback = false;
                                    drawTile(chunkGraphics[chunkOrder[chunk]], x, y, mapTiles[tile] & 0xff);
                                } catch (Exception e) {
                                    drawFallback = true;
                                    drawTile(chunkGraphics[chunkOrder[chunk]], x, y, 0);
                                }
                            } else {
                                try {
                                    resetClip(chunkGraphics[chunkOrder[chunk]]);
                                    chunkGraphics[chunkOrder[chunk]].setColor(0x000000);
                                    chunkGraphics[chunkOrder[chunk]].fillRect(x << tileShift, y << tileShift, tileSize << tileShift, tileSize << tileShift);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
            }

            repaint(0, 0, 176, 204);
            serviceRepaints();
        } catch (Exception e) {
            System.out.println("RefreshBuffers(): " + e);
        }
    }

    /**
     * Copies one 8-pixel tile into a chunk cell by clipping to the cell and drawing the whole
     * sheet shifted. Bit 7 picks the sheet and the low bits the tile, with 11 tiles per sheet row.
     * For example, tile 25 is column 3 and row 2, so the sheet is drawn 24 pixels left and 16 up.
     * Anchor 20 is TOP|LEFT.
     */
    private void drawTile(Graphics graphics, int col, int row, int tile) {
        try {
            if (drawFallback) {
                super.setClipRect(graphics, col << tileShift, row << tileShift, tileSize, tileSize);
                graphics.setColor(0x000000);
                graphics.fillRect(col << tileShift, row << tileShift, tileSize, tileSize);
            } else {
                byte imageIndex = tileImageIndex[(tile & 0x80) >> 7];
                int frame = tile & 0x7F;
                int tilesPerRow = 11;

                super.setClipRect(graphics, col << tileShift, row << tileShift, tileSize, tileSize);

                // Outside look mode, with mapState 5, frames 44 to 50 of sheet 2 are drawn as
                // frame 27.
                if (screenId != 18 && GameDynamics.levelMode == 5 && imageIndex == 2 && frame > 43 && frame < 51) {
                    frame = 27;
                }
                graphics.drawImage(tileImages[imageIndex], (col << tileShift) - ((frame % tilesPerRow) << tileShift), (row << tileShift) - ((frame / tilesPerRow) << tileShift), 20);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Blits the chunk grid in chunkOrder at the scroll offset, slot i landing at column i %
     * chunkCols and row i / chunkCols.
     */
    private void drawChunks(Graphics graphics, int x, int y) {
        graphics.setColor(0x000000);
        resetClip(graphics);
        int i = 0;
        try {
            while (i < chunkImages.length) {
                graphics.drawImage(chunkImages[chunkOrder[i] & 0xFF], x + (i % chunkCols) * chunkSize, y + (i / chunkCols) * chunkSize, 20);
                ++i;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws a bordered 120 by 30 box at the centre holding the typed jump number.
     */
    private void drawInputBox(Graphics graphics) {
        int centerX = width >> 1;
        int centerY = height >> 1;
        resetClip(graphics);

        graphics.setColor(4275760);
        graphics.fillRect(centerX - 60, centerY - 20, 120, 30);
        graphics.setColor(16643022);
        graphics.drawRect(centerX - 60 + 1, centerY - 20 + 1, 120 - 3, 30 - 3);
        graphics.setColor(12429914);
        graphics.fillRect(centerX - 60 + 2, centerY - 20 + 2, 120 - 4, 30 - 4);
        graphics.setColor(4275760);
        graphics.fillRect(centerX - 60 + 3, centerY - 20 + 3, 120 - 5, 30 - 5);
        graphics.setColor(8946021);
        graphics.fillRect(centerX - 60 + 4, centerY - 20 + 4, 120 - 6, 30 - 6);

        if (inputGlyphs != null) {
            resources.drawGlyphs(graphics, 0, 0, inputGlyphs, centerX, centerY - 8, 1);
        }
    }

    /**
     * Draws the pause menu over the game. The game picture is redrawn only when refreshMenu asks
     * for it or a list is shown; the wheel screen otherwise draws over the existing picture.
     */
    private void drawPauseMenu(Graphics g) {
        if (refreshMenu || screenId == 43 || screenId == 42 || screenId == 45 || screenId == 44) {
            drawGame(g, false);
            refreshMenu = false;
        }
        switch (screenId) {
            case 40:
                // The wheel opens by 4 pixels and speeds up by 3 each frame, up to 12 and 10.
                menuHeight = menuHeight < 12 ? (byte) (menuHeight + 4) : 12;
                menuSpeed = menuSpeed < 10 ? (byte) (menuSpeed + 3) : 10;
                drawWheel(g);
                break;

            case 41:
                drawFrame(g, width - 8, height - 34);
                resources.drawWindow(g, halfWidth, (height - (height - 42)) >> 1, 1, 1);
                break;

            case 42:
            case 44:
            case 45:
                drawList(g, width - 30, true, -1);
                break;

            // The confirm list's text depends on whether it came from quit, from challenge mode,
            // or from ending play.
            case 43:
                if (quitSelected) {
                    drawList(g, width - 4, true, 140);
                } else if (challengeMode) {
                    drawList(g, width - 4, true, 178);
                } else {
                    drawList(g, width - 4, true, 141);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws map objects overlapping the view. Type 1 is drawn from its set's image, clipped to the
     * frame size and shifted by the anchor. Type 2 is drawn as an actor sprite centred on the
     * point. Other types are not drawn.
     */
    private void drawObjects(Graphics g) {
        try {
            if (mapObjects != null) {
                for (int i = 0; i < mapObjects.length; ++i) {
                    int x = (mapObjects[i][0] << tileShift) + ((mapObjects[i][2] & 0xF0) >> 4);
                    int y = (mapObjects[i][1] << tileShift) + (mapObjects[i][2] & 0xF);
                    int type = (mapObjects[i][3] & 0xF0) >> 4;
                    int set = mapObjects[i][3] & 0xF;
                    byte frame = mapObjects[i][4];
                    int objWidth = objectSets[set][frame][2] & 0xFF;
                    int objHeight = objectSets[set][frame][3] & 0xFF;

                    if (type == 1) {
                        if (x + objWidth >= cameraX && x <= cameraX + width && y + objHeight >= cameraY && y <= cameraY + height) {
                            int screenX = x - cameraX;
                            int screenY = y - cameraY;
                            int anchorX = objectSets[set][frame][0] & 0xFF;
                            int anchorY = objectSets[set][frame][1] & 0xFF;
                            SuperMIDlet.game.setClipRect(g, screenX, screenY, objWidth, objHeight);
                            g.drawImage(objectImages[set], screenX - anchorX, screenY - anchorY, 20);
                        }
                    } else if (type == 2) {
                        int halfObjWidth = objWidth >> 1;
                        int halfObjHeight = objHeight >> 1;
                        if (x + halfObjWidth >= cameraX && x - halfObjWidth <= cameraX + width && y + halfObjHeight >= cameraY && y - halfObjHeight <= cameraY + height) {
                            int screenX = x - cameraX;
                            int screenY = y - cameraY;
                            actors.drawObjectFrame(g, set, frame, screenX, screenY);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws the play screen back to front: chunks, objects, actor layers and the character
     * overlay, popups, the front layer and status, then the overlay for the current screen, the
     * panel and slot info. Last come the letterbox or hint, and the menu hint. The flash fills
     * white instead, and screen 19 draws only its list.
     */
    private void drawGame(Graphics g, boolean withPopups) {
        try {
            if (screenId == 11) {
                return;
            }
            if (flashActive) {
                resetClip(g);
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, width, height);
                return;
            }
            if (screenId != 19) {
                drawChunks(g, scrollOffsetX, scrollOffsetY);
                drawObjects(g);
                actors.drawBackground(g);
                actors.drawObjects(g);
                if (showHud) {
                    actors.drawStars(g, false);
                }
                if (withPopups) {
                    drawPopups(g);
                }
                actors.drawEffects(g);
                // Status shows in challenge mode, or in normal play while no menu is open and the
                // game is not finished.
                if (!menuOpen && !gameFinished || challengeMode) {
                    actors.drawObjectMarkers(g);
                }
                if (screenId == 14) {
                    drawTextWindow(g);
                } else if (screenId == 15) {
                    drawBoard(g, false);
                } else if (screenId == 17) {
                    drawBoard(g, true);
                } else if (screenId == 18) {
                    drawLookFrame(g);
                } else if (screenId == 20) {
                    actors.drawStars(g, true);
                    drawEventResult(g);
                }
                if (showPanel) {
                    actors.drawHud(g);
                }
                if (screenId == 13) {
                    drawSlotInfo(g);
                }
                // Over the skip span, the same entries action 256 jumps past, a text line is shown
                // near the bottom.
                if (scriptPos < 102 && scriptPos > 57) {
                    resources.drawLine(g, 0, 43, 5, height - 12, 0);
                }
                // The hint box replaces the letterbox and suppresses the menu hint while its timer
                // runs.
                boolean hintShown = false;
                if (letterbox) {
                    resetClip(g);
                    g.setColor(0x000000);
                    g.fillRect(0, 0, width, letterboxSize);
                    g.fillRect(0, height - letterboxSize, width, letterboxSize * 3);
                } else if (hintTimer > 0) {
                    drawHint(g);
                    --hintTimer;
                    hintShown = true;
                }

                if (screenId != 14 && screenId != 17 && screenId != 15 && !menuOpen && !hintShown && screenId != 20) {
                    drawMenuHint(g);
                }
                return;
            }

            drawList(g, (width >> 1) + 30, false, -1);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Centres the cutscene image on black. When the timer reaches 0 the image is dropped and
     * memory collected; op 26 ends a frame later.
     */
    private final void drawCutsceneImage(Graphics g) {
        resetClip(g);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.drawImage(cutsceneImage, halfWidth, halfHeight, 3);

        if (cutsceneTimer == 0) {
            cutsceneImage = null;
            System.gc();
        }
    }

    /**
     * Look-mode frame: a crosshair at the centre and a pulsing rectangle, with black borders
     * growing inward by one pixel a frame to 15.
     */
    private final void drawLookFrame(Graphics g) {
        if (waveHeight < 15) {
            ++waveHeight;
        }
        if (flashRising) {
            flashColor += 4352;
        } else {
            flashColor -= 4352;
        }
        g.setColor(flashColor);
        resetClip(g);
        g.drawLine(halfWidth - 3, halfHeight, halfWidth + 3, halfHeight);
        g.drawLine(halfWidth, halfHeight - 3, halfWidth, halfHeight + 3);
        g.drawRect(5 + waveHeight, 5 + waveHeight, width - (waveHeight << 1) - 10, height - (waveHeight << 1) - 10);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, waveHeight);
        g.fillRect(0, height - waveHeight, width, waveHeight);
        g.fillRect(0, 0, waveHeight, height);
        g.fillRect(width - waveHeight, 0, waveHeight, height);
        if (flashColor < 0x6600) {
            flashRising = true;
        } else if (flashColor > 0xAA00) {
            flashRising = false;
        }
    }

    /**
     * Challenge result. The level title, best score and this run's points are shown. Below them
     * come labelled counts of gains and losses, the elapsed time, and the time bonus.
     */
    private void drawLevelResult(Graphics g) {
        byte[] rowOffsets = new byte[]{-55, -40, -30, -10, 20, 30, 40, 50};
        resources.drawLine(g, 0, 28 + levelIndex, halfWidth, halfHeight + rowOffsets[0], 1);
        resources.drawLine(g, 0, 34, halfWidth, halfHeight + rowOffsets[1], 1);
        resources.drawGlyphs(g, 0, 0, resources.encodeText(0, String.valueOf(levelScores[levelIndex]).getBytes()), halfWidth, halfHeight + rowOffsets[2], 1);
        resources.drawLine(g, 0, 35, halfWidth, halfHeight + rowOffsets[3], 1);
        resources.drawGlyphs(g, 0, 0, resources.encodeText(0, String.valueOf(earnedPoints).getBytes()), halfWidth, halfHeight, 1);
        for (int i = 4; i < rowOffsets.length; ++i) {
            resources.drawLine(g, 1, 37 + (i - 4), halfWidth + 15, halfHeight + rowOffsets[i], 2);
        }
        resources.drawGlyphs(g, 1, 0, resources.encodeText(1, String.valueOf(positiveCount).getBytes()), halfWidth + 20, halfHeight + rowOffsets[4], 0);
        resources.drawGlyphs(g, 1, 0, resources.encodeText(1, String.valueOf(negativeCount).getBytes()), halfWidth + 20, halfHeight + rowOffsets[5], 0);
        // Reads elapsedTime as tenths of a second. For example, 1234 gives 2 minutes, (1234 -
        // 1200) / 10 = 3 seconds and 4 tenths, shown as "02:03.4". 95 shows as "0:09.5", because
        // single-digit minutes are padded only when not zero.
        int minutes = elapsedTime / 600;
        int seconds = (elapsedTime - (minutes * 600)) / 10;
        int tenths = elapsedTime % 10;
        StringBuffer stringBuffer = new StringBuffer();
        if (minutes < 10 && minutes != 0) {
            stringBuffer.append("0");
        }
        stringBuffer.append(minutes);
        stringBuffer.append(":");
        if (seconds < 10) {
            stringBuffer.append("0");
        }
        stringBuffer.append(seconds);
        stringBuffer.append(".");
        stringBuffer.append(tenths);
        resources.drawGlyphs(g, 1, 0, resources.encodeText(1, stringBuffer.toString().getBytes()), halfWidth + 20, halfHeight + rowOffsets[6], 0);
        resources.drawGlyphs(g, 1, 0, resources.encodeText(1, String.valueOf(bonusPoints).getBytes()), halfWidth + 20, halfHeight + rowOffsets[7], 0);
    }

    /**
     * Five rows of level title and best score; a locked level shows "-" instead of a score.
     */
    private void drawLevelScores(Graphics g) {
        resetClip(g);
        int rowHeight = (height / 5) - 2;
        int top = rowHeight >> 1;
        for (int i = 0; i < 5; ++i) {
            resources.drawLine(g, 0, totalScore <= starThresholds[i] && !hasAllLevels ? 27 : 28 + i, halfWidth, top + (rowHeight * i), 1);
            resources.drawGlyphs(g, 1, 0, resources.encodeText(1, (totalScore <= starThresholds[i] && !hasAllLevels ? "-".getBytes() : String.valueOf(levelScores[i]).getBytes())), halfWidth, top + (rowHeight * i) + resources.lineHeight(0) + 2, 1);
        }
    }

    /**
     * Ending event overlay with black bands and labels, then progressPercent capped to 100 (stored
     * back) with a percent sign.
     */
    private void drawEventResult(Graphics g) {
        resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, width, 15);
        g.fillRect(0, height - 15, width, 15);
        byte[] rowOffsets = new byte[]{-35, -8, 2, 30};
        resources.drawLine(g, 0, 42, halfWidth, halfHeight + rowOffsets[0], 1);
        for (int i = 1; i < rowOffsets.length; ++i) {
            resources.drawLine(g, 1, 41 + i, halfWidth, halfHeight + rowOffsets[i], 1);
        }
        if (progressPercent > 100) {
            progressPercent = 100;
        }
        resources.drawGlyphs(g, 1, 0, resources.encodeText(1, (progressPercent + "%").getBytes()), halfWidth + 42, halfHeight + rowOffsets[rowOffsets.length - 1], 0);
    }

    /**
     * Board screen. A header image with two labels sits on top, then body lines each underlined by
     * their drawn width. Below is a scrolling text window with scroll arrows when more text
     * exists, and a footer. The board that is not final adds the stat change and percentage labels
     * prepared by op 20.
     */
    private void drawBoard(Graphics g, boolean finalBoard) {
        try {
            byte[][] lines = resources.wrapText(2, bodyTextId, width);
            resetClip(g);
            int imageHeight = uiImages[4].getHeight();
            int headerHeight = imageHeight + (lines.length * resources.lineHeight(2)) + 4;
            g.setColor(13684944);
            g.fillRect(0, 0, width, headerHeight + 3);

            int margin = 2;
            g.setColor(13684944);
            g.fillRect(0, imageHeight, margin, height - imageHeight);
            g.setColor(7824981);
            g.fillRect(0, 0, width, 3);
            g.drawImage(uiImages[4], halfWidth, 3, 17);
            g.fillRect(0, imageHeight + 3, width, 2);
            resources.drawLine(g, 1, headerLeftText, 1, (imageHeight - resources.lineHeight(1)) + 2, 0);
            resources.drawLine(g, 1, headerRightText, width - 1, (imageHeight - resources.lineHeight(1)) + 2, 2);

            int textY = imageHeight + 3;
            g.setColor(0x000000);
            for (int i = 0; i < lines.length; i++) {
                int lineWidth = resources.drawGlyphs(g, 2, 0, lines[i], halfWidth, textY, 1);
                textY += resources.lineHeight(2);
                g.drawLine(halfWidth - (lineWidth >> 1), textY, halfWidth + (lineWidth >> 1) - 1, textY);
            }
            g.setColor(13684944);
            g.fillRect(60, textY + 1, width - 40 + 20, height - textY);
            int panelRight = 60;
            int bodyY = textY + 2;
            resources.drawWindow(g, 63, bodyY, 1, 0);
            if (TextRenderer.canScrollUp) {
                g.setClip(width - 8, bodyY + 3, 7, 4);
                g.drawImage(uiImages[1], width - 8 - 26, bodyY + 3 - 5, 20);
            }
            if (TextRenderer.canScrollDown) {
                g.setClip(width - 8, bodyY + 3 + halfHeight - 5, 7, 4);
                g.drawImage(uiImages[1], width - 8 - 35, bodyY + 3 + halfHeight - 5 - 5, 20);
            }
            resetClip(g);
            int footerY = height - 30;
            g.setColor(13684944);
            g.fillRect(0, footerY, 63, 30);
            g.setColor(7824981);
            g.drawRect(margin, headerHeight + 3, panelRight - margin, footerY - headerHeight - 3);
            g.fillRect(0, footerY + 12, width, 2);
            if (!finalBoard) {
                int labelWidth = resources.drawLine(g, 1, 45, 2, height - (resources.lineHeight(1) << 1) - 1, 0);
                resources.drawGlyphs(g, 1, 0, statValueText, labelWidth + 4, height - (resources.lineHeight(1) << 1) - 1, 0);
                int secondLabelWidth = resources.drawLine(g, 1, 44, 2, height - resources.lineHeight(1) - 1, 0);
                resources.drawGlyphs(g, 1, 0, progressText, secondLabelWidth + 4, height - resources.lineHeight(1) - 1, 0);
            }
            resources.drawLine(g, 1, 46, width - 2, height - resources.lineHeight(1) - 1, 2);
        } catch (Exception e) {
        }
    }

    /**
     * Centred 60-pixel-high text box. Border strips are tiled every 32 pixels along the top and
     * bottom, plus one flush with the right end. An underlined title is drawn when textTitle is
     * above 0, and the text drops 6 pixels to make room for it. Scroll arrows appear when
     * Resources says more text exists.
     */
    private void drawTextWindow(Graphics graphics) {
        int lineH = resources.lineHeight(3);

        int windowWidth = width - 20;
        int windowHeight = 60;

        int windowX = (width - windowWidth) >> 1;
        int windowY = (height - windowHeight) >> 1;
        int indent = 0;
        graphics.setClip(windowX, windowY, windowWidth + 1, windowHeight + 5);
        graphics.setColor(7761746);
        graphics.fillRect(windowX, windowY, windowWidth, windowHeight);
        graphics.setColor(3157281);
        graphics.drawRect(windowX, windowY, windowWidth, windowHeight + 5);
        int borderTiles = windowWidth >> 5;
        int i = 0;
        while (i < borderTiles) {
            graphics.setClip(windowX + (i * 32), windowY, 32, 5);
            graphics.drawImage(uiImages[1], windowX + (i * 32) - 18, windowY, 20);
            graphics.setClip(windowX + (i * 32), windowY + windowHeight, 32, 5);
            graphics.drawImage(uiImages[1], windowX + (i * 32) - 18, windowY + windowHeight, 20);
            ++i;
        }
        graphics.setClip(windowX + windowWidth - 32, windowY, 32, 5);
        graphics.drawImage(uiImages[1], windowX + windowWidth - 32 - 18, windowY, 20);
        graphics.setClip(windowX + windowWidth - 32, windowY + windowHeight, 32, 5);
        graphics.drawImage(uiImages[1], windowX + windowWidth - 32 - 18, windowY + windowHeight, 20);

        //display title
        if (textTitle > 0) {
            graphics.drawLine(windowX + 5, windowY + lineH + 4,
                    windowX + 5 + resources.drawLine(graphics, 1, 46 + textTitle, windowX + 5, windowY + 3, 0),
                    windowY + lineH + 4);
        }

        resources.drawWindow(graphics, windowX + indent + 9, windowY + 9 + (textTitle > 0 ? 6 : 0), 1, 0);

        if (TextRenderer.canScrollUp) {
            graphics.setClip(windowX + windowWidth - 8, windowY + 5, 7, 6);
            graphics.drawImage(uiImages[1], windowX + windowWidth - 8 - 18, windowY + 4, 6);
        }
        if (TextRenderer.canScrollDown) {
            graphics.setClip(windowX + windowWidth - 8, windowY + windowHeight - 4, 7, 6);
            graphics.drawImage(uiImages[1], windowX + windowWidth - 8 - 43, windowY + windowHeight - 1, 36);
        }
    }

    /**
     * Small marker at the bottom-right corner cut from the shared UI sheet.
     */
    private void drawMenuHint(Graphics g) {
        g.setClip(width - 8, height - 5, 8, 4);
        g.drawImage(uiImages[1], width - 50, height - 2, 36);
    }

    private void drawSlotInfo(Graphics graphics) {
        int seconds = slotTime % 60;
        int minutes = (slotTime - seconds) / 60;
        int i = width >> 1;
        int j = height >> 2;
        resetClip(graphics);

        graphics.setColor(4275760);
        graphics.fillRect(i - 60, j - 20, 120, 30);
        graphics.setColor(16643022);
        graphics.drawRect(i - 60 + 1, j - 20 + 1, 120 - 3, 30 - 3);
        graphics.setColor(12429914);
        graphics.fillRect(i - 60 + 2, j - 20 + 2, 120 - 4, 30 - 4);
        graphics.setColor(4275760);
        graphics.fillRect(i - 60 + 3, j - 20 + 3, 120 - 5, 30 - 5);
        graphics.setColor(8946021);
        graphics.fillRect(i - 60 + 4, j - 20 + 4, 120 - 6, 30 - 6);

        graphics.setClip(i + 59, j - 9, 6, 9);
        graphics.drawImage(uiImages[1], i + 60, j - 5, 6);
        graphics.setClip(i - 65, j - 9, 6, 9);
        graphics.drawImage(uiImages[1], i - 60, j - 5, 10);

        int icon = -1;
        int textId = -1;
        if (selectedSlot != -1) {
            // The actor type of the chosen slot gives both the icon and the label; type 23 uses
            // label 7.
            icon = slotIcon(GameDynamics.levelObjects[GameDynamics.levelIndex][selectedSlot][0] & 0xFF);

            textId = GameDynamics.levelObjects[GameDynamics.levelIndex][selectedSlot][0] & 0xFF;
            if (textId == 23) {
                textId = 7;
            }
        }
        if (textId > -1) {
            resources.drawLine(graphics, 3, textId, i, j - 14, 1);
        }
        resetClip(graphics);
        if (slotTime > 0) {
            byte[] timeText;
            if (seconds < 10) {
                timeText = (minutes + ":0" + seconds).getBytes();
            } else {
                timeText = (minutes + ":" + seconds).getBytes();
            }
            if (timeText != null) {
                byte[] glyphs = resources.encodeText(0, timeText);

                if (slotTime != -1) {
                    resources.drawGlyphs(graphics, 0, 0, glyphs, i + 54, j - 5, 2);
                }
            }
        } else if (icon < 0) {
            resources.drawLine(graphics, 0, 45, i, j - 10, 1);
        }
    }

    /**
     * Intro frame: the cutscene image while its timer runs, white during the flash, otherwise the
     * map, objects and two actor layers.
     */
    private void drawIntro(Graphics graphics) {
        graphics.setColor(0x000000);
        resetClip(graphics);
        try {
            if (cutsceneTimer > -1) {
                drawCutsceneImage(graphics);
            } else if (flashActive) {
                resetClip(graphics);
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, width, height);
            } else {
                drawChunks(graphics, scrollOffsetX, scrollOffsetY);
                drawObjects(graphics);
                actors.drawPlayer(graphics);
                actors.drawBackground(graphics);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws the menu backdrop scene, then, once the camera has stopped, the overlay for the
     * current screen. The scores view, 39, draws its table even while the camera pans.
     */
    private void drawMainMenu(Graphics g) {
        statsShown = false;
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        resetClip(g);
        try {
            drawChunks(g, scrollOffsetX, scrollOffsetY);
            drawObjects(g);
            actors.drawPlayer(g);
        } catch (Exception e) {
        }
        if (!cameraMoving) {
            switch (screenId) {
                case 30: {
                    menuHeight = menuHeight < 12 ? (byte) (menuHeight + 4) : 12;
                    menuSpeed = menuSpeed < 10 ? (byte) (menuSpeed + 3) : 10;
                    drawWheel(g);
                    break;
                }

                case 31: {
                    drawFrame(g, width - 8, height - 34);
                    statsShown = true;
                    resources.drawWindow(g, halfWidth, (((height - (height - 42)) >> 1)) - 1, 1, 1);
                    break;
                }

                case 32: {
                    drawFrame(g, width - 8, height - 34);
                    statsShown = true;
                    resources.drawWindow(g, halfWidth, (((height - (height - 42)) >> 1)) - 1, 1, 1);
                    break;
                }

                case 33:
                case 37:
                case 38: {
                    drawList(g, width - 30, true, -1);
                    break;
                }

                case 34: {
                    if (quitSelected) {
                        drawList(g, width - 4, true, 140);
                        break;
                    }
                    drawList(g, width - 4, true, 143);
                    break;
                }

                case 35: {
                    drawList(g, width - 10, true, -1);
                    break;
                }

                case 36: {
                    actors.drawStars(g, true);
                    drawLevelResult(g);
                    break;
                }

                default:
                    break;
            }
        }
        if (screenId == 39) {
            drawLevelScores(g);
        }
    }

    /**
     * Rotates the wheel items by one: forward moves each item up an index and the last to the
     * front, so [a, b, c] becomes [c, a, b]; backward gives [b, c, a].
     */
    private void rotateMenu(boolean forward) {
        byte[] rotated = new byte[menuItems.length];
        int i;
        if (forward) {
            i = 0;
            while (i < menuItems.length - 1) {
                rotated[i + 1] = menuItems[i];
                ++i;
            }
            rotated[0] = menuItems[menuItems.length - 1];
        } else {
            i = 0;
            while (i < menuItems.length - 1) {
                rotated[i] = menuItems[i + 1];
                ++i;
            }
            rotated[rotated.length - 1] = menuItems[0];
        }
        menuItems = rotated;
    }

    /**
     * Bordered panel centred on screen, with scroll arrows from the UI sheet when Resources
     * reports more text, and the footer text at the bottom.
     */
    private void drawFrame(Graphics g, int frameWidth, int frameHeight) {
        int x = width - frameWidth >> 1;
        int y = height - frameHeight >> 1;
        g.setClip(x - 3, y - 3, frameWidth + 6, frameHeight + 6);
        g.setColor(0x000000);
        g.drawRect(x - 2, y - 2, frameWidth + 4, frameHeight + 4);
        g.setColor(7761746);
        g.fillRect(x - 1, y - 1, frameWidth + 3, frameHeight + 3);
        g.setColor(6051392);
        g.drawRect(x - 1, y - 1, frameWidth + 2, frameHeight + 2);
        if (TextRenderer.canScrollDown) {
            g.setClip((x + (frameWidth >> 1)) - 3, (y + frameHeight) - 3 - 1, 7, 5);
            g.drawImage(uiImages[1], (x + (frameWidth >> 1)) + 21 + 1, (y + frameHeight), 40);
        }
        if (TextRenderer.canScrollUp) {
            g.setClip(x + (frameWidth >> 1) - 3, y + 1, 7, 5);
            g.drawImage(uiImages[1], (x + (frameWidth >> 1)) - 21, y - 5 + 1, 20);
        }
        resources.drawGlyphs(g, 0, 0, resources.encodeText(0, footerText.getBytes()), halfWidth, height - 2 - resources.lineHeight(0), 1);
    }

    /**
     * Each popup is drawn 15 pixels below its point and rises 2 pixels a frame. It is drawn at 15,
     * 13, down to 1, eight frames in all, and removed once the offset drops below 1.
     */
    private void drawPopups(Graphics graphics) {
        for (int i = 0; i < popupTexts.length; i++) {
            if (popupTexts[i] != null) {
                resetClip(graphics);
                resources.drawGlyphs(graphics, 0, 0, popupTexts[i], popupX[i], popupY[i] + popupRise[i], 1);
                popupRise[i] -= 2;
                if (popupRise[i] < 1) {
                    popupTexts[i] = null;
                }
            }
        }
    }

    /**
     * Draws the rotating menu band with its arrows and border strips, and the header image outside
     * the pause menu. Items are spaced 12 pixels apart and clipped so only index 1 shows in the
     * band. During a rotation they are offset by menuSpeed, which climbs 0 to 3 to 6 to 9, then
     * 10. Once the offset passes 7 the item array is rotated and the offset drops back to 0.
     */
    private void drawWheel(Graphics graphics) {
        if (gameState != 6) {
            graphics.setClip(0, 0, width, height);
            graphics.drawImage(uiImages[2], halfWidth - (uiImages[2].getWidth() >> 1), 10, 20);
        }

        graphics.setClip(0, menuY, width, 10 + menuHeight);

        graphics.setColor(6051392);
        graphics.fillRect(0, menuY, width, 10 + menuHeight);
        graphics.setColor(7761746);
        graphics.fillRect(menuX, menuY, menuWidth, 10 + menuHeight);
        graphics.setColor(3157281);
        graphics.drawRect(menuX - 19, menuY, menuWidth + 37, 10 + menuHeight);

        int arrowY = menuY + ((menuHeight + 10 + 2) >> 1) - 1;

        graphics.setClip(menuX - 18, arrowY - 5, 6, 9);
        graphics.drawImage(uiImages[1], menuX - 18, arrowY, 6);

        graphics.setClip(width - menuX + 11, arrowY - 5, 7, 9);
        graphics.drawImage(uiImages[1], width - menuX + 17, arrowY, 10);

        graphics.setClip((width / 2) - 4, menuY - 5, 7, 4);
        graphics.drawImage(uiImages[1], (width / 2) - 22, menuY - 10, 20);

        graphics.setClip((width / 2) - 4, menuY + menuHeight + 12, 7, 4);
        graphics.drawImage(uiImages[1], (width / 2) - 47, (menuY + 6 + menuHeight + 1), 20);
        int wheelOffset = 0;
        if (menuScrollLeft) {
            wheelOffset += menuSpeed;
        } else {
            wheelOffset -= menuSpeed;
        }
        int i = 0;
        while (i < 6) {
            graphics.setClip(menuX - 12, menuY, 12, menuHeight + 10);
            graphics.drawImage(uiImages[1], menuX - 18, menuY + (i * 7) + wheelOffset - 10 + 1, 20);
            graphics.setClip(width - menuX, menuY, 12, menuHeight + 10);
            graphics.drawImage(uiImages[1], width - menuX + 17, menuY + (i * 7) + wheelOffset - 10 + 1, 24);
            ++i;
        }
        i = 0;
        while (i < width) {
            graphics.setClip(i, menuY, 32, 5);
            graphics.drawImage(uiImages[1], i - 18, menuY, 20);
            graphics.setClip(i, menuY + 6 + menuHeight, 32, 5);
            graphics.drawImage(uiImages[1], i - 18, menuY + 6 + menuHeight, 20);
            i += 32;
        }

        if (menuSpeed > 9) {
            wheelOffset = 0;
        }
        for (i = 0; i < menuItems.length; ++i) {
            resources.drawTextRange(graphics, 0, menuItems[i], halfWidth, menuY - 7 + (i * 12) + wheelOffset, 1, 0, menuY + 5, width, menuY + 6 + menuHeight);
        }

        if (Math.abs(wheelOffset) > 7) {
            rotateMenu(menuScrollLeft);
        }
        resources.drawGlyphs(graphics, 0, 0, resources.encodeText(0, footerText.getBytes()), halfWidth, height - 2 - resources.lineHeight(0), 1);
    }

    /**
     * Jumps the camera so the player is at the view centre, clamped to the map.
     */
    public void centerOnPlayer() {
        setCamera(GameDynamics.playerX - halfWidth, GameDynamics.playerY - halfHeight, true);
    }

    /**
     * Jumps the camera and clears the fixed target. The position is clamped to the map when asked
     * and snapped to the tile grid. lastCamera and the scroll offsets are reset, but the chunks
     * are not redrawn here, so callers such as closeLook follow with refreshBuffers.
     */
    public void setCamera(int x, int y, boolean clamp) {
        cameraX = x;
        cameraY = y;
        setCameraTarget(-1, -1);
        if (clamp) {
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraY < 0) {
                cameraY = 0;
            }
            if (cameraX > mapWidth * tileSize - width) {
                cameraX = mapWidth * tileSize - width;
            }
            if (cameraY > mapHeight * tileSize - height) {
                cameraY = mapHeight * tileSize - height;
            }
        }
        cameraX = cameraX >> tileShift << tileShift;
        cameraY = cameraY >> tileShift << tileShift;
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        scrollOffsetX = 0;
        scrollOffsetY = 0;
    }

    /**
     * Drops both the pending and the held action, so nothing carries into the next screen.
     */
    public void clearKeys() {
        keyAction = -1;
        lastAction = -1;
    }

    /**
     * Puts the text in the first free popup slot; when both slots are busy the text is not shown.
     */
    public void addPopup(String text, String unused, int x, int y) {
        int i = 0;
        while (i < popupTexts.length) {
            if (popupTexts[i] != null) {
                ++i;
                continue;
            }
            popupRise[i] = 15;
            popupTexts[i] = resources.encodeText(0, text.getBytes());
            popupX[i] = x;
            popupY[i] = y;
            break;
        }
    }

    /**
     * Encodes a number for the board. With percent it is "N%". Otherwise a "+" is added when the
     * current stat is above 0, so 12 becomes "+12" and -3 stays "-3".
     */
    private byte[] formatValue(int value, int font, boolean percent) {
        String text;
        if (percent) {
            text = value + "%";
        } else if (statValues[currentStat] > 0) {
            text = "+" + value;
        } else {
            text = String.valueOf(value);
        }
        return resources.encodeText(font, text.getBytes());
    }

    /**
     * Sets scriptPos to the first op-14 entry; the new-game set-up then starts one entry after it.
     */
    private void jumpToEnding() {
        for (int i = 0; i < scriptArgs.length; i++) {
            if (scriptOps[i] == 14) {
                scriptPos = i;
                break;
            }
        }
    }

    /**
     * Clears the type nibble of every object within the given distance on both axes, making it
     * type 0, which drawObjects does not draw.
     */
    public void revealObjects(int x, int y, int radius) {
        for (int i = 0; i < mapObjects.length; i++) {
            int objectX = (mapObjects[i][0] << tileShift) + ((mapObjects[i][2] & 0xF0) >> 4);
            int objectY = (mapObjects[i][1] << tileShift) + (mapObjects[i][2] & 0xF);
            if (Math.abs(objectX - x) < radius && Math.abs(objectY - y) < radius) {
                mapObjects[i][3] = (byte) (mapObjects[i][3] & 0xF);
            }
        }
    }

    /**
     * Runs one frame of the speed profile. Arguments are (speed, frames) pairs: each speed holds
     * for its frame count, then the next pair's speed takes over. For example, (4, 10), (8, 5)
     * caps the camera at 4 for ten frames, then at 8. A zero frame count or the end of the
     * arguments stops advancing, and the cap is always kept between 1 and 15.
     */
    public void updateCameraSpeed() {
        int length = scriptArgs[speedScriptPos].length;
        if (speedStep + 1 < length && (scriptArgs[speedScriptPos][speedStep + 1] & 0xFF) > 0) {
            ++speedTicks;
            cameraSpeed = scriptArgs[speedScriptPos][speedStep];
            if (speedTicks == (scriptArgs[speedScriptPos][speedStep + 1] & 0xFF)) {
                speedTicks = 0;
                speedStep += 2;
                if (speedStep >= length) {
                    speedStep = 0;
                    cameraSpeed = -1;
                    speedScriptPos = -1;
                } else {
                    cameraSpeed = scriptArgs[speedScriptPos][speedStep];
                }
            }
        }
        if (cameraSpeed > 15) {
            cameraSpeed = 15;
        } else if (cameraSpeed < 1) {
            cameraSpeed = 1;
        }
    }

    /**
     * Maps a slot's actor type to an icon index; types not listed give -1.
     */
    private int slotIcon(int slotType) {
        int icon = -1;
        switch (slotType) {
            case 0:
            case 6:
                icon = 3;
                break;

            case 1:
            case 10:
                icon = 0;
                break;

            case 2:
                icon = 4;
                break;

            case 3:
                icon = 5;
                break;

            case 5:
            case 15:
            case 16:
                icon = 9;
                break;

            case 7:
            case 23:
                icon = 7;
                break;

            case 8:
            case 9:
                icon = 8;
                break;

            case 11:
                icon = 2;
                break;

            case 12:
            case 18:
                icon = 10;
                break;

            case 13:
                icon = 6;
                break;

            case 17:
                icon = 1;
                break;

            case 22:
                icon = 11;
                break;

            default:
                break;
        }
        return icon;
    }

    /**
     * Applies a score change. In challenge mode it adds to earnedPoints and counts gains and
     * losses. Otherwise it changes the current stat and recomputes progressPercent: a base of 60
     * (plus 6 during stat 2), plus a weighted share per stat. For example, stat 0 going from 52 to
     * 57 with 5 moves gives (57 + 105 - 5) * 100 / 105 = 149, then * 4 / 100 = 5. The others at
     * their halves add about 0, so the total is 65.
     */
    public void addScore(int delta) {
        if (challengeMode) {
            earnedPoints += delta;
            positiveCount += delta > 0 ? 1 : 0;
            negativeCount += delta < 0 ? 1 : 0;
        } else {
            statValues[currentStat] += delta;
            movesMade += Math.abs(delta);
            progressPercent = baseValue + (currentStat == 2 ? 6 : 0);
            for (int i = 0; i < statValues.length; i++) {
                if (i == currentStat) {
                    progressPercent += (statValues[i] + (statMaxValues[i] - movesMade)) * 100 / statMaxValues[i] * statWeights[i] / 100;
                } else {
                    progressPercent += (statValues[i] - (statMaxValues[i] >> 1)) * 100 / (statMaxValues[i] >> 1) * statWeights[i] / 100;
                }
            }
        }
    }

    /**
     * One hint line in a box across the bottom, lifted 10 pixels when a menu is open.
     */
    private void drawHint(Graphics graphics) {
        resetClip(graphics);
        int boxHeight = (resources.lineHeight(3) << 1) - 1;
        int lift = 0;
        if (menuOpen) {
            lift = 10;
        }

        graphics.setColor(7761746);
        graphics.fillRect(0, height - boxHeight - lift, width, boxHeight);

        graphics.setColor(13217619);
        graphics.drawRect(0, height - boxHeight - lift, width - 1, boxHeight - 1);

        resources.drawLine(graphics, 3, 4, halfWidth, height - boxHeight + (boxHeight >> 2) - lift, 1);
    }

    /**
     * Leaves look mode, if active, back to play, centred on the player with fresh chunks.
     */
    public final void closeLook() {
        if (gameState == 5 && screenId == 18) {
            setState(5, 12);
            centerOnPlayer();
            refreshBuffers();
        }
    }

    /**
     * Applies the list choice as the language page and saves it in record byte 1. It is skipped
     * only on the language lists when the choice equals the current page.
     */
    private final void saveLanguage() {
        if (screenId != 45 && screenId != 38 || menuIndex != TextRenderer.currentLanguage) {
            switch (menuIndex) {
                case 0:
                    resources.setLanguage((byte) 0);
                    break;

                case 1:
                    resources.setLanguage((byte) 1);
                    break;

                case 2:
                    resources.setLanguage((byte) 2);
                    break;

                case 3:
                    resources.setLanguage((byte) 3);
                    break;

                case 4:
                    resources.setLanguage((byte) 4);
                    break;

                default:
                    break;
            }
            byte[] record = new byte[46];
            boolean[] mask = new boolean[46];
            for (int i = 0; i < 46; i++) {
                if (i == 1) {
                    record[i] = TextRenderer.currentLanguage;
                    mask[i] = true;
                } else {
                    record[i] = 0;
                    mask[i] = false;
                }
            }
            resources.saveRecord(record, mask);
        }
    }

    /**
     * Item 0 turns sound on; any other item turns it off and stops playback. The flag is saved in
     * record byte 0.
     */
    private final void saveSound() {
        if (menuIndex == 0) {
            setSoundEnabled(true);
        } else {
            setSoundEnabled(false);
            stopSound();
        }
        byte[] record = new byte[46];
        boolean[] mask = new boolean[46];
        for (int i = 0; i < 46; i++) {
            if (i == 0) {
                record[i] = isSoundEnabled() ? (byte) 1 : (byte) 0;
                mask[i] = true;
            } else {
                record[i] = 0;
                mask[i] = false;
            }
        }
        resources.saveRecord(record, mask);
    }

    /**
     * Reads hasAllLevels from byte 22 and the five best scores as 32-bit little-endian values from
     * byte 23.
     */
    private void loadScores() {
        byte[] record = resources.readRecord();
        hasAllLevels = record[22] != 0;
        for (int i = 0; i < levelScores.length; ++i) {
            levelScores[i] = (record[23 + i * 4] & 0xFF) + ((record[24 + i * 4] & 0xFF) << 8) + ((record[25 + i * 4] & 0xFF) << 16) + ((record[26 + i * 4] & 0xFF) << 24);
        }
    }

    /**
     * Writes each best score into four bytes from byte 23 and marks only bytes 23 to 42. The inner
     * loop moves i itself; the step back lets the outer ++i land on the next score's first byte
     * (23, then 27, 31 and so on).
     */
    private void saveScores() {
        byte[] record = new byte[46];
        boolean[] mask = new boolean[46];
        int level = 0;
        for (int i = 0; i < 46; ++i) {
            if (i > 22 && i < 43) {
                for (int j = 0; j < 4; ++j) {
                    record[i] = (byte) (levelScores[level] >> j * 8 & 0xFF);
                    mask[i++] = true;
                }
                --i;
                ++level;
            } else {
                record[i] = 0;
                mask[i] = false;
            }
        }
        resources.saveRecord(record, mask);
    }

    /**
     * Keeps only sounds first to last in memory: all slots are cleared, the chosen entries are
     * taken from /pf0, and any open player is closed.
     */
    public void loadSounds(int first, int last) {
        for (int i = 0; i < soundData.length; ++i) {
            soundData[i] = null;
        }
        System.gc();
        byte[][][] pf0Data = resources.readPageFile("/pf0");
        for (int i = first; i < soundData.length && i != last + 1; ++i) {
            soundData[i] = pf0Data[i][1];
        }
        if (player != null) {
            player.close();
            player = null;
        }
        System.gc();
    }

    /**
     * Clips to the full 176x204 drawing area before render translates into it.
     */
    public void paint(Graphics graphics) {
        graphics.setClip(0, 0, 176, 204);
        render(graphics);
    }

    /**
     * Only codes from -22 to 57 are passed on. keyRemapped is set around the call, so any mapKey call
     * made during the canvas's own handling returns the already mapped code unchanged.
     */
    public void keyPressed(int keyCode) {
        if (keyCode < 58 && keyCode > -23) {
            int mapped = mapKey(keyCode);
            Options.keyRemapped = true;
            onKeyPressed(mapped);
            Options.keyRemapped = false;
        }
    }

    public void keyReleased(int keyCode) {
        if (keyCode < 58 && keyCode > -23) {
            onKeyReleased(mapKey(keyCode));
        }
    }

    /**
     * Maps a few device codes onto the codes the canvas handles, matching either sign. For
     * example, 5 and -5 both become -4. Codes not listed pass through unchanged.
     */
    public int mapKey(int keyCode) {
        if (Options.keyRemapped) {
            return keyCode;
        }
        switch (Math.abs(keyCode)) {
            case -20:
            case 20:
                keyCode = -10;
                break;
            case 1:
                keyCode = -1;
                break;
            case 2:
                keyCode = -3;
                break;
            case 5:
                keyCode = -4;
                break;
            case 6:
                keyCode = -2;
                break;
            case 21:
                keyCode = -6;
                break;
            case 22:
                keyCode = -7;
                break;
            default:
                break;
        }
        return keyCode;
    }
}
