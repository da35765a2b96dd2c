/*
 * Builds the game's 21 resource packs and /levels.dat.
 *
 *   java res/MakePacks.java <outDir>
 *
 * Each pack file is named as GameCanvas.spriteNameOf(id) returns and holds each of its ids at
 * spriteOffsetOf(id), exactly spriteSizeOf(id) bytes long (padded with zeros). The three id tables
 * are copied below. Sprites and fonts are written in BitmapFont.load's format: sprites are
 * placeholder boxes, fonts are rendered from DejaVu. STRINGS is built from strings.txt (next to
 * this file). Sounds are silent WAV files. The tool exits with 1 when a resource does not fit.
 *
 * To add frames or animations to a test's sprite, edit only the line of its id in sprites().
 */
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MakePacks {

    // ---------------------------------------------------------------- the id tables (GameCanvas)

    /** Pack name and its first and last id, as spriteNameOf. */
    static final Object[][] PACKS = {
        {"SPRITES_GAMELOFT", 0, 0}, {"SPRITES_COMMON", 1, 18}, {"SPRITES_BG", 19, 19},
        {"SPRITES_MENU", 20, 22}, {"SPRITES_COUNTDOWN", 23, 24}, {"SPRITES_COMBINE", 25, 25},
        {"SPRITES_BUBBLES", 26, 28}, {"SPRITES_SAILORFROG", 29, 30},
        {"SPRITES_CONSTELLATIONS", 31, 33}, {"SPRITES_ILLUMINATE", 34, 34},
        {"SPRITES_PITSTOP", 35, 36}, {"SPRITES_FRACTIONS", 37, 39}, {"SPRITES_YESORNO", 40, 40},
        {"SPRITES_DOMINO", 41, 41}, {"STRINGS", 42, 42}, {"SPRITES_INTRO", 43, 44},
        {"SPRITES_GRADE", 45, 46}, {"SPRITES_STRESS", 47, 48}, {"SPRITES_NUMBERS", 49, 49},
        {"SPRITES_ESCAPE", 50, 50}, {"COMMON_GAMESOUNDS", 51, 75},
    };

    /** spriteSizeOf, ids 0..75. */
    static final int[] SIZE = {
        9290, 4439, 4297, 6257, 412, 4769, 1773, 7139, 3557, 5641,             // 0-9
        967, 145, 588, 8722, 310, 502, 759, 990, 936, 378,                     // 10-19
        7849, 407, 9134, 873, 1154, 1769, 4521, 1266, 1108, 3004,              // 20-29
        736, 2749, 146, 347, 1958, 557, 18180, 3269, 1242, 1149,               // 30-39
        2655, 7816, 28679, 37144, 15501, 1339, 1446, 3087, 840, 10135,         // 40-49
        2195, 777, 537, 277, 1284, 4844, 1912, 2420, 4044, 4672,               // 50-59
        2532, 227, 272, 339, 4844, 4844, 4844, 444, 2700, 204,                 // 60-69
        193, 173, 245, 636, 4044, 1257,                                        // 70-75
    };

    /** spriteOffsetOf, ids 0..75. */
    static final int[] OFFSET = {
        0, 0, 4439, 8736, 14993, 15405, 20174, 21947, 29086, 32643,           // 0-9
        38284, 39251, 39396, 39984, 48706, 49016, 49518, 50277, 51267, 0,      // 10-19
        0, 7849, 8256, 0, 873, 0, 0, 4521, 5787, 0,                            // 20-29
        3004, 0, 2749, 2895, 0, 0, 557, 0, 3269, 4511,                         // 30-39
        0, 0, 0, 0, 37144, 0, 1339, 0, 3087, 0,                                // 40-49
        0, 0, 777, 1314, 1591, 2875, 7719, 9631, 12051, 16095,                 // 50-59
        20767, 23299, 23526, 23798, 24137, 28981, 33825, 38669, 39113, 41813,  // 60-69
        42017, 42210, 42383, 42628, 43264, 47308,                              // 70-75
    };

    static final int IDS = 76;
    static final byte[][] content = new byte[IDS][];

    // ---------------------------------------------------------------- colours

    /** The 16 palettes every font (and the timer digits) has; ^N in a string selects N. */
    static final int[] FONT_COLOURS = {
        0x000000, 0x000000, 0xE02020, 0xFFFFFF, 0xFFFFFF, 0x102060, 0xFFFFFF, 0xC0C0C0,
        0xFFE040, 0x40D040, 0xFF9020, 0x40E0F0, 0x000000, 0x606060, 0xFF4040, 0x3060F0,
    };

    static final int RED = 0xE02020, GREEN = 0x30B040, BLUE = 0x3060D0, YELLOW = 0xE0C020,
            ORANGE = 0xE08020, PURPLE = 0x9040C0, CYAN = 0x30B0C0, GREY = 0x909090,
            DARK = 0x303040, WHITE = 0xF0F0F0;

    // ---------------------------------------------------------------- the sprite table

    /** One call per resource id; coordinates are the game's 176x208 logical pixels. */
    static void sprites() {
        // id 0, SPRITES_GAMELOFT: the logo, centred.
        put(0, new Sprite(true, pal(BLUE)).box(0, 120, 40, -60, -20));

        // id 1, common slot 0: brain meter and loading bar. Shades: 0-2 background pulse,
        // 3 fill, 4 highlight.
        Sprite meter = new Sprite(true, pal(DARK, 0x404858, 0x505870, GREEN, YELLOW),
                pal(0x402020, 0x583030, 0x704040, ORANGE, WHITE));
        meter.box(0, 104, 12, -52, -14, 0).box(1, 104, 12, -52, -14, 1).box(2, 104, 12, -52, -14, 2);
        meter.anim(0, 2, 0, 1, 2, 1);
        for (int k = 3; k <= 13; k++)
            meter.box(k, 100 * (k - 3) / 10, 8, -50, -12, 3);
        meter.box(14, 104, 12, -52, -14, 4);
        for (int k = 16; k <= 30; k++)
            meter.box(k, 100 * (k - 16) / 14, 8, -50, -12, 3);
        put(1, meter);

        // id 2, slot 2: softkey icons.
        put(2, new Sprite(true, pal(GREEN, RED, BLUE, YELLOW)).box(0, 12, 10, 0, 0, 0)
                .box(1, 12, 10, 0, 0, 1).box(2, 12, 10, 0, 0, 2).box(3, 12, 10, 0, 0, 3));

        // Fonts: file, pixel size, alpha levels, characters, groups, dark outline. The outline
        // keeps light text readable on the white boxes the game also draws it on; the small text
        // has one level, so its white strokes stay solid inside the outline.
        put(3, font("DejaVuSans-Bold.ttf", 13, 3, TEXT_CHARS, 157, true));           // slot 4, medium
        put(5, font("DejaVuSansCondensed-Bold.ttf", 9, 1, TEXT_CHARS, 157, true));   // slot 1, small text
        put(7, font("DejaVuSans-Bold.ttf", 12, 3, TEXT_CHARS, 157, true));           // slot 5
        put(9, font("DejaVuSans-Bold.ttf", 15, 1, TEXT_CHARS, 157, true));           // slot 3, titles
        put(8, font("DejaVuSans-Bold.ttf", 27, 1, BIG_CHARS, 157, false));           // slot 7, countdown
        put(6, levelFont());                                                     // slot 8, level

        // id 4: the stat table.
        put(4, statTable());

        // id 10, slot 6: timer digits, frames 0..9.
        put(10, digitSprite("DejaVuSans-Bold.ttf", 13, 1));

        // ids 11, 15, 18: spare.
        put(11, new Sprite(false, pal(GREY)).box(0, 8, 8, 0, 0));
        put(15, new Sprite(false, pal(GREY)).box(0, 8, 8, 0, 0));
        put(18, new Sprite(false, pal(GREY)).box(0, 8, 8, 0, 0));

        // id 12, slot 9: right/wrong panel; frame 0 wrong, frame 1 right.
        put(12, new Sprite(true, pal(RED, GREEN)).box(0, 40, 30, -20, -15, 0)
                .box(1, 40, 30, -20, -15, 1).anim(0, 12, 0).anim(1, 12, 1));

        // id 13, slot 11: dialog mascot, anchored at its feet.
        Sprite mascot = new Sprite(true, pal(0xC08040, 0xC89050, 0xB07030, 0xD0A060, 0xA06830,
                0xC08850, 0xB88040, 0xD09858, 0xA87838));
        for (int k = 0; k <= 8; k++) {
            int w = 36 - (k % 3) * 2, h = 48 - (k % 2) * 3;
            mascot.box(k, w, h, -w / 2, -h, k);
        }
        for (int n = 0; n <= 8; n++)
            mascot.anim(n, 3, n, (n + 1) % 9, n, (n + 2) % 9);
        put(13, mascot);

        // id 14, slot 10: cursor.
        put(14, new Sprite(true, pal(WHITE, YELLOW, ORANGE)).box(0, 8, 8, 0, -4, 0)
                .box(1, 8, 8, 0, -4, 1).box(2, 8, 8, 0, -4, 2));

        // id 16, slot 13: quiz answer buttons; palette 2c plain, 2c+1 lit, per category c.
        put(16, new Sprite(true, pal(0x804040), pal(RED), pal(0x406080), pal(BLUE), pal(0x408048),
                pal(GREEN), pal(0x807840), pal(YELLOW), pal(0x684880), pal(PURPLE))
                .box(0, 108, 15, 0, 0));

        // id 17, slot 15: menu buttons; palettes 0..5 lit (categories 0..4, 5 neutral),
        // 6..11 plain.
        put(17, new Sprite(true, pal(RED), pal(BLUE), pal(GREEN), pal(YELLOW), pal(PURPLE), pal(GREY),
                pal(0x803030), pal(0x304880), pal(0x307038), pal(0x807028), pal(0x583078), pal(0x585858))
                .box(0, 8, 8, 0, 0).box(1, 160, 30, -80, 0).box(2, 160, 15, -80, 0).box(3, 102, 15, -51, 0));

        // id 19, SPRITES_BG: full-screen background (no outline: the pack has 378 bytes).
        put(19, new Sprite(false, pal(0x203050)).box(0, 176, 208, 0, 0));

        // ids 20-22, SPRITES_MENU: menu icons (frame 7, palette 0, is under the timer's digits),
        // spare, backdrop.
        Sprite icons = new Sprite(true, pal(DARK), pal(BLUE), pal(GREEN), pal(YELLOW), pal(PURPLE), pal(GREY));
        for (int k = 0; k <= 7; k++)
            icons.box(k, 12, 12, 0, 0);
        put(20, icons);
        put(21, new Sprite(false, pal(GREY)).box(0, 8, 8, 0, 0));
        put(22, new Sprite(true, pal(0x304070)).box(0, 176, 100, 0, 0));

        // ids 23-24, SPRITES_COUNTDOWN: the frame around the countdown box, palettes 0..3 for
        // 3, 2, 1 and go.
        put(23, new Sprite(true, pal(RED), pal(ORANGE), pal(YELLOW), pal(GREEN)).box(0, 76, 76, -38, -38));
        put(24, new Sprite(false, pal(GREY)).box(0, 8, 8, 0, 0));

        // ids 43-44, SPRITES_INTRO: title and picture.
        put(43, new Sprite(true, pal(BLUE)).box(0, 150, 60, -75, -30));
        put(44, new Sprite(true, pal(ORANGE)).box(0, 80, 80, -40, -40));

        // ids 45-46, SPRITES_GRADE: grades 0 (best) .. 5 (worst).
        Sprite grades = new Sprite(true, pal(YELLOW, GREEN, CYAN, BLUE, ORANGE, RED));
        for (int k = 0; k <= 5; k++)
            grades.box(k, 40, 40, -20, -20, k);
        put(45, grades);
        put(46, new Sprite(false, pal(GREY)).box(0, 8, 8, 0, 0));

        // Test packs.
        // SPRITES_COMBINE: 25 frame 0 a number tile, 1 a sign tile; palette 0 plain, 1 lit.
        put(25, new Sprite(true, pal(WHITE), pal(YELLOW)).box(0, 36, 26, -18, -13).box(1, 24, 26, -12, -13));
        // SPRITES_BUBBLES: 26 a bubble (palettes 0..4, one per bubble), 27 the ring of the
        // chosen one, 28 the sea floor.
        put(26, new Sprite(true, pal(0x90E0F0), pal(0xA0C0F8), pal(0xA0E8B0), pal(0xD0B0F0), pal(0xF8C0D0))
                .box(0, 46, 40, -23, -20));
        put(27, new Sprite(true, pal(YELLOW)).box(0, 54, 48, -27, -24));
        put(28, new Sprite(false, pal(0xC0A060)).box(0, 176, 14, 0, 0));
        // SPRITES_SAILORFROG: 29 the frog with its white cap, anchored at its feet (frame 1
        // jumps); 30 frame 0 the boat with mast and sail, frame 1 a stop buoy (palette 0 green,
        // 1 red).
        put(29, new Sprite(true, pal(GREEN, WHITE)).box(0, 20, 14, -10, -14).box(0, 12, 4, -6, -18, 1)
                .box(1, 20, 14, -10, -17).box(1, 12, 4, -6, -21, 1));
        put(30, new Sprite(true, pal(0x8B5A2B, WHITE, GREEN), pal(0x8B5A2B, WHITE, RED)).box(0, 64, 12, -32, 0)
                .box(0, 3, 24, 16, -24).box(0, 14, 18, 20, -22, 1).box(1, 30, 18, -15, -9, 2));
        // SPRITES_CONSTELLATIONS: 31 a star, frame 0 on the big sky, 1 on the small ones;
        // 32 a grid dot; 33 the frame behind the chosen sky.
        put(31, new Sprite(true, pal(YELLOW)).box(0, 10, 10, -5, -5).box(1, 6, 6, -3, -3));
        put(32, new Sprite(false, pal(0x607090)).box(0, 2, 2, -1, -1));
        put(33, new Sprite(true, pal(ORANGE)).box(0, 56, 56, -28, -28));
        // SPRITES_ILLUMINATE: a cell centred, palette 0 dark, 1 lit.
        put(34, new Sprite(true, pal(0x304060), pal(YELLOW)).box(0, 40, 36, -20, -18));
        // SPRITES_PITSTOP: 35 a pit box from its top centre, palette 0 plain, 1 chosen; 36 a car
        // with four wheels, centred, one palette per colour.
        put(35, new Sprite(true, pal(0x606060), pal(0xB0B0B0)).box(0, 22, 46, -11, 0));
        Sprite car = new Sprite(true, pal(RED, DARK), pal(BLUE, DARK), pal(GREEN, DARK), pal(YELLOW, DARK),
                pal(PURPLE, DARK), pal(CYAN, DARK), pal(ORANGE, DARK), pal(WHITE, DARK));
        car.box(0, 4, 7, -8, -10, 1).box(0, 4, 7, 4, -10, 1).box(0, 4, 7, -8, 4, 1).box(0, 4, 7, 4, 4, 1)
                .box(0, 12, 26, -6, -13, 0);
        put(36, car);
        // SPRITES_FRACTIONS: 37 a card from its top centre, 38 the bar of parts, 39 a key.
        put(37, new Sprite(true, pal(WHITE)).box(0, 76, 120, -38, 0));
        put(38, new Sprite(true, pal(0x404860)).box(0, 62, 14, -31, -1));
        put(39, new Sprite(true, pal(GREY)).box(0, 20, 14, -10, -7));
        // SPRITES_YESORNO: a shape centred, frame 0 big, 1 small; palettes red, blue, green.
        put(40, new Sprite(true, pal(RED), pal(BLUE), pal(GREEN)).box(0, 26, 26, -13, -13).box(1, 12, 12, -6, -6));
        // SPRITES_DOMINO: a domino half from its top left, palette 0 face, 1 hidden.
        put(41, new Sprite(true, pal(0xF0E8D0), pal(0x707070)).box(0, 24, 24, 0, 0));
        // id 47, SPRITES_STRESS: colour swatches (palettes red, green, blue, yellow as the
        // font's ink), frame 0 lying (up and down), 1 standing (left and right); id 48 the
        // backdrop of the word.
        put(47, new Sprite(true, pal(0xE02020), pal(0x40D040), pal(0x3060F0), pal(0xFFE040))
                .box(0, 44, 22, -22, -11).box(1, 22, 44, -11, -22));
        put(48, new Sprite(true, pal(0x383838)).box(0, 112, 40, -56, -20));
        // id 49, SPRITES_NUMBERS: a digit tile, centred, under white digits; four palettes.
        put(49, new Sprite(true, pal(0x3060A0), pal(0x307040), pal(0x804080), pal(0x907020)).box(0, 22, 22, -11, -11));
        // id 50, SPRITES_ESCAPE: per maze size (squares of 20, 16, 13, 11 pixels) a wall
        // (frames 0-3), the runner (4-7) and an exit (8-11), from the top left corner.
        Sprite escape = new Sprite(true, pal(0x405070, ORANGE, GREEN));
        int[] squares = {20, 16, 13, 11};
        for (int k = 0; k < 4; k++) {
            int q = squares[k];
            escape.box(k, q, q, 0, 0, 0).box(4 + k, q - 4, q - 4, 2, 2, 1).box(8 + k, q, q, 0, 0, 2);
        }
        put(50, escape);
    }

    static Sprite testSprite() {
        return new Sprite(true, pal(CYAN)).box(0, 16, 16, 0, 0);
    }

    // ---------------------------------------------------------------- the stat table (id 4)

    /** Globals [3..10]: fast %, slow %, streak 5/10/15 %, unused, fast bonus %, slow bonus %. */
    static final int[] STAT_GLOBALS = {120, 80, 110, 120, 130, 100, 150, 50};

    /**
     * One row per test state 15..29: gains per level band (0-33, 34-66, 67+) in mode 0,
     * levelScores 0..2, pointsMin, pointsMax, fastTimeMin, fastTimeMax, slowTimeMin,
     * slowTimeMax (ms; Min at level 0, Max at level 100). Answers that take longer to give get
     * longer times.
     */
    static final int[][] STAT_ROWS = {
        {3, 4, 5, 3, 4, 5, 20, 60, 2500, 1200, 7000, 4000},   // state 15
        {3, 4, 5, 3, 4, 5, 20, 60, 2500, 1200, 7000, 4000},   // state 16
        {3, 4, 5, 3, 4, 5, 20, 60, 4000, 2000, 9000, 6000},   // state 17, Sailor Frog: a typed total
        {3, 4, 5, 3, 4, 5, 20, 60, 2500, 1200, 7000, 4000},   // state 18
        {3, 4, 5, 3, 4, 5, 20, 60, 6000, 3000, 15000, 9000},   // state 19, Illuminate: a whole sequence
        {3, 4, 5, 3, 4, 5, 20, 60, 2500, 1200, 7000, 4000},   // state 20
        {3, 4, 5, 3, 4, 5, 20, 60, 2500, 1200, 7000, 4000},   // state 21
        {3, 4, 5, 3, 4, 5, 20, 60, 4000, 2500, 10000, 6000},   // state 22, Yes or No: a sentence to read
        {3, 4, 5, 3, 4, 5, 20, 60, 2500, 1200, 7000, 4000},   // state 23
        {3, 4, 5, 3, 4, 5, 20, 60, 2500, 1200, 7000, 4000},   // state 24
        {3, 4, 5, 3, 4, 5, 20, 60, 4000, 2000, 10000, 6000},   // state 25, Number Hunt: a grid to count
        {3, 4, 5, 3, 4, 5, 20, 60, 5000, 2500, 12000, 7000},   // state 26, Escape: a maze to follow
        {3, 4, 5, 3, 4, 5, 20, 60, 2500, 1200, 7000, 4000},   // state 27
        {3, 4, 5, 3, 4, 5, 20, 60, 2500, 1200, 7000, 4000},   // state 28
        {3, 4, 5, 3, 4, 5, 20, 60, 2500, 1200, 7000, 4000},   // state 29
    };

    static byte[] statTable() {
        List<Integer> v = new ArrayList<>();
        v.add(0);
        v.add(STAT_GLOBALS.length);
        v.add(STAT_ROWS[0].length);
        for (int g : STAT_GLOBALS)
            v.add(g);
        for (int[] row : STAT_ROWS) {
            if (row.length != STAT_ROWS[0].length)
                fail("stat table: rows differ in length");
            for (int x : row)
                v.add(x);
        }
        byte[] b = new byte[v.size() * 2];
        for (int i = 0; i < v.size(); i++) {
            b[2 * i] = (byte) (v.get(i) >> 8);
            b[2 * i + 1] = (byte) (int) v.get(i);
        }
        return b;
    }

    // ---------------------------------------------------------------- main

    public static void main(String[] args) throws Exception {
        if (args.length != 1)
            fail("usage: java res/MakePacks.java <outDir>");
        System.setProperty("java.awt.headless", "true");
        Path src = Paths.get(System.getProperty("jdk.launcher.sourcefile", "res/MakePacks.java"));
        Path stringsFile = src.toAbsolutePath().getParent().resolve("strings.txt");
        Path out = Paths.get(args[0]);
        Files.createDirectories(out);

        checkTables();
        sprites();
        put(42, strings(stringsFile));
        for (int id = 51; id <= 75; id++)
            put(id, silentWav(SIZE[id]));

        for (Object[] pack : PACKS) {
            int first = (Integer) pack[1], last = (Integer) pack[2];
            byte[] file = new byte[OFFSET[last] + SIZE[last]];
            for (int id = first; id <= last; id++) {
                if (content[id] == null)
                    fail("id " + id + " (" + pack[0] + ") has no content");
                System.arraycopy(content[id], 0, file, OFFSET[id], content[id].length);
            }
            Files.write(out.resolve((String) pack[0]), file);
        }
        byte[] levels = new byte[100];
        for (int l = 0; l < 100; l++)
            levels[l] = (byte) l;
        Files.write(out.resolve("levels.dat"), levels);
        System.out.println("MakePacks: wrote " + PACKS.length + " packs and levels.dat to " + out);
    }

    /** Offsets must be the running sums of the sizes within each pack. */
    static void checkTables() {
        for (Object[] pack : PACKS) {
            int first = (Integer) pack[1], last = (Integer) pack[2];
            if (OFFSET[first] != 0)
                fail("id " + first + ": first offset of " + pack[0] + " is not 0");
            for (int id = first + 1; id <= last; id++)
                if (OFFSET[id] != OFFSET[id - 1] + SIZE[id - 1])
                    fail("id " + id + ": offset " + OFFSET[id] + " does not follow id " + (id - 1));
        }
    }

    static void put(int id, Sprite s) {
        try {
            put(id, s.build().encode());
        } catch (RuntimeException e) {
            fail("id " + id + ": " + e.getMessage());
        }
    }

    static void put(int id, Res r) {
        try {
            put(id, r.encode());
        } catch (RuntimeException e) {
            fail("id " + id + ": " + e.getMessage());
        }
    }

    static void put(int id, byte[] data) {
        if (content[id] != null)
            fail("id " + id + " is filled twice");
        if (data.length > SIZE[id])
            fail("id " + id + " needs " + data.length + " bytes but has only " + SIZE[id]);
        content[id] = java.util.Arrays.copyOf(data, SIZE[id]);
        if (System.getenv("MAKEPACKS_VERBOSE") != null)
            System.out.println("id " + id + ": " + data.length + " of " + SIZE[id] + " bytes, "
                    + (SIZE[id] - data.length) + " left");
    }

    static void fail(String message) {
        System.err.println("MakePacks: " + message);
        System.exit(1);
    }

    // ---------------------------------------------------------------- BitmapFont.load's format

    /** A resource in BitmapFont.load's format: glyphs, gm records, groups, animations, palettes. */
    static class Res {
        List<int[]> glyphs = new ArrayList<>();   // {w, h, colour index per pixel...}
        List<int[]> gm = new ArrayList<>();       // {glyph, dx, dy, flags}
        List<int[]> groups = new ArrayList<>();   // {part count, first gm record}
        List<int[]> frames = new ArrayList<>();   // anim frames {group, ticks, dx, dy, flags}
        List<int[]> anims = new ArrayList<>();    // anim groups {frame count, first frame}
        int[][] palettes;                         // [palette][colour] ARGB
        Map<String, Integer> glyphIndex = new HashMap<>();

        /** Adds a glyph, or finds the same one already added. */
        int glyph(int w, int h, int[] pixels) {
            if (w < 1 || h < 1 || w > 255 || h > 255 || w * h > 4096)
                throw new IllegalArgumentException("glyph " + w + "x" + h + " is too big (max 4096 pixels)");
            int[] g = new int[2 + pixels.length];
            g[0] = w;
            g[1] = h;
            System.arraycopy(pixels, 0, g, 2, pixels.length);
            String key = java.util.Arrays.toString(g);
            Integer i = glyphIndex.get(key);
            if (i == null) {
                i = glyphs.size();
                glyphs.add(g);
                glyphIndex.put(key, i);
            }
            return i;
        }

        byte[] encode() {
            check(glyphs.size() <= 256, "more than 256 glyphs");
            check(groups.size() <= 65535 && gm.size() <= 65535, "too many groups or gm records");
            check(palettes.length >= 1 && palettes.length <= 16, "needs 1 to 16 palettes");
            int colours = palettes[0].length;
            check(colours >= 1 && colours <= 256, "needs 1 to 256 colours");
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(0);
            o.write(0);
            le(o, 0x1000, 4);                      // flags: no ga table
            le(o, glyphs.size(), 2);
            for (int[] g : glyphs) {
                o.write(g[0]);
                o.write(g[1]);
            }
            le(o, gm.size(), 2);
            for (int[] r : gm) {
                check(r[0] <= 255 && r[1] >= -128 && r[1] <= 127 && r[2] >= -128 && r[2] <= 127,
                        "gm record out of range");
                o.write(r[0]);
                o.write(r[1]);
                o.write(r[2]);
                o.write(r[3]);
            }
            le(o, groups.size(), 2);
            for (int[] g : groups) {
                check(g[0] <= 255, "more than 255 parts in a group");
                o.write(g[0]);
                o.write(0);
                le(o, g[1], 2);
            }
            le(o, frames.size(), 2);
            for (int[] f : frames) {
                check(f[0] <= 255 && f[1] <= 255, "anim frame out of range");
                for (int k = 0; k < 5; k++)
                    o.write(f[k]);
            }
            le(o, anims.size(), 2);
            for (int[] a : anims) {
                check(a[0] <= 255, "more than 255 frames in an animation");
                o.write(a[0]);
                o.write(0);
                le(o, a[1], 2);
            }
            if (glyphs.isEmpty())
                return o.toByteArray();
            le(o, 0x8888, 2);                      // ARGB8888
            o.write(palettes.length);
            o.write(colours & 0xff);
            for (int[] p : palettes) {
                check(p.length == colours, "palettes differ in size");
                for (int c : p)
                    le(o, c, 4);
            }
            // Run-length (0x64F0) or one byte per pixel (0x5602), whichever is smaller.
            List<byte[]> rle = new ArrayList<>(), raw = new ArrayList<>();
            int rleSize = 0, rawSize = 0;
            for (int[] g : glyphs) {
                rle.add(runLength(g, colours));
                raw.add(oneBytePerPixel(g));
                rleSize += rle.get(rle.size() - 1).length;
                rawSize += raw.get(raw.size() - 1).length;
            }
            boolean useRle = rleSize <= rawSize;
            le(o, useRle ? 0x64F0 : 0x5602, 2);
            check((useRle ? rleSize : rawSize) < 65536, "pixel data over 64 KB");
            for (byte[] d : useRle ? rle : raw) {
                le(o, d.length, 2);
                o.write(d, 0, d.length);
            }
            return o.toByteArray();
        }

        /** As getGlyphImage reads 0x64F0: low bpp-1 bits colour, the bits above run length - 1. */
        static byte[] runLength(int[] g, int colours) {
            int bpp = bpp(colours);
            int maxRun = (255 >> bpp) + 1;
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            int n = g[0] * g[1];
            for (int i = 0; i < n; ) {
                int c = g[2 + i], run = 1;
                while (i + run < n && g[2 + i + run] == c && run < maxRun)
                    run++;
                o.write(((run - 1) << bpp) | c);
                i += run;
            }
            return o.toByteArray();
        }

        static byte[] oneBytePerPixel(int[] g) {
            byte[] b = new byte[g[0] * g[1]];
            for (int i = 0; i < b.length; i++)
                b[i] = (byte) g[2 + i];
            return b;
        }
    }

    /** The shift BitmapFont.load computes for 0x64F0: one more than the bits of colours - 1. */
    static int bpp(int colours) {
        int m = colours - 1, bpp = 1;
        while (m != 0) {
            m >>= 1;
            bpp++;
        }
        return bpp;
    }

    static void check(boolean ok, String message) {
        if (!ok)
            throw new IllegalStateException(message);
    }

    static void le(ByteArrayOutputStream o, int v, int bytes) {
        for (int k = 0; k < bytes; k++)
            o.write(v >> (8 * k));
    }

    // ---------------------------------------------------------------- placeholder sprites

    /** The shade colours of one palette. */
    static int[] pal(int... shades) {
        return shades;
    }

    static int darker(int c) {
        int r = (c >> 16 & 0xff) * 3 / 5, g = (c >> 8 & 0xff) * 3 / 5, b = (c & 0xff) * 3 / 5;
        return r << 16 | g << 8 | b;
    }

    /**
     * A placeholder sprite. Frame k is group k; each box() adds a plain box (shade s of every
     * palette, with a darker 1-pixel outline if outline is set) to a frame at (dx, dy) from the
     * anchor. Animation a is a list of (frame, ticks, dx, dy, flags) steps.
     */
    static class Sprite {
        final boolean outline;
        final int[][] shades;
        final TreeMap<Integer, List<int[]>> boxes = new TreeMap<>();   // frame -> {w, h, dx, dy, shade}
        final TreeMap<Integer, List<int[]>> steps = new TreeMap<>();   // anim -> {frame, ticks, dx, dy, flags}

        Sprite(boolean outline, int[]... shadesPerPalette) {
            this.outline = outline;
            this.shades = shadesPerPalette;
        }

        Sprite box(int frame, int w, int h, int dx, int dy) {
            return box(frame, w, h, dx, dy, 0);
        }

        Sprite box(int frame, int w, int h, int dx, int dy, int shade) {
            boxes.computeIfAbsent(frame, k -> new ArrayList<>());
            if (w > 0 && h > 0)
                boxes.get(frame).add(new int[] {w, h, dx, dy, shade});
            return this;
        }

        /** Animation a: the given frames, each shown for ticks. */
        Sprite anim(int a, int ticks, int... frames) {
            for (int f : frames)
                animStep(a, f, ticks, 0, 0, 0);
            return this;
        }

        Sprite animStep(int a, int frame, int ticks, int dx, int dy, int flags) {
            steps.computeIfAbsent(a, k -> new ArrayList<>()).add(new int[] {frame, ticks, dx, dy, flags});
            return this;
        }

        Res build() {
            Res r = new Res();
            int colours = outline ? 2 * shades[0].length : shades[0].length;
            r.palettes = new int[shades.length][colours];
            for (int p = 0; p < shades.length; p++) {
                check(shades[p].length == shades[0].length, "palettes differ in shade count");
                for (int s = 0; s < shades[p].length; s++) {
                    int fill = 0xff000000 | shades[p][s];
                    if (outline) {
                        r.palettes[p][2 * s] = fill;
                        r.palettes[p][2 * s + 1] = 0xff000000 | darker(shades[p][s]);
                    } else
                        r.palettes[p][s] = fill;
                }
            }
            int frameCount = boxes.isEmpty() ? 0 : boxes.lastKey() + 1;
            int maxRun = (255 >> bpp(colours)) + 1;                 // as runLength writes
            parts = new ArrayList<>();                             // per group: gm records
            for (int f = 0; f < frameCount; f++)
                parts.add(new ArrayList<>());
            for (int f = 0; f < frameCount; f++) {
                farGroups = new HashMap<>();
                for (int[] b : boxes.getOrDefault(f, new ArrayList<>())) {
                    int w = b[0], h = b[1], x = b[2], y = b[3], s = b[4];
                    check(s < shades[0].length, "frame " + f + ": no shade " + s);
                    if (!outline)
                        solid(r, f, w, h, x, y, s, maxRun);
                    else if (w <= 2 || h <= 2)
                        solid(r, f, w, h, x, y, 2 * s + 1, maxRun);
                    else {
                        solid(r, f, w - 2, h - 2, x + 1, y + 1, 2 * s, maxRun);
                        solid(r, f, w, 1, x, y, 2 * s + 1, maxRun);
                        solid(r, f, w, 1, x, y + h - 1, 2 * s + 1, maxRun);
                        solid(r, f, 1, h - 2, x, y + 1, 2 * s + 1, maxRun);
                        solid(r, f, 1, h - 2, x + w - 1, y + 1, 2 * s + 1, maxRun);
                    }
                }
            }
            for (List<int[]> p : parts) {
                r.groups.add(new int[] {p.size(), p.isEmpty() ? 0 : r.gm.size()});
                r.gm.addAll(p);
            }
            int animCount = steps.isEmpty() ? 0 : steps.lastKey() + 1;
            for (int a = 0; a < animCount; a++) {
                List<int[]> s = steps.getOrDefault(a, new ArrayList<>());
                r.anims.add(new int[] {s.size(), s.isEmpty() ? 0 : r.frames.size()});
                for (int[] st : s) {
                    check(st[0] < frameCount, "animation " + a + " uses missing frame " + st[0]);
                    r.frames.add(st);
                }
            }
            return r;
        }

        List<List<int[]>> parts;
        Map<Integer, Integer> farGroups;

        /**
         * Covers w x h at (x, y) with copies of one plain glyph (they may overlap), choosing the
         * tile size that costs the fewest bytes: 4 per part plus the glyph's run-length data.
         */
        void solid(Res r, int f, int w, int h, int x, int y, int colour, int maxRun) {
            int bestN = 0, bestM = 0, bestCost = Integer.MAX_VALUE;
            for (int n = 1; n <= Math.min(w, 16); n++)
                for (int m = 1; m <= Math.min(h, 16); m++) {
                    int tw = (w + n - 1) / n, th = (h + m - 1) / m;
                    int cost = 4 * n * m + (tw * th + maxRun - 1) / maxRun;
                    if (tw <= 255 && th <= 255 && tw * th <= 4096 && cost < bestCost) {
                        bestN = n;
                        bestM = m;
                        bestCost = cost;
                    }
                }
            check(bestN > 0, "frame " + f + ": box too big");
            int tw = (w + bestN - 1) / bestN, th = (h + bestM - 1) / bestM;
            int[] px = new int[tw * th];
            java.util.Arrays.fill(px, colour);
            int glyph = r.glyph(tw, th, px);
            for (int j = 0; j < bestM; j++)
                for (int i = 0; i < bestN; i++)
                    part(f, glyph, x + Math.min(i * tw, w - tw), y + Math.min(j * th, h - th));
        }

        /**
         * Adds a glyph part to frame f. Offsets are signed bytes: a part further away goes into
         * an extra group, drawn through a reference part (flag 0x10) at up to 127 pixels.
         */
        void part(int f, int glyph, int ox, int oy) {
            int bx = base(ox), by = base(oy);
            check(Math.abs(ox - bx) <= 127 && Math.abs(oy - by) <= 127,
                    "frame " + f + ": box part too far from the anchor");
            if (bx == 0 && by == 0) {
                parts.get(f).add(new int[] {glyph, ox, oy, 0});
                return;
            }
            Integer g = farGroups.get(bx * 1000 + by);
            if (g == null) {
                g = parts.size();
                check(g <= 255, "too many groups");
                parts.add(new ArrayList<>());
                farGroups.put(bx * 1000 + by, g);
                parts.get(f).add(new int[] {g, bx, by, 0x10});
            }
            parts.get(g).add(new int[] {glyph, ox - bx, oy - by, 0});
        }

        static int base(int o) {
            return o > 127 ? 127 : o < -128 ? -128 : 0;
        }
    }

    // ---------------------------------------------------------------- fonts

    /** The characters of the text fonts (codes 32..96; lower case uses the upper-case glyphs). */
    static final String TEXT_CHARS = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]_";
    /** The countdown font: digits, upper case and a little punctuation. */
    static final String BIG_CHARS = "!-.:?0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    static Font loadFont(String file, float size) {
        for (String dir : new String[] {"/usr/share/fonts/truetype/dejavu/", "/usr/share/fonts/dejavu/",
                "/usr/share/fonts/TTF/"}) {
            File f = new File(dir + file);
            if (f.exists()) {
                try {
                    return Font.createFont(Font.TRUETYPE_FONT, f).deriveFont(size);
                } catch (Exception e) {
                    fail("cannot read font " + f + ": " + e);
                }
            }
        }
        fail("font " + file + " not found (install fonts-dejavu-core)");
        return null;
    }

    /** A rendered character: its alpha levels 0..levels, w x h, and its advance. */
    static class Rendered {
        int[][] alpha;    // [row][col] of the whole canvas
        int x0, x1;       // ink columns, x0 > x1 when empty
        int y0, y1;       // ink rows
        int advance;
        boolean outlined;
    }

    static final int CANVAS = 96, BASELINE = 64, LEFT = 16;

    static Rendered render(Font font, String text, int levels) {
        BufferedImage im = new BufferedImage(CANVAS * 2, CANVAS, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, levels > 1
                ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        // Fractional metrics leave the outlines unhinted, which keeps the bold stems wide.
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setFont(font);
        g.setColor(java.awt.Color.WHITE);
        g.drawString(text, LEFT, BASELINE);
        Rendered r = new Rendered();
        r.advance = g.getFontMetrics().stringWidth(text);
        g.dispose();
        r.alpha = new int[CANVAS][CANVAS * 2];
        r.x0 = r.y0 = 9999;
        r.x1 = r.y1 = -1;
        for (int y = 0; y < CANVAS; y++)
            for (int x = 0; x < CANVAS * 2; x++) {
                int pixelAlpha = im.getRGB(x, y) >>> 24;
                int q = (pixelAlpha * levels + 127) / 255;
                r.alpha[y][x] = q;
                if (q > 0) {
                    r.x0 = Math.min(r.x0, x);
                    r.x1 = Math.max(r.x1, x);
                    r.y0 = Math.min(r.y0, y);
                    r.y1 = Math.max(r.y1, y);
                }
            }
        return r;
    }

    /**
     * The 16 font palettes: transparent, then the text colour at each alpha level, then (with
     * outline) opaque black around light colours and white around dark ones.
     */
    static int[][] fontPalettes(int levels, boolean outline) {
        int[][] p = new int[16][levels + (outline ? 2 : 1)];
        for (int i = 0; i < 16; i++) {
            for (int l = 1; l <= levels; l++)
                p[i][l] = (255 * l / levels) << 24 | FONT_COLOURS[i];
            int c = FONT_COLOURS[i];
            if (outline)
                p[i][levels + 1] = ((c >> 16) + (c >> 8 & 0xff) + (c & 0xff) < 384) ? 0xFFFFFFFF : 0xFF000000;
        }
        return p;
    }

    /** Marks the blank pixels next to ink with colour levels + 1 and widens the ink bounds. */
    static Rendered outline(Rendered r, int levels) {
        int[][] a = new int[CANVAS][CANVAS * 2];
        for (int y = 1; y < CANVAS - 1; y++)
            for (int x = 1; x < CANVAS * 2 - 1; x++) {
                a[y][x] = r.alpha[y][x];
                for (int n = 0; n < 9 && a[y][x] == 0; n++)
                    if (r.alpha[y + n / 3 - 1][x + n % 3 - 1] > levels / 2)
                        a[y][x] = levels + 1;
            }
        r.alpha = a;
        r.outlined = true;
        if (r.x1 >= 0) {
            r.x0--;
            r.x1++;
            r.y0--;
            r.y1++;
        }
        return r;
    }

    /**
     * The rows the glyphs keep: from the top of the ink (at most 1 row above the cap height of
     * 'H') to the bottom of the ink (at most max(2, cap/4) rows below the baseline).
     */
    static int[] inkRows(Font f, int levels, Map<Character, Rendered> chars) {
        Rendered h = render(f, "H", levels);
        int cap = h.y1 - h.y0 + 1;
        int top = 9999, bottom = -1;
        for (Rendered r : chars.values()) {
            top = Math.min(top, r.y0);
            bottom = Math.max(bottom, r.y1);
        }
        int[] rows = {Math.max(top, h.y0 - 1), Math.min(bottom, h.y1 + Math.max(2, cap / 4))};
        if (System.getenv("MAKEPACKS_VERBOSE") != null)
            System.out.println(f.getFontName() + " " + f.getSize() + "px: cap height " + cap
                    + ", line height " + (rows[1] - rows[0] + 1));
        return rows;
    }

    /**
     * The glyph of a rendered text, rows top..bottom: its ink columns plus one blank column, or
     * the ink centred in width - 1 columns plus one blank column when width > 0.
     */
    static int textGlyph(Res res, Rendered r, int top, int bottom, int width) {
        int ink = r.x1 - r.x0 + 1, h = bottom - top + 1;
        // An outlined glyph's own outline already parts it from the next one.
        int w = width > 0 ? width : ink + (r.outlined ? 0 : 1), left = width > 0 ? (width - 1 - ink) / 2 : 0;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < ink; x++)
                px[y * w + left + x] = r.alpha[top + y][r.x0 + x];
        return res.glyph(w, h, px);
    }

    /** The width that fits every digit's ink plus one blank column, so numbers do not jitter. */
    static int digitWidth(Map<Character, Rendered> rendered) {
        int w = 0;
        for (char c = '0'; c <= '9'; c++)
            if (rendered.containsKey(c))
                w = Math.max(w, rendered.get(c).x1 - rendered.get(c).x0 + 2);
        return w;
    }

    /**
     * A text font as BitmapFont's text code reads it: glyph 0 is the space (its height the line
     * height), gm record k and group k hold character k + 32; groups past 64 point at the space,
     * except 125 and 156 ('_') and 152 (')') that drawString and drawTextAt map there.
     */
    static Res font(String file, float size, int levels, String chars, int groupCount, boolean outline) {
        Font f = loadFont(file, size);
        Map<Character, Rendered> rendered = new HashMap<>();
        for (char c : chars.toCharArray())
            rendered.put(c, outline ? outline(render(f, String.valueOf(c), levels), levels) : render(f, String.valueOf(c), levels));
        int[] rows = inkRows(f, levels, rendered);
        if (outline)
            rows[1]++;
        return textFont(f, levels, rendered, rows[0], rows[1], groupCount, outline);
    }

    static Res textFont(Font f, int levels, Map<Character, Rendered> rendered, int top, int bottom, int groupCount, boolean outline) {
        Res res = new Res();
        res.palettes = fontPalettes(levels, outline);
        int space = Math.max(3, render(f, " ", levels).advance);
        res.glyph(space, bottom - top + 1, new int[space * (bottom - top + 1)]);
        int digits = digitWidth(rendered);
        for (int k = 0; k <= 64; k++) {
            char c = (char) (k + 32);
            Rendered r = rendered.get(c);
            int width = c >= '0' && c <= '9' ? digits : 0;
            int glyph = r == null || r.x1 < 0 ? 0 : textGlyph(res, r, top, bottom, width);
            res.gm.add(new int[] {glyph, 0, 0, 0});
        }
        for (int k = 0; k < groupCount; k++) {
            int rec = k <= 64 ? k : 0;
            if (k == 125 || k == 156)
                rec = '_' - 32;
            if (k == 152)
                rec = ')' - 32;
            res.groups.add(new int[] {1, rec});
        }
        return res;
    }

    /** id 6: digits for the level indicator, and group 97 = an "LV" glyph drawn left of x. */
    static Res levelFont() {
        Font f = loadFont("DejaVuSansCondensed-Bold.ttf", 9);
        int levels = 3;
        Map<Character, Rendered> rendered = new HashMap<>();
        for (char c : "0123456789".toCharArray())
            rendered.put(c, render(f, String.valueOf(c), levels));
        Rendered lv = render(f, "LV", levels);
        int[] rows = inkRows(f, levels, rendered);
        Res res = textFont(f, levels, rendered, rows[0], rows[1], 97, false);
        int glyph = textGlyph(res, lv, rows[0], rows[1], 0);
        res.gm.add(new int[] {glyph, -(res.glyphs.get(glyph)[0]), 0, 0});
        res.groups.add(new int[] {1, res.gm.size() - 1});
        return res;
    }

    /**
     * id 10: frames 0..9 are the outlined digits 0..9, with the 16 font palettes. drawTimer draws
     * them at y 9, so each sits 6 rows higher, inside the title bar's colour (rows 2 to 16).
     */
    static Res digitSprite(String file, float size, int levels) {
        Font f = loadFont(file, size);
        Map<Character, Rendered> rendered = new HashMap<>();
        for (char c : "0123456789".toCharArray())
            rendered.put(c, outline(render(f, String.valueOf(c), levels), levels));
        int[] rows = inkRows(f, levels, rendered);
        int width = digitWidth(rendered);
        Res res = new Res();
        res.palettes = fontPalettes(levels, true);
        for (int d = 0; d <= 9; d++) {
            res.gm.add(new int[] {textGlyph(res, rendered.get((char) ('0' + d)), rows[0], rows[1], width), 0, -6, 0});
            res.groups.add(new int[] {1, d});
        }
        return res;
    }

    // ---------------------------------------------------------------- strings (id 42)

    /** The code reads string indices up to 737. */
    static final int MIN_STRINGS = 738;

    /**
     * strings.txt: "<index><TAB><text>" per line, sorted by index; '#' lines are comments. Builds
     * the table stringAt reads: width 2, count, offsets, zero-terminated ASCII texts.
     */
    static byte[] strings(Path file) throws Exception {
        TreeMap<Integer, String> texts = new TreeMap<>();
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        int last = -1;
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n), where = file.getFileName() + ":" + (n + 1) + ": ";
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            int tab = line.indexOf('\t');
            if (tab < 1 || !line.substring(0, tab).matches("[0-9]+"))
                fail(where + "expected <index><TAB><text>");
            int index = Integer.parseInt(line.substring(0, tab));
            String text = line.substring(tab + 1);
            if (index <= last)
                fail(where + "index " + index + " is not above the previous one (keep the file sorted)");
            last = index;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c < 32 || c > 126)
                    fail(where + "string " + index + " has a non-ASCII character");
                if (c == '^' && (i + 1 >= text.length() || "0123456789abcdef".indexOf(text.charAt(i + 1)) < 0))
                    fail(where + "string " + index + ": '^' must be followed by 0-9 or a-f");
            }
            texts.put(index, text);
        }
        int count = Math.max(MIN_STRINGS, last + 1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0);                             // offset 0: the shared empty string
        int[] offsets = new int[count];
        for (Map.Entry<Integer, String> e : texts.entrySet()) {
            if (e.getValue().isEmpty())
                continue;
            offsets[e.getKey()] = body.size();
            byte[] b = e.getValue().getBytes(StandardCharsets.US_ASCII);
            body.write(b, 0, b.length);
            body.write(0);
        }
        if (body.size() > 65535)
            fail("id 42 (STRINGS): texts over 64 KB");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(2);
        o.write(count >> 8);
        o.write(count);
        for (int off : offsets) {
            o.write(off >> 8);
            o.write(off);
        }
        body.writeTo(o);
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- sounds

    /** A silent 8-bit mono 8000 Hz PCM WAV file of exactly size bytes. */
    static byte[] silentWav(int size) {
        int data = size - 44;
        boolean pad = (data & 1) != 0;
        if (pad)
            data--;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(o, size - 8, 4);
        o.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(o, 16, 4);
        le(o, 1, 2);                               // PCM
        le(o, 1, 2);                               // mono
        le(o, 8000, 4);                            // sample rate
        le(o, 8000, 4);                            // byte rate
        le(o, 1, 2);                               // block align
        le(o, 8, 2);                               // bits per sample
        o.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le(o, data, 4);
        for (int i = 0; i < data; i++)
            o.write(0x80);                         // silence in unsigned 8-bit
        if (pad)
            o.write(0);
        return o.toByteArray();
    }
}
