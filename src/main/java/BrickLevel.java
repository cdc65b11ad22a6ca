/*
 * Runs a brick-breaking level whose data is almost entirely static and shared by one instance held
 * in current. Bricks live as packed ints per layer in cellGrid, mirrored by a per-row occupancy
 * bitmask that traceBricks, findBrick and pickBrick query and that breakBrick clears. startLevel
 * builds the paddle, four balls and four capsules, then either opens the level picker (state 0) or
 * loads the resumed level; loadLevel reads the level and startPlaying sets state 1 and schedules
 * event 1 to put ball 0 on the paddle. Each frame, update moves the sprites and capsules, frames
 * the camera around balls and paddle, and schedules timed events that processEvent later turns
 * into a lost life, game over (state 4), level complete (state 5) or advancing.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * startLevel creates the single instance and dispose clears it again. Instance methods such as
 * update, paint and paintOverlay read the static fields below rather than instance state.
 */
final class BrickLevel extends Node {
    /**
     * World size of one cell. paint and setBoardSize use 5 pixels per cell, so toFixed(5) keeps
     * the world grid and the pixel grid aligned.
     */
    static final int cellSize = Node.toFixed(5);

    /**
     * Nodes updated and painted each frame. update removes entries carrying flag 2 at the end of a
     * frame, and paint sorts the vector in place by depth, so its order persists between frames.
     */
    static Vector sprites = new Vector();

    /**
     * One-element buffer that showMessage stores a text id in and passes as the message object.
     * Each showMessage call overwrites the id shown by the previous one.
     */
    private static short shortBuf[] = new short[1];
    private static Object message;
    /**
     * 0 means a timed message whose clock has not started; update then sets it to now plus 2000
     * ms. -1 means the message stays until cleared. Any other value is the absolute time after
     * which update clears message.
     */
    private static long messageTimeout;
    /**
     * Half the message height, subtracted from centerY in paintOverlay so the message is centred
     * vertically.
     */
    private static int messageOffset;
    static int frameCount;
    /**
     * Level whose bricks are in cellGrid; processEvent and paintOverlay index bestTimes with it,
     * and the game-over retry reloads it.
     */
    static int loadedLevel;
    /**
     * Level shown in the picker or about to be loaded; the picker keeps it within
     * 0..unlockedLevels.
     */
    static int currentLevel;
    /**
     * Highest level id the picker may select. saveProgress only ever raises it.
     */
    static int unlockedLevels = 0;
    static int selectedLevel = 0;
    static int savedLives = 0;
    /**
     * Twelve best times, one per level id, in levelTime units; 0 means no record yet. Allocated by
     * loadProgress.
     */
    static int bestTimes[] = null;
    static int lives;
    /**
     * -1 after reset, 0 picker or level intro, 1 playing, 3 after the last level is finished in
     * resume mode, 4 game over, 5 level complete.
     */
    private static int state;
    /**
     * Incremented once per update frame while the paddle lacks flag 2; formatTime treats it as
     * sixteenths of a second.
     */
    static int levelTime = 0;
    /**
     * Raised by power-up 6 and cleared by resetPowerUps.
     */
    static int bombRange = 0;
    /**
     * Raised by power-up 4; paint draws it as a white bar of this many pixels rising from the
     * bottom of the board.
     */
    static int meterValue = 0;
    /**
     * 0 when nothing is pending; otherwise the event type processEvent fires once Game.nowMillis
     * passes eventTime. Only one event can be pending at a time.
     */
    static int pendingEvent = 0;
    static long eventTime = 0;
    /**
     * World offset of cell 0, one pixel in from the board edge, matching the border line paint
     * draws at left - 1 and top - 1.
     */
    static final int originX = Node.toFixed(1);
    static final int originY = Node.toFixed(1);
    /**
     * Map width in cells. mapHeight is the stored height plus 5 extra rows (see readLevel), and
     * sizes occupancy.
     */
    static int mapWidth = 0;
    static int mapHeight = 0;
    static int boardWidth = 0;
    static int boardHeight = 0;
    static int boardWorldWidth = 0;
    static int boardWorldHeight = 0;
    static int outerWidth = 0;
    static int outerHeight = 0;
    /**
     * World-unit size of the board including its borders, returned by getPixelWidth and
     * getPixelHeight.
     */
    static int gridRight = 0;
    static int gridBottom = 0;
    /**
     * [0] is x and [1] is y; [axis][0] is the board's world minimum and [axis][1] its maximum.
     * breakBrick clamps capsule x to cellBounds[0].
     */
    static int cellBounds[][] = new int[2][2];
    /**
     * World y past which updateCapsules frees a capsule: the screen bottom when the whole board
     * fits on screen, otherwise the board bottom.
     */
    static int limitY = 0;
    static Font capsuleSprites = null;
    /**
     * The three palette ids last passed to loadBricks; a repeat call with the same three returns
     * without reloading.
     */
    static byte paletteIndices[] = null;
    /**
     * One sprite set per palette; paintBricks draws layer l with brickSprites[l], so layerCount
     * must not exceed the three sets loadBricks creates.
     */
    static Font brickSprites[] = null;
    /**
     * Per brick type size in cells (pixel size divided by 5, truncated), indexed by the type in
     * bits 16..23 of a cell.
     */
    static byte brickCellW[] = null;
    static byte brickCellH[] = null;
    /**
     * Per brick type size in pixels, used by paintBricks for its clip test.
     */
    static byte brickPixW[] = null;
    static byte brickPixH[] = null;
    /**
     * Per brick type a mask with the top brickCellW bits of a long set, built by loadBricks.
     */
    static long brickMasks[] = null;
    /**
     * Number of brick layers, one less than the count stored in the level file.
     */
    static int layerCount = 0;
    /**
     * Per layer, one packed int per brick: cell y in bits 0..7, cell x in 8..15, type in 16..23,
     * broken at bit 24, unbreakable at bit 27, and the file's flag bits from bit 29 up. Bits
     * 30..31 also carry the flash countdown.
     */
    static int cellGrid[][] = null;
    /**
     * One long per map row with bit (63 - x) set for every cell a live brick covers in any layer.
     * Shifts wrap modulo 64, so columns must stay within 0..63.
     */
    static long occupancy[] = null;
    /**
     * The level counts as clear once brokenCount reaches breakableCount; brokenCount rises with
     * every breakBrick call.
     */
    static int breakableCount = 0;
    static int brokenCount = 0;
    static Paddle paddle = null;
    /**
     * Four balls built once by initObjects and reused across levels; a ball with flag 2 is out of
     * play and can be relaunched by splitBalls.
     */
    static Ball balls[] = null;
    /**
     * Node that update moves to the centre of the framed box and hands to Game.cameraTarget while
     * the paddle is in play.
     */
    static Node cameraFocus = null;
    /**
     * Box around the active balls (and paddle, when it fits), recomputed each playing frame to
     * place cameraFocus.
     */
    static int minY = 0;
    static int minX = 0;
    static int maxX = 0;
    static int maxY = 0;
    /**
     * Pool of four falling capsules; a capsule with flag 2 is free for acquireCapsule.
     */
    private static AnimatedSprite capsules[] = null;
    /**
     * A drop is rolled when Node.random(0, 0xFF) comes out below this; reset sets it to 0x40.
     */
    static int powerUpRarity;
    /**
     * Type of the last drop, which pickPowerUp avoids repeating.
     */
    static int lastPowerUp;
    /**
     * First frameCount at which breakBrick may spawn another capsule.
     */
    static long nextDropFrame;
    /**
     * Text objects from TextLoader; each is released before being rebuilt by updateLevelTitle or
     * formatTime.
     */
    static Object titleText = null;
    static Object bestTimeText = null;
    static Object runTimeText = null;
    /**
     * Sound id queued for the end of the current frame, -1 when none; update plays it at most once
     * and then resets it.
     */
    private static byte pendingSound;
    /**
     * themeOf of the loaded level; selects the background colour and the palettes loadBricks uses.
     */
    private static int themeIndex = 0;
    /**
     * Indexed by themeIndex, which themeOf keeps within 0..3 for level ids 0..11.
     */
    private static final int themeColors[] = {0x3F6931, 0x605438, 0xE30F0C, 0x617682};
    /**
     * Item ids given to Menu.buildMenu. runMenu handles 25 by closing, 21 with a confirm prompt,
     * and 8 and 19 through sub-menus. menuActionsAlt is the same array, so both modes build the
     * same items.
     */
    private static final short menuActions[] = {25, 8, 19, 21};
    private static final short menuActionsAlt[] = BrickLevel.menuActions;
    /**
     * Result arrays reused by crossRow (scratchA) and crossColumn (scratchB). Because they are
     * distinct, traceBricks can hold one crossing of each kind at once; each is overwritten by the
     * next call of its own method.
     */
    private static int scratchA[] = {0, 0};
    private static int scratchB[] = {0, 0};
    /**
     * Outputs of traceBricks, valid after it returns true: the occupied cell reached and the world
     * point where the segment enters it.
     */
    static int pathCellX = 0;
    static int pathCellY = 0;
    static int pathX = 0;
    static int pathY = 0;
    /**
     * 0 entered through a column line moving right, 2 moving left, 1 through a row line moving
     * down, 3 moving up, -1 at a corner where both crossings share an x or y.
     */
    static int pathDirection = -1;

    /**
     * Only startLevel creates the instance.
     */
    private BrickLevel() {
    }

    /**
     * Clears flag 0x40 first so paint draws nothing more. If flag 1 is not yet set, it sets it and
     * then spins with Thread.yield until flag 2 is set; that loop ends only when another thread
     * sets flag 2. Finally the shared instance is dropped.
     */
    final void dispose() {
        setFlag(0x40, false);

        if(!hasFlag(1)) {
            setFlag(1, true);
            while(!hasFlag(2))
              Thread.yield();
        }

        BrickLevel.current = null;
    }

    /**
     * Drops any message and sets flag 1 on current, the same flag dispose sets. The menu, the
     * picker, game over and the final screen call it to leave the level.
     */
    private static void resetMessage() {
        BrickLevel.message = null;
        current.setFlag(1, true);
    }

    /**
     * Reads record 0, laid out as written by saveProgress: unlocked level, selected level, lives,
     * then 12 four-byte best times from offset 3. With no record it falls back to level 0, 3 lives
     * and no best times. bestTimes is allocated only once and then reused.
     */
    static final void loadProgress() {
        if(BrickLevel.bestTimes == null)
            BrickLevel.bestTimes = new int[12];

        byte bytes[] = null;

        if((bytes = ResourceTable.getData(0)) == null) {
            BrickLevel.unlockedLevels = BrickLevel.selectedLevel = 0;
            BrickLevel.savedLives = 3;

            for(int i = 0; i < BrickLevel.bestTimes.length; i++)
                BrickLevel.bestTimes[i] = 0;

            return;
        }

        BrickLevel.unlockedLevels = bytes[0];
        BrickLevel.selectedLevel  = bytes[1];
        // A save pointing at level 0 always restores 3 lives, whatever byte 2 holds.
        BrickLevel.savedLives     = (BrickLevel.selectedLevel == 0) ? 3 : bytes[2];

        int offset = 3;

        for(int i = 0; i < BrickLevel.bestTimes.length; i++) {
            BrickLevel.bestTimes[i] = ResourceTable.readInt(bytes, offset);
            offset += 4;
        }
    }

    /**
     * Stores levelId as the resume point and raises unlockedLevels if needed; for example unlocked
     * 4 with saveProgress(6, 2) gives unlocked 6, while saveProgress(2, 2) leaves it at 4. Values
     * go in as single bytes, so anything above 127 wraps when stored.
     */
    static final void saveProgress(int levelId, int lives) {
        BrickLevel.selectedLevel = levelId;
        BrickLevel.savedLives = lives;

        if(BrickLevel.selectedLevel > BrickLevel.unlockedLevels)
            BrickLevel.unlockedLevels = BrickLevel.selectedLevel;

        // 51 bytes = 3 header bytes + 12 best times x 4 bytes. bestTimes must already exist, which
        // loadProgress ensures.
        byte bytes[] = new byte[51];
        (bytes)[0] = (byte)BrickLevel.unlockedLevels;
        (bytes)[1] = (byte)BrickLevel.selectedLevel;
        (bytes)[2] = (byte)BrickLevel.savedLives;

        int offset = 3;

        for(int i = 0; i < BrickLevel.bestTimes.length; i++) {
            ResourceTable.writeInt(BrickLevel.bestTimes[i],bytes,offset);
            offset += 4;
        }

        ResourceTable.setData(0,bytes,0,bytes.length);
    }

    /**
     * Removes only the stored record; the in-memory progress fields keep their values until the
     * next loadProgress.
     */
    static final void clearProgress() {
        ResourceTable.clearData(0);
        ResourceTable.syncData();
    }

    /**
     * Returns the shared state to its pre-level defaults, including 3 lives, state -1 and drop
     * rarity 0x40, and releases the three text objects.
     */
    final void reset() {
        super.reset();

        BrickLevel.sprites.setSize(0);

        BrickLevel.message = null;
        BrickLevel.messageTimeout = 0;
        BrickLevel.messageOffset = 0;
        BrickLevel.frameCount = 0;
        BrickLevel.loadedLevel = 0;
        BrickLevel.currentLevel = 0;
        BrickLevel.lives = 3;
        BrickLevel.state = -1;
        BrickLevel.levelTime = 0;
        BrickLevel.bombRange = 0;
        BrickLevel.meterValue = 0;
        BrickLevel.pendingEvent = 0;
        BrickLevel.eventTime = 0;
        BrickLevel.powerUpRarity = 0x40;
        BrickLevel.lastPowerUp = 0;
        BrickLevel.nextDropFrame = 0;
        BrickLevel.brokenCount = 0;
        BrickLevel.pendingSound = -1;

        TextLoader.release(BrickLevel.titleText);
        TextLoader.release(BrickLevel.bestTimeText);
        TextLoader.release(BrickLevel.runTimeText);
    }

    /**
     * resume sets flag 1048576 and starts at selectedLevel. Otherwise play starts at
     * unlockedLevels in the picker.
     */
    static final void startLevel(boolean resume) throws IOException {
        // Creates the single instance lazily; later calls reuse it and only reset it.
        if(BrickLevel.current == null)
            BrickLevel.current = new BrickLevel();

        BrickLevel.current.reset();
        // With cellGrid null, paint computes groupEnd as 0 and skips bricks until loadLevel reads
        // a level.
        BrickLevel.cellGrid = null;
        BrickLevel.current.setFlag(1048576, resume);
        // Resume starts at the saved level; the picker opens on the highest unlocked one.
        BrickLevel.currentLevel = resume ? BrickLevel.selectedLevel : BrickLevel.unlockedLevels;

        updateLevelTitle(BrickLevel.currentLevel);
        // Must run before pauseAll, which dereferences the paddle, balls and capsules.
        initObjects(themeOf(BrickLevel.currentLevel));
        pauseAll();

        // A resumed save at level 0 always starts with 3 lives; otherwise the lives stored with
        // the save are used.
        if(resume)
            BrickLevel.lives = (BrickLevel.selectedLevel == 0) ? 3 : BrickLevel.savedLives;

        BrickLevel.loadedLevel = BrickLevel.currentLevel;
        // In picker mode this only enters state 0 and shows the best time; in resume mode it loads
        // currentLevel straight away.
        resumeLevel();
        // Flag 0x40 turns paint on; dispose turns it off again.
        BrickLevel.current.setFlag(0x40, true);
    }

    /**
     * Pause menu loop. menu.run returns -24 when an item is chosen, which keeps the loop going;
     * any other result ends it. Item 25 is mapped to -23, which closes the menu through onShow(4).
     */
    static final void runMenu() {
        Menu menu = null;

        (menu = new Menu()).overlay = BrickLevel.current;

        boolean rebuildMenu = true;
        boolean firstShow = true;

        short selectedOption;
        int index = 0;

        do {
            if(rebuildMenu) {
                // firstShow is true only for the first build; the menu is rebuilt after item 8's
                // sub-menu returns.
                menu.buildMenu((BrickLevel.current.hasFlag(1048576)) ? BrickLevel.menuActionsAlt : BrickLevel.menuActions, (short)-23, 0x40, firstShow);
                rebuildMenu = false;
                firstShow = false;
            }

            // Restores the highlighted item after each return from run, so a sub-menu does not
            // reset the cursor.
            menu.selectIndex(index, false);

            selectedOption = menu.run();
            index = menu.getSelectedIndex();

            if(selectedOption == -24) {
                short itemId = menu.getSelectedItem().itemId;

                if(itemId == 25)
                    selectedOption = -23;
                else if(itemId == 21) {
                    menu.onShow(4);

                    // On confirm, selectedOption becomes -1, which ends the loop after the level
                    // is left through resetMessage.
                    if(Menu.runPrompt((short)22, 0x40, BrickLevel.current)) {
                        selectedOption = -1;
                        Game.beginTransition(true);

                        if(itemId == 21)
                            resetMessage();
                        else {
                            Game.resetView();
                            resumeLevel();
                        }
                    }
                }
                else if((itemId == 19 || itemId == 20) || itemId == 8) {
                    // Items 19, 20 and 8 open their own sub-menu and then come back to this menu.
                    Menu.runSubMenu(itemId, null, false, 0x40);

                    if(itemId == 8)
                        rebuildMenu = true;
                }
            }

            if(selectedOption == -23)
                menu.onShow(4);
        } while(selectedOption == -24);
    }

    /**
     * Splits each active ball in two, using the first ball with flag 2 as the spare. Both copies
     * start at the active ball's position, their velocities skewed by a third of the other axis.
     * Example: velocity (300, -900) gives (600, -1000) and (0, -800). Flag 0x80 marks both copies
     * so the outer loop skips them (130 = 0x80 | 2), which stops a fresh pair from splitting again
     * in the same call. The flags are cleared at the end.
     */
    static final void splitBalls() {
        int activeIndex,
            spareIndex,
            vx1, vx2,
            vy1, vy2;

        // A ball held on the paddle is released first so it can be split like the others.
        if (BrickLevel.paddle.heldBall != null)
            BrickLevel.paddle.releaseBall();

        for (activeIndex = 0; activeIndex < BrickLevel.balls.length; activeIndex++) {
            if (!BrickLevel.balls[activeIndex].hasAnyFlag(130)) {
                for (spareIndex = 0; spareIndex < BrickLevel.balls.length; spareIndex++) {
                    if (BrickLevel.balls[spareIndex].hasFlag(2)) {
                        vx1 = BrickLevel.balls[activeIndex].velocity[0] - (BrickLevel.balls[activeIndex].velocity[1] / 3);
                        vx2 = BrickLevel.balls[activeIndex].velocity[0] + (BrickLevel.balls[activeIndex].velocity[1] / 3);
                        vy1 = BrickLevel.balls[activeIndex].velocity[1] - (BrickLevel.balls[activeIndex].velocity[0] / 3);
                        vy2 = BrickLevel.balls[activeIndex].velocity[1] + (BrickLevel.balls[activeIndex].velocity[0] / 3);

                        BrickLevel.balls[activeIndex].launch(BrickLevel.balls[activeIndex].position[0], BrickLevel.balls[activeIndex].position[1], vx1, vy1);
                        BrickLevel.balls[spareIndex].launch(BrickLevel.balls[activeIndex].position[0], BrickLevel.balls[activeIndex].position[1], vx2, vy2);
                        BrickLevel.balls[activeIndex].setFlag(0x80, true);
                        BrickLevel.balls[spareIndex].setFlag(0x80, true);
                        // Only the spare is added to sprites; the active ball is already in it.
                        BrickLevel.sprites.addElement(BrickLevel.balls[spareIndex]);
                        break;
                    }
                }
            }
        }

        for (activeIndex = 0; activeIndex < BrickLevel.balls.length; activeIndex++)
            BrickLevel.balls[activeIndex].setFlag(0x80, false);
    }

    /**
     * Per-frame logic. While flag 1024 is set (runMenu is open) it does nothing; with flag 2048 it
     * waits for any key before doing anything.
     */
    final void update() {
        if (hasFlag(1024)) return;

        if (hasFlag(2048) && Game.getKeys() == 0) return;

        // In state 1 the pause menu opens when flag 524288 is set, or when input is not masked by
        // flag 256 and key 0x400 is down. runMenu blocks, and flag 1024 makes any update or
        // paintOverlay call in the meantime return early.
        if (BrickLevel.state == 1 && (hasFlag(524288) || !(hasFlag(256) || (Game.getKeys() & 0x400) == 0))) {
            setAndClearFlags(1024, 524288);
            runMenu();
            setFlag(1024, false);
            return;
        }

        BrickLevel.frameCount++;

        // Flag 256 masks all input for this frame.
        int keys = (hasFlag(256)) ? 0 : Game.getKeys();

        // Final screen: a confirm key (0x300) leaves the level.
        if (BrickLevel.state == 3) {
            if ((keys & 0x300) != 0x0) {
                Game.beginTransition(true);
                resetMessage();
            }
        }
        else if (BrickLevel.state == 0) {
            boolean isPicker = (!hasFlag(1048576));

            if ((keys & 0x300) != 0x0) {
                // Confirm loads the chosen level. The picker always grants 3 lives; resume mode
                // uses the saved count.
                BrickLevel.lives = (isPicker) ? 3 : BrickLevel.savedLives;
                Game.beginTransition(true);
                Game.resetView();
                loadLevel(BrickLevel.currentLevel);
            }
            else if (isPicker) {
                // Keys 0x2 and 0x40 step through 0..unlockedLevels and wrap at both ends. Example:
                // with unlockedLevels 2 at level 2, key 0x2 gives 3, which wraps to 0. The title
                // and best time are rebuilt for the new level.
                if ((keys & 0x2) != 0x0) {
                    BrickLevel.currentLevel++;

                    if (BrickLevel.currentLevel > BrickLevel.unlockedLevels)
                        BrickLevel.currentLevel = 0;
                    Game.scrollPhase = 0;

                    updateLevelTitle(BrickLevel.currentLevel);
                    BrickLevel.bestTimeText = formatTime(BrickLevel.bestTimes[BrickLevel.currentLevel], BrickLevel.bestTimeText);
                }
                else if ((keys & 0x40) != 0x0) {
                    BrickLevel.currentLevel--;

                    if (BrickLevel.currentLevel < 0)
                        BrickLevel.currentLevel = BrickLevel.unlockedLevels;
                    Game.scrollPhase = 0;

                    updateLevelTitle(BrickLevel.currentLevel);
                    BrickLevel.bestTimeText = formatTime(BrickLevel.bestTimes[BrickLevel.currentLevel], BrickLevel.bestTimeText);
                }
                else if ((keys & 0x400) != 0x0) {
                    Game.beginTransition(true);
                    resetMessage();
                }
            }
        }
        else {
            // A timed message starts its 2-second clock on the first frame it is seen here;
            // messages with timeout -1 never expire.
            if (BrickLevel.message != null) {
                if (BrickLevel.messageTimeout == 0)
                    BrickLevel.messageTimeout = (Game.nowMillis + 2000L);
                else if (BrickLevel.messageTimeout >= 0 && Game.nowMillis > BrickLevel.messageTimeout)
                    BrickLevel.message = null;
            }

            // spriteCount is read before the loop, so sprites added during these updates (a
            // capsule from breakBrick, a spare ball from splitBalls) first run on the next frame.
            int index,
                spriteCount = BrickLevel.sprites.size();

            for (index = 0; index < spriteCount; index++) {
                Node n = (Node)BrickLevel.sprites.elementAt(index);

                // Sprites already flagged 2 are not updated and are removed below.
                if (!n.hasFlag(2))
                    n.update();
            }

            updateCapsules();

            // Checked after this frame's updates, so a brick broken this frame counts.
            boolean levelClear = BrickLevel.brokenCount >= BrickLevel.breakableCount;

            if (BrickLevel.state == 5) {
                // A key advances at once, so the pending auto-advance (event 4) is dropped.
                if ((keys & 0x300) != 0) {
                    BrickLevel.pendingEvent = 0;
                    advanceLevel();
                }
            }
            else if (BrickLevel.state == 4) {
                // Game over: confirm retries loadedLevel with saved lives in resume mode or 3 in
                // the picker. Key 0x400 leaves the level in resume mode and goes back to the
                // picker otherwise.
                if ((keys & 0x300) != 0) {
                    BrickLevel.lives = (BrickLevel.current.hasFlag(1048576)) ? BrickLevel.savedLives : 3;
                    Game.beginTransition(true);
                    Game.resetView();
                    loadLevel(BrickLevel.loadedLevel);
                }
                else if ((keys & 0x400) != 0) {
                    if (BrickLevel.current.hasFlag(1048576)) {
                        Game.beginTransition(true);
                        resetMessage();
                    }
                    else {
                        Game.beginTransition(false);
                        Game.resetView();
                        resumeLevel();
                    }
                }
            }
            else {
                // Every other state, including playing: the box is reset each frame and stays at 0
                // while the paddle has flag 2.
                BrickLevel.minX = 0;
                BrickLevel.maxX = 0;
                BrickLevel.minY = 0;
                BrickLevel.maxY = 0;

                boolean paddleInPlay = false;
                int b, px, py;
                long nearestDist, dist, dx, dy;

                // The box starts inverted (min at the board's right, max at its left) so that the
                // balls alone set it. levelTime counts only frames in which the paddle is in play.
                if (!BrickLevel.paddle.hasFlag(2)) {
                    BrickLevel.minX = getRight();
                    BrickLevel.maxX = getLeft();
                    BrickLevel.minY = getBottom();
                    BrickLevel.maxY = getTop();
                    paddleInPlay = true;
                    BrickLevel.levelTime++;
                }

                boolean ballFound = false;
                boolean showPreview = hasFlag(8192);

                for (b = 0; b < BrickLevel.balls.length; b++) {
                    if (!BrickLevel.balls[b].hasFlag(2)) {
                        ballFound = true;

                        // The box only grows when the paddle is in play; otherwise it is left at
                        // zero and the camera is released below.
                        if (paddleInPlay) {
                            if ((px = BrickLevel.balls[b].getLeft()) < BrickLevel.minX)
                                BrickLevel.minX = px;

                            if ((px = BrickLevel.balls[b].getRight()) > BrickLevel.maxX)
                                BrickLevel.maxX = px;

                            if ((py = BrickLevel.balls[b].getTop()) < BrickLevel.minY)
                                BrickLevel.minY = py;

                            if ((py = BrickLevel.balls[b].getBottom()) > BrickLevel.maxY)
                                BrickLevel.maxY = py;
                        }

                        // With flag 8192 set by power-up 5, each active ball also calls
                        // checkCollision with the paddle every frame.
                        if (showPreview)
                            BrickLevel.balls[b].checkCollision(BrickLevel.paddle);
                    }
                }

                if (paddleInPlay) {
                    // When the balls span more than the view, the box is slid so the ball nearest
                    // the paddle stays inside it.
                    if (BrickLevel.maxX - BrickLevel.minX > Game.viewWidth || BrickLevel.maxY - BrickLevel.minY > Game.viewHeight) {
                        int paddleCenterX = BrickLevel.paddle.getCenterX();
                        int paddleCenterY = BrickLevel.paddle.getCenterY();

                        nearestDist = Long.MAX_VALUE;
                        Ball ball = null;

                        // Keep the ball nearest to the paddle in view.
                        for (b = 0; b < BrickLevel.balls.length; b++) {
                            if (!BrickLevel.balls[b].hasFlag(2)) {
                                dx = paddleCenterX - BrickLevel.balls[b].position[0];
                                dy = paddleCenterY - BrickLevel.balls[b].position[1];
                                dist = dx * dx + dy * dy;

                                if (dist < nearestDist) {
                                    nearestDist = dist;
                                    ball = BrickLevel.balls[b];
                                }
                            }
                        }

                        if (ball != null) {
                            int leftBoundary, rightBoundary, topBoundary, bottomBoundary;

                            // Half the overflow becomes a margin on each side; the box slides only
                            // if the ball sits outside the inner band. Example: box 0..1000 with
                            // viewWidth 600 gives margin 200 and band 200..800. A ball at 900
                            // shifts the box by 100 to 100..1100, moving the centre from 500 to
                            // 600, so a 600-wide view spans 300..900 and still contains the ball.
                            if (((px = ((BrickLevel.maxX - BrickLevel.minX - Game.viewWidth) >> 1)) > 0x0)) {
                                leftBoundary = BrickLevel.minX + px;
                                rightBoundary = BrickLevel.maxX - px;
                                px = 0x0;

                                if (ball.position[0] < leftBoundary)
                                    px = ball.position[0] - leftBoundary;
                                else if (ball.position[0] > rightBoundary)
                                    px = ball.position[0] - rightBoundary;

                                BrickLevel.minX += px;
                                BrickLevel.maxX += px;
                            }

                            if (((py = ((BrickLevel.maxY - BrickLevel.minY - Game.viewHeight) >> 1)) > 0x0)) {
                                topBoundary = BrickLevel.minY + py;
                                bottomBoundary = BrickLevel.maxY - py;
                                py = 0x0;

                                if (ball.position[1] < topBoundary)
                                    py = ball.position[1] - topBoundary;
                                else if (ball.position[1] > bottomBoundary)
                                    py = ball.position[1] - bottomBoundary;

                                BrickLevel.minY += py;
                                BrickLevel.maxY += py;
                            }
                        }
                    }

                    // Widens the box to also take in the paddle; the wider box is used only when
                    // it fits in the view, otherwise the ball-only box stands.
                    int contentLeft = BrickLevel.paddle.getRight(),
                        contentRight,
                        contentBottom;

                    if (BrickLevel.minX < contentLeft)
                        contentLeft = BrickLevel.minX;

                    contentRight = BrickLevel.paddle.getLeft();

                    if (BrickLevel.maxX > contentRight)
                        contentRight = BrickLevel.maxX;

                    if (contentRight - contentLeft < Game.viewWidth) {
                        BrickLevel.maxX = contentRight;
                        BrickLevel.minX = contentLeft;
                    }

                    int contentTop;

                    BrickLevel.cameraFocus.position[0] = BrickLevel.minX + ((BrickLevel.maxX - BrickLevel.minX) >> 1);

                    contentTop = BrickLevel.paddle.getBottom();

                    if (BrickLevel.minY < contentTop)
                        contentTop = BrickLevel.minY;

                    contentBottom = BrickLevel.paddle.getTop();

                    if (BrickLevel.maxY > contentBottom)
                        contentBottom = BrickLevel.maxY;

                    if (contentBottom - contentTop < Game.viewHeight) {
                        BrickLevel.maxY = contentBottom;
                        BrickLevel.minY = contentTop;
                    }

                    BrickLevel.cameraFocus.position[1] = BrickLevel.minY + ((BrickLevel.maxY - BrickLevel.minY) >> 1);

                    // An existing camera target is not overridden. cameraFocus is released again
                    // once the paddle leaves play.
                    if (Game.cameraTarget == null)
                        Game.cameraTarget = BrickLevel.cameraFocus;
                }
                else if (Game.cameraTarget == BrickLevel.cameraFocus)
                    Game.cameraTarget = null;

                // No active ball, none held and no event pending means the ball was lost. Sprites
                // are paused, event 2 is due in 1 s, and paddle flag 2 stops levelTime and the box
                // until the event is handled.
                if (!ballFound && BrickLevel.paddle.heldBall == null && BrickLevel.pendingEvent == 0) {
                    pauseSprites();
                    scheduleEvent(2, 1000);
                    Game.vibrate(200);
                    BrickLevel.paddle.setFlag(2, true);
                }

                // The pendingEvent check also stops this from rescheduling every frame once event
                // 5 is pending.
                if (BrickLevel.pendingEvent != 0 || !levelClear)
                    ;
                else {
                    pauseSprites();
                    // Every ball gets flag 2, so no further bricks are broken while event 5 is
                    // pending.
                    for (b = 0; b < BrickLevel.balls.length; b++)
                        BrickLevel.balls[b].setFlag(2, true);

                    scheduleEvent(5, 1000);
                }
            }

            // Walks backwards so removeElementAt does not shift entries still to be visited.
            for (int i = BrickLevel.sprites.size() - 1; i >= 0; i--) {
                Node n = (Node)BrickLevel.sprites.elementAt(i);

                if(n.hasFlag(2))
                    BrickLevel.sprites.removeElementAt(i);
            }
        }

        // Runs in every state, so events due during the picker or menus still fire.
        processEvent();

        // pendingSound is cleared even when sound is off, so a sound never carries over into a
        // later frame.
        if (ResourceTable.isOptionActive(0x0) && BrickLevel.pendingSound >= 0)
            playSound(BrickLevel.pendingSound);
        BrickLevel.pendingSound = -1;
    }

    /**
     * Overwrites any pending event; for example, scheduling 4 replaces a pending 5.
     */
    static final void scheduleEvent(int type, int delay) {
        BrickLevel.pendingEvent = type;
        BrickLevel.eventTime = Game.nowMillis + delay;
    }

    /**
     * pendingEvent is cleared before the event is handled, so a handler can schedule the next one,
     * as type 5 does with type 4.
     */
    private static void processEvent() {
        if(BrickLevel.pendingEvent == 0 || Game.nowMillis <= BrickLevel.eventTime)
            return;

        int eventType = BrickLevel.pendingEvent;

        BrickLevel.pendingEvent = 0;

        if(eventType == 1) {
            // Put the first ball on the paddle
            BrickLevel.paddle.attachBall(BrickLevel.balls[0]);
            BrickLevel.paddle.setFlag(512, false);
        }
        else if(eventType == 2) {
            // Ball lost -> lose a life or game over
            if(!BrickLevel.current.hasFlag(4096))
                BrickLevel.lives--;

            // Lives may fall to -1 before the game ends, so a start of 3 lives allows four balls
            // in total. For example, losing at 0 lives gives -1, which sets state 4 and shows text
            // 1 untimed.
            if(BrickLevel.lives >= 0) {
                resetPowerUps();
                BrickLevel.paddle.attachBall(BrickLevel.balls[0]);
            }
            else {
                BrickLevel.state = 4;
                showMessage(0x1, false);
            }
        }
        else if(eventType == 5) {
            // Level complete event
            boolean isPicker = !BrickLevel.current.hasFlag(1048576);

            // A stored 0 always counts as beaten; otherwise the run must be strictly faster.
            boolean isNewRecord = ((BrickLevel.bestTimes[BrickLevel.loadedLevel] == 0) || (BrickLevel.levelTime < BrickLevel.bestTimes[BrickLevel.loadedLevel]));

            if(isPicker) {
                if(isNewRecord) {
                    BrickLevel.bestTimes[BrickLevel.loadedLevel] = BrickLevel.levelTime;

                    // Saves with the current resume point and lives, so storage changes only in
                    // bestTimes.
                    saveProgress(BrickLevel.selectedLevel,BrickLevel.savedLives);
                    BrickLevel.bestTimeText = formatTime(BrickLevel.bestTimes[BrickLevel.loadedLevel],BrickLevel.bestTimeText);
                }

                // bestTimeText holds the record and runTimeText this run's time. paintOverlay labels
                // them with texts 47 and 46.
                BrickLevel.runTimeText = formatTime(BrickLevel.levelTime,BrickLevel.runTimeText);
            }

            BrickLevel.current.setFlag(131072, true);
            BrickLevel.paddle.setFlag(2, true);
            resetPowerUps();
            BrickLevel.state = 5;
            BrickLevel.current.setFlag(131072, true);
            scheduleEvent(4, 5000); // Auto-advance after 5 seconds (via eventType == 4)
        }
        else if(eventType == 4)
            advanceLevel();
    }

    /**
     * Gives flag 2 to capsules (flag 16) and type 21 sprites so update drops them, and sets paddle
     * flag 512, which event 1 clears again.
     */
    static final void pauseSprites() {
        int size = BrickLevel.sprites.size();

        for (int i = 0; i < size; i++) {
            Node s = (Node)BrickLevel.sprites.elementAt(i);

            // Hides sprites with flag 16, which acquireCapsule sets, and type 21 sprites.
            if (s.hasFlag(16) || s.type == 21)
                s.setFlag(2, true);
        }

        BrickLevel.paddle.setFlag(512, true);
    }

    /**
     * Clears the effects power-ups leave behind: meter, bombRange, flag 8192, and paddle flags
     * 128, 256, 512 and 2048 (2944 in total). It also sets paddle size 1 and speed level 1, and
     * ball speed 1300, the midpoint of the 900..1700 range that power-ups 8 and 0xF move it
     * within.
     */
    static final void resetPowerUps() {
        BrickLevel.meterValue = BrickLevel.bombRange = 0;
        BrickLevel.current.setFlag(8192, false);

        Ball.speed = 1300; // Reset ball speed.
        BrickLevel.paddle.setFlag(2944, false);
        BrickLevel.paddle.setSize(1, 1);
    }

    /**
     * Draws nothing until startLevel sets flag 64.
     */
    final void paint(Graphics g) {
        if(!hasFlag(64))
            return;

        // The final screen is text 48 centred on the screen.
        if(BrickLevel.state == 3) {
            Game.fillBackground(g, defaultBackColor);
            int y = Game.centerY - (TextLoader.getHeight(48, false) >> 1);
            TextLoader.drawString(g, 48, Game.centerX, y, false, true, Game.maxTextWidth);
            return;
        }

        if(BrickLevel.state == 0) {
            // In picker mode, the title and the best time are drawn as two centred lines. Arrows
            // appear only when more than one level is unlocked.
            if(BrickLevel.titleText != null && !hasFlag(1048576)) {
                Game.fillBackground(g, getDefaultBackColor());
                int maxWidth = Game.maxTextWidth;
                int titleWidth = 0;

                if((titleWidth = TextLoader.measureLine(BrickLevel.titleText)) > maxWidth)
                    titleWidth = maxWidth;

                int lineHeight = TextLoader.fontAdvances[0];
                int y = Game.centerY - (lineHeight + 1);
                int x = Game.centerX - (titleWidth >> 1);

                TextLoader.drawText(g, BrickLevel.titleText, 0x0, x, y, false, maxWidth);

                if(BrickLevel.unlockedLevels > 0)
                    MenuItem.paintArrows(g, x, y, titleWidth, (lineHeight << 1) + 2, false, false, true);

                y = y + (lineHeight + 2);

                int labelWidth = TextLoader.getMaxWidth(47) + 2;
                int lineWidth = TextLoader.measureLine(BrickLevel.bestTimeText) + labelWidth;
                int lineX = Game.centerX - (lineWidth >> 1);

                TextLoader.drawString(g, 47, lineX, y, false, false, 0x0);
                TextLoader.drawText(g, BrickLevel.bestTimeText, 0x0, lineX + labelWidth, y, false, 0x0);
                return;
            }
        }
        else {
            // Flag 512 makes exactly one frame an all-white fill, and clearing the flag here ends
            // it.
            if (hasFlag(512)) {
                Game.fillBackground(g, 0xFFFFFF);
                setFlag(0x200, false);
                return;
            }

            Game.fillBackground(g, BrickLevel.themeColors[BrickLevel.themeIndex]);

            int boardScreenX = Game.toScreenX(0x0);
            int boardScreenY = Game.toScreenY(0x0);
            int left = boardScreenX + 1;
            int top = boardScreenY + 1;
            int sideHeight = Game.screenBottom - top;
            int clipLeft = Game.clipLeft;
            int clipTop = Game.clipTop;
            int clipWidth = Game.clipWidth;
            int clipHeight = Game.clipHeight;

            g.setColor(0xFFFFFF);

            // Each border line is drawn only where it lies inside the clip: white lines around the
            // board's left, top and right edges, with the sides running to the screen bottom.
            if (top > Game.clipTop)
                g.fillRect(left - 1, top - 1, BrickLevel.boardWidth + 1, 1); // Top border.

            int right;

            if ((right = left + BrickLevel.boardWidth) < Game.clipRight)
                g.fillRect(right, top - 1, 1, sideHeight + 1); // Right border.

            if (left > Game.clipLeft)
                g.fillRect(left - 1, top - 1, 1, sideHeight + 1); // Left border.

            // Insertion sort on getDepth. Sprites move back only past strictly deeper ones, so
            // equal depths keep their order. Example: depths [5, 3, 4] become [3, 5, 4], then [3,
            // 4, 5].
            int listSize = BrickLevel.sprites.size();
            int reorderTail = 0;
            int reorderHead = 1;

            // Sort sprite objects by depth
            while (reorderHead < listSize) {
                Node sprite = (Node)BrickLevel.sprites.elementAt(reorderHead);
                Node previous = (Node)BrickLevel.sprites.elementAt(reorderTail);

                if (sprite.getDepth() < previous.getDepth()) {
                    int reorderCursor = reorderHead;
                    do {
                        BrickLevel.sprites.setElementAt(previous, reorderHead);
                        BrickLevel.sprites.setElementAt(sprite, reorderTail);
                        if (reorderTail == 0) break;
                        reorderHead--;
                        reorderTail--;
                        previous = (Node)BrickLevel.sprites.elementAt(reorderTail);
                    } while (reorderTail >= 0 && sprite.getDepth() < previous.getDepth());
                    reorderTail = reorderCursor;
                    reorderHead = reorderCursor + 1;
                    continue;
                }

                reorderTail++;
                reorderHead++;
            }

            // Bricks are keyed (layer << 16 | index) and painted up to each sprite's depth.
            int groupStart = 0;
            int groupEnd = (BrickLevel.cellGrid == null) ? 0 : ((BrickLevel.layerCount - 1) << 16) | (BrickLevel.cellGrid[BrickLevel.layerCount - 1].length);

            for (int groupIndex = 0; groupIndex < listSize; groupIndex++) {
                Node sprite = (Node)BrickLevel.sprites.elementAt(groupIndex);

                // Sprites with flag 1 are neither drawn nor used to advance the brick range.
                if (!sprite.hasFlag(1)) {
                    int groupCursor = sprite.getDepth();

                    if (groupStart < groupCursor && groupStart < groupEnd) {
                        if (groupCursor > groupEnd) groupCursor = groupEnd;
                        paintBricks(g, left, top, groupStart >> 16, groupStart & 0xFFFF, groupCursor >> 16, groupCursor & 0xFFFF, Game.clipLeft, Game.clipTop, Game.clipRight, Game.clipBottom);
                        groupStart = groupCursor;
                    }

                    sprite.paint(g);
                }
            }

            // Bricks after the deepest sprite are painted last.
            if (groupStart < groupEnd)
                paintBricks(g, left, top, groupStart >> 16, groupStart & 0xFFFF, groupEnd >> 16, groupEnd & 0xFFFF, Game.clipLeft, Game.clipTop, Game.clipRight, Game.clipBottom);

            // Sprite painting may change the clip, so the clip saved before painting is restored
            // for the meter.
            Game.setClip(g, clipLeft, clipTop, clipWidth, clipHeight);

            if (BrickLevel.meterValue > 0) {
                int meterLeft = left - 1;
                int meterBottom = top + BrickLevel.boardHeight - 1;

                g.setColor(0xFFFFFF);

                Game.fillRect(g, meterLeft, meterBottom - BrickLevel.meterValue, (BrickLevel.boardWidth + 2), BrickLevel.meterValue);
            }
        }
    }

    /**
     * Draws the message, the HUD for the current state and the soft keys; left and right stay -1
     * when a state sets none.
     */
    final void paintOverlay(Graphics g) {
        if (hasFlag(1024))
            return;

        int left = -1,
            right = -1;

        if (BrickLevel.message != null)
            TextLoader.drawText(g, BrickLevel.message, 0x0, Game.centerX, Game.centerY - BrickLevel.messageOffset, true, 0x0);

        if (BrickLevel.state == 1) {
            if (Game.isDemo && Game.blinkPhase == 0)
                TextLoader.drawString(g, 51, Game.centerX, Game.screenTop + 2, true, true, Game.maxTextWidth);

            // Lives are drawn bottom-left with ball frame 1, each icon spaced by frame[2] + 1 and
            // lifted by frame[3] + 2.
            int iconY = Game.screenBottom - (2 + Ball.sprites.frame[3]),
                iconX = Game.screenLeft + 2,
                i;

            for (i = 0; i < BrickLevel.lives; i++) {
                Ball.sprites.drawFrame(g, iconX, iconY, 1, 0x0);
                iconX = iconX + (Ball.sprites.frame[2] + 1);
            }

            right = -21;
        }
        else if (BrickLevel.state == 0) {
            left = -24;
            if (!hasFlag(1048576))
                right = -22;
        }
        else if (BrickLevel.state == 2 || BrickLevel.state == 3)
            left = -24;
        else if (BrickLevel.state == 5) {
            left = -24;
            if (hasFlag(1048576))
                TextLoader.drawString(g, 45, Game.centerX, Game.centerY - (TextLoader.fontAdvances[0] >> 1), false, true, 0x0);
            else {
                int lineStep = 2 + TextLoader.fontAdvances[0];

                int y = Game.centerY - ((4 + (TextLoader.fontAdvances[0] * 3)) >> 1);

                TextLoader.drawString(g, 45, Game.centerX, y, false, true, 0x0);

                // A time equal to the stored best is the record just set, so both times blink with
                // blinkPhase.
                boolean showTimes = !(BrickLevel.bestTimes[BrickLevel.loadedLevel] == BrickLevel.levelTime && Game.blinkPhase != 0);

                y = y + lineStep;
                int recordLabelWidth = 2 + TextLoader.getMaxWidth(47);
                int recordX = Game.centerX - ((recordLabelWidth + TextLoader.measureLine(BrickLevel.bestTimeText)) >> 1);

                TextLoader.drawString(g, 47, recordX, y, false, false, 0x0);

                if (showTimes)
                    TextLoader.drawText(g, BrickLevel.bestTimeText, 0x0, recordX + recordLabelWidth, y, false, 0x0);

                y = y + lineStep;
                int runLabelWidth = 2 + TextLoader.getMaxWidth(46);
                int runX = Game.centerX - ((runLabelWidth + TextLoader.measureLine(BrickLevel.runTimeText)) >> 1);

                TextLoader.drawString(g, 46, runX, y, false, false, 0x0);

                if (showTimes)
                    TextLoader.drawText(g, BrickLevel.runTimeText, 0x0, runX + runLabelWidth, y, false, 0x0);
            }
        }
        else if (BrickLevel.state == 4) {
            left = -24;
            right = -22;
        }

        Game.paintSoftKeys(g,left,right,0x100);
    }

    /**
     * Paints bricks from key (fromLayer, fromIndex) up to, but not including, (toLayer, toIndex).
     * Cell coordinates are scaled by 5 pixels from (x, y). Bricks with bit 24 or 26 set are
     * skipped, and so are bricks outside the clip.
     */
    static final void paintBricks(Graphics g, int x, int y, int fromLayer, int fromIndex, int toLayer, int toIndex, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        for (int layer = 0; layer <= toLayer; layer++) {
            if (layer >= fromLayer) {
                int first = (layer == fromLayer) ? fromIndex : 0;
                int last = (layer == toLayer) ? toIndex : BrickLevel.cellGrid[layer].length;

                for (int index = first; index < last; index++) {
                    if ((BrickLevel.cellGrid[layer][index] & 0x5000000) == 0) {
                        int brickType = (BrickLevel.cellGrid[layer][index] & 0xFF0000) >>> 16;
                        int brickX = x + ((BrickLevel.cellGrid[layer][index] & 0xFF00) >>> 8) * 5;
                        int brickY = y + ((BrickLevel.cellGrid[layer][index] & 0xFF) >>> 0) * 5;

                        if (brickX < clipRight && brickX + BrickLevel.brickPixW[brickType] >= clipLeft && brickY <= clipBottom && brickY + BrickLevel.brickPixH[brickType] >= clipTop) {
                            // Painting also counts down the flash: a countdown of 3 shows the
                            // brick white for three painted frames before it is drawn normally
                            // again.
                            if ((BrickLevel.cellGrid[layer][index] & 0xC0000000) == 0)
                                BrickLevel.brickSprites[layer].drawFrame(g, brickX, brickY, brickType, 0);
                            else {
                                // Flash the brick white and count down the flash in the top two bits.
                                g.setColor(0xFFFFFF);
                                Game.fillRect(g, brickX, brickY, BrickLevel.brickCellW[brickType] * 5, BrickLevel.brickCellH[brickType] * 5);

                                int flash = (BrickLevel.cellGrid[layer][index] & 0xC0000000) >>> 30;
                                flash--;
                                BrickLevel.cellGrid[layer][index] = BrickLevel.cellGrid[layer][index] & 0x3FFFFFFF | flash << 30;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops the shared objects so the next initObjects rebuilds them.
     */
    static final void freeObjects() {
        BrickLevel.sprites.setSize(0);
        BrickLevel.paddle = null;
        BrickLevel.balls = null;
        BrickLevel.capsules = null;
        BrickLevel.cameraFocus = null;
    }

    /**
     * Clears sprites, runs System.gc, then builds only the objects that are missing.
     */
    private static void initObjects(int theme) throws IOException {
        // Objects survive between levels and are built only when missing. Capsules take
        // capsuleSprites, which must be loaded first.
        BrickLevel.sprites.setSize(0);
        System.gc();

        if(BrickLevel.paddle == null)
            BrickLevel.paddle = new Paddle();

        if(BrickLevel.balls == null) {
            BrickLevel.balls = new Ball[4];
            for(int i = 0; i < BrickLevel.balls.length; i++)
                BrickLevel.balls[i] = new Ball();
        }

        if(BrickLevel.capsules == null) {
            BrickLevel.capsules = new AnimatedSprite[4];
            for(int i = 0; i < BrickLevel.capsules.length; i++)
                BrickLevel.capsules[i] = new AnimatedSprite(BrickLevel.capsuleSprites);
        }

        if(BrickLevel.cameraFocus == null)
            BrickLevel.cameraFocus = new Node();
    }

    /**
     * Board size including its borders, in world units, as set by setBoardSize.
     */
    final int getPixelHeight() {
        return BrickLevel.gridBottom;
    }

    final int getPixelWidth() {
        return BrickLevel.gridRight;
    }

    /**
     * Shows text textId. A timed message lasts 2 s after update first sees it. The offset is
     * recalculated from the text's own height after setMessage has set it from a line height.
     */
    static final void showMessage(int textId, boolean timed) {
        shortBuf[0] = (short)textId;

        setMessage(BrickLevel.shortBuf, timed);

        BrickLevel.messageOffset = (TextLoader.getHeight(textId, true) >> 1);
    }

    static final void setMessage(Object text, boolean timed) {
        BrickLevel.message = text;
        BrickLevel.messageTimeout = (timed) ? 0 : -1;
        BrickLevel.messageOffset = (TextLoader.getLineHeight(0x0) >> 1);
    }

    /**
     * Returns the index in layer of the unbroken brick covering cell (x, y), or -1. The occupancy
     * bit rejects empty cells first. Only bricks whose origin lies at most 4 cells up and left are
     * checked, so bricks wider or taller than 5 cells cannot be found from far cells. Example: a
     * brick at (10, 3) that is 3x1 cells matches (12, 3), since 12 < 13 and 3 < 4.
     */
    static final int findBrick(int layer, int x, int y) {
        int minCellX, minCellY;

        if(!isCellSet(BrickLevel.occupancy, x, y))
            return -1;

        minCellY = y - 4;
        minCellX = x - 4;

        for(int index = 0; index < BrickLevel.cellGrid[layer].length; index++) {
            if((BrickLevel.cellGrid[layer][index] & 0x1000000) != 0)
                continue;

            int cellY = ((BrickLevel.cellGrid[layer][index] & 0xFF) >>> 0);

            if(!((cellY <= y) && (minCellY <= cellY)))
                continue;

            int cellX = ((BrickLevel.cellGrid[layer][index] & 0xFF00) >>> 8);

            if(x >= cellX && cellX >= minCellX) {
                int brickType = (BrickLevel.cellGrid[layer][index] & 0xFF0000) >>> 16;

                if(x < cellX + BrickLevel.brickCellW[brickType] && y < cellY + BrickLevel.brickCellH[brickType])
                    return index;
            }
        }

        return -1;
    }

    static final int pickBrick(int x, int y, boolean flashUnbreakable) {
        int layer,index;

        // Searches the top layer first. When flashUnbreakable is set, an unbreakable brick is
        // flashed and the search goes on, so a breakable brick beneath it can still be returned.
        // Returns (layer << 16 | index), or -1.
        for(layer = BrickLevel.layerCount - 1; layer >= 0; layer--) {
            if((index = findBrick(layer,x,y)) >= 0) {
                int key = (layer << 16) | index;

                // The first breakable brick found, from the top layer down, is returned.
                if((BrickLevel.cellGrid[layer][index] & 0x8000000) == 0x0)
                    return key;
                else if(flashUnbreakable)
                    flashBrick(key,true);
            }
        }

        return -1;
    }

    static final void flashBrick(int key, boolean flash) {
        int layer = (key >> 16);
        int index = (key & 0xFFFF);

        if(flash) {
            // Sets the countdown in bits 30..31 to 3 (see paintBricks). flash == false clears it
            // at once. The brick itself is never removed here.
            BrickLevel.cellGrid[layer][index] = (BrickLevel.cellGrid[layer][index] & 0x3FFFFFFF) | 0xC0000000;
            return;
        }

        // Clears only the flash countdown and leaves the other bits as they were.
        BrickLevel.cellGrid[layer][index] &= 0x3FFFFFFF;
    }

    /**
     * Returns true only when a breakable brick was broken; hitting unbreakable bricks just flashes
     * them and returns false.
     */
    static final boolean hitBrick(int x, int y) {
        int key = pickBrick(x,y,true);

        if(key != -1) {
            // Rolls with rarity powerUpRarity (0x40 after reset) among types 1..16. A result of 0
            // means no drop.
            breakBrick(key >> 16,key & 0xFFFF,pickPowerUp(BrickLevel.powerUpRarity,1,0x10));
            return true;
        }

        return false;
    }

    /**
     * Marks the brick broken (bit 24) and clears its cells in occupancy, so findBrick and
     * traceBricks ignore it from then on. It then may drop a capsule at the brick's centre.
     */
    static final void breakBrick(int layer, int index, int powerUpType) {
        BrickLevel.brokenCount++;

        BrickLevel.cellGrid[layer][index] |= 0x1000000;

        int brickType = (BrickLevel.cellGrid[layer][index] & 0xFF0000) >>> 16;
        int cellX = (BrickLevel.cellGrid[layer][index] &   0xFF00) >>> 8;
        int cellY = (BrickLevel.cellGrid[layer][index] &     0xFF) >>> 0;

        clearOccupied(brickType,layer,cellX,cellY);

        // Convert cell -> world.
        int brickX = fromCellX(cellX);
        int brickY = fromCellY(cellY);

        Node capsule;

        // A drop needs frameCount to reach nextDropFrame and then blocks drops for 50 frames. A
        // roll of 0 or a full pool neither spawns nor starts the cooldown.
        if(BrickLevel.frameCount >= BrickLevel.nextDropFrame && (capsule = acquireCapsule(powerUpType)) != null) {
            int capsuleWidth = capsule.getWidth();
            // Centres the capsule on the brick: half the brick's world size minus half the
            // capsule's size on each axis.
            int x = brickX + ((BrickLevel.brickCellW[brickType] * BrickLevel.cellSize) >> 1) - (capsuleWidth >> 1);
            int y = brickY + ((BrickLevel.brickCellH[brickType] * BrickLevel.cellSize) >> 1) - (capsule.getHeight() >> 1);

            // Only x is clamped, keeping the capsule between the side walls.
            if(x < BrickLevel.cellBounds[0][0])
                x = BrickLevel.cellBounds[0][0];
            else {
                int maxLeft = BrickLevel.cellBounds[0][1] - capsuleWidth;

                if(x > maxLeft) x = maxLeft;
            }

            capsule.setPosition(x,y);
            BrickLevel.sprites.addElement(capsule);
            BrickLevel.nextDropFrame = BrickLevel.frameCount + 50;
        }
    }

    /**
     * Loads palette pack /pal entries for the three palette ids and builds the brick sprite set
     * from /bricks.s2. Sets 1 and 2 are the same frames with palettes 1 and 2. It then derives the
     * per-type size tables from each frame's rectangle.
     */
    static final void loadBricks(byte palette1, byte palette2, byte palette3) throws IOException {
        if(BrickLevel.brickSprites != null && (BrickLevel.paletteIndices[0] == palette1 && BrickLevel.paletteIndices[1] == (palette2) && BrickLevel.paletteIndices[2] == (palette3)))
            return;

        if(BrickLevel.paletteIndices == null)
            BrickLevel.paletteIndices = new byte[3];

        BrickLevel.paletteIndices[0] = palette1;
        BrickLevel.paletteIndices[1] = palette2;
        BrickLevel.paletteIndices[2] = palette3;

        ResourceTable pack = ResourceTable.load("/pal",null,BrickLevel.paletteIndices, 0);
        byte palettes[][] = new byte[paletteIndices.length][];

        for(int k = 0; k < paletteIndices.length; k++)
            palettes[k] = pack.getBytes(BrickLevel.paletteIndices[k]);

        BrickLevel.brickSprites = new Font[paletteIndices.length];
        BrickLevel.brickSprites[0] = Font.load("/bricks.s2",palettes);

        for(int k = 1; k < BrickLevel.paletteIndices.length; k++)
            BrickLevel.brickSprites[k] = BrickLevel.brickSprites[0].withPalette(k);

        // frameCount + 1 entries are sized here, one per brick type index the tables cover.
        int brickTypeCount = BrickLevel.brickSprites[0].frameCount + 1;

        BrickLevel.brickCellW = new byte[brickTypeCount];
        BrickLevel.brickCellH = new byte[brickTypeCount];
        BrickLevel.brickPixW = new byte[brickTypeCount];
        BrickLevel.brickPixH = new byte[brickTypeCount];
        BrickLevel.brickMasks = new long[brickTypeCount];

        int k, l;

        for(k = 0; k < brickTypeCount; k++) {
            short bounds[] = BrickLevel.brickSprites[0].getFrameRect(k);

            BrickLevel.brickPixW[k] = (byte)bounds[2];
            BrickLevel.brickPixH[k] = (byte)bounds[3];
            // Pixel size is truncated to whole cells, so a 12-pixel frame counts as 2 cells.
            BrickLevel.brickCellW[k] = (byte)(bounds[2] / 5);
            BrickLevel.brickCellH[k] = (byte)(bounds[3] / 5);
            // Width 3 gives bits 63, 62 and 61 after two steps; widths 0 and 1 leave only bit 63.
            BrickLevel.brickMasks[k] = Long.MIN_VALUE;

            for(l = 1; l < BrickLevel.brickCellW[k]; l++)
                BrickLevel.brickMasks[k] = (BrickLevel.brickMasks[k] >>> 1) | Long.MIN_VALUE;
        }
    }

    /**
     * Integer division maps ids 0..2 to theme 0, 3..5 to 1, 6..8 to 2 and 9..11 to 3.
     */
    private static int themeOf(int levelId) {
        return (levelId * 4) / 12;
    }

    /**
     * Loads level levelId end to end, reporting progress 10 to 99 along the way. The order
     * matters: objects, then brick sprites, then readLevel, which needs brickSprites for the
     * unbreakable list. occupancy is rebuilt afterwards because mapHeight comes from the level.
     * Any IOException becomes a RuntimeException.
     */
    static final void loadLevel(int levelId) {
        Game.showLoading(0x0, 0x0, 0x1);
        BrickLevel.themeIndex = themeOf(levelId);
        Game.setProgress(0xA, true);

        // Three palettes per theme: the ids work out to paletteBase + 1..3, so theme 0 uses 1, 2,
        // 3 and theme 2 uses 7, 8, 9.
        int paletteBase = (BrickLevel.themeIndex * 3);

        try {
            initObjects(BrickLevel.themeIndex);
            Game.setProgress(0xF, true);
            loadBricks((byte)(4 + (paletteBase - 3)), (byte)(4 + (paletteBase - 2)), (byte)(4 + (paletteBase -1)));

            Game.setProgress(0x14, true);
            InputStream stream = ResourceTable.openEntry("/lvls",levelId,true);
            Game.setProgress(0x19, true);
            readLevel(stream);
            Game.setProgress(0x1E, true);
            stream.close();
        }
        catch(IOException e) {
            throw new RuntimeException(e.toString());
        }

        BrickLevel.occupancy = new long[BrickLevel.mapHeight];

        Game.setProgress(0x23, true);
        for(int i = 0; i < BrickLevel.occupancy.length; i++)
            BrickLevel.occupancy[i] = 0;

        Game.setProgress(0x28, true);
        // Marks every brick read, including unbreakable ones, so unbreakable bricks block
        // traceBricks too.
        for(int k, l = 0; l < BrickLevel.layerCount; l++) {
            for(k = 0; k < BrickLevel.cellGrid[l].length; k++)
                markOccupied((BrickLevel.cellGrid[l][k] & 0xFF0000) >>> 16, l, (BrickLevel.cellGrid[l][k] & 0xFF00) >>> 8, (BrickLevel.cellGrid[l][k] & 0xFF) >>> 0);
        }

        Game.setProgress(0x3C, true);
        BrickLevel.loadedLevel = levelId;
        current.setAndClearFlags(0x10000, 0x8000);
        Game.setProgress(0x41, true);
        // startPlaying sets state 1 and schedules event 1 before the loading screen ends.
        BrickLevel.startPlaying();
        Game.endLoading();
    }

    /**
     * Example: 20 cells wide gives boardWidth 100, outerWidth 103 (board, border line and one
     * extra pixel).
     */
    private static void setBoardSize(int width, int height) {
        // Pixels at 5 per cell. boardWorldWidth/Height and cellBounds hold the same sizes in
        // world units.
        BrickLevel.boardWidth = width * 5;
        BrickLevel.boardHeight = height * 5;
        BrickLevel.boardWorldWidth = toFixed(BrickLevel.boardWidth);
        BrickLevel.boardWorldHeight = toFixed(BrickLevel.boardHeight);
        // Adds the border pixels that paint draws around the board. gridRight/gridBottom are what
        // getPixelWidth and getPixelHeight report.
        BrickLevel.outerWidth = ((BrickLevel.boardWidth + 1) + 2);
        BrickLevel.outerHeight = ((BrickLevel.boardHeight + 1) + 0);
        BrickLevel.gridRight = toFixed(BrickLevel.outerWidth);
        BrickLevel.gridBottom = toFixed(BrickLevel.outerHeight);
        BrickLevel.cellBounds[0][0] = BrickLevel.originX;
        BrickLevel.cellBounds[0][1] = BrickLevel.originX + BrickLevel.boardWorldWidth;
        BrickLevel.cellBounds[1][0] = BrickLevel.originY;
        BrickLevel.cellBounds[1][1] = BrickLevel.originY + BrickLevel.boardWorldHeight;
        // If the whole board fits on screen, capsules fall to the screen bottom before being
        // freed.
        BrickLevel.limitY = (BrickLevel.outerHeight < Game.screenHeight) ? toFixed(Game.screenBottom) : (BrickLevel.cellBounds[1][1]);
    }

    /**
     * Reads shorts: map width, height (5 rows are added), layer count plus one, and a count n
     * followed by 3n bytes that are skipped. Then, for each layer, a cell count followed by three
     * shorts per cell: type and flags, x, y. Brick types listed in the brick font's poses[0] are
     * marked unbreakable and not counted in breakableCount.
     */
    final static void readLevel(InputStream stream) throws IOException {
        BrickLevel.mapWidth      = ResourceTable.readShort(stream);
        BrickLevel.mapHeight     = (5 + ResourceTable.readShort(stream));

        setBoardSize(BrickLevel.mapWidth,BrickLevel.mapHeight);

        BrickLevel.layerCount = -1 + ResourceTable.readShort(stream);

        int numBricks = ResourceTable.readShort(stream);

        if(numBricks > 0)
            ResourceTable.skipBytes(stream,3 * numBricks);

        BrickLevel.breakableCount = BrickLevel.brokenCount = 0;

        int flags, brickType, typeAndFlags;
        byte unbreakables[] = BrickLevel.brickSprites[0].poses[0];

        BrickLevel.cellGrid = new int[BrickLevel.layerCount][];

        for(int layerSize, l = 0; l < BrickLevel.layerCount; l++) {
            layerSize = ResourceTable.readShort(stream);

            BrickLevel.cellGrid[l] = new int[layerSize];

            for(int y, x, cell = 0; cell < layerSize; cell++) {
                typeAndFlags = ResourceTable.readShort(stream);
                // The low byte of typeAndFlags carries flags in its top three bits and the type in
                // the low five, so types run 0..31. After the shift by 24 the flags sit in bits
                // 29..31. Cell x and y get eight bits each and must stay within 0..255.
                flags = (typeAndFlags & 0xE0);
                brickType = (typeAndFlags & 0x1F);
                x = ResourceTable.readShort(stream);
                y = ResourceTable.readShort(stream);

                // flags << 24 | type << 16 | cell x << 8 | cell y
                BrickLevel.cellGrid[l][cell] = (flags << 24) | (brickType << 16) | (x << 8) | (y << 0);

                for(int i = 0; i < unbreakables.length; i++) {
                    if(unbreakables[i] == brickType) {
                        BrickLevel.cellGrid[l][cell] |= 0x8000000; // Unbreakable
                        break;
                    }
                }

                if((BrickLevel.cellGrid[l][cell] & 0x8000000) == 0)
                    BrickLevel.breakableCount++;
            }
        }
    }

    /**
     * Gives every ball, capsule and the paddle flag 2, taking them out of play.
     */
    private static void pauseAll() {
        for(int i = 0; i < BrickLevel.balls.length; i++)
            BrickLevel.balls[i].setFlag(0x2,true);

        for(int k = 0; k < BrickLevel.capsules.length; k++)
            BrickLevel.capsules[k].setFlag(0x2,true);

        BrickLevel.paddle.setFlag(0x2,true);
    }

    /**
     * Prepares a fresh run of the loaded level. Power-ups and sprites are reset, only the paddle
     * is re-added, and the title is shown as a timed message with levelTime at 0. Game.setActive
     * switches to this instance. state becomes 1 last, after event 1 is due in 2.5 s.
     */
    static final void startPlaying() {
        BrickLevel.current.setFlag(131072, false);
        resetPowerUps();
        Game.setProgress(0x46, true);
        BrickLevel.sprites.setSize(0);
        // Hides every ball and capsule, so only the paddle re-added below is in play until event 1
        // puts ball 0 on it.
        pauseAll();
        BrickLevel.paddle.reset();
        Game.setProgress(0x4B, true);
        BrickLevel.sprites.addElement(BrickLevel.paddle);
        Game.fullRepaint = true;
        Game.cameraTarget = null;
        Game.setProgress(0x50, true);
        BrickLevel.updateLevelTitle(BrickLevel.loadedLevel);
        BrickLevel.setMessage(BrickLevel.titleText, true);
        BrickLevel.levelTime = 0;
        Game.setProgress(0x5A, true);
        Game.setActive(BrickLevel.current,0x11);
        pauseSprites();
        scheduleEvent(1, 2500);
        Game.setProgress(0x63, true);
        BrickLevel.state = 1;
    }

    /**
     * Text 18 followed by the 1-based level number, so level id 0 is shown as 1.
     */
    private static void updateLevelTitle(int levelId) {
        TextLoader.release(BrickLevel.titleText);
        BrickLevel.titleText = TextLoader.copyStringBytes(18, BrickLevel.titleText, 0x0);
        BrickLevel.titleText = TextLoader.encodeNumber(1 + levelId, 0x0, BrickLevel.titleText, TextLoader.lastLength + 1);
    }

    /**
     * Builds minutes:seconds:sixteenths; for example 1000 gives minutes 1, seconds 2 and remainder
     * 8. A time of 0 or less is shown as a single '-'.
     */
    private static Object formatTime(int time, Object textObj) {
        TextLoader.release(textObj);
        int seconds, minutes;

        if(time > 0) {
            // Time is counted in sixteenths of a second.
            seconds = time / 16;
            minutes = seconds / 60;

            textObj = TextLoader.encodeNumber(time % 16, 2, TextLoader.appendChar((':'), TextLoader.encodeNumber(seconds % 60, 2, TextLoader.appendChar((':'), TextLoader.encodeNumber(minutes, 0, textObj, 0x0), TextLoader.lastLength), TextLoader.lastLength), TextLoader.lastLength), TextLoader.lastLength);
        }
        else
            textObj = TextLoader.appendChar(('-'), textObj, 0x0);

        return textObj;
    }

    /**
     * Picker mode returns to state 0 with no message or pending event and refreshes the best time;
     * resume mode reloads currentLevel directly.
     */
    static final void resumeLevel() {
        boolean isPicker = !BrickLevel.current.hasFlag(1048576);

        if(isPicker) {
            if(isPicker)
                BrickLevel.bestTimeText = formatTime(BrickLevel.bestTimes[BrickLevel.currentLevel],BrickLevel.bestTimeText);

            BrickLevel.message = null;
            BrickLevel.pendingEvent = 0;
            BrickLevel.state = 0;
        }
        else
            loadLevel(BrickLevel.currentLevel);
    }

    /**
     * In resume mode it saves and moves on: after level 11 it saves level 0 with 3 lives and
     * enters state 3; otherwise it saves the next level with the current lives. The demo leaves
     * the level once the saved level reaches 3. Picker mode just returns to the picker.
     */
    static final void advanceLevel() {
        if(BrickLevel.current.hasFlag(1048576)) {
            if(BrickLevel.loadedLevel == 11) {
                Game.beginTransition(true);
                Game.resetView();
                Game.cameraTarget = null;
                BrickLevel.current.setFlag(2097152, true);
                saveProgress(0, 3);
                BrickLevel.state = 3;
            }
            else {
                Game.beginTransition(true);
                saveProgress(BrickLevel.loadedLevel + 1, BrickLevel.lives);

                if(Game.isDemo && BrickLevel.selectedLevel >= 3)
                    resetMessage();
                else {
                    BrickLevel.currentLevel = BrickLevel.selectedLevel;
                    updateLevelTitle(BrickLevel.currentLevel);
                    Game.resetView();
                    resumeLevel();
                }
            }
        }
        else {
            Game.beginTransition(false);
            Game.resetView();
            resumeLevel();
        }
    }

    /**
     * Sets occupancy bits for every cell the brick covers, from its origin across brickCellW by
     * brickCellH cells.
     */
    static final void markOccupied(int brickType, int layer, int brickCellX, int brickCellY) {
        int rightEdge = (brickCellX + BrickLevel.brickCellW[brickType]),
               bottomEdge = (brickCellY + BrickLevel.brickCellH[brickType]);

        for(int cellY = brickCellY; cellY < bottomEdge; cellY++) {
            for(int cellX = brickCellX; cellX < rightEdge; cellX++)
                setCellBit(BrickLevel.occupancy,cellX,cellY);
        }
    }

    /**
     * Clears the covered cells, including any that a brick on another layer also covers.
     */
    static final void clearOccupied(int brickType, int layer, int brickCellX, int brickCellY) {
        int rightEdge = (brickCellX + BrickLevel.brickCellW[brickType]),
               bottomEdge = (brickCellY + BrickLevel.brickCellH[brickType]);

        for(int cellY = brickCellY; cellY < bottomEdge; cellY++) {
            for(int cellX = brickCellX; cellX < rightEdge; cellX++)
                clearCellBit(BrickLevel.occupancy,cellX,cellY);
        }
    }

    // One long per row; column x is bit (63 - x).
    static final void setCellBit(long occupancy[], int x, int y) {
        // Example: x = 2 sets bit 61. No bounds check here, unlike isCellSet.
        occupancy[y] |= (Long.MIN_VALUE >>> x);
    }

    static final void clearCellBit(long occupancy[], int x, int y) {
        occupancy[y] &= ~(Long.MIN_VALUE >>> x);
    }

    /**
     * Cells outside the map count as empty, so traceBricks stops only at bricks and not at the map
     * edge.
     */
    static final boolean isCellSet(long occupancy[], int x, int y) {
        if(x >= 0 && x < mapWidth && y >= 0 && y < mapHeight && (occupancy[y] & (Long.MIN_VALUE >>> x)) != 0L)
            return true;

        return false;
    }

    /**
     * Integer division truncates toward zero, so a point up to one cell left of the origin still
     * maps to column 0 rather than -1.
     */
    static final int toCellX(int x) {
        return ((x - BrickLevel.originX) / BrickLevel.cellSize);
    }

    static final int toCellY(int y) {
        return ((y - BrickLevel.originY) / BrickLevel.cellSize);
    }

    static final int fromCellX(int cellX) {
        return ((cellX * BrickLevel.cellSize) + BrickLevel.originX);
    }

    static final int fromCellY(int cellY) {
        return ((cellY * BrickLevel.cellSize) + BrickLevel.originY);
    }

    /**
     * Intersects the segment with the horizontal line at the top of row; the result is scratchA,
     * valid until the next crossRow call.
     */
    private static int[] crossRow(int x1, int y1, int x2, int y2, int row) {
        // Intersect with the row line by swapping axes, then swap the result back.
        if(Node.intersectAtX(y1, x1, y2, x2, fromCellY(row), BrickLevel.scratchA)) {
            int s = BrickLevel.scratchA[0];
            BrickLevel.scratchA[0] = BrickLevel.scratchA[1];
            BrickLevel.scratchA[1] = s;
            return BrickLevel.scratchA;
        }

        return null;
    }

    /**
     * Intersects the segment with the vertical line at the left of column; the result is scratchB,
     * valid until the next crossColumn call.
     */
    private static int[] crossColumn(int x1, int y1, int x2, int y2, int column) {
        if(Node.intersectAtX(x1, y1, x2, y2, fromCellX(column), BrickLevel.scratchB))
            return BrickLevel.scratchB;

        return null;
    }

    /**
     * Steps along the segment from (centerX, centerY) to (toX, toY) one grid line at a time, and
     * returns true at the first occupied cell the segment enters. In that case it fills
     * pathCellX/Y, pathX/Y and pathDirection. It returns false if the end cell is reached or the
     * next crossing lies beyond the end point.
     */
    static final boolean traceBricks(int centerX, int centerY, int toX, int toY) {
        int[] pathA = null, pathB = null,
                    selectedPath = null;

        int cellX = toCellX(centerX),
            cellY = toCellY(centerY),
            endCellX = toCellX(toX),
            endCellY = toCellY(toY);

        boolean columnHit,
                cornerHit,
                overshoots;

        // Walk the grid lines crossed by the segment until an occupied cell is reached.
        while(true) {
            // Only a consumed crossing is recomputed. The next line is the right edge when moving
            // right and the current cell's left edge when moving left.
            if(pathA == null && cellX != endCellX)
                pathA = crossColumn(centerX, centerY, toX, toY, (centerX < toX) ? cellX + 1 : cellX);

            if(pathB == null && cellY != endCellY)
                pathB = crossRow(centerX, centerY, toX, toY, (centerY < toY) ? cellY + 1 : cellY);

            if(pathA != null && pathB != null) {
                // The crossing met first along the x direction wins. Example: moving right with
                // the column crossing at x 500 and the row crossing at x 480, the row is crossed
                // first.
                columnHit = (centerX < toX) ? (pathA[0] < pathB[0]) : (pathA[0] > pathB[0]);
                selectedPath = columnHit ? pathA : pathB;
                cornerHit = !(pathA[0] != pathB[0] && pathA[1] != pathB[1]);
            }
            else {
                columnHit = pathA != null;
                selectedPath = columnHit ? pathA : pathB;
                cornerHit = false;
            }

            if(selectedPath == null)
                return false;

            // A crossing past the end point on either axis means the segment ends first.
            overshoots = (centerX < toX) ? (selectedPath[0] > toX) : (selectedPath[0] < toX);

            if(!overshoots)
                overshoots = (centerY < toY) ? (selectedPath[1] > toY) : (selectedPath[1] < toY);

            if(overshoots)
                return false;

            if(columnHit) {
                pathCellX = (centerX < toX) ? cellX + 1 : cellX - 1;
                pathCellY = toCellY(selectedPath[1]);
            }
            else {
                pathCellX = toCellX(selectedPath[0]);
                pathCellY = (centerY < toY) ? cellY + 1 : cellY - 1;
            }

            if(isCellSet(BrickLevel.occupancy, pathCellX, pathCellY))
            {
                pathX = selectedPath[0];
                pathY = selectedPath[1];
                pathDirection = (cornerHit) ? ((-1)) : (columnHit) ? ((centerX < toX) ? 0 : 2) : ((centerY < toY) ? 1 : 3);

                return true;
            }

            if(columnHit) {
                pathA = null;
                cellX += (centerX < toX) ? 1 : -1;
                continue;
            }

            pathB = null;
            cellY += (centerY < toY) ? 1 : -1;
        }
    }

    static final Node acquireCapsule(int powerUpType) {
        // Types run 1..capsuleSprites.poses.length, matching animation type - 1. 0 returns null.
        if(powerUpType <= 0 || powerUpType > BrickLevel.capsuleSprites.poses.length)
            return null;

        AnimatedSprite capsule = null;

        // A capsule with flag 2 is free. When all four are in use the drop is lost.
        for(int i = 0; i < BrickLevel.capsules.length; i++) {
            if(BrickLevel.capsules[i].hasFlag(2)) {
                capsule = BrickLevel.capsules[i];
                break;
            }
        }

        if(capsule != null) {
            // The reset capsule is marked with flag 0x10 so pauseSprites can clear it, typed,
            // stopped and given the pose for its type.
            capsule.reset();
            capsule.setFlag(0x10, true);
            capsule.type = (byte)powerUpType;
            capsule.velocity[0] = capsule.velocity[1] = 0;
            capsule.setPose(powerUpType - 1, true, false);
            return capsule;
        }

        return null;
    }

    /**
     * Returns 0 (no drop) or a type in minType..maxType. Example: range 1..16 with lastPowerUp 1;
     * a pick of 1 is rejected and raises minType to 2, so 1 cannot come back during this call.
     */
    static final int pickPowerUp(int rarity, int minType, int maxType) {
        int powerUpType = 0;

        if(Node.random(0x0, 0xFF) < rarity) {
            // A pick passing every condition below leaves through continue with powerUpType
            // non-zero. The conditions reject picks that would change nothing, for example 8 when
            // Ball.speed is already 900, 0xF at 1700, 0xC at width level 0, and 7 once lives reach
            // 5.
            while(powerUpType == 0) {
                if(minType == maxType) {
                    powerUpType = minType;
                    continue;
                }

                // Re-roll picks that repeat the last one or are ruled out by the current state.
                if((powerUpType = Node.random(minType,maxType)) != BrickLevel.lastPowerUp
                        && (powerUpType != 1 || !BrickLevel.paddle.hasFlag(2048))
                        && (powerUpType != 2 || BrickLevel.paddle.segments != 2)
                        && (powerUpType != 5 || !BrickLevel.current.hasFlag(8192))
                        && (powerUpType != 7 || BrickLevel.lives < 5)
                        && (powerUpType != 8 || Ball.speed != 900)
                        && (powerUpType != 9 || BrickLevel.paddle.speedLevel != (Paddle.speeds.length - 1))
                        && (powerUpType != 0xB || !BrickLevel.paddle.hasFlag(128))
                        && (powerUpType != 0xC || BrickLevel.paddle.segments != 0)
                        && (powerUpType != 0x10 || BrickLevel.paddle.speedLevel != 0)
                        && (powerUpType != 0xF || Ball.speed != 1700)
                        && (powerUpType != 0xA ||
                                (BrickLevel.paddle.segments < 1) || (BrickLevel.paddle.speedLevel < 1) || (BrickLevel.paddle.hasFlag(256)) ||
                                (Ball.speed > 1300)))
                    continue;

                // A rejected pick at either end shrinks the range. Once minType == maxType, that
                // type is taken without any check, even if it repeats lastPowerUp. A rejected pick
                // inside the range just re-rolls.
                if(powerUpType == minType)
                    minType++;
                else if(powerUpType == maxType)
                    maxType--;

                powerUpType = 0;
            }

            // lastPowerUp changes only when something drops.
            BrickLevel.lastPowerUp = powerUpType;
        }

        return powerUpType;
    }

    /**
     * Applies the capsule effect, then shows text 28 + type - 1 as a timed message; type 3 shows
     * text 30. Types outside 1..16 other than 0xE return without a message. Speed changes move
     * Ball.speed by 400 within 900..1700 and rescale the active balls' velocities; for example
     * 1300 becomes 900 or 1700.
     */
    static final void applyPowerUp(int powerUpType) {
        int i;

        if(powerUpType == 1)
            BrickLevel.paddle.setFlag(2048,true);
        else if(powerUpType == 2) {
            if(BrickLevel.paddle.segments < 2)
                BrickLevel.paddle.setSize(BrickLevel.paddle.segments + 1, BrickLevel.paddle.speedLevel);
        }
        else if(powerUpType == 3)
            splitBalls();
        else if(powerUpType == 4) {
            BrickLevel.meterValue++;
            queueSound(4);
        }
        else if(powerUpType == 5)
            BrickLevel.current.setFlag(8192,true);
        else if(powerUpType == 6)
            BrickLevel.bombRange++;
        else if(powerUpType == 7)
            BrickLevel.lives++;
        else if(powerUpType == 8) {
            Ball.speed -= 400;
            if(Ball.speed < 900) Ball.speed = 900;
            for(i = 0; i < BrickLevel.balls.length; i++) {
                if(!BrickLevel.balls[i].hasFlag(2))
                    Node.normalize(BrickLevel.balls[i].velocity, Ball.speed);
            }
        }
        else if(powerUpType == 9) {
            if(BrickLevel.paddle.speedLevel < Paddle.speeds.length)
                BrickLevel.paddle.setSize(BrickLevel.paddle.segments, BrickLevel.paddle.speedLevel + 1);
        }
        else if(powerUpType == 0xA) {
            BrickLevel.paddle.setSize(BrickLevel.paddle.segments < 1 ? 1 : BrickLevel.paddle.segments, BrickLevel.paddle.speedLevel < 1 ? 1 : BrickLevel.paddle.speedLevel);
            BrickLevel.paddle.setFlag(256, false);
            if(Ball.speed > 1300) Ball.speed = 1300;
        }
        else if(powerUpType == 0xB)
            BrickLevel.paddle.setFlag(128,true);
        else if(powerUpType == 0xC) {
            if(BrickLevel.paddle.segments > 0)
                BrickLevel.paddle.setSize(BrickLevel.paddle.segments - 1, BrickLevel.paddle.speedLevel);
            Game.vibrate(200);
        }
        else if(powerUpType == 0xD) {
            BrickLevel.paddle.toggleFlag(256);
            Game.vibrate(200);
        }
        else if(powerUpType == 0xF) {
            Ball.speed += 400;
            if(Ball.speed > 1700) Ball.speed = 1700;
            for(i = 0; i < BrickLevel.balls.length; i++) {
                if(!BrickLevel.balls[i].hasFlag(2))
                    Node.normalize(BrickLevel.balls[i].velocity, Ball.speed);
            }
            Game.vibrate(200);
        }
        else if (powerUpType == 0x10) {
            if (BrickLevel.paddle.speedLevel > 0)
                BrickLevel.paddle.setSize(BrickLevel.paddle.segments, BrickLevel.paddle.speedLevel - 1);
            Game.vibrate(200);
        }
        else {
            if(powerUpType != 0xE)
                return;

            // Type 0xE takes every ball out of play; update then finds none and schedules event 2,
            // costing a life.
            BrickLevel.paddle.heldBall = null;
            for(i = 0; i < BrickLevel.balls.length; i++)
                BrickLevel.balls[i].setFlag(2, true);
        }

        BrickLevel.showMessage((short)(28 + (powerUpType - 1)), true);
    }

    /**
     * True for types 1 to 11.
     */
    static final boolean isGoodPowerUp(int powerUpType) {
        if(powerUpType < 1 || powerUpType > 11)
            return false;

        return true;
    }

    /**
     * Moves each capsule in play and frees those that leave it.
     */
    private static void updateCapsules() {
        for(int k = 0; k < BrickLevel.capsules.length; k++) {
            if(BrickLevel.capsules[k].hasFlag(2))
                continue;

            // A capsule leaves play once its top passes limitY or it gets flag 256. Flag 512
            // hands its motion to its own update.
            if(BrickLevel.capsules[k].getTop() > BrickLevel.limitY || BrickLevel.capsules[k].hasFlag(256)) {
                BrickLevel.capsules[k].setFlag(2,true);
                continue;
            }

            if(BrickLevel.capsules[k].hasFlag(512)) {
                BrickLevel.capsules[k].update();
                continue;
            }

            // Apply gravity and damping.
            long vx = BrickLevel.capsules[k].velocity[0],
                 vy = BrickLevel.capsules[k].velocity[1] + 250L,
                 newXSpeed = (vx * 200L) >> 8,
                 newYSpeed = (vy * 200L) >> 8;

            BrickLevel.capsules[k].position[0] = (int)(BrickLevel.capsules[k].position[0] + newXSpeed);
            BrickLevel.capsules[k].position[1] = (int)(BrickLevel.capsules[k].position[1] + newYSpeed);
            BrickLevel.capsules[k].velocity[0] = (int)newXSpeed;
            BrickLevel.capsules[k].velocity[1] = (int)newYSpeed;
        }
    }

    /**
     * Only the last sound queued in a frame is played; earlier ones are overwritten.
     */
    static final void queueSound(int soundId) {
        BrickLevel.pendingSound = (byte)soundId;
    }

    /**
     * Restarts Game.audioClip only once Game.nowMillis has passed soundReadyTime. Exceptions from
     * the clip are printed and swallowed.
     */
    static final void playSound(int soundId) {
        if(!ResourceTable.isOptionActive(0x0))
            return;

        if(Game.nowMillis > Game.soundReadyTime) {
            try {
                Game.audioClip.stop();
                Game.audioClip.play(1,5);
                return;
            }
            catch(Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }
}
