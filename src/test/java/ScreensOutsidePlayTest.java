/*
 * Exercises the main menu's option, statistics, help and exit screens, and the date, name and
 * save-image routines under them, in one game session started for the whole class. The
 * MicroEmulator home is swapped for a new temporary directory and the record store is kept as a
 * file. That lets the exit test end the MIDlet, start it again and read back what was written. The
 * tests share the session and the save image, so each returns to the main menu or opens its screen
 * with open() first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu's statistics, options, help and exit, the greeting and the save, through the game
 * in MicroEmulator; then the date, name entry and save layout rules they rest on. The record store
 * is a file in a fresh emulator home, so a restart reads back what the exit wrote.
 */
public class ScreensOutsidePlayTest {
    static Field home;
    static Object oldHome;

    @BeforeClass
    public static void start() throws Throwable {
        // meHome is a private static field of the emulator's Config, reached by reflection; its
        // old value is kept so it can be restored after the class.
        home = org.microemu.app.Config.class.getDeclaredField("meHome");
        home.setAccessible(true);
        oldHome = home.get(null);
        home.set(null, Files.createTempDirectory("brainsave").toFile());
        GameHarness.start("--rms", "file");
    }

    @AfterClass
    public static void stop() throws Exception {
        GameHarness.stop();
        home.set(null, oldHome);
    }

    @Test
    public void optionsTurnSoundVibrationBacklightQuizAndSetNameAndDate() throws Throwable {
        canvas("putName", 7, "");
        open(4, 10);
        int light = (Integer) call("backlight");
        // A set bit in byte 19 turns an option off, bit 0 for sound and bit 1 for vibration.
        // Toggling both must make each flag equal its old bit and flip the byte to bits ^ 3.
        int bits = byteAt(19);
        GameHarness.choose(0);
        assertEquals((bits & 1) != 0, GameHarness.get("GameCanvas", "soundEnabled"));
        GameHarness.press(-2);
        choose();
        assertEquals((bits & 2) != 0, GameHarness.get("GameCanvas", "vibrationEnabled"));
        assertEquals(bits ^ 3, byteAt(19));
        GameHarness.press(-2);
        choose();
        // The backlight steps by 25 and wraps from 100 to 25: 75 becomes 100, and 100 becomes 25.
        // The new level goes to DeviceControl and into byte 20.
        assertEquals(light % 100 + 25, GameHarness.getInt("com.nokia.mid.ui.DeviceControl", "level"));
        assertEquals(light % 100 + 25, byteAt(20));
        GameHarness.press(-2);
        choose();
        GameHarness.waitState(41, 5000);
        // Two presses of key 5 give the second letter on that key, "k".
        GameHarness.press('5');
        GameHarness.press('5');
        GameHarness.press(-5);
        GameHarness.waitState(10, 5000);
        assertEquals("k", canvas("getName", 7));
        GameHarness.press(-2);
        choose();
        GameHarness.waitState(55, 5000);
        // The date is typed as MMDDYYYY and stored with the year as a short at 14, the month at 16
        // and the day at 17.
        for (char digit : "07151985".toCharArray()) {
            GameHarness.press(digit);
        }
        GameHarness.press(-5);
        GameHarness.waitState(10, 5000);
        assertEquals("7/15/1985", byteAt(16) + "/" + byteAt(17) + "/" + canvas("getShort", 14));
        GameHarness.press(-2);
        choose();
        assertEquals(1, byteAt(584));
        GameHarness.press(-7);
    }

    @Test
    public void eraseAsksFirstThenClearsProgressAndKeepsOptions() throws Throwable {
        canvas("putInt", 652, 42);
        canvas("putByte", 20, 75);
        open(4, 10);
        // Entry 6 asks first. Declining with -7 stays on the options screen, state 10, and leaves
        // the int at 652 as it was.
        GameHarness.choose(6);
        GameHarness.press(-7);
        assertEquals(10, GameHarness.state());
        assertEquals(42, canvas("getInt", 652));
        choose();
        // -6 confirms. Progress and the name are cleared, while the backlight byte set above
        // stays.
        GameHarness.press(-6);
        GameHarness.waitState(44, 5000);
        assertEquals(0, canvas("getInt", 652));
        assertEquals("", canvas("getName", 7));
        assertEquals(75, byteAt(20));
        GameHarness.waitState(10, 5000);
        // With the name now empty, leaving the options leads to name entry, state 41.
        GameHarness.press(-7);
        GameHarness.waitState(41, 30000);
    }

    @Test
    public void statisticsShowTheSavedCountersAndTurnToTheGraph() throws Throwable {
        GameHarness.toMainMenu();
        // Pairs of offset and value: 600 at 648 shows as "10 min"; 15 right out of 20 (656 and
        // 652) shows as "15 (75%)"; 30000 at 660 over those 20 replies shows as "1.5 s".
        int[] ints = { 648, 600, 652, 20, 656, 15, 660, 30000, 766, 3, 770, 3 };
        for (int index = 0; index < ints.length; index += 2) {
            canvas("putInt", ints[index], ints[index + 1]);
        }
        canvas("putByte", 664, 2);
        canvas("putByte", 665, 4);
        open(3, 8);
        assertEquals("10 min", GameHarness.get("GameCanvas", "playTimeText"));
        assertEquals("15 (75%)", GameHarness.get("GameCanvas", "correctText"));
        assertEquals("1.5 s", GameHarness.get("GameCanvas", "answerTimeText"));
        assertEquals(text(60), GameHarness.get("GameCanvas", "favoriteCategoryText"));
        assertEquals(text(4), GameHarness.get("GameCanvas", "favoriteTestText"));
        GameHarness.press(-4);
        assertEquals(1, GameHarness.getInt("GameCanvas", "menuIndex"));
        GameHarness.press(-7);
        GameHarness.toMainMenu();
    }

    @Test
    public void helpTurnsItsThreePages() throws Throwable {
        open(5, 11);
        for (int page = 1; page <= 3; page++) {
            GameHarness.press(-4);
            // -4 turns the pages in a ring of three, so the index goes 1, 2 and back to 0.
            assertEquals(page % 3, GameHarness.getInt("GameCanvas", "menuIndex"));
        }
        GameHarness.press(-7);
        GameHarness.toMainMenu();
    }

    @Test
    public void exitWritesTheSaveAndTheNextStartReadsItBack() throws Throwable {
        GameHarness.toMainMenu();
        // As a finished test leaves its counters: in the image, not yet in the store.
        canvas("putInt", 652, 77);
        canvas("putName", 7, "amy");
        canvas("putByte", 20, 25);
        GameHarness.choose(6);
        // Entry 6 of the main menu is exit. The loop waits up to 200 polls of 50 ms for the
        // MIDlet's canvas field to become null before starting again.
        for (int wait = 0; GameHarness.get("GloftMBRC", "canvas") != null; wait++) {
            assertTrue("the MIDlet did not end", wait < 200);
            Thread.sleep(50);
        }
        // The new start uses the same temporary home, so the counter, greeting name and backlight
        // level it shows come from the file written at exit.
        GameHarness.start("--rms", "file");
        GameHarness.waitState(1000, 30000);
        assertEquals(77, canvas("getInt", 652));
        assertTrue(((String) canvas("greetingText")).endsWith("amy"));
        assertEquals(25, GameHarness.getInt("com.nokia.mid.ui.DeviceControl", "level"));
        GameHarness.toMainMenu();
    }

    @Test
    public void hidingTheDateEntryPutsItsCursorBackAndShowingGoesOn() throws Throwable {
        open(4, 10);
        GameHarness.choose(4);
        GameHarness.waitState(55, 5000);
        // Slot 0 of dateDigits is the cursor, with the digits at 3 to 10. One digit moves it to 1;
        // hiding puts it back to 0, and showing leaves it there.
        GameHarness.press('1');
        int[] digits = (int[]) GameHarness.get("GameCanvas", "dateDigits");
        assertEquals(1, digits[0]);
        for (String name : new String[] { "hideNotify", "showNotify" }) {
            GameHarness.handle(GameHarness.type("GameCanvas").getDeclaredMethod(name)).invoke(GameHarness.canvas);
            assertEquals(0, digits[0]);
        }
        GameHarness.press(-7);
        GameHarness.waitState(10, 5000);
        GameHarness.press(-7);
    }

    @Test
    public void dateValidationKeepsMonthDayAndYearInRange() throws Throwable {
        GameHarness.toMainMenu();
        // Fields 0 and 1 are the month digits, 2 and 3 the day, and 4 to 7 the year. An
        // out-of-range month or day is moved to the nearest valid one. 29 February stays only in a
        // leap year, so 2000 keeps it while 1900 and 2017 do not. Years stay within 1901 to 2020.
        assertEquals("12/10/2000", date("13102000", 0));
        assertEquals("01/10/2000", date("00102000", 1));
        assertEquals("04/30/2001", date("04312001", 3));
        assertEquals("05/01/2001", date("05002001", 2));
        assertEquals("02/29/2000", date("02302000", 2));
        assertEquals("02/28/1900", date("02291900", 3));
        assertEquals("02/28/2017", date("02292017", 7));
        assertEquals("01/15/2020", date("01152021", 4));
        assertEquals("01/15/1901", date("01151899", 6));
    }

    @Test
    public void nameEntryCyclesCommitsDeletesAndStopsAtSixLetters() throws Throwable {
        canvas("putName", 7, "");
        open(4, 10);
        GameHarness.choose(3);
        GameHarness.waitState(41, 5000);
        // Key 7 pressed three times cycles to "r", and a different key commits it and starts "a";
        // each -3 deletes the last letter.
        for (char key : "7772".toCharArray()) {
            GameHarness.press(key);
        }
        assertEquals("ra", GameHarness.get("GameCanvas", "nameEdit"));
        GameHarness.press(-3);
        assertEquals("r", GameHarness.get("GameCanvas", "nameEdit"));
        GameHarness.press(-3);
        assertEquals("", GameHarness.get("GameCanvas", "nameEdit"));
        // Seven keys give only six letters, "adgjmp"; the seventh is dropped.
        for (char key : "2345678".toCharArray()) {
            GameHarness.press(key);
        }
        GameHarness.press(-5);
        GameHarness.waitState(10, 5000);
        assertEquals("adgjmp", canvas("getName", 7));
        GameHarness.press(-7);
    }

    @Test
    public void saveImageKeepsItsLayoutThroughTheRecordStore() throws Throwable {
        GameHarness.toMainMenu();
        canvas("putName", 7, "bob");
        canvas("putShort", 14, 1985);
        canvas("putByte", 16, 7);
        canvas("putByte", 17, 15);
        canvas("putByte", 19, 2);
        canvas("putByte", 20, 100);
        canvas("syncSave", true);
        byte[] image = (byte[]) GameHarness.get("GameCanvas", "saveData");
        // Offsets 7 to 20 are zeroed in the image after the write, so syncSave(false) must restore
        // them from the store.
        Arrays.fill(image, 7, 21, (byte) 0);
        canvas("syncSave", false);
        // The name as code - 32 from 7, the year little-endian at 14, month, day, options at 19.
        byte[] wanted = { 66, 79, 66, 0, 0, 0, 0, (byte) 0xc1, 7, 7, 15, 0, 2, 100 };
        // Byte 13 is not set here, so its expected value is taken from the image.
        wanted[6] = image[13];
        assertEquals(Arrays.toString(wanted), Arrays.toString(Arrays.copyOfRange(image, 7, 21)));
        // applyOptions reads byte 19, here 2, giving sound on and vibration off, and takes the
        // backlight level from byte 20.
        call("applyOptions");
        assertTrue((Boolean) GameHarness.get("GameCanvas", "soundEnabled"));
        assertFalse((Boolean) GameHarness.get("GameCanvas", "vibrationEnabled"));
        assertEquals(100, GameHarness.getInt("com.nokia.mid.ui.DeviceControl", "level"));
    }

    /**
     * Runs validateDate(field) on the digits "MMDDYYYY" and gives the date back as MM/DD/YYYY.
     */
    static String date(String digits, int field) throws Throwable {
        // Eight digits go into slots 3 to 10 of an 11-slot table, the layout dateDigits has; slots
        // 0 to 2 stay 0.
        int[] table = new int[11];
        for (int index = 0; index < 8; index++) {
            table[3 + index] = digits.charAt(index) - '0';
        }
        GameHarness.set("GameCanvas", "dateDigits", table);
        canvas("validateDate", field);
        StringBuffer text = new StringBuffer();
        for (int index = 0; index < 8; index++) {
            text.append(index == 2 || index == 4 ? "/" : "").append(table[3 + index]);
        }
        return text.toString();
    }

    /**
     * Opens main menu entry, waiting for its state.
     */
    static void open(int entry, int state) throws Throwable {
        GameHarness.toMainMenu();
        GameHarness.choose(entry);
        GameHarness.waitState(state, 20000);
    }

    /**
     * Moves a menu to entry and selects it, waiting the frames updateMenu takes to act.
     */
    static void choose() throws Throwable {
        GameHarness.press(-5);
        GameHarness.waitFrames(GameHarness.getInt("GameCanvas", "frameCount"), 10);
    }

    static int byteAt(int offset) throws Throwable {
        // getByte gives a Java byte, so intValue is signed.
        return ((Byte) canvas("getByte", offset)).intValue();
    }

    static Object canvas(String method, Object... args) throws Throwable {
        return GameHarness.call("GameCanvas", method, args);
    }

    static Object call(String method) throws Throwable {
        return GameHarness.call("ScreenFlow", method);
    }

    static String text(int index) throws Throwable {
        return (String) canvas("stringAt", GameHarness.get("GameCanvas", "stringData"), index);
    }
}
