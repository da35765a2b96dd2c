/*
 * Runs the whole game on one full-screen canvas: a run loop repaints about every frame, and each
 * paint reads the keys, then drives a 32-slot ring queue of screen states whose handlers live in
 * ScreenFlow and Screens. Nearly all state is static and shared with those classes: loaded sprite
 * and data tables, quiz and test scoring values, menu and dialog state, and a 782-byte save image
 * kept in a record store. Resources load one per call of loadStepDone, sliced out of the packs
 * that loadPacks reads, using the id tables defined here. Drawing goes through the static gfx
 * wrapper, which renderFrame replaces on every paint, so the draw helpers are only valid during a
 * paint.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Screen size is fixed at 176 by 208 throughout: clips, fills and centering use 88 and 104 as the
 * middle point. The Runnable body and the canvas callbacks both write the same static fields
 * without any locking.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int tickLimit = 29000;
    public static ScreenFlow flow;
    public static Screens screens;
    /**
     * Index of the next resource loadStepDone will load; it runs from 0 to loadTotal, and
     * drawLoadProgress turns it into a percentage.
     */
    public static int loadStep;
    public static int loadTotal;
    public static int gameSpriteCount;
    /**
     * Holds a pair per slot: element 2n is the resource id (a negative id skips the slot) and
     * element 2n+1 is passed to configureImages. The common and menu info arrays use the same
     * layout.
     */
    public static int[] gameSpriteInfo;
    public static BitmapFont[] gameSprites;
    public static int commonSpriteCount;
    public static int[] commonSpriteInfo;
    public static BitmapFont[] commonSprites;
    public static int menuSpriteCount;
    public static int[] menuSpriteInfo;
    public static BitmapFont[] menuSprites;
    public static int gameDataCount;
    /**
     * One resource id per slot of gameData. In commonDataIds, slots 0 and 1 are special: they
     * decode into stringData and statTable instead of commonData.
     */
    public static int[] gameDataIds;
    public static Object[] gameData;
    public static int commonDataCount;
    public static int[] commonDataIds;
    public static Object[] commonData;
    public static String[] fallbackStrings;
    /**
     * Packed string table read by stringAt; while it is null, stringAt falls back to
     * fallbackStrings.
     */
    public static byte[] stringData;
    /**
     * Big-endian 16-bit values. Index 1 gives the number of global entries that start at index 3,
     * and index 2 gives the row length. The row for test state 15+r starts at 3 + statTable[1] +
     * statTable[2]*r.
     */
    public static int[] statTable;
    public static int[] dateDigits;
    public static long[] timeTable;
    public static String[] labels;
    /**
     * Set by clearLoadingState; while it is true, drawLoadProgress paints the loading screen.
     */
    public static boolean reloadPending;
    public static int soundCount;
    public static int[] soundIds;
    public static Object[] sounds;
    /**
     * Indexed by sound id. playSound compares these sizes, so a new sound cannot cut off a playing
     * one of equal or larger size.
     */
    public static int[] sampleSizes;
    public static int countdownTotal;
    public static int countdownUnused;
    public static int axisRight;
    public static int axisTop;
    /**
     * 0 hides the timer. 1 counts down and is the only mode tickTimer advances. drawTimer draws
     * modes 1 to 3.
     */
    public static int timerMode;
    public static int timerSeconds;
    /**
     * Milliseconds counted so far against timerSeconds.
     */
    public static int timerElapsed;
    public static boolean timerPaused;
    // 0 off, 1 normal, 2 paused, 3 bullet time
    static int timeMode = 1;
    public static int menuFlags;
    public static int menuCount;
    public static int menuIndex;
    public static int menuPrevIndex;
    /**
     * Bit n set means menu entry n can be selected; the mask is only consulted when menuFlags is
     * 0.
     */
    public static int menuMask;
    static boolean debugKeys = false;
    public static int score;
    public static byte startLevel;
    public static byte minLevel;
    public static byte maxLevel;
    /**
     * Current level 0-99, clamped by setLevel. startLevel, minLevel and maxLevel bound it for the
     * current test.
     */
    public static byte level;
    public static int fastTimeMin;
    public static int fastTimeMax;
    public static int slowTimeMin;
    public static int slowTimeMax;
    public static int fastTime;
    public static int slowTime;
    /**
     * Milliseconds spent on the current question, or -1 while no question is being timed;
     * updateAnswerTimer counts it up.
     */
    public static int answerTime;
    public static int streak;
    /**
     * Rates the last right answer: -1 slow, 0 normal, 1 fast.
     */
    public static int speedRating;
    public static int pointsMin;
    public static int pointsMax;
    public static int[] levelScores = new int[3];
    public static int dayOfMonth;
    public static int hour;
    public static int amPm;
    public static int numberInput;
    public static int rightSoftkey;
    public static int leftSoftkey;
    public static int softkeyPressed;
    /**
     * The whole persistent save image, written as one record by syncSave. Multi-byte fields are
     * little-endian via putShort and putInt. Per-category levels start at 481, the unlock bit mask
     * is at 541, the name is at 7, and the statistics block runs from 648 on.
     */
    public static byte[] saveData = new byte[782];
    public static boolean firstRun = true;
    /**
     * Each palette array has five entries, indexed by category 0 to 4; callers map out-of-range
     * palettes to 0 before indexing.
     */
    static final int[] paletteA = { 3692177, 8794430, 7689500, 2973241, 9253345 };
    static final int[] paletteB = { 3957247, 10892089, 14925343, 3397177, 10050038 };
    static final int[] paletteC = { 6210303, 16729689, 16765505, 9699169, 6098851 };
    static final int[] paletteD = { 435199, 14241374, 11824433, 1292120, 10050038 };
    static final int[] paletteE = { 418553, 12331838, 8668439, 166461, 6098851 };
    static final int[] paletteF = { 7328255, 15967151, 15969657, 6091920, 13280255 };
    /**
     * State shared between setGradientArea and the fill loops. Channels are held as 8.8 fixed
     * point, so fractional per-band steps accumulate without rounding drift.
     */
    static int gradRed;
    static int gradGreen;
    static int gradBlue;
    static int gradRedTo;
    static int gradGreenTo;
    static int gradBlueTo;
    static int gradStep;
    static int gradLeft;
    static int gradRight;
    static int gradTop;
    static int gradBottom;
    static int gradStepCount;
    static int gradRedStep;
    static int gradGreenStep;
    static int gradBlueStep;
    public static int countdownTime;
    public static int resultTime;
    public static boolean resultShowing;
    public static int countdownStage;
    public static int choiceIndex;
    public static int quizQuestion;
    public static int textPage;
    public static byte[] levelData;
    static boolean panelReset;
    /**
     * Title strip colors, chosen by the index passed to drawTitleStrip.
     */
    static final int[] titleColors = { 116472, 16076146, 13468247, 4381027, 12023807, 9347757, 2191615, 12059695, 8144434, 2586946, 8072641, 7765136 };
    static boolean quizCorrect;
    /**
     * Queue of up to 10 animations for animSprite, filled by addAnimation and played in order by
     * drawAnimation. A repeat count of 0 keeps that entry looping forever.
     */
    static int[] animIds;
    static int[] animRepeats;
    static int animIndex;
    static int animRepeat;
    static int animCount;
    static BitmapFont animSprite;
    static int animX;
    static int animY;
    static int animTargetX;
    static int animTargetY;
    static boolean dialogVisible = true;
    static String dialogTitle;
    static String dialogText;
    /**
     * Remaining distance to the animation target; updateAnimation halves it every frame.
     */
    static int animDistX;
    static int animDistY;
    /**
     * Opening inset of the dialog box; drawDialog halves it each frame until it reaches 1.
     */
    static int dialogOpen;
    static int dialogTop;
    static int dialogBottom;
    static BitmapFont titleFont;
    static int titlePalette;
    static BitmapFont textFont;
    static int textPalette;
    static String[] dialogPages;
    static int dialogPageCount;
    static int dialogPageIndex;
    static boolean menuConfirmed;
    static boolean menuPressed;
    static int menuConfirmDelay;
    static int demoQuestions;
    static int demoCorrect;
    static int hourOfDay;
    static String statusText = "";
    static int minute;
    static String daysText;
    static String lockedText;
    static String playTimeText;
    static String answeredText;
    static String correctText;
    static String answerTimeText;
    static String favoriteCategoryText;
    static String favoriteTestText;
    static int playTime;
    static int totalAnswered;
    static int sessionAnswered;
    static int totalCorrect;
    static int sessionCorrect;
    static int totalAnswerTime;
    static int sessionAnswerTime;
    static int favoriteCategory;
    static int favoriteTest;
    static int favoriteTestCount;
    static int favoriteCategoryCount;
    static int[] testPlays = new int[15];
    static int[] categoryPlays = new int[5];
    static int meterFrame;
    static int meterTick;
    static int meterLoops = 2;
    static boolean altFont;
    static boolean keepPage = false;
    public static boolean menuMusicStarted;
    static boolean quizAnswer;
    static String nameText = "";
    static String nameEdit = "";
    /**
     * Digit key of the letter being previewed, or -1 when none. charIndex picks its letter in
     * keyChars, and commitDelay counts the frames left until it is committed.
     */
    static int lastKey;
    static int charIndex;
    static int commitDelay;
    // letters cycled by the phone keys 0-9
    static char[][] keyChars = { { ' ' }, { '.', ',', '-' }, { 'a', 'b', 'c' }, { 'd', 'e', 'f' }, { 'g', 'h', 'i' },
            { 'j', 'k', 'l' }, { 'm', 'n', 'o' }, { 'p', 'q', 'r', 's' }, { 't', 'u', 'v' }, { 'w', 'x', 'y', 'z' } };
    public static ScaledGraphics gfx;
    /**
     * Bit 1 marks the run loop as started, so a second thread running run() only drains loading.
     * Bit 2 is set while the canvas is hidden and stops painting.
     */
    public static int runFlags;
    public static long lastTime;
    public static long currentTime;
    /**
     * Milliseconds since the previous loop pass. run clamps it, so a single stall cannot advance
     * timers by more than 300 ms.
     */
    public static long frameTime;
    public static int frameCount;
    /**
     * Ring queue of screen states in states[32]: stateHead is the running entry and stateTail the
     * next free slot, both wrapped with & 0x1f or % 32.
     */
    public static int stateHead;
    public static int stateTail;
    public static int stateCount;
    public static boolean stateExit;
    public static boolean stateEnter;
    public static int[] states;
    public static boolean statePushed;
    public static boolean stateDrop;
    public static int stateExtra;
    public static int quizStep;
    public static boolean quizAnswered;
    /**
     * Bits gathered by keyPressed since the last paint. renderFrame copies them into keys and
     * clears them, so keys holds only the presses of the current frame.
     */
    public static int keysPressed;
    public static int keysReleased;
    public static int keyHeld;
    public static int keyHoldTime;
    public static int keys;
    /**
     * Set to the held key's bits once it has been down for more than 4 frames, which gives
     * auto-repeat.
     */
    public static int keysRepeat;
    /**
     * Frames left during which drawPressKey stays hidden.
     */
    public static int promptDelay;
    public static int stateCounter;
    public static int gamePhase;
    public static int nextScreen;
    public static int gameMode;
    public static boolean specialTest;
    public static int category;
    public static int testIndex;
    public static int difficulty;
    public static int specialMode;
    public static boolean demoMode;
    public static int tutorialStep;
    public static int[] categoryPoints = new int[5];
    public static int correctCount;
    public static int wrongCount;
    public static int points;
    public static int grade;
    public static int bgColorTop;
    public static int bgColorBottom;
    public static boolean introEnabled = true;
    public static int unlockId;
    public static int[] unlockedIds = new int[5];
    public static int unlockedCount;
    private static Player player;
    static Object[] soundData;
    /**
     * Sound id of the current player, or -1 after releaseSounds.
     */
    private static int currentSound = -1;
    /**
     * Time of the last sound start; playSound drops new sounds within 500 ms of it.
     */
    private static long lastSoundTime = 0L;
    public static Random random = new Random();
    public static InputStream resourceStream;
    public static int currentPack;
    /**
     * Read position copyResource subtracts from a resource offset; closeStream rewinds it to 0.
     */
    public static int streamPosition;
    static int blinkCounter = 0;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = true;
    /**
     * Raw bytes of each resource pack, indexed by the group number spriteGroupOf returns; filled
     * once by loadPacks.
     */
    public static byte[][] packs;
    /**
     * The pack that ResourceReader's readBytes, readShorts and readInts slice from.
     */
    public static byte[] packData;

    /**
     * Maps a resource id to the pack that holds it. Ids come in runs that follow spriteNameOf, and
     * this numbering must match the order in which loadPacks assigns pack slots: each new name
     * there takes the next slot, so group n is the n-th distinct name. Ids past 75 return -1.
     */
    public static final int spriteGroupOf(int id) {
        switch (id) {
        case 0:
            return 0;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
            return 1;
        case 19:
            return 2;
        case 20:
        case 21:
        case 22:
            return 3;
        case 23:
        case 24:
            return 4;
        case 25:
            return 5;
        case 26:
        case 27:
        case 28:
            return 6;
        case 29:
        case 30:
            return 7;
        case 31:
        case 32:
        case 33:
            return 8;
        case 34:
            return 9;
        case 35:
        case 36:
            return 10;
        case 37:
        case 38:
        case 39:
            return 11;
        case 40:
            return 12;
        case 41:
            return 13;
        case 42:
            return 14;
        case 43:
        case 44:
            return 15;
        case 45:
        case 46:
            return 16;
        case 47:
        case 48:
            return 17;
        case 49:
            return 18;
        case 50:
            return 19;
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case 68:
        case 69:
        case 70:
        case 71:
        case 72:
        case 73:
        case 74:
        case 75:
            return 20;
        default:
            return -1;
        }
    }

    /**
     * Returns the file name of the pack holding an id. The empty string returned past the last id
     * is what ends the loop in loadPacks.
     */
    public static final String spriteNameOf(int id) {
        switch (id) {
        case 0:
            return "SPRITES_GAMELOFT";
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
            return "SPRITES_COMMON";
        case 19:
            return "SPRITES_BG";
        case 20:
        case 21:
        case 22:
            return "SPRITES_MENU";
        case 23:
        case 24:
            return "SPRITES_COUNTDOWN";
        case 25:
            return "SPRITES_COMBINE";
        case 26:
        case 27:
        case 28:
            return "SPRITES_BUBBLES";
        case 29:
        case 30:
            return "SPRITES_SAILORFROG";
        case 31:
        case 32:
        case 33:
            return "SPRITES_CONSTELLATIONS";
        case 34:
            return "SPRITES_ILLUMINATE";
        case 35:
        case 36:
            return "SPRITES_PITSTOP";
        case 37:
        case 38:
        case 39:
            return "SPRITES_FRACTIONS";
        case 40:
            return "SPRITES_YESORNO";
        case 41:
            return "SPRITES_DOMINO";
        case 42:
            return "STRINGS";
        case 43:
        case 44:
            return "SPRITES_INTRO";
        case 45:
        case 46:
            return "SPRITES_GRADE";
        case 47:
        case 48:
            return "SPRITES_STRESS";
        case 49:
            return "SPRITES_NUMBERS";
        case 50:
            return "SPRITES_ESCAPE";
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
        case 58:
        case 59:
        case 60:
        case 61:
        case 62:
        case 63:
        case 64:
        case 65:
        case 66:
        case 67:
        case 68:
        case 69:
        case 70:
        case 71:
        case 72:
        case 73:
        case 74:
        case 75:
            return "COMMON_GAMESOUNDS";
        default:
            return "";
        }
    }

    /**
     * Byte length of a resource inside its pack; copyResource copies exactly this many bytes.
     */
    public static final int spriteSizeOf(int id) {
        switch (id) {
        case 0:
            return 9290;
        case 1:
            return 4439;
        case 2:
            return 4297;
        case 3:
            return 6257;
        case 4:
            return 412;
        case 5:
            return 4769;
        case 6:
            return 1773;
        case 7:
            return 7139;
        case 8:
            return 3557;
        case 9:
            return 5641;
        case 10:
            return 967;
        case 11:
            return 145;
        case 12:
            return 588;
        case 13:
            return 8722;
        case 14:
            return 310;
        case 15:
            return 502;
        case 16:
            return 759;
        case 17:
            return 990;
        case 18:
            return 936;
        case 19:
            return 378;
        case 20:
            return 7849;
        case 21:
            return 407;
        case 22:
            return 9134;
        case 23:
            return 873;
        case 24:
            return 1154;
        case 25:
            return 1769;
        case 26:
            return 4521;
        case 27:
            return 1266;
        case 28:
            return 1108;
        case 29:
            return 3004;
        case 30:
            return 736;
        case 31:
            return 2749;
        case 32:
            return 146;
        case 33:
            return 347;
        case 34:
            return 1958;
        case 35:
            return 557;
        case 36:
            return 18180;
        case 37:
            return 3269;
        case 38:
            return 1242;
        case 39:
            return 1149;
        case 40:
            return 2655;
        case 41:
            return 7816;
        case 42:
            return 28679;
        case 43:
            return 37144;
        case 44:
            return 15501;
        case 45:
            return 1339;
        case 46:
            return 1446;
        case 47:
            return 3087;
        case 48:
            return 840;
        case 49:
            return 10135;
        case 50:
            return 2195;
        case 51:
            return 777;
        case 52:
            return 537;
        case 53:
            return 277;
        case 54:
            return 1284;
        case 55:
            return 4844;
        case 56:
            return 1912;
        case 57:
            return 2420;
        case 58:
            return 4044;
        case 59:
            return 4672;
        case 60:
            return 2532;
        case 61:
            return 227;
        case 62:
            return 272;
        case 63:
            return 339;
        case 64:
            return 4844;
        case 65:
            return 4844;
        case 66:
            return 4844;
        case 67:
            return 444;
        case 68:
            return 2700;
        case 69:
            return 204;
        case 70:
            return 193;
        case 71:
            return 173;
        case 72:
            return 245;
        case 73:
            return 636;
        case 74:
            return 4044;
        case 75:
            return 1257;
        default:
            return -1;
        }
    }

    /**
     * Start of a resource within its pack. Within each group, offsets are running sums of the
     * sizes before them: id 2 starts at 4439, the size of id 1, and id 3 at 4439 + 4297 = 8736.
     * Changing a size means shifting every later offset in that group.
     */
    public static final int spriteOffsetOf(int id) {
        switch (id) {
        case 0:
            return 0;
        case 1:
            return 0;
        case 2:
            return 4439;
        case 3:
            return 8736;
        case 4:
            return 14993;
        case 5:
            return 15405;
        case 6:
            return 20174;
        case 7:
            return 21947;
        case 8:
            return 29086;
        case 9:
            return 32643;
        case 10:
            return 38284;
        case 11:
            return 39251;
        case 12:
            return 39396;
        case 13:
            return 39984;
        case 14:
            return 48706;
        case 15:
            return 49016;
        case 16:
            return 49518;
        case 17:
            return 50277;
        case 18:
            return 51267;
        case 19:
            return 0;
        case 20:
            return 0;
        case 21:
            return 7849;
        case 22:
            return 8256;
        case 23:
            return 0;
        case 24:
            return 873;
        case 25:
            return 0;
        case 26:
            return 0;
        case 27:
            return 4521;
        case 28:
            return 5787;
        case 29:
            return 0;
        case 30:
            return 3004;
        case 31:
            return 0;
        case 32:
            return 2749;
        case 33:
            return 2895;
        case 34:
            return 0;
        case 35:
            return 0;
        case 36:
            return 557;
        case 37:
            return 0;
        case 38:
            return 3269;
        case 39:
            return 4511;
        case 40:
            return 0;
        case 41:
            return 0;
        case 42:
            return 0;
        case 43:
            return 0;
        case 44:
            return 37144;
        case 45:
            return 0;
        case 46:
            return 1339;
        case 47:
            return 0;
        case 48:
            return 3087;
        case 49:
            return 0;
        case 50:
            return 0;
        case 51:
            return 0;
        case 52:
            return 777;
        case 53:
            return 1314;
        case 54:
            return 1591;
        case 55:
            return 2875;
        case 56:
            return 7719;
        case 57:
            return 9631;
        case 58:
            return 12051;
        case 59:
            return 16095;
        case 60:
            return 20767;
        case 61:
            return 23299;
        case 62:
            return 23526;
        case 63:
            return 23798;
        case 64:
            return 24137;
        case 65:
            return 28981;
        case 66:
            return 33825;
        case 67:
            return 38669;
        case 68:
            return 39113;
        case 69:
            return 41813;
        case 70:
            return 42017;
        case 71:
            return 42210;
        case 72:
            return 42383;
        case 73:
            return 42628;
        case 74:
            return 43264;
        case 75:
            return 47308;
        default:
            return -1;
        }
    }

    /**
     * Gradient across the full 176-pixel screen width.
     */
    static final void setGradient(int colorFrom, int colorTo, int top, int bottom, int step) {
        setGradientArea(colorFrom, colorTo, 0, 176, top, bottom, step);
    }

    /**
     * Prepares the shared gradient state for runGradientFill and drawGradientBar; each step is
     * stored as from minus to and is subtracted once per band. Example: from 0x000000 to 0xFF0000
     * over 0..208 with step 6 gives 34 bands and gradRedStep = (0 - 0xFF00)/34 = -1920, so red
     * rises by 7.5 per band in 8-bit terms. The span must be at least one step.
     */
    static final void setGradientArea(int colorFrom, int colorTo, int left, int right, int top, int bottom, int step) {
        // Equal top and bottom leave the previous gradient state in place.
        if (top != bottom) {
            // colour components kept in 8.8 fixed point
            gradRed = (colorFrom & 0xff0000) >> 8;
            gradGreen = colorFrom & 0xff00;
            gradBlue = (colorFrom & 0xff) << 8;
            gradRedTo = (colorTo & 0xff0000) >> 8;
            gradGreenTo = colorTo & 0xff00;
            gradBlueTo = (colorTo & 0xff) << 8;
            // A zero step is treated as one-pixel bands.
            gradStep = step == 0 ? 1 : step;
            gradLeft = left;
            gradRight = right;
            gradTop = top;
            gradBottom = bottom;
            gradStepCount = (gradBottom - gradTop) / gradStep;
            gradRedStep = (gradRed - gradRedTo) / gradStepCount;
            gradGreenStep = (gradGreen - gradGreenTo) / gradStepCount;
            gradBlueStep = (gradBlue - gradBlueTo) / gradStepCount;
        }
    }

    /**
     * Fills bands of gradStep rows from gradTop downward using the state prepared by
     * setGradientArea. When the span is not a multiple of the step, the last band runs below
     * gradBottom.
     */
    static final void runGradientFill() {
        int red = gradRed;
        int green = gradGreen;
        int blue = gradBlue;
        int y = gradTop;
        while (y < gradBottom) {
            // Shifting right by 8 drops the fraction and leaves the 0-255 channel value.
            gfx.setRgbColor(red >> 8, green >> 8, blue >> 8);
            gfx.fillRect(gradLeft, y, gradRight - gradLeft, gradStep);
            y += gradStep;
            red -= gradRedStep;
            green -= gradGreenStep;
            blue -= gradBlueStep;
        }
    }

    /**
     * Draws a framed bar between top and bottom, with a two-row edge above and below, using the
     * three-color palette column. Palettes below 0, and the values 5 and 6, fall back to 0 because
     * the palette arrays hold five entries.
     */
    static final void drawBarFrame(int palette, int top, int bottom) {
        if (palette < 0 || palette == 5 || palette == 6) {
            palette = 0;
        }
        drawSegmentedBar(16777215, 2, paletteA[palette], paletteB[palette], paletteC[palette], top, bottom, 1);
    }

    static final void drawBarOutline(int palette, int top, int bottom) {
        if (palette < 0 || palette == 5 || palette == 6) {
            palette = 0;
        }
        // The middle color is the per-channel floor average of B and C. xor keeps the differing
        // bits, the mask clears each channel's low bit so the shift cannot carry into the
        // neighbour, and adding a & b restores the shared bits. Channels 0x10 and 0x30 give 0x20.
        drawSegmentedBar(16777215, 0, paletteB[palette],
                (int) ((((paletteB[palette] ^ paletteC[palette]) & 0xfffefefeL) >> 1) + (paletteB[palette] & paletteC[palette])),
                paletteC[palette], top, bottom, 2);
        // Colored lines outside the bar, then black lines at top-1 and at bottom, frame the
        // gradient.
        gfx.setColor(paletteB[palette]);
        gfx.drawLine(0, top - 2, 176, top - 2);
        gfx.setColor(paletteC[palette]);
        gfx.drawLine(0, bottom + 1, 176, bottom + 1);
        gfx.setColor(0);
        gfx.drawLine(0, top - 1, 176, top - 1);
        gfx.drawLine(0, bottom, 176, bottom);
    }

    /**
     * The same bar as drawBarOutline, but with the darker D and E palettes and white lines instead
     * of colored and black ones.
     */
    static final void drawDarkBarOutline(int palette, int top, int bottom) {
        if (palette < 0 || palette == 5 || palette == 6) {
            palette = 0;
        }
        drawSegmentedBar(16777215, 0, paletteD[palette],
                (int) ((((paletteD[palette] ^ paletteE[palette]) & 0xfffefefeL) >> 1) + (paletteD[palette] & paletteE[palette])),
                paletteE[palette], top, bottom, 2);
        gfx.setColor(16777215);
        gfx.drawLine(0, top - 2, 176, top - 2);
        gfx.drawLine(0, bottom + 1, 176, bottom + 1);
        gfx.drawLine(0, top - 1, 176, top - 1);
        gfx.drawLine(0, bottom, 176, bottom);
    }

    /**
     * Draws an edge strip above top, a two-part gradient from colorTop through colorMiddle at the
     * midpoint to colorBottom, and an edge strip starting at bottom. When the bar is too thin for
     * top < middle < bottom, the gradients are skipped; this also covers the inverted bounds
     * drawDialog passes while the box is opening.
     */
    static final void drawSegmentedBar(int edgeColor, int edgeHeight, int colorTop, int colorMiddle, int colorBottom,
            int top, int bottom, int step) {
        int middle = top + (bottom - top >> 1);
        gfx.setColor(edgeColor);
        gfx.fillRect(0, top - edgeHeight, 176, edgeHeight);
        if (top < middle && middle < bottom) {
            setGradient(colorTop, colorMiddle, top, middle, step);
            runGradientFill();
            setGradient(colorMiddle, colorBottom, middle, bottom, step);
            runGradientFill();
        }
        gfx.setColor(edgeColor);
        gfx.fillRect(0, bottom, 176, edgeHeight);
    }

    /**
     * Like runGradientFill, but prepares the shared state itself and draws on an explicit target
     * instead of gfx.
     */
    static final void drawGradientBar(ScaledGraphics target, int colorFrom, int colorTo, int top, int bottom, int step) {
        setGradient(colorFrom, colorTo, top, bottom, step);
        int red = gradRed;
        int green = gradGreen;
        int blue = gradBlue;
        int y = gradTop;
        while (y < gradBottom) {
            target.setRgbColor(red >> 8, green >> 8, blue >> 8);
            target.fillRect(gradLeft, y, gradRight - gradLeft, gradStep);
            y += gradStep;
            red -= gradRedStep;
            green -= gradGreenStep;
            blue -= gradBlueStep;
        }
    }

    /**
     * Releases everything loadStepDone produced for the game and the sounds, zeroes every count
     * and sets loadStep back to 0. commonSprites and menuSprites keep their objects; only their
     * counts are reset. The caller must fill the counts and id arrays again before stepping, and
     * reloadPending makes drawLoadProgress show the loading screen in the meantime.
     */
    public static final void clearLoadingState() {
        for (int index = 0; gameSprites != null && index < gameSprites.length; index++) {
            if (gameSprites[index] != null) {
                gameSprites[index].pixelBuffer = null;
            }
        }
        gameSprites = null;
        gameSpriteInfo = null;
        gameData = null;
        gameDataIds = null;
        clearStringTables();
        stopSound();
        releaseSounds();
        soundCount = 0;
        sounds = null;
        sampleSizes = null;
        BitmapFont.collectGarbage();
        loadStep = 0;
        commonSpriteCount = 0;
        menuSpriteCount = 0;
        gameSpriteCount = 0;
        commonDataCount = 0;
        gameDataCount = 0;
        reloadPending = true;
    }

    public static final void clearStringTables() {
        dateDigits = null;
        timeTable = null;
        labels = null;
    }

    /**
     * Loads one resource per call and returns true once loadStep reaches loadTotal. Steps run
     * through common sprites, menu sprites, game sprites, common data, game data and sounds, in
     * that order. With counts 12, 3, 2, 2, 4 and 5, step 16 is game sprite slot 1 and step 21 is
     * game data slot 2. A negative loadStep skips the work but still counts up.
     */
    public static final boolean loadStepDone() {
        if (loadStep >= 0) {
            if (loadStep == 0) {
                // The total is fixed on the first step, so counts changed afterwards are ignored
                // until clearLoadingState resets loadStep.
                loadTotal = commonSpriteCount + menuSpriteCount + gameSpriteCount + commonDataCount + gameDataCount + soundCount;
                if (commonSpriteCount > 0) {
                    try {
                        // levels.dat is read whenever common sprites are part of the set; a read
                        // failure only prints and leaves levelData unchanged.
                        levelData = ResourceReader.readResource("/levels.dat");
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    commonSprites = new BitmapFont[commonSpriteCount];
                }
                if (menuSpriteCount > 0) {
                    menuSprites = new BitmapFont[menuSpriteCount];
                }
                if (gameSpriteCount > 0) {
                    gameSprites = new BitmapFont[gameSpriteCount];
                }
                if (commonDataCount > 0) {
                    commonData = new Object[commonDataCount];
                }
                if (gameDataCount > 0) {
                    gameData = new Object[gameDataCount];
                }
                if (soundCount > 0) {
                    sounds = new Object[soundCount];
                }
            }
            // Passed to copyResource so that the last resource closes the shared stream.
            boolean lastStep = loadStep == loadTotal - 1;
            if (loadStep < commonSpriteCount + menuSpriteCount + gameSpriteCount) {
                int slot;
                int[] info;
                BitmapFont[] sprites;
                if (loadStep < commonSpriteCount) {
                    slot = loadStep;
                    info = commonSpriteInfo;
                    sprites = commonSprites;
                }
                else if (loadStep < commonSpriteCount + menuSpriteCount) {
                    slot = loadStep - commonSpriteCount;
                    info = menuSpriteInfo;
                    sprites = menuSprites;
                }
                else {
                    slot = loadStep - commonSpriteCount - menuSpriteCount;
                    info = gameSpriteInfo;
                    sprites = gameSprites;
                }
                int resource;
                // A slot that already holds a font, or has a negative id, is left as is, so a
                // reload skips resources still in memory.
                if ((resource = info[slot << 1]) >= 0 && sprites[slot] == null) {
                    sprites[slot] = new BitmapFont(copyResource(resource, lastStep), 0);
                    // These post-load tweaks reach into fixed commonSprites slots, which must
                    // already be filled at that point in the step order.
                    if (resource == 13) {
                        setAnimSprite(commonSprites[11]);
                    }
                    if (resource == 5) {
                        commonSprites[1].lineSpacing = 4;
                    }
                    if (resource == 7) {
                        commonSprites[5].lineSpacing = 6;
                    }
                    if (resource == 9) {
                        commonSprites[3].lineSpacing = 7;
                    }
                    if (resource == 9) {
                        sprites[slot].hasAlpha = true;
                    }
                    // Resources 3 to 9 get configureImages with true; all others get false.
                    if (resource != 3 && resource != 4 && resource != 5 && resource != 6 && resource != 7 && resource != 8 && resource != 9) {
                        sprites[slot].configureImages(info[(slot << 1) + 1], false);
                    }
                    else {
                        sprites[slot].configureImages(info[(slot << 1) + 1], true);
                    }
                }
                // BitmapFont.clear runs once, after the last sprite step.
                if (loadStep == commonSpriteCount + menuSpriteCount + gameSpriteCount - 1) {
                    BitmapFont.clear();
                }
            }
            else if (loadStep < loadTotal) {
                int dataIndex;
                int slot;
                int[] ids;
                Object[] data;
                if ((dataIndex = loadStep - commonSpriteCount - menuSpriteCount - gameSpriteCount) < commonDataCount) {
                    slot = dataIndex;
                    ids = commonDataIds;
                    data = commonData;
                }
                else if (dataIndex < commonDataCount + gameDataCount) {
                    slot = dataIndex - commonDataCount;
                    ids = gameDataIds;
                    data = gameData;
                }
                else {
                    slot = dataIndex - commonDataCount - gameDataCount;
                    ids = soundIds;
                    data = sounds;
                }
                int resource = ids[slot];
                // Common data slot 0 becomes the string table and slot 1 the stat table; every
                // other slot keeps its raw decoded bytes.
                if (dataIndex < commonDataCount && slot == 0) {
                    stringData = copyResource(resource, lastStep);
                }
                else if (dataIndex < commonDataCount && slot == 1) {
                    byte[] bytes = copyResource(resource, lastStep);
                    int length = bytes.length;
                    statTable = new int[length >> 1];
                    for (int offset = 0; offset < length; offset += 2) {
                        // Bytes pair up big-endian: 0x01 followed by 0x2C gives 300.
                        statTable[offset >> 1] = ((bytes[offset] & 0xff) << 8) + (bytes[offset + 1] & 0xff);
                    }
                }
                else {
                    data[slot] = copyResource(resource, lastStep);
                }
            }
        }
        // The count advances even when the step loaded nothing.
        loadStep++;
        if (loadStep >= loadTotal) {
            // Moves the loaded sound array over to the player side once everything is in.
            takeSounds();
            return true;
        }
        return false;
    }

    /**
     * Paints the loading screen for a 0-100 percent value. The progress bar is a frame of
     * commonSprites[0], chosen as 16 + percent*14/100 and drawn over frame 0: 0% draws frame 16,
     * 50% frame 23 and 100% frame 30.
     */
    public static final void drawLoadingScreen(ScaledGraphics target, int percent) {
        target.setClip(0, 0, 176, 208);
        target.setColor(0);
        target.fillRect(0, 0, 176, 208);
        drawBarOutline(category, 91, 139);
        if (commonSprites != null) {
            if (commonSprites[0] != null) {
                commonSprites[0].drawComposite(target, 0, 88, 104, 0, 0, 0);
                commonSprites[0].drawComposite(target, 16 + percent * 14 / 100, 88, 104, 0, 0, 0);
            }
            if (commonSprites[1] != null) {
                commonSprites[1].setPalette(6);
                commonSprites[1].drawAlignedString(target, percent + "%", 88, 104, Graphics.TOP | Graphics.HCENTER);
            }
            // String 207 is drawn only after the string table has been decoded.
            if (commonSprites[1] != null && stringData != null && stringAt(stringData, 207) != null) {
                commonSprites[1].setPalette(6);
                commonSprites[1].drawAlignedString(target, stringAt(stringData, 207), 88, 135, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Before loadTotal is known, the denominator is loadStep + 4, so early steps show a small
     * rising value. The result is capped at 100.
     */
    public static final void drawLoadProgress(ScaledGraphics target) {
        if (reloadPending) {
            int total;
            if ((total = loadTotal) <= 0) {
                total = loadStep + 4;
            }
            int percent = loadStep * 100 / total;
            drawLoadingScreen(target, percent > 100 ? 100 : percent);
        }
    }

    /**
     * Paints the page background gradient, then the title bar and its text. The title x depends on
     * the running state and on the state queued after it, shifting right for test states 15..29,
     * 40 and 10.
     */
    public static final void drawTitledPage(ScaledGraphics target, String title) {
        drawGradientBar(target, bgColorTop, bgColorBottom, 0, 208, 6);
        if (states[stateHead] != 8) {
            drawTitleStrip(category, true);
            if (states[stateHead] != 13 && states[stateHead] != 14 && states[stateHead] != 140 && !demoMode) {
                menuSprites[0].drawComposite(target, 7, 2, 3, 0, 0, 0);
            }
        }
        int x = 81;
        // (stateHead + 1) % 32 is the state queued next, not the previous one.
        if ((states[stateHead] == 141 || states[stateHead] == 140 || states[stateHead] < 15) && states[(stateHead + 1) % 32] != 40) {
            x = 88;
        }
        int state;
        if ((state = states[stateHead]) != 8) {
            commonSprites[1].setPalette(6);
            if (state >= 15 && state <= 29 || state == 40 || state == 10) {
                x += 8;
            }
            commonSprites[1].drawAlignedString(target, title, x, 7, Graphics.HCENTER);
        }
    }

    /**
     * On frames where frameCount & blinkMask is non-zero, draws the frame shifted by the offset,
     * which gives a jitter. While a result is showing, the sprite stays still.
     */
    public static final void drawFramedSprite(BitmapFont sprite, int frame, int x, int y, int offsetX, int offsetY, int blinkMask) {
        if ((frameCount & blinkMask) != 0 && !resultShowing) {
            sprite.drawComposite(gfx, frame, x + offsetX, y + offsetY, 0, 0, 0);
            return;
        }
        sprite.drawComposite(gfx, frame, x, y, 0, 0, 0);
    }

    /**
     * Draws the right or wrong panel after an answer; registerAnswer sets panelReset so the panel
     * animation restarts once per answer. On a right answer, a white box lists the speed rating
     * line and, on every fifth streak, a streak line; its height is 10 per line plus 5.
     */
    public static final void drawPanel(boolean correct) {
        int frame = correct ? 1 : 0;
        if (panelReset) {
            commonSprites[9].setAnimation(frame, false);
            panelReset = false;
        }
        gfx.setClip(0, 0, 176, 208);
        int y = 104;
        if (correct) {
            commonSprites[9].drawAnimatedFrame(gfx, 88, 89, 0, 0, 0);
            int rating = speedRating;
            int count;
            // milestone is true at streaks 5, 10, 15 and so on.
            boolean milestone = (count = streak) > 0 && count % 5 == 0;
            int lines = 0;
            if (rating != 0) {
                lines++;
            }
            if (milestone) {
                lines++;
            }
            if (lines > 0) {
                gfx.setColor(16777215);
                y++;
                gfx.fillRect(35, 101, 106, lines * 10 + 5);
                gfx.setColor(0);
                gfx.drawRect(35, 101, 105, lines * 10 + 5);
                commonSprites[1].setPalette(6);
                y++;
                if (rating == -1) {
                    commonSprites[1].drawAlignedString(gfx, stringAt(stringData, 156), 88, 106, Graphics.TOP | Graphics.HCENTER);
                    y += 10;
                }
                else if (rating == 1) {
                    commonSprites[1].drawAlignedString(gfx, stringAt(stringData, 155), 88, 106, Graphics.TOP | Graphics.HCENTER);
                    y += 10;
                }
                if (milestone) {
                    commonSprites[1].drawAlignedString(gfx, count + " " + stringAt(stringData, 157), 88, y, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        else {
            commonSprites[9].drawAnimatedFrame(gfx, 88, 89, 0, 0, 0);
        }
        // In demo mode, the test ends when the panel animation finishes after the last demo
        // question.
        if (commonSprites[9].isSequenceDone() && demoMode && demoQuestions == 0) {
            finishTest();
            nextState();
        }
    }

    /**
     * Centres a box twice the width of string 90 and six lines tall, draws the text inside it, and
     * hides both softkey icons.
     */
    public static final void drawTimeUpPanel() {
        gfx.setClip(0, 0, 176, 208);
        commonSprites[3].setPalette(4);
        commonSprites[3].measureText(stringAt(stringData, 90));
        int width = BitmapFont.textWidth << 1;
        int height = BitmapFont.textHeight * 6;
        Screens.drawShadedBox(gfx, paletteA[category], 88 - BitmapFont.textWidth, 104 - height / 2, width, height, 50);
        gfx.setColor(0);
        gfx.drawRect(88 - BitmapFont.textWidth, 104 - height / 2, width - 1, height - 1);
        commonSprites[3].drawTextBlock(gfx, stringAt(stringData, 90), 88, 104, 158, 104, -1, true);
        setSoftkeys(-5, -5);
    }

    public static final void drawBoard(int x, int y, int width, int height, boolean showXAxis, boolean showYAxis,
            int columns, int rows, int arrowLength, int unused, boolean showGrid, int firstXLabel, int yLabelMode,
            String xTitle, String yTitle) {
        axisRight = x + width + arrowLength;
        if (currentState() == 8) {
            axisTop = y - 95 + 10;
        }
        else {
            axisTop = y - 95;
        }
        if (showGrid) {
            gfx.setColor(-1);
            gfx.fillRect(x, y - height - 2, width + 3, height + 2);
            gfx.setColor(11331071);
            for (int column = 0; column <= columns; column++) {
                gfx.drawLine(x + 1 + width / columns * column, y - 1, x + 1 + width / columns * column, y - height - 1);
            }
            for (int row = 0; row <= rows; row++) {
                gfx.setColor(11331071);
                gfx.drawLine(x + 1, y - 1 - height / rows * row, x + width, y - 1 - height / rows * row);
                gfx.setColor(0);
                for (int column = 0; column <= columns; column++) {
                    gfx.drawLine(x + 1 + width / columns * column, y - 1 - height / rows * row, x + 1 + width / columns * column, y - 1 - height / rows * row);
                }
            }
        }
        gfx.setColor(0);
        gfx.drawLine(x - 1, y + 1, x - 1, axisTop);
        gfx.drawLine(x - 1, y + 1, axisRight, y + 1);
        // Short vertical strokes of growing length form the arrowheads at the ends of the axes.
        gfx.drawLine(axisRight - 1, y, axisRight - 1, y + 2);
        gfx.drawLine(axisRight - 2, y - 1, axisRight - 2, y + 3);
        gfx.drawLine(x - 2, axisTop + 1, x, axisTop + 1);
        gfx.drawLine(x - 3, axisTop + 2, x + 1, axisTop + 2);
        gfx.setColor(9348032);
        if (showXAxis) {
            commonSprites[1].setPalette(6);
            for (int column = 0; column <= columns; column++) {
                gfx.fillRect(x + 1 + column * (width / columns), y + 3, 1, 2);
                if (firstXLabel >= 0) {
                    commonSprites[1].drawAlignedNumber(gfx, firstXLabel + column, x + 1 + column * (width / columns), y + 6, Graphics.TOP | Graphics.HCENTER);
                }
            }
            commonSprites[1].drawAlignedString(gfx, xTitle, axisRight + 1, y + 1, Graphics.VCENTER | Graphics.LEFT);
        }
        if (showYAxis) {
            commonSprites[1].setPalette(6);
            int rowHeight = height / rows;
            for (int row = 0; row <= rows; row++) {
                gfx.fillRect(x - 4, y - 1 - row * rowHeight, 2, 1);
                if (row > 0) {
                    // yLabelMode 1 draws frame 8-row of gameSprites[0] beside each row; mode 2
                    // labels the rows 20, 40, 60 and so on; other values draw only ticks.
                    if (yLabelMode == 1) {
                        gameSprites[0].drawComposite(gfx, 8 - row, x - 4 - 1 - 5, y - 1 - row * rowHeight, 0, 0, 0);
                    }
                    else if (yLabelMode == 2) {
                        commonSprites[1].drawAlignedNumber(gfx, 20 + (row - 1) * 20, x - 4 - 1, y - row * rowHeight, Graphics.VCENTER | Graphics.RIGHT);
                    }
                }
            }
            commonSprites[1].measureText(yTitle);
            int titleX;
            // The y title is centred on the axis but never starts left of x = 8.
            if ((titleX = x - BitmapFont.textWidth / 2) < 8) {
                titleX = 8;
            }
            commonSprites[1].drawAlignedString(gfx, yTitle, titleX, axisTop - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Draws the instructions page for the current test and returns true when the text did not fit,
     * so the caller advances the page for the next frame. Special runs (specialTest or specialMode
     * 1) of category 0 test 0 and category 3 test 0 take their text from strings 685 and 683;
     * other tests use 158 + category*3 + testIndex.
     */
    public static final boolean drawInstructions(int page) {
        gfx.setClip(0, 0, 176, 208);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 176, 208);
        gfx.setColor(16750848);
        drawBarOutline(category, 34, 173);
        commonSprites[1].setPalette(6);
        drawPressKey(commonSprites[1], 88, 190, Graphics.HCENTER | Graphics.VCENTER);
        commonSprites[1].drawAlignedString(gfx, stringAt(stringData, 205) + stringAt(stringData, 58 + category), 88, 41, Graphics.TOP | Graphics.HCENTER);
        commonSprites[3].setPalette(4);
        commonSprites[3].drawAlignedString(gfx, stringAt(stringData, category * 3 + testIndex), 88, 65, Graphics.TOP | Graphics.HCENTER);
        if (!specialTest && specialMode != 1 || (category != 0 || testIndex != 0) && (category != 3 || testIndex != 0) && (category != 3 || testIndex != 3)) {
            if (commonSprites[1].drawTextBlock(gfx, stringAt(stringData, 158 + category * 3 + testIndex), 88, 129, 141, 80, page, true) > 0) {
                return true;
            }
            return false;
        }
        int textId = -1;
        if (category == 0 && testIndex == 0) {
            textId = 685;
        }
        if (category == 3 && testIndex == 0) {
            textId = 683;
        }
        if (commonSprites[1].drawTextBlock(gfx, stringAt(stringData, textId), 88, 129, 176, 80, page, true) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws depth nested rectangles growing outwards, then a grey outline with cut corners around
     * them.
     */
    public static final void drawFrame(int x, int y, int width, int height, int depth, int color) {
        gfx.setColor(color);
        for (int layer = 0; layer < depth; layer++) {
            gfx.drawRect(x - layer, y - depth + layer, width + layer * 2, height + (depth - layer * 2));
        }
        gfx.setColor(4473924);
        gfx.drawLine(x - depth, y + height - depth, x - depth, y);
        gfx.drawLine(x - depth, y, x + 1, y - depth - 1);
        gfx.drawLine(x + 1, y - depth - 1, x + width - 1, y - depth - 1);
        gfx.drawLine(x + width - 1, y - depth - 1, x + width + depth, y);
        gfx.drawLine(x + width + depth, y, x + width + depth, y + height - depth);
        gfx.drawLine(x + width + depth, y + height - depth, x + width - 1, y + height + 1);
        gfx.drawLine(x + width - 1, y + height + 1, x + 1, y + height + 1);
        gfx.drawLine(x + 1, y + height + 1, x - depth, y + height - depth);
    }

    /**
     * Full-size menu button. While updateMenu shows a selected button as pressed, it shifts one
     * pixel down and right. Selected buttons blink 10 frames on and 10 off, and any key resets the
     * counter so the highlight shows at once. The palette given is the lit state and 6 + palette
     * the plain one.
     */
    public static final void drawFramedRect(int x, int y, int palette, boolean selected) {
        if (selected && menuPressed) {
            x++;
            y++;
        }
        if ((keys | keysRepeat) != 0) {
            blinkCounter = 0;
        }
        commonSprites[15].setPalette(selected && blinkCounter % 20 < 10 ? palette : 6 + palette);
        commonSprites[15].drawComposite(gfx, 1, x, y, 0, 0, 0);
        drawFrame(x - 80, y, 160, 30, 2, 15658734);
    }

    /**
     * Half-height variant of drawFramedRect using frame 2.
     */
    public static final void drawFramedRectShort(int x, int y, int palette, boolean selected) {
        if (selected && menuPressed) {
            x++;
            y++;
        }
        if ((keys | keysRepeat) != 0) {
            blinkCounter = 0;
        }
        commonSprites[15].setPalette(selected && blinkCounter % 20 < 10 ? palette : 6 + palette);
        commonSprites[15].drawComposite(gfx, 2, x, y, 0, 0, 0);
        drawFrame(x - 80, y, 160, 15, 2, 15658734);
    }

    /**
     * Narrow variant using frame 3 and a 102-pixel frame.
     */
    public static final void drawFramedRectNarrow(int x, int y, int palette, boolean selected) {
        if (selected && menuPressed) {
            x++;
            y++;
        }
        if ((keys | keysRepeat) != 0) {
            blinkCounter = 0;
        }
        commonSprites[15].setPalette(selected && blinkCounter % 20 < 10 ? palette : 6 + palette);
        commonSprites[15].drawComposite(gfx, 3, x, y, 0, 0, 0);
        drawFrame(x - 51, y, 102, 15, 2, 15658734);
    }

    /**
     * Fills the colored title strip between white lines; ScreenFlow.plainColors forces color 0.
     */
    public static final void drawTitleStrip(int colorIndex, boolean unused) {
        if (ScreenFlow.plainColors) {
            colorIndex = 0;
        }
        gfx.setColor(titleColors[colorIndex]);
        gfx.fillRect(0, 2, 176, 15);
        gfx.setColor(16777215);
        gfx.fillRect(0, 0, 176, 2);
        gfx.fillRect(0, 17, 176, 3);
    }

    /**
     * Starts a timer of the given seconds with nothing elapsed.
     */
    public static final void setTimer(int mode, int seconds) {
        timerMode = mode;
        timerSeconds = seconds;
        timerElapsed = 0;
    }

    /**
     * Advances the countdown by one frame and returns true once it has run out. timeMode 0 freezes
     * it, 2 freezes it unless force is set, and 3 advances at half speed unless force is set.
     * Sounds 1 and 0 are requested on every pass with 15 and 5 seconds left; playSound's checks
     * keep them from restarting every frame.
     */
    public static final boolean tickTimer(boolean force) {
        if (timeMode != 0 && (timeMode != 2 || force)) {
            int remaining = timerSeconds - timerElapsed / 1000;
            long delta = frameTime;
            if (timeMode == 3 && !force) {
                delta = frameTime >> 1;
            }
            switch (timerMode) {
            case 1:
                if (remaining <= 5) {
                    playSound(0);
                }
                else if (remaining <= 15) {
                    playSound(1);
                }
                if (!timerPaused) {
                    timerElapsed = (int) (timerElapsed + delta);
                }
                // The test is "exceeds", not "reaches": with 60 seconds, the timer ends on the
                // first frame past 60000 ms.
                if (timerElapsed > timerSeconds * 1000) {
                    playSound(2);
                    if (specialMode == 0) {
                        incrementPlayCount();
                    }
                    return true;
                }
                break;
            default:
                break;
            }
            return false;
        }
        return false;
    }

    /**
     * Draws the remaining seconds as two digits, never below zero. In the last 15 seconds the
     * digits switch palette and vanish whenever bit 0x200 of the elapsed milliseconds is clear,
     * blinking in halves of 512 ms.
     */
    public static final void drawTimer() {
        switch (timerMode) {
        case 0:
            return;
        case 1:
        case 2:
        case 3: {
            int remaining;
            int seconds = (remaining = timerSeconds - timerElapsed / 1000) < 0 ? 0 : remaining;
            boolean hidden = false;
            if (seconds <= 15) {
                commonSprites[6].setPalette(2);
                // Frames where the digits vanish.
                if ((timerElapsed & 0x200) == 0) {
                    hidden = true;
                }
            }
            else {
                commonSprites[6].setPalette(3);
            }
            if (!hidden) {
                commonSprites[6].drawComposite(gfx, seconds / 10, 2, 9, 0, 0, 0);
                commonSprites[6].drawComposite(gfx, seconds % 10, 13, 9, 0, 0, 0);
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Sets the sprite the dialog animations run on. The animation and page arrays are created on
     * first use, then the dialog state is reset.
     */
    public static final void setAnimSprite(BitmapFont sprite) {
        if (animIds == null) {
            animIds = new int[10];
            animRepeats = new int[10];
            dialogPages = new String[3];
        }
        animSprite = sprite;
        resetDialog();
    }

    public static final void clearAnimations() {
        animIndex = 0;
        animCount = 0;
        animRepeat = 0;
    }

    /**
     * Returns the dialog to its defaults: visible, no queued animations, title in commonSprites[3]
     * with palette 4, and text in commonSprites[1] with palette 6. It reads commonSprites, so it
     * must run after those slots are loaded.
     */
    public static final void resetDialog() {
        clearAnimations();
        animX = 0;
        animY = 0;
        animTargetX = 0;
        animTargetY = 0;
        dialogVisible = true;
        animDistX = 1;
        animDistY = 1;
        titleFont = commonSprites[3];
        titlePalette = 4;
        textFont = commonSprites[1];
        textPalette = 6;
        dialogPageIndex = 0;
        animCount = 0;
    }

    /**
     * Queues an animation; at most 10 entries fit between resetDialog calls.
     */
    public static final void addAnimation(int animation, int repeats) {
        animIds[animCount] = animation;
        animRepeats[animCount] = repeats;
        animCount++;
    }

    /**
     * Plays the first queued animation. A repeat count of n plays it n times; a count of 0 loops
     * it, as drawAnimation only advances past entries with a count above 0.
     */
    public static final void startAnimation() {
        animIndex = 0;
        animRepeat = animRepeats[animIndex] - 1;
        animSprite.setAnimation(animIds[animIndex], false);
    }

    /**
     * When the current sequence ends, it either replays it or moves to the next entry. Trace for
     * (7,1), (8,1), (0,0): 7 plays once, 8 plays once, then 0 loops forever because its repeat
     * count is 0.
     */
    public static final void drawAnimation(ScaledGraphics target, int x, int y) {
        if (!dialogVisible) {
            return;
        }
        if (animSprite.isSequenceDone()) {
            if (animRepeats[animIndex] > 0) {
                if (animRepeat == 0) {
                    animIndex++;
                    animRepeat = animRepeats[animIndex] - 1;
                }
                else {
                    animRepeat--;
                }
            }
            animSprite.setAnimation(animIds[animIndex], false);
        }
        animSprite.drawAnimatedFrame(target, x, y, 0, 0, 0);
    }

    public static final void setAnimPosition(int x, int y) {
        animTargetX = x;
        animX = x;
        animTargetY = y;
        animY = y;
    }

    /**
     * Sets a target and the remaining distances from the current position; updateAnimation then
     * eases toward it.
     */
    public static final void moveAnimTo(int x, int y) {
        animTargetX = x;
        animTargetY = y;
        if (animX > animTargetX) {
            animDistX = animX - animTargetX;
        }
        else {
            animDistX = animTargetX - animX;
        }
        if (animY > animTargetY) {
            animDistY = animY - animTargetY;
            return;
        }
        animDistY = animTargetY - animY;
    }

    public static final void setDialogText(String title, String text) {
        dialogTitle = title;
        dialogText = text;
        if (!keepPage) {
            textPage = 0;
        }
    }

    public static final void setTitleFont(BitmapFont font, int palette) {
        titleFont = font;
        titlePalette = palette;
    }

    public static final void setDialogBounds(int top, int bottom) {
        dialogTop = top;
        dialogBottom = bottom;
        dialogOpen = dialogBottom - dialogTop;
    }

    public static final String getDialogText() {
        return dialogText;
    }

    /**
     * Halves the remaining distance each frame and places the sprite that far from the target,
     * which gives an ease-out. From y 294 toward 205, the distance runs 89, 44, 22, 11, 5, 2, 1,
     * 0.
     */
    public static final void updateAnimation() {
        if (animX < animTargetX) {
            animDistX >>= 1;
            animX = animTargetX - animDistX;
        }
        else if (animX > animTargetX) {
            animDistX >>= 1;
            animX = animTargetX + animDistX;
        }
        if (animY < animTargetY) {
            animDistY >>= 1;
            animY = animTargetY - animDistY;
            return;
        }
        if (animY > animTargetY) {
            animDistY >>= 1;
            animY = animTargetY + animDistY;
        }
    }

    /**
     * Draws the dialog box, its title and the body text for the current textPage, then the
     * animation. While opening, the box starts collapsed and its inset halves each frame: bounds
     * 156..193 begin with an inset of 37, then 18, 9, 4, 2 and 1.
     */
    public static final void drawDialog(ScaledGraphics target, int palette, int x) {
        if (palette < 0 || palette == 5 || palette == 6) {
            palette = 0;
        }
        if (!dialogVisible) {
            return;
        }
        int top = dialogTop;
        int bottom = dialogBottom;
        if (dialogOpen > 1) {
            top = dialogTop + dialogOpen;
            bottom = dialogBottom - dialogOpen;
            dialogOpen >>= 1;
        }
        if (!ScreenFlow.plainColors && !ScreenFlow.quizMode) {
            drawBarFrame(palette, top, bottom);
        }
        else {
            drawBarFrame(0, top, bottom);
        }
        top += 5;
        titleFont.setPalette(titlePalette);
        if (dialogTitle != "") {
            // The title gets the box height less one title line.
            titleFont.drawTextBlockAnchored(gfx, dialogTitle, x, top, 169 - x, bottom - top - ((titleFont.charHeights[0] & 0xff) + titleFont.lineSpacing), 0, true, Graphics.TOP | Graphics.LEFT);
        }
        textFont.setPalette(textPalette);
        // The body starts below the title, using BitmapFont.lineCount as left by the title draw
        // above, so the title must be drawn first.
        int titleHeight = dialogTitle == "" ? 0 : (textFont.charHeights[0] & 0xff) + textFont.lineSpacing + BitmapFont.lineCount * ((titleFont.charHeights[0] & 0xff) + titleFont.lineSpacing) - 1;
        BitmapFont.lineEndsReady = false;
        // textPage advances when text remains beyond this page and returns to 0 when it does not.
        if (textFont.drawTextBlockAnchored(gfx, dialogText, x, top + titleHeight + 5, 169 - x,
                bottom - top - ((textFont.charHeights[0] & 0xff) + textFont.lineSpacing >> 1) - titleHeight + textFont.lineSpacing - 11,
                textPage, true, Graphics.TOP | Graphics.LEFT) > 0) {
            textPage++;
        }
        else {
            textPage = 0;
        }
        drawAnimation(target, animX, animY);
    }

    static final boolean isQuizCorrect() {
        return quizCorrect;
    }

    static final void setQuizCorrect(boolean correct) {
        quizCorrect = correct;
    }

    static final void setDialogVisible(boolean visible) {
        dialogVisible = visible;
    }

    public static final void clearPages() {
        dialogPageIndex = 0;
        dialogPageCount = 0;
    }

    /**
     * Only three pages fit, because dialogPages holds 3 entries.
     */
    public static final void addPage(String page) {
        dialogPages[dialogPageCount] = page;
        dialogPageCount++;
    }

    /**
     * Shows the next stored page as untitled dialog text, or returns true once every page has been
     * shown.
     */
    public static final boolean nextPage() {
        if (dialogPageIndex >= dialogPageCount) {
            return true;
        }
        setDialogText("", dialogPages[dialogPageIndex++]);
        return false;
    }

    /**
     * Resets the menu cursor. Flag bit 1 wraps around at the ends and bit 2 treats the entries as
     * a two-column grid; flags 0 step over entries whose bit in mask is clear.
     */
    public static final void setupMenu(int flags, int count, int index, int mask) {
        menuFlags = flags;
        menuCount = count;
        menuIndex = index;
        menuMask = mask;
        menuConfirmed = false;
        menuPressed = false;
        menuConfirmDelay = 8;
    }

    /**
     * Moves the menu cursor from this frame's keys and returns true once a confirmation has
     * finished its delay. After a confirm, menuPressed stays true for the first four calls so
     * buttons look pushed, and true is returned on the eighth call.
     */
    public static final boolean updateMenu() {
        if (menuConfirmed) {
            menuPressed = menuConfirmDelay > 4;
            if (menuConfirmDelay == 0) {
                menuConfirmed = false;
                menuPressed = false;
                menuConfirmDelay = 8;
            }
            if (--menuConfirmDelay == 0) {
                return true;
            }
            return false;
        }
        if ((keys | keysRepeat) != 0) {
            int previous = menuIndex;
            boolean moved = false;
            // Key bits come from mapKey: 0x4004 combines code 1 with digit 2, 0x20100 combines
            // code 2 with digit 8, 0x8010 combines code 3 with digit 4, 0x10040 combines code 4
            // with digit 6, and 0x40020 combines codes 5 and 20 with digit 5.
            if ((keys & 0x4004) != 0) {
                textPage = 0;
                moved = true;
                if (menuFlags == 0) {
                    // Steps over entries whose mask bit is clear. Running off the start restores
                    // the old index and counts as no move. Example: mask 0b1011 at index 3, moving
                    // up, skips 2 and lands on 1.
                    do {
                        if (--menuIndex < 0) {
                            menuIndex = previous;
                            moved = false;
                            break;
                        }
                    } while ((1 << menuIndex & menuMask) == 0);
                }
                else {
                    menuIndex--;
                }
                // In grid mode a vertical move covers a whole row of two entries, except when
                // leaving the last entry toward the index it was reached from.
                if ((menuFlags & 2) != 0 && (previous != menuCount - 1 || menuPrevIndex != menuIndex)) {
                    menuIndex--;
                }
            }
            else if ((keys & 0x20100) != 0) {
                textPage = 0;
                moved = true;
                if (menuFlags == 0) {
                    do {
                        if (++menuIndex >= menuCount) {
                            menuIndex = previous;
                            moved = false;
                            break;
                        }
                    } while ((1 << menuIndex & menuMask) == 0);
                }
                else {
                    menuIndex++;
                }
                if ((menuFlags & 2) != 0) {
                    menuIndex++;
                }
            }
            else if ((keys & 0x8010) != 0) {
                textPage = 0;
                moved = true;
                // In grid mode, left moves from the right column (odd index). From the left column
                // it wraps to the right neighbour with flag bit 1, and otherwise stays put.
                if ((menuFlags & 2) != 0 && (menuIndex & 1) == 0) {
                    if ((menuFlags & 1) != 0) {
                        menuIndex++;
                    }
                    else {
                        moved = false;
                    }
                }
                else if (menuFlags == 0) {
                    do {
                        if (--menuIndex < 0) {
                            menuIndex = previous;
                            moved = false;
                            break;
                        }
                    } while ((1 << menuIndex & menuMask) == 0);
                }
                else {
                    menuIndex--;
                }
            }
            else if ((keys & 0x10040) != 0) {
                textPage = 0;
                moved = true;
                // Mirror of the left case. Entry 4 in the left column has no right neighbour and
                // stays put.
                if ((menuFlags & 2) != 0) {
                    if ((menuIndex & 1) != 0) {
                        if ((menuFlags & 1) != 0) {
                            menuIndex--;
                        }
                        else {
                            moved = false;
                        }
                    }
                    else if (menuIndex == 4) {
                        moved = false;
                    }
                    else {
                        menuIndex++;
                    }
                }
                else if (menuFlags == 0) {
                    do {
                        if (++menuIndex >= menuCount) {
                            menuIndex = previous;
                            moved = false;
                            break;
                        }
                    } while ((1 << menuIndex & menuMask) == 0);
                }
                else {
                    menuIndex++;
                }
            }
            else if ((keys & 0x40020) != 0 || softkeyPressed == 2) {
                menuConfirmed = true;
                return false;
            }
            // Out-of-range results wrap when flag bit 1 is set, and otherwise clamp to the nearest
            // end.
            if (menuIndex >= menuCount) {
                if ((menuFlags & 1) != 0) {
                    menuIndex = 0;
                    moved = true;
                }
                else {
                    if (menuIndex == 6) {
                        moved = false;
                    }
                    menuIndex = menuCount - 1;
                }
            }
            else if (menuIndex < 0) {
                if ((menuFlags & 1) != 0) {
                    menuIndex = menuCount - 1;
                    moved = true;
                }
                else {
                    if (menuIndex == -2) {
                        moved = false;
                    }
                    menuIndex = 0;
                }
            }
            // While ScreenFlow.keySoundsOnly is set, playSound ignores every request, so the flag
            // is lowered around sound 11. Otherwise, cursor moves play sound 1.
            if (ScreenFlow.keySoundsOnly) {
                ScreenFlow.keySoundsOnly = false;
                if (moved) {
                    playSound(11);
                }
                ScreenFlow.keySoundsOnly = true;
            }
            else if (moved) {
                playSound(1);
            }
            if (previous != menuIndex) {
                menuPrevIndex = previous;
            }
        }
        return false;
    }

    /**
     * Returns a greeting string for the time read by readClock, followed by the stored name. hour
     * is the 12-hour Calendar field: before noon, hours 0-5 use string 354 and later hours 352;
     * after noon, hour 11 uses 354 and earlier hours 353.
     */
    public static final String greetingText() {
        String text;
        if (amPm == 0) {
            String greeting = stringAt(stringData, hour < 6 ? 354 : 352);
            text = new StringBuffer().append(greeting).append(getName(7)).toString();
        }
        else {
            String greeting = stringAt(stringData, hour > 10 ? 354 : 353);
            text = new StringBuffer().append(greeting).append(getName(7)).toString();
        }
        return text;
    }

    /**
     * Sets up a test run for the running state, which must be a test state 15..29 because its stat
     * row is state - 15. It reads the row's timing, point and gain bounds, interpolates the fast
     * and slow answer thresholds for the starting level, and picks the starting, lowest and
     * highest levels.
     */
    public static final void startTest() {
        sessionAnswered = 0;
        sessionCorrect = 0;
        sessionAnswerTime = 0;
        loadStats();
        timerElapsed = 0;
        timerPaused = true;
        fastTimeMin = statTable[3 + statTable[1] + statTable[2] * (states[stateHead] - 15) + 8];
        fastTimeMax = statTable[3 + statTable[1] + statTable[2] * (states[stateHead] - 15) + 9];
        slowTimeMin = statTable[3 + statTable[1] + statTable[2] * (states[stateHead] - 15) + 10];
        slowTimeMax = statTable[3 + statTable[1] + statTable[2] * (states[stateHead] - 15) + 11];
        pointsMin = statTable[3 + statTable[1] + statTable[2] * (states[stateHead] - 15) + 6];
        pointsMax = statTable[3 + statTable[1] + statTable[2] * (states[stateHead] - 15) + 7];
        levelScores[0] = statTable[3 + statTable[1] + statTable[2] * (states[stateHead] - 15) + 3];
        levelScores[1] = statTable[3 + statTable[1] + statTable[2] * (states[stateHead] - 15) + 4];
        levelScores[2] = statTable[3 + statTable[1] + statTable[2] * (states[stateHead] - 15) + 5];
        score = 0;
        answerTime = -1;
        streak = 0;
        correctCount = 0;
        wrongCount = 0;
        points = 0;
        // Mode 0 starts from the saved level for this category and may drift from 10 below to 20
        // above it. Other modes split 0-99 into thirds by difficulty; difficulty 1 gives 33 to 65.
        if (gameMode == 0) {
            startLevel = 0;
            // Save byte 535 picks a row of per-category levels. Row r starts at 481 + 6r, so row
            // 1, category 2 reads byte 489; row 0 is where finishTest keeps each new level.
            if (saveData[535] >= 0) {
                startLevel = saveData[481 + saveData[535] * 6 + category];
            }
            minLevel = (byte) (startLevel - 10);
            maxLevel = (byte) (startLevel + 20);
        }
        else {
            startLevel = (byte) (difficulty * 100 / 3);
            minLevel = startLevel;
            maxLevel = (byte) ((difficulty + 1) * 100 / 3 - 1);
        }
        if (startLevel < 0) {
            startLevel = 0;
        }
        if (startLevel > 99) {
            startLevel = 99;
        }
        if (minLevel < 0) {
            minLevel = 0;
        }
        if (maxLevel >= 100) {
            maxLevel = 99;
        }
        // Special tests resume the level stored for their slot and may range over the full 0-99.
        if (specialTest) {
            level = getByte(578 + ScreenFlow.specialSlot);
            startLevel = getByte(578 + ScreenFlow.specialSlot);
            minLevel = 0;
            maxLevel = 99;
        }
        else {
            level = startLevel;
        }
        // Linear interpolation by level: with fastTimeMin 3000, fastTimeMax 1000 and level 50,
        // fastTime is 2000 ms.
        fastTime = fastTimeMin + level * (fastTimeMax - fastTimeMin) / 100;
        slowTime = slowTimeMin + level * (slowTimeMax - slowTimeMin) / 100;
        grade = 5;
        countdownTime = 3999;
        resultTime = 0;
        countdownStage = 0;
        quizStep = 4;
        category = ScreenFlow.categoryOfState(states[stateHead]);
        demoQuestions = 3;
        choiceIndex = 0;
    }

    /**
     * Clamps before the byte cast so values such as 200 cannot wrap negative, then keeps the level
     * within minLevel..maxLevel.
     */
    public static final void setLevel(int value) {
        if (value > 100) {
            value = 100;
        }
        if (value < -127) {
            value = -127;
        }
        level = (byte) value;
        if (level < minLevel) {
            level = minLevel;
            return;
        }
        if (level > maxLevel) {
            level = maxLevel;
        }
    }

    public static final void answer(boolean correct) {
        registerAnswer(correct, true);
    }

    /**
     * Scores one answer. The base gain is the stat row's value for the level band (0-33, 34-66, 67
     * up) in mode 0, or levelScores[level/34] otherwise. A right answer scales the gain by the
     * speed and streak percentages and adds points. A wrong answer subtracts the band value and
     * the level's points, resets the streak and vibrates. The level then moves one step and the
     * answer timer stops.
     */
    public static final void registerAnswer(boolean correct, boolean unused) {
        sessionAnswered++;
        sessionAnswerTime += answerTime;
        panelReset = true;
        int gain;
        if (correct) {
            sessionCorrect++;
            if (gameMode == 0) {
                if (level <= 33) {
                    gain = statTable[3 + statTable[1] + statTable[2] * (states[stateHead] - 15) + 0];
                }
                else if (level <= 66) {
                    gain = statTable[3 + statTable[1] + statTable[2] * (states[stateHead] - 15) + 1];
                }
                else {
                    gain = statTable[3 + statTable[1] + statTable[2] * (states[stateHead] - 15) + 2];
                }
            }
            else {
                gain = levelScores[level / 34];
            }
            int sound = -1;
            int bonus;
            // Answers faster than fastTime rate fast (statTable[3] percent, bonus statTable[9]).
            // Answers slower than slowTime rate slow (statTable[4], statTable[10]). Otherwise the
            // bonus stays at 100.
            if (answerTime < fastTime) {
                speedRating = 1;
                gain = statTable[3] * gain / 100;
                bonus = statTable[9];
                sound = 7;
            }
            else if (answerTime > slowTime) {
                speedRating = -1;
                gain = statTable[4] * gain / 100;
                bonus = statTable[10];
            }
            else {
                speedRating = 0;
                bonus = 100;
                sound = 6;
            }
            streak++;
            // Streaks of 5-9, 10-14, and 15 or more apply statTable[5], [6] and [7] percent
            // respectively.
            if (streak >= 5) {
                if (streak < 10) {
                    gain = statTable[5] * gain / 100;
                }
                else if (streak < 15) {
                    gain = statTable[6] * gain / 100;
                }
                else {
                    gain = statTable[7] * gain / 100;
                }
            }
            // On every fifth streak with more than 15 seconds left, sound 8, 9 or 10 replaces the
            // speed sound: streak 5 gives 8, streak 10 gives 9, and 15 or more gives 10.
            if (timerSeconds - timerElapsed / 1000 > 15 && streak % 5 == 0) {
                sound = 8 + (streak > 15 ? 2 : streak / 5 - 1);
            }
            if (sound >= 0) {
                playSound(sound);
            }
            correctCount++;
            // Points grow with level: pointsMin 10 and pointsMax 30 at level 50 give 20, which is
            // then scaled by the bonus percent.
            points += (pointsMin + (pointsMax - pointsMin) * level / 100) * bonus / 100;
        }
        else {
            if (gameMode == 0) {
                if (level <= 33) {
                    gain = -statTable[3 + statTable[1] + statTable[2] * (states[stateHead] - 15) + 0];
                }
                else if (level <= 66) {
                    gain = -statTable[3 + statTable[1] + statTable[2] * (states[stateHead] - 15) + 1];
                }
                else {
                    gain = -statTable[3 + statTable[1] + statTable[2] * (states[stateHead] - 15) + 2];
                }
            }
            else {
                gain = 0 - levelScores[level / 34];
            }
            wrongCount++;
            streak = 0;
            points -= pointsMin + (pointsMax - pointsMin) * level / 100;
            // Points never go below zero.
            if (points < 0) {
                points = 0;
            }
            playSound(5);
            vibrate();
        }
        score += gain;
        if (correct) {
            if (demoMode) {
                demoQuestions--;
                demoCorrect++;
                // Demo questions raise the level by 10 directly, bypassing the limits in setLevel.
                level += 10;
            }
            else if (level < 99) {
                setLevel(level + 1);
            }
        }
        else if (demoMode) {
            demoQuestions--;
        }
        else if (level > 0) {
            setLevel(level - 1);
        }
        fastTime = fastTimeMin + level * (fastTimeMax - fastTimeMin) / 100;
        slowTime = slowTimeMin + level * (slowTimeMax - slowTimeMin) / 100;
        answerTime = -1;
        // grade is recomputed from points after every answer.
        grade = gradeFor(points);
    }

    /**
     * Maps points to grade 0 (1000 or more) through 5 (below 200) in steps of 200; 650 gives 2.
     */
    public static final int gradeFor(int value) {
        if (value >= 1000) {
            return 0;
        }
        if (value >= 800) {
            return 1;
        }
        if (value >= 600) {
            return 2;
        }
        if (value >= 400) {
            return 3;
        }
        if (value >= 200) {
            return 4;
        }
        return 5;
    }

    /**
     * Counts answer time while it is non-negative; -1 means no question is being timed. The second
     * softkey during play queues state 40 in front of the running state.
     */
    public static final void updateAnswerTimer() {
        if (answerTime >= 0) {
            answerTime = (int) (answerTime + frameTime);
        }
        // With debugKeys on, holding key 0 jumps the timer to 90 s elapsed.
        if (debugKeys && (keysRepeat & 1) != 0) {
            timerElapsed = 90000;
        }
        if (gamePhase > 0 && checkSoftkeys() && softkeyPressed == 2) {
            insertState(40);
        }
    }

    /**
     * Shows level + 1 right-aligned at the top right, with frame 97 drawn just left of the number.
     */
    public static final void drawLevelIndicator() {
        if (!demoMode) {
            gfx.setClip(0, 0, 176, 208);
            commonSprites[8].setPalette(4);
            commonSprites[8].drawAlignedString(gfx, String.valueOf(level + 1), 174, 6, Graphics.RIGHT);
            commonSprites[8].measureText(String.valueOf(level + 1));
            int width = BitmapFont.textWidth;
            commonSprites[8].setPalette(4);
            commonSprites[8].drawComposite(gfx, 97, 176 - width - 2, 6, 0, 0, 0);
        }
        if (!ScreenFlow.keySoundsOnly) {
            drawSoftkeys();
        }
    }

    /**
     * Stores the outcome of a finished test. Special tests add points and level to the mode's
     * running totals and keep the level for their slot. Mode 0 moves the category's saved level by
     * the result. Other modes count plays and track favourites. Outside demo mode, the session
     * counts are added to the totals and saved into the image.
     */
    public static final void finishTest() {
        if (specialTest) {
            if (specialMode == 1) {
                putInt(568, points + getInt(568));
                putShort(566, level + getShort(566));
            }
            else if (specialMode == 2) {
                putInt(574, points + getInt(574));
                putShort(572, level + getShort(572));
            }
            // The slot level that startTest reads back for special tests.
            putByte(578 + ScreenFlow.specialSlot, level);
            if (!demoMode) {
                playTime += 60;
            }
        }
        else if (gameMode == 0) {
            int change;
            // The level change is 0.75 times the points above 200, doubled when negative, and
            // rounded to whole levels. 600 points give +3; 0 points give (-150*2 + 50)/100 = -2
            // after truncation.
            if ((change = (points - 200) * 75 / 100) < 0) {
                change *= 2;
            }
            int rounded = (change + 50) / 100;
            int newLevel;
            if ((newLevel = startLevel + rounded) > 100) {
                newLevel = 100;
            }
            if (newLevel < 0) {
                newLevel = 0;
            }
            // The saved level for this category, clamped to 0..100.
            saveData[481 + category] = (byte) newLevel;
            categoryPoints[category] = points;
            if (!demoMode) {
                playTime += 60;
            }
        }
        else if (!demoMode) {
            playTime += 90;
            testPlays[category * 3 + testIndex]++;
            categoryPlays[category]++;
            // The comparison is strictly greater, so on a tie the earlier favourite stays.
            if (categoryPlays[category] > favoriteCategoryCount) {
                favoriteCategoryCount = categoryPlays[category];
                favoriteCategory = category;
            }
            if (testPlays[category * 3 + testIndex] > favoriteTestCount) {
                favoriteTestCount = testPlays[category * 3 + testIndex];
                favoriteTest = category * 3 + testIndex;
            }
        }
        if (!demoMode) {
            totalAnswered += sessionAnswered;
            // Negative totals are reset to zero.
            if (totalAnswered < 0) {
                totalAnswered = 0;
            }
            totalCorrect += sessionCorrect;
            if (totalCorrect < 0) {
                totalCorrect = 0;
            }
            totalAnswerTime += sessionAnswerTime;
            if (totalAnswerTime < 0) {
                totalAnswerTime = 0;
            }
            saveStats();
        }
    }

    /**
     * Debug answer keys, active only with debugKeys on: '#' counts a wrong answer and moves on a
     * screen, '*' counts a right one and stays.
     */
    public static final void handleDebugAnswerKeys(int screen) {
        if (debugKeys) {
            if ((keys & 0x400) != 0) {
                answer(false);
                nextScreen = screen + 1;
            }
            if ((keys & 0x800) != 0) {
                answer(true);
                nextScreen = screen;
            }
        }
    }

    /**
     * Reads the local clock: day of month, hour 0-11 and 0-23, minute and AM/PM.
     */
    public static final void readClock() {
        Calendar calendar;
        dayOfMonth = (calendar = Calendar.getInstance()).get(Calendar.DAY_OF_MONTH);
        calendar.get(Calendar.YEAR);
        calendar.get(Calendar.MONTH);
        hour = calendar.get(Calendar.HOUR);
        hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        amPm = calendar.get(Calendar.AM_PM);
    }

    /**
     * Stores the current time, in whole seconds since the epoch, at offset 592; syncSave calls
     * this before each write to an existing record.
     */
    public static final void saveTimestamp() {
        putInt(592, (int) (System.currentTimeMillis() / 1000L));
    }

    /**
     * Whole days since the epoch: the day loadStats counts from.
     */
    static final int dayNumber() {
        return (int) (System.currentTimeMillis() / 1000L / 60L / 60L) / 24;
    }

    /**
     * Loads statistics from the save image into the session fields and builds the texts for the
     * statistics screen. The day count is whole days since the epoch minus the day stored at 774.
     * lockedText counts the clear bits among the first 15 bits of the unlock mask.
     */
    static final void loadStats() {
        if (getByte(641) == 0) {
            daysText = stringAt(stringData, 620);
        }
        else {
            int elapsed = dayNumber() - getInt(774);
            daysText = elapsed + " " + stringAt(stringData, 618);
        }
        int unlocked = 0;
        int mask = getInt(541);
        // Counts the set bits of the mask at 541: 0b111 gives 3 unlocked, and so 12 locked.
        for (int bit = 0; bit < 15; bit++) {
            unlocked += mask >> bit & 1;
        }
        lockedText = String.valueOf(15 - unlocked);
        playTime = getInt(648);
        totalAnswered = getInt(652);
        totalCorrect = getInt(656);
        totalAnswerTime = getInt(660);
        favoriteCategory = getByte(664);
        favoriteTest = getByte(665);
        favoriteTestCount = getInt(766);
        favoriteCategoryCount = getInt(770);
        for (int index = 0; index < testPlays.length; index++) {
            testPlays[index] = getInt(666 + index * 4);
        }
        for (int index = 0; index < categoryPlays.length; index++) {
            categoryPlays[index] = getInt(746 + index * 4);
        }
    }

    /**
     * The inverse of loadStats for the counters. Layout: ints at 648-660, favourites at 664-665,
     * 15 test counts from 666, and 5 category counts from 746.
     */
    static final void saveStats() {
        putInt(648, playTime);
        putInt(652, totalAnswered);
        putInt(656, totalCorrect);
        putInt(660, totalAnswerTime);
        putByte(664, favoriteCategory);
        putByte(665, favoriteTest);
        putInt(770, favoriteCategoryCount);
        putInt(766, favoriteTestCount);
        for (int index = 0; index < testPlays.length; index++) {
            putInt(666 + index * 4, testPlays[index]);
        }
        for (int index = 0; index < categoryPlays.length; index++) {
            putInt(746 + index * 4, categoryPlays[index]);
        }
    }

    public static final void setNumberInput(int value) {
        numberInput = value;
    }

    /**
     * Appends the first pressed digit key to numberInput and returns the new value, or -1 when no
     * digit was pressed. When the number would reach limit, it restarts from the digit: with limit
     * 32, pressing 3 then 5 gives 3, then 5, since 35 is too large.
     */
    public static final int readNumberKey(int limit) {
        int mask = 1;
        for (int digit = 0; digit < 10; digit++) {
            if ((keys & mask) != 0) {
                numberInput = numberInput * 10 + digit;
                if (numberInput >= limit) {
                    numberInput = digit;
                }
                return numberInput;
            }
            mask <<= 1;
        }
        return -1;
    }

    /**
     * Keeps the date held as single digits in dateDigits valid: month in 3-4, day in 5-6, year in
     * 7-10. A field below 2 clamps the month, 2 and 3 clamp the day for that month and year, and
     * higher fields clamp the year to 1901..2020. Month and year changes then re-check the day.
     */
    public static final void validateDate(int field) {
        int year = dateDigits[7] * 1000 + dateDigits[8] * 100 + dateDigits[9] * 10 + dateDigits[10];
        int month = dateDigits[3] * 10 + dateDigits[4];
        int day = dateDigits[5] * 10 + dateDigits[6];
        if (field < 2) {
            if (month > 12) {
                dateDigits[3] = 1;
                dateDigits[4] = 2;
            }
            else if (month <= 0) {
                dateDigits[3] = 0;
                dateDigits[4] = 1;
            }
            validateDate(2);
            return;
        }
        if (field < 4) {
            if (month == 2) {
                // Gregorian leap rule: 2000 and 2016 get 29 days; 1900 gets 28.
                int maxDay = year % 4 == 0 && year % 100 != 0 || year % 400 == 0 ? 29 : 28;
                if (day > maxDay) {
                    day = maxDay;
                }
                else if (day <= 0) {
                    day = 1;
                }
            }
            else if (day > ScreenFlow.monthDays[month - 1]) {
                day = ScreenFlow.monthDays[month - 1];
            }
            else if (day <= 0) {
                day = 1;
            }
            dateDigits[5] = day / 10;
            dateDigits[6] = day % 10;
            return;
        }
        if (year > 2020) {
            dateDigits[7] = 2;
            dateDigits[8] = 0;
            dateDigits[9] = 2;
            dateDigits[10] = 0;
        }
        else if (year < 1901) {
            dateDigits[7] = 1;
            dateDigits[8] = 9;
            dateDigits[9] = 0;
            dateDigits[10] = 1;
        }
        validateDate(2);
    }

    /**
     * Draws the brain meter. When animating, sequence 0 of commonSprites[0] advances every fourth
     * call for meterLoops full loops, then holds frame 14. The fill frame is 3 + value/10 in most
     * states and 16 + value/15 in state 0. The percentage text never shows below zero.
     */
    public static final void drawBrainMeter(int x, int y, int value, boolean animate) {
        if (animate) {
            meterTick++;
            if (meterTick % 4 == 0 && meterFrame < commonSprites[0].getFrameCount(0)) {
                meterFrame = (meterFrame + 1) % commonSprites[0].getFrameCount(0);
                if (meterFrame == 0 && meterLoops > 0) {
                    meterLoops--;
                }
            }
            if (meterLoops == 0) {
                commonSprites[0].drawComposite(gfx, 14, x, y, 0, 0, 0);
            }
            else {
                commonSprites[0].drawSequenceFrame(gfx, 0, meterFrame, x, y, 0, 0, 0);
            }
        }
        else {
            commonSprites[0].drawComposite(gfx, 0, x, y, 0, 0, 0);
        }
        if (currentState() != 0) {
            commonSprites[0].drawComposite(gfx, 3 + value / 10, x, y, 0, 0, 0);
        }
        else {
            commonSprites[0].drawComposite(gfx, 16 + value / 15, x, y, 0, 0, 0);
        }
        BitmapFont font;
        int palette;
        if (altFont) {
            font = commonSprites[3];
            palette = 5;
        }
        else {
            font = commonSprites[1];
            palette = 6;
        }
        font.setPalette(palette);
        font.drawAlignedString(gfx, (value > 0 ? value : 0) + "%", x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Sets the right and left softkey icons and clears any pending softkey press; -1..-4 pick an
     * icon and -5 hides it.
     */
    public static final void setSoftkeys(int right, int left) {
        rightSoftkey = right;
        leftSoftkey = left;
        softkeyPressed = 0;
    }

    /**
     * Records a softkey press from this frame: bit 0x1000 (code 7) gives 1 and bit 0x2000 (code 6)
     * gives 2. Anything else clears softkeyPressed.
     */
    public static final boolean checkSoftkeys() {
        if ((keys | keysRepeat) != 0) {
            if ((keys & 0x1000) != 0) {
                softkeyPressed = 1;
                return true;
            }
            if ((keys & 0x2000) != 0) {
                softkeyPressed = 2;
                return true;
            }
        }
        softkeyPressed = 0;
        return false;
    }

    /**
     * Icon frames are -value - 1, so -1 draws frame 0 and -4 draws frame 3. Values of 0 and up, or
     * -5 and down, draw nothing.
     */
    public static final void drawSoftkeys() {
        if (rightSoftkey < 0 && rightSoftkey > -5) {
            commonSprites[2].drawComposite(gfx, -rightSoftkey - 1, 164, 198, 0, 0, 0);
        }
        if (leftSoftkey >= 0) {
            return;
        }
        if (leftSoftkey > -5) {
            commonSprites[2].drawComposite(gfx, -leftSoftkey - 1, 0, 198, 0, 0, 0);
        }
    }

    /**
     * Moves choiceIndex over a row of count choices. Layout 0 uses left and right, layout 1 uses
     * up and down, and layout 2 jumps directly by digit key. The index wraps: with 4 choices,
     * moving left from 0 gives 3, and digit 7 gives 3. An index of -1 starts in the middle, which
     * is 2 for count 5. Always returns false.
     */
    public static final boolean updateChoice(int layout, int count) {
        if (choiceIndex == -1) {
            choiceIndex = (count - 1) / 2;
        }
        if ((keys | keysRepeat) != 0) {
            if (layout == 0 && (keys & 0x8010) != 0 || layout == 1 && (keys & 0x4004) != 0) {
                choiceIndex--;
            }
            else if (layout == 0 && (keys & 0x10040) != 0 || layout == 1 && (keys & 0x20100) != 0) {
                choiceIndex++;
            }
            else if (layout == 2 && (keys & 0x3ff) != 0) {
                if ((keys & 1) != 0) {
                    choiceIndex = 0;
                }
                else if ((keys & 2) != 0) {
                    choiceIndex = 1;
                }
                else if ((keys & 4) != 0) {
                    choiceIndex = 2;
                }
                else if ((keys & 8) != 0) {
                    choiceIndex = 3;
                }
                else if ((keys & 0x10) != 0) {
                    choiceIndex = 4;
                }
                else if ((keys & 0x20) != 0) {
                    choiceIndex = 5;
                }
                else if ((keys & 0x40) != 0) {
                    choiceIndex = 6;
                }
                else if ((keys & 0x80) != 0) {
                    choiceIndex = 7;
                }
                else if ((keys & 0x100) != 0) {
                    choiceIndex = 8;
                }
                else if ((keys & 0x200) != 0) {
                    choiceIndex = 9;
                }
            }
            choiceIndex = (choiceIndex + count) % count;
        }
        return false;
    }

    /**
     * Scores the current choice against the expected index and returns whether it matched.
     */
    public static final boolean checkChoice(int expected) {
        boolean right;
        answer(right = choiceIndex == expected);
        return right;
    }

    public static final void drawChoiceBar(int x, int top, int width, int height) {
        drawDarkBarOutline(category, top, top + height);
    }

    /**
     * Counts down from 3999 ms, advancing one stage per call: sound 3 plays at the 4, 3 and 2
     * second marks and sound 4 at 1 second. At zero it releases the test timer and returns true.
     * Because it starts just under 4000, the first tick sounds on the first call.
     */
    public static final boolean updateCountdown() {
        countdownTime = (int) (countdownTime - frameTime);
        if (countdownTime <= 4000 && countdownStage == 0) {
            playSound(3);
            countdownStage = 1;
        }
        else if (countdownTime <= 3000 && countdownStage == 1) {
            playSound(3);
            countdownStage = 2;
        }
        else if (countdownTime <= 2000 && countdownStage == 2) {
            playSound(3);
            countdownStage = 3;
        }
        else if (countdownTime <= 1000 && countdownStage == 3) {
            playSound(4);
            countdownStage = 4;
        }
        else if (countdownTime <= 0) {
            countdownTime = 0;
            countdownStage = 0;
            timerPaused = false;
            return true;
        }
        return false;
    }

    /**
     * Holds the result for 1500 ms; meanwhile resultShowing stops the jitter in drawFramedSprite.
     */
    public static final boolean updateResult() {
        resultShowing = true;
        resultTime = (int) (resultTime + frameTime);
        if (resultTime >= 1500) {
            resultTime = 0;
            resultShowing = false;
            return true;
        }
        return false;
    }

    /**
     * Save offset of the play-counter byte for each category, 585 to 589.
     */
    public static final int categoryPlayOffset(int categoryIndex) {
        switch (categoryIndex) {
        case 0:
            return 585;
        case 1:
            return 586;
        case 2:
            return 587;
        case 3:
            return 588;
        case 4:
            return 589;
        default:
            return -1;
        }
    }

    /**
     * Bumps the current category's play count and writes the save at once.
     */
    public static final void incrementPlayCount() {
        int offset;
        int count = getByte(offset = categoryPlayOffset(category)) + 1;
        putByte(offset, count);
        syncSave(true);
        BitmapFont.collectGarbage();
    }

    public static final int playCountFor(int categoryIndex) {
        return getByte(categoryPlayOffset(categoryIndex)) & 0xff;
    }

    /**
     * Checks for newly earned tests after a run and returns true if one unlocked, priming the
     * dialog to announce it. In mode 0, each category unlocks at most one test per call: test t
     * becomes available after 5*t plays or with a saved level above 25*t. In mode 1 with a special
     * mode set, the mask at 545 or 546 grows one bit at a time.
     */
    public static final boolean checkUnlocks() {
        boolean unlocked = false;
        if (gameMode == 0) {
            unlockedCount = 0;
            for (int categoryIndex = 0; categoryIndex < 5; categoryIndex++) {
                int plays = playCountFor(categoryIndex);
                for (int test = 0; test < 3; test++) {
                    // Example: 5 plays or a level of 30 unlocks test 1 but not test 2.
                    boolean played = test * 5 <= plays;
                    boolean skilled = saveData[481 + categoryIndex] > test * 25;
                    if ((played || skilled) && isTestLocked(categoryIndex, test)) {
                        unlocked = true;
                        unlockId = unlockTest(categoryIndex, test);
                        unlockedIds[unlockedCount++] = unlockId;
                        break;
                    }
                }
            }
        }
        else if (gameMode == 1 && specialMode != 0) {
            int playsOffset;
            int plays = getByte(playsOffset = specialMode == 1 ? 590 : 591) & 0xff;
            plays++;
            putByte(playsOffset, plays);
            int[] tests = specialMode == 1 ? ScreenFlow.firstModeTests : ScreenFlow.secondModeTests;
            int maskOffset;
            int mask = getByte(maskOffset = specialMode == 1 ? 545 : 546) & 0xff;
            int stage = 0;
            int bit = 0;
            // stage counts the consecutive set low bits: mask 0b011 gives 2.
            while (bit < 3 && (mask & 1 << bit) != 0) {
                bit++;
                stage++;
            }
            boolean enoughPlays = plays >= stage * 5;
            boolean topGrade = grade == 0 && difficulty != 0;
            // Mode 1 stops at two stages and mode 2 at three. A top grade at non-zero difficulty
            // unlocks the next stage regardless of plays.
            if ((enoughPlays || topGrade) && (specialMode == 1 && stage < 2 || specialMode == 2 && stage < 3)) {
                putByte(maskOffset, mask | 1 << stage);
                unlocked = true;
                unlockId = tests[stage] - 15;
                unlockedCount = 0;
                unlockedIds[unlockedCount++] = unlockId;
            }
        }
        if (unlocked) {
            // The announcement slides the animation up from y 294 to 205.
            resetDialog();
            setDialogText("", stringAt(stringData, 322));
            setDialogBounds(156, 193);
            setAnimPosition(30, 294);
            moveAnimTo(30, 205);
            addAnimation(0, 0);
            startAnimation();
            setDialogVisible(true);
        }
        return unlocked;
    }

    /**
     * Sets bit category*3 + test in the unlock mask at 541 and returns that bit number; category
     * 2, test 1 gives bit 7.
     */
    public static final int unlockTest(int categoryIndex, int test) {
        int bit = categoryIndex * 3 + test;
        putInt(541, getInt(541) | 1 << bit);
        return bit;
    }

    /**
     * Also leaves the bit number in unlockId as a side effect.
     */
    public static final boolean isTestLocked(int categoryIndex, int test) {
        unlockId = categoryIndex * 3 + test;
        if ((getInt(541) & 1 << unlockId) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws a white square with the seconds left; in the last second it shows string 88 instead.
     */
    public static final void drawCountdown(int time) {
        gfx.setClip(0, 0, 176, 208);
        gfx.setColor(16777215);
        gfx.fillRect(55, 71, 66, 66);
        gfx.setColor(0);
        gfx.drawRect(55, 71, 65, 65);
        if (time <= 1000) {
            commonSprites[7].setPalette(2);
            commonSprites[7].drawAlignedString(gfx, stringAt(stringData, 88), 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            commonSprites[7].setPalette(1);
            return;
        }
        commonSprites[7].setPalette(1);
        commonSprites[7].drawAlignedNumber(gfx, time / 1000, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Steps the two-choice quiz and returns true when the caller should move on. Step 0 waits for
     * an answer, 1 shows the outcome, 2 and 3 replay a question and its explanation, and 4 waits
     * for any key. Questions are the odd string indices 369..467, and each explanation is the next
     * index.
     */
    public static final boolean updateQuiz() {
        switch (quizStep) {
        case 0:
            // keepPage stops setDialogText from resetting textPage, so a text being paged keeps
            // its place while it is set again every frame.
            keepPage = true;
            setDialogText(stringAt(stringData, 359), stringAt(stringData, quizQuestion));
            keepPage = false;
            if (quizAnswered) {
                return true;
            }
            // When neither select (0x40020) nor the second softkey (0x2000) is pressed, the player
            // is still choosing.
            if ((keys & 0x40020) == 0 && (keys & 0x2000) == 0) {
                if (debugKeys && ((keys & 0x8010) != 0 || (keys & 0x10040) != 0)) {
                    if ((keys & 0x8010) != 0) {
                        if (quizQuestion == 369) {
                            quizQuestion = 467;
                            break;
                        }
                        quizQuestion -= 2;
                        break;
                    }
                    if ((keys & 0x10040) != 0) {
                        if (quizQuestion == 467) {
                            quizQuestion = 369;
                            break;
                        }
                        quizQuestion += 2;
                    }
                    break;
                }
                // Up selects the upper answer (quizAnswer true) and down the lower one; pressing
                // toward the side already selected does nothing.
                if ((keys & 0x4004) != 0 && !quizAnswer || (keys & 0x20100) != 0 && quizAnswer) {
                    quizAnswer = !quizAnswer;
                }
                break;
            }
            setQuizCorrect(isQuizAnswerRight());
            quizStep = 1;
            resetDialog();
            if (ScreenFlow.quizMode) {
                setDialogText(stringAt(stringData, 359), stringAt(stringData, 361));
            }
            else {
                setDialogText(stringAt(stringData, 359), stringAt(stringData, 360));
            }
            setAnimPosition(30, 202);
            addAnimation(7, 1);
            addAnimation(8, 1);
            addAnimation(0, 0);
            startAnimation();
            // Clears all key state so the confirming press does not also skip the next step.
            keysRepeat = 0;
            keys = 0;
            keyHoldTime = 0;
            keyHeld = 0;
            keysReleased = 0;
            keysPressed = 0;
            break;
        case 1:
            System.out.println("QUIZ_SCREEN_POST_QUESTION");
            if ((keys | keysRepeat) != 0) {
                quizAnswered = true;
                keysRepeat = 0;
                keys = 0;
                keyHoldTime = 0;
                keyHeld = 0;
                keysReleased = 0;
                keysPressed = 0;
                // Outside quiz mode, the flow continues to step 4 and the instructions.
                if (!ScreenFlow.quizMode && !ScreenFlow.quizFromMenu) {
                    quizStep = 4;
                    break;
                }
                return true;
            }
            break;
        case 2:
            keepPage = true;
            setDialogText(stringAt(stringData, 359), stringAt(stringData, quizQuestion));
            keepPage = false;
            if (debugKeys && ((keys & 0x8010) != 0 || (keys & 0x10040) != 0)) {
                if ((keys & 0x8010) != 0) {
                    if (quizQuestion == 369) {
                        quizQuestion = 467;
                        break;
                    }
                    quizQuestion -= 2;
                    break;
                }
                if ((keys & 0x10040) != 0) {
                    if (quizQuestion == 467) {
                        quizQuestion = 369;
                        break;
                    }
                    quizQuestion += 2;
                }
                break;
            }
            if ((keys & 0x40020) != 0) {
                quizAnswered = false;
                quizStep = 3;
                resetDialog();
                setDialogText(stringAt(stringData, 359), stringAt(stringData, 360));
                setDialogBounds(2, 100);
                setAnimPosition(0, 202);
                moveAnimTo(30, 202);
                if (isQuizCorrect()) {
                    addAnimation(0, 1);
                    addAnimation(7, 1);
                    addAnimation(8, 1);
                    addAnimation(6, 1);
                    addAnimation(0, 0);
                }
                else {
                    addAnimation(2, 1);
                    addAnimation(5, 2);
                    addAnimation(2, 0);
                }
                startAnimation();
                keysRepeat = 0;
                keys = 0;
                keyHoldTime = 0;
                keyHeld = 0;
                keysReleased = 0;
                keysPressed = 0;
            }
            break;
        case 3:
            keepPage = true;
            setDialogText(stringAt(stringData, 359), stringAt(stringData, quizQuestion + 1));
            keepPage = false;
            if (debugKeys && ((keys & 0x8010) != 0 || (keys & 0x10040) != 0)) {
                if ((keys & 0x8010) != 0) {
                    if (quizQuestion == 369) {
                        quizQuestion = 467;
                        break;
                    }
                    quizQuestion -= 2;
                    break;
                }
                if ((keys & 0x10040) != 0) {
                    if (quizQuestion == 467) {
                        quizQuestion = 369;
                        break;
                    }
                    quizQuestion += 2;
                }
                break;
            }
            if ((keys | keysRepeat) != 0) {
                keysRepeat = 0;
                keys = 0;
                keyHoldTime = 0;
                keyHeld = 0;
                keysReleased = 0;
                keysPressed = 0;
                return true;
            }
            break;
        case 4:
            if ((keys | keysRepeat) != 0) {
                setSoftkeys(-5, -1);
                return true;
            }
            break;
        default:
            break;
        }
        return false;
    }

    static final boolean isQuizAnswerRight() {
        // The listed explanation indices belong to questions whose right answer is the upper
        // choice; every other question wants the lower one.
        switch (quizQuestion + 1) {
        case 370:
        case 374:
        case 376:
        case 382:
        case 384:
        case 386:
        case 388:
        case 392:
        case 394:
        case 396:
        case 400:
        case 402:
        case 410:
        case 412:
        case 422:
        case 424:
        case 430:
        case 432:
        case 434:
        case 438:
        case 444:
        case 446:
        case 450:
        case 454:
        case 456:
        case 458:
        case 464:
        case 466:
            return quizAnswer;
        default:
            if (!quizAnswer) {
                return true;
            }
            return false;
        }
    }

    /**
     * Questions that use label strings 200 and 201 instead of 198 and 199.
     */
    static final boolean isYesNoQuestion() {
        if (quizQuestion == 369 || quizQuestion == 371 || quizQuestion == 377 || quizQuestion == 381 || quizQuestion == 389
                || quizQuestion == 391 || quizQuestion == 393 || quizQuestion == 395 || quizQuestion == 397 || quizQuestion == 403
                || quizQuestion == 413 || quizQuestion == 415 || quizQuestion == 417 || quizQuestion == 419 || quizQuestion == 421
                || quizQuestion == 425 || quizQuestion == 439 || quizQuestion == 441 || quizQuestion == 443 || quizQuestion == 445
                || quizQuestion == 455 || quizQuestion == 467) {
            return true;
        }
        return false;
    }

    /**
     * Draws two lines of prompt text, blinking on a 20-frame cycle.
     */
    static final void drawBlinkingPrompt(String first, String second, int offsetY) {
        if (blinkCounter % 20 < 10) {
            commonSprites[1].setPalette(6);
            commonSprites[1].drawAlignedString(gfx, first, 114, 151 + offsetY, Graphics.TOP | Graphics.HCENTER);
            commonSprites[1].drawAlignedString(gfx, second, 114, 168 + offsetY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws the quiz for the current step: two option buttons with the cursor beside the selected
     * label, then prompts or the outcome panel, then the dialog. Mode 0 outside categories 3 and
     * 4, and step 4, show the instructions instead, paging through it frame by frame.
     */
    public static final void drawQuiz(boolean unused) {
        if (demoMode) {
            quizStep = 4;
        }
        gfx.setClip(0, 0, 176, 208);
        if (gameMode == 0 && category != 3 && category != 4) {
            if (drawInstructions(textPage)) {
                textPage++;
            }
            else {
                textPage = 0;
            }
        }
        else {
            if (quizAnswered && quizStep == 0) {
                return;
            }
            switch (quizStep) {
            case 0: {
                if (ScreenFlow.quizMode) {
                    commonSprites[13].setPalette(quizAnswer ? 1 : 0);
                }
                else {
                    // Each category has a pair of palettes, 2*category and 2*category+1, for
                    // the lit and the plain button.
                    commonSprites[13].setPalette(quizAnswer ? 2 * category + 1 : 2 * category);
                }
                commonSprites[13].drawComposite(gfx, 0, 48, 145, 0, 0, 0);
                if (ScreenFlow.quizMode) {
                    commonSprites[13].setPalette(quizAnswer ? 0 : 1);
                }
                else {
                    commonSprites[13].setPalette(quizAnswer ? 2 * category : 2 * category + 1);
                }
                commonSprites[13].drawComposite(gfx, 0, 48, 162, 0, 0, 0);
                setSoftkeys(-5, -3);
                commonSprites[1].setPalette(6);
                boolean yesNo = isYesNoQuestion();
                commonSprites[1].drawAlignedString(gfx, stringAt(stringData, yesNo ? 200 : 198), 151, 151, Graphics.TOP | Graphics.RIGHT);
                commonSprites[1].drawAlignedString(gfx, stringAt(stringData, yesNo ? 201 : 199), 151, 168, Graphics.TOP | Graphics.RIGHT);
                if (blinkCounter % 20 < 10) {
                    if (quizAnswer) {
                        if (yesNo) {
                            commonSprites[1].measureText(stringAt(stringData, 200));
                        }
                        else {
                            commonSprites[1].measureText(stringAt(stringData, 198));
                        }
                    }
                    else if (yesNo) {
                        commonSprites[1].measureText(stringAt(stringData, 201));
                    }
                    else {
                        commonSprites[1].measureText(stringAt(stringData, 199));
                    }
                    int width = BitmapFont.textWidth;
                    // The cursor sits 10 pixels left of the selected label's measured width and 8
                    // below the button top.
                    drawFramedSprite(commonSprites[10], 2, 151 - width - 10, 8 + (quizAnswer ? 145 : 162), 0, 0, 8);
                }
                break;
            }
            case 1:
                drawBlinkingPrompt(stringAt(stringData, 364), stringAt(stringData, 365), 0);
                break;
            case 2:
                setAnimPosition(30, 202);
                drawBlinkingPrompt(stringAt(stringData, 362), stringAt(stringData, 363), 0);
                break;
            case 3: {
                setAnimPosition(30, 202);
                commonSprites[1].setPalette(6);
                String header = stringAt(stringData, 366);
                String text = header + "|" + (isQuizCorrect() ? stringAt(stringData, 367) : stringAt(stringData, 368));
                commonSprites[1].drawTextBlock(gfx, text, 114, 130, 92, 30, 0, true);
                commonSprites[9].drawComposite(gfx, isQuizCorrect() ? 1 : 0, 114, 158, 0, 0, 0);
                drawBlinkingPrompt(stringAt(stringData, 364), stringAt(stringData, 365), 28);
                break;
            }
            case 4:
                if (drawInstructions(textPage)) {
                    textPage++;
                    break;
                }
                textPage = 0;
                break;
            default:
                break;
            }
            if (quizStep != 4) {
                updateAnimation();
                drawDialog(gfx, category, 3);
            }
        }
        drawSoftkeys();
    }

    public static final void drawUnlockScreen() {
        if (gameMode == 1 && specialMode != 0) {
            stringAt(stringData, 602);
        }
        else {
            stringAt(stringData, 58 + category);
        }
        commonSprites[1].setPalette(8);
        commonSprites[1].drawAlignedString(gfx, stringAt(stringData, 320), 88, 40, Graphics.TOP | Graphics.HCENTER);
        commonSprites[1].setPalette(6);
        commonSprites[1].drawTextBlock(gfx, stringAt(stringData, 321), 88, 60, 176, 35, 0, true);
        commonSprites[1].setPalette(6);
        for (int index = 0; index < unlockedCount; index++) {
            commonSprites[1].drawAlignedString(gfx, stringAt(stringData, unlockedIds[index]), 88, 85 + index * 12, Graphics.TOP | Graphics.HCENTER);
        }
        if (gameMode == 1 && specialMode != 0) {
            commonSprites[1].drawAlignedString(gfx, stringAt(stringData, 737), 88, 145, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Prepares the quiz before a test, unless save byte 584 is 1, in which case the flow goes
     * straight to skipScreen. Each new quiz takes the next of 50 questions from the counter at
     * 647; counter value q selects string 369 + 2q, so q = 3 gives 375.
     */
    public static final void startQuiz(int skipScreen, int quizScreen) {
        if (saveData[584] == 1) {
            nextScreen = skipScreen;
            setSoftkeys(-5, -1);
            return;
        }
        nextScreen = quizScreen;
        // A quiz already answered keeps its question when this runs again.
        if (!quizAnswered) {
            int question = (getByte(647) + 1) % 50;
            putByte(647, question);
            quizQuestion = 369 + (question << 1);
            resetDialog();
            setDialogBounds(2, 100);
            setAnimPosition(0, 202);
            moveAnimTo(30, 202);
            addAnimation(0, 1);
            addAnimation(3, 2);
            addAnimation(0, 0);
            startAnimation();
            textPage = 0;
            setSoftkeys(-5, -5);
        }
    }

    /**
     * Picks a comment string index for a score moving from before to after, choosing at random
     * between two neighbouring variants. A drop of up to 5 gives 127 or 128, a bigger drop 129 or
     * 130, and no change 125 or 126. A rise gives 131 + after/20 one time in three (136 at 99 and
     * up); otherwise it gives 119 + (rise-1)/5*2 plus 0 or 1, so a rise of 7 gives 121 or 122.
     */
    public static final int commentFor(int before, int after) {
        if (before > after) {
            return (before - after <= 5 ? 127 : 129) + (random.nextInt() & 0x7fffffff) % 2;
        }
        if (before == after) {
            return 125 + (random.nextInt() & 0x7fffffff) % 2;
        }
        if ((random.nextInt() & 0x7fffffff) % 3 == 0) {
            if (after < 99) {
                return 131 + after / 20;
            }
            return 136;
        }
        return 119 + (after - before - 1) / 5 * 2 + (random.nextInt() & 0x7fffffff) % 2;
    }

    /**
     * Masking the sign bit keeps the remainder non-negative, so the result lies in min..max
     * inclusive: 2..4 yields 2, 3 or 4.
     */
    public static final int randomRange(int min, int max) {
        return (random.nextInt() & 0x7fffffff) % (max - min + 1) + min;
    }

    /**
     * Clears the save image from byte 21 to the end, then unlocks test 0 of every category and the
     * first stage of both special modes. A full reset also writes the default name and the values
     * at 13 to 17. Byte 18 is set only on the very first run.
     */
    public static final void resetSave(boolean full) {
        if (full) {
            if (firstRun) {
                putByte(18, 1);
                firstRun = false;
            }
            putName(7, "");
            putByte(13, 2);
            putShort(14, 1900);
            putByte(16, 1);
            putByte(17, 1);
            putByte(641, 0);
            putByte(646, 0);
        }
        for (int index = 21; index < 782; index++) {
            saveData[index] = 0;
        }
        for (int categoryIndex = 0; categoryIndex < 5; categoryIndex++) {
            unlockTest(categoryIndex, 0);
        }
        putByte(545, 1);
        putByte(546, 1);
        putByte(590, 0);
        putByte(591, 0);
    }

    /**
     * All save accessors index saveData directly, so offsets must stay below 782.
     */
    public static final void putByte(int offset, int value) {
        saveData[offset] = (byte) value;
    }

    public static final byte getByte(int offset) {
        return saveData[offset];
    }

    /**
     * Little-endian: 1900 is stored as 0x6C, then 0x07.
     */
    public static final void putShort(int offset, int value) {
        saveData[offset] = (byte) (value & 0xff);
        saveData[offset + 1] = (byte) (value >> 8 & 0xff);
    }

    /**
     * Sign-extends through the short cast, so 0xFF 0xFF reads back as -1.
     */
    public static final short getShort(int offset) {
        return (short) ((saveData[offset] & 0xff) + ((saveData[offset + 1] & 0xff) << 8));
    }

    public static final void putInt(int offset, int value) {
        saveData[offset] = (byte) (value & 0xff);
        saveData[offset + 1] = (byte) (value >> 8 & 0xff);
        saveData[offset + 2] = (byte) (value >> 16 & 0xff);
        saveData[offset + 3] = (byte) (value >> 24 & 0xff);
    }

    /**
     * Little-endian. The fourth byte lands in the sign bit, so negative ints round-trip.
     */
    public static final int getInt(int offset) {
        return (saveData[offset] & 0xff) + ((saveData[offset + 1] & 0xff) << 8) + ((saveData[offset + 2] & 0xff) << 16) + ((saveData[offset + 3] & 0xff) << 24);
    }

    /**
     * Stores up to 6 characters as code - 32 and pads with zero, so "bob" becomes 66, 79, 66, 0,
     * 0, 0. A space also stores 0 and ends the name when it is read back.
     */
    public static final void putName(int offset, String name) {
        int index = 0;
        while (index < 6) {
            if (index >= name.length()) {
                putByte(offset, 0);
            }
            else {
                putByte(offset, name.charAt(index) - 32);
            }
            index++;
            offset++;
        }
    }

    /**
     * Reads characters until a zero byte or until 6 characters have been read.
     */
    public static final String getName(int offset) {
        String name = "";
        for (int index = 0; index < 6 && getByte(offset) != 0; index++, offset++) {
            name = name + (char) (getByte(offset) + 32);
        }
        return name;
    }

    /**
     * Reads or writes the save image as record 1 of a record store. Reading returns false only
     * when the store has no record, which initGame treats as a first run. Writing creates the
     * record if needed, or stamps the time first when it exists. Exceptions are swallowed.
     */
    public static final boolean syncSave(boolean write) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("/brain.sav", true)).getNumRecords() <= 0) {
                if (!write) {
                    store.closeRecordStore();
                    return false;
                }
                store.addRecord(saveData, 0, 782);
            }
            else if (write) {
                saveTimestamp();
                store.setRecord(1, saveData, 0, 782);
            }
            else {
                store.getRecord(1, saveData, 0);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
        return true;
    }

    /**
     * Starts a fresh letter: nothing previewed, and nameEdit mirrors the committed name.
     */
    static final void resetNameEntry() {
        commitDelay = 0;
        lastKey = -1;
        charIndex = 0;
        nameEdit = nameText;
    }

    private static void commitChar() {
        nameText = nameEdit;
        resetNameEntry();
    }

    /**
     * Multi-tap name entry from digit keys 1-9. Pressing the same key again within the commit
     * delay cycles its letters; a different key commits the previewed letter first, and 27 idle
     * frames commit it too. Bit 0x8000 deletes the last committed letter when nothing is pending;
     * otherwise it drops the pending preview.
     */
    static final void handleNameKeys() {
        int key = -1;
        if ((keys & 2) != 0) {
            key = 1;
        }
        if ((keys & 4) != 0) {
            key = 2;
        }
        if ((keys & 8) != 0) {
            key = 3;
        }
        if ((keys & 0x10) != 0) {
            key = 4;
        }
        if ((keys & 0x20) != 0) {
            key = 5;
        }
        if ((keys & 0x40) != 0) {
            key = 6;
        }
        if ((keys & 0x80) != 0) {
            key = 7;
        }
        if ((keys & 0x100) != 0) {
            key = 8;
        }
        if ((keys & 0x200) != 0) {
            key = 9;
        }
        if ((keys & 0x8000) != 0) {
            if (nameText.length() > 0 && commitDelay == 0) {
                nameText = nameText.substring(0, nameText.length() - 1);
            }
            resetNameEntry();
        }
        if (key >= 0) {
            if (key == lastKey) {
                // Example: key 7 pressed three times previews p, then q, then r.
                charIndex = (charIndex + 1) % keyChars[lastKey].length;
            }
            else {
                commitChar();
                charIndex = 0;
            }
            lastKey = key;
            previewChar(keyChars[lastKey][charIndex]);
            return;
        }
        if (commitDelay > 0) {
            commitDelay--;
            if (commitDelay == 0) {
                commitChar();
            }
        }
    }

    /**
     * Works only while the name has fewer than 6 letters, and restarts the 27-frame commit delay.
     */
    static final void previewChar(char letter) {
        if (nameText.length() < 6) {
            commitDelay = 27;
            nameEdit = nameText + letter;
        }
    }

    /**
     * Moves the freshly loaded sounds into soundData, which playSound reads, after dropping any
     * previous player.
     */
    static final void takeSounds() {
        releaseSounds();
        soundData = sounds;
        sounds = null;
        BitmapFont.collectGarbage();
    }

    /**
     * Stops the player only if it is running.
     */
    static final void pauseSound() {
        if (soundEnabled && player != null && player.getState() == Player.STARTED) {
            try {
                player.stop();
                return;
            }
            catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Starts sound n unless sound is off or ScreenFlow.keySoundsOnly is set. A running sound is
     * kept when the new one's sample size is not larger, so a repeat of the running sound is
     * dropped too; and a new sound within 500 ms of the last start is dropped.
     */
    static final void playSound(int sound) {
        if (sound >= 0 && soundEnabled && !ScreenFlow.keySoundsOnly) {
            if (player != null && currentSound >= 0 && player.getState() == Player.STARTED && sampleSizes[sound] <= sampleSizes[currentSound]) {
                return;
            }
            if (player != null && sound == currentSound && player.getState() == Player.STARTED) {
                lastSoundTime = currentTime;
                return;
            }
            if (player != null) {
                stopSound();
            }
            if (currentTime - lastSoundTime < 500L) {
                return;
            }
            lastSoundTime = currentTime;
            currentSound = sound;
            try {
                byte[] data;
                // a "RIFF" header marks WAV data, anything else is MIDI
                if ((data = (byte[]) soundData[currentSound])[0] == 82 && data[1] == 73 && data[2] == 70 && data[3] == 70) {
                    player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
                }
                else {
                    player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
                }
                player.realize();
                player.start();
                Thread.yield();
                return;
            }
            catch (Exception ex) {
                return;
            }
        }
    }

    static final void stopSound() {
        try {
            if (player == null) {
                return;
            }
            player.stop();
            player.close();
            player = null;
        }
        catch (Exception ex) {}
        player = null;
    }

    /**
     * Forgets soundData and tears down the player. Each step has its own try, so one failure does
     * not skip the rest.
     */
    static final void releaseSounds() {
        currentSound = -1;
        soundData = null;
        if (player == null) {
            return;
        }
        try {
            player.stop();
        }
        catch (Exception ex) {}
        try {
            player.deallocate();
        }
        catch (Exception ex) {}
        try {
            player.close();
        }
        catch (Exception ex) {}
        player = null;
        BitmapFont.collectGarbage();
    }

    /**
     * Ends the run loop and releases the sounds; with save set, the save image is written first.
     */
    public static final void cleanup(boolean save) {
        if (save) {
            syncSave(true);
        }
        runFlags &= ~1;
        releaseSounds();
    }

    /**
     * Drops the player reference without stopping it; run calls this on exit.
     */
    static final void dropPlayer() {
        player = null;
    }

    public static final void vibrate() {
        if (vibrationEnabled) {
            try {
                Display.getDisplay(GloftMBRC.instance).vibrate(300);
                return;
            }
            catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Resets the game to its start: no mode, an empty state queue, the clock started, the save
     * loaded or created, and intro state 3 queued behind the exit and enter transitions, so the
     * queue reads 1, 0, 3.
     */
    public static final void initGame() {
        gameMode = -1;
        testIndex = -1;
        difficulty = -1;
        category = 6;
        ScreenFlow.lastMenuState = 6;
        stateHead = 0;
        stateTail = 0;
        stateCount = 0;
        stateExit = false;
        stateEnter = true;
        states = new int[32];
        for (int index = 0; index < 32; index++) {
            states[index] = -1;
        }
        currentTime = System.currentTimeMillis();
        frameCount = 0;
        stateCounter = 0;
        if (syncSave(false)) {
            firstRun = false;
        }
        else {
            resetSave(true);
        }
        pushState(3, true);
    }

    /**
     * Takes the frame's pressed bits and updates auto-repeat: while a key stays held, keysRepeat
     * holds its bits from the fifth frame on. A frame whose keys are a softkey alone feeds that
     * bit straight to keyReleased, so a softkey never stays in keyHeld.
     */
    public static final void updateKeys(int pressed) {
        keys = pressed;
        if (keyHeld != -1) {
            keyHoldTime++;
            if (keyHoldTime > 4) {
                keysRepeat = keyHeld;
            }
            else {
                keysRepeat = 0;
            }
        }
        else {
            keyHoldTime = 0;
            keysRepeat = 0;
        }
        if (keys == 4096) {
            GloftMBRC.canvas.keyReleased(4096);
            return;
        }
        if (keys == 8192) {
            GloftMBRC.canvas.keyReleased(8192);
            return;
        }
    }

    /**
     * Appends a state to the ring queue, preceded by states 1 and 0 when withTransition is set and
     * the state is not itself a transition. Returns false when the queue is full; tail + 1 == head
     * marks full, so at most 31 entries fit.
     */
    public static final boolean pushState(int state, boolean withTransition) {
        if (state != 0 && state != 1 && withTransition) {
            if (!pushState(1, true)) {
                return false;
            }
            if (!pushState(0, true)) {
                return false;
            }
        }
        if ((stateTail + 1 & 0x1f) == stateHead) {
            return false;
        }
        states[stateTail] = state;
        stateTail = ++stateTail & 0x1f;
        stateCount++;
        return true;
    }

    /**
     * Places a state in the slot just before the head and flags it. renderFrame then moves the
     * head back onto it, so it runs next and the interrupted state resumes after it exits.
     */
    public static final boolean insertState(int state) {
        if ((stateTail + 1 & 0x1f) == stateHead) {
            return false;
        }
        statePushed = true;
        states[(stateHead + 32 - 1) % 32] = state;
        stateCount++;
        return true;
    }

    /**
     * The running state exits, its slot is cleared to -1, and the following state starts without
     * an entry event.
     */
    public static final void exitAndDropState() {
        stateExit = true;
        stateDrop = true;
    }

    /**
     * Drops everything queued after the running state.
     */
    public static final void clearStates() {
        stateTail = (stateHead + 1) % 32;
        stateCount = 1;
    }

    /**
     * Returns the first queued state after the head that is not a transition (0 or 1), or -1 if
     * there is none.
     */
    public static final int nextGameState() {
        if (stateHead != stateTail) {
            for (int index = stateHead + 1 & 0x1f; index != stateTail; index = index + 1 & 0x1f) {
                if (states[index] != 0 && states[index] != 1) {
                    return states[index];
                }
            }
        }
        return -1;
    }

    public static final int currentState() {
        return states[stateHead];
    }

    /**
     * Requests that the running state exit at the end of this frame, if the queue is not empty.
     */
    public static final boolean nextState() {
        if (stateHead != stateTail) {
            stateExit = true;
            return true;
        }
        return false;
    }

    /**
     * Routes an event to the handler of the running state. Events seen in this class: 0 on entry,
     * 1 and 2 every frame, 3 on exit, and 6 from showNotify. Unlisted states, such as -1, receive
     * nothing.
     */
    public static final void dispatchState(int event) {
        if (states[stateHead] == 0) {
            ScreenFlow.runTransitionIn(event);
            return;
        }
        if (states[stateHead] == 1) {
            ScreenFlow.runTransitionOut(event);
            return;
        }
        if (states[stateHead] == 2) {
            ScreenFlow.runBrainCheck(event);
            return;
        }
        if (states[stateHead] == 3) {
            ScreenFlow.runIntro(event);
            return;
        }
        if (states[stateHead] == 5) {
            ScreenFlow.runLoading(event);
            return;
        }
        if (states[stateHead] == 6) {
            ScreenFlow.runMainMenu(event);
            return;
        }
        if (states[stateHead] == 40) {
            ScreenFlow.runPauseMenu(event);
            return;
        }
        if (states[stateHead] == 7) {
            ScreenFlow.runLevelStart(event);
            return;
        }
        if (states[stateHead] == 100) {
            ScreenFlow.runRewardStep(event);
            return;
        }
        if (states[stateHead] == 1000) {
            ScreenFlow.runClockScreen(event);
            return;
        }
        if (states[stateHead] == 101) {
            ScreenFlow.runAttract(event);
            return;
        }
        if (states[stateHead] == 8) {
            ScreenFlow.runStatistics(event);
            return;
        }
        if (states[stateHead] == 11) {
            ScreenFlow.runHelpPages(event);
            return;
        }
        if (states[stateHead] == 12) {
            ScreenFlow.runPracticeMenu(event);
            return;
        }
        if (states[stateHead] == 13) {
            ScreenFlow.runTestResult(event);
            return;
        }
        if (states[stateHead] == 141) {
            ScreenFlow.runBrainCheckResult(event);
            return;
        }
        if (states[stateHead] == 14) {
            ScreenFlow.runResults(event);
            return;
        }
        if (states[stateHead] == 140) {
            ScreenFlow.runBrightness(event);
            return;
        }
        if (states[stateHead] == 15) {
            Screens.runTest0(event);
            return;
        }
        if (states[stateHead] == 16) {
            Screens.runTest1(event);
            return;
        }
        if (states[stateHead] == 17) {
            Screens.runTest2(event);
            return;
        }
        if (states[stateHead] == 18) {
            Screens.runTest3(event);
            return;
        }
        if (states[stateHead] == 19) {
            Screens.runTest4(event);
            return;
        }
        if (states[stateHead] == 20) {
            Screens.runTest5(event);
            return;
        }
        if (states[stateHead] == 24) {
            Screens.runTest9(event);
            return;
        }
        if (states[stateHead] == 25) {
            Screens.runTest10(event);
            return;
        }
        if (states[stateHead] == 26) {
            Screens.runTest11(event);
            return;
        }
        if (states[stateHead] == 21) {
            Screens.runTest6(event);
            return;
        }
        if (states[stateHead] == 22) {
            Screens.runTest7(event);
            return;
        }
        if (states[stateHead] == 23) {
            Screens.runTest8(event);
            return;
        }
        if (states[stateHead] == 27) {
            Screens.runTest12(event);
            return;
        }
        if (states[stateHead] == 28) {
            Screens.runTest13(event);
            return;
        }
        if (states[stateHead] == 29) {
            Screens.runTest14(event);
            return;
        }
        if (states[stateHead] == 10) {
            ScreenFlow.runOptionsMenu(event);
            return;
        }
        if (states[stateHead] == 9) {
            ScreenFlow.runCreditsMenu(event);
            return;
        }
        if (states[stateHead] == 41) {
            ScreenFlow.runNameEntry(event);
            return;
        }
        if (states[stateHead] == 44) {
            ScreenFlow.runTimedPopup(event);
            return;
        }
        if (states[stateHead] == 55) {
            ScreenFlow.runDateEntry(event);
            return;
        }
        if (states[stateHead] == 56) {
            ScreenFlow.runKeyInput(event);
            return;
        }
    }

    /**
     * One frame of the game, run from paint. It skips while the canvas is hidden, reads the keys,
     * sends the entry event, the two per-frame events and the exit event to the running state, and
     * advances the queue. An inserted state takes over only after the current frame has run, and
     * an exit moves the head one slot forward.
     */
    public static final void renderFrame(Graphics graphics) {
        if (flow == null) {
            flow = new ScreenFlow();
        }
        if (screens == null) {
            screens = new Screens();
        }
        if ((runFlags & 2) != 0) {
            return;
        }
        blinkCounter++;
        // A new wrapper is made per paint, so gfx is only valid inside this call.
        gfx = new ScaledGraphics(graphics);
        updateKeys(keysPressed);
        keysReleased = 0;
        keysPressed = 0;
        if (stateEnter) {
            dispatchState(0);
            BitmapFont.lineEndsReady = false;
            stateEnter = false;
        }
        int phase = gamePhase;
        dispatchState(1);
        dispatchState(2);
        // A phase change hides the press-key prompt for 18 frames.
        if (gamePhase != phase) {
            promptDelay = 18;
        }
        if (promptDelay > 0) {
            promptDelay--;
        }
        // The inserted state becomes current and gets its entry event on the next frame.
        if (statePushed) {
            statePushed = false;
            stateHead = (stateHead + 32 - 1) % 32;
            stateEnter = true;
        }
        if (stateExit) {
            dispatchState(3);
            stateExit = false;
            // After a drop, the next state gets no entry event.
            if (!stateDrop) {
                stateEnter = true;
            }
            else {
                states[stateHead] = -1;
            }
            stateDrop = false;
            // The head only advances when another entry is queued, so the last state is never
            // popped off.
            if (stateHead != stateTail) {
                stateHead = (stateHead + 1) % 32;
                stateCount--;
            }
        }
        frameCount++;
        // The first time the main menu runs, sound 0 starts.
        if (states[stateHead] == 6 && !menuMusicStarted) {
            playSound(0);
            menuMusicStarted = true;
        }
    }

    /**
     * Blinks string 204 on an 800 ms wall-clock cycle, visible from 401 to 799 ms, and stays
     * hidden while promptDelay counts down.
     */
    public static final void drawPressKey(BitmapFont font, int x, int y, int anchor) {
        if (promptDelay != 0) {
            return;
        }
        if (System.currentTimeMillis() % 800L > 400L) {
            font.drawAlignedString(gfx, stringAt(stringData, 204), x, y, anchor);
        }
    }

    /**
     * Builds the canvas in full-screen mode, then initialises the game state.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        initGame();
        BitmapFont.collectGarbage();
    }

    /**
     * When the loop flag is already set, this call comes from a second thread and only drains the
     * load steps, so loading runs alongside painting. Otherwise it becomes the game loop: measure
     * frame time, repaint and wait for the paint to finish, then sleep about 10 ms, until bit 1 is
     * cleared. After the loop it drops the player and ends the app.
     */
    public final void run() {
        if ((runFlags & 1) != 0) {
            while (loadTotal >= 0 && loadStep < loadTotal) {
                loadStepDone();
                Thread.yield();
            }
            return;
        }
        runFlags |= 1;
        while ((runFlags & 1) != 0) {
            lastTime = currentTime;
            currentTime = System.currentTimeMillis();
            frameTime = currentTime - lastTime;
            // Longer gaps, or a clock going backwards, count as a 100 ms frame.
            if (frameTime > 300L || frameTime < 0L) {
                frameTime = 100L;
            }
            if ((runFlags & 2) == 0) {
                repaint();
                Thread.yield();
                serviceRepaints();
            }
            try {
                for (int index = 0; index < 5; index++) {
                    Thread.yield();
                }
                Thread.sleep(10L);
            }
            catch (Exception ex) {}
        }
        dropPlayer();
        Display.getDisplay(GloftMBRC.instance).setCurrent(null);
        GloftMBRC.instance.destroyApp(true);
    }

    /**
     * Errors thrown while rendering are printed and that frame is dropped, so a single failure
     * does not end the loop.
     */
    public final void paint(Graphics graphics) {
        try {
            renderFrame(graphics);
            return;
        }
        catch (Error error) {
            System.out.println(error);
            error.printStackTrace();
            return;
        }
    }

    /**
     * Resumes painting, clears key state held over from before the hide, and restarts sound for
     * menu-type states: 5..12, 44, or 41 sitting over one of them.
     */
    public final void showNotify() {
        runFlags &= ~2;
        if ((keysPressed | keysReleased | keyHeld | keyHoldTime | keys | keysRepeat) != 0) {
            keysRepeat = 0;
            keys = 0;
            keyHoldTime = 0;
            keyHeld = 0;
            keysReleased = 0;
            keysPressed = 0;
        }
        if (states[stateHead] >= 5 && states[stateHead] <= 12
                || states[stateHead] == 41 && states[(stateHead + 1) % 32] >= 5 && states[(stateHead + 1) % 32] <= 12
                || states[stateHead] == 44) {
            stopSound();
            playSound(currentSound);
        }
        dispatchState(6);
    }

    /**
     * Pauses painting and sound. A test in play past phase 1 gets state 40 inserted, so the test
     * resumes behind it.
     */
    public final void hideNotify() {
        if (states[stateHead] >= 15 && states[stateHead] <= 29 && gamePhase > 1) {
            insertState(40);
        }
        if (states[stateHead] >= 5 && states[stateHead] <= 12
                || states[stateHead] == 41 && states[(stateHead + 1) % 32] >= 5 && states[(stateHead + 1) % 32] <= 12
                || states[stateHead] == 44) {
            pauseSound();
        }
        else {
            stopSound();
        }
        stopSound();
        runFlags |= 2;
        // When hidden on state 40, its menu cursor resets unless the slot before it holds 41.
        if (states[stateHead] == 40 && states[(stateHead + 32 - 1) % 32] != 41) {
            menuIndex = 0;
        }
        // When hidden on the state 55 screen, dateDigits[0] is reset.
        if (states[stateHead] == 55 && dateDigits != null) {
            dateDigits[0] = 0;
        }
    }

    /**
     * Bits accumulate until the next paint; keyHeld keeps the latest key for auto-repeat.
     */
    protected final void keyPressed(int keyCode) {
        int mapped = mapKey(keyCode);
        keysPressed |= mapped;
        keyHeld = mapped;
    }

    protected final void keyReleased(int keyCode) {
        int mapped = mapKey(keyCode);
        keysReleased |= mapped;
        keyHeld = -1;
    }

    /**
     * Translates key codes, sign ignored, into the bit set used across the game. Codes 1 to 7, 20,
     * 23 and 24 cover directions, select and softkeys; '0' to '9' map to bits 1 to 0x200; '#' maps
     * to 0x400 and '*' to 0x800. Unknown codes give 0.
     */
    protected final int mapKey(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
        case 1:
            return 16384;
        case 2:
            return 131072;
        case 3:
            return 32768;
        case 4:
            return 65536;
        case 5:
        case 20:
            return 262144;
        case 6:
            return 8192;
        case 7:
            return 4096;
        case 23:
            return 524288;
        case 24:
            return 1048576;
        case Canvas.KEY_POUND:
            return 1024;
        case Canvas.KEY_STAR:
            return 2048;
        case Canvas.KEY_NUM0:
            return 1;
        case Canvas.KEY_NUM1:
            return 2;
        case Canvas.KEY_NUM2:
            return 4;
        case Canvas.KEY_NUM3:
            return 8;
        case Canvas.KEY_NUM4:
            return 16;
        case Canvas.KEY_NUM5:
            return 32;
        case Canvas.KEY_NUM6:
            return 64;
        case Canvas.KEY_NUM7:
            return 128;
        case Canvas.KEY_NUM8:
            return 256;
        case Canvas.KEY_NUM9:
            return 512;
        default:
            return 0;
        }
    }

    /**
     * Closes the resource stream, if any, and rewinds the position used by copyResource.
     */
    public static final void closeStream() {
        try {
            resourceStream.close();
        }
        catch (Exception ex) {}
        resourceStream = null;
        streamPosition = 0;
    }

    /**
     * Reads string index from a packed table. Byte 0 is the number width w; a w-byte count follows
     * from byte 1, and w-byte offsets, one per string, start at byte 3. Text begins at the offset
     * plus count*w + 3 and runs to a zero byte, each byte becoming one char. Example with w = 2
     * and count 700: string 5's offset is read from bytes 13-14, and its text starts 1403 bytes
     * after that offset.
     */
    public static final String stringAt(byte[] table, int index) {
        if (table == null) {
            return fallbackStrings[index];
        }
        byte width = table[0];
        int count = 0;
        for (int position = 0; position < width; position++) {
            count = (count << 8) + (table[position + 1] & 0xff);
        }
        int offset = 0;
        for (int position = 0; position < width; position++) {
            offset = (offset << 8) + (table[position + 3 + index * width] & 0xff);
        }
        int start;
        int end;
        for (end = start = offset + (count * width + 3); table[end] != 0; end++) {}
        String text = null;
        try {
            char[] chars = new char[end - start];
            for (int position = 0; position < end - start; position++) {
                chars[position] = (char) table[start + position];
            }
            text = new String(chars);
        }
        catch (Exception ex) {}
        return text;
    }

    /**
     * Replaces the first occurrence of token; the token must occur in text.
     */
    public static final String replace(String text, String token, String replacement) {
        int indexOf = text.indexOf(token);
        return text.substring(0, indexOf) + replacement + text.substring(indexOf + token.length());
    }

    /**
     * Reads each resource file once, in id order, into packs; consecutive ids with the same name
     * share one slot. The != compares references, which works because spriteNameOf returns string
     * literals. The slot numbering produced here is what spriteGroupOf must match.
     */
    public static final void loadPacks() {
        packs = new byte[28][];
        String previous = "";
        int pack = 0;
        String name;
        for (int id = 0; (name = spriteNameOf(id)).length() != 0; id++) {
            if (previous != name) {
                try {
                    // The whole file, read to its end.
                    packs[pack] = ResourceReader.readResource("/" + name);
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
                pack++;
                previous = name;
            }
        }
    }

    /**
     * Returns a fresh copy of one resource, sliced from its pack by the id tables; id 2 copies
     * 4297 bytes from offset 4439 of pack 1. When resourceStream is null, as this method leaves
     * it, the position starts at zero and the copy starts at the table offset. last closes the
     * stream; otherwise the position is advanced. Returns null on any failure or on a negative
     * skip.
     */
    public static final byte[] copyResource(int id, boolean last) {
        int pack = spriteGroupOf(id);
        int offset = spriteOffsetOf(id);
        int size = spriteSizeOf(id);
        if (currentPack != pack) {
            currentPack = pack;
        }
        if (resourceStream == null) {
            streamPosition = 0;
        }
        int skip;
        if ((skip = offset - streamPosition) >= 0) {
            try {
                byte[] bytes = new byte[size];
                System.arraycopy(packs[pack], skip, bytes, 0, size);
                if (last) {
                    closeStream();
                }
                else {
                    streamPosition += skip + size;
                }
                resourceStream = null;
                return bytes;
            }
            catch (Exception ex) {
                return null;
            }
        }
        return null;
    }
}
