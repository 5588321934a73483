/*
 * Runs the game's single MIDP canvas: it gathers key and pointer input, switches and fades between
 * screens, draws text and widgets, keeps settings and career progress in two record stores, and
 * holds the track, car, driver, upgrade and event tables read from resources. createInstance
 * builds the one instance, and its constructor loads every table and then restores the saved
 * settings and career over the defaults that resetGameData lays down. Each update drains the
 * queued key events into keyBits and softKeys, applies any screen change queued by queueScreen,
 * steps the fade and then hands keys and elapsed time to the current Screen. paint draws that
 * screen and then the fade backdrop, and because paint, the key handlers and takeKeyFlags are
 * synchronized on the instance they never run at once. Most game state is static, so other classes
 * reach it through getInstance and the accessors here.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Only createInstance can build it, because the constructor is private; the static helpers
 * getMaxItemWidth and arrowWidth reach the object through getInstance, so they need createInstance
 * to have run first.
 */
public final class GameCanvas extends Canvas implements CodeTableA, CodeTableB, PermutationTable, AssetTable, IdTable, Runnable, ImageIdTable, ShortConstants, GameConstants, MenuConstants {
    static Font smallFont = Font.getFont(0, 0, 8);
    private MonkeyApp midlet;
    /**
     * Set by startGame and startGameThread and cleared by exitGame and dispose; paint draws the
     * current screen only while it is true.
     */
    public boolean running;
    private Screen screen;
    /**
     * True between hideScreen and the next showScreen or startGame; showNotify resumes only when
     * it is set, and isPaused reports it to other classes.
     */
    private boolean hidden;
    private ResourceLoader resources = null;
    private SoundPlayer soundManager;
    private Random random;
    /**
     * Scratch array that drawLoading passes to AnimManager.findAnchor for anchor coordinates;
     * being static, it is shared by every caller.
     */
    private static int[] scratchInts = new int[16];
    /**
     * Set by collectGarbage(false); update runs the collection at its end and clears the flag, so
     * the pause falls between frames.
     */
    private boolean gcPending;
    private static GameCanvas instance = null;
    public Thread gameThread = null;
    /**
     * Cleared at the end of each paint; other classes read and set it through isFramePending and
     * setFramePending.
     */
    private static boolean framePending = false;
    Timer timer;
    /**
     * Bits of the keys held down, using the flags from mapKeyToFlag; takeKeyFlags rebuilds it from
     * the key queue and screens receive it in handleKeys.
     */
    private static int keyBits;
    /**
     * Soft key action bits handed to the screen next to keyBits; takeKeyFlags fills them from
     * rightSoftKey, leftSoftKey and the fixed bit 4, and clears them all when any soft key is
     * released.
     */
    private static int softKeys;
    // Positive entries are key presses, negative entries key releases.
    private static int[] keyQueue;
    /**
     * Number of events waiting in keyQueue; the queue holds 8, keyPressed and keyReleased drop
     * events once it is full, and takeKeyFlags and showScreen empty it.
     */
    private static int keyQueueLen;
    /**
     * Action bits that the right soft key adds to softKeys, set per screen through setSoftKeys;
     * paintSoftKeys also turns this value into the icon drawn on the right.
     */
    private static int rightSoftKey;
    /**
     * Left soft key counterpart of rightSoftKey, used by takeKeyFlags for flag 131072 and by
     * paintSoftKeys for the left icon.
     */
    private static int leftSoftKey;
    /**
     * System font that every drawString and every width and height measurement in this class uses;
     * the bitmap fonts in the fonts array only change CharCodec's state.
     */
    private static Font font = Font.getFont(0, 0, 8);
    /**
     * RGB colour for each of the six font slots, indexed by the same slot number that drawText and
     * drawLineSpans receive.
     */
    private static int[] colors = {16773120, 16777215, 16777215, 16773120, 16777215, 16777215};
    /**
     * Six CharCodec fonts built by loadFonts: slots 0 and 1 share the small metrics file, 2 and 3
     * the title metrics file, and 4 and 5 are built from the font_numbers and font_tacho files.
     */
    private static Object[] fonts;
    private static int langIndex;
    /**
     * Read buffer for readResource, 2600 bytes; loadFonts allocates it and drops it when done, so
     * resources can only be read while loadFonts runs and each one is cut at 2600 bytes.
     */
    private static byte[] resBuffer;
    /**
     * Target buffer that getText hands to CharCodec.getText; callers that keep the text, such as
     * wrapText and setTextSlot, copy it before the next getText call.
     */
    private static final TextBuffer tempBase = new TextBuffer();
    /**
     * Fifteen shared buffers of 50 characters each, created in initTempStrings and lent out by
     * newTextBuffer.
     */
    private static final TextBuffer[] tempPool = new TextBuffer[15];
    /**
     * Which pool slots are on loan; newTextBuffer sets an entry and releaseTextBuffer clears it.
     */
    private static final boolean[] tempUsed = new boolean[15];
    /**
     * Next slot newTextBuffer will hand out, or -1 when every slot is in use.
     */
    private static int tempIndex;
    /**
     * Twelve-character buffer that appendNumber formats into, enough for a sign and ten digits.
     */
    private static TextBuffer numBuf;
    /**
     * Wrap table for the shared text in textCopy, laid out as wrapText writes it: line count at
     * index 0, then start offsets, the end offset and the separator; 255 entries leave room for
     * 252 lines.
     */
    private static short[] textLines;
    /**
     * Private copy of the text that textLines describes; drawWrappedText and drawScrollText draw
     * from it.
     */
    private static TextBuffer textCopy;
    /**
     * Four independent wrap tables for setTextSlot; with ten entries each, three of them taken by
     * the count, end offset and separator, a slot fits at most seven lines.
     */
    private static short[][] slotLines;
    /**
     * Copies of the texts that the matching slotLines tables describe.
     */
    private static TextBuffer[] slotTexts;
    /**
     * Two scrolling-text slots, each with the text id shown, its width, time shown, scroll offset
     * and a text buffer; drawBox uses slot 1 for its title.
     */
    private static int[] toastIds = new int[2];
    private static int[] toastWidths = new int[2];
    /**
     * Time units added by tickTimers since each slot's text was set; scrolling starts once this
     * passes 1500.
     */
    private static long[] toastTimers = new long[2];
    /**
     * Pixels each slot's text has scrolled left, wound back once it passes the text width plus a
     * 20-pixel gap.
     */
    private static int[] toastOffsets = new int[2];
    private static TextBuffer[] toastTexts = new TextBuffer[2];
    /**
     * Reused shape that paintBackdrop sizes to the canvas and fills with fadeColor.
     */
    private static Bounds fadeOverlay = new Bounds();
    /**
     * True while updateScreenState is still stepping fadeColor toward its end value.
     */
    private static boolean fading;
    /**
     * Colour of the fade backdrop, stepped as one integer between 0 and 16777215 (0xFFFFFF); paint
     * draws the backdrop whenever it is below 16777215.
     */
    private static int fadeColor;
    /**
     * +1 steps fadeColor up toward white, -1 down toward black.
     */
    private static int fadeDir;
    /**
     * Multiplier for each fade step; updateScreenState adds fadeDir * fadeSpeed * (n >> 3) per
     * update.
     */
    private static int fadeSpeed;
    /**
     * Set by paint once fadeColor has reached the end of its direction, and cleared by the
     * startFade methods; isFadeActive is false from then on.
     */
    private static boolean fadeDone;
    /**
     * Screen id waiting for the next update, or -1; queueScreen sets it and updateScreenState
     * consumes it.
     */
    private static int pendingScreen;
    /**
     * State passed to the new screen's setState together with pendingScreen.
     */
    private static int pendingArg;
    /**
     * One flag per entry in cheatCodes, set when that code is completed on the screen type it
     * needs; read by isCheatOn and cleared by clearCheat and resetGameData.
     */
    private boolean[] cheatDone;
    // Element 0 of each code holds the number of keys matched so far.
    private static final int[][] cheatCodes = {{0, 42, 42, 51, 56, 51, 54, 56, 55, 35, 35},
            {0, 42, 42, 54, 54, 54, 51, 57, 35, 35}, {0, 42, 42, 57, 52, 54}, {0, 42, 42, 53, 54, 55, 51}};
    /**
     * Number of resource entries in imageGroups, counted once in the constructor by walking pairs
     * up to the -1 terminator.
     */
    public final short imageCount;
    // Pairs of resource id and the bit mask of the groups that use it, terminated by -1.
    public static final long[] imageGroups = {82L, 2L, 14L, 2L, 41L, 2L, 67L, 2L, 43L, 2L, 87L, 1L, 0L, 2L, 113L, 1L, 149L, 1L,
            114L, 2L, 105L, 2L, 155L, 2L, 144L, 1L, 52L, 64L, 104L, 132L, 48L, 260L, 147L, 516L, 79L, 1028L, 111L,
            17179869184L, 174L, 17179869184L, 124L, 17179869184L, 57L, 17179869184L, 9L, 17179869184L, 156L,
            17179869184L, 92L, 17179869184L, 38L, 17179869184L, 27L, 4294967296L, 118L, 4294967296L, 54L, 4294967296L,
            6L, 4294967296L, 150L, 4294967296L, 88L, 4294967296L, 34L, 4294967296L, 178L, 4294967296L, 51L, 12582912L,
            169L, 8388608L, 122L, 50331648L, 36L, 33554432L, 148L, 805306368L, 164L, 536870912L, 59L, 3221225472L, 37L,
            2147483648L, 153L, 196608L, 183L, 131072L, 102L, 3145728L, 78L, 2097152L, 101L, 201326592L, 180L,
            134217728L, 44L, 786432L, 47L, 524288L, 77L, 34359738368L, 29L, 34359738368L, 20L, 137438953472L, 95L,
            137438953472L, 123L, 549755813888L, 108L, 549755813888L, 75L, 8589934592L, 56L, 68719476736L, 146L,
            68719476736L, 129L, 274877906944L, 49L, 274877906944L, 135L, 1099511627776L, 176L, 1099511627776L, 115L,
            32768L, 50L, 32768L, 3L, 32768L, 145L, 32768L, 83L, 32768L, 31L, 32768L, 173L, 32768L, 121L, 32768L, 186L,
            32768L, 134L, 32768L, 68L, 32768L, 19L, 32768L, 163L, 32768L, 110L, 32768L, 46L, 32768L, 1L, 32768L, 86L,
            32768L, 33L, 32768L, 175L, 32768L, 125L, 32768L, 58L, 32768L, 10L, 32768L, 157L, 32768L, 93L, 32768L, 11L,
            32768L, 159L, 32768L, 98L, 32768L, 39L, 32768L, 184L, 32768L, 131L, 32768L, 65L, 32768L, 15L, 32768L, 81L,
            32768L, 30L, 32768L, 172L, 32768L, 119L, 32768L, 55L, 32768L, 7L, 32768L, 152L, 32768L, 89L, 32768L, 99L,
            4194304L, 165L, 4194304L, 142L, 16777216L, 35L, 16777216L, 62L, 268435456L, 91L, 268435456L, 127L,
            1073741824L, 25L, 1073741824L, 22L, 65536L, 21L, 65536L, 116L, 1048576L, 5L, 1048576L, 74L, 67108864L, 90L,
            67108864L, 71L, 262144L, 137L, 262144L, 143L, 64L, 140L, 2048L, 162L, 4096L, 109L, 8192L, 45L, 16384L, 136L,
            64L, 60L, 64L, 63L, 64L, 128L, 64L, 69L, 64L, 181L, 64L, 66L, 64L, 185L, 64L, 158L, 64L, 94L, 64L, 179L,
            4294967296L, 24L, 144L, 139L, 160L, 151L, 272L, 100L, 288L, 170L, 528L, 141L, 544L, 18L, 1040L, 2L, 1056L,
            -1L};
    /**
     * Settings record fields, read by loadGameData and written by saveGameData in this order after
     * the version int: skipTutorialOffer, musicOn, sfxOn and settingsByte.
     */
    private static boolean skipTutorialOffer;
    private static boolean musicOn;
    private static boolean sfxOn;
    /**
     * Stored in the career record rather than the settings record, and switched off again by
     * resetGameData.
     */
    private static boolean vibeOn;
    /**
     * Not stored in either record, so it starts false on every launch.
     */
    private static boolean backlightOn;
    /**
     * Four car indices chosen by pickCivilianCars from the cars with flag 8; randomAppearance
     * cycles through them.
     */
    private static int[] civilianCars;
    /**
     * Next position in civilianCars for randomAppearance, reduced modulo the array length before
     * each use.
     */
    private int civilianIndex = 0;
    private int spareCounter = 0;
    public static final short[] RESUME_MENU = {73, 74};
    public static final short[] PAUSE_MENU = {72, 73, 74};
    public static final short[] RACE_PAUSE_MENU = {72, 73, 74};
    public static final short[] RESULT_MENU = {75, 74};
    public static final short[] RETRY_MENU = {76, 74};
    public static final short[] FINISH_MENU = {77, 74};
    public static final short[] CAREER_FINISH_MENU = {77, 74};
    public static final short[] QUICK_FINISH_MENU = {77, 74};
    // Image resource of each playable car's picture in the car lists (the *_select images).
    private static final short[] CAR_PICTURES = {167, 26, 53, 40, 80, 28, 12, 61};
    /**
     * Upgrade tables from loadUpgradeTable, indexed by category; upgradeNames, upgradePrices and
     * upgradeFactors hold one entry per level, so level L is found at index L - 1.
     */
    private static short[] upgradeCategories;
    private static short[] sectorB;
    private static short[][] upgradeNames;
    private static short[] sectorC;
    private static int[][] upgradePrices;
    private static int[][] upgradeFactors;
    /**
     * Fourth field of the settings record, carried through load and save as a single byte.
     */
    private static byte settingsByte;
    /**
     * Set when a career exists; hasContinue reports it and it is the first field after the version
     * in the career record.
     */
    private static boolean careerStarted;
    private static byte careerCar;
    /**
     * Career money; buyCar and setUpgradeLevel subtract from it without a balance check, and
     * addCash caps it at 99999999.
     */
    private static int cash;
    /**
     * Completion flags indexed [sector][race], each row sized from getRaceCount by resetGameData.
     */
    private static boolean[][] eventDone;
    /**
     * Owned car indices packed at the front in purchase order, with -1 in the free slots;
     * ownedCount says how many are valid.
     */
    private static byte[] ownedCars;
    private static byte ownedCount;
    /**
     * Car indices not yet owned, packed at the front with -1 behind them; buyCar and
     * loadGameSettings take entries out with removeByte.
     */
    private static byte[] unownedCars;
    /**
     * Upgrade level per [car][category], four categories; 0 means not upgraded and level L uses
     * the upgrade tables at index L - 1.
     */
    private static byte[][] carUpgrades;
    /**
     * Per-track records indexed by trackIdx; 0 means no record yet, which the setBest methods
     * treat as beaten by any value.
     */
    private static int[] bestTimes;
    private static int[] bestSpeeds;
    private static int[] bestScores;
    /**
     * One flag per map row (getRowCount entries), true until setSectorCleared; getRank returns the
     * first row still set.
     */
    private boolean[] sectorsUncleared;
    /**
     * Holds the value given to setDifficulty and returned by getDifficulty.
     */
    private byte getNitroFactor;
    /**
     * Track the setBest methods write to and getTrackDistrict and getTrackResource read, chosen
     * with setTrack.
     */
    private int trackIdx;
    private byte trackCount;
    private byte[] trackDistricts;
    private short[] trackResources;
    private byte[] trackRaceTypes;
    private int[] trackLengths;
    /**
     * Race type given to setupRace; 3 makes isCareerRace true and 0 makes isTutorialActive true.
     */
    private int raceType;
    private byte sectorId;
    private byte eventId;
    /**
     * Race copies of the current car's stats, filled by loadRaceCarStats; of these four only
     * handling is scaled by upgrades.
     */
    private int handling;
    private int topSpeed;
    private int grip;
    private int power;
    /**
     * Per-gear copies for the current race, scaled by the acceleration and top speed upgrades in
     * career races.
     */
    private int[] raceGearAccels;
    private int[] raceGearTopSpeeds;
    /**
     * Shared with the car table rather than copied, since loadRaceCarStats never scales it.
     */
    private int[] raceGearDownshiftSpeeds;
    /**
     * Nitro multiplier for the race, 65536 when no upgrade applies.
     */
    private int nitroFactor;
    /**
     * Height of the system font, used by drawHighlightBar for the bar height.
     */
    public static final int fontHeight = font.getHeight();
    /**
     * When true, paint calls drawOverlay after the fade backdrop.
     */
    private static boolean overlayEnabled;
    /**
     * Current rectangle corners, written by updateAnimations and read by the getRect methods.
     */
    private static int rectX1;
    private static int rectY1;
    private static int rectX2;
    private static int rectY2;
    /**
     * Start corners of the current tween.
     */
    private static int fromX1;
    private static int fromY1;
    private static int fromX2;
    private static int fromY2;
    /**
     * End corners of the current tween.
     */
    private static int toX1;
    private static int toY1;
    private static int toX2;
    private static int toY2;
    /**
     * Tween length in the same time units that updateAnimations receives.
     */
    private static int tweenDuration;
    /**
     * Time spent in the tween, capped at tweenDuration + 200.
     */
    private static int tweenTime;
    /**
     * Text box state set by showTextBox: title text id, current page, page count and wrapped lines
     * shown per page.
     */
    private int dialogTitle;
    private int dialogPage;
    private int dialogPageCount;
    private int dialogLinesPerPage;
    /**
     * Panel rectangle, and below it the text area inset by 2 pixels at the sides and by the title
     * bar at the top.
     */
    private int dialogX;
    private int dialogY;
    private int dialogWidth;
    private int dialogHeight;
    private int dialogTextX;
    private int dialogTextY;
    private int dialogTextWidth;
    private int dialogTextHeight;
    /**
     * Two-character buffers holding the current page number and the page count as digits for the
     * footer.
     */
    private TextBuffer pageText = null;
    private TextBuffer pageCountText = null;
    /**
     * Popup counterparts of the dialog fields, set by openPopup and paged by popupKeys.
     */
    private int popupTitle;
    private int popupPage;
    private int popupPageCount;
    private int popupLinesPerPage;
    private TextBuffer popupPageText = null;
    private TextBuffer popupPageCountText = null;
    /**
     * Box sizes and line height in 16.16 fixed point (pixels shifted left by 16); the current and
     * target sizes are equal once initBox has run.
     */
    private int boxWidth;
    private int boxHeight;
    private int boxLineHeight;
    /**
     * Font slot of the box's content lines.
     */
    private int boxFont;
    private int boxTargetWidth;
    private int boxTargetHeight;
    /**
     * Per-track header of four ints from loadTrackSplines.
     */
    private int[][] trackInfo;
    /**
     * Per-track point lists; each point has three ints and a fourth value read from one byte.
     */
    private int[][][] trackPoints;
    /**
     * Car tables from loadCarData, indexed by car; the short arrays hold text ids mapped through
     * MenuConstants.CAR_TEXT.
     */
    private short[] carMakers;
    private short[] carNames;
    private short[] carDescriptions;
    private int[] carValueA;
    private int[] carValueB;
    private short[] carClassText;
    private short[] carEngineText;
    private short[] carDriveText;
    private short[] carWeightText;
    private short[][] carSpecNames;
    private short[][] carSpecValues;
    private short[] carColorText;
    private short[] carExtraText;
    private int[] carPrices;
    private int[] carUpgradeCosts;
    private int[] carFlags;
    /**
     * Per-car box of four values, scaled at load time; carLengths and carWidths are differences of
     * its opposite entries.
     */
    private int[][] carBounds;
    private int[] carLengths;
    private int[] carWidths;
    private int[] carHandling;
    private int[] carTopSpeed;
    private int[] carGrip;
    private int[] carPower;
    /**
     * Gear count per car; the three gear arrays below have that many entries for each car.
     */
    private byte[] gearCount;
    private int[][] gearAccels;
    private int[][] gearTopSpeeds;
    private int[][] gearDownshiftSpeeds;
    /**
     * Driver tables from loadDriverData, indexed by driver.
     */
    private short[] driverNames;
    private short[] driverSkill;
    private short[] driverAggression;
    private int[] driverParam;
    /**
     * Car used by the no-argument stat getters and by loadRaceCarStats.
     */
    private int raceCar;
    /**
     * Number of sectors read by loadEventData; the map rows counted by getRowCount are one fewer.
     */
    private byte sectorTotal;
    /**
     * Event tables from loadEventData, indexed by sector and, from the second dimension on, by
     * race.
     */
    private short[] sectorNames;
    private int[] sectorParams;
    private byte[] raceCounts;
    private byte[][] raceTypes;
    private byte[][] raceNames;
    private byte[][] raceLaps;
    private int[][] raceRewards;
    private short[][] raceTracks;
    private int[][] raceTime;
    private int[][] raceTarget;
    private int[][] raceLimit;
    private byte[][] raceOpponents;
    private byte[][] raceDifficulty;
    private int[][][] raceExtras;
    /**
     * Routes per race: five slots, each a list of pairs of ids; slots the data does not name stay
     * null.
     */
    private short[][][][][] raceRoutes;
    private byte carTier;
    private byte laps;
    private byte gameMode;
    /**
     * Content origin and bottom of the last box drawn by drawBox, used by drawPopup and by
     * getBoxContentX and getBoxContentY.
     */
    private int boxContentX = 0;
    private int boxContentY = 0;
    private int boxContentBottom = 0;

    /**
     * Turns taps near the bottom corners into soft key presses: x in 1..54 with y above 280 is the
     * left key (-6), x in 186..239 the right key (-7). The limits are fixed pixels and do not
     * follow getWidth or getHeight. Example: a tap at (20, 300) calls keyPressed(-6), which queues
     * flag 131072.
     */
    protected void pointerPressed(int x, int y) {

        if (x > 0 && x < 55 && y > 280) this.keyPressed(-6);
        else if (x > 185 && x < 240 && y > 280) this.keyPressed(-7);
    }
    /**
     * Mirrors pointerPressed so each tap also queues the matching release; without it the soft key
     * bit would stay set in keyBits.
     */
    protected void pointerReleased(int x, int y) {

        if (x > 0 && x < 55 && y > 280) this.keyReleased(-6);
        else if (x > 185 && x < 240 && y > 280) this.keyReleased(-7);
    }
    public ResourceLoader getResourceLoader() {
        return this.resources;
    }

    public SoundPlayer getSoundPlayer() {
        return this.soundManager;
    }

    /**
     * Half the canvas width; centerY is the same for the height, and drawPopup centres its box
     * from both.
     */
    public int centerX() {
        return this.getWidth() >> 1;
    }

    public int centerY() {
        return this.getHeight() >> 1;
    }

    /**
     * Must run before getInstance is used; each call replaces the stored instance with a new one
     * that reloads every table.
     */
    public static void createInstance(final MonkeyApp midlet) {
        GameCanvas.instance = new GameCanvas(midlet);
    }

    public static GameCanvas getInstance() {
        return GameCanvas.instance;
    }

    /**
     * Loads everything in a fixed order: CharCodec first, then the animation data, the data
     * tables, the saved records, the text tables, fonts and temporary strings, and finally the
     * images of group bit 1.
     */
    private GameCanvas(final MonkeyApp midlet) {
        CharCodec.init(midlet);
        this.midlet = midlet;
        this.running = false;
        this.setOverlayEnabled(false);
        // The key queue holds at most 8 unread events between two updates.
        GameCanvas.keyQueue = new int[8];
        GameCanvas.keyQueueLen = 0;
        this.gcPending = false;
        this.resources = new ResourceLoader();
        this.soundManager = new SoundPlayer(this.resources);
        this.random = new Random();
        // Counts entries by stepping over pairs until a -1 in the resource slot; entry i sits at
        // index 2i and its group mask at 2i + 1.
        short count;
        for (count = 0; GameCanvas.imageGroups[count << 1] != -1L; ++count) {
        }
        this.imageCount = count;
        // A failed index or palette load is not acted on; construction goes on with
        // AnimManager.init.
        if (!AnimManager.loadIndex(this.resources)) {
        }
        if (!AnimManager.loadPalette(this.resources)) {
        }
        AnimManager.init(this.resources);
        // The tables load before resetGameData because it sizes the best-time arrays from
        // trackCount, the car lists and starting cash from the car table, and eventDone from the
        // event table.
        this.loadTrackTable();
        this.loadTrackSplines();
        this.loadCarData();
        this.loadDriverData();
        this.loadUpgradeTable();
        this.loadEventData();
        // Settings are restored first; resetGameData then lays down career defaults, which
        // loadGameSettings overwrites from the stored record when one exists.
        this.loadGameData();
        this.resetGameData();
        this.loadGameSettings();
        this.initTextTables();
        // loadFonts needs the text header and language before any text is drawn, and
        // initTempStrings must follow before newTextBuffer is used.
        this.loadFonts();
        initTempStrings();
        // Blocks until every image whose group mask has bit 1 is loaded, such as resource 87 with
        // mask 1, while resource 82 with mask 2 is left out.
        this.preloadImages(1L);
    }

    public void onStart() {

    }

    /**
     * The switch to screen 0 takes effect on the next update, not here.
     */
    public synchronized void startGame() {
        this.queueScreen(0, -1);
        new World(this);
        runGarbageCollection();
        this.hidden = false;
        this.running = true;
    }

    /**
     * Saves both records before the collection and the sound unload, so the saved state is the one
     * at disposal; releaseTempStrings only checks the pool.
     */
    public void dispose() {
        this.running = false;
        if (this.screen != null) {
            this.screen.exit();
        }
        this.saveGameData();
        this.saveGameSettings();
        this.collectGarbage(true);
        this.soundManager.unloadAll();
        this.releaseTempStrings();
    }

    public void showNotify() {
        // Only resumes after a hideNotify.
        if (hidden) {
            showScreen();
        }
    }

    public void hideNotify() {
        this.hideScreen();
    }

    /**
     * Replaces any running repaint timer with a new one that runs RepaintTask every 15 ms starting
     * at once; the old timer is cancelled and a collection runs first.
     */
    public void run() {
        if(timer != null) {
            timer.cancel();
            timer = null;
            runGarbageCollection();
        }

        timer = new Timer();
        timer.schedule(new RepaintTask(this), 0L, 15L);
    }

    /**
     * Marks the game running and starts a GameThread on this canvas.
     */
    public void startGameThread() {
        running = true;
        gameThread = new GameThread(this);
        gameThread.start();
    }


    /**
     * One game step of length n, passed on to the screen's tick and to the sound player (a
     * negative n reaches the sound player as 0). Keys are drained first so the screen sees this
     * step's input, and the bits returned by takeKeyFlags are cleared only after the screen has
     * handled them.
     */
    public void update(final int n) {
        final int takeKeyFlags = this.takeKeyFlags();
        this.updateScreenState(n);
        // Clearing here means a key pressed and released between two updates is still seen by the
        // screen as held for exactly one update.
        this.clearKeyBits(takeKeyFlags);
        if (this.gcPending) {
            runGarbageCollection();
            this.gcPending = false;
        }
        if (this.soundManager != null) {
            this.soundManager.tick((n > 0) ? n : 0);
        }
    }

    /**
     * Applies the queued events to keyBits and softKeys and empties the queue. All releases are
     * applied before all presses, so within one batch a press wins: press then release, or release
     * then press, both leave the key held for this update. Returns a mask built from the released
     * flags for update to clear afterwards.
     */
    private synchronized int takeKeyFlags() {
        for (int i = GameCanvas.keyQueueLen - 1; i >= 0; --i) {
            if (keyQueue[i] < 0) {
                // Entries are negative for releases, so negating gives back the flag; 131072,
                // 262144 and 524288 are the soft key flags.
                GameCanvas.keyBits &= ~-keyQueue[i];
                if (-keyQueue[i] == 131072 || -keyQueue[i] == 262144 || -keyQueue[i] == 524288) GameCanvas.softKeys = 0;
            }
        }
        for (int i = GameCanvas.keyQueueLen - 1; i >= 0; --i) {
            if (keyQueue[i] > 0) {
                GameCanvas.keyBits |= keyQueue[i];
                if (keyQueue[i] == 524288) {
                    // Flag 524288, from key codes -8 and -11, adds bit 4 regardless of what
                    // setSoftKeys assigned.
                    GameCanvas.softKeys |= 4;
                } else if (keyQueue[i] == 262144) {
                    // The right soft key (262144) and left soft key (131072) take their softKeys
                    // bits from rightSoftKey and leftSoftKey, which setSoftKeys assigns per
                    // screen.
                    GameCanvas.softKeys |= GameCanvas.rightSoftKey;
                } else if (keyQueue[i] == 131072) {
                    GameCanvas.softKeys |= GameCanvas.leftSoftKey;
                }
            }
        }
        // Builds the returned mask from the release entries and zeroes the queue entries as it
        // reads them.
        int n = 0;
        for (int i = 1; i <= 18; ++i) {
            for (int n2 = 0; n2 < GameCanvas.keyQueueLen; ++n2) {
                if (keyQueue[n2] < 0) {
                    n |= -keyQueue[n2];
                } else if (n == 1 << i && keyQueue[n2] > 0) {
                    n &= ~keyQueue[n2];
                }
                keyQueue[n2] = 0;
            }
        }
        GameCanvas.keyQueueLen = 0;
        return n;
    }

    /**
     * Asks the platform to open the URL, then stops sound, clears running and destroys the MIDlet.
     * Any exception from the request returns false with the game still running.
     */
    public boolean launchUrl(final String requestedURL) {
        try {
            this.midlet.platformRequest(requestedURL);
            this.exitGame();
            this.midlet.notifyDestroyed();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Stops all sound and clears running, after which paint no longer draws the screen.
     */
    public void exitGame() {
        this.soundManager.stopAll();
        this.running = false;
    }

    /**
     * Drops soft keys and held keys before the screen's onHide and the sound pause, so no key
     * stays held across the pause.
     */
    public void hideScreen() {
        this.clearSoftKeys();
        this.clearKeyState();
        if (this.screen != null) {
            this.screen.onHide();
        }
        if (this.soundManager != null) {
            this.soundManager.pause();
        }
        // Marks the canvas as suspended; showNotify relies on this flag to resume.
        this.hidden = true;
    }

    /**
     * Resumes sound before the screen's onShow and then also discards queued key events, so
     * presses made while hidden are not replayed.
     */
    public void showScreen() {
        if (this.soundManager != null) {
            this.soundManager.resume();
        }
        if (this.screen != null) {
            this.screen.onShow();
        }
        this.clearSoftKeys();
        this.clearKeyState();
        GameCanvas.keyQueueLen = 0;
        this.hidden = false;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    /**
     * n is capped at 130 so a long stall cannot push the fade or the screen forward by a huge
     * step. A queued screen change is applied before fading and ticking, so the new screen handles
     * keys and ticks in this same update.
     */
    private final void updateScreenState(int n) {
        if (n > 130) {
            n = 130;
        }
        if (GameCanvas.pendingScreen != -1) {
            this.changeScreen(GameCanvas.pendingScreen, GameCanvas.pendingArg);
            GameCanvas.pendingScreen = -1;
            GameCanvas.pendingArg = -1;
        }
        if (this.screen != null) {
            if (GameCanvas.fading) {
                // The fade moves by fadeSpeed for every 8 units of n, so updates with n below 8
                // leave it unchanged. Example: fadeDir -1, fadeSpeed 2 and n 40 take 10 off
                // fadeColor.
                GameCanvas.fadeColor += GameCanvas.fadeDir * GameCanvas.fadeSpeed * (n >> 3);
                // The end value is clamped and fading stops; paint then sets fadeDone.
                if (GameCanvas.fadeDir > 0 && GameCanvas.fadeColor >= 16777215) {
                    GameCanvas.fadeColor = 16777215;
                    GameCanvas.fading = false;
                } else if (GameCanvas.fadeDir < 0 && GameCanvas.fadeColor <= 0) {
                    GameCanvas.fadeColor = 0;
                    GameCanvas.fading = false;
                }
            }
            if (this.screen != null) {
                this.screen.handleKeys(GameCanvas.keyBits, GameCanvas.softKeys);
                this.screen.tick(n);
            }
        }
    }

    /**
     * Points CharCodec at this Graphics before the screen paints, so its text calls draw here. The
     * fade backdrop is painted after the screen while fadeColor is below white.
     */
    public final synchronized void paint(final Graphics graphics) {
        final Graphics g = graphics;
        CharCodec.setGraphics(g);
        if (this.screen != null && this.running) {
            this.screen.paint(g);
        }
        if (GameCanvas.fadeColor < 16777215) {
            this.paintBackdrop(g);
        }
        // fadeDone is only set here once the fade has reached its end colour.
        if (!this.isFadeDone() && ((GameCanvas.fadeDir > 0 && GameCanvas.fadeColor >= 16777215) || (GameCanvas.fadeDir < 0 && GameCanvas.fadeColor <= 0))) {
            GameCanvas.fadeDone = true;
        }
        if (GameCanvas.overlayEnabled) {
            this.drawOverlay(g);
        }
        // Tells the repaint side that this frame has been drawn.
        GameCanvas.framePending = false;
    }

    /**
     * Does nothing; the checks passed to it have no effect.
     */
    public static final void logMessage(final boolean b, final String s) {
    }

    /**
     * Maps a raw key code to one input flag. Digit keys 48 to 57 map to 1 << (code - 48), '#' (35)
     * to 1024 and '*' (42) to 2048; -6 and -7 are the left and right soft keys and -8 and -11 both
     * map to 524288. Any other code goes through getGameAction: UP 8192, LEFT 32768, RIGHT 65536,
     * DOWN 16384, FIRE 4096, else 0, which keyPressed and keyReleased ignore.
     */
    private int mapKeyToFlag(final int n) {
        switch (n) {
            case -11:
                return 524288;
            case -8:
                return 524288;
            case -7:
                return 262144;
            case -6:
                return 131072;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                switch (this.getGameAction(n)) {
                    case 1: {
                        return 8192;
                    }
                    case 2: {
                        return 32768;
                    }
                    case 5: {
                        return 65536;
                    }
                    case 6: {
                        return 16384;
                    }
                    case 8: {
                        return 4096;
                    }
                    default: {
                        return 0;
                    }
                }
        }
    }

    /**
     * Queues the press and feeds the raw key code to the cheat checker; when the queue is full,
     * both are skipped.
     */
    public synchronized void keyPressed(final int n) {
        final int flagForKey = this.mapKeyToFlag(n);
        if (flagForKey != 0 && GameCanvas.keyQueueLen < GameCanvas.keyQueue.length) {
            GameCanvas.keyQueue[GameCanvas.keyQueueLen++] = flagForKey;
            checkCheatCode(n);
        }
    }

    /**
     * Queues the negated flag so takeKeyFlags can tell a release from a press.
     */
    public synchronized void keyReleased(final int n) {
        final int flagForKey = this.mapKeyToFlag(n);
        if (flagForKey != 0 && GameCanvas.keyQueueLen < GameCanvas.keyQueue.length) {
            GameCanvas.keyQueue[GameCanvas.keyQueueLen++] = -flagForKey;
        }
    }

    /**
     * Clears only the given bits; handleTextBoxInput and popupKeys use it to consume a key so it
     * acts once.
     */
    public void clearKeyBits(final int n) {
        GameCanvas.keyBits &= ~n;
    }

    public void clearKeyState() {
        GameCanvas.keyBits = 0;
    }

    /**
     * Also clears bit 524288 from keyBits, the flag whose press sets soft key bit 4.
     */
    public void clearSoftKeys() {
        GameCanvas.softKeys = 0;
        this.clearKeyBits(524288);
    }

    /**
     * The first argument is the right soft key's action bits and the second the left's;
     * takeKeyFlags reads them when the keys are pressed and paintSoftKeys when drawing.
     */
    public void setSoftKeys(final int n, final int n2) {
        if (n != GameCanvas.rightSoftKey) {
            GameCanvas.rightSoftKey = n;
        }
        if (n2 != GameCanvas.leftSoftKey) {
            GameCanvas.leftSoftKey = n2;
        }
    }

    public int getRightSoftKey() {
        return GameCanvas.rightSoftKey;
    }

    public int getLeftSoftKey() {
        return GameCanvas.leftSoftKey;
    }

    /**
     * Frame of animation 268 for a soft key action bit, or -1 for no icon, in which case
     * paintSoftKeys draws nothing on that side. Example: action 256 gives frame 1, while 8, 16,
     * 128 and 512 all give frame 0.
     */
    public static int getSoftKeyIcon(final int n) {
        switch (n) {
            case 0:
                return -1;
            case 1:
                return 4;
            case 2:
                return 2;
            case 4:
                return 3;
            case 8:
                return 0;
            case 16:
                return 0;
            case 64:
                return 3;
            case 128:
                return 0;
            case 256:
                return 1;
            case 512:
                return 0;
            case 1024:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Reads the header to set up CharCodec, takes the language setting (a negative one falls back
     * to 0) and builds the six fonts from images and metrics in that language's directory. One try
     * covers all six images, so an IOException leaves that image and every one after it null. The
     * read buffer exists only during this method.
     */
    private void loadFonts() {
        resBuffer = new byte[2600];
        langIndex = CharCodec.parseHeader(readResource("/hdr"));
        byte b = (byte) CharCodec.getLanguageSetting(0);
        System.out.println(new StringBuffer().append("lang = ").append(b).toString());
        if (b < 0) {
            b = 0;
        }
        System.out.println(new StringBuffer().append("lang = ").append(b).toString());
        final Object[] fonts = new Object[6];
        final Image[] array = new Image[6];
        GameCanvas.fonts = fonts;
        final String string = new StringBuffer().append("/").append(CharCodec.languageDir(b)).toString();
        try {
            array[0] = Image.createImage(new StringBuffer().append(string).append("font_small_orange.png").toString());
            array[1] = Image.createImage(new StringBuffer().append(string).append("font_small_white.png").toString());
            array[2] = Image.createImage(new StringBuffer().append(string).append("font_title_white.png").toString());
            array[3] = Image.createImage(new StringBuffer().append(string).append("font_title_orange.png").toString());
            array[4] = Image.createImage(new StringBuffer().append(string).append("font_numbers.png").toString());
            array[5] = Image.createImage(new StringBuffer().append(string).append("font_tacho.png").toString());
        } catch (IOException ex) {
        }
        // The orange and white small fonts share one metrics file, as do the two title fonts, so
        // each file is read once.
        final byte[] buf = this.readResource(new StringBuffer().append(string).append("font_small.rff").toString());
        fonts[0] = CharCodec.createFont(array[0], buf);
        fonts[1] = CharCodec.createFont(array[1], buf);
        final byte[] buf2 = this.readResource(new StringBuffer().append(string).append("font_title.rff").toString());
        fonts[2] = CharCodec.createFont(array[2], buf2);
        fonts[3] = CharCodec.createFont(array[3], buf2);
        final byte[] buf3 = this.readResource(new StringBuffer().append(string).append("font_numbers.rff").toString());
        fonts[4] = CharCodec.createFont(array[4], buf3);
        final byte[] buf4 = this.readResource(new StringBuffer().append(string).append("font_tacho.rff").toString());
        fonts[5] = CharCodec.createFont(array[5], buf4);
        this.setLanguage(b);
        GameCanvas.resBuffer = null;
        runGarbageCollection();
    }

    /**
     * Switches CharCodec to language n and loads text bank 1 for it.
     */
    public void setLanguage(final int n) {
        CharCodec.setLanguage(n);
        CharCodec.loadTextBank(1);
    }

    /**
     * Reads a whole resource into resBuffer and returns a copy of exactly the bytes read, or null
     * when the resource is missing or a read fails. Each read starts after what has arrived and is
     * limited to the space left; at 2600 bytes the space is 0, the next read returns 0 and the
     * loop stops, so longer resources come back cut at 2600.
     */
    private byte[] readResource(final String s) {
        byte[] array = null;
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(s);
            if (resourceAsStream != null) {
                int n = resourceAsStream.read(GameCanvas.resBuffer);
                int n2 = 0;
                int n3 = 2600;
                while (n > 0) {
                    n2 += n;
                    n3 -= n;
                    n = resourceAsStream.read(GameCanvas.resBuffer, n2, n3);
                }
                resourceAsStream.close();
                array = new byte[n2];
                System.arraycopy(GameCanvas.resBuffer, 0, array, 0, n2);
            }
        } catch (IOException ex) {
        }
        return array;
    }

    /**
     * Looks up text id and draws it in font slot n; a negative id draws nothing.
     */
    public void drawTextId(final Graphics graphics, int id, final int n, final int n2, final int n3, final int n4) {
        if (id >= 0) {
            final TextBuffer text = this.getText(id);
            CharCodec.setFont(GameCanvas.fonts[n]);
            this.drawText(graphics, text, n, n2, n3, n4);
        }
    }

    /**
     * Draws with the system font in the colour of slot n, anchored by n4 as in
     * Graphics.drawString; CharCodec.setFont only keeps CharCodec's current font in step. One
     * fixed text is drawn in pure red instead of the slot colour.
     */
    public void drawText(final Graphics graphics, final TextBuffer text, final int n, final int n2, final int n3, final int n4) {

        if (text != null) {
            CharCodec.setFont(GameCanvas.fonts[n]);

            if(text.toString().equals("更多游戏")) graphics.setColor(255,0,0);
            else graphics.setColor(GameCanvas.colors[n]);

            graphics.setFont(GameCanvas.font);
            graphics.drawString(text.toString(), n2, n3, n4);

        }
    }

    /**
     * Draws a text id through CharCodec instead of the system font. Id 223 is replaced by the
     * literal text ACC, and negative ids draw nothing.
     */
    public void drawTextCentered(final Graphics graphics, int id, final int n, final int n2, final int n3, final int n4) {
        if (id >= 0) {
            if (id == 223) {
                final TextBuffer string = new TextBuffer("ACC");
                CharCodec.setFont(GameCanvas.fonts[n]);
                this.drawTextCenteredLc(graphics, string, n, n2, n3, n4);
            } else {
                final TextBuffer text = this.getText(id);
                CharCodec.setFont(GameCanvas.fonts[n]);
                this.drawTextCenteredLc(graphics, text, n, n2, n3, n4);
            }
        }
    }

    /**
     * Handles the VCENTER anchor bit (2) itself: y moves by half the CharCodec font height minus
     * its baseline, the bit is removed, and the rest of the anchor goes to CharCodec.drawText.
     */
    public void drawTextCenteredLc(final Graphics graphics, final TextBuffer lc, final int n, final int n2, int n3, int n4) {
        if (lc != null) {
            CharCodec.setFont(GameCanvas.fonts[n]);
            if ((n4 & 0x2) != 0x0) {
                n3 -= (CharCodec.getHeight() >> 1) - CharCodec.getBaseline();
                n4 &= ~0x2;
            }
            CharCodec.drawText(lc, n2, n3, n4);
        }
    }

    /**
     * Selects font slot n in CharCodec but returns the system font's height, so every slot reports
     * the same line height.
     */
    public int getLineHeight(final int n) {
        CharCodec.setFont(GameCanvas.fonts[n]);
        return GameCanvas.font.getHeight();
    }

    /**
     * Like getLineHeight, returns the system font's baseline position for any slot.
     */
    public int fontBaseline(final int n) {
        CharCodec.setFont(GameCanvas.fonts[n]);
        return GameCanvas.font.getBaselinePosition();
    }

    public int getFontDescent(final int n) {
        return this.getLineHeight(n) - this.fontBaseline(n);
    }

    /**
     * Unlike the two methods above, returns the baseline of the CharCodec font in slot n.
     */
    public int fontSpace(final int n) {
        CharCodec.setFont(GameCanvas.fonts[n]);
        return CharCodec.getBaseline();
    }

    /**
     * Ids 0 and 1, and anything lower, come from the base language, all others from the current
     * one. The result is written into the shared tempBase, so the next getText call replaces it.
     */
    public TextBuffer getText(final int n) {
        if (n <= 1) {
            return CharCodec.getText(CharCodec.getBaseLanguage(), n, GameCanvas.tempBase);
        }
        return CharCodec.getText(n, GameCanvas.tempBase);
    }

    /**
     * Width of text id n in the system font; the slot only changes CharCodec's font.
     */
    public int textWidth(final int n, final int n2) {
        CharCodec.setFont(GameCanvas.fonts[n2]);
        final TextBuffer text = this.getText(n);
        return GameCanvas.font.stringWidth(text.toString());
    }

    /**
     * True when text id n contains a space character.
     */
    public boolean hasSpace(final int n) {
        final TextBuffer text = this.getText(n);
        for (int i = 0; i < text.getLength(); ++i) {
            if (text.charAt(i) == ' ') {
                return true;
            }
        }
        return false;
    }

    public int measureText(final TextBuffer text, final int n) {
        CharCodec.setFont(GameCanvas.fonts[n]);
        return GameCanvas.font.stringWidth(text.toString());
    }

    /**
     * Writes n in decimal into textBuffer from index 0, replacing its contents. Digits come from
     * the 10^9 place down, leading zeros skipped, with '-' first for negatives and "0" for zero.
     * With b set, text 240 is inserted after the digit in the billions, millions and thousands
     * place. Example: 1234567 with b gives 1, separator, 234, separator, 567.
     */
    public final void appendInt(int n, final boolean b, final TextBuffer textBuffer) {
        final TextBuffer text = this.getText(240);
        final boolean negative = n < 0;
        if (negative) {
            n = -n;
        }
        int n4 = 0;
        if (n == 0) {
            textBuffer.setChar(0, '0');
            n4 = 1;
        } else {
            boolean started = false;
            for (int n7 = 1000000000; n7 > 0; n7 /= 10) {
                final int n8 = n / n7;
                if (n8 != 0 || started) {
                    // The sign is written only before the first digit, while started is still
                    // false.
                    if (negative && !started) {
                        textBuffer.setChar(0, '-');
                        n4 = 1;
                    }
                    started = true;
                    textBuffer.setChar(n4, (char) (48 + n8));
                    ++n4;
                    // The length is set before appending so the separator lands right after the
                    // digits written so far.
                    if (b && (n7 == 1000000000 || n7 == 1000000 || n7 == 1000)) {
                        textBuffer.setLength(n4);
                        textBuffer.appendBuffer(text);
                        n4 = textBuffer.getLength();
                    }
                }
                n -= n8 * n7;
            }
        }
        textBuffer.setLength(n4);
    }

    /**
     * Formats n milliseconds as [hh:]mm:ss[.f] into textBuffer, with n2 fraction digits capped at
     * 3. Hours appear only when nonzero, and each field is padded to two digits. Example: 83456
     * with n2 = 2 gives minutes 1, seconds 23 and hundredths 45, so "01:23.45".
     */
    public final void formatTime(final int n, final int n2, final TextBuffer textBuffer) {
        int n3 = 0;
        int n4 = n;
        if (n < 0) {
            n4 = -n;
            n3 = 1;
        }
        final int n5 = n4 / 1000;
        final int n6 = n5 / 60;
        final int n7 = n6 / 60;
        final int n8 = n4 % 1000;
        final int n9 = n5 % 60;
        final int n10 = n6 % 60;
        final int n11 = (n2 <= 3) ? n2 : 3;
        // n12 becomes 1000 / 10^n11, the milliseconds per fraction unit: 10 for two digits, so 456
        // ms shows as 45.
        int n12 = 1000;
        for (int i = 0; i < n11; ++i) {
            n12 /= 10;
        }
        final int n13 = n8 / n12;
        // One pooled buffer holds each field while it is formatted, so textBuffer must be a
        // different buffer; the pooled one goes back at the end.
        final TextBuffer acquireTemp = newTextBuffer();
        textBuffer.setLength(0);
        if (n3 != 0) {
            textBuffer.setChar(0, '-');
            textBuffer.setLength(1);
        }
        if (n7 > 0) {
            appendInt(n7, false, acquireTemp);
            if (acquireTemp.getLength() == 1) {
                textBuffer.setChar(textBuffer.getLength(), '0');
                textBuffer.setLength(textBuffer.getLength() + 1);
            }
            textBuffer.appendBuffer(acquireTemp);
            textBuffer.setChar(textBuffer.getLength(), ':');
            textBuffer.setLength(textBuffer.getLength() + 1);
        }
        appendInt(n10, false, acquireTemp);
        if (acquireTemp.getLength() == 1) {
            textBuffer.setChar(textBuffer.getLength(), '0');
            textBuffer.setLength(textBuffer.getLength() + 1);
        }
        textBuffer.appendBuffer(acquireTemp);
        textBuffer.setChar(textBuffer.getLength(), ':');
        textBuffer.setLength(textBuffer.getLength() + 1);
        appendInt(n9, false, acquireTemp);
        if (acquireTemp.getLength() == 1) {
            textBuffer.setChar(textBuffer.getLength(), '0');
            textBuffer.setLength(textBuffer.getLength() + 1);
        }
        textBuffer.appendBuffer(acquireTemp);
        // Leading zeros of the fraction are added before its digits. Example: 50 ms with two
        // digits gives n13 = 5, written as ".05".
        if (n11 > 0) {
            appendInt(n13, false, acquireTemp);
            textBuffer.setChar(textBuffer.getLength(), '.');
            textBuffer.setLength(textBuffer.getLength() + 1);
            final int length = acquireTemp.getLength();
            if (length < n11) {
                int j = 0;
                while (j + length < n11) {
                    textBuffer.setChar(textBuffer.getLength() + j, '0');
                    ++j;
                }
                textBuffer.setLength(textBuffer.getLength() + j);
            }
            textBuffer.appendBuffer(acquireTemp);
        }
        releaseTextBuffer(acquireTemp);
    }

    /**
     * Formats n with separators, then rebuilds the text as "$ " followed by the digits, with a
     * minus sign in front of the "$" for negatives. Example: -1500 becomes "-$ 1", separator,
     * "500".
     */
    public final void formatMoney(final int n, final TextBuffer textBuffer) {
        this.appendInt(n, true, textBuffer);
        final boolean b = n < 0;
        if (b) {
            final int length = textBuffer.getLength();
            // Shifts every character left by one to drop the '-' that appendInt wrote first.
            for (int i = 0; i < length - 1; ++i) {
                textBuffer.setChar(i, textBuffer.charAt(i + 1));
            }
            textBuffer.setLength(length - 1);
        }
        final TextBuffer string = new TextBuffer(new StringBuffer().append("$ ").append(textBuffer.toString()).toString());
        textBuffer.setLength(0);
        if (b) {
            textBuffer.setChar(0, '-');
            textBuffer.setLength(1);
        }
        textBuffer.appendBuffer(string);
    }

    private static final void logDebug(final String s) {
    }

    /**
     * Creates the pool and numBuf and points tempIndex at slot 0; the constructor calls it right
     * after loadFonts.
     */
    private static final void initTempStrings() {
        final TextBuffer[] pool = GameCanvas.tempPool;
        for (int i = 0; i < 15; ++i) {
            pool[i] = new TextBuffer(50, 0);
        }
        GameCanvas.numBuf = new TextBuffer(12, 0);
        GameCanvas.tempIndex = 0;
    }

    /**
     * Hands out one of 15 shared 50-character buffers, cleared and marked used, and moves
     * tempIndex to the next free one. Returns null when all are in use, and each caller must pass
     * the buffer back to releaseTextBuffer.
     */
    public static final TextBuffer newTextBuffer() {
        int n = GameCanvas.tempIndex;
        TextBuffer textBuffer;
        if (n != -1) {
            textBuffer = tempPool[n];
            textBuffer.setLength(0);
            tempUsed[n] = true;
            boolean b = false;
            // Searches the following slots for a free one, wrapping round, so the slot just lent
            // is checked last.
            for (int i = 0; i < 15; ++i) {
                n = (n + 1) % 15;
                if (!tempUsed[n]) {
                    b = true;
                    break;
                }
            }
            // No free slot left: calls return null until a buffer is released.
            if (!b) {
                n = -1;
            }
            GameCanvas.tempIndex = n;
            return textBuffer;
        }
        logMessage(false, "All temp strings in use!");
        textBuffer = null;
        return textBuffer;

    }

    /**
     * Frees the pool slot holding textBuffer; a buffer from outside the pool is left alone apart
     * from the log call. When the pool had run out, the freed slot becomes the next one lent.
     */
    public static final void releaseTextBuffer(final TextBuffer textBuffer) {
        logMessage(textBuffer.isMutable(), "Released string not immutable!");
        int i;
        for (i = 0; i < 15; ++i) {
            if (textBuffer == tempPool[i]) {
                break;
            }
        }
        if (i < 15) {
            tempUsed[i] = false;
            if (GameCanvas.tempIndex == -1) {
                GameCanvas.tempIndex = i;
            }
        } else {
            logMessage(false, "Trying to release a string not in the temp list!");
        }
    }

    /**
     * Only walks the pool flags for the log calls; no buffer is freed.
     */
    private final void releaseTempStrings() {
        final boolean[] array = GameCanvas.tempUsed;
        for (int i = 0; i < 15; ++i) {
            logMessage(!array[i], "Not all temp strings released on exit!");
        }
        logDebug("All strings were released! (That's good)");
    }

    /**
     * Replaces the buffer's contents with text id n; setText and setTextString do the same for a
     * buffer and a String.
     */
    public final void setTextId(final TextBuffer textBuffer, final int n) {
        textBuffer.setLength(0);
        this.appendTextId(textBuffer, n);
    }

    public final void setText(final TextBuffer textBuffer, final TextBuffer textBuffer2) {
        textBuffer.setLength(0);
        this.appendText(textBuffer, textBuffer2);
    }

    public final void setTextString(final TextBuffer textBuffer, final String s) {
        textBuffer.setLength(0);
        this.appendString(textBuffer, s);
    }

    public final void appendTextId(final TextBuffer textBuffer, final int n) {
        textBuffer.appendBuffer(this.getText(n));
    }

    public final void appendText(final TextBuffer textBuffer, final TextBuffer textBuffer2) {
        textBuffer.appendBuffer(textBuffer2);
    }

    /**
     * Writes the characters one by one past the current end and then sets the new length once.
     */
    public final void appendString(final TextBuffer textBuffer, final String s) {
        final int length = s.length();
        final int length2 = textBuffer.getLength();
        for (int i = 0; i != length; ++i) {
            textBuffer.setChar(length2 + i, s.charAt(i));
        }
        textBuffer.setLength(length2 + length);
    }

    /**
     * Formats through the shared numBuf, so the result must be appended before any other
     * appendNumber call.
     */
    public final void appendNumber(final TextBuffer textBuffer, final int n) {
        this.appendInt(n, false, numBuf);
        this.appendText(textBuffer, numBuf);
    }
    /**
     * Sets up the shared wrap table with 255 entries and four slot tables with 10, each starting
     * with a line count of 0.
     */
    private void initTextTables() {
        (GameCanvas.textLines = new short[255])[0] = 0;
        GameCanvas.slotLines = new short[4][10];
        for (int i = 0; i < 4; ++i) {
            GameCanvas.slotLines[i][0] = 0;
        }
        GameCanvas.slotTexts = new TextBuffer[4];
    }

    /**
     * Wraps text id n to width n3 in font slot n2 into the shared textLines and textCopy and
     * returns the line count. An id of 0 or less returns 0 and leaves the previous text in place.
     * '|' (124) forces a line break.
     */
    public int wrapText(final int n, final int n2, final int n3) {
        if (n <= 0) {
            return 0;
        }
        CharCodec.setFont(GameCanvas.fonts[n2]);
        GameCanvas.textCopy = this.getText(n).copy();
        // Text 30 gets the MIDlet-Version application property appended before wrapping.
        if (n == 30) {
            final String appProperty = this.midlet.getAppProperty("MIDlet-Version");
            GameCanvas.textCopy = GameCanvas.textCopy.concat(new TextBuffer(appProperty));
        }
        wrapText(GameCanvas.textCopy, GameCanvas.textLines, n3, (short) 124);
        return GameCanvas.textLines[0];
    }

    /**
     * Line count of the last text wrapped by wrapText, showTextBox or openPopup.
     */
    public int getWrappedLines() {
        return GameCanvas.textLines[0];
    }

    /**
     * Draws every line of the shared wrapped text in font slot n.
     */
    public void drawWrappedText(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        this.drawLineSpans(graphics, n, GameCanvas.textCopy, GameCanvas.textLines, 1, GameCanvas.textLines[0], n2, n3, n4);
    }

    /**
     * Draws n3 lines of a wrap table starting at table index n2 (index 1 is the first line), one
     * system font line height apart. Each line runs from its start offset to the next one, and a
     * separator at the end of the span is left out. With the VCENTER bit, y moves up by half of
     * all the table's lines (array[0]), not only the drawn ones.
     */
    public void drawLineSpans(final Graphics graphics, final int n, final TextBuffer textBuffer, final short[] array, final int n2, final int n3, final int n4, int n5, final int n6) {
        int n7 = n2 + n3;
        final int height = GameCanvas.font.getHeight();
        if ((n6 & 0x2) != 0x0) {
            n5 -= (array[0] * height >> 1);
        }
        for (int n8 = n2; n8 < n7; ++n8) {
            final int n9 = (array[n8] & 0xFFFF);
            int n10 = (array[n8 + 1] & 0xFFFF) - n9;
            // array[array[0] + 2] is the separator that wrapText stored after the end offset.
            if (textBuffer.charAt((array[n8 + 1] & 0xFFFF) - 1) == array[(array[0] & 0xFFFF) + 2]) {
                --n10;
            }
            graphics.setColor(GameCanvas.colors[n]);
            graphics.setFont(GameCanvas.font);
            graphics.drawSubstring(textBuffer.toString(), n9, n10, n4, n5, n6);
            n5 += height;
        }
    }

    /**
     * Draws up to n6 lines of the shared wrapped text starting at line n5, which is how the boxes
     * page. Example: 12 lines, n5 = 10 and n6 = 5 draw the last two lines. A VCENTER anchor moves
     * y up by half the drawn block and is then replaced with TOP (0x10).
     */
    public void drawScrollText(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        CharCodec.setFont(GameCanvas.fonts[n]);
        final int min = Math.min(GameCanvas.textLines[0] - n5, n6);
        int n7 = n3;
        int n8 = n4;
        if ((n8 & 0x2) != 0x0) {
            n7 -= min * CharCodec.getLineHeight() >> 1;
            n8 = ((n8 ^ 0x2) | 0x10);
        }
        this.drawLineSpans(graphics, n, GameCanvas.textCopy, GameCanvas.textLines, n5 + 1, min, n2, n7, n8);
    }

    // Fills the array with the line count, the start offsets of the lines and the separator character.
    public static short[] wrapText(final TextBuffer lc, short[] array, final int n, final short n2) {
        short[] array2 = null;
        boolean b = false;
        if (array == null) {
            if (array2 == null) {
                array2 = new short[50];
            }
            array = array2;
            b = true;
        }
        final int length = lc.getLength();
        int lineStart = 0;
        int lineWidth = 0;
        int wordWidth = 0;
        int lastBreak = -1;
        int n7 = 1;
        for (int i = 0; i < length + 0; ++i) {
            final char a = lc.charAt(i);
            // A separator ends the line at once; it stays at the end of that line's span, and
            // drawLineSpans drops it when drawing.
            if (a == n2) {
                array[n7++] = (short) lineStart;
                lineStart = i + 1;
                lineWidth = 0;
                wordWidth = 0;
                lastBreak = -1;
            } else {
                if (a == ' ' || a == '\u00ad') {
                    lastBreak = i;
                    wordWidth = 0;
                }
                final int charWidth = GameCanvas.font.charWidth(a);
                lineWidth += charWidth;
                wordWidth += charWidth;
                // When a break point exists, the next line starts right after it and carries the
                // width measured since that point.
                if (lineWidth > n) {
                    array[n7++] = (short) lineStart;
                    if (lastBreak == -1) {
                        lineStart = i;
                        lineWidth = charWidth;
                        wordWidth = 0;
                    } else {
                        lineStart = lastBreak + 1;
                        lastBreak = -1;
                        lineWidth = wordWidth;
                        wordWidth = 0;
                    }
                }
            }
        }
        // A final line is added only when characters remain after the last start, so text ending
        // in a separator gets no empty last line. Example: "AB|CD" gives count 2, starts 0 and 3,
        // end 5 and '|' at index 4.
        if (lineStart <= length - 1) {
            array[n7++] = (short) lineStart;
        }
        array[n7] = (short) length;
        array[0] = (short) (n7 - 1);
        array[(array[0] & 0xFFFF) + 2] = n2;
        if (b) {
            final short[] array3 = new short[(array[0] & 0xFFFF) + 3];
            System.arraycopy(array, 0, array3, 0, array3.length);
            array = array3;
        }
        return array;
    }

    /**
     * Wraps text id n2 into slot n with font slot n3 and width n4 and returns its line count; ids
     * of 0 or less return 0 and keep the slot's old text.
     */
    public int setTextSlot(final int n, final int n2, final int n3, final int n4) {
        CharCodec.setFont(GameCanvas.fonts[n3]);
        if (n2 <= 0) {
            return 0;
        }
        GameCanvas.slotTexts[n] = this.getText(n2).copy();
        wrapText(GameCanvas.slotTexts[n], GameCanvas.slotLines[n], n4, (short) 124);
        return GameCanvas.slotLines[n][0];
    }

    public int getSlotLineCount(final int n) {
        return GameCanvas.slotLines[n][0];
    }

    /**
     * Draws every line of slot n in font slot n2.
     */
    public void drawTextSlot(final int n, final Graphics graphics, final int n2, final int n3, final int n4, final int n5) {
        this.drawLineSpans(graphics, n2, GameCanvas.slotTexts[n], GameCanvas.slotLines[n], 1, GameCanvas.slotLines[n][0], n3, n4, n5);
    }

    /**
     * Starts slot n over with text id n3 measured in font slot n2; timer and offset go back to 0,
     * so the text waits 1500 before scrolling again.
     */
    private void resetToast(final int n, final int n2, final int n3) {
        if (n < GameCanvas.toastIds.length) {
            GameCanvas.toastTimers[n] = 0L;
            GameCanvas.toastIds[n] = n3;
            GameCanvas.toastTexts[n] = null;
            if (GameCanvas.toastIds[n] != -1) {
                GameCanvas.toastWidths[n] = this.textWidth(n3, n2);
                GameCanvas.toastOffsets[n] = 0;
            }
        }
    }

    /**
     * Advances every active slot by n. After 1500 the text scrolls 20 pixels per 1024 units of
     * time; once it has moved its width plus the 20-pixel gap, offset and time are both wound back
     * by one cycle so the loop repeats without drift. Example: width 100 gives a 120-pixel cycle,
     * reached 6144 units after scrolling starts, and 6144 is then taken back off the timer.
     */
    public void tickTimers(final long n) {
        for (int i = 0; i < GameCanvas.toastIds.length; ++i) {
            if (GameCanvas.toastIds[i] != -1 || GameCanvas.toastTexts[i] != null) {
                toastTimers[i] += n;
                if (GameCanvas.toastTimers[i] > 1500L) {
                    final long n2 = GameCanvas.toastTimers[i] - 1500L;
                    GameCanvas.toastOffsets[i] = (int) ((n2 * 20L) >> 10);
                    final int n3 = GameCanvas.toastWidths[i] + 20;
                    if (GameCanvas.toastOffsets[i] >= n3) {
                        toastOffsets[i] -= n3;
                        toastTimers[i] -= (long) ((n3 << 10) / 20);
                    }
                }
            }
        }
    }

    /**
     * Draws text id n2 in slot n: when it fits width n6 it is drawn plainly, otherwise it is
     * clipped to an n6-wide window placed by the anchor bits (HCENTER 1, RIGHT 8) and drawn twice,
     * width + 20 pixels apart, so the second copy follows the first round the loop. A different id
     * resets the slot first.
     */
    public void drawToast(final int n, final Graphics graphics, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        if (n >= GameCanvas.toastIds.length) {
            return;
        }
        if (GameCanvas.toastIds[n] != n2) {
            this.resetToast(n, n3, n2);
        }
        if (GameCanvas.toastWidths[n] <= n6) {
            this.drawTextId(graphics, n2, n3, n4, n5, n7);
        } else {
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            int n8 = n4;
            if ((n7 & 0x1) != 0x0) {
                n8 = n4 - (n6 >> 1);
            } else if ((n7 & 0x8) != 0x0) {
                n8 = n4 - n6;
            }
            graphics.setClip(n8, clipY, n6, clipHeight);
            this.drawTextId(graphics, GameCanvas.toastIds[n], n3, n4 - GameCanvas.toastOffsets[n], n5, n7);
            this.drawTextId(graphics, GameCanvas.toastIds[n], n3, n4 - GameCanvas.toastOffsets[n] + GameCanvas.toastWidths[n] + 20, n5, n7);
            // Restores the caller's clip.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Fade from white down to black; isFadeDone turns true once paint sees fadeColor at 0.
     */
    public void startFadeOut() {
        GameCanvas.fadeColor = 16777215;
        GameCanvas.fadeDir = -1;
        GameCanvas.fading = true;
        GameCanvas.fadeDone = false;
    }

    public void startFadeOutFast() {
        // Starts the fade out at 0xAAAAAA instead of white, so it finishes sooner.
        GameCanvas.fadeColor = 11184810;
        GameCanvas.fadeDir = -1;
        GameCanvas.fading = true;
        GameCanvas.fadeDone = false;
    }

    /**
     * Fade from black up to white; isFadeDone turns true once paint sees fadeColor at 16777215.
     */
    public void startFadeIn() {
        GameCanvas.fadeColor = 0;
        GameCanvas.fadeDir = 1;
        GameCanvas.fading = true;
        GameCanvas.fadeDone = false;
    }

    /**
     * Ends any fade with fadeColor at white, so paint stops drawing the backdrop; fadeDone is left
     * as it was.
     */
    public void setFadeIdle() {
        GameCanvas.fadeColor = 16777215;
        GameCanvas.fadeDir = -1;
        GameCanvas.fading = false;
    }

    public boolean isFadeDone() {
        return GameCanvas.fadeDone;
    }

    /**
     * True only while a fade runs and paint has not yet seen it finish.
     */
    public boolean isFadeActive() {
        return GameCanvas.fading && !this.isFadeDone();
    }

    public void setFadeSpeed(final int fadeSpeed) {
        GameCanvas.fadeSpeed = fadeSpeed;
    }

    /**
     * Sizes the shared overlay to the whole canvas and fills it with the current fadeColor.
     */
    public void paintBackdrop(final Graphics graphics) {
        GameCanvas.fadeOverlay.setBounds(0, 0, this.getWidth(), this.getHeight());
        GameCanvas.fadeOverlay.left(0);
        GameCanvas.fadeOverlay.setColor(GameCanvas.fadeColor);
        GameCanvas.fadeOverlay.draw(graphics);
    }

    /**
     * Darkens by drawing black on every other pixel row, from the top down to the bottom bar, or
     * over the whole height when b is true.
     */
    public void dimBackground(final Graphics graphics, final boolean b) {
        int height;
        if (!b) {
            height = this.getHeight() - this.getBottomBarHeight();
        } else {
            height = this.getHeight();
        }
        graphics.setColor(0);
        final int width = this.getWidth();
        for (int i = 0; i < height; i += 2) {
            graphics.fillRect(0, i, width, 1);
        }
    }

    /**
     * Requests a collection, yields and sleeps 10 ms so it can run; an interrupt only cuts the
     * sleep short.
     */
    public static final void runGarbageCollection() {
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(10L);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Collects at once when now is true; otherwise update collects at the end of its next run.
     */
    public void collectGarbage(final boolean now) {
        if (now) {
            runGarbageCollection();
            this.gcPending = false;
        } else {
            this.gcPending = true;
        }
    }

    public void setUpdateMode(final int n) {
        // Nothing in the game depends on the update mode; the front end sets 0 after loading.
    }

    public void setMenuMode(final boolean b) {
        // Nothing in the game depends on the menu mode; the front end clears it on dispose.
    }

    /**
     * Queues screen n with state -1 for the next update.
     */
    public void startGame(final int n) {
        this.queueScreen(n, -1);
    }

    /**
     * Only the last call before an update counts, since one pending slot is kept.
     */
    public void queueScreen(final int n, final int n2) {
        GameCanvas.pendingScreen = n;
        GameCanvas.pendingArg = n2;
    }

    /**
     * The old screen exits and is dropped, with a collection, before the new one is built, so both
     * are never alive together. Id 0 builds a RaceScreen and id 1 a World. The fade is reset to
     * idle and keys are cleared so nothing pressed on the old screen reaches the new one.
     */
    private void changeScreen(final int n, final int state) {
        if (this.screen != null) {
            this.screen.exit();
            this.screen = null;
            this.collectGarbage(true);
        }
        this.setFadeIdle();
        switch (n) {
            case 0: {
                this.screen = new RaceScreen(this);
                this.onStart();
                break;
            }
            case 1: {
                this.screen = new World(this);
                break;
            }
            default:
                break;
        }
        this.screen.setState(state);
        this.clearKeyState();
        this.clearSoftKeys();
        this.repaint();
    }

    /**
     * Inclusive random number from n to n2; masking the sign bit keeps the remainder non-negative.
     * Example: randomInt(0, 99) takes a value from 0 to 2^31 - 1 modulo 100. n2 must not be below
     * n.
     */
    public int randomInt(final int n, final int n2) {
        return n + (this.random.nextInt() & Integer.MAX_VALUE) % (n2 - n + 1);
    }

    public int nextRandom() {
        return this.randomInt(0, 99);
    }

    public void vibrate(final int n) {
        // Vibrates for n ms when vibration is switched on.
        if (GameCanvas.vibeOn) {
            Display.getDisplay(this.midlet).vibrate(n);
        }
    }

    public boolean isMusicOn() {
        return GameCanvas.musicOn;
    }

    public void setMusicOn(final boolean musicOn) {
        GameCanvas.musicOn = musicOn;
    }

    public static void logDebugLine(final String s) {
    }

    private final void logCheat(final String s) {
    }

    /**
     * n indexes cheatCodes: codes 0 and 1 are completed on a RaceScreen, 2 and 3 on a World.
     */
    public boolean isCheatOn(final int n) {
        return this.cheatDone[n];
    }

    public void clearCheat(final int n) {
        this.cheatDone[n] = false;
    }

    /**
     * Advances every code at once with raw key code n. A matching key moves that code's counter
     * on; any other key sets it back to 0 without testing the key as a new first key. On the last
     * key the counter resets and, if the screen type fits, the flag is set and the phone vibrates
     * for 250 ms. Example: code 2 has five keys, so n2 is 5 and the fifth match completes it.
     */
    private void checkCheatCode(final int n) {

        for (byte b = 0; b < GameCanvas.cheatCodes.length; ++b) {
            final int[] array = GameCanvas.cheatCodes[b];
            final int n2 = array.length - 1;
            int n3 = array[0];
            // array[n3 + 1] is the next key expected, since the keys start at index 1.
            if (array[n3 + 1] == n) {
                if (++n3 == n2) {
                    boolean b2 = false;
                    array[0] = 0;
                    switch (b) {
                        case 0:
                        case 1: {
                            if (this.screen instanceof RaceScreen) {
                                if (b == 0) {
                                    this.logCheat("cheat activated - unlock all sectors and event ");
                                    b2 = true;
                                    break;
                                }
                                if (b == 1) {
                                    this.logCheat("cheat activated - extra career ca$h");
                                    b2 = true;
                                }
                            }
                            break;
                        }
                        case 2:
                        case 3: {
                            if (this.screen instanceof World) {
                                if (b == 2) {
                                    this.logCheat("cheat activated - instant win race");
                                    b2 = true;
                                    break;
                                }
                                if (b == 3) {
                                    this.logCheat("cheat activated - instant lose race");
                                    b2 = true;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // A code finished on the wrong screen type is reset without effect.
                    if (b2) {
                        this.cheatDone[b] = true;
                        this.vibrate(250);
                    }
                } else {
                    array[0] = n3;
                }
            } else {
                array[0] = 0;
            }
        }
    }

    /**
     * Height of frame 0 of animation 269, the left soft key background that paintSoftKeys draws;
     * initBox and dimBackground keep their areas above it.
     */
    public int getBottomBarHeight() {
        return AnimManager.getFrameHeight(269, 0);
    }

    /**
     * Width of that same frame; paintSoftKeys uses half of it to place the icons.
     */
    public int getSoftKeyBarWidth() {
        return AnimManager.getFrameWidth(269, 0);
    }

    /**
     * Sounds whose entry in soundResources is negative are skipped, here and in queueSound.
     */
    public final void playSound(final int n) {
        if (ImageIdTable.soundResources[n] >= 0) {
            this.soundManager.play(n);
        }
    }

    public final void queueSound(final int n) {
        if (ImageIdTable.soundResources[n] >= 0) {
            this.soundManager.queue(n);
        }
    }

    public final void cancelQueuedSounds() {
        this.soundManager.cancelQueued();
    }

    /**
     * Loads each image whose group mask shares a bit with n, retrying with a 16 ms sleep and a
     * collection between tries, so it blocks until all are loaded. Example: resource 104, with
     * mask 132 (128 | 4), is picked by n = 4 or n = 128.
     */
    private void preloadImages(final long n) {
        final ResourceLoader resources = this.getResourceLoader();
        for (int i = 0; GameCanvas.imageGroups[i << 1] != -1L; ++i) {
            if ((GameCanvas.imageGroups[(i << 1) + 1] & n) != 0x0L) {
                final int resourceId = (int) GameCanvas.imageGroups[i << 1];
                for (boolean loaded = AnimManager.loadImage(resources, resourceId); !loaded; loaded = AnimManager.loadImage(resources, resourceId)) {
                    try {
                        Thread.sleep(16L);
                        System.gc();
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        runGarbageCollection();
    }

    /**
     * Counterpart of preloadImages without the retries: the same entries are only requested.
     */
    public void requestImages(final long n) {
        // Same selection by group mask as preloadImages, handing each id to AnimManager.request
        // without waiting for it.
        for (int i = 0; GameCanvas.imageGroups[i << 1] != -1L; ++i) {
            if ((GameCanvas.imageGroups[(i << 1) + 1] & n) != 0x0L) {
                AnimManager.request((int) GameCanvas.imageGroups[i << 1]);
            }
        }
        runGarbageCollection();
    }

    /**
     * Releases the images of every entry whose group mask overlaps n.
     */
    public void unloadImages(final long n) {
        // Uses the same mask test, so an image shared by several groups is released whenever any
        // one of them is unloaded.
        for (int i = 0; GameCanvas.imageGroups[i << 1] != -1L; ++i) {
            if ((GameCanvas.imageGroups[(i << 1) + 1] & n) != 0x0L) {
                AnimManager.unloadImage((int) GameCanvas.imageGroups[i << 1]);
            }
        }
        runGarbageCollection();
    }

    public static final void fillBools(final boolean[] array, final boolean b) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = b;
        }
    }

    public static final void fillBytes(final byte[] array, final int n) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = (byte) n;
        }
    }

    public static final void fillInts(final int[] array, final int n) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = n;
        }
    }

    /**
     * First index of n in the whole array, or -1.
     */
    public static final int indexOf(final int n, final byte[] array) {
        return indexOf(n, array, 0);
    }

    /**
     * First index of n at or after n2, or -1.
     */
    public static final int indexOf(final int n, final byte[] array, final int n2) {
        for (int i = n2; i < array.length; ++i) {
            if (array[i] == n) {
                return i;
            }
        }
        return -1;
    }

    /**
     * New array with the same values, or null for null.
     */
    public static final int[] copyInts(final int[] array) {
        if (array == null) {
            return null;
        }
        final int[] array2 = new int[array.length];
        System.arraycopy(array, 0, array2, 0, array.length);
        return array2;
    }

    public void setVibration(final boolean vibeOn) {
        GameCanvas.vibeOn = vibeOn;
    }

    public boolean isVibrationOn() {
        return GameCanvas.vibeOn;
    }

    /**
     * The first flag of the settings record; while it is set, a start without a career skips the
     * tutorial offer.
     */
    public boolean isTutorialOfferSkipped() {
        return GameCanvas.skipTutorialOffer;
    }

    public void setBacklight(final boolean backlightOn) {
        GameCanvas.backlightOn = backlightOn;
    }

    public boolean isBacklightOn() {
        return GameCanvas.backlightOn;
    }

    /**
     * Flashes for n ms only when backlight use is switched on.
     */
    public void flashBacklight(final int n) {
        if (GameCanvas.backlightOn) {
            Display.getDisplay(this.midlet).flashBacklight(n);
        }
    }

    /**
     * Defaults for the settings record: tutorial offer not skipped, music and sound effects on.
     */
    private void resetSettings() {
        GameCanvas.skipTutorialOffer = false;
        GameCanvas.musicOn = true;
        GameCanvas.sfxOn = true;
        GameCanvas.settingsByte = 0;
    }

    /**
     * Restores the career to a new game: no cheats, no career, starting cash of car 0's price plus
     * 2000, no records, no completed events, no owned cars or upgrades, every row uncleared and
     * vibration off. Arrays are built on the first call and only refilled later, so their sizes
     * come from the tables loaded before that call.
     */
    public void resetGameData() {
        final int carCount = this.getCarCount();
        if (this.cheatDone == null) {
            this.cheatDone = new boolean[4];
        }
        for (byte b = 0; b < 4; ++b) {
            this.cheatDone[b] = false;
        }

        GameCanvas.careerStarted = false;
        GameCanvas.careerCar = 0;
        // Example: if car 0 costs 10000, the career starts with 12000.
        GameCanvas.cash = this.getCarPrice(0) + 2000;

        if (GameCanvas.bestTimes == null) {
            GameCanvas.bestTimes = new int[this.trackCount];
        }
        fillInts(GameCanvas.bestTimes, 0);

        if (GameCanvas.bestSpeeds == null) {
            GameCanvas.bestSpeeds = new int[this.trackCount];
        }
        fillInts(GameCanvas.bestSpeeds, 0);

        if (GameCanvas.bestScores == null) {
            GameCanvas.bestScores = new int[this.trackCount];
        }
        fillInts(GameCanvas.bestScores, 0);

        if (GameCanvas.eventDone == null) {
            GameCanvas.eventDone = new boolean[this.sectorTotal][];
        }
        for (byte b = 0; b < GameCanvas.eventDone.length; ++b) {
            if (GameCanvas.eventDone[b] == null) {
                GameCanvas.eventDone[b] = new boolean[this.getRaceCount(b)];
            }
            fillBools(GameCanvas.eventDone[b], false);
        }
        if (GameCanvas.ownedCars == null) {
            GameCanvas.ownedCars = new byte[carCount];
        }
        if (GameCanvas.unownedCars == null) {
            GameCanvas.unownedCars = new byte[carCount];
        }
        // ownedCars lists the owned cars in order and is filled with -1; unownedCars starts as the
        // identity list of cars not yet owned.
        for (byte b = 0; b < carCount; ++b) {
            GameCanvas.ownedCars[b] = -1;
            GameCanvas.unownedCars[b] = b;
        }
        GameCanvas.ownedCount = 0;
        if (GameCanvas.carUpgrades == null) {
            GameCanvas.carUpgrades = new byte[carCount][4];
        }
        for (int i = 0; i < carCount; ++i) {
            fillBytes(GameCanvas.carUpgrades[i], 0);
        }

        final byte raceCount = this.getRowCount();
        if (this.sectorsUncleared == null) {
            this.sectorsUncleared = new boolean[raceCount];
        }
        for (int j = 0; j < raceCount; ++j) {
            // sectorsUncleared starts all true; getRank returns the first sector not cleared.
            this.sectorsUncleared[j] = true;
        }
        GameCanvas.vibeOn = false;
    }

    /**
     * Reads the settings record. A record with version 16 sets the four fields; any other version
     * resets the settings and rewrites the record. A missing store gives defaults without writing,
     * and any other error leaves the fields as they were.
     */
    private void loadGameData() {
        logTrace("loadGameData");
        RecordStore openRecordStore = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            openRecordStore = RecordStore.openRecordStore("nfsmw2set", false);
            final byte[] record = openRecordStore.getRecord(1);
            bais = new ByteArrayInputStream(record);
            dis = new DataInputStream(bais);
            if (dis.readInt() == 16) {
                GameCanvas.skipTutorialOffer = dis.readBoolean();
                GameCanvas.musicOn = dis.readBoolean();
                GameCanvas.sfxOn = dis.readBoolean();
                GameCanvas.settingsByte = dis.readByte();
            } else {
                this.resetSettings();
                this.saveGameData();
            }
        } catch (RecordStoreNotFoundException ex) {
            logTrace("game settings recordstore not found");
            this.resetSettings();
        } catch (Exception ex2) {
        }

        // Each close is in its own try, so a null stream or a failing close does not skip the
        // others.
        try {
            dis.close();
        } catch (Exception ex3) {
        }
        try {
            bais.close();
        } catch (Exception ex4) {
        }
        if (openRecordStore != null) {
            try {
                openRecordStore.closeRecordStore();
            } catch (Exception ex5) {
            }
        }
    }

    /**
     * Reads the career record. The byte order must match saveGameSettings exactly: the flags, car
     * slots, cash, sectorsUncleared, upgrades, eventDone and then the per-track bests.
     */
    public void loadGameSettings() {
        // ownedCount is incremented rather than assigned, and removeByte expects unownedCars to
        // start as the identity list, so resetGameData must have run first, as it does in the
        // constructor. A wrong version resets the career and rewrites the record; a missing store
        // only resets it.
        logTrace("loadGameData");
        RecordStore openRecordStore = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            openRecordStore = RecordStore.openRecordStore("nfsmw2dat", false);
            final byte[] record = openRecordStore.getRecord(1);
            bais = new ByteArrayInputStream(record);
            dis = new DataInputStream(bais);
            // Version 16 marks a record in the layout read below.
            if (dis.readInt() == 16) {
                GameCanvas.careerStarted = dis.readBoolean();
                GameCanvas.vibeOn = dis.readBoolean();
                GameCanvas.careerCar = dis.readByte();
                final int carCount = this.getCarCount();
                for (byte b = 0; b < carCount; ++b) {
                    GameCanvas.ownedCars[b] = dis.readByte();
                    if (GameCanvas.ownedCars[b] != -1) {
                        ++GameCanvas.ownedCount;
                        // Owned cars are removed from unownedCars so that it keeps listing only
                        // cars not owned.
                        this.removeByte(GameCanvas.unownedCars, GameCanvas.ownedCars[b]);
                    }
                }
                GameCanvas.cash = dis.readInt();
                final byte raceCount = this.getRowCount();
                for (int i = 0; i < raceCount; ++i) {
                    this.sectorsUncleared[i] = dis.readBoolean();
                }
                for (int j = 0; j < carCount; ++j) {
                    for (int k = 0; k < 4; ++k) {
                        GameCanvas.carUpgrades[j][k] = dis.readByte();
                    }
                }
                for (byte b2 = 0; b2 < GameCanvas.eventDone.length; ++b2) {
                    for (byte b3 = 0; b3 < this.getRaceCount(b2); ++b3) {
                        GameCanvas.eventDone[b2][b3] = dis.readBoolean();
                    }
                }
                for (int l = 0; l < this.trackCount; ++l) {
                    GameCanvas.bestTimes[l] = dis.readInt();
                    GameCanvas.bestSpeeds[l] = dis.readInt();
                    GameCanvas.bestScores[l] = dis.readInt();
                }
            } else {
                this.resetGameData();
                this.saveGameSettings();
            }
        } catch (RecordStoreNotFoundException ex) {
            logTrace("game settings recordstore not found");
            this.resetGameData();
        } catch (Exception ex2) {
        }

        try {
            dis.close();
        } catch (Exception ex3) {
        }
        try {
            bais.close();
        } catch (Exception ex4) {
        }
        if (openRecordStore != null) {
            try {
                openRecordStore.closeRecordStore();
            } catch (Exception ex5) {
            }
        }
    }

    /**
     * Writes the settings record: version 16, then the tutorial flag, music, sound effects and
     * settingsByte, in the order loadGameData reads them. The store is created if needed, the
     * record added when the store is empty and overwritten as record 1 otherwise. Returns true
     * only if the write and every close succeeded.
     */
    public boolean saveGameData() {
        logTrace("saveGameData");
        int n = 0;
        RecordStore openRecordStore = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(16);
            dos.writeBoolean(GameCanvas.skipTutorialOffer);
            dos.writeBoolean(GameCanvas.musicOn);
            dos.writeBoolean(GameCanvas.sfxOn);
            dos.writeByte(GameCanvas.settingsByte);
            final byte[] byteArray = baos.toByteArray();
            openRecordStore = RecordStore.openRecordStore("nfsmw2set", true);
            if (openRecordStore.getNumRecords() == 0) {
                openRecordStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
        } catch (Exception ex2) {
            n = 1;
        }
        try {
            dos.close();
        } catch (Exception ex3) {
            n = 1;
        }
        try {
            baos.close();
        } catch (Exception ex4) {
            n = 1;
        }
        if (openRecordStore != null) {
            try {
                openRecordStore.closeRecordStore();
            } catch (Exception ex5) {
                n = 1;
            }
        }
        return n == 0;
    }

    /**
     * Writes the career record in the layout loadGameSettings reads, with the same version 16,
     * store handling and return value as saveGameData.
     */
    public boolean saveGameSettings() {
        logTrace("saveGameData");
        int n = 0;
        RecordStore openRecordStore = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            final int carCount = this.getCarCount();
            dos.writeInt(16);
            dos.writeBoolean(GameCanvas.careerStarted);
            dos.writeBoolean(GameCanvas.vibeOn);
            dos.writeByte(GameCanvas.careerCar);
            for (int i = 0; i < carCount; ++i) {
                dos.writeByte(GameCanvas.ownedCars[i]);
            }
            dos.writeInt(GameCanvas.cash);
            final byte raceCount = this.getRowCount();
            for (int j = 0; j < raceCount; ++j) {
                dos.writeBoolean(this.sectorsUncleared[j]);
            }
            for (int k = 0; k < carCount; ++k) {
                for (int l = 0; l < 4; ++l) {
                    dos.writeByte(GameCanvas.carUpgrades[k][l]);
                }
            }
            for (byte b = 0; b < GameCanvas.eventDone.length; ++b) {
                for (byte b2 = 0; b2 < this.getRaceCount(b); ++b2) {
                    dos.writeBoolean(GameCanvas.eventDone[b][b2]);
                }
            }
            for (int n2 = 0; n2 < this.trackCount; ++n2) {
                dos.writeInt(GameCanvas.bestTimes[n2]);
                dos.writeInt(GameCanvas.bestSpeeds[n2]);
                dos.writeInt(GameCanvas.bestScores[n2]);
            }
            final byte[] byteArray = baos.toByteArray();
            openRecordStore = RecordStore.openRecordStore("nfsmw2dat", true);
            if (openRecordStore.getNumRecords() == 0) {
                openRecordStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
        } catch (Exception ex2) {
            n = 1;
        }
        try {
            dos.close();
        } catch (Exception ex3) {
            n = 1;
        }
        try {
            baos.close();
        } catch (Exception ex4) {
            n = 1;
        }
        if (openRecordStore != null) {
            try {
                openRecordStore.closeRecordStore();
            } catch (Exception ex5) {
                n = 1;
            }
        }
        return n == 0;
    }

    /**
     * Reads the upgrade table in two passes: the first opens the resource only for the category
     * count to size the arrays, the second reopens it and reads from the start. Each category has
     * three text indices and a level count, then per level a text index, a price int and a factor
     * int; text indices go through CodeTableB.UPGRADE_NAMES. The statics are set only after the
     * whole table is read, so a failure leaves them as before.
     */
    private void loadUpgradeTable() {
        try {
            InputStream is = this.resources.openStream(193);
            DataInputStream dis = new DataInputStream(is);
            final byte categoryCount = dis.readByte();
            dis.close();
            is = null;
            dis = null;
            System.gc();

            final short[] upgradeCategories = new short[categoryCount];
            final short[] sectorB = new short[categoryCount];
            final short[] sectorC = new short[categoryCount];
            final short[][] upgradeNames = new short[categoryCount][];
            final int[][] upgradePrices = new int[categoryCount][];
            final int[][] upgradeFactors = new int[categoryCount][];

            is = this.resources.openStream(193);
            dis = new DataInputStream(is);
            final byte storedCount = dis.readByte();

            for (int i = 0; i < storedCount; ++i) {
                upgradeCategories[i] = CodeTableB.UPGRADE_NAMES[dis.readByte()];
                sectorB[i] = CodeTableB.UPGRADE_NAMES[dis.readByte()];
                sectorC[i] = CodeTableB.UPGRADE_NAMES[dis.readByte()];
                final byte levelCount = dis.readByte();
                upgradeNames[i] = new short[levelCount];

                upgradePrices[i] = new int[levelCount];
                upgradeFactors[i] = new int[levelCount];
                for (int j = 0; j < levelCount; ++j) {
                    upgradeNames[i][j] = CodeTableB.UPGRADE_NAMES[dis.readByte()];
                    upgradePrices[i][j] = dis.readInt();
                    upgradeFactors[i][j] = dis.readInt();
                }
            }
            dis.close();
            GameCanvas.upgradeCategories = upgradeCategories;
            GameCanvas.sectorB = sectorB;
            GameCanvas.sectorC = sectorC;
            GameCanvas.upgradeNames = upgradeNames;
            GameCanvas.upgradePrices = upgradePrices;
            GameCanvas.upgradeFactors = upgradeFactors;
        } catch (Exception ex) {
        }
    }

    public short[] getUpgradeCategories() {
        return GameCanvas.upgradeCategories;
    }

    public short[][] getUpgradeNames() {
        return GameCanvas.upgradeNames;
    }

    public int[][] getUpgradePrices() {
        return GameCanvas.upgradePrices;
    }

    /**
     * Level of category n2 on car n, 0 when not upgraded.
     */
    public byte getUpgradeLevel(final int n, final int n2) {
        return GameCanvas.carUpgrades[n][n2];
    }

    /**
     * Buys level b of category n2 for car n: the price of level b (index b - 1) is scaled with
     * Fixed.mul by the car's upgrade cost factor and taken from cash without a balance check. b
     * must be at least 1.
     */
    public void setUpgradeLevel(final int n, final int n2, final byte b) {
        GameCanvas.cash -= Fixed.mul(GameCanvas.upgradePrices[n2][b - 1], this.carUpgradeCosts[n]);
        GameCanvas.carUpgrades[n][n2] = b;
    }

    public boolean isSfxOn() {
        return GameCanvas.sfxOn;
    }

    public void setSfxOn(final boolean sfxOn) {
        GameCanvas.sfxOn = sfxOn;
    }

    public boolean hasContinue() {
        return GameCanvas.careerStarted;
    }

    public void setCareerStarted(final boolean careerStarted) {
        GameCanvas.careerStarted = careerStarted;
    }

    public byte getCareerCar() {
        return GameCanvas.careerCar;
    }

    public void setCareerCar(final byte careerCar) {
        GameCanvas.careerCar = careerCar;
    }

    public int getMoney() {
        return GameCanvas.cash;
    }

    public int getBestTime(final int n) {
        return GameCanvas.bestTimes[n];
    }

    public int getBestSpeed(final int n) {
        return GameCanvas.bestSpeeds[n];
    }

    public int getBestScore(final int n) {
        return GameCanvas.bestScores[n];
    }

    /**
     * Keeps the lowest time for the current track; a stored 0 or negative value counts as no
     * record yet.
     */
    public void setBestTime(final int n) {
        final int n2 = GameCanvas.bestTimes[this.trackIdx];
        if (n2 <= 0 || n < n2) {
            GameCanvas.bestTimes[this.trackIdx] = n;
        }
    }

    /**
     * Lower-is-better record in the speed slot; setBestSpeedMax below writes the same slot as
     * higher-is-better.
     */
    public void setBestSpeedMin(final int n) {
        final int n2 = GameCanvas.bestSpeeds[this.trackIdx];
        if (n2 == 0 || n < n2) {
            GameCanvas.bestSpeeds[this.trackIdx] = n;
        }
    }

    public void setBestSpeedMax(final int n) {
        final int n2 = GameCanvas.bestSpeeds[this.trackIdx];
        if (n2 == 0 || n > n2) {
            GameCanvas.bestSpeeds[this.trackIdx] = n;
        }
    }

    /**
     * Keeps the highest score; 0 counts as no record.
     */
    public void setBestScore(final int n) {
        final int n2 = GameCanvas.bestScores[this.trackIdx];
        if (n2 == 0 || n > n2) {
            GameCanvas.bestScores[this.trackIdx] = n;
        }
    }

    /**
     * Deducts the price without a balance check and moves the car from the unowned list to the end
     * of the owned list.
     */
    public void buyCar(final byte b) {
        GameCanvas.cash -= this.getCarPrice(b);
        this.appendByte(GameCanvas.ownedCars, b);
        this.removeByte(GameCanvas.unownedCars, b);
        ++GameCanvas.ownedCount;
    }

    /**
     * Linear search of the owned list; the -1 fillers match no car index from 0 up.
     */
    public boolean isCarOwned(final byte b) {
        for (int i = 0; i < GameCanvas.ownedCars.length; ++i) {
            if (GameCanvas.ownedCars[i] == b) {
                return true;
            }
        }
        return false;
    }

    public byte getOwnedCarCount() {
        return GameCanvas.ownedCount;
    }

    /**
     * b is a position in the owned list, not a car index.
     */
    public byte getOwnedCar(final byte b) {
        return GameCanvas.ownedCars[b];
    }

    /**
     * Writes b into the first -1 slot; the array needs a free slot.
     */
    private void appendByte(final byte[] array, final byte b) {
        int i;
        for (i = 0; array[i] != -1 && i < array.length; ++i) {
        }
        array[i] = b;
    }

    /**
     * Removes the last occurrence of b by shifting the later entries down one and putting -1 in
     * the final slot (carCount - 1). Example: {0, 1, 2, 3} without 1 becomes {0, 2, 3, -1}.
     */
    private void removeByte(final byte[] array, final byte b) {
        final int carCount = this.getCarCount();
        int n = -1;
        for (int i = 0; i < carCount; ++i) {
            if (array[i] == b) {
                n = i;
            }
        }
        if (n >= 0) {
            for (int j = n; j < GameCanvas.ownedCars.length - 1; ++j) {
                array[j] = array[j + 1];
            }
            array[carCount - 1] = -1;
        }
    }

    public boolean isEventDone(final int n, final int n2) {
        return GameCanvas.eventDone[n][n2];
    }

    public void setEventDone(final int n, final int n2) {
        GameCanvas.eventDone[n][n2] = true;
    }

    public void setDifficulty(final int n) {
        this.getNitroFactor = (byte) n;
    }

    public byte getDifficulty() {
        return this.getNitroFactor;
    }

    /**
     * Adds n and caps the total at 99999999, the largest eight-digit amount.
     */
    public void addCash(final int n) {
        GameCanvas.cash += n;
        if (GameCanvas.cash > 99999999) {
            GameCanvas.cash = 99999999;
        }
    }

    /**
     * Reads the track table in two passes, the first only for trackCount. Each track has a
     * district byte, a short index through CodeTableA.TRACK_RESOURCES, a race type byte and a
     * length int.
     */
    public void loadTrackTable() {
        try {
            InputStream is = this.resources.openStream(201);
            DataInputStream dis = new DataInputStream(is);
            this.trackCount = dis.readByte();
            dis.close();
            is = null;
            dis = null;
            System.gc();

            final byte[] trackDistricts = new byte[trackCount];
            final short[] trackResources = new short[trackCount];
            final byte[] trackRaceTypes = new byte[trackCount];
            final int[] trackLengths = new int[trackCount];
            is = this.resources.openStream(201);
            dis = new DataInputStream(is);
            dis.readByte();

            for (int i = 0; i < trackCount; ++i) {
                trackDistricts[i] = dis.readByte();
                trackResources[i] = CodeTableA.TRACK_RESOURCES[dis.readShort()];
                trackRaceTypes[i] = dis.readByte();
                trackLengths[i] = dis.readInt();
            }
            dis.close();
            this.trackDistricts = trackDistricts;
            this.trackResources = trackResources;
            this.trackRaceTypes = trackRaceTypes;
            this.trackLengths = trackLengths;
        } catch (IOException ex) {
        }
    }

    /**
     * Chooses the track that the setBest methods, getTrackDistrict and getTrackResource use.
     */
    public void setTrack(final int trackIdx) {
        this.trackIdx = trackIdx;
    }

    public int getTrackIdx() {
        return this.trackIdx;
    }

    public byte getTrackDistrict() {
        return this.trackDistricts[this.trackIdx];
    }

    public short getTrackResource() {
        return this.trackResources[this.trackIdx];
    }

    public byte getTrackRaceType(final int n) {
        return this.trackRaceTypes[n];
    }

    public int getTrackLength(final int n) {
        return this.trackLengths[n];
    }

    /**
     * Draws a menu list at (n, n2), one system font line per item. When b is true the selected
     * item gets a highlight bar and font slot 3, the others use slot 1. Marked items are indented
     * 8 pixels with frame 318 at the row's left edge, and items with a toggle show text 65 or 66
     * right-aligned (anchor 24, RIGHT | TOP) at the widest item's width.
     */
    public void drawMenu(final Graphics graphics, final int n, final int n2, final short[] array, final boolean b) {
        final short selectedItem = getSelectedId(array);
        final short selected = getSelectedIndex(array);
        final int height = GameCanvas.font.getHeight();
        // Bar width comes from the widest item in slot 3, toggle arrows included when any item has
        // a toggle.
        final int width = getMaxItemWidth(3, array) + 0;
        for (int i = 0; i < getListSize(array); ++i) {
            final int y = n2 + i * height;
            final int top = y - 1;
            int indent = 0;
            if (isItemMarked(array, i)) {
                indent = 8;
            }
            if (i == selected && b) {
                final int textY = top + 1;
                this.drawHighlightBar(graphics, n - 6 + 0, top, width + 6 - 0);
                this.drawTextId(graphics, selectedItem, 3, indent + n + 0, textY - 1, 20);
            } else {
                this.drawTextId(graphics, array[8 + i], 1, n + indent, y, 20);
            }
            if (isItemMarked(array, i)) {
                AnimManager.drawFrame(graphics, 318, 0, n, y - 1, false);
            }
            if (hasToggle(array, i)) {
                final int x = n + getMaxItemWidth(3, array);
                this.drawTextId(graphics, isToggleOn(array, i) ? 65 : 66, 3, x, y - 1, 24);
            }
        }
    }

    /**
     * Draws a car list of 11-pixel rows, as many as fit in height n3 and no more than the list
     * size. Each row shows the car's maker and name; the maker is found by looking up the name id
     * with findCarByName. The selected row is matched by id and drawn over a highlight n4 wide in
     * slot 3.
     */
    public void drawList(final Graphics graphics, final int n, final int n2, final int n3, final short[] array, final int n4) {
        final boolean withMaker = true;
        final short selectedItem = getSelectedId(array);
        setVisibleCount(array, n3 / 11);
        if (getVisibleCount(array) > getListSize(array)) {
            setVisibleCount(array, (int) getListSize(array));
        }
        final TextBuffer text = newTextBuffer();
        for (int i = 0; i < getVisibleCount(array); ++i) {
            final int index = i + getScrollOffset(array);
            if (withMaker) {
                this.setTextId(text, this.getCarMaker((short) this.findCarByName(array[8 + index])));
                this.appendString(text, " ");
                this.appendTextId(text, array[8 + index]);
            }
            final int y = n2 + i * 11;
            final int top = y - 1;
            if (selectedItem != array[8 + index]) {
                if (withMaker) {
                    this.drawTextCenteredLc(graphics, text, 1, n, y, 20);
                } else {
                    this.drawTextCentered(graphics, array[8 + index], 1, n, y, 20);
                }
            } else {
                final int textY = top + 1;
                this.drawHighlight(graphics, n - 2 - 2, top, n4, 11);
                if (withMaker) {
                    this.drawTextCenteredLc(graphics, text, 3, n + 2, textY - 1, 20);
                } else {
                    this.drawTextCentered(graphics, selectedItem, 3, n + 2, textY, 20);
                }
            }
            if (hasToggle(array, index)) {
                // Toggle text sits at 13/16 of the canvas width: 120 + 60 + 15 = 195 on a
                // 240-pixel-wide canvas.
                final int x = (this.getWidth() >> 1) + (this.getWidth() >> 2) + (this.getWidth() >> 4);
                this.drawTextCentered(graphics, isToggleOn(array, index) ? 65 : 66, 3, x, y, 24);
            }
        }
        releaseTextBuffer(text);
    }

    /**
     * A 3-pixel strip in palette colour 100 followed by an n3-wide body in colour 108, both n4
     * high.
     */
    public void drawHighlight(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        AnimManager.setColorFromPalette(graphics, 100);
        graphics.fillRect(n, n2, 3, n4);
        AnimManager.setColorFromPalette(graphics, 108);
        graphics.fillRect(n + 3, n2, n3, n4);
    }

    public void drawHighlightBar(final Graphics graphics, final int n, final int n2, final int n3) {
        this.drawHighlight(graphics, n, n2, n3, fontHeight);
    }

    /**
     * Starts a tween from corners (n, n2)-(n3, n4) to (n5, n6)-(n7, n8) lasting n9;
     * updateAnimations moves the current rectangle.
     */
    public void startTween(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9) {
        GameCanvas.fromX1 = n;
        GameCanvas.fromY1 = n2;
        GameCanvas.fromX2 = n3;
        GameCanvas.fromY2 = n4;
        GameCanvas.toX1 = n5;
        GameCanvas.toY1 = n6;
        GameCanvas.toX2 = n7;
        GameCanvas.toY2 = n8;
        GameCanvas.tweenDuration = n9;
        GameCanvas.tweenTime = 0;
    }

    /**
     * True once the duration has passed; isTweenSettled waits a further 200 units.
     */
    public boolean isRectAnimDone() {
        return GameCanvas.tweenTime >= GameCanvas.tweenDuration;
    }

    public boolean isTweenSettled() {
        return GameCanvas.tweenTime >= GameCanvas.tweenDuration + 200;
    }

    public int getRectX() {
        return GameCanvas.rectX1;
    }

    public int getRectY() {
        return GameCanvas.rectY1;
    }

    /**
     * Width and height come from the corner differences.
     */
    public int getRectW() {
        return GameCanvas.rectX2 - GameCanvas.rectX1;
    }

    public int getRectH() {
        return GameCanvas.rectY2 - GameCanvas.rectY1;
    }

    /**
     * Tweens from the current rectangle to the given corners.
     */
    public void animateRect(final int n, final int n2, final int n3, final int n4, final int n5) {
        this.startTween(GameCanvas.rectX1, GameCanvas.rectY1, GameCanvas.rectX2, GameCanvas.rectY2, n, n2, n3, n4, n5);
    }

    /**
     * Tweens the current rectangle down to its centre point. Example: (0, 0)-(100, 60) shrinks
     * toward (50, 30).
     */
    public void collapseRect(final int n) {
        final int centerX = GameCanvas.rectX1 + GameCanvas.rectX2 >> 1;
        final int centerY = GameCanvas.rectY1 + GameCanvas.rectY2 >> 1;
        this.startTween(GameCanvas.rectX1, GameCanvas.rectY1, GameCanvas.rectX2, GameCanvas.rectY2, centerX, centerY, centerX, centerY, n);
    }

    /**
     * Adds n to the tween time and places each corner at from + Fixed.mul(progress, to - from),
     * with progress from Fixed.ratio over 0..duration. Time stops at duration + 200, so
     * isTweenSettled stays true and the counter cannot grow without bound.
     */
    public void updateAnimations(final int n) {
        GameCanvas.tweenTime += n;
        final int progress = Fixed.ratio(0, GameCanvas.tweenDuration, GameCanvas.tweenTime);
        GameCanvas.rectX1 = GameCanvas.fromX1 + Fixed.mul(progress, GameCanvas.toX1 - GameCanvas.fromX1);
        GameCanvas.rectY1 = GameCanvas.fromY1 + Fixed.mul(progress, GameCanvas.toY1 - GameCanvas.fromY1);
        GameCanvas.rectX2 = GameCanvas.fromX2 + Fixed.mul(progress, GameCanvas.toX2 - GameCanvas.fromX2);
        GameCanvas.rectY2 = GameCanvas.fromY2 + Fixed.mul(progress, GameCanvas.toY2 - GameCanvas.fromY2);
        if (GameCanvas.tweenTime > GameCanvas.tweenDuration + 200) {
            GameCanvas.tweenTime = GameCanvas.tweenDuration + 200;
        }
    }

    /**
     * Does nothing; paint calls it only while overlayEnabled is true.
     */
    public void drawOverlay(final Graphics graphics) {
    }

    public void setOverlayEnabled(final boolean overlayEnabled) {
        GameCanvas.overlayEnabled = overlayEnabled;
    }

    /**
     * Draws four L-shaped corner marks with 5-pixel legs at the corners of (n, n2)-(n3, n4) in
     * palette colour 81.
     */
    public void drawCorners(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        AnimManager.setColorFromPalette(graphics, 81);
        graphics.fillRect(n - 1, n2 - 1, 5, 1);
        graphics.fillRect(n - 1, n2, 1, 4);
        graphics.fillRect(n3 - 4, n2 - 1, 5, 1);
        graphics.fillRect(n3, n2, 1, 4);
        graphics.fillRect(n - 1, n4, 5, 1);
        graphics.fillRect(n - 1, n4 - 4, 1, 4);
        graphics.fillRect(n3 - 4, n4, 5, 1);
        graphics.fillRect(n3, n4 - 4, 1, 4);
    }

    /**
     * Title font line height plus 4 pixels of padding.
     */
    public int getTitleBarHeight() {
        return this.getLineHeight(3) + 4;
    }

    /**
     * Sets up a paged text box: panel at (n3, n4) of size n5 by n6, title n, text id n2 wrapped to
     * the inner width into the shared wrap table. Lines per page are those that fit the text area
     * minus one, and the page count rounds up. Example: 23 lines at 7 per page give (23 + 6) / 7 =
     * 4 pages.
     */
    public void showTextBox(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        this.dialogTitle = n;
        this.dialogX = n3;
        this.dialogY = n4;
        this.dialogWidth = n5;
        this.dialogHeight = n6;
        this.dialogTextX = n3 + 2;
        this.dialogTextY = this.dialogY + this.getTitleBarHeight() + 2;
        this.dialogTextWidth = n5 - 4;
        this.dialogTextHeight = n6 - this.getTitleBarHeight() - 4;
        this.wrapText(n2, 1, this.dialogTextWidth);
        this.dialogLinesPerPage = this.dialogTextHeight / this.getLineHeight(1) - 1;
        this.dialogPage = 0;
        this.dialogPageCount = (this.getWrappedLines() + this.dialogLinesPerPage - 1) / this.dialogLinesPerPage;
        // The two-character page buffers are created once and reused.
        if (this.pageText == null || this.pageCountText == null) {
            this.pageText = new TextBuffer(2, 0);
            this.pageCountText = new TextBuffer(2, 0);
        }
        this.appendInt(this.dialogPage + 1, false, this.pageText);
        this.appendInt(this.dialogPageCount, false, this.pageCountText);
    }

    /**
     * Flips pages: 0x8010 is LEFT (32768) or key 4 (16), and 0x10040 is RIGHT (65536) or key 6
     * (64). The used bits are cleared from keyBits so one press turns one page.
     */
    public void handleTextBoxInput(final int n, final int n2) {
        if ((n & 0x8010) != 0 && this.dialogPage > 0) {
            this.clearKeyBits(32784);
            --this.dialogPage;
            this.appendInt(this.dialogPage + 1, false, this.pageText);
        } else if ((n & 0x10040) != 0 && this.dialogPage < this.dialogPageCount - 1) {
            this.clearKeyBits(65600);
            ++this.dialogPage;
            this.appendInt(this.dialogPage + 1, false, this.pageText);
        }
    }

    /**
     * Draws n5 bands of n3 by n4 pixels downward from (n, n2), alternating palette colours n6 and
     * n7.
     */
    public void drawStripes(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        boolean first = true;
        int y = n2;
        for (int i = 0; i < n5; ++i) {
            AnimManager.setColorFromPalette(graphics, first ? n6 : n7);
            graphics.fillRect(n, y, n3, n4);
            first = !first;
            y += n4;
        }
    }

    /**
     * Fills (n2, n3) with size n4 by n5 in palette colour 98 and outlines it in 96. With a title
     * id other than -1, a divider line goes under the title bar and the title is centred at the
     * top (anchor 17, HCENTER | TOP).
     */
    public void drawPanel(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        final int centerX = n2 + (n4 >> 1);
        AnimManager.setColorFromPalette(graphics, 98);
        graphics.fillRect(n2, n3, n4, n5);
        AnimManager.setColorFromPalette(graphics, 96);
        graphics.drawRect(n2, n3, n4 - 1, n5 - 1);
        if (n != -1) {
            graphics.fillRect(n2, n3 + this.getTitleBarHeight() - 1, n4 - 1, 1);
            this.drawTextId(graphics, n, 3, centerX, n3 + 2, 17);
        }
    }

    /**
     * Paints the text box: panel, the current page of text, and a footer laid out right to left
     * from the text area's right edge: next arrow, page number text, previous arrow and label 82.
     * The previous arrow is hidden on the first page and the next arrow on the last.
     */
    public void paintTextBox(final Graphics graphics) {
        // Footer height is the larger of the slot 2 line height less its CharCodec baseline and
        // the arrow frame height.
        final int max = Math.max(this.getLineHeight(2) - this.fontSpace(2), AnimManager.getFrameHeight(321, 0));
        final int arrowWidth = AnimManager.getFrameWidth(321, 0);
        final int nextArrowX = this.dialogTextX + this.dialogTextWidth - 2 - arrowWidth;
        final int pageX = nextArrowX - 3 - 10;
        final int prevArrowX = pageX - 12 - 3 - 2;
        final int labelX = prevArrowX - arrowWidth - 3;
        final int y = this.dialogTextY + this.dialogTextHeight - max;
        final int arrowY = y + 1;
        this.drawPanel(graphics, this.dialogTitle, this.dialogX, this.dialogY, this.dialogWidth, this.dialogHeight);
        this.drawScrollText(graphics, 1, this.dialogTextX, this.dialogTextY, 20, this.dialogPage * this.dialogLinesPerPage, this.dialogLinesPerPage);
        this.drawTextId(graphics, 82, 2, labelX, y, 24);
        if (this.dialogPage != 0) {
            AnimManager.drawFrame(graphics, 321, 0, prevArrowX, arrowY, false);
        }
        // The footer reads page number, text 83, page count, built in a pooled buffer.
        final TextBuffer text = newTextBuffer();
        this.appendText(text, this.pageText);
        this.appendTextId(text, 83);
        this.appendText(text, this.pageCountText);
        this.drawText(graphics, text, 2, pageX, y, 17);
        releaseTextBuffer(text);
        if (this.dialogPage != this.dialogPageCount - 1) {
            AnimManager.drawFrame(graphics, 322, 0, nextArrowX, arrowY, false);
        }
    }

    /**
     * Popup sized to fill the screen, starting at page 0.
     */
    public void openPopup(final int n, final int n2) {
        this.openPopup(n, n2, false, 0);
    }

    /**
     * Wraps text n2 to getPopupTextWidth and pages it. By default the text height fills the screen
     * above the bottom bar less getLineSpacing, the footer and one line; with b the height is
     * fitted to the text. Lines per page are that height over the line height, one fewer when it
     * does not divide exactly, and the box is then sized for those lines plus one.
     */
    public void openPopup(final int n, final int n2, final boolean b, final int n3) {
        this.popupTitle = n;
        this.wrapText(n2, 1, this.getPopupTextWidth());
        final int max = Math.max(this.getLineHeight(2) - this.fontSpace(2), AnimManager.getFrameHeight(321, 0));
        final int lineHeight = this.getLineHeight(1);
        int height = this.getHeight() - this.getBottomBarHeight() - this.getLineSpacing() - max - lineHeight;
        if (b) {
            height = max + lineHeight + this.getLineSpacing() + this.getWrappedLines() * lineHeight;
        }
        // Example: height 100 with 12-pixel lines gives 8 with a remainder, so 7 lines per page.
        int lines = height / lineHeight;
        if (height % lineHeight != 0) {
            --lines;
        }
        this.popupPage = n3;
        this.popupPageCount = (this.getWrappedLines() + lines - 1) / lines;
        this.popupLinesPerPage = lines;
        if (this.popupPageText == null || this.popupPageCountText == null) {
            this.popupPageText = new TextBuffer(2, 0);
            this.popupPageCountText = new TextBuffer(2, 0);
        }
        this.appendInt(this.popupPage + 1, false, this.popupPageText);
        this.appendInt(this.popupPageCount, false, this.popupPageCountText);
        final int width = this.getWidth() - 10;
        this.initBox(true, width + 2 + 1, this.popupLinesPerPage + 1, 1);
    }

    /**
     * Same page keys as handleTextBoxInput; returns the page now shown and refreshes its number.
     */
    public int popupKeys(final int n, final int n2) {
        if ((n & 0x8010) != 0 && this.popupPage > 0) {
            this.clearKeyBits(32784);
            --this.popupPage;
        } else if ((n & 0x10040) != 0 && this.popupPage < this.popupPageCount - 1) {
            this.clearKeyBits(65600);
            ++this.popupPage;
        }
        this.appendInt(this.popupPage + 1, false, this.popupPageText);
        return this.popupPage;
    }

    /**
     * Canvas width less 20 pixels.
     */
    public int getPopupTextWidth() {
        return this.getWidth() - 20;
    }

    /**
     * Works out the box height for the given line count: with a title (b) a band of the slot 3
     * baseline + 4 + 1, then 4 pixels, the text block of lines * lineHeight minus the last line's
     * descent, then 4 + 1. Lines are dropped until the box fits above the bottom bar. Example:
     * without a title, 5 lines of 12 pixels with descent 2 give 4 + 58 + 5 = 67. Sizes are stored
     * shifted left by 16.
     */
    public void initBox(final boolean b, final int n, int lines, final int fontIndex) {
        final int baseline = this.fontBaseline(fontIndex);
        final int lineHeight = this.getLineHeight(fontIndex);
        final int descent = lineHeight - baseline;
        int height = this.getHeight();
        // height starts at the full canvas height so the loop body runs at least once.
        while (height >= this.getHeight() - this.getBottomBarHeight()) {
            if (b) {
                height = this.fontBaseline(3) + 4 + 1 + 4 + (lines * lineHeight - descent) + 4 + 1;
            } else {
                height = 4 + (lines * lineHeight - descent) + 4 + 1;
            }
            if (height >= this.getHeight() - this.getBottomBarHeight()) {
                --lines;
            }
        }
        this.boxTargetWidth = n << 16;
        this.boxTargetHeight = height << 16;
        this.boxFont = fontIndex;
        this.boxWidth = this.boxTargetWidth;
        this.boxHeight = this.boxTargetHeight;
        this.boxLineHeight = this.getLineHeight(this.boxFont) << 16;
    }

    public int getBoxHeight() {
        return this.boxTargetHeight >> 16;
    }

    public int getBoxWidth() {
        return this.boxTargetWidth >> 16;
    }

    public int getBoxFont() {
        return this.boxFont;
    }

    public int getBoxCurrentWidth() {
        return this.boxWidth >> 16;
    }

    /**
     * Draws the box centred on (n2, n3): corner brackets 2 pixels outside, body in colour 115, an
     * optional title band in 114 with the title scrolled through toast slot 1 in font slot n4,
     * divider lines in 113 and stripes in 117 behind every other content line. The content origin
     * and bottom are stored for drawPopup.
     */
    public void drawBox(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final int width = this.boxWidth >> 16;
        final int height = this.boxHeight >> 16;
        final int halfWidth = width >> 1;
        final int halfHeight = height >> 1;
        final int left = n2 - halfWidth;
        final int top = n3 - halfHeight;
        final int outerLeft = left - 1 - 1;
        final int outerTop = top - 1 - 1;
        final int outerRight = left + width + 1 + 1;
        final int outerBottom = top + height + 1 + 1;
        AnimManager.setColorFromPalette(graphics, 81);
        graphics.fillRect(outerLeft, outerTop, 6, 1);
        graphics.fillRect(outerLeft, outerTop, 1, 6);
        graphics.fillRect(outerRight - 6, outerTop, 6, 1);
        graphics.fillRect(outerRight - 1, outerTop, 1, 6);
        graphics.fillRect(outerLeft, outerBottom - 1, 6, 1);
        graphics.fillRect(outerLeft, outerBottom - 6, 1, 6);
        graphics.fillRect(outerRight - 6, outerBottom - 1, 6, 1);
        graphics.fillRect(outerRight - 1, outerBottom - 6, 1, 6);
        AnimManager.setColorFromPalette(graphics, 115);
        graphics.fillRect(left, top, width, height);
        final int x = n2 - halfWidth;
        final int y = n3 - halfHeight;
        int titleHeight = 0;
        if (n != -1) {
            titleHeight = this.fontBaseline(n4) + 4;
        }
        final int centerX = x + (width >> 1);
        final int titleBase = y + titleHeight - 2;
        final int lineHeight = this.getLineHeight(this.boxFont);
        final int titleTop = y;
        final int titleBottom = y + titleHeight;
        if (n != -1) {
            AnimManager.setColorFromPalette(graphics, 114);
            graphics.fillRect(x, y, width, titleHeight);
            // Anchor 65 is HCENTER | BASELINE; the title scrolls when wider than the box less 6
            // pixels.
            this.drawToast(1, graphics, n, n4, centerX, titleBase - 2, width - 6, 65);
        }
        AnimManager.setColorFromPalette(graphics, 113);
        graphics.fillRect(x, titleTop, width, 1);
        graphics.fillRect(x, titleBottom, width, 1);
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // Clips to the content area so the stripes cannot cover the title band or run below the
        // box.
        graphics.setClip(x, y + titleHeight, width, height - titleHeight);
        int stripeY = y + titleHeight + 1 + 4 + this.fontBaseline(this.boxFont) - lineHeight + 1;
        AnimManager.setColorFromPalette(graphics, 117);
        // boxLineHeight equals the content line height, so each step skips one line and the
        // stripes fall on every other line.
        for (; stripeY < y + height; stripeY = stripeY + lineHeight + (this.boxLineHeight >> 16)) {
            graphics.fillRect(x, stripeY, width, lineHeight);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        AnimManager.setColorFromPalette(graphics, 0);
        graphics.fillRect(x, top + height - 1, width, 1);
        // Stores where the content area starts, for popup text and for getBoxContentX and
        // getBoxContentY.
        this.boxContentX = x;
        this.boxContentY = y + titleHeight + 1 + 4;
        this.boxContentBottom = top + height - 4;
    }

    /**
     * Draws the popup box 6 pixels above the canvas centre, its current page of text 5 pixels
     * inside the content area, and a footer on the content bottom line with the page arrows shown
     * as in paintTextBox. Anchors 72 (RIGHT | BASELINE) and 65 (HCENTER | BASELINE) set the label
     * and page number on that line.
     */
    public void drawPopup(final Graphics graphics) {
        final int centerX = this.centerX();
        final int centerY = this.centerY() - 6;
        this.drawBox(graphics, this.popupTitle, centerX, centerY, 3);
        final int lines = this.popupLinesPerPage;
        final int x = this.boxContentX + 5;
        final int y = this.boxContentY;
        final int bottom = this.boxContentBottom;
        final int width = this.boxWidth >> 16;
        final int arrowWidth = AnimManager.getFrameWidth(321, 0);
        final int textY = bottom;
        final int arrowY = textY + 2 - this.fontBaseline(2);
        final int nextArrowX = x + width - arrowWidth - 10;
        final int pageX = nextArrowX - 10 - 2;
        final int prevArrowX = pageX - arrowWidth - 10 - 2;
        final int labelX = prevArrowX - arrowWidth - 2;
        this.drawScrollText(graphics, 1, x, y, 20, this.popupPage * lines, lines);
        this.drawTextId(graphics, 82, 2, labelX, textY, 72);
        if (this.popupPage != 0) {
            AnimManager.drawFrame(graphics, 321, 0, prevArrowX, arrowY, false);
        }
        final TextBuffer text = newTextBuffer();
        this.appendText(text, this.popupPageText);
        this.appendTextId(text, 83);
        this.appendText(text, this.popupPageCountText);
        this.drawText(graphics, text, 2, pageX, textY, 65);
        releaseTextBuffer(text);
        if (this.popupPage != this.popupPageCount - 1) {
            AnimManager.drawFrame(graphics, 322, 0, nextArrowX, arrowY, false);
        }
    }

    /**
     * drawBox placed by its top-left corner (n2, n3) instead of its centre.
     */
    public void drawBoxAt(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        this.drawBox(graphics, n, n2 + (this.boxWidth >> 16 >> 1), n3 + (this.boxHeight >> 16 >> 1), n4);
    }

    /**
     * Draws the left and right soft key backgrounds (animations 269 and 270) at the bottom corners
     * with their icons from animation 268, each side only when its action has an icon.
     */
    public void paintSoftKeys(final Graphics graphics) {
        // The left icon comes from leftSoftKey and the right from rightSoftKey, the same pairing
        // that takeKeyFlags uses for the soft keys.
        final int leftIcon = getSoftKeyIcon(this.getLeftSoftKey());
        final int rightIcon = getSoftKeyIcon(this.getRightSoftKey());
        final int width = this.getWidth();
        final int height = this.getHeight();
        final int y = height;
        final int half = this.getSoftKeyBarWidth() >> 1;
        final int rightX = width - half;
        if (leftIcon != -1) {
            AnimManager.drawFrame(graphics, 269, 0, 0, height, false);
            AnimManager.drawFrame(graphics, 268, leftIcon, half - 2, y, false);
        }
        if (rightIcon != -1) {
            AnimManager.drawFrame(graphics, 270, 0, width, height, false);
            AnimManager.drawFrame(graphics, 268, rightIcon, rightX + 2, y, false);
        }
    }

    public void paintLoading(final Graphics graphics, final int n) {
        this.drawLoading(graphics, n, 0);
    }

    /**
     * Loading screen with progress n percent, shifted down by n2. The bar rectangle comes from
     * anchors 1 and 2 of frame 308, placed relative to the centre. The bar is filled with tiles of
     * frame 309 overlapping by 2 pixels, plus one tile starting left of the bar, all clipped to
     * the bar; text 38 is centred below it.
     */
    public void drawLoading(final Graphics graphics, final int n, final int n2) {
        final int width = this.getWidth();
        final int height = this.getHeight();
        final int centerX = width >> 1;
        final int centerY = (height >> 1) + n2;
        final int[] point = GameCanvas.scratchInts;
        AnimManager.setColorFromPalette(graphics, 0);
        graphics.fillRect(0, 0, width, height);
        AnimManager.drawFrame(graphics, 308, 0, centerX, centerY, false);
        AnimManager.findAnchor(point, 308, 0, 0);
        AnimManager.findAnchor(point, 308, 0, 1);
        final int barX = centerX + point[0];
        final int barY = centerY + point[1];
        AnimManager.findAnchor(point, 308, 0, 2);
        final int barWidth = centerX + point[0] - barX;
        final int barHeight = centerY + point[1] - barY;
        // Example: a 150-pixel bar at 40 percent fills 60 pixels.
        final int filled = barWidth * n / 100;
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(barX, barY, barWidth + 1, barHeight + 1);
        final int step = AnimManager.getFrameWidth(309, 0) - 2;
        AnimManager.drawFrame(graphics, 309, 0, barX - step, barY, false);
        for (int i = 0; i < filled; i += step) {
            AnimManager.drawFrame(graphics, 309, 0, barX + i, barY, false);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        this.drawTextId(graphics, 38, 0, centerX - (GameCanvas.font.stringWidth(this.getText(38).toString()) >> 1), barY + AnimManager.getFrameHeight(309, 0), 20);
    }

    /**
     * Reads the track spline resource in one pass: a count, then per track four ints and a point
     * count followed by that many points.
     */
    public void loadTrackSplines() {
        try {
            final InputStream is = this.resources.openStream(191);
            final DataInputStream dis = new DataInputStream(is);
            final byte count = dis.readByte();
            final int[][] info = new int[count][4];
            final int[][][] points = new int[count][][];
            for (byte b = 0; b < count; ++b) {
                info[b][0] = dis.readInt();
                info[b][1] = dis.readInt();
                info[b][2] = dis.readInt();
                info[b][3] = dis.readInt();
                final byte pointCount = dis.readByte();
                points[b] = new int[pointCount][4];
                for (byte b2 = 0; b2 < pointCount; ++b2) {
                    points[b][b2][0] = dis.readInt();
                    points[b][b2][1] = dis.readInt();
                    points[b][b2][2] = dis.readInt();
                    points[b][b2][3] = dis.readByte();
                }
            }
            dis.close();
            this.trackInfo = info;
            this.trackPoints = points;
        } catch (IOException ex) {
        }
    }

    public int[] getTrackInfo(final int n) {
        return this.trackInfo[n];
    }

    public int[][] getTrackPoints(final int n) {
        return this.trackPoints[n];
    }

    /**
     * Reads the car table in two passes, the first only for the count. Each car brings text
     * indices mapped through MenuConstants.CAR_TEXT (read unsigned, so up to 255), two values,
     * nine spec names and nine spec values, price, upgrade cost factor, flags, a four-value box,
     * four handling stats and per-gear data. The fields are set only after the whole table parses.
     */
    public void loadCarData() {
        try {
            InputStream is = this.resources.openStream(192);
            DataInputStream dis = new DataInputStream(is);
            final int count = dis.readUnsignedByte();
            dis.close();
            is = null;
            dis = null;
            System.gc();
            final short[] makers = new short[count];
            final short[] names = new short[count];
            final short[] descriptions = new short[count];
            final int[] valueA = new int[count];
            final int[] valueB = new int[count];
            final short[] classText = new short[count];
            final short[] engineText = new short[count];
            final short[] driveText = new short[count];
            final short[] weightText = new short[count];
            final short[][] specNames = new short[count][];
            final short[][] specValues = new short[count][];
            final short[] colorText = new short[count];
            final short[] extraText = new short[count];
            final int[] prices = new int[count];
            final int[] upgradeCosts = new int[count];
            final int[] flags = new int[count];
            final int[][] bounds = new int[count][];
            final int[] widths = new int[count];
            final int[] lengths = new int[count];
            final int[] handlingValues = new int[count];
            final int[] topSpeedValues = new int[count];
            final int[] gripValues = new int[count];
            final int[] powerValues = new int[count];
            final byte[] gears = new byte[count];
            final int[][] accels = new int[count][];
            final int[][] downshiftSpeeds = new int[count][];
            final int[][] topSpeeds = new int[count][];
            is = this.resources.openStream(192);
            dis = new DataInputStream(is);
            final int storedCount = dis.readUnsignedByte();
            for (int i = 0; i < storedCount; ++i) {
                makers[i] = MenuConstants.CAR_TEXT[dis.readUnsignedByte()];
                names[i] = MenuConstants.CAR_TEXT[dis.readUnsignedByte()];
                descriptions[i] = MenuConstants.CAR_TEXT[dis.readUnsignedByte()];
                valueA[i] = dis.readInt();
                valueB[i] = dis.readInt();
                classText[i] = MenuConstants.CAR_TEXT[dis.readUnsignedByte()];
                engineText[i] = MenuConstants.CAR_TEXT[dis.readUnsignedByte()];
                driveText[i] = MenuConstants.CAR_TEXT[dis.readUnsignedByte()];
                weightText[i] = MenuConstants.CAR_TEXT[dis.readUnsignedByte()];
                final short[] specNameRow = new short[9];
                for (int j = 0; j < 9; ++j) {
                    specNameRow[j] = MenuConstants.CAR_TEXT[dis.readUnsignedByte()];
                }
                specNames[i] = specNameRow;
                final short[] specValueRow = new short[9];
                for (int j = 0; j < 9; ++j) {
                    specValueRow[j] = MenuConstants.CAR_TEXT[dis.readUnsignedByte()];
                }
                specValues[i] = specValueRow;
                colorText[i] = MenuConstants.CAR_TEXT[dis.readUnsignedByte()];
                extraText[i] = MenuConstants.CAR_TEXT[dis.readUnsignedByte()];
                prices[i] = dis.readInt();
                upgradeCosts[i] = dis.readInt();
                flags[i] = dis.readInt();
                final int[] box = new int[4];
                for (int k = 0; k < 4; ++k) {
                    // Each box value is scaled by 78643, and 78643 / 65536 is about 1.2.
                    box[k] = Fixed.mul(dis.readInt(), 78643);
                }
                bounds[i] = box;
                // Width and length come from opposite box entries: [3] - [1] and [2] - [0].
                widths[i] = box[3] - box[1];
                lengths[i] = box[2] - box[0];
                handlingValues[i] = dis.readInt();
                topSpeedValues[i] = dis.readInt();
                gripValues[i] = dis.readInt();
                powerValues[i] = dis.readInt();
                final byte gearNumber = dis.readByte();
                gears[i] = (byte) gearNumber;
                accels[i] = new int[gearNumber];
                downshiftSpeeds[i] = new int[gearNumber];
                topSpeeds[i] = new int[gearNumber];
                for (int k = 0; k < gearNumber; ++k) {
                    accels[i][k] = dis.readInt();
                    topSpeeds[i][k] = dis.readInt();
                    if (k == 0) {
                        downshiftSpeeds[i][k] = 0;
                    } else {
                        // The entry for gear k is the previous gear's top speed times 54591 in
                        // fixed point, about 0.833; gear 0 starts at 0.
                        downshiftSpeeds[i][k] = Fixed.mul(topSpeeds[i][k - 1], 54591);
                    }
                }
            }
            dis.close();
            this.carMakers = makers;
            this.carNames = names;
            this.carDescriptions = descriptions;
            this.carValueA = valueA;
            this.carValueB = valueB;
            this.carClassText = classText;
            this.carEngineText = engineText;
            this.carDriveText = driveText;
            this.carWeightText = weightText;
            this.carSpecNames = specNames;
            this.carSpecValues = specValues;
            this.carColorText = colorText;
            this.carExtraText = extraText;
            this.carPrices = prices;
            this.carUpgradeCosts = upgradeCosts;
            this.carFlags = flags;
            this.carBounds = bounds;
            this.carWidths = widths;
            this.carLengths = lengths;
            this.carHandling = handlingValues;
            this.carTopSpeed = topSpeedValues;
            this.carGrip = gripValues;
            this.carPower = powerValues;
            this.gearCount = gears;
            this.gearAccels = accels;
            this.gearDownshiftSpeeds = downshiftSpeeds;
            this.gearTopSpeeds = topSpeeds;
        } catch (Exception ex) {
        }
    }

    /**
     * The car count follows carNames, so it needs a successful loadCarData.
     */
    public int getCarCount() {
        return this.carNames.length;
    }

    public short getCarNameId(final int n) {
        return this.carNames[n];
    }

    public short getCarDescription(final int n) {
        return this.carDescriptions[n];
    }

    /**
     * Picks a race for a quick race in sector n: sectors 0 and 2 look for type 1 or 3, sector 1
     * for 2 or 4, sector 3 for 1 or 2, and other sectors for type 0. Returns the race index or -1.
     */
    public int getQuickRaceCol(final int n) {
        int typeA;
        int typeB;
        switch (n) {
            case 0:
            case 2:
                typeA = 1;
                typeB = 3;
                break;
            case 1:
                typeA = 2;
                typeB = 4;
                break;
            case 3:
                typeA = 1;
                typeB = 2;
                break;
            default:
                typeA = 0;
                typeB = 0;
                logMessage(false, "Unknown sector for getQuickraceFromSector()!");
                break;
        }
        return this.findRaceOfType(n, typeA, typeB);
    }

    /**
     * Starts with n2 or n3 on a 50 percent roll, returns the first race of that type in sector n
     * and otherwise tries the other type; -1 when neither occurs.
     */
    public int findRaceOfType(final int n, final int n2, final int n3) {
        final int found = -1;
        boolean first = this.randomInt(0, 99) < 50;
        final byte[] types = this.raceTypes[n];
        for (int tries = 2; found == -1 && tries > 0; --tries) {
            int type;
            if (first) {
                type = n2;
            } else {
                type = n3;
            }
            for (int i = 0; i < types.length; ++i) {
                if (types[i] == type) {
                    return i;
                }
            }
            first = !first;
        }
        logMessage(false, "Couldnt find any events for quickrace sector!");
        return -1;
    }

    /**
     * Index of the car whose name id is n, or -1.
     */
    public byte findCarByName(final short n) {
        final int carCount = this.getCarCount();
        for (byte b = 0; b != carCount; ++b) {
            if (this.carNames[b] == n) {
                return b;
            }
        }
        return -1;
    }

    public short getCarMaker(final short n) {
        return this.carMakers[n];
    }

    public int getCarPrice(final int n) {
        return this.carPrices[n];
    }

    public int getUpgradeCostFactor(final int n) {
        return this.carUpgradeCosts[n];
    }

    /**
     * Counts cars with flag bit 1.
     */
    public int getPlayableCarCount() {
        int count = 0;
        for (int i = 0; i < this.carFlags.length; ++i) {
            if (this.hasCarFlag(i, 1)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Index n is a playable car index from 0 to 7.
     */
    public int getCarPictureImage(final int n) {
        return GameCanvas.CAR_PICTURES[n];
    }

    public int getCarPictureAnim(final int n) {
        // Animations 208 to 215 draw the pictures of the playable cars 0 to 7.
        return 208 + n;
    }

    /**
     * Map row of the quick race for car n: the playable cars are spread evenly over the map rows,
     * the cheapest in the first row.
     */
    public int getQuickRaceRow(final int n) {
        // Example: with 4 rows and 8 playable cars, car 5 goes to row 5 * 4 / 8 = 2.
        return n * this.getRowCount() / this.getPlayableCarCount();
    }

    /**
     * True when car n has any of the bits in n2.
     */
    public boolean hasCarFlag(final int n, final int n2) {
        return (this.carFlags[n] & n2) != 0;
    }

    /**
     * Hands out the four chosen civilian cars in turn, wrapping after the last.
     */
    public int randomAppearance() {
        this.civilianIndex %= GameCanvas.civilianCars.length;
        return GameCanvas.civilianCars[this.civilianIndex++];
    }

    public int[] getCivilianCars() {
        return GameCanvas.civilianCars;
    }

    /**
     * Chooses four civilian cars: all cars with flag bit 8 are listed, shuffled, and the first
     * four kept. At least four such cars must exist, since exactly four are copied.
     */
    public void pickCivilianCars() {
        GameCanvas.civilianCars = new int[4];
        final int carCount = this.getCarCount();
        int count = 0;
        for (int i = 0; i < carCount; ++i) {
            if (this.hasCarFlag(i, 8)) {
                ++count;
            }
        }
        logMessage(count >= 4, "The requested number of civilian car types exceeds the total number.");
        final int[] candidates = new int[count];
        int n = 0;
        for (int i = 0; i < carCount; ++i) {
            if (this.hasCarFlag(i, 8)) {
                candidates[n] = i;
                ++n;
            }
        }
        this.shuffle(candidates);
        for (int i = 0; i < GameCanvas.civilianCars.length; ++i) {
            GameCanvas.civilianCars[i] = candidates[i];
        }
    }

    /**
     * Shuffles with 128 swaps of two randomly chosen positions; a pick of the same position twice
     * is skipped.
     */
    private void shuffle(final int[] array) {
        for (int i = 0; i < 128; ++i) {
            final int first = this.randomInt(0, array.length - 1);
            final int second = this.randomInt(0, array.length - 1);
            if (first != second) {
                final int tmp = array[first];
                array[first] = array[second];
                array[second] = tmp;
            }
        }
    }

    public short getCarClassText(final int n) {
        return this.carClassText[n];
    }

    public short getCarEngineText(final int n) {
        return this.carEngineText[n];
    }

    /**
     * Text for categories 10 and 11 only, one of two ids chosen by b; every other category, 8 and
     * 9 included, returns -1.
     */
    public short getCategoryText(final int n, final boolean b) {
        switch (n) {
            case 8:
            case 9:
                return -1;
            case 10:
                if (b) {
                    return 211;
                }
                return 212;
            case 11:
                if (b) {
                    return 242;
                }
                return 241;
            default:
                return -1;
        }
    }

    public short getCarDriveText(final int n) {
        return this.carDriveText[n];
    }

    public short getCarWeightText(final int n) {
        return this.carWeightText[n];
    }

    public short[] getCarSpecNames(final int n) {
        return this.carSpecNames[n];
    }

    /**
     * Widened to long before the shift, so large values do not overflow.
     */
    public long getCarValueA(final int n) {
        return (long) this.carValueA[n] << 16;
    }

    public long getCarValueB(final int n) {
        return (long) this.carValueB[n] << 16;
    }

    public short[] getCarSpecValues(final int n) {
        return this.carSpecValues[n];
    }

    public short getCarColorText(final int n) {
        return this.carColorText[n];
    }

    public short getCarExtraText(final int n) {
        return this.carExtraText[n];
    }

    public int[] getCarBounds(final int n) {
        return this.carBounds[n];
    }

    public int getCarLength(final int n) {
        return this.carLengths[n];
    }

    public int getCarWidth(final int n) {
        return this.carWidths[n];
    }

    /**
     * The no-argument stat getters read the car set by setRaceCar.
     */
    public int getCarHandling() {
        return this.getCarHandling(this.raceCar);
    }

    public int getCarHandling(final int n) {
        return this.carHandling[n];
    }

    public int getCarTopSpeed() {
        return this.getCarTopSpeed(this.raceCar);
    }

    public int getCarTopSpeed(final int n) {
        return this.carTopSpeed[n];
    }

    public int getCarGrip() {
        return this.getCarGrip(this.raceCar);
    }

    public int getCarGrip(final int n) {
        return this.carGrip[n];
    }

    public int getCarPower() {
        return this.getCarPower(this.raceCar);
    }

    public int getCarPower(final int n) {
        return this.carPower[n];
    }

    public byte getGearCount() {
        return this.getGearCount(this.raceCar);
    }

    public byte getGearCount(final int n) {
        return this.gearCount[n];
    }

    /**
     * Acceleration of gear b of car n.
     */
    public int getAcceleration(final int n, final byte b) {
        return this.gearAccels[n][b];
    }

    public int[] getGearAccels() {
        return this.getGearAccels(this.raceCar);
    }

    public int[] getGearAccels(final int n) {
        return this.gearAccels[n];
    }

    public int[] getGearDownshiftSpeeds() {
        return this.getGearDownshiftSpeeds(this.raceCar);
    }

    public int[] getGearDownshiftSpeeds(final int n) {
        return this.gearDownshiftSpeeds[n];
    }

    public int[] getGearTopSpeeds() {
        return this.getGearTopSpeeds(this.raceCar);
    }

    public int[] getGearTopSpeeds(final int n) {
        return this.gearTopSpeeds[n];
    }

    public int getGearSpeed(final int n, final byte b) {
        return this.gearTopSpeeds[n][b];
    }

    /**
     * Reads the driver table in two passes, the first only for the count. Each driver has a name
     * index through ShortConstants.DRIVER_NAMES, a skill byte, an aggression short and an int
     * parameter.
     */
    private void loadDriverData() {
        try {
            InputStream is = this.resources.openStream(195);
            DataInputStream dis = new DataInputStream(is);
            final byte count = dis.readByte();
            dis.close();
            is = null;
            dis = null;
            System.gc();
            this.driverNames = new short[count];
            this.driverSkill = new short[count];
            this.driverAggression = new short[count];
            this.driverParam = new int[count];
            is = this.resources.openStream(195);
            dis = new DataInputStream(is);
            final byte storedCount = dis.readByte();
            for (int i = 0; i < storedCount; ++i) {
                this.driverNames[i] = ShortConstants.DRIVER_NAMES[dis.readShort()];
                this.driverSkill[i] = (short) dis.readByte();
                this.driverAggression[i] = dis.readShort();
                this.driverParam[i] = dis.readInt();
            }
            dis.close();
        } catch (Exception ex) {
        }
    }

    public int getDriverSkill(final int n) {
        return this.driverSkill[n];
    }

    public int getDriverAggression(final int n) {
        return this.driverAggression[n];
    }

    public int getDriverParam(final int n) {
        return this.driverParam[n];
    }

    public int getRaceCar() {
        return this.raceCar;
    }

    public void setRaceCar(final int raceCar) {
        this.raceCar = raceCar;
    }

    /**
     * Reads the event table in two passes, the first only for the sector count. Each sector has a
     * name index, a parameter and its races; each race has type, name index, laps, reward, a short
     * that is read and skipped, track, time, target and limit values, opponents, difficulty, its
     * routes and its extras.
     */
    private void loadEventData() {
        try {
            InputStream is = this.resources.openStream(194);
            DataInputStream dis = new DataInputStream(is);
            final byte count = dis.readByte();
            this.sectorTotal = count;
            dis.close();
            is = null;
            dis = null;
            System.gc();
            this.sectorNames = new short[count];
            this.sectorParams = new int[count];
            this.raceCounts = new byte[count];
            this.raceTypes = new byte[count][];
            this.raceNames = new byte[count][];
            this.raceLaps = new byte[count][];
            this.raceRewards = new int[count][];
            this.raceTracks = new short[count][];
            this.raceTime = new int[count][];
            this.raceTarget = new int[count][];
            this.raceLimit = new int[count][];
            this.raceOpponents = new byte[count][];
            this.raceDifficulty = new byte[count][];
            this.raceExtras = new int[count][][];
            this.raceRoutes = new short[count][][][][];
            is = this.resources.openStream(194);
            dis = new DataInputStream(is);
            dis.readByte();
            for (int i = 0; i < count; ++i) {
                this.sectorNames[i] = IdTable.SECTOR_TEXT[dis.readByte()];
                this.sectorParams[i] = dis.readInt();
                final byte races = dis.readByte();
                this.raceCounts[i] = races;
                this.raceTypes[i] = new byte[races];
                this.raceNames[i] = new byte[races];
                this.raceLaps[i] = new byte[races];
                this.raceRewards[i] = new int[races];
                this.raceTracks[i] = new short[races];
                this.raceTime[i] = new int[races];
                this.raceTarget[i] = new int[races];
                this.raceLimit[i] = new int[races];
                this.raceOpponents[i] = new byte[races];
                this.raceDifficulty[i] = new byte[races];
                this.raceExtras[i] = new int[races][];
                this.raceRoutes[i] = new short[races][][][];
                for (int j = 0; j < races; ++j) {
                    this.raceTypes[i][j] = dis.readByte();
                    this.raceNames[i][j] = (byte) IdTable.SECTOR_TEXT[dis.readByte()];
                    this.raceLaps[i][j] = dis.readByte();
                    this.raceRewards[i][j] = dis.readInt();
                    dis.readShort();
                    this.raceTracks[i][j] = dis.readShort();
                    this.raceTime[i][j] = dis.readInt();
                    this.raceTarget[i][j] = dis.readInt();
                    this.raceLimit[i][j] = dis.readInt();
                    this.raceOpponents[i][j] = dis.readByte();
                    this.raceDifficulty[i][j] = dis.readByte();
                    this.raceRoutes[i][j] = new short[5][][];
                    final byte routeCount = dis.readByte();
                    for (int k = 0; k < routeCount; ++k) {
                        final byte slot = dis.readByte();
                        final byte pairCount = dis.readByte();
                        // The slot index comes from the data and must be 0 to 4, the five route
                        // slots made above.
                        this.raceRoutes[i][j][slot] = new short[pairCount][];
                        for (int l = 0; l < pairCount; ++l) {
                            this.raceRoutes[i][j][slot][l] = new short[2];
                            this.raceRoutes[i][j][slot][l][0] = IdTable.ROUTE_FIRST[dis.readByte()];
                            this.raceRoutes[i][j][slot][l][1] = IdTable.ROUTE_SECOND[dis.readByte()];
                        }
                    }
                    final byte extraCount = dis.readByte();
                    this.raceExtras[i][j] = new int[extraCount];
                    for (int k = 0; k < extraCount; ++k) {
                        this.raceExtras[i][j][k] = IdTable.EVENT_EXTRAS[dis.readByte()];
                    }
                }
            }
            dis.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Number of sectors; getRowCount is one less.
     */
    public byte getRowTotal() {
        return this.sectorTotal;
    }

    public byte getRowCount() {
        // The sectorsUncleared table has one entry fewer than the sector count.
        return (byte) (this.sectorTotal - 1);
    }

    public short getRowNameId(final int n) {
        return this.sectorNames[n];
    }

    public byte getRaceCount(final int n) {
        return this.raceCounts[n];
    }

    public byte getEventTypeAt(final int n, final int n2) {
        return this.raceTypes[n][n2];
    }

    /**
     * Text id for race types 0 to 6; other values give id 2.
     */
    public final short getRaceTypeName(final int n) {
        switch (n) {
            case 0:
                return 168;
            case 1:
                return 169;
            case 2:
                return 175;
            case 3:
                return 170;
            case 4:
                return 171;
            case 5:
                return 173;
            case 6:
                return 172;
            default:
                logMessage(false, "invalid event type");
                return 2;
        }
    }

    public byte getRaceName(final int n, final int n2) {
        return this.raceNames[n][n2];
    }

    public byte getLapCount(final int n, final int n2) {
        return this.raceLaps[n][n2];
    }

    /**
     * A finished event pays the reward scaled by 16384, a quarter of 65536, which getUpgradeFactor
     * returns for no upgrade.
     */
    public int getReward(final int n, final int n2) {
        if (this.isEventDone(n, n2)) {
            return Fixed.mul(this.raceRewards[n][n2], 16384);
        }
        return this.raceRewards[n][n2];
    }

    /**
     * The track value is narrowed to a byte.
     */
    public byte getTrackId(final int n, final int n2) {
        return (byte) this.raceTracks[n][n2];
    }

    /**
     * The getCurrent and getRace methods read the sector and event chosen by setupRace.
     */
    public byte getCurrentRaceType() {
        return this.getEventTypeAt(this.getSectorId(), this.getEventId());
    }

    public short getCurrentTrack() {
        return this.raceTracks[this.getSectorId()][this.getEventId()];
    }

    public int getRaceTime() {
        return this.raceTime[this.getSectorId()][this.getEventId()];
    }

    public int getRaceTarget() {
        return this.raceTarget[this.getSectorId()][this.getEventId()];
    }

    public int getTargetValue(final int n, final int n2) {
        return this.raceTarget[n][n2];
    }

    public int getRaceLimit() {
        return this.raceLimit[this.getSectorId()][this.getEventId()];
    }

    public int getRaceOpponents() {
        return this.raceOpponents[this.getSectorId()][this.getEventId()];
    }

    public int getRaceDifficulty() {
        return this.raceDifficulty[this.getSectorId()][this.getEventId()];
    }

    public int[] getRaceExtras() {
        return this.raceExtras[this.getSectorId()][this.getEventId()];
    }

    public short[][][] getRaceRoutes() {
        return this.raceRoutes[this.getSectorId()][this.getEventId()];
    }

    /**
     * Stores the race type, sector and event, then builds the race stats for the car set by
     * setRaceCar, so setRaceCar must come first.
     */
    public void setupRace(final int raceType, final int n, final int n2) {
        this.raceType = raceType;
        this.sectorId = (byte) n;
        this.eventId = (byte) n2;
        this.loadRaceCarStats();
    }

    /**
     * Copies the car's base stats and gear tables for this race. In a career race, category 2
     * scales handling, category 1 each gear's acceleration, category 0 each gear's top speed, and
     * category 3 sets the nitro factor, all from the car's upgrade levels. In other races nothing
     * is scaled and nitro uses the level 1 factor. The gear arrays are copied first so scaling
     * never changes the shared car tables.
     */
    private void loadRaceCarStats() {
        this.handling = this.getCarHandling();
        this.topSpeed = this.getCarTopSpeed();
        this.grip = this.getCarGrip();
        this.power = this.getCarPower();
        this.raceGearAccels = copyInts(this.getGearAccels());
        this.raceGearDownshiftSpeeds = this.getGearDownshiftSpeeds();
        this.raceGearTopSpeeds = copyInts(this.getGearTopSpeeds());
        this.nitroFactor = 65536;
        if (this.isCareerRace()) {
            this.handling = Fixed.mul(this.handling, this.getRaceCarUpgradeFactor(2));
            final int accelFactor = this.getRaceCarUpgradeFactor(1);
            final int topSpeedFactor = this.getRaceCarUpgradeFactor(0);
            final byte gears = this.getGearCount();
            for (int i = 0; i < gears; ++i) {
                this.raceGearAccels[i] = Fixed.mul(this.raceGearAccels[i], accelFactor);
                this.raceGearTopSpeeds[i] = Fixed.mul(this.raceGearTopSpeeds[i], topSpeedFactor);
            }
            this.nitroFactor = this.getRaceCarUpgradeFactor(3);
        } else {
            this.nitroFactor = this.getUpgradeFactor(3, this.raceCar, 1);
        }
    }

    public int getHandling() {
        return this.handling;
    }

    public int getTopSpeed() {
        return this.topSpeed;
    }

    public int getGrip() {
        return this.grip;
    }

    public int getPower() {
        return this.power;
    }

    /**
     * Nitro upgrade level of the race car.
     */
    public int getNitroLevel() {
        return this.getUpgradeLevel(this.raceCar, 3);
    }

    public int getNitroFactor() {
        return this.nitroFactor;
    }

    public int[] getRaceGearAccels() {
        return this.raceGearAccels;
    }

    public int[] getRaceGearDownshiftSpeeds() {
        return this.raceGearDownshiftSpeeds;
    }

    public int[] getRaceGearTopSpeeds() {
        return this.raceGearTopSpeeds;
    }

    public int getRaceCarUpgradeFactor(final int n) {
        return this.getCarUpgradeFactor(n, this.raceCar);
    }

    /**
     * Factor for car n2's current level in category n.
     */
    public int getCarUpgradeFactor(final int n, final int n2) {
        return this.getUpgradeFactor(n, n2, GameCanvas.carUpgrades[n2][n]);
    }

    /**
     * Factor of level n3 in category n; level 0 gives 65536, the neutral factor.
     */
    public int getUpgradeFactor(final int n, final int n2, final int n3) {
        if (n3 > 0) {
            return GameCanvas.upgradeFactors[n][n3 - 1];
        }
        return 65536;
    }

    public boolean isCareerRace() {
        return this.raceType == 3;
    }

    public boolean isTutorialActive() {
        return this.raceType == 0;
    }

    public void setCarTier(final byte carTier) {
        this.carTier = carTier;
    }

    public void setLaps(final byte laps) {
        this.laps = laps;
    }

    public void setGameMode(final byte gameMode) {
        this.gameMode = gameMode;
    }

    public byte getSectorId() {
        return this.sectorId;
    }

    public byte getEventId() {
        return this.eventId;
    }

    /**
     * Thin static wrappers that forward to Node.
     */
    public static void setNode(final Node node, final int n, final int n2, final int n3, final int n4) {
        node.set(n, n2, n3, n4);
    }

    public static void setNode(final Node node, final int n, final int n2, final int n3) {
        node.set(n, n2, n3);
    }

    public static void addNode(final Node node, final int n, final int n2, final int n3) {
        node.add(n, n2, n3);
    }

    public static void setNode(final Node node, final int[] array) {
        node.set(array);
    }

    /**
     * Creates a list array with room for n items. Layout: [0] item count, [1] the value given to
     * clearList, [2] toggle bits, [3] toggle-on bits, [4] marked bits, [5] selected index, [6]
     * scroll offset, [7] visible rows, then item ids from [8]. Bit masks live in shorts, so only
     * the first 16 items can carry toggles or marks.
     */
    public static short[] newList(final int n) {
        return new short[8 + n];
    }

    /**
     * Empties the list and resets selection, scroll, visible count and the toggle and marked masks
     * at [2] and [4]; the second argument goes into [1].
     */
    public static void clearList(final short[] array, final int carPosA) {
        array[1] = (short) carPosA;
        array[0] = 0;
        array[5] = 0;
        array[6] = 0;
        array[7] = 0;
        array[2] = 0;
        array[4] = 0;
    }

    public static void addItem(final short[] array, final int n) {
        addItem(array, n, false, false);
    }

    /**
     * Appends item id n; with b it gets a toggle whose initial state is b2, otherwise its toggle
     * bit is cleared. The array must have room, as sized by newList.
     */
    public static void addItem(final short[] array, final int n, final boolean b, final boolean b2) {
        final short n2 = array[0];
        array[8 + n2] = (short) n;
        if (b) {
            array[2] |= (short) (1 << n2);
            setChecked(array, n2, b2);
        } else {
            // 65535 ^ (1 << n2) has every bit set except bit n2.
            array[2] &= (short) (65535 ^ 1 << n2);
        }
        ++array[0];
    }

    public static short getListSize(final short[] array) {
        return array[0];
    }

    public static short getVisibleCount(final short[] array) {
        return array[7];
    }

    public static short getScrollOffset(final short[] array) {
        return array[6];
    }

    /**
     * Widest item text in font slot fontIndex, plus the toggle arrow width when any item has a
     * toggle.
     */
    public static int getMaxItemWidth(final int fontIndex, final short[] array) {
        final GameCanvas canvas = getInstance();
        final int arrows = arrowWidth(fontIndex);
        int max = 0;
        for (int i = array[0] - 1; i >= 0; --i) {
            final int width = canvas.textWidth(array[8 + i], fontIndex);
            if (width > max) {
                max = width;
            }
        }
        if (array[2] != 0) {
            max += arrows;
        }
        return max;
    }

    /**
     * Wider of texts 65 and 66 plus 5 pixels of spacing.
     */
    public static final int arrowWidth(final int fontIndex) {
        final GameCanvas canvas = getInstance();
        final int left = canvas.textWidth(65, fontIndex);
        final int right = canvas.textWidth(66, fontIndex);
        int n;
        if (left > right) {
            n = left;
        } else {
            n = right;
        }
        return n + 5;
    }

    public static short getSelectedIndex(final short[] array) {
        return array[5];
    }

    /**
     * Item id at the selected index.
     */
    public static short getSelectedId(final short[] array) {
        return array[8 + array[5]];
    }

    public static void setSelected(final short[] array, final short n) {
        array[5] = n;
    }

    public static void setVisibleCount(final short[] array, final int n) {
        array[7] = (short) n;
    }

    public static void setScrollOffset(final short[] array, final short n) {
        array[6] = n;
    }

    /**
     * Selects the last item with id item, or index 0 when none matches.
     */
    public static void selectById(final short[] array, final short item) {
        for (int i = getListSize(array) - 1; i >= 0; --i) {
            if (array[8 + i] == item) {
                setSelected(array, (short) i);
                return;
            }
        }
        setSelected(array, (short) 0);
    }

    /**
     * Moves to the next item, wrapping to 0, and scrolls so the selection stays among the visible
     * rows. Example: 10 items, 4 visible, offset 0, moving from 3 to 4 sets the offset to 1;
     * moving from 9 back to 0 resets it to 0.
     */
    public static void selectNext(final short[] array) {
        array[5] = (short) ((array[5] + 1) % array[0]);
        if (array[5] >= array[6] + array[7]) {
            array[6] = (short) (array[5] - array[7] + 1);
        }
        if (array[5] < array[6]) {
            array[6] = array[5];
        }
    }

    /**
     * Moves back, wrapping from 0 to the last item. Example: 10 items, 4 visible, moving from 0 to
     * 9 sets the offset to 9 - 4 + 1 = 6.
     */
    public static void selectPrevious(final short[] array) {
        array[5] = (short) ((array[5] + array[0] - 1) % array[0]);
        if (array[5] < array[6]) {
            array[6] = array[5];
        }
        if (array[5] >= array[6] + array[7]) {
            array[6] = (short) (array[5] - array[7] + 1);
        }
    }

    public static boolean hasToggle(final short[] array, final int n) {
        return (array[2] & 1 << n) != 0x0;
    }

    /**
     * Setting ORs the bit in; clearing flips it only when it is set, so it never turns a cleared
     * bit on.
     */
    public static void setChecked(final short[] array, final int n, final boolean b) {
        if (b) {
            array[3] |= (short) (1 << n);
        } else if (isToggleOn(array, n)) {
            array[3] ^= (short) (1 << n);
        }
    }

    public static boolean isItemMarked(final short[] array, final int n) {
        return (array[4] & 1 << n) != 0x0;
    }

    public static boolean isToggleOn(final short[] array, final int n) {
        return (array[3] & 1 << n) != 0x0;
    }

    public int getBoxContentX() {
        return this.boxContentX;
    }

    public int getBoxContentY() {
        return this.boxContentY;
    }

    /**
     * Title line height + 2 + three quarters of the body line height. Example: 12-pixel lines give
     * 12 + 2 + 6 + 3 = 23.
     */
    public int getLineSpacing() {
        final int lineHeight = this.getLineHeight(1);
        return this.getLineHeight(3) + 2 + (lineHeight >> 1) + (lineHeight >> 2);
    }

    /**
     * Index of the first type 6 race in the sector, or 0 when it has none.
     */
    public int getBossRaceIndex(final int sector) {
        for (int i = 0; i < this.getRaceCount(sector); ++i) {
            if (this.raceTypes[sector][i] == 6) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Index of the first uncleared row, or the row count when all are cleared.
     */
    public int getRank() {
        for (int i = 0; i < this.sectorsUncleared.length; ++i) {
            if (this.sectorsUncleared[i]) {
                return i;
            }
        }
        return this.sectorsUncleared.length;
    }

    public void setSectorCleared(final int n) {
        this.sectorsUncleared[n] = false;
    }

    /**
     * True when every race of sector n other than type 6 is done; a sector with no races gives
     * true. hasUnlocked below applies the same test.
     */
    public boolean isSpecialUnlocked(final int n) {
        for (int i = 0; i < this.getRaceCount(n); ++i) {
            if (this.raceTypes[n][i] != 6 && !this.isEventDone(n, i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sector n counts as closed while the type-6 race of the previous sector is not done; sector
     * 0 always returns false.
     */
    public boolean isRowClosed(int n) {
        if (n > 0) {
            --n;
            if (!this.isEventDone(n, this.getBossRaceIndex(n))) {
                return true;
            }
        }
        return false;
    }

    public boolean hasUnlocked(final int n) {

        final byte raceCount = this.getRaceCount(n);
        for (byte b = 0; b < raceCount; ++b) {
            if (this.getEventTypeAt(n, b) != 6 && !this.isEventDone(n, b)) {
                return false;
            }
        }
        return true;
    }

    private void logTrace(final String s) {
    }

    /**
     * Package-level accessors for other classes in this package.
     */
    static MonkeyApp getMidlet(final GameCanvas canvas) {
        return canvas.midlet;
    }

    static boolean isPaused(final GameCanvas canvas) {
        return canvas.hidden;
    }

    static boolean isFramePending() {
        return GameCanvas.framePending;
    }

    /**
     * Returns the value just stored.
     */
    static boolean setFramePending(final boolean framePending) {
        return GameCanvas.framePending = framePending;
    }

    static GameCanvas getInstanceStatic() {
        return GameCanvas.instance;
    }
}
