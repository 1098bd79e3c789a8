/*
 * Runs the action scenes: it turns packed level, collision and sprite byte streams into static
 * tables, then on each update moves the player through a numbered action state machine, steps
 * level objects along timed paths, scans for contacts and resolves collisions against boxes. Input
 * arrives as byte codes in handleInput, which rejects, remembers or turns them into a new
 * actionState; updatePlayerMotion then applies movement and picks animations through
 * selectAnimation. Objects live in parallel arrays indexed by slot (levelObjects records, objState
 * live values, objFlags, objHealth), and setObjectState changes their state while also adding
 * score and popups. loadCollisionData, loadLevelData and the sprite loaders must run before
 * setLevelMode and loadLevel, and those before update or any draw call.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Handles the main in-game simulation for the action scenes
public class GameDynamics {
	/**
	 * Indexed by object type (byte 0 of each object record), gives a depth that isBehindPlayer
	 * compares with a limit chosen by the player's action state; its 24 entries cover types 0 to
	 * 23.
	 */
	public static final byte[] drawDepths = {6, 3, 0, 0, 0, 2, 0, 1, 6, 2, 5, 3, 3, 0, 3, 2, 3, 2, 0, 6, 0, 0, 0, 0};
	
	/**
	 * Per sheet, each part is six bytes: a 16-bit little-endian x, a 16-bit little-endian y, then
	 * the width and height of a rectangle inside spriteSheets[sheet], as decoded by
	 * drawSpriteFrame.
	 */
	public static byte[][][] spriteParts = null;
	/**
	 * Indexed [sheet][anim][frame][part]; each entry is three bytes (part index, x offset, y
	 * offset), or four with a leading flip byte when bit 64 of the animation's flag byte is set.
	 */
	public static byte[][][][][] frameParts = null;
	/**
	 * animInfo[sheet][anim] holds the frame count and a flag byte whose low six bits give the
	 * parts per frame, bit 64 adds the flip byte and bit 128 means no stored durations, so each
	 * frame lasts one tick; frameDurations gives ticks per frame.
	 */
	public static byte[][][] animInfo = null;	public static byte[][][] frameDurations = null;
	/**
	 * Sheets 0 and 9 are loaded by loadSpriteSheets and kept; loadSpritesForStates swaps the
	 * others. overlayImages[0] is the marker strip used by drawOffscreenMarker and drawEdgeArrows,
	 * and overlayImages[1] the tile drawn below the level line.
	 */
	public static Image[] spriteSheets = null;	public static Image[] overlayImages = null;
	/**
	 * Frame and tick of the player's animation on sheet 0; animateFrame advances them and
	 * selectAnimation zeroes both when the animation changes.
	 */
	public static byte animFrame, animTick;
	/**
	 * One looping frame counter per sheet and animation, used by drawObjectFrame, so every call
	 * that draws the same sheet and animation advances the same shared counter.
	 */
	public static byte[][] objFrame = null;
	public static byte[][] objTick = null;
	
	/**
	 * Animation index on sheet 0, already resolved; selectAnimation turns the codes 100 to 119
	 * into a left or right variant before storing it.
	 */
	public static int animState = -1;
	public static int playerX = -1;
	public static int playerY = -1;
	public static int lastPlayerX = -1;
	public static int lastPlayerY = -1;
	/**
	 * actionState is the player's action code that most methods switch on; pendingAction holds
	 * either a sideways or vertical drift code (31 to 34) applied each update, or 49, a single
	 * press consumed by updateObjects.
	 */
	public static byte actionState = -1;
	public static byte pendingAction = -1;
	/**
	 * facing is 2 when facing left and 3 when facing right, as the move states 8/9, 22/23 and
	 * 40/41 set it; facingNext becomes 0 or 1 for up and down moves and -1 during the hop states 4
	 * and 10.
	 */
	public static byte facing = 2;
	public static byte facingNext = 2;
	/**
	 * queuedAction keeps the direction of a move the player has just left and queuedTimer its
	 * speed, which updatePlayerMotion spends as a decaying glide.
	 */
	public static byte queuedAction = -1;
	/**
	 * Counts updates spent in the current action; handleInput zeroes it on each state change, and
	 * the hop, idle and recovery states time their steps with it.
	 */
	public static int actionTimer = 0;
    /**
     * Current move speed in pixels per update, ramped between 1 and 8 (3 while scrolling) by
     * updatePlayerMotion.
     */
    public static int actionStep = 0;
    public static int queuedTimer = 0;    
    /**
     * grabbedIndex is the carried object (-1 for none); grabType copies its type, or is forced to
     * 5 or 7 when grabbing by interaction; grabOffset is how far above the player's feet the
     * carried object is drawn.
     */
    public static int grabbedIndex = -1;
	public static byte grabType = -1;
	public static boolean holding = false;
	public static boolean rescued = false;
	public static byte grabOffset = 0;
	/**
	 * -1 means no run of empty inputs; handleInput counts empty inputs with it so the second one
	 * in a row turns a held move into its stop code.
	 */
	public static byte idleCounter = -1;
	/**
	 * True while the player is below the level line or inside a lift; it lowers move speeds and is
	 * toggled by resolveCollisions.
	 */
	public static boolean scrolling = false;
	
	/**
	 * Three effect slots; effectType -1 marks a free slot, otherwise it is the sheet index and
	 * effectGroup the animation, with frame and tick advanced by drawEffects.
	 */
	public static int[] effectType = new int[3];
	public static int[] effectGroup = new int[3];
	public static int[] effectX = new int[3];
	public static int[] effectY = new int[3];
	public static int[] effectFrame = new int[3];
	public static int effectTick[] = new int[3];
	public static int spawnTimer = 0;
	public static int bgOffset = 0;
	
	/**
	 * World coordinates of the view's top-left corner; draw methods subtract them to get screen
	 * positions.
	 */
	public static int cameraX = 0;
	public static int cameraY = 0;
	public static int globalTick = 0;
	
	/**
	 * levelIndex selects an object set in levelObjects (-1 for none, as setLevelMode leaves it);
	 * levelMode selects the row of levelBounds, platformBoxes and collisionBoxes and switches
	 * mode-only rules for modes 0, 2, 3, 4 and 5.
	 */
	public static int levelIndex = 0;
	public static byte levelMode = 0;
	/**
	 * levelHeader keeps one byte per object set; levelObjects[set][object] is a 25-byte record
	 * whose layout loadLevel decodes.
	 */
	public static byte[][] levelHeader = null;
	public static byte[][][] levelObjects = null;
	
	public static int viewWidth;
	public static int viewHeight;
	public static int worldWidth;
	public static int worldHeight;
	
	/**
	 * Live values per object: 0-1 position, 2 a 0-256 progress factor, 3 the state (0 waiting, 1
	 * shown, 2 moving, 3 and 4 ended with negative and positive score, 5 removed), 4-5 speed or a
	 * lift's far corner, 6-7 frame and tick, 8 steps left or lift offset, 9-10 sheet and
	 * animation, 11 a per-type extra.
	 */
	public static int[][] objState = null;
	/**
	 * Seven flags per object from bits 0 to 6 of record byte 24; for example flag 0 makes an
	 * object wait for its move time and flag 5 gives it an edge marker.
	 */
	public static boolean[][] objFlags = null;
	/**
	 * Hit points, set to 128 for every object by loadLevel; attacks and grapple hits subtract from
	 * them.
	 */
	public static short[] objHealth = null;
	/**
	 * Number of draws the health bar stays up after a hit; attacks set it to 20 and
	 * drawObjectHealthBar counts it down.
	 */
	public static byte hitFlash = 0;
	
	/**
	 * Cursor kept by findNextTarget between calls so each call moves on to the next eligible
	 * object.
	 */
	public static int nearestIndex = -1;
	/**
	 * The touching flags, triggerIndex, liftIndex and nearbyIndex are cleared and rebuilt by every
	 * scanInteractions call; handleInput reads them to decide what an interact code does.
	 */
	public static boolean touchingEnemy = false;
	public static boolean touchingSwitch = false;
	public static boolean touchingBomb = false;
	public static boolean touchingDoor = false;
	public static int triggerIndex = -1;
	public static boolean triggerActive = false;
	public static int liftIndex = -1;
	public static boolean touchingBoss = false;
	/**
	 * inCombat stops tickScroll; fastScroll makes the line rise one pixel per tick with no pauses.
	 */
	public static boolean inCombat = false;
	public static boolean fastScroll = false;
	public static boolean touchingHazard = false;	
	/**
	 * x speed of a carried type 8 object, parked here while held in state 48 and restored by
	 * releaseGrab.
	 */
	public static int storedSpeedX = 0;
	/**
	 * Last lift the player was inside, kept after leaving so resolveCollisions can place the exit
	 * effect at that lift's top.
	 */
	public static int liftQueue = -1;
	public static boolean pendingRescue = false;
    public static int nearbyIndex = -1;
	
	/**
	 * linkTable[set][object] is the variable-length list of linked object indices read from record
	 * field 15; triggers, lifts, switches and some targets act on their links.
	 */
	public static byte[][][] linkTable = null;
	/**
	 * Collision-box indices that resolveCollisions treats as passable, one slot per object; -1
	 * means none.
	 */
	public static int[] linkedObjects = null;
	/**
	 * levelBounds[mode] holds the starting line offset, the rise per scroll tick, the rise budget
	 * before a pause and the pause length, read by setLevelMode and tickScroll.
	 */
	public static short[][] levelBounds = null;
	/**
	 * Each box is {left, top, right, bottom} in world pixels; platforms are matched only by their
	 * top edge, while collision boxes block from every side.
	 */
	public static short[][][] platformBoxes = null;
	public static short[][][] collisionBoxes = null;
	/**
	 * Height of the level line above the world's bottom; the line sits at worldHeight -
	 * cameraBottomOffset, and a value of 0 or less disables the scrolling, overlay and line checks
	 * that test it.
	 */
	public static int cameraBottomOffset = 0;
	public static int scrollTimer = 0;
    public static int scrollStep = 0;
	
	/**
	 * pushOffset is the vertical correction the last findCollisionBoxes call computed for a
	 * rectangle straddling a box edge; resolveCollisions applies it when no direction rule
	 * matched.
	 */
	public static int collisionOffset = 0;
    public static int pushOffset = 0;
    /**
     * Grapple results from findGrappleTarget: whether a target was found, its screen x and its
     * object index.
     */
    public static boolean grappling = false;
	public static int grappleX = -1;
	public static int grappleIndex = -1;
	/**
	 * Object last struck by attackNearby, whose health bar drawObjectMarkers shows while hitFlash
	 * lasts.
	 */
	public static int hitIndex = -1;
	
	/**
	 * Marker counts for the eight screen directions used by drawOffscreenMarker, cleared at the
	 * start of each drawObjectMarkers pass.
	 */
	public static byte[] markerCounts = null;
    /**
     * Eight drifting background sprites as {x, y, animation on sheet 8}, created by setLevelMode
     * and moved by driftStars and clampPlayerX.
     */
    public static int[][] starPositions = null;
	/**
	 * Instance field, unlike most state here, so it exists only once the constructor has run.
	 */
	public Random rng = null;
	/**
	 * Cleared by loadLevel when the set holds a type 13, 3 or 12 object; in mode 2 it gates the
	 * drop-off check in resolveCollisions and the marker drawn at x 673.
	 */
	public static boolean pickupAllowed = true;

	/**
	 * viewWidth and viewHeight are copied from the canvas once here and not refreshed later.
	 */
	public GameDynamics() {	
		viewWidth = MidiGameCanvas.width; viewHeight = MidiGameCanvas.height;
		markerCounts = new byte[8];
		rng = new Random();
	}
	
	/**
	 * Must follow loadCollisionData, since it reads levelBounds; it resets levelIndex to -1, so no
	 * objects update or draw until loadLevel runs.
	 */
	public void setLevelMode(byte mode) {
		levelMode = mode; levelIndex = -1;		
		cameraBottomOffset = levelBounds[levelMode][0];
		scrollStep = levelBounds[levelMode][2];
		scrollTimer = levelBounds[levelMode][3];
		
		// worldWidth and worldHeight must be nonzero, because the star setup below takes random
		// values modulo them.
		worldWidth = Game.mapWidth * Game.tileSize;
		worldHeight = Game.mapHeight * Game.tileSize;
		pickupAllowed = true;
		
		starPositions = new int[8][3];
        for (int i = 0; i < 8; i++) {
            // Math.abs of a remainder keeps each value in 0 to size-1; the third field, 3 to 5,
            // picks the star's animation on sheet 8.
            starPositions[i][0] = Math.abs(rng.nextInt() % worldWidth);
            starPositions[i][1] = Math.abs(rng.nextInt() % worldHeight);
            starPositions[i][2] = Math.abs(rng.nextInt() % 3) + 3;
        }
		
		// Frees all three effect slots.
		for (int i = 0; i < effectType.length; i++) {
			effectType[i] = -1;
			effectGroup[i] = 0;
			effectFrame[i] = 0;
			effectTick[i] = 0;
			effectX[i] = 0;
			effectY[i] = 0;
		}
	}
	
	/**
	 * Decodes the chosen set into live state. Record layout: 0 type, 1-2 x, 3-4 y, 5-6 and 7-8
	 * signed x and y speed, 9-10 start time, 11-12 move time, 13-14 end time, 15 links (kept in
	 * linkTable), 16-23 four sheet/animation pairs, 24 flags; all two-byte fields are big-endian.
	 */
	public void loadLevel(int set) {
		levelIndex = set; globalTick = 0; grabbedIndex = -1; triggerActive = false; pickupAllowed = true;
		
		// A set of -1 or out of range leaves the previous objState, flags and health untouched.
		if (levelIndex != -1 && levelIndex < levelObjects.length) {
			linkedObjects = new int[levelObjects[levelIndex].length];
			objState = new int[levelObjects[set].length][12];

			for (int i = 0; i < objState.length; i++) {			
				linkedObjects[i] = -1;
				int id = levelObjects[levelIndex][i][0] & 0xFF;
				
				if (id == 13 || id == 3 || id == 12) {
					pickupAllowed = false;
				}

				int px = ((levelObjects[levelIndex][i][5] & 0xFF) << 8) + (levelObjects[levelIndex][i][6] & 0xFF);
				int py = ((levelObjects[levelIndex][i][7] & 0xFF) << 8) + (levelObjects[levelIndex][i][8] & 0xFF);
				// Values above 61439 (0xEFFF) count as negative: px ^ 0xFFFF is 65535 - px, so
				// 65534 becomes -(1) - 1 = -2 and 0xF000 becomes -4096.
				if (px > 61439) {px = -(px ^ 0xFFFF) - 1;}
				if (py > 61439) {py = -(py ^ 0xFFFF) - 1;}
				
				objState[i][0] = ((levelObjects[levelIndex][i][1] & 0xFF) << 8) + (levelObjects[levelIndex][i][2] & 0xFF);
				objState[i][1] = ((levelObjects[levelIndex][i][3] & 0xFF) << 8) + (levelObjects[levelIndex][i][4] & 0xFF);
				objState[i][2] = 0;
				objState[i][3] = 0;
				
				objState[i][4] = px;
				objState[i][5] = py;
				objState[i][6] = 0;
				objState[i][7] = 0;
				objState[i][8] = 0;
                // Starts with the state 0/1 animation pair from bytes 16 and 17.
                objState[i][9] = (levelObjects[levelIndex][i][16] & 0xFF);
                objState[i][10] = (levelObjects[levelIndex][i][17] & 0xFF);
                objState[i][11] = 0;
			
				switch (id) {
					case 7:
						// Moves this object's data to a random one of the first three slots
						int item = Math.abs(rng.nextInt() % 3);
						// Needs at least three objects in the set. Only the type and bytes 16 to
						// 23 move; the chosen slot keeps its own position and times, and slot i
						// becomes a type 23 object with no animation. If the chosen slot comes
						// later in the loop it is visited again as type 7 and may move once more.
						if (item != i) {
							levelObjects[levelIndex][item][0] = levelObjects[levelIndex][i][0];
							levelObjects[levelIndex][i][0] = 23;
							
							for (byte j = 16; j < 24; j++) {
                                levelObjects[levelIndex][item][j] = levelObjects[levelIndex][i][j];
								levelObjects[levelIndex][i][j] = 0;
							}
							objState[item][9] = objState[i][9];
							objState[item][10] = objState[i][10];
							objState[i][9] = 0;
                            objState[i][10] = 0;
						}
                        break;
						
					case 8:
						storedSpeedX = 0;
						break;
					case 12:
						// A type 12 object in mode 2 starts the level in combat, which stops
						// tickScroll.
						if (levelMode == 2) {inCombat = true;}
						break;
					case 13:
						inCombat = false;
                        fastScroll = false;
                        break;
					case 19:
						// For lifts (type 19) the speed fields hold the far corner, so y minus top
						// is the lift's height; with [9] 0 the drawn offset in [8] starts at full
						// height, otherwise the height goes to [11] as the limit the offset grows
						// to.
						if (objState[i][9] == 0) {objState[i][8] = objState[i][5] - objState[i][1];}
						else {objState[i][11] = objState[i][5] - objState[i][1];}
						break;
				}
			}

			objFlags = new boolean[levelObjects[levelIndex].length][7];
			for (int i = 0; i < objFlags.length; i++) {
				for (byte j = 0; j < 7; j++) {
					// Flag j is bit j of record byte 24; for example a byte of 0x21 sets flags 0
					// and 5.
					objFlags[i][j] = ((levelObjects[levelIndex][i][24] & 1 << j) != 0);
				}
			}

            objHealth = new short[levelObjects[levelIndex].length];
            // 128 is the full-health value that the damage amounts and drawObjectHealthBar's shift
            // by 7 assume.
            for (int i = 0; i < objHealth.length; i++) {objHealth[i] = 128;}
		}
	}
	
	/**
	 * True when at least one object other than types 3 and 4 is still below state 3; false before
	 * any loadLevel.
	 */
	public boolean hasOpenObjects() {
		int first = -1; int count = 0;
		if (objState != null) {
			for (int i = 0; i < objState.length; i++) {
				int id = levelObjects[levelIndex][i][0] & 0xFF;
				if (id != 4 && id != 3 && objState[i][3] < 3) {count++;}
			}
			if (count > 0 && objState.length > 0) {return true;}
		}
		return false;
	}
	
	/**
	 * Loads sheet 0, sheet 9 and overlay 0 from the "/pf5" page file, where element 1 of each
	 * entry holds the raw bytes; any failure is only printed, leaving the later entries null.
	 */
	public void loadSpriteSheets() {
		final int sheetCount = 16;
		spriteParts = new byte[sheetCount][][];
		frameParts = new byte[sheetCount][][][][];
		animInfo = new byte[sheetCount][][];
		frameDurations = new byte[sheetCount][][];
		objFrame = new byte[sheetCount][];
		objTick = new byte[sheetCount][];
		spriteSheets = new Image[sheetCount];
		
		try {
			byte[][][] data = SuperMIDlet.game.resourceLoader.readPageFile("/pf5");
			spriteSheets[9] = Image.createImage(data[14][1], 0, data[14][1].length);
			loadSpriteFrames(9, data[15][1]);
			
			spriteSheets[0] = Image.createImage(data[0][1], 0, data[0][1].length);
			loadSpriteFrames(0, data[1][1]);
			overlayImages = new Image[3];
			overlayImages[0] = Image.createImage(data[16][1], 0, data[16][1].length);
			// Reports loading progress to Game.
			Game.loadProgress = 44;
            data = null;
		} catch (Exception e) {System.out.println("Error in load() GameDynamics: "+e);}
	}

	/**
	 * Frees every sheet but 0 and 9, then loads each sheet whose flag is set in states, forcing
	 * sheet 4 for some script positions or screen 20 and sheet 8 outside maps 0 and 5. spriteParts
	 * and animInfo of freed sheets stay until overwritten by a reload.
	 */
	public void loadSpritesForStates(boolean[] states) {
		final byte[][][] data = SuperMIDlet.game.resourceLoader.readPageFile("/pf5");
        if (Game.currentMapId != 2) {
            if (Game.scriptPos < Game.starThresholds[3] && Game.scriptPos > Game.levelScriptStarts[3]) {states[4] = true;}
            else if (Game.screenId == 20) {states[4] = true;}
        }
        if (Game.currentMapId != 0 && Game.currentMapId != 5) {states[8] = true;}
        
        for (int i = 0; i < spriteSheets.length; i++) {
            if (i != 0 && i != 9) {spriteSheets[i] = null; frameParts[i] = null;}
        }
        
        // System.gc only requests a collection; the 100 ms pause gives it time before the new
        // images are decoded.
        System.gc();
        try {Thread.sleep(100);} catch (Exception e) {}
        // frameEntries holds the frame-data entry and imageEntries the image entry for each
        // state; -1 means that state has no sheet, and states past index 9 are out of range of
        // these tables.
        final byte[] frameEntries = {1, 3, -1, 5, 7, 9, 11, -1, 13, 15};
        final byte[] imageEntries = {0, 2, -1, 4, 6, 8, 10, -1, 12, 14};
        
        for (int i = 0; i < states.length; i++) {
            // Sheets 0 and 9 are never null here, so requesting them has no effect.
            if ((states[i]) && (frameEntries[i] != -1) && (imageEntries[i] != -1) && (spriteSheets[i] == null)) {
                System.out.println("Loading: "+i);
                spriteSheets[i] = Image.createImage(data[imageEntries[i]][1], 0, data[imageEntries[i]][1].length);
                loadSpriteFrames(i, data[frameEntries[i]][1]);
            }
        }
        
        // Maps 0 and 4 leave overlayImages[1] as it was.
        if (Game.currentMapId != 0 && Game.currentMapId != 4) {
            overlayImages[1] = Image.createImage(data[17][1], 0, data[17][1].length);
        }
	}
	
	/**
	 * Stream layout: set count, then per set a header byte, an unsigned object count and 25 fields
	 * per object, where field 15 is replaced by a length-prefixed list of link bytes, so
	 * levelObjects[..][15] stays 0. A short stream is caught and printed, leaving later sets null.
	 */
	public void loadLevelData(byte[] sources) {
		int num = 0;
		try {
			byte levelCount = sources[num++];
			levelHeader = new byte[levelCount][1]; levelObjects = new byte[levelCount][][]; linkTable = new byte[levelCount][][];

			for (int i = 0; i < levelHeader.length; i++) {
				levelHeader[i][0] = sources[num++];
				
				int objectCount = sources[num++] & 0xFF;
				levelObjects[i] = new byte[objectCount][25]; linkTable[i] = new byte[objectCount][];
                
				for (int j = 0; j < levelObjects[i].length; j++) {
					for (int k = 0; k < 25; k++) {
						if (k != 15) {levelObjects[i][j][k] = sources[num++];} 
						else {
							// Counts are signed bytes: a count byte of 128 or more is negative and
							// the array creation throws into the catch.
							byte linkCount = sources[num++];
							linkTable[i][j] = new byte[linkCount];
							for (int z = 0; z < linkCount; z++) {linkTable[i][j][z] = sources[num++];}
						}
					}
				}
			}
		} catch (Exception e) {System.out.println("loadThreats(byte[]): "+e);}
	}
	
	/**
	 * Only the entry for Game.currentMapId is decoded; other maps are stepped over with their box
	 * arrays allocated but zero. Each entry is a 16-bit offset, three one-byte values, then two
	 * counted lists of boxes with four 16-bit coordinates each.
	 */
	public void loadCollisionData(byte[] items) {
		int pos = 0, boxCount = 0;
		try {
			byte mapCount = items[pos++];
			levelBounds = new short[mapCount][4]; platformBoxes = new short[mapCount][][]; collisionBoxes = new short[mapCount][][];
			
			for (int i = 0; i < mapCount; i++) {
				boolean skip = (Game.currentMapId != i);
				
				if (!skip) {
					// Java evaluates the left operand first, so the first byte is the low half:
					// bytes 0x10, 0x01 give 0x0110 = 272. The short cast turns values above 32767
					// negative.
					levelBounds[i][0] = (short) ((items[pos++] & 0xFF) + ((items[pos++] & 0xFF) << 8));
					levelBounds[i][1] = (short) (items[pos++] & 0xFF);
					levelBounds[i][2] = (short) (items[pos++] & 0xFF);
					levelBounds[i][3] = (short) (items[pos++] & 0xFF);
				} else {pos += 5;}
					
				// Box counts are signed bytes, so they must stay below 128.
				boxCount = items[pos++];
				platformBoxes[i] = new short[boxCount][4];
				
				if (!skip) {
					for (int box = 0; box < boxCount; box++) {
						for (int corner = 0; corner < 4; corner++) {platformBoxes[i][box][corner] = (short) ((items[pos++] & 0xFF) + ((items[pos++] & 0xFF) << 8));}
					}
				} else {pos += 8 * boxCount;}
					
				boxCount = items[pos++];
				collisionBoxes[i] = new short[boxCount][4];
				
				if (!skip) {
					for (int box = 0; box < boxCount; box++) {
						for (int corner = 0; corner < 4; corner++) {collisionBoxes[i][box][corner] = (short) ((items[pos++] & 0xFF) + ((items[pos++] & 0xFF) << 8));}
					}
				} else {pos += 8 * boxCount;}
			}
		} catch (Exception e) {System.out.print("Load Collision (byte[]): "+e);}
	}
	
	/**
	 * Frame data for one sheet: animation count, two info bytes per animation, an optional
	 * duration byte per frame, then three or four bytes per part; finally the part rectangle table
	 * of six bytes each. Errors are swallowed, leaving the sheet partly filled.
	 */
	private void loadSpriteFrames(int index, byte[] rc) {
		int pos = 0;
		try {
			int animCount = rc[pos++] & 0xFF;
			frameParts[index] = new byte[animCount][][][];
			animInfo[index] = new byte[animCount][2];
			frameDurations[index] = new byte[animCount][];
			objFrame[index] = new byte[animCount];
			objTick[index] = new byte[animCount];

			for (int i = 0; i < animCount; i++) {
			    animInfo[index][i][0] = rc[pos++];
                animInfo[index][i][1] = rc[pos++];
			    // The low six bits allow up to 63 parts per frame.
			    int partCount = animInfo[index][i][1] & 63;
			    
				frameDurations[index][i] = new byte[animInfo[index][i][0]];
				frameParts[index][i] = new byte[animInfo[index][i][0]][partCount][];

				for (int j = 0; j < animInfo[index][i][0]; j++) {
					if ((animInfo[index][i][1] & 128) == 0) {
						frameDurations[index][i][j] = rc[pos++];
					} else {
					    // Bit 128 means durations are not stored, so each frame lasts one tick.
					    frameDurations[index][i][j] = 1;
					}
					
					for (int k = 0; k < partCount; k++ ) {
						if ((animInfo[index][i][1] & 64) == 64) {
							frameParts[index][i][j][k] = new byte[4];
							
							for (int l = 0; l < 4; l++) {frameParts[index][i][j][k][l] = rc[pos++];}
						} else {
							frameParts[index][i][j][k] = new byte[3];
							
							for (int l = 0; l < 3; l++ ) {frameParts[index][i][j][k][l] = rc[pos++];}
						}
					}
				}
			}
			
			int partCount = rc[pos++] & 0xFF;
			spriteParts[index] = new byte[partCount][6];
			
			for (int i = 0; i < partCount; i++) {
				for (int j = 0; j < 6; j++) {spriteParts[index][i][j] = rc[pos++];}
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Sets the action and facing and runs one motion step at once, so the new state's animation
	 * and first movement apply without waiting for update.
	 */
	public void setAction(byte kind, byte heading) {
		actionState = kind; facing = heading; facingNext = heading;		
		updatePlayerMotion();
	}
	
	/**
	 * Codes 100 to 119 name a movement with two animations; facing 2 picks the first of each pair
	 * and any other facing the second, e.g. 102 with facing 3 gives 3. Other values are used as
	 * given.
	 */
	public void selectAnimation(int kind) {
		switch (kind) {
			case 100: kind = (facing == 2) ? 26 : 27; break;
			case 101: kind = (facing == 2) ? 30 : 31; break;
			case 102: kind = (facing == 2) ? 2 : 3; break;
			case 103: kind = (facing == 2) ? 36 : 37; break;
			case 104: kind = (facing == 2) ? 0 : 1; break;
			case 105: kind = (facing == 2) ? 16 : 17; break;
			case 106: kind = (facing == 2) ? 18 : 19; break;
			case 107: kind = (facing == 2) ? 20 : 21; break;
			case 108: kind = (facing == 2) ? 22 : 23; break;
			case 109: kind = (facing == 2) ? 24 : 25; break;
			case 110: kind = (facing == 2) ? 14 : 15; break;
			case 111: kind = (facing == 2) ? 40 : 41; break;
			case 112: kind = (facing == 2) ? 38 : 39; break;
			case 113: kind = (facing == 2) ? 44 : 45; break;
			case 114: kind = (facing == 2) ? 8 : 9; break;
			case 115: kind = (facing == 2) ? 6 : 7; break;
			case 116: kind = (facing == 2) ? 32 : 33; break;
			case 117: kind = (facing == 2) ? 34 : 35; break;
			case 118: kind = (facing == 2) ? 42 : 43; break;
			case 119: kind = (facing == 2) ? 4 : 5; break;
		}
		
		// Only a real change restarts the animation, so calling this every update with the same
		// kind keeps it playing.
		if (kind != animState) {animFrame = 0; animTick = 0;}
		animState = kind;
	}
	
	public void setPlayerPos(int x, int y) {
		playerX = x;
		playerY = y;
	}
	
	/**
	 * Turns an input code into an action: empty input is debounced, then the current state may
	 * veto the code or store it as a drift or press, then some codes are remapped before becoming
	 * actionState. It is also called internally with codes such as 1, 5 and 10 to force
	 * transitions.
	 */
	public void handleInput(byte code) {
		boolean result = true;
		
		if (code == 0) {
			// The first empty input in a run sets the counter to 1 and drops it to 0; the next one
			// turns the current move into its stop code (e.g. states 8 and 9 become 11) and resets
			// it to -1. Any real code resets it.
			if (idleCounter == -1) {idleCounter = 1;}
			if (idleCounter == 0) {
				switch (actionState) {
					case 1: case 40: case 41: code = 1; break;
					case 5: case 6: case 7: code = 5; break;
					case 8: case 9: code = 11; break;
					case 20: case 21: case 22: case 23: code = 30; break;
					case 50: case 51: code = 48; break;
					case 52: case 53: code = 54; break;
				}
				idleCounter = -1;
			} else {idleCounter--;}
		} else {idleCounter = -1;}

		// An empty input that was not converted changes nothing.
		if (code == 0) {return;}
		
		// result says whether the code may become the new action; the state rules below veto or
		// redirect it.
		switch (actionState) {
			case 4:
				// During the upward hop only code 20 is accepted.
				result = (code == 20);
				break;
			case 5: case 6: case 7:
			case 8: case 9:	case 11:
				// While carrying, codes 12, 20 to 23, 44, 46, 57, 58 and 61 are refused in these
				// states.
				if (grabbedIndex != -1 && (code == 61 || code == 57
                        || code == 58 || code == 20 || code == 12
                        || code == 44 || code == 46 || (code >= 20 && code <= 23))) {
					result = false;
				}
			    break;
			case 10:
				// Landing (state 10) ignores all input until updatePlayerMotion ends it.
				result = false;
                break;
			case 20: case 21:
				// In states 20 and 21, codes 6, 7, 5 and 10 pass; sideways codes 33/34 become a
				// drift in pendingAction that restarts speed at 1 when its direction changes, and
				// stop code 30 turns that drift into a glide in queuedAction with the current
				// speed.
				if (((actionState == 20) && (code == 7)) || ((actionState == 20) && (code == 6)) || ((actionState == 21) && (code == 6)) || ((actionState == 21) && (code == 7)) || (code == 10) || (code == 5)) {
					facingNext = facing;
					result = true;
					pendingAction = -1;
				} else {
					result = false;
					
					if ((code == 33) || (code == 34)) {
					    if (pendingAction != code) {actionStep = 1; queuedAction = -1; queuedTimer = 0;}
					    pendingAction = code;
					} else if (pendingAction != -1 && code == 30) {
						queuedAction = pendingAction;
						pendingAction = -1;
						queuedTimer = actionStep;
					}
				}
				break;
			case 22: case 23:
				// Same scheme for states 22 and 23 with the axes swapped: codes 8 and 9 pass but
				// become 5, and 31/32 are the vertical drift codes.
				if (((actionState == 22) && (code == 9)) || ((actionState == 22) && (code == 8)) || ((actionState == 23) && (code == 8)) || ((actionState == 23) && (code == 9)) || (code == 10) || (code == 5)) {
					if ((code == 8) || (code == 9)) {code = 5;}
					result = true;
					pendingAction = -1;
				} else {
					result = false;
					
					if ((code == 31) || (code == 32)) {
					    if (pendingAction != code) {actionStep = 1; queuedAction = -1; queuedTimer = 0;}
					    pendingAction = code;
					} else if (pendingAction != -1 && code == 30) {
						queuedAction = pendingAction;
						pendingAction = -1;
						queuedTimer = actionStep;
					}
				}
				break;
			case 40:
				// If the facing disagrees with walk state 40 or 41, as setAction can leave it, the
				// player is turned to match and stands in state 1, and the code is dropped.
				if (facing == 3) {
					facing = 2;
					actionState = 1;
					result = false;
				}
				break;
			case 41:
				if (facing == 2) {
					facing = 3;
					actionState = 1;
					result = false;
				}
				break;
			case 48:
				// In state 48, 49 is kept as a single press for updateObjects, and codes 50 to 53
				// only start moving once the carried object is held.
				if (code == 49) {result = false; pendingAction = 49;}
				else if (code >= 50 && code <= 53) {
					if (grabbedIndex == -1 || !holding) {result = false;}
					else {result = true;}
				}
				break;
			case 55:
				// State 55 likewise records 49 for the rescue logic in updateObjects.
				if (code == 49) {result = false; pendingAction = 49;}
				break;
		}
		
		// In mode 4 beyond x 770 the code is replaced by 22.
		if (levelMode == 4) {if (playerX > 770) {code = 22;}}
		
		if (result) {
			switch (code) {
                case 20:
					// From standing, code 20 first enters the transition state 59; when its
					// animation ends, onAnimationEnd sends 20 again, which state 59 lets through
					// unchanged. Codes 21, 22 and 23 work the same way through 61, 57 and 58.
					if ((actionState == 1) || (actionState == 2) || (actionState == 47)) {code = 59;}
					break;
				case 21: 
				    if ((actionState == 5) || (actionState == 8) || (actionState == 9) || (actionState == 11) || (actionState == 6) || (actionState == 7) || (actionState == 1)) {code = 61;}
					break;
				case 22:  if ((actionState == 5) || (actionState == 8) || (actionState == 11)) {code = 57;} break;
				case 23:  if ((actionState == 5) || (actionState == 9) || (actionState == 11)) {code = 58;} break;
				case 12: case 42:
					// With no enemy, bomb or hazard touched, interact codes 12 and 42 go by
					// priority: switch, then trigger, then touchingBoss (code 12 only), then door;
					// if none applies the code becomes the action. Touching one of those three
					// grabs nearbyIndex instead.
					if (!touchingEnemy && !touchingBomb && !touchingHazard) {
						if (touchingSwitch) {
	                        SuperMIDlet.game.clearKeys();
							actionState = 1;
							setObjectState(nearbyIndex, (byte) 4);
							// The switch and each object in its link list end with state 4.
							for (int i = 0; i < linkTable[levelIndex][nearbyIndex].length; i++) {setObjectState(linkTable[levelIndex][nearbyIndex][i], (byte) 4);}
	                        return;
						}
						if (triggerIndex != -1 && !triggerActive) {
							// Code 42 leaves the player standing; code 12 leaves them in state 5.
							actionState = (code == 42) ? (byte) 1 : (byte) 5;
							activateTrigger();
	                        return;
						}
						if (touchingBoss && (code == 12)) {
							actionState = 48;
							fastScroll = true; scrollTimer = 0;
	                        return;
						}
						if (touchingDoor) {setObjectState(nearbyIndex, (byte) 3); return;}
						break;
					}
					grabObject(nearbyIndex);
					// Enemies and bombs are held 14 px above the player and start the upward hop;
					// a hazard is grabbed without changing the action.
					if (touchingEnemy) {grabOffset = 14; grabType = 5; actionState = 4; objState[grabbedIndex][5] = 0;}
					else if (touchingBomb) {grabOffset = 14; grabType = 7; actionState = 4;}
					return;
			}

			if (code != actionState) {
				// Leaving a move state keeps its speed as a glide and restarts the ramp from 1.
				if (((actionState >= 6) && (actionState <= 9)) || ((actionState >= 50) && (actionState <= 53))) {queuedAction = actionState; queuedTimer = actionStep; actionStep = 1;}
				
				actionTimer = 0;
				actionState = (byte) code;
				animTick = 0;
				animFrame = 0;
			}
		}
	}
	
	/**
	 * Makes object i the carried one, switches it to its state 2 animation pair (bytes 18 and 19)
	 * from frame 0 and clears pending keys; callers set grabType and grabOffset afterwards.
	 */
	private void grabObject(int i) {
		SuperMIDlet.game.clearKeys();
		grabbedIndex = i;
		holding = false;
		objState[grabbedIndex][9] = levelObjects[levelIndex][grabbedIndex][18] & 0xFF;
		objState[grabbedIndex][10] = levelObjects[levelIndex][grabbedIndex][19] & 0xFF;
		objState[grabbedIndex][6] = 0;
		objState[grabbedIndex][7] = 0;
	}
	
	/**
	 * One simulation step for the player: adjusts speed, applies the action's movement and
	 * animation, then the drift and the glide, and counts actionTimer. Screen y grows downwards,
	 * so subtracting from playerY moves up.
	 */
	private void updatePlayerMotion() {
		// Speed grows by one per update while moving or drifting, from 1 up to 8, or 3 while
		// scrolling; otherwise it decays back to 1, so a move reaches full speed after seven
		// updates.
		if (((actionState >= 6) && (actionState <= 9)) || ((actionState >= 50) && (actionState <= 53)) || ((pendingAction >= 31) && (pendingAction <= 34))) {
		    int maxStep = 8;
		    if (scrolling) {maxStep = 3;}
		    
			if (actionStep < maxStep) {actionStep++;}
			else {actionStep = maxStep;}
		} else {
		    if (actionStep > 1) {actionStep--;}
		}
		
		switch (actionState) {
			case 1:
				selectAnimation(102);
				// After 30 updates standing the player switches to state 2.
				if (actionTimer > 30) {actionState = 2;}
				break;
			case 2: selectAnimation(114); break;
			case 4:
				facingNext = -1;
				selectAnimation(100);
				// The hop lifts the player 3, 3, 1 and 1 px on timer values 0 to 3, 8 px in all,
				// then enters state 5.
				if (actionTimer < 2) {playerY -= 3;}
				else if (actionTimer < 4) {playerY--;}
				else if (actionTimer >= 4) {actionState = 5;}
				break;
			case 5: selectAnimation(100); break;
			case 6:
				selectAnimation(117);
				facingNext = 0;
				playerY -= actionStep;
				break;
			case 7:
				selectAnimation(116);
				facingNext = 1;
				playerY += actionStep;
				break;
			case 8:
				facing = 2;	facingNext = 2;
				selectAnimation(28);
				playerX -= actionStep;
				break;
			case 9:
				facing = 3;	facingNext = 3;
				selectAnimation(29);
				playerX += actionStep;
				break;
			case 10:
				facingNext = -1;
				selectAnimation(100);
				// Landing drops 3, 3 and 1 px, then stands the player and puts any carried object
				// down relative to the feet: type 1 four pixels up, type 5 one up, others four
				// down, before releaseGrab decides its outcome.
				if (actionTimer < 2) {playerY += 3;}
				else if (actionTimer < 3) {playerY++;}
				else if (actionTimer >= 3) {
					actionState = 1;
					if (grabbedIndex != -1) {
						objState[grabbedIndex][0] = playerX;
						if (grabType == 1) {objState[grabbedIndex][1] = playerY - 4;}
						else if (grabType == 5) {objState[grabbedIndex][1] = playerY - 1;}
						else {objState[grabbedIndex][1] = playerY + 4;}
						releaseGrab();
					}
				}
				// A carried type 1 object is drawn 8 px lower on each landing update.
				if ((grabbedIndex != -1) && (grabType == 1)) {grabOffset -= 8;}
                break;
            case 11: selectAnimation(101); break;
			case 12: selectAnimation(103); break;
			case 20:
				facingNext = 0;
				selectAnimation(12);
				// The fast moves cover 12 px per update, or 7 while scrolling.
				if (scrolling) {playerY -= 7;}
				else {playerY -= 12;}
				break;
			case 21:
				facingNext = 1;
				selectAnimation(13);
				if (scrolling) {playerY += 7;}
				else {playerY += 12;}
				break;
			case 22:
				facing = 2;	facingNext = 2;
				selectAnimation(10);
				if (scrolling) {playerX -= 7;}
				else {playerX -= 12;}
				break;
			case 23:
				facing = 3;	facingNext = 3;
				selectAnimation(11);
				if (scrolling) {playerX += 7;}
				else {playerX += 12;}
				break;
			case 40: facing = 2; facingNext = 2; selectAnimation(104); playerX -= 5; break;
			case 41: facing = 3; facingNext = 3; selectAnimation(104); playerX += 5; break;
			case 42: selectAnimation(105); break;
			case 43: selectAnimation(106); break;
			case 44: selectAnimation(107); break;
			case 45: selectAnimation(108); break;
			case 46: selectAnimation(109); break;
			case 47:
				selectAnimation(110);
				// State 47 returns to standing after 10 updates.
				if (actionTimer > 10) {actionState = 1;}
				break;
			case 48:
				// In state 48 with nothing carried and touchingBoss set, the animation is held
				// near its end by jumping to frame count minus 2, and the player is pinned 22 px
				// below nearbyIndex, which is the one set by the previous scanInteractions.
				if (grabbedIndex == -1) {
				    if (touchingBoss) {
					    if (animFrame == 0 || animFrame == animInfo[0][animState][0]) {
							animFrame = (byte) (animInfo[0][animState][0] - 2);
						}
				        playerY = objState[nearbyIndex][1] + 22;
					}
				} else if ((objState[grabbedIndex][3] == 2) && !holding) {
					if (facing == 2) {playerX = objState[grabbedIndex][0] + 5;}
					else {playerX = objState[grabbedIndex][0] - 5;}
					playerY = objState[grabbedIndex][1] + 60;
				}
				selectAnimation(111);
				break;
			case 50:
				selectAnimation(111);
				playerY -= actionStep;
				break;
			case 51:
				selectAnimation(118);
				playerY += actionStep;
				break;
			case 52:
				facing = 2; facingNext = 2;
				selectAnimation(112);
				playerX -= actionStep;
				break;
			case 53:
				facing = 3; facingNext = 3;
				selectAnimation(112);
				playerX += actionStep;
				break;
			case 54:
				selectAnimation(113);
				// State 54 returns to 48 after 5 updates.
				if (actionTimer > 5) {actionState = 48;}
				break;
			case 55:
				// During a rescue the player is kept 65 px from the object on the side opposite
				// the facing while that object moves.
				if ((nearbyIndex != -1) && (objState[nearbyIndex][3] == 2) && !rescued) {
					if (facing == 2) {playerX = objState[nearbyIndex][0] + 57 + 8;}
					else {playerX = objState[nearbyIndex][0] - 57 - 8;}
				}
				selectAnimation(115);
				break;
			case 56:
				selectAnimation(119);
				break;
			case 57: selectAnimation(46); break;
			case 58: selectAnimation(47); break;
			case 59: selectAnimation(48); break;
			case 61: selectAnimation(49); break;
		}
		
		// The drift adds movement at the current speed on top of the action's own.
		switch (pendingAction) {
			case 31: playerY -= actionStep; break;
			case 32: playerY += actionStep; break;
			case 33: playerX -= actionStep; break;
			case 34: playerX += actionStep;	break;
		}
		
		if (queuedAction != -1) {
			// The glide loses 2 px per update before being applied and ends once below 1; from 8
			// it moves 6, 4 and 2 px, then stops.
			if (queuedTimer > 0) {queuedTimer -= 2;}
			if (queuedTimer < 1) {queuedAction = -1;}
			
			switch (queuedAction) {
				case 6: case 50: playerY -= queuedTimer; break;
				case 7: case 51: playerY += queuedTimer; break;
				case 8: case 52: playerX -= queuedTimer; break;
				case 9: case 53: playerX += queuedTimer; break;
				case 31: playerY -= queuedTimer; break;
		        case 32: playerY += queuedTimer; break;
		        case 33: playerX -= queuedTimer; break;
		        case 34: playerX += queuedTimer; break;
			}
		}
		
		actionTimer++;
	}
	
	/**
	 * Corrects the player's new position: handles entering and leaving the level line or a lift,
	 * carried-object drop-offs, landing on platforms and stepping off ledges, then sweeps a box
	 * from the previous to the current position through collisionBoxes and clamps to the world
	 * edges. It relies on lastPlayerX and lastPlayerY saved by update.
	 */
	public void resolveCollisions() {
		int[] items = new int[]{-1, -1};
		
		int bx1 = 0, bx2 = 0;
		int by1 = 0, by2 = 0;
		int cx = 0, cy = 0;
		
		// Half-width of the player box, its height above the feet and a vertical shift, widened
		// for the fast states.
		int range = 4;
		int height = 30;
		int offset = 0;		
		
		switch (actionState) {
			case 20: case 21:
				range = 7;
				height = 35;
				break;
			case 22: case 23:
				range = 17;
				height = 12;
				offset = 10;
				break;
			case 48: offset = -5; break;
		}
		
		boolean easyScroll = false;
		
		// && binds tighter than ||, so being in a lift is enough on its own; otherwise the
		// player's middle (feet minus half the height) must be below an active level line.
		if ((playerY - (height >> 1) > worldHeight - cameraBottomOffset) && (cameraBottomOffset > 0) || (liftIndex != -1)) {easyScroll = true;}
		
		if (easyScroll) {
			if (!scrolling) {
				// On entering, a sheet 8 effect marks the lift top or the line, and speed and
				// glide drop to a quarter, so 8 becomes 2.
				if (liftIndex != -1) {spawnEffect(8, 0, playerX, objState[liftIndex][1] + objState[liftIndex][8] + 2);}
				else {spawnEffect(8, 0, playerX, worldHeight - cameraBottomOffset + 2);}
				actionStep >>= 2;
				queuedTimer >>= 2;
			}
			scrolling = true;
		} else if (scrolling) {
			// On leaving, the exit effect goes to the last lift, which is then forgotten, or to
			// the line.
			if (liftQueue != -1) {spawnEffect(8, 0, playerX, objState[liftQueue][1] + objState[liftQueue][8] + 2);	liftQueue = -1;}
			else {spawnEffect(8, 0, playerX, worldHeight - cameraBottomOffset + 2);}
			scrolling = false;
		} else {scrolling = false;}
		
		if (grabbedIndex != -1) {
			if (levelMode == 2) {
				// In mode 2, carrying something past x 688 within 15 px of the line puts it down
				// on the line with state 4 and moves the player back to the previous position.
				if (playerX > 688 && Math.abs(playerY - (worldHeight - cameraBottomOffset)) < 15) {
					objState[grabbedIndex][0] = playerX; objState[grabbedIndex][1] = worldHeight - cameraBottomOffset;
					setObjectState(grabbedIndex, (byte) 4); grabbedIndex = -1;
					playerX = lastPlayerX; playerY = lastPlayerY;
				}
				
				// Touching an active type 2 object while carrying costs 7 from the current stat,
				// once per carried object as marked by its [11].
				if (findNearbyEnemy(playerX, playerY) != -1 && objState[grabbedIndex][11] == 0) {
					objState[grabbedIndex][11] = 1;
					int value = -7;
					
					Game.statValues[Game.currentStat] += value;
					String s = String.valueOf(value);
					SuperMIDlet.game.addPopup(s, "", playerX - cameraX, playerY - cameraY);
				}
			} else {
				// Outside mode 2 a carried type 7 object above y 300 bursts and ends with state 4.
				if (grabType == 7 && playerY < 300) {
					spawnEffectBurst(playerX, playerY - grabOffset, true);
					setObjectState(grabbedIndex, (byte) 4);
				}
			}
		}
		
		if (levelMode == 2 && !Game.movementLocked) {
			// In mode 2 a descent onto the line past x 673 is undone and the player is sent to
			// state 5, unless pickups are off or movement is locked.
			if (playerY > lastPlayerY && pickupAllowed) {
				if (playerX > 673 && Math.abs(playerY - (worldHeight - cameraBottomOffset)) < 15) {
					playerX = lastPlayerX; playerY = lastPlayerY;
					handleInput((byte) 5);
				}
			}
		}
		
		// && binds tighter than ||: empty-handed states 5 to 9, or state 22 in mode 4, look for a
		// platform; only the second case can be carrying, so only it can drop a type 1 object
		// there.
		if (((actionState >= 6 && actionState <= 9) || actionState == 5) && grabbedIndex == -1 || (actionState == 22 && levelMode == 4)) {
		    int feetOffset = 0;
		    if (actionState == 22) {feetOffset = -5;}
		    
		    int item = findPlatformBelow(playerX, playerY + feetOffset, (levelMode == 4));
			if (item != -1) {
				// The feet go 8 px above the platform top, motion stops and code 10 starts the
				// landing.
				playerY = platformBoxes[levelMode][item][1] - 8;
				actionStep = 0;
				queuedTimer = 0;

				if (grabbedIndex != -1 && (grabType == 1) && !holding) {
					setObjectState(grabbedIndex, (byte) 3);
					objState[grabbedIndex][1] = platformBoxes[levelMode][item][1] - 1;
					grabbedIndex = -1; Game.shakeCount = 5;
				}
				
				handleInput((byte) 10);
			}
		}
		
		// Standing or walking looks for a collision box around the body, shifted 8 px toward the
		// walk, and a platform under the feet; with neither the player is switched to state 5.
		if (actionState == 1 || actionState == 40 || actionState == 41) {
			int scan = 0, mx = 0;
			if (actionState == 40) {mx = -8;}
			if (actionState == 41) {mx = 8;}
			
			items = findCollisionBoxes(playerX - 4 + mx, playerY - 30, playerX + 4 + mx, playerY + 5);				
			
			if (linkedObjects != null) {
				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < linkedObjects.length; j++) {
						// Boxes listed in linkedObjects do not count as support.
						if (linkedObjects[j] == items[i] && linkedObjects[j] != -1) {items[i] = -1;}
					}
				}
			}
			
			// scan stays 0 when a box was found, so only the case of no box and no platform
			// reaches code 5.
			if (items[0] == -1 && items[1] == -1) {scan = findPlatformBelow(playerX, playerY, false);}
			if (scan == -1) {handleInput((byte) 5);}
		}
		
		// The sweep spans the previous and current positions widened by range, e.g. moving from x
		// 100 to 112 with range 4 gives 96 to 116; vertically it reaches from the feet minus
		// offset up by height.
		if (playerX <= lastPlayerX) {bx1 = playerX - range; bx2 = lastPlayerX + range;}
		else if (playerX > lastPlayerX) {bx1 = lastPlayerX - range; bx2 = playerX + range;}
		if (playerY <= lastPlayerY) {by1 = playerY - offset - height; by2 = lastPlayerY - offset;}
		else if (playerY > lastPlayerY) {by1 = lastPlayerY - offset - height; by2 = playerY - offset;}
		
		// Up to two boxes are handled, each by the first rule that matches the movement.
		items = findCollisionBoxes(bx1, by1 - 1, bx2, by2 - 1);
		
		for (int i = 0; i < 2; i++) {
			if (items[i] != -1) {
				if (linkedObjects != null) {
					for (int j = 0; j < linkedObjects.length; j++) {
						// A hit on a linked box ends the whole method here, also skipping the
						// world-edge clamp below.
						if (linkedObjects[j] == items[i]) {return;}
					}
				}
				
				// Falling onto a box top puts the feet 1 px above it; if a side edge is within 15
				// px the player slides off that side instead, otherwise motion stops, a carried
				// type 1 object is dropped on the box and landing starts.
				if (playerY > lastPlayerY && collisionBoxes[levelMode][items[i]][1] >= lastPlayerY && actionState != 22 && actionState != 23) {
					playerY = collisionBoxes[levelMode][items[i]][1] - 1;
					cx = Math.abs(bx1 - collisionBoxes[levelMode][items[i]][2]);
					cy = Math.abs(bx2 - collisionBoxes[levelMode][items[i]][0]);
					if (cx < 15) {playerX += cx + 1;}
					else if (cy < 15) {playerX -= cy + 1;}
					else {
						actionStep = 0;
						queuedTimer = 0;
						
						if (grabbedIndex != -1 && (grabType == 1) && !holding) {
							setObjectState(grabbedIndex, (byte) 3);
							objState[grabbedIndex][1] = collisionBoxes[levelMode][items[i]][1] - 1;
							grabbedIndex = -1; Game.shakeCount = 5;
						}
						
						handleInput((byte) 10);
					}
				} else if (playerX < lastPlayerX && collisionBoxes[levelMode][items[i]][2] < lastPlayerX) {
					// Moving left into a box places the player range + 1 px right of it; unless
					// walking, a box bottom or top within 15 px nudges the player vertically past
					// it, and otherwise state 22 stops with code 5.
					playerX = collisionBoxes[levelMode][items[i]][2] + range + 1;
					if (actionState != 40) {
						cx = Math.abs(by1 - collisionBoxes[levelMode][items[i]][3]);
						cy = Math.abs(by2 - collisionBoxes[levelMode][items[i]][1]);
						if (cx < 15) {playerY += cx + 1;}
						else if (cy < 15) {playerY -= cy + 1;}
						else if (actionState == 22) {handleInput((byte) 5);}
					}
				} else if (playerX > lastPlayerX &&	collisionBoxes[levelMode][items[i]][0] > lastPlayerX) {
					// Mirror of the rule above for moving right, stopping state 23.
					playerX = collisionBoxes[levelMode][items[i]][0] - range - 1;
					if (actionState != 41) {
						cx = Math.abs(by1 - collisionBoxes[levelMode][items[i]][3]);
						cy = Math.abs(by2 - collisionBoxes[levelMode][items[i]][1]);
						if (cx < 15) {playerY += cx + 1;}
						else if (cy < 15) {playerY -= cy + 1;}
						else if (actionState == 23) {handleInput((byte) 5);}
					}
				} else if (playerY < lastPlayerY && collisionBoxes[levelMode][items[i]][3] < lastPlayerY) {
					// Moving up into a box bottom places the player's top 1 px below it, with the
					// same 15 px side slide, and otherwise stops state 20.
					playerY = collisionBoxes[levelMode][items[i]][3] + offset + height + 1;
					cx = Math.abs(bx1 - collisionBoxes[levelMode][items[i]][2]);
					cy = Math.abs(bx2 - collisionBoxes[levelMode][items[i]][0]);
					if (cx < 15) {playerX += cx + 1;}
					else if (cy < 15) {playerX -= cy + 1;}
					else if (actionState == 20) {handleInput((byte) 5);}
				} else if (playerY > lastPlayerY && collisionBoxes[levelMode][items[i]][1] > lastPlayerY - offset) {
					// Moving down into a box whose top is below the shifted feet places the feet
					// by offset against that top, with the same side slide, and otherwise stops
					// state 21.
					playerY = collisionBoxes[levelMode][items[i]][1] + offset - 1;
					cx = Math.abs(bx1 - collisionBoxes[levelMode][items[i]][2]);
					cy = Math.abs(bx2 - collisionBoxes[levelMode][items[i]][0]);
					if (cx < 15) {playerX += cx + 1;}
					else if (cy < 15) {playerX -= cy + 1;}
					else if (actionState == 21) {handleInput((byte) 5);}
				} else {playerY += pushOffset; if (actionState == 21) {handleInput((byte) 10);}}
			}
		}
		
		// Only the first violated edge is corrected per call: top limit 30, side margins 8, bottom
		// at worldHeight; a fast move into that edge stops with code 5.
		if (playerY < 30) {
			actionStep = 0; queuedTimer = 0;
			playerY = 30;
			if (actionState == 20) {handleInput((byte) 5);}
		} else if (playerX < 8) {
			actionStep = 0;	queuedTimer = 0;
			playerX = 8;
			if (actionState == 22) {handleInput((byte) 5);}
		} else if (playerX > worldWidth - 8) {
			actionStep = 0;	queuedTimer = 0;
			playerX = worldWidth - 8;
			if (actionState == 23) {handleInput((byte) 5);}
		} else if (playerY > worldHeight) {
			actionStep = 0;	queuedTimer = 0;
			playerY = worldHeight;
			if (actionState == 21) {handleInput((byte) 5);}
		}
	}
	
	/**
	 * One game update. The previous position is saved first so resolveCollisions can sweep from
	 * it. Animation, objects and player motion run unless doLogic is set without doAction; each
	 * stage has its own try, so an exception skips only that stage. Scrolling pauses in combat,
	 * and the attack helper for the action state runs before collisions.
	 */
	public void update(boolean doLogic, boolean doAction, boolean doCamera) {
		lastPlayerX = playerX;
		lastPlayerY = playerY;
		
		if (!doLogic || doAction) {
		    try {animateFrame();} catch (Exception e) {}
            try {updateObjects();} catch (Exception e) {}
            try {updatePlayerMotion();} catch (Exception e) {}
		}
		
		try {scanInteractions();} catch (Exception e) {}
		
		if (!inCombat) {tickScroll();}
		// doCamera reaches clampPlayerX as its doAction parameter.
		clampPlayerX(doLogic, doCamera);
		driftStars();
		
		if (actionState == 46 || actionState == 45) {updateGrappleTarget();}
		else if (actionState == 44 || actionState == 43) {shootNearbyTarget();}
		else if (actionState == 12 || actionState == 42) {attackNearby();}
        
        try {resolveCollisions();} catch (Exception e) {}
	}
    
	/**
	 * Draws the level line region: the overlay tile from the line's screen row to the bottom,
	 * jittered one pixel left on alternate pairs of frames, a marker at x 673 in mode 2, animation
	 * 6 of sheet 8 every 39 px along the line, and the meter. Anchor 20 is Graphics.TOP | LEFT.
	 */
	public void drawBackground(Graphics g) {
		if (cameraBottomOffset > 0 && overlayImages[1] != null) {
			try {
				int off = 0;
				int w = overlayImages[1].getWidth();
				int h = overlayImages[1].getHeight();
				int y = worldHeight - cameraBottomOffset - cameraY;
                
				if ((Game.frameCounter & 2) == 2) {off = -1;}
				
				if (cameraBottomOffset > 0 && y < viewHeight) {
					int d = 0;
					// Tiling starts at the top of the screen when the line is above it.
					if (y < 0) {d = 0;} else {d = y;}
					SuperMIDlet.game.resetClip(g);
					
					for (int u = 0; u < viewWidth; u += w) {
						for (int v = d; v < viewHeight; v += h) {g.drawImage(overlayImages[1], u + off, v, 20);}
					}
				}
				
				if (levelMode == 2 && pickupAllowed && cameraX + viewWidth > 673 && !inCombat) {
				    // (globalTick % 8) >> 2 gives 0 for four ticks, then 1 for four, a one-pixel
				    // bob.
				    drawObjectFrame(g, 1, 3, 673 - cameraX, y + ((globalTick % 8) >> 2));
				}
                
                int spacing = 39;
                
				if (y > 0 && y < viewHeight) {
					for (int x = 0; x < viewWidth; x += spacing) {drawSpriteFrame(g, 8, 6, x, y - 2, globalTick % 3);}
				}
				
				if (levelMode == 2 && touchingBoss && !inCombat && actionState == 48) {drawMeter(g, 5, viewHeight >> 1);}
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Fills a world-space rectangle with the overlay tile, clipped to both the rectangle and the
	 * view; drawObjects uses it for the inside of lifts. Tiles start at the clipped corner, not on
	 * a world grid.
	 */
	public void drawBackgroundRegion(Graphics g, int left, int top, int right, int bottom) {
		try {
            if (overlayImages[1] == null) {return;}
            int w = overlayImages[1].getWidth();
            int h = overlayImages[1].getHeight();
            int off = 0;
            
            // Rectangles wholly outside the view draw nothing.
            if (right >= cameraX && bottom >= cameraY && left <= cameraX + viewWidth && top <= cameraY + viewHeight) {
                int x = left;
                int y = top;
                int u = right;
                int v = bottom;
                
                if (x < cameraX) {x = cameraX;}
                if (y < cameraY) {y = cameraY;}
                if (u > cameraX + viewWidth) {u = cameraX + viewWidth;}
                if (v > cameraY + viewHeight) {v = cameraY + viewHeight;}
                
                if ((Game.frameCounter & 2) == 2) {off = -1;}
                
                SuperMIDlet.game.resetClip(g);
                SuperMIDlet.game.setClipRect(g, x - cameraX, y - cameraY, u - x, v - y);
                
                for (int z = x; z < u; z += w) {
                    for (int h2 = y; h2 < v; h2 += h) {
                        g.drawImage(overlayImages[1], z + off - cameraX, h2 - cameraY, 20);
                    }
                }
            }
        } catch (Exception e) {}
	}
    
    /**
     * Drawn only in mode 4 unless forced; each star is culled by half of bytes 2 and 3 of its
     * Game.objectSets entry.
     */
    public void drawStars(Graphics g, boolean force) {
        if (levelMode != 4 && !force) {return;}
        
        try {
            for (int i = 0; i < 8; i++) {
                int x = starPositions[i][0];
                int y = starPositions[i][1];
                int w = Game.objectSets[8][starPositions[i][2]][0] & 255;
                int h = Game.objectSets[8][starPositions[i][2]][1] & 255;
                int d = Game.objectSets[8][starPositions[i][2]][2] & 255;
                int f = Game.objectSets[8][starPositions[i][2]][3] & 255;
                int u = d >> 1;
                int v = f >> 1;
                
                if (x + u >= cameraX && x - u <= cameraX + viewWidth && y + v >= cameraY && y - v <= cameraY + viewHeight) {
                    int screenX = x - cameraX;
                    int screenY = y - cameraY;
                    drawSpriteFrame(g, 8, starPositions[i][2], screenX, screenY, 0);
                }
            }
        } catch (Exception e) {}
    }
	
	/**
	 * Draws the objects in index order with the player inserted by depth, skipping the carried
	 * object; it also advances object animations, so they run at the draw rate and can remove
	 * objects (state 5) from here. With no set loaded only the player is drawn.
	 */
	public void drawObjects(Graphics g) {
		int matchIndex = -1;
		if (levelIndex < levelObjects.length && levelIndex != -1 && objState != null) {
		    for (int i = 0; i < levelObjects[levelIndex].length; i++) {
		        // The last object that lies behind the player in the current action decides
		        // where the player is drawn in the draw order.
		        if (isBehindPlayer(levelObjects[levelIndex][i][0], actionState, objState[i][3])) {matchIndex = i;}
			}
		
			try {
				// No object counts as behind, so the player goes first.
				if (matchIndex == -1) {drawPlayer(g);}
				
				for (int i = 0; i < levelObjects[levelIndex].length; i++) {
					final int type = levelObjects[levelIndex][i][0] & 0xFF;
					
					// Waiting (0) and removed (5) objects are skipped, except lifts, which always
					// draw their region.
					if (objState[i][3] != 5 && objState[i][3] != 0 || (levelObjects[levelIndex][i][0] & 0xFF) == 19) {
						int slot = objState[i][9];
						int anim = objState[i][10];
						int frame = objState[i][6];
						int ox = 0, oy = 0;
						
						// Bytes 2 and 3 of the object's Game.objectSets entry give the half-size
						// used for culling; lifts use their corner distance instead.
						if (slot != 0) {ox = Game.objectSets[slot][anim][2] & 255; oy = Game.objectSets[slot][anim][3] & 255;}
						// Type 12, and type 11 after its bounce ([11] == 1), hold on their last
						// frame; a type 11 in state 2 or later that has not bounced stays on its
						// frame.
						if (type == 19) {ox = (objState[i][4] - objState[i][0]); oy = (objState[i][5] - objState[i][1]);}
						else if (type == 12) {advanceAnimClamped(i);}
						else if ((type == 11) && objState[i][3] > 1) { if (objState[i][11] == 1) {advanceAnimClamped(i);}}
						else {
							objState[i][7]++;
							// The frame advances on reaching its duration, and its tick count
							// starts again.
							if (objState[i][7] >= frameDurations[objState[i][9]][objState[i][10]][objState[i][6]]) {objState[i][6]++; objState[i][7] = 0;}
							
							if (objState[i][6] >= animInfo[objState[i][9]][objState[i][10]][0]) {
								// A finished animation in state 4 or 3 removes the object unless
								// flag 4 or 3 respectively keeps it looping.
								if ((objState[i][3] == 4 && !objFlags[i][4]) || (objState[i][3] == 3 && !objFlags[i][3])) {setObjectState(i, (byte) 5);}
								objState[i][6] = 0;
							}
						}
						
						int px = objState[i][0], py = objState[i][1];
						// Culled against the view by half-size; the carried object is drawn by
						// drawPlayerAtScreen instead.
						if ((px + ox >= cameraX) && (px - ox <= cameraX + viewWidth) && (py + oy >= cameraY) && (py - oy <= cameraY + viewHeight) && (i != grabbedIndex)) {
							boolean hide = false;
							// Types 3, 6, 23 and 19 never draw their sprite here, type 7 only on
							// screen 18, and shown objects in state 1 need flag 6.
							if ((type == 3) || (type == 6) || (type == 23) || (type == 19)) {hide = true;}
							else if (type == 7) {
								if (Game.screenId != 18) {hide = true;}
							}
							
							int bump = 0;
							// A type 5 that ended with state 4 in mode 2 bobs by one pixel every
							// four ticks.
							if (type == 5) {if (objState[i][3] == 4 && levelMode == 2) {bump = (globalTick % 8) >> 2;}}
							if ((!hide) && ((objState[i][3] != 1) ||	objFlags[i][6])) {drawSpriteFrame(g, slot, anim, px - cameraX, py - cameraY + bump, frame);}
						}
						
						if (type == 10 && !rescued && actionState == 55) {
							drawObjectFrame(g, 1, 19, px - 44 - cameraX, py + 27 - cameraY);
							drawObjectFrame(g, 1, 22, px - 26 - cameraX, py + 27 - cameraY);
							drawObjectFrame(g, 4, 10, playerX - 7 - cameraX, playerY - cameraY);
						}
					}
					
					// The player is drawn right after the object that decided its depth, so over
					// it.
					if (i == matchIndex) {drawPlayer(g);}
					if ((levelObjects[levelIndex][i][0] & 0xFF) == 19) {
						// Lifts repaint the overlay tile inside their rectangle from the current
						// offset down, after their own sprite.
						drawBackgroundRegion(g, objState[i][0], objState[i][1] + objState[i][8], objState[i][4], objState[i][5]);
					}
				}
			} catch (Exception e) {}
		} else {
		    drawPlayer(g);
		}
	}
	
	/**
	 * Draws markers and prompts over the scene: an edge marker for each live object flagged for
	 * one, prompts for what the player can interact with, carry icons and recent-hit health bars.
	 * A marked object equal to Game.itemIndex also clears it and calls setState(5, 13).
	 */
	public void drawObjectMarkers(Graphics g) {
		if (levelIndex < levelObjects.length && levelIndex != -1) {
		    // markerCounts counts markers per screen corner this frame so drawOffscreenMarker can
		    // stack them.
		    for (int i = 0; i < 8; i++) {markerCounts[i] = 0;}
		    
			try {
				if (objState != null) {
					for (int i = 0; i < levelObjects[levelIndex].length; i++) {
						final int type = levelObjects[levelIndex][i][0] & 0xFF;
						
						if (objState[i][3] == 5 || objState[i][3] == 0) {continue;}
						
						// Markers go to live objects (state 1 or 2) with flag 5, not carried and
						// not type 4, that are moving, lack wait flag 0, or are type 8 or type 5
						// in modes 3 and 0.
						if (objFlags[i][5] && (i != grabbedIndex) && ((objState[i][3] == 1) || (objState[i][3] == 2))
								&& (!objFlags[i][0] || (objState[i][3] != 1) || ((type == 5) && ((levelMode == 3) || (levelMode == 0))) || (type == 8))
								&& (type != 4)) {
							if (Game.itemIndex == i) {
								Game.itemIndex = -1;
								SuperMIDlet.game.setState(5, 13);
							}
							
							if (type == 10) {
								// Type 10 markers point 57 px left of the object, matching its
								// popup offset in setObjectState.
								drawOffscreenMarker(g, objState[i][0] - 57, objState[i][1], objState[i][2], i);
							} else if (type == 13) {
								if (actionState != 48) {
									int ox = objState[i][0] - cameraX;
									int oy = objState[i][1] - cameraY;
									// Type 13 gets arrows 30 px either side, bobbing one pixel per
									// frame; only when neither lands on screen does it get an edge
									// marker.
									if (!drawEdgeArrows(g, ox, oy + ((Game.frameCounter & 1) == 1 ? 1 : -1))) {drawOffscreenMarker(g, objState[i][0], objState[i][1], objState[i][2], i);}
								}
							} else {
								drawOffscreenMarker(g, objState[i][0], objState[i][1], objState[i][2], i);
							}
						} else if ((type == 1) && (!holding) && (objState[i][3] < 3)) {drawTarget(g, objState[i][0] - cameraX + (facing == 3 ? 8 : -8), objState[i][1] - cameraY + 25, true);}
						
						if ((type == 10) && (!rescued) && (actionState == 55)) {drawTarget(g, playerX - cameraX, playerY - 30 - cameraY, true);}
						else if ((type == 13) && (touchingBoss) && (!inCombat) && (actionState == 48)) {drawTarget(g, playerX - cameraX + (facing == 3 ? 10 : -10), playerY - 30 - cameraY, true);}
						else if (!touchingSwitch && (!touchingEnemy && !touchingHazard || grabbedIndex != -1) && (!touchingBoss || actionState >= 40) || nearbyIndex != i || objState[i][3] >= 3) {
							// Likewise the prompt 10 px above the object shows when it is the
							// nearby unfinished door or bomb and nothing is carried; otherwise an
							// unused trigger shows its prompt once its first linked object's [9]
							// is 1.
							if (!touchingDoor && !touchingBomb || nearbyIndex != i || objState[i][3] >= 3 || grabbedIndex != -1) {
								if (triggerIndex != -1 && !triggerActive && i == triggerIndex && grabbedIndex == -1 && objState[linkTable[levelIndex][i][0]][9] == 1) {drawTarget(g, objState[i][0] - cameraX, objState[i][1] - cameraY, false);}
							} else {drawTarget(g, objState[i][0] - cameraX, objState[i][1] - cameraY - 10, false);}
						} else {drawTarget(g, (playerX - cameraX) + 5, (playerY - 30 - cameraY), false);}
						
						// Icon frame 6 of sheet 9 goes 16 px ahead of the player while carrying a
						// held type 1 object, a type 5 where putting it down is allowed, or a type
						// 8 near the right world edge.
						if ((((type == 1) && (holding)) || ((grabType == 5) && (((levelMode != 2 && levelMode != 5) || (levelMode == 2 && playerX > 673)))) || ((grabType == 8) && (playerX > worldWidth - 50))) && (grabbedIndex == i)) {
							int movement = (facing == 2 ? -16 : 16);
							drawObjectFrame(g, 9, 6, (playerX + movement) - cameraX, playerY - 30 - cameraY);
						}
						
						// A carried unfinished type 7 shows icon frame 7 instead.
						if ((type == 7) && (objState[i][3] < 3) && (grabbedIndex == i)) {
							int val = (facing == 2 ? -16 : 16);
							drawObjectFrame(g, 9, 7, (playerX + val) - cameraX, playerY - 30 - cameraY);
						}
						
						// While hitFlash lasts, the bar shows on the type 6 or 12 object last hit
						// by attack or grapple.
						if (hitFlash > 0 && (type == 6 || type == 12) && (hitIndex != -1 || grappleIndex != -1)) {
							if (i == hitIndex) {drawObjectHealthBar(g, 24, i);}
							else if (i == grappleIndex) {drawObjectHealthBar(g, 24, i);}
						}
					}
				}
			} catch (Exception e) {}
		}
	}
	
	// Advances an object's animation but holds it on the last frame
	private void advanceAnimClamped(int i) {
		objState[i][7]++;
		if (objState[i][7] >= frameDurations[objState[i][9]][objState[i][10]][objState[i][6]]) {objState[i][6]++; objState[i][7] = 0;}
		// With four frames, for example, the frame stays at 3 once reached.
		if (objState[i][6] >= animInfo[objState[i][9]][objState[i][10]][0]) {objState[i][6] = animInfo[objState[i][9]][objState[i][10]][0] - 1;}
	}
	
	/**
	 * Draws a two-layer progress marker for an object: at the screen edge nearest it when
	 * offscreen, or 30 px left of it when visible. drawObjectMarkers passes objState column 2, the
	 * 0-256 progress factor, as health, so 256 maps to 100 percent.
	 */
	public void drawOffscreenMarker(Graphics g, int x, int y, int health, int index) {
		int id = (levelObjects[levelIndex][index][0] & 0xFF);
		// A type 5 in mode 2 with zero progress gets no marker.
		if (health == 0 && (levelMode == 2) && (id == 5)) {return;}
		
		int percent = (health * 100) >> 8;
		int fillRow = 0, backRow = 0, fill = 0;
		
		if (percent > 100) {percent = 100;}
		
		// The bar works in halves over three 10 px rows of the marker image: below 50% row 1 fills
		// over row 2, from 50% row 0 fills over row 1; e.g. 75% gives fill 50 on rows 0 over 1,
		// and 30% gives fill 60 on rows 1 over 2.
		if (percent < 50) {fillRow = 1; backRow = 2; fill = (percent << 1);}
		else {fill = ((percent - 50) << 1); fillRow = 0; backRow = 1;}
		
		int dir = 0, mx = 0, my = 0;
		// Directions run clockwise from 0 top-left: 1 top, 2 top-right, 3 right, 4 bottom-right, 5
		// bottom, 6 bottom-left, 7 left; corners are tested first. A visible object falls through
		// to 0 and is repositioned later.
		if ((x < cameraX) && (y < cameraY)) {dir = 0;}
		else if ((x > cameraX + viewWidth) && (y < cameraY)) {dir = 2;}
		else if ((x > cameraX + viewWidth) && (y > cameraY + viewHeight)) {dir = 4;}
		else if ((x < cameraX) && (y > cameraY + viewHeight)) {dir = 6;}
		else if ((x < cameraX)) {dir = 7;}
		else if ((x > cameraX + viewWidth)) {dir = 3;}
		else if ((y > cameraY + viewHeight)) {dir = 5;}
		else if ((y < cameraY)) {dir = 1;}
		
		if (dir == 0) {mx = 5; my = 5;}
		else if (dir == 1) {mx = x - cameraX; my = 5; if (mx > (viewWidth - 30)) {mx = viewWidth - 30; dir = 2;}}
		else if (dir == 2) {mx = viewWidth - 30; my = 5;}
		else if (dir == 3) {mx = viewWidth - 15; my = (y - cameraY) - 10; if (my < 20) {mx = viewWidth - 30; my = 5; dir = 2;}}
		else if (dir == 4) {mx = viewWidth - 15; my = viewHeight - 15;}
		else if (dir == 5) {mx = (x - cameraX) - 10; my = viewHeight - 15;}
		else if (dir == 6) {mx = 5; my = viewHeight - 15;}
		else if (dir == 7) {mx = 5; my = (y - cameraY) - 10;}
		
		// Only corner directions count, so only corner markers stack; edge markers sit at the
		// object's own x or y.
		if (dir % 2 == 0) {
			markerCounts[dir]++;
		}
		
		// Stacks markers sharing the same screen edge
		int unit = (markerCounts[dir] << 2);
		// Each earlier marker in the same corner shifts the next by 4 px, leftward on the right
		// side (2 to 4) and rightward elsewhere.
		if (dir >= 2 && dir <= 4) {mx -= unit;} else {mx += unit;}
		
		if (Game.screenId == 13 && (Game.frameCounter) % 2 == 0 && index == Game.selectedSlot) {return;}
		
		int fillWidth = 10, fillHeight = 10, fillX = 0, fillY = 0;
		// Left, right and corner bars fill horizontally and top and bottom bars vertically,
		// scaling fill (0 to 100) to 0 to 10 px; right-side bars fill from the right and bottom
		// bars from the bottom.
		if (dir == 7 || dir == 3 || dir == 0 || dir == 2 || dir == 4 || dir == 6) {fillWidth = (fill * 10) / 100;}
		if (dir == 1 || dir == 5) {fillHeight = (fill * 10) / 100;}
		
		if (dir == 5) {fillY = 10 - fillHeight;}
		if (dir == 3 || dir == 2 || dir == 4) {fillX = 10 - fillWidth;}
  		ImageRenderer renderer = RendererFactory.createRenderer(g);
  		int transform = 0;
  		
  		// The eight directions reuse three 10 px source columns: 0x2000 mirrors horizontally and
  		// 0x4000 vertically, as in drawSpriteFrame, so top-right is the top-left art mirrored and
  		// bottom-right (24576) is mirrored both ways.
  		if (dir == 2) {transform = 8192; dir = 0;}
  		else if (dir == 3) {dir = 2;}
  		else if (dir == 4) {transform = 24576; dir = 0;}
  		else if (dir == 5) {transform = 16384; dir = 1;}
  		else if (dir == 6) {transform = 16384; dir = 0;}
  		else if (dir == 7) {transform = 8192; dir = 2;}

		// Visible objects instead get an unmirrored column 2 marker 30 px to their left.
		if (x >= cameraX && y >= cameraY && x <= cameraX + MidiGameCanvas.width && y <= cameraY + MidiGameCanvas.height) {
  			dir = 2;
  			transform = 0;
  			mx = (x - 30) - cameraX;
  			my = y - cameraY;
  		}
  	
  		int sourceX = 0;
  		int fillSourceY = 0;
  		int backSourceY = 0;	
  		
  		// A mirrored image also mirrors the source column: dir 0 then starts at 20 and dir 2 at 0;
  		// rows mirror the same way for vertical flips.
  		if ((transform & 0x2000) == 8192) {sourceX = (30 - (dir * 10)) - 10;}
  		else {sourceX = (dir * 10);}
  		if ((transform & 0x4000) == 16384) {fillSourceY = (30 - (fillRow * 10)) - 10;  backSourceY = (30 - (backRow * 10)) - 10;}
  		else {fillSourceY = (fillRow * 10);  backSourceY = (backRow * 10);}

  		// The back row is drawn through the full 10 by 10 clip, then the fill row through the
  		// partial clip on top.
  		SuperMIDlet.game.setClipRect(g, mx, my, 10, 10);		
  		renderer.drawTransformed(overlayImages[0], mx - sourceX, my - backSourceY, 20, transform);
  		SuperMIDlet.game.setClipRect(g, mx + fillX, my + fillY, fillWidth, fillHeight);
  		renderer.drawTransformed(overlayImages[0], mx - sourceX, my - fillSourceY, 20, transform);
  	}
	
	/**
	 * Draws two 10 by 10 arrow pieces from source rows 20 to 29 of the marker image, the right one
	 * from column 0 and the left one from column 2; returns true if either was placed on screen.
	 */
	public boolean drawEdgeArrows(Graphics g, int x, int y) {
		int rightX = x + 30;
		// leftX is the point 30 pixels left of x; y only gates drawing and sets the clip row.
		int leftX = x - 30;
		boolean result = false;
		
		if (y > 0 && y < viewHeight) {
		    if (rightX > 0 && rightX < viewWidth) {
		        SuperMIDlet.game.setClipRect(g, rightX, y, 10, 10);
		        g.drawImage(overlayImages[0], rightX, y - 20, 20);
		        result = true;
		    }
		    
		    if (leftX > 0 && leftX < viewWidth) {
		        SuperMIDlet.game.setClipRect(g, leftX, y, 10, 10);
		        g.drawImage(overlayImages[0], leftX - 20, y - 20, 20);
		        result = true;
		    }
		}
	    return result;
	}
	
	public void drawPlayer(Graphics g) {
		// Nothing is drawn while either coordinate is still -1.
		if (playerX != -1 && playerY != -1) {drawPlayerAtScreen(g, playerX - cameraX, playerY - cameraY);}
	}
	
	/**
	 * The carried object is drawn at the player's own world position minus grabOffset with its own
	 * frame, not at the x and y given here.
	 */
	public void drawPlayerAtScreen(Graphics g, int x, int y) {
		try {
			drawSpriteFrame(g, 0, animState, x, y, animFrame);
			if (Game.gameState != 4) {drawAimLine(g);}
			
			if (grabbedIndex != -1) {
			    if (objState != null)
			        drawSpriteFrame(g, objState[grabbedIndex][9], objState[grabbedIndex][10], playerX - cameraX, playerY - grabOffset - cameraY, objState[grabbedIndex][6]);
			}
		} catch (Exception e) {}
	}

	/**
	 * Shows the region prompt when the current script op is 17 and the region asks for it, and
	 * while firing (states 45 and 46 past frame 3) draws a two-colour beam from the hand to the
	 * grapple target or the screen edge. Grapple damage is applied from here, once per draw.
	 */
	public void drawAimLine(Graphics g) {
		if (Game.scriptOps[Game.scriptPos] == 17 && Game.inRegion) {if (Game.regionBounds[4] == 1) {drawTarget(g, Game.regionBounds[0] + ((Game.regionBounds[2] - Game.regionBounds[0]) >> 1) - cameraX, Game.regionBounds[1] + ((Game.regionBounds[3] - Game.regionBounds[1]) >> 1) - cameraY, false);}}
		if ((actionState == 45 || actionState == 46) && (animFrame > 3)) {
			int x = (playerX - cameraX) + (facing == 3 ? 7 : -7);
			int y = playerY - cameraY - (actionState == 46 ? 25 : 24);
			// The inner line starts 3 or 1 px from the hand, following the parity of
			// Game.keyHoldFrames.
			int u = 3 - ((Game.keyHoldFrames & 1) << 1);
			int v = (grappling ? grappleX : (facing == 3 ? MidiGameCanvas.width : 0));
			
			g.setStrokeStyle(1);
			SuperMIDlet.game.resetClip(g);
			
			g.setColor(16751001);
			g.drawLine(x, y, v, y);
			g.setColor(16515330);
			g.drawLine(x + (facing == 3 ? u : -u), y, v, y);
			
			g.setStrokeStyle(0);
			
			if (grappling) {
				byte prefab = (byte) (levelObjects[levelIndex][grappleIndex][0] & 0xFF);
				
				if (prefab == 6 || prefab == 12) {drawObjectFrame(g, 0, 51, grappleX, y);}
				applyGrappleHit();
			}
		}
	}
	
	/**
	 * Draws and advances each active effect, freeing its slot after the last frame; effects
	 * advance only when drawn.
	 */
	public void drawEffects(Graphics g) {
		for (int i = 0; i < effectType.length; i++) {
			if (effectType[i] != -1) {
				drawSpriteFrame(g, effectType[i], effectGroup[i], effectX[i] - cameraX, effectY[i] - cameraY, effectFrame[i]);
				effectTick[i]++;
				if (effectTick[i] >=frameDurations[effectType[i]][effectGroup[i]][effectFrame[i]]) {
					effectFrame[i]++;
					effectTick[i] = 0;
					if (effectFrame[i] >= animInfo[effectType[i]][effectGroup[i]][0]) {effectType[i] = -1;}
				}
			}
		}
	}
	
	/**
	 * Draws set and style at their shared frame and advances the shared counter, looping to frame
	 * 0; an unloaded set only prints an error.
	 */
	public void drawObjectFrame(Graphics g, int set, int style, int x, int y) {
		try {
			drawSpriteFrame(g, set, style, x, y, objFrame[set][style]);
			objTick[set][style]++;
			if (objTick[set][style] >= frameDurations[set][style][objFrame[set][style]]) {
				objFrame[set][style]++;
				objTick[set][style] = 0;
				if (objFrame[set][style] >= animInfo[set][style][0]) {objFrame[set][style] = 0;}
			}
		} catch (Exception e) {System.out.println("GD.drawObject() Error: "+e);}
	}
	
	/**
	 * Draws one frame by clipping to each part's rectangle at the draw point minus the part offset
	 * and drawing the whole sheet shifted so only that rectangle shows. Bit 0 of the flip byte
	 * mirrors horizontally and bit 1 vertically; mirrored parts go through the renderer with the
	 * rectangle mirrored in the sheet. Anchor 20 is TOP | LEFT.
	 */
	public void drawSpriteFrame(Graphics g, int sheet, int anim, int drawX, int drawY, int frame) {
		try {
			int part = 0, flipH = 0, flipV = 0;
			int partCount = (animInfo[sheet][anim][1] & 63);
			boolean flip = ((animInfo[sheet][anim][1] & 64) == 64);
			
			for (int i = 0; i < partCount; i++) {
				flipH = 0;
				flipV = 0;
				int pos = 0;
				
				// pos moves past the flip byte only when the frame format has one.
				if (flip) {
					flipH = (frameParts[sheet][anim][frame][i][pos] & 1);
                    if ((flipH & 1) == 1) {flipH = 1;}
					flipV = (frameParts[sheet][anim][frame][i][pos++] & 2);
					if ((flipV & 2) == 2) {flipV = 1;}
				}
				
				part = frameParts[sheet][anim][frame][i][pos++] & 0xFF;
				// Part indices past the sheet's part table are skipped.
				if (part > spriteParts[sheet].length - 1) {continue;}
				
				byte offsetX = frameParts[sheet][anim][frame][i][pos++];
				byte offsetY = frameParts[sheet][anim][frame][i][pos++];
				
				int areaX = ((spriteParts[sheet][part][0] & 0xFF) + ((spriteParts[sheet][part][1] & 0xFF) << 8));
				int areaY = ((spriteParts[sheet][part][2] & 0xFF) + ((spriteParts[sheet][part][3] & 0xFF) << 8));
				int areaW = (spriteParts[sheet][part][4] & 0xFF);
				int areaH = (spriteParts[sheet][part][5] & 0xFF);
				
				if (flipH == 0 && flipV == 0) {
					SuperMIDlet.game.setClipRect(g, drawX - offsetX, drawY - offsetY, areaW, areaH);
					g.drawImage(spriteSheets[sheet], drawX - offsetX - areaX, drawY - offsetY - areaY, 20);
				} else {
					SuperMIDlet.game.setClipRect(g, drawX - offsetX, drawY - offsetY, areaW, areaH);
					ImageRenderer renderer = RendererFactory.createRenderer(g);
					int transform = 0;
					
					// Mirroring moves the rectangle to its mirrored place; in a 100 px wide sheet
					// a part at x 10 and width 20 becomes x 70.
					if (flipH != 0) {areaX = spriteSheets[sheet].getWidth() - (areaX + areaW); transform |= 0x2000;}
					if (flipV != 0) {areaY = spriteSheets[sheet].getHeight() - (areaY + areaH); transform |= 0x4000;}
					
					renderer.drawTransformed(spriteSheets[sheet], drawX - offsetX - areaX, drawY - offsetY - areaY, 20, transform);
				}
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Runs when the player's animation wraps: transition states continue into their action,
	 * attacks return to standing or state 5, states 45 and 46 replay their last two frames while
	 * MidiGameCanvas.lastAction is set, state 56 always does, and state 55 repeats until the
	 * rescue is done.
	 */
	private void onAnimationEnd() {
		switch (actionState) {
			case 11: case 12: case 44: handleInput((byte) 5); break;
			case 42: handleInput((byte) 47); break;
			case 43: handleInput((byte) 1); break;
			case 45:					
				if (MidiGameCanvas.lastAction == -1) {handleInput((byte) 1);} 
				else {animFrame = (byte) (animInfo[0][animState][0] - 2);}
				break;
			case 46:
				if (MidiGameCanvas.lastAction == -1) {handleInput((byte) 5);} 
				else {animFrame = (byte) (animInfo[0][animState][0] - 2);}
				break;
			case 55:
				if (rescued) {handleInput((byte) 1);}
				else {handleInput((byte) 55);}
				break;
			case 56: animFrame = (byte) (animInfo[0][animState][0] - 2); break;
			case 57: handleInput((byte) 22); break;
			case 58: handleInput((byte) 23); break;
			case 59: handleInput((byte) 20); break;
			case 61: handleInput((byte) 21); break;
		}
	}
	
	/**
	 * Clears speed, glide and pending drift.
	 */
	public void resetActionTimers() {
		actionStep = 0;
		queuedTimer = 0;
		pendingAction = -1;
		queuedAction = -1;
	}
	
	/**
	 * Advances each live object one tick against globalTick: state 0 appears at its start time,
	 * wait-flagged objects start moving at their move time, moving ones step by their speed, and
	 * each gets a 0-256 progress factor in column 2. Type rules follow, then carry, pull, type 13
	 * and rescue handling for the current action; globalTick rises by one at the end.
	 */
	public void updateObjects() {
		int factor = 0;
		
		int rangeX = 0; int rangeY = 0;
		int stepsX = 0; int stepsY = 0;
		
		if ((levelIndex < levelObjects.length) && (levelIndex != -1) && (objState != null)) {
			for (int i = 0; i < levelObjects[levelIndex].length; i++) {
				if (objState[i][3] == 5) {continue;}
				
				int id = (levelObjects[levelIndex][i][0] & 0xFF);
				int p1x = (((levelObjects[levelIndex][i][1] & 0xFF) << 8) + (levelObjects[levelIndex][i][2] & 0xFF));
				int p1y = (((levelObjects[levelIndex][i][3] & 0xFF) << 8) + (levelObjects[levelIndex][i][4] & 0xFF));
				int p2x = (((levelObjects[levelIndex][i][5] & 0xFF) << 8) + (levelObjects[levelIndex][i][6] & 0xFF));
                int p2y = (((levelObjects[levelIndex][i][7] & 0xFF) << 8) + (levelObjects[levelIndex][i][8] & 0xFF));
                
				int startTime = (((levelObjects[levelIndex][i][9] & 0xFF) << 8) + (levelObjects[levelIndex][i][10] & 0xFF));
				int moveTime = (((levelObjects[levelIndex][i][11] & 0xFF) << 8) + (levelObjects[levelIndex][i][12] & 0xFF));
				int endTime = (((levelObjects[levelIndex][i][13] & 0xFF) << 8) + (levelObjects[levelIndex][i][14] & 0xFF));
				// An end time of 0 means none.
				if (endTime == 0) {endTime = 9999999;}
				
				if (objState[i][3] == 0 && globalTick > startTime) {
					setObjectState(i, (byte) 1);
				} else if (objState[i][3] == 1) {
					if (objFlags[i][0]) {
						factor = 0;
						if (globalTick > moveTime) {
							setObjectState(i, (byte) 2);
							// A type 5 starting downward in modes 3 and 0 shakes the screen.
							if (((levelMode == 3) || (levelMode == 0)) && id == 5) {if (objState[i][5] > 0) {Game.shakeCount = 5;}}
						}
					} else {
						// Progress is the elapsed share of start to end scaled to 256: start 100,
						// end 300 and tick 200 give (100 << 8) / 200 = 128.
						if (id != 4) {factor = (((globalTick - startTime) << 8) / (endTime - startTime));}
						else {factor = 0;}
					}
				} else if (objState[i][3] == 2) {
					int c = Math.abs(objState[i][0] - p1x);
                    int d = Math.abs(objState[i][1] - p1y);

					// Moving objects measure travel against the distance from their start to the
					// map edge they head for: from x 100 on a 1000 px map at speed 5 after 50 px,
					// range is 900, steps left 850 / 5 = 170 and factor (50 << 8) / 900 = 14.
					if (objState[i][4] > 0) {
	                    rangeX = Math.abs((Game.mapWidth * Game.tileSize) - p1x);
	                    stepsX = rangeX - c;
                    } else if (objState[i][4] < 0) {
                        rangeX = p1x;
                        stepsX = rangeX - c;
					}
					
                    if (objState[i][5] > 0) {
                        rangeY = Math.abs((Game.mapHeight * Game.tileSize) - p1y);
						stepsY = rangeY - d;
                    } else if (objState[i][5] < 0) {
                        rangeY = p1y;
                        stepsY = rangeY - d;
					}

					if (objState[i][4] != 0) {stepsX /= Math.abs(objState[i][4]);}
					if (objState[i][5] !=  0) {stepsY /= Math.abs(objState[i][5]);}
					
					// x speed takes precedence over y speed for the factor and [8]; with neither,
					// elapsed time between move and end time is used.
					if (objState[i][4] != 0) {factor = ((c << 8) / rangeX); objState[i][8] = stepsX;}
                    else if (objState[i][5] != 0) {factor = ((d << 8) / rangeY); objState[i][8] = stepsY;} 
					else if (endTime != 0) {factor = ((globalTick - moveTime) << 8) / (endTime - moveTime); objState[i][8] = endTime - globalTick;}
					
					objState[i][0] += objState[i][4]; objState[i][1] += objState[i][5];
				}
				
				// Type 2 objects are removed once below the level line.
				if (id == 2) {if (objState[i][1] > worldHeight - cameraBottomOffset) {setObjectState(i, (byte) 5);}}
				
				if (id == 5) {if (objState[i][1] - 30 > worldHeight - cameraBottomOffset) {setObjectState(i, (byte) 3);}}
				
				// Outside mode 3 a type 5 factor reflects its height above the line: 256 at or
				// below it, 128 to 191 within 200 px (100 px gives (64 + 256) / 2 = 160), 0 to 64
				// within 400 px (300 px gives 32), and 0 beyond.
				if (id == 5 && levelMode != 3) {
					int k = worldHeight - cameraBottomOffset - objState[i][1];
					if (k < 1) {factor = 256;}
					else if (k < 200) {factor = (((200 - k) << 8) / 400) + 256; factor = factor >> 1;}
					else if (k < 400) {factor = (((400 - k) << 8) / 800);}
					else {factor = 0;}
					
					if (objState[i][1] - 30 > worldHeight - cameraBottomOffset) { setObjectState(i, (byte) 3);}
                    // In mode 5 entering an active lift ends it.
                    if ((levelMode == 5) && isUnderLift(i)) {setObjectState(i, (byte) 3);}
				}
				
				if (id == 19) {
                    // A moving lift ([10] == 1) with [9] 0 shrinks its offset to 0 and then
                    // switches to direction 1; otherwise it grows to the limit in [11], which
                    // frees the trigger, ends the lift and its linked objects and makes the
                    // partner's second link passable.
                    if (objState[i][10] == 1) {
                        if (objState[i][9] == 0) {
                            objState[i][8]--;
                            if (objState[i][8] < 0) {
                                objState[i][8] = 0;
                                objState[i][10] = 0;
                                setObjectState(i, (byte) 4);
                                objState[i][9] = 1;
                            }
                        } else {
                            objState[i][8]++;
                            if (objState[i][8] > objState[i][11]) {
                                triggerActive = false;
                                objState[i][8] = objState[i][11];
                                objState[i][9] = 0;
                                objState[i][10] = 0;
                                setObjectState(i, (byte) 4);
                                setObjectState(linkTable[levelIndex][i][0], (byte) 4);
                                linkedObjects[linkTable[levelIndex][i][0]] = linkTable[levelIndex][linkTable[levelIndex][i][0]][1];
                                setObjectState(linkTable[levelIndex][linkTable[levelIndex][i][0]][0], (byte) 4);
                            }
                        }
                    }
                }
				
				if (objState[i][3] != 4 && objState[i][3] != 3) {
					// Objects end at zero health or, without flag 2, after their end time; this is
					// state 3, which scores negatively.
					if (objHealth[i] < 1 || (((globalTick > endTime) && !objFlags[i][2]))) {
						setObjectState(i, (byte) 3);
						if (id == 7) {
							spawnEffectBurst(objState[i][0], objState[i][1], true);
							SuperMIDlet.game.closeLook();
						}
					}
				}
				
				// Type 5 past x 673 in mode 2 rests 8 px above the line.
				if (id == 5 && objState[i][0] > 673 && levelMode == 2) {objState[i][1] = worldHeight - cameraBottomOffset - 8;}
				objState[i][2] = factor;
			}
		}
		
		// A carried type 5 follows the player exactly in states 5 to 11.
		if (actionState >= 5 && actionState <= 11) {if ((objState != null) && (grabbedIndex != -1) && (grabType == 5)) {objState[grabbedIndex][0] = playerX; objState[grabbedIndex][1] = playerY;}}

		if (objState != null) {
            if (actionState == 48) {
                if (grabbedIndex != -1) {
                    // A type 8 hold parks its x speed in storedSpeedX and zeroes it; releaseGrab
                    // restores it.
                    if (grabType == 8 && storedSpeedX == 0) {storedSpeedX = objState[grabbedIndex][4]; objState[grabbedIndex][4] = 0;}
                    else if (grabType != 5) {
                        // While a carried object still moves, each 49 press takes its y speed one
                        // step toward 0, and otherwise every second frame it grows back toward the
                        // signed limit in record bytes 7 and 8; once both speeds are 0 it counts
                        // as held. An object that ended sends the player to state 5.
                        if (objState[grabbedIndex][5] != 0 || objState[grabbedIndex][4] != 0) {
                            if (objState[grabbedIndex][3] == 3) {handleInput((byte) 5); pendingAction = -1; grabbedIndex = -1;}
                            else if (pendingAction == 49) {
                                pendingAction = -1;
                                SuperMIDlet.game.clearKeys();
                                
                                if (objState[grabbedIndex][5] > 0) {objState[grabbedIndex][5]--;}
                                else if (objState[grabbedIndex][5] < 0) {objState[grabbedIndex][5]++;}
                            } else if ((Game.frameCounter % 2) == 0) {
                                int maxPull = ((levelObjects[levelIndex][grabbedIndex][7] & 0xFF) << 8) + (levelObjects[levelIndex][grabbedIndex][8] & 0xFF);
                                if (maxPull > 61439) {maxPull = -(maxPull ^ 0xFFFF) - 1;}
                                if (objState[grabbedIndex][5] < maxPull) {objState[grabbedIndex][5]++;}
                            }
                        } else {
                            holding = true;
                        }
                    }
                } else if (touchingBoss && !inCombat) {
                    if (pendingAction == 49) {
                        pendingAction = -1;
                        SuperMIDlet.game.clearKeys();
                        cameraBottomOffset -= 8;
                    }
                    
                    if (cameraBottomOffset < 40) {
                        inCombat = true;
                        fastScroll = false;
                        handleInput((byte) 5);
                        setObjectState(nearbyIndex, (byte) 4);
                    }
                }
            }
	
            if (actionState == 55 && nearbyIndex != -1) {
                // Each 49 press takes the object's x speed one step toward 0; at 0 the rescue
                // completes with state 4. Linked objects copy its speed and state on every update.
                if (objState[nearbyIndex][4] == 0) {
                    rescued = true;
                    pendingRescue = false;
                    setObjectState(nearbyIndex, (byte) 4);
                } else if (pendingAction == 49) {
                    pendingAction = -1;
                    SuperMIDlet.game.clearKeys();
                    if (objState[nearbyIndex][4] > 0) {objState[nearbyIndex][4]--;}
                    else if (objState[nearbyIndex][4] < 0) {objState[nearbyIndex][4]++;}
                }

                for (int i = 0; i < linkTable[levelIndex][nearbyIndex].length; i++) {
                    objState[linkTable[levelIndex][nearbyIndex][i]][4] = objState[nearbyIndex][4];
                    objState[linkTable[levelIndex][nearbyIndex][i]][3] = objState[nearbyIndex][3];
                }
            }
        }
		
		globalTick++;
	}
	
	/**
	 * Returns ticks left divided by 10: to the end time if set, otherwise to the move time and
	 * then the [8] step count while moving; end 500 at tick 250 gives 25. Type 10 gives 0; no
	 * index or no set gives -1.
	 */
	public int getObjectCountdown(int index) {
		if (index == -1 || levelIndex == -1) {return -1;}
		
		int value = 0;
		int id = (levelObjects[levelIndex][index][0] & 0xFF);
        int startTime = (((levelObjects[levelIndex][index][9] & 0xFF) << 8) + (levelObjects[levelIndex][index][10] & 0xFF));
        int moveTime = (((levelObjects[levelIndex][index][11] & 0xFF) << 8) + (levelObjects[levelIndex][index][12] & 0xFF));
        int endTime = (((levelObjects[levelIndex][index][13] & 0xFF) << 8) + (levelObjects[levelIndex][index][14] & 0xFF));
		
		if (id == 10) {return 0;}
		
		if (endTime > 0) {
			value = ((endTime - globalTick) / 10);
		} else if (id != 4) {
		    if (globalTick <= moveTime) {value = ((moveTime - globalTick) / 10);}
			else if (globalTick > moveTime) {value = (objState[index][8] / 10);}
		}
		
		return value;
	}
	
	/**
	 * Moves nearestIndex to the next eligible object after the current one, or before it when
	 * reverse, using the drawObjectMarkers tests minus type 5 with zero progress in mode 2. With
	 * no further candidate it wraps to the first found, and with none it becomes -1; with
	 * candidates 2, 5 and 7, from 5 it goes to 7 and from 7 to 2.
	 */
	public int findNextTarget(boolean reverse) {
		int count = 0;
		int match = -1;
		
		if (levelIndex < levelObjects.length && levelIndex != -1 && objState != null) {
			int j = -1;
			
			if (!reverse) {j = 0;}
			else {j = levelObjects[levelIndex].length - 1;}
			
			for (int i = 0; i < levelObjects[levelIndex].length; i++) {
				final int type = (levelObjects[levelIndex][j][0] & 0xFF);
				
				if ((objState[j][3] > 0) && (objState[j][3] < 3) && (type != 4) && (objFlags[j][5]) && (j != grabbedIndex)) {
					if (!(objFlags[j][0]) || ((objState[j][3] != 1) || (((type == 5) && ((levelMode == 3) || (levelMode == 0))) || (type == 8)))) {
						if (!(((objState[j][2] == 0) && (levelMode == 2) && (type == 5)))) {
							if (match == -1) {match = j;}
							count++;
							
							// A break leaves j inside the array, so the wrap below is skipped.
							if ((!reverse && j > nearestIndex) || (reverse && j < nearestIndex)) {nearestIndex = j; break;}
						}
					}
				}
				
				if (!reverse) {j++;} else {j--;}
			}
			
			// Wraps around to the first candidate once the end of the list is reached
			if ((j == -1) || (j == levelObjects[levelIndex].length)) {
				if (count > 0) {nearestIndex = match;}
				else {nearestIndex = -1;}
			}
		}
		
		return nearestIndex;
	}
	
	/**
	 * Rebuilds the contact flags from scratch, lands falling objects on collision boxes, catches
	 * moving type 1 objects, lets the fast states hit type 0 objects, and records which
	 * interactive object, trigger or lift the player is at.
	 */
	public void scanInteractions() {
		touchingSwitch = false;
		touchingEnemy = false;
		touchingBomb = false;
		touchingDoor = false;
		triggerIndex = -1;
		liftIndex = -1;
		touchingBoss = false;
		touchingHazard = false;		
		nearbyIndex = -1;
		
		if ((levelIndex < levelObjects.length) && (levelIndex != -1) && (objState != null)) {
			for (int i = 0; i < levelObjects[levelIndex].length; i++) {
				byte id = (byte) (levelObjects[levelIndex][i][0] & 0xFF);
				
				if (objFlags[i][2] && objState[i][3] == 2) {
					// Falling objects with flag 2 test their next position as a point against the
					// collision boxes; on a hit they are placed 1 px above the box.
					int items[] = findCollisionBoxes(objState[i][0] + objState[i][4], objState[i][1] + objState[i][5], -1, -1);
					
					if (items[0] != -1 || items[1] != -1) {
						for (int j = 0; j < 2; j++) {if (items[j] != -1) {objState[i][1] = collisionBoxes[levelMode][items[j]][1] - 1;}}
						
						// A type 11 bounces once: [11] is set, it stops and rises 16 px; a type 5
						// ends only if still moving vertically; other types end with state 3.
						if (id == 11 && (objState[i][11] & 1) == 0) {objState[i][11] = 1; objState[i][5] = 0; objState[i][1] -= 16;}
						else if (id != 5) {setObjectState(i, (byte) 3);}
						else {if (objState[i][5] != 0) {setObjectState(i, (byte) 3);}}
						
						if (id == 1) {
							int x = objState[i][0] - cameraX;
							int y = objState[i][1] - cameraY;
							
							// Only a landing on screen shakes.
							if (x > 0 && x < viewWidth && y > 0 && y < viewHeight) {Game.shakeCount = 5;}
						}
					}
				}
				
				if (objState[i][3] == 2 && id == 1 && actionState != 48 && grabbedIndex == -1) {
					// A moving type 1 within 20 px horizontally and 30 px of a point 30 px above
					// the feet is caught: the player enters state 48 holding it 30 px up with
					// momentum cleared.
					if (Math.abs(playerX - objState[i][0]) < 20 && Math.abs((playerY - 30) - objState[i][1]) < 30) {
						actionState = 48;
						grabbedIndex = i;
						holding = false;
						grabType = id;
						if (grabType != 5) {grabOffset = 30;}
						queuedTimer = 0;
						pendingAction = -1; queuedAction = -1;
					}
				} else if (id == 0 && actionState >= 20 && actionState <= 23 && objState[i][3] == 2) {
					// Hit box of each fast state relative to the feet; a moving type 0 whose point
					// lies inside ends with state 4.
					int x = 0, y = 0, w = 0, h = 0;
					switch (actionState) {
						case 20: x = -7; w = 11; y = -35; h = 35; break;
						case 21: x = -5; w = 11; y = -35; h = 35; break;
						case 22: x = -17; y = -22; w = 35; h = 12; break;
						case 23: x = -3; y = -22; w = 35; h = 12; break;
					}
					
					if (objState[i][0] >= playerX + x && objState[i][0] <= (playerX + x + w) && objState[i][1] >= (playerY + y) && objState[i][1] <= (playerY + y + h)) {
						setObjectState(i, (byte) 4);
					}
				} else if ((id == 5) || (id == 9) || (id == 7) || (id == 23) || (id == 22) || (id == 19) || (id == 13) || (id == 8)) {
					// In the fast states only lifts and type 5 objects are checked here.
					if (!((actionState >= 20 && actionState <= 23) && id != 19) || id == 5) {
						if (id == 8 && objState[i][0] < -10) {setObjectState(i, (byte) 3); SuperMIDlet.game.stopSound();}
						
						// The contact zone is 28 px either side and 30 px around a point 15 px
						// above the feet; the last object in range becomes nearbyIndex.
						if (Math.abs(playerX - objState[i][0]) < 28 && Math.abs((playerY - 15) - objState[i][1]) < 30) {
							nearbyIndex = i;
							if (objState[i][3] < 3) {
								switch (id) {
									case 5:
										// Type 5 counts only below the player's middle: a moving
										// one is grabbed at once when the hands are empty;
										// otherwise it shows the animation after byte 17 (empty
										// hands, not mode 5) and, outside the fast states, sets
										// touchingEnemy.
										if (((playerY - 15) < objState[i][1]) && (i != grabbedIndex)) {
											if (objState[i][3] == 2 && grabbedIndex == -1) {grabObject(i); grabOffset = 14; grabType = 5; actionState = 4; pendingAction = -1; objState[grabbedIndex][5] = 0;}
											else {
												if (grabbedIndex == -1 && levelMode != 5) {objState[i][10] = (levelObjects[levelIndex][i][17] & 0xFF) + 1;}
												if (actionState < 20 || actionState > 23) {touchingEnemy = true;}
											}
										}
										break;
									case 7: touchingBomb = true; break;
									case 8:	touchingHazard = true; break;
									case 9: touchingSwitch = true; break;
									case 13: touchingBoss = true; break;
                                    case 22: triggerIndex = i; break;
                                    case 23: touchingDoor = true; break;
								}
							}
						} else if (id == 5 && objState[i][3] != 2 && i != grabbedIndex) {objState[i][10] = (levelObjects[levelIndex][i][17] & 0xFF);}
                        else if (id == 19) {
                            int h = 30;
                            int y = 0;
                            switch (actionState) {
                                case 20: case 21: h = 35; break;
                                case 22: case 23: h = 12; y = 10; break;
                            }
                         
                            // A lift holds the player when the body's middle is inside its
                            // rectangle below the current offset; liftQueue keeps it after
                            // leaving.
                            if (playerX > objState[i][0] && playerX < objState[i][4] && (playerY - y - (h >> 1)) > objState[i][1] + objState[i][8] && (playerY - y - (h >> 1)) < objState[i][5]) {liftIndex = i; nearbyIndex = i; liftQueue = i;}
                        }
					}
				}
				
				// A type 13 ends once the level line rises past the world height.
				if (id == 13 && objState[i][3] < 3 && (cameraBottomOffset > worldHeight)) {setObjectState(i, (byte) 3); fastScroll = false; actionState = 5;}
			}
		}
	}
	
	/**
	 * Applies one grapple hit to grappleIndex: type 0 loses 128 and ends at once, type 6 loses 3
	 * and type 12 loses 7 per call, so from 128 they need 43 and 19 calls. An ended type 6 also
	 * reveals objects and makes its first link passable, and any kill returns the player to state
	 * 1 or 5.
	 */
	private void applyGrappleHit() {
		if (grappling) {
			boolean hit = false;
			int id = (byte) (levelObjects[levelIndex][grappleIndex][0] & 0xFF);
			if (id == 0) {
				objHealth[grappleIndex] -= 128;
				if (objHealth[grappleIndex] < 1) {
				    spawnEffect(4, 9, objState[grappleIndex][0] + (rng.nextInt() % 5), objState[grappleIndex][1] + (rng.nextInt() % 5));
				    setObjectState(grappleIndex, (byte) 4);
					hit = true;
				}
			} else if (id == 6) {
				objHealth[grappleIndex] -= 3;
				hitFlash = 20; 
				if (objHealth[grappleIndex] < 1) {
					spawnEffectBurst(objState[grappleIndex][0], objState[grappleIndex][1], true);
					SuperMIDlet.game.revealObjects(objState[grappleIndex][0], objState[grappleIndex][1], 35);
					linkedObjects[linkTable[levelIndex][grappleIndex][0]] = linkTable[levelIndex][grappleIndex][0];
					setObjectState(grappleIndex, (byte) 4);
					hit = true;
				}
			} else if (id == 12) {
				hitFlash = 20;
				objHealth[grappleIndex] -= 7;
				if (objHealth[grappleIndex] < 1) {
                    setObjectState(grappleIndex, (byte) 4);
					hit = true;
				}
			}
			
			if (hit) {
				SuperMIDlet.game.clearKeys();
				if (actionState == 45) {actionState = 1;}
				else if (actionState == 46) {actionState = 5;}
			}
		}
	}
	
	/**
	 * Fires only when the trigger's first linked object has [9] 1: the trigger ends, its partner's
	 * two links end with state 3 and the first is no longer passable, optional third and fourth
	 * links end with state 4, and the objects at links 0 and 1 start moving via [10].
	 */
	private void activateTrigger() {
		SuperMIDlet.game.clearKeys();
		
		if (objState[linkTable[levelIndex][triggerIndex][0]][9] == 1) {
			triggerActive = true;
			setObjectState(triggerIndex, (byte) 4);
			
			int partner = linkTable[levelIndex][triggerIndex][1];
			if (linkTable[levelIndex][partner].length != 0) {
				setObjectState(linkTable[levelIndex][partner][0], (byte) 3);
				linkedObjects[linkTable[levelIndex][partner][0]] = -1;
				setObjectState(linkTable[levelIndex][partner][1], (byte) 3);
			}
			if (linkTable[levelIndex][triggerIndex].length > 2) {
				setObjectState(linkTable[levelIndex][triggerIndex][2], (byte) 4);
				setObjectState(linkTable[levelIndex][triggerIndex][3], (byte) 4);
			}
	        objState[linkTable[levelIndex][triggerIndex][0]][10] = 1;
	        objState[linkTable[levelIndex][triggerIndex][1]][10] = 1;
		}
	}
	
	/**
	 * Fires once per shot, five frames before the end: of the type 2 objects inside their time
	 * window whose x is within 40 px of a point 45 px ahead and which are 1 to 24 px above the
	 * feet, the one nearest the player in x takes 128 damage and ends with state 4.
	 */
	private void shootNearbyTarget() {
		if (animFrame == (byte) (animInfo[0][animState][0] - 5)) {
			int[] targets = new int[levelObjects[levelIndex].length];
			if (objState != null) {
				for (int i = 0; i < levelObjects[levelIndex].length; i++) {
					int type = levelObjects[levelIndex][i][0] & 0xFF;
					int startTime = ((levelObjects[levelIndex][i][9] & 0xFF) << 8) + (levelObjects[levelIndex][i][10] & 0xFF);
					int endTime = ((levelObjects[levelIndex][i][13] & 0xFF) << 8) + (levelObjects[levelIndex][i][14] & 0xFF);
					if (endTime == 0) {endTime = 9999999;}
					targets[i] = -1;
					
					if (globalTick >= startTime && globalTick < endTime && type == 2 && objHealth[i] > 0) {
						int aimX;
						if (facing == 2) {aimX = playerX - 5 - 40;}
						else {aimX = playerX + 5 + 40;}
						int dy = playerY - objState[i][1];
						if (Math.abs(aimX - objState[i][0]) < 40 && dy > 0 && dy < 25) {targets[i] = objState[i][0];}
					}
				}
			}
			
			int bestDistance = 999;
			int match = -1;
			for (int i = 0; i < levelObjects[levelIndex].length; i++) {
				if (targets[i] != -1 && bestDistance > Math.abs(targets[i] - playerX)) {
					bestDistance = Math.abs(targets[i] - playerX);
					match = i;
				}
			}
			
			if (match != -1) {
				objHealth[match] -= 128;
				// Effect animation 3 when facing left, 1 when facing right.
				if (facing == 2) {spawnEffect(3, 3, objState[match][0], objState[match][1]);}
				else {spawnEffect(3, 1, objState[match][0], objState[match][1]);}
				setObjectState(match, (byte) 4);
			}
		}
	}
	
	/**
	 * Strikes once per swing, three frames before the end, at a point 12 px ahead and 20 px up:
	 * live types 0 and 11 within 15 px take 128 damage and type 6 takes 14, so ten hits from 128.
	 */
	private void attackNearby() {
		if (animFrame == (byte) (animInfo[0][animState][0] - 3)) {
			int rangeX = 0, rangeY = 0, damage = 0;
			hitIndex = -1;
			
			if (levelIndex > -1 && objState != null) {
				for (int i = 0; i < levelObjects[levelIndex].length; i++) {
					int type = levelObjects[levelIndex][i][0] & 0xFF;
					
					if ((objState[i][3] == 1 || objState[i][3] == 2) && (type == 0 || type == 6 || type == 11) && objHealth[i] > 0) {
						switch (type) {
							case 0: case 11: damage = 128; rangeX = 15; rangeY = 15; break;
							case 6: damage = 14; rangeX = 15; rangeY = 15; break;
						}
						
						int hitX;
						if (facing == 2) {hitX = playerX - 12;}
						else {hitX = playerX + 12;}
						int hitY = playerY - 20;
						
						if (Math.abs(hitX - objState[i][0]) < rangeX && Math.abs(hitY - objState[i][1]) < rangeY) {
							objHealth[i] -= damage;
							
							if (type != 0 && type != 6) {
								if (type == 11) {
									// A type 11 breaks only when it lies on the facing side of the
									// player, with 4 px of slack, and its first link becomes
									// passable.
									if (facing == 2 && objState[i][0] - 4 < playerX) {
										spawnEffect(1, 14, objState[i][0], objState[i][1]);
										if (linkTable[levelIndex][i].length != 0) {linkedObjects[i] = linkTable[levelIndex][i][0];}
										setObjectState(i, (byte) 4);
									} else if (facing == 3 && objState[i][0] + 4 > playerX) {
										spawnEffect(1, 13, objState[i][0], objState[i][1]);
										if (linkTable[levelIndex][i].length != 0) {linkedObjects[i] = linkTable[levelIndex][i][0];}
										setObjectState(i, (byte) 4);
									}
								}
							} else {
								// Types 0 and 6 flash the health bar and throw dust; at zero
								// health a type 6 also bursts, reveals objects and makes its first
								// link passable.
								hitIndex = i;
								hitFlash = 20;
								spawnDust(objState[i][0], objState[i][1]);
								if (objHealth[i] < 1) {
									if (type == 6) {
										spawnEffectBurst(objState[i][0], objState[i][1], true);
										SuperMIDlet.game.revealObjects(objState[i][0], objState[i][1], 35);
										linkedObjects[linkTable[levelIndex][i][0]] = linkTable[levelIndex][i][0];
									}
									setObjectState(i, (byte) 4);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Uses the first free slot; with all three busy the effect is dropped.
	 */
	private void spawnEffect(int set, int anim, int x, int y) {
		for (int i = 0; i < effectType.length; i++) {
			if (effectType[i] != -1) {continue;}
			effectType[i] = set;
			effectGroup[i] = anim;
			effectFrame[i] = 0;
			effectTick[i] = 0;
			effectX[i] = x;
			effectY[i] = y;
			break;
		}
	}
    
	public void clearEffects() {
		for (int i = 0; i < effectType.length; i++) {effectType[i] = -1;}
	}
	
	/**
	 * With x2 and y2 both -1, tests the point (x1, y1) against each box, otherwise the rectangle
	 * for overlap, edges included, returning the first two matches or -1. A match straddling a box
	 * top sets pushOffset to move the rectangle's bottom 2 px above it, one straddling a bottom
	 * moves its top 2 px below; the last wins, e.g. top 100 with y1 80 and y2 110 gives -12.
	 */
	private int[] findCollisionBoxes(int x1, int y1, int x2, int y2) {
		int[] hits = new int[]{-1, -1};
		collisionOffset = 0;
        pushOffset = 0;
        
	    try {
			if (x2 == -1 && y2 == -1) {
				for (int i = 0; i < collisionBoxes[levelMode].length; i++) {
					if (x1 >= collisionBoxes[levelMode][i][0] && x1 <= collisionBoxes[levelMode][i][2] && y1 >= collisionBoxes[levelMode][i][1] && y1 <= collisionBoxes[levelMode][i][3]) {
						if (hits[0] == -1) {hits[0] = i;}
						else if (hits[1] == -1) {hits[1] = i;}
					} 
				}
			} else {
				for (int i = 0; i < collisionBoxes[levelMode].length; i++) {
					if (x2 >= collisionBoxes[levelMode][i][0] && collisionBoxes[levelMode][i][2] >= x1 && y2 >= collisionBoxes[levelMode][i][1] && collisionBoxes[levelMode][i][3] >= y1) {
						if (hits[0] == -1) {hits[0] = i;}
						else if (hits[1] == -1) {hits[1] = i;}
						
						if (y2 > collisionBoxes[levelMode][i][1] && y1 < collisionBoxes[levelMode][i][1]) {pushOffset = collisionBoxes[levelMode][i][1] - y2 - 2;}
						else if (y1 < collisionBoxes[levelMode][i][3] && y2 > collisionBoxes[levelMode][i][3]) {pushOffset = collisionBoxes[levelMode][i][3] - y1 + 2;}
					}
				}
			}
		} catch (Exception e) {}
		
		return hits;
	}
	
	/**
	 * Returns the last platform whose top is within margin of y and whose span holds x; wide mode
	 * widens the margin from 8 to 11. A platform from x 0 to 200 at y 150 matches x 8 to 192 and y
	 * 143 to 157.
	 */
	private int findPlatformBelow(int x, int y, boolean wide) {
		int result = -1;
		int margin = wide ? 11 : 8;
		int w = wide ? 80 : 0;
		
		for (int i = 0; i < platformBoxes[levelMode].length; i++) {
			// Platforms ignore 8 pixels at each end, and 80 more on the right edge in wide mode.
			if (x >= platformBoxes[levelMode][i][0] + 8 && x <= platformBoxes[levelMode][i][2] - 8 - w) {
				if (Math.abs(platformBoxes[levelMode][i][1] - y) < margin) {result = i;}
			}
		}
		
		return result;
	}
	
	/**
	 * Raises the level line in steps: each active tick adds levelBounds[1], or 1 in fast mode,
	 * uses that much budget and carries the player up except in standing, walking and some attack
	 * states; an empty budget refills and pauses for levelBounds[3] ticks, none when fast. With
	 * rise 2, budget 10 and pause 50: five ticks of 2 px, then 50 ticks still.
	 */
	private void tickScroll() {
		if (cameraBottomOffset > 0) {
			if (scrollTimer > 0) {scrollTimer--;}
			else if (scrollTimer < 1) {
				// A shake count of -1 is restarted at 8 on every rising tick.
				if (Game.shakeCount == -1) {Game.shakeCount = 8;}
				if (!fastScroll) {cameraBottomOffset += levelBounds[levelMode][1];}
				else {cameraBottomOffset += 1;}
				scrollStep -= levelBounds[levelMode][1];
				
				if (actionState != 1 && actionState != 2 && actionState != 40 && actionState != 41 && actionState != 47 && actionState != 42 && actionState != 43 && actionState != 45) {
					playerY -= levelBounds[levelMode][1];
				}
				
				if (scrollStep < 1) {
					scrollStep = levelBounds[levelMode][2];
					if (!fastScroll) {scrollTimer = levelBounds[levelMode][3];} 
					else {scrollTimer = 0;}
				}
			}
		}
	}
	
	/**
	 * Runs only in mode 4 or when the second flag is set: adds offset to playerX and value to
	 * every star's x; with doLogic or in slow states stars move 18 only, state 22 moves the player
	 * 9 and stars 18, other states 12 each. At worldWidth - halfWidth the player stops and stars
	 * move 1, or -18 in state 23.
	 */
	private void clampPlayerX(boolean doLogic, boolean doAction) {
		if (levelMode == 4 || doAction) {
			int offset = 0;
			int value = 0;
			
			if (doLogic) {value = 18;}
			else if (actionState == 1 || actionState == 2 || actionState == 40 || actionState == 41 || actionState == 4 || actionState == 42 || actionState == 55 || actionState == 47 || actionState == 45 || actionState == 43) {value = 18;}
			else if (actionState == 22) {value = 18; offset = 9;}
			else {value = 12; offset = 12;}
			
			playerX += offset;
			if (playerX > worldWidth - MidiGameCanvas.halfWidth) {playerX = worldWidth - MidiGameCanvas.halfWidth; if (actionState == 23) {value = -18;} else {value = 1;}}
			
			for (int i = 0; i < 8; i++) {starPositions[i][0] += value;}
		}
	}
	
	/**
	 * The beam row is 24 or 25 px above the feet, in screen coordinates.
	 */
	private void updateGrappleTarget() {
		grappling = false;
		grappleIndex = -1;
		
		int value = 0;
		if (actionState == 45) {value = -24;}
		else {value = -25;}
		grappleX = findGrappleTarget(playerY - cameraY + value, playerX - cameraX);
	}
	
	/**
	 * Each star moves 1 px right per update and wraps from 100 px past the right edge to -100 at a
	 * new random height.
	 */
	private void driftStars() {
		for (int i = 0; i < 8; i++) {
            starPositions[i][0]++;
            if (starPositions[i][0] > worldWidth + 100) {
                starPositions[i][0] = -100;
                starPositions[i][1] = Math.abs(rng.nextInt() % worldHeight);
            }
        }
	}
	
	/**
	 * Animates the player on sheet 0 only, with bounds checks; wrapping to frame 0 calls
	 * onAnimationEnd, which may change the state.
	 */
	private void animateFrame() {
		int set = 0;
		animTick++;
		
		try {
			if ((animState > -1) && animState < frameDurations[set].length && (animFrame > -1) && (animFrame < frameDurations[set][animState].length)) {
				if (animTick >= frameDurations[set][animState][animFrame]) {
					animFrame++;
					animTick=0;
					
					if (animFrame >= animInfo[set][animState][0]) {animFrame = 0; onAnimationEnd();}
				}
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Settles the object being put down by grabType: type 7 bursts and ends with state 3; type 8
	 * ends with state 4 near the right world edge, removing its first link and stopping sound, or
	 * else resumes moving at its stored speed; other types but 5 end with state 4 only if both
	 * speeds are 0; type 5 depends on levelMode. The carry is then cleared.
	 */
	private void releaseGrab() {
		if (grabbedIndex != -1) {
			if (grabType == 7) {setObjectState(grabbedIndex, (byte) 3); spawnEffectBurst(objState[grabbedIndex][0], objState[grabbedIndex][1], true);}
			else if (grabType == 8) {
			    if (objState[grabbedIndex][0] > worldWidth - 50) {
					setObjectState(grabbedIndex, (byte) 4);
					setObjectState(linkTable[levelIndex][grabbedIndex][0], (byte) 5);
					SuperMIDlet.game.stopSound();
				} else {
					objState[grabbedIndex][4] = storedSpeedX; storedSpeedX = 0;
					setObjectState(grabbedIndex, (byte) 2);
				}
			} else if (grabType != 5) {
			    if (objState[grabbedIndex][4] == 0 && objState[grabbedIndex][5] == 0) {setObjectState(grabbedIndex, (byte) 4);}	
			} else {
			    // In mode 5 only the animation for its current state is reset.
			    if (levelMode == 5) {setObjectAnim(grabbedIndex, objState[grabbedIndex][3]);}
				else if (levelMode == 2 && playerX > 673) {setObjectState(grabbedIndex, (byte) 4);}
				else if ((levelMode == 0 || levelMode == 3)) {setObjectState(grabbedIndex, (byte) 4);}
			}
			
			pendingAction = -1; grabbedIndex = -1;
		}
	}
	
	/**
	 * Returns without effect when the state is unchanged or already 5, so removal is final. Other
	 * states pick their animation pair, and removing the carried object drops it. Ending with 3 or
	 * 4 adds a score by type, positive for 4 and negative for 3, times 80 in challenge mode, with
	 * a popup clamped 12 px inside the view.
	 */
	private void setObjectState(int index, byte state) {
		int y = 0, type = (levelObjects[levelIndex][index][0] & 0xFF), value = 0;
		
		if (objState == null || (objState[index][3] == state) || (objState[index][3] == 5)) {return;}
		
		objState[index][3] = state;
		if (state != 5) {setObjectAnim(index, state);}
		else if (index == grabbedIndex) {grabbedIndex = -1;}
		
		if (state == 3 && objFlags[index][1]) {
		    // An object with flag 1 that ends with state 3 moves the script to its last two
		    // arguments and stops it waiting.
		    Game.scriptPos = Game.scriptArgs.length - 2;
            Game.scriptWaiting = false;
		}
		
		if (state == 4 || state == 3) {
			int x = objState[index][0] - cameraX;
			y = objState[index][1] - cameraY;
			
			switch (type) {
				case 0: value = (state == 4) ? 5 : -5; break;
				case 1: value = (state == 4) ? 25 : -25; break;
				case 2: value = (state == 4) ? 15 : 0; break;
				case 5:
					if ((grabbedIndex != -1) && (objState[grabbedIndex][11] == 1) && (state == 4)) {value = 8;} 
					else {value = (state == 4 ? 16 : -16);}
					break;
				case 6: value = (state == 4) ? 25 : -25; break;
				case 7: 
					value = (state == 4) ? 20 : -20;
					// Ending a type 7 also removes every type 23 object by writing state 5
					// directly, so they get no score or popup.
					for (int i = 0; i < objState.length; i++) {if ((levelObjects[levelIndex][i][0] & 0xFF) == 23) {objState[i][3] = 5;}}
					break;
				case 8: value = (state == 4) ? 15 : -15; break;
				case 9: value = (state == 4) ? 10 : -10; break;
				// Type 10 popups sit 57 px left of the object. A type 1 ending with state 4 scores
				// 25, or 2000 in challenge mode.
				case 10: value = (state == 4) ? 50 : -50; x -= 57; break;
				case 11: value = (state == 4) ? 10 : -10; break;
				case 12: value = (state == 4) ? 10 : -10; break;
				case 13: value = (state == 4) ? 25 : -25; break;
                case 18: value = (state == 4) ? 5 : -5; break;
				case 22: value = (state == 4) ? 5 : -5; break;
				case 23: value = -5; break;
			}
			
			if (Game.challengeMode) {value *= 80;}
			
			if (value != 0) {SuperMIDlet.game.addScore(value);}
			
			if (x < 0) {x = 12;}
			else if (x > viewWidth) {x = viewWidth - 12;}
			if (y < 0) {y = 12;}
			else if (y > viewHeight) {y = viewHeight - 12;}
			
			String text;
			if (value > 0) {text = "+" + value;}
			else {text = String.valueOf(value);}
			
			if (value != 0) {SuperMIDlet.game.addPopup(text, "", x, y);}
		}
	}
	
	/**
	 * Returns the last active type 2 object within 8 px horizontally and 30 px vertically of the
	 * player, or -1.
	 */
	private int findNearbyEnemy(int x, int y) {
		int match = -1;
		
		if (levelIndex < levelObjects.length && levelIndex != -1 && objState != null) {
			for (int i = 0; i < levelObjects[levelIndex].length; i++) {
				if ((levelObjects[levelIndex][i][0] & 0xFF) == 2) {
					if (objState[i][3] < 3 && objState[i][3] > 0) {if (Math.abs(playerX - objState[i][0]) < 8 && Math.abs(playerY - objState[i][1]) < 30) {match = i;}}
				}
			}
		}
		
		return match;
	}
	
	/**
	 * flag selects frame 1 of sheet 9, shifted 18 px left when facing left and 8 px right
	 * otherwise, or frame 0 shifted 18 px right.
	 */
	private void drawTarget(Graphics g, int xr, int yr, boolean flag) {
		if (flag) {drawObjectFrame(g, 9, 1, xr + (facing == 2 ? -18 : 8), yr);}
		else {xr += 18; drawObjectFrame(g, 9, 0, xr, yr);}
	}
	
	/**
	 * Shows the action-mode icon, frames 2 to 4 of sheet 9, at the top-right corner point; other
	 * modes draw nothing.
	 */
	public void drawHud(Graphics g) {
		switch (Game.actionMode) {
			case 0: drawObjectFrame(g, 9, 2, viewWidth, 0); break;
			case 1: drawObjectFrame(g, 9, 3, viewWidth, 0); break;
			case 2: drawObjectFrame(g, 9, 4, viewWidth, 0); break;
		}
	}
	
	/**
	 * Returns the screen x of the grapple target on beam row lineY, setting grappling and
	 * grappleIndex. Types 0 and 12 must be on the facing side, on screen and on the row, and the
	 * one nearest fromX wins; any on-screen type 6 is taken without those checks.
	 */
	private int findGrappleTarget(int lineY, int fromX) {
		// targetX starts at 2^24 - 1, so any target in range is closer; with no hit it is
		// returned unchanged.
		int match = -1, targetX = 16777215;
		int a = -1, b = -1;
		
		if (levelIndex > -1 && objState != null) {
			for (int i = 0; i < levelObjects[levelIndex].length; i++) {
				if (((objState[i][3] == 1) || (objState[i][3] == 2)) && objHealth[i] > 0) {
					byte id = (byte) (levelObjects[levelIndex][i][0] & 0xFF);
					
					if ((id != 0) && (id != 12)) {
						if ((id == 6) && (objState[i][0] - cameraX > 0) && ((objState[i][0] - cameraX) < MidiGameCanvas.width)) {
							grappling = true;
							targetX = objState[i][0] - cameraX;
							grappleIndex = i;
						}
					} else {
						switch (id) {
							case 0: a = 4; b = 6; break;
							case 12: a = 3; b = 8; break;
						}
						
						// A type 0 counts when the row lies within 6 px above its point and a type
						// 12 when within 8 px either way; a sets the margin from the screen sides.
						if (((id == 0 && objState[i][1] - cameraY > lineY && objState[i][1] - cameraY - b < lineY) || (id == 12 && Math.abs(objState[i][1] - cameraY - lineY) < b))
								&& (objState[i][0] - cameraX - a > 0) && (objState[i][0] - cameraX + a < MidiGameCanvas.width)
								&& ((objState[i][0] < playerX && facing == 2) || (objState[i][0] > playerX && facing == 3))) {
							grappling = true;
							int itemX = objState[i][0] - cameraX;
							if (Math.abs(fromX - itemX) < Math.abs(fromX - targetX)) {
								targetX = itemX;
								grappleIndex = i;
							}
						}
					}
				}
			}
		}
		
		return targetX;
	}
	
	/**
	 * Picks the record's animation pair for a state: bytes 18-19 for 2, 20-21 for 3, 22-23 for 4
	 * and 16-17 for any other value, restarting at frame 0.
	 */
	private void setObjectAnim(int index, int state) {
		int pos = 16;
		
		if (state == 2) {pos = 18;}
		else if (state == 3) {pos = 20;}
		else if (state == 4) {pos = 22;}
		objState[index][9] = (levelObjects[levelIndex][index][pos] & 0xFF);
		objState[index][10] = (levelObjects[levelIndex][index][pos + 1] & 0xFF);
		objState[index][6] = 0;
		objState[index][7] = 0;
	}
	
	private boolean isBehindPlayer(byte id, int kind, int mode) {
	    byte depth = drawDepths[id];
	    
		// Cases fall through, so each earlier group also accepts the looser limits below it: state
		// 1 allows depths up to 5.
		switch (kind) {
			case 1: case 2: case 4: case 40: case 41: case 42: case 43: case 45: case 47: case 59: if (depth < 2) {return true;}
			case 48: case 50: case 51: case 52: case 53: case 54: if (depth < 4) {return true;}
			case 55: case 56: if (depth < 5) {return true;}
			case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12:
			case 20: case 21: case 22: case 23: case 44: case 46: case 49:
			case 57: case 58: case 61: if (depth < 6) {return true;}
		}
		
		// States not listed, and those whose limits all fail, report the object as not behind.
		return false;
	}
	
	/**
	 * Requests one effect per slot, three in all, at random offsets of -19 to 19 px; only free
	 * slots take one. shake sets Game.shakeCount to 6.
	 */
	public void spawnEffectBurst(int x, int y, boolean shake) {
		for (int i = 0; i < effectType.length; i++) {spawnEffect(4, 9, x + (rng.nextInt() % 20), y + (rng.nextInt() % 20));}
		if (shake) {Game.shakeCount = 6;}
	}
	
	/**
	 * One dust effect within 4 px of the point.
	 */
	private void spawnDust(int x, int y) {
		spawnEffect(4, 9, x + (rng.nextInt() % 5), y + (rng.nextInt() % 5));
	}

	/**
	 * True when object index lies inside an active lift, between its sides and from its top to 30
	 * px below its bottom. Each loop pass also pins a carried object to the player and ends it
	 * with state 4 once above y 84.
	 */
	private boolean isUnderLift(int index) {
		int type = 0;
		boolean result = false;
	
		for (int i = 0; i < levelObjects[levelIndex].length; i++) {
			type = (levelObjects[levelIndex][i][0] & 0xFF);
			
			if (grabbedIndex == index) {
				objState[index][0] = playerX;
				objState[index][1] = playerY;
			}
			
			if (objState[index][1] < 84) {setObjectState(index, (byte) 4);}
			
			if (type == 19) {
				if ((objState[i][10] == 1) || (objState[i][9] == 1)) {
					if ((objState[index][0] > objState[i][0]) && (objState[index][0] < objState[i][4])) {
						if ((objState[index][1] < objState[i][5] + 30) && (objState[index][1] > objState[i][1])) {result = true;}
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * A vertical gauge at the right edge: y is (viewHeight - h) >> 1 because - binds tighter than
	 * >>, centring it; the fill shows cameraBottomOffset against worldHeight and a bar marks 40,
	 * where combat starts. With h 160, world 800 and offset 400 it fills 80 px.
	 */
	private void drawMeter(Graphics g, int w, int h) {
		int x = viewWidth - w - 5;
		int y = viewHeight - h >> 1;
		int sx = h * cameraBottomOffset / worldHeight;
		int sy = h * 40 / worldHeight;
		
		SuperMIDlet.game.resetClip(g);
		
		g.setColor(12772850);
		g.fillRect(x, y, w, h);
		
		g.setColor(78714);
		g.fillRect(x, (y + h) - sx, w, sx);
		
		g.setColor(0);
		g.drawRect(x, y, w, h);
		
		g.setColor(16448250);
		g.fillRect(x - 2, (y + h) - sy, w + 4, 2);
		g.setColor(0);
		g.drawRect(x - 2, (y + h) - sy, w + 4, 2);
	}
	
	/**
	 * Bar of width w above the object scaled by health / 128; type 12 shows damage taken, the
	 * distance of health from 128, instead. Health 64 with w 24 fills 12 px. Each draw counts
	 * hitFlash down, so the bar lasts 20 draws.
	 */
	private void drawObjectHealthBar(Graphics g, int w, int i) {
		int x = (objState[i][0] - (w >> 1)) - cameraX;
		int y = objState[i][1] - cameraY - 15;
		int dataValue = 0;
	
		int id = (levelObjects[levelIndex][i][0] & 0xFF);
		if (id == 12) {dataValue = Math.abs(objHealth[i] - 128) * w >> 7;}
		else {dataValue = objHealth[i] * w >> 7;}
		
		SuperMIDlet.game.resetClip(g);
		
		g.setColor(10031377);
		g.fillRect(x, y, w, 4);
		g.setColor(16716049);
		g.fillRect(x, y, dataValue, 4);
		g.setColor(0);
		g.drawRect(x, y, w, 4);
		
		if (objHealth[i] < 0) {hitFlash = 0;}
		else {hitFlash--;}
	}

	/**
	 * Leaves no collision box passable.
	 */
	public void clearLinks() {
		if (linkedObjects != null) {
			for (int i = 0; i < linkedObjects.length; i++) {linkedObjects[i] = -1;}
		}
	}
	
	/**
	 * With objState gone, objects are skipped by update and drawing until loadLevel runs again.
	 */
	public void reset() {
		linkedObjects = null;
		objState = null;
		grabbedIndex = -1;
		nearbyIndex = -1;
	}
}
