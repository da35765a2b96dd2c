/*
 * Drives one running game through GameHarness, from its main menu through a brain check, a special
 * run, a demo run and a quiz, and calls unlock checks directly. The game starts once for the
 * class, so every test shares one instance and its save data. Each test writes the save values it
 * depends on with put, then reads results back with save or through field reads. The helpers pick,
 * passState, waitPhase and practice hold every wait to a deadline or press limit, so a wrong state
 * fails an assertion rather than hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The brain check, the special modes, the demo run and the quiz on its own, each started from the
 * main menu and played to its end; then the rules they rest on.
 */
public class BrainCheckModesTest {
    static final String G = "GameCanvas";

    @BeforeClass
    public static void start() throws Throwable {
        // Starts the game with the arguments --rms memory; every test then runs against this same
        // instance.
        GameHarness.start("--rms", "memory");
        GameHarness.toMainMenu();
        // Written once before any test, so every test sees byte 1 at save offset 584.
        put("putByte", 584, 1);
    }

    @AfterClass
    public static void stop() throws Exception {
        GameHarness.stop();
    }

    static int i(String type, String name) throws Exception {
        return GameHarness.getInt(type, name);
    }

    static int save(String getter, int offset) throws Throwable {
        // Going through Number lets getByte, getShort and getInt results all come back as one int.
        return ((Number) GameHarness.call(G, getter, offset)).intValue();
    }

    static void put(String putter, int offset, int value) throws Throwable {
        GameHarness.call(G, putter, offset, value);
    }

    /** Moves the menu cursor down to an entry and selects it, waiting out the confirmation. */
    static void pick(int entry) throws Throwable {
        for (int k = 0; i(G, "menuIndex") != entry; k++) {
            // Checked before each press, so after eight presses without reaching the entry the
            // test fails rather than looping.
            assertTrue("no entry " + entry + " in state " + GameHarness.state(), k < 8);
            GameHarness.press(-2);
        }
        GameHarness.press(-5);
        // Waits eight frames counted from the current frameCount, so the selection takes effect
        // before the caller checks the next state.
        GameHarness.waitFrames(i(G, "frameCount"), 8);
    }

    /** Presses select, half a second apart, until the running state is no longer state. */
    static void passState(int state) throws Throwable {
        long end = System.currentTimeMillis() + 30000;
        while (GameHarness.state() == state) {
            assertTrue("stuck in " + state, System.currentTimeMillis() < end);
            // The sleep comes before each press, so even the first press waits 550 ms.
            Thread.sleep(550);
            GameHarness.press(-5);
        }
    }

    static void waitPhase(int phase) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (i(G, "gamePhase") != phase) {
            assertTrue("phase " + phase, System.currentTimeMillis() < end);
            // Keeps rewriting timerElapsed every 10 ms until the phase arrives: 60001 when waiting
            // for phase 0, 0 for any other phase.
            GameHarness.set(G, "timerElapsed", phase == 0 ? 60001 : 0);
            Thread.sleep(10);
        }
    }

    /** Opens the practice selection and picks an entry on each page. */
    static void practice(int... entries) throws Throwable {
        GameHarness.waitState(6, 30000);
        // Entry 1 leads to state 12. Each entry after it is picked on the next page, so
        // practice(5, 0, 1) picks entry 5, then 0, then 1.
        pick(1);
        GameHarness.waitState(12, 30000);
        for (int entry : entries) {
            pick(entry);
        }
        GameHarness.waitState(7, 30000);
        passState(7);
        waitPhase(2);
    }

    @Test
    public void brainCheckPlaysEachCategoryFromItsLevelThenKeepsTheCheckInTheHistory() throws Throwable {
        // Eight checks kept; the last one's levels 10 to 50, mean 30.
        for (int row = 1; row <= 8; row++) {
            for (int category = 0; category < 5; category++) {
                // Row r's five bytes start at 481 + r * 6, so row 1 uses offsets 487 to 491 and
                // row 8 uses 529 to 533.
                put("putByte", 481 + row * 6 + category, row == 8 ? category * 10 + 10 : row);
            }
        }
        put("putByte", 535, 8);
        put("putByte", 534, 30);
        GameHarness.call(G, "loadStats");
        assertEquals("Not yet", GameHarness.get(G, "daysText"));
        GameHarness.waitState(6, 30000);
        pick(0);
        for (int category = 0; category < 5; category++) {
            GameHarness.waitState(7, 30000);
            passState(7);
            // categoryOfState must map each state reached here to the loop's category, 0 to 4 in
            // order.
            assertEquals(category, GameHarness.call("ScreenFlow", "categoryOfState", GameHarness.state()));
            waitPhase(2);
            assertEquals("starts from its saved level", category * 10 + 10, i(G, "level"));
            // Forcing the timer out ends the round without any answer.
            waitPhase(0);
            GameHarness.waitState(13, 10000);
            passState(13);
        }
        GameHarness.waitState(141, 10000);
        GameHarness.call(G, "loadStats");
        assertEquals("the first check starts the day count", "0 days", GameHarness.get(G, "daysText"));
        // No answer: 0 points take each level down by 2.
        for (int category = 0; category < 5; category++) {
            // Category 2, for example, starts at 30 and is kept as 28, both at 483 and in row 8 at
            // 531.
            assertEquals(category * 10 + 8, save("getByte", 481 + category));
            assertEquals(category * 10 + 8, save("getByte", 529 + category));
            // The old row 2 value, 2, now sits in row 1, and the old row 8 value sits in row 7 at
            // 523 + category.
            assertEquals("older rows move up", 2, save("getByte", 487 + category));
            assertEquals(category * 10 + 10, save("getByte", 523 + category));
        }
        assertEquals(8, save("getByte", 535));
        // The mean of 8, 18, 28, 38 and 48 is 140 / 5 = 28.
        assertEquals(28, save("getByte", 534));
        assertEquals(28, i("ScreenFlow", "checkPercent"));
        int comment = i("ScreenFlow", "checkComment");
        assertTrue("a small drop: " + comment, comment == 127 || comment == 128);
        passState(141);
        GameHarness.waitState(6, 30000);
    }

    @Test
    public void aCheckBeforeAnyKeptRowStartsFromTheLevelKeptSince() throws Throwable {
        // A count of 0 kept rows at offset 535 makes the check start from offset 481 instead.
        put("putByte", 535, 0);
        put("putByte", 481, 30);
        GameHarness.waitState(6, 30000);
        pick(0);
        GameHarness.waitState(7, 30000);
        passState(7);
        waitPhase(2);
        assertEquals(30, i(G, "level"));
        // Leaves the round through the pause menu, since this test plays no further.
        GameHarness.quitFromPause();
    }

    @Test
    public void specialRunResumesItsLevelAddsToTheTotalsAndOpensTheNextStage() throws Throwable {
        put("putByte", 578, 40);
        put("putByte", 590, 4);
        put("putShort", 566, 100);
        put("putInt", 568, 1000);
        int plays = save("getByte", 585);
        practice(5, 0, 1);
        assertEquals(1, i(G, "specialMode"));
        assertEquals(true, GameHarness.get(G, "specialTest"));
        assertEquals(0, i("ScreenFlow", "specialSlot"));
        assertEquals(15, GameHarness.state());
        assertEquals("resumes the slot's level", 40, i(G, "level"));
        // Presses -4 combineSign times, then select. The level must rise from 40 to 41.
        for (int k = i("Screens", "combineSign"); k > 0; k--) {
            GameHarness.press(-4);
        }
        GameHarness.press(-5);
        assertEquals(41, i(G, "level"));
        int points = i(G, "points");
        waitPhase(0);
        GameHarness.waitState(13, 10000);
        // 100 plus the reached level 41 gives 141.
        assertEquals(141, save("getShort", 566));
        assertEquals(1000 + points, save("getInt", 568));
        assertEquals(41, save("getByte", 578));
        assertEquals("special runs are no category plays", plays, save("getByte", 585));
        // Waits before select so the press lands after the end screen is shown.
        Thread.sleep(600);
        GameHarness.press(-5);
        assertEquals("the fifth play opens stage 1", 1, i(G, "nextScreen"));
        assertEquals(3, save("getByte", 545));
        // Offset 590 was set to 4 before the run.
        assertEquals(16 - 15, i(G, "unlockId"));
        passState(13);
        GameHarness.waitState(6, 30000);
    }

    @Test
    public void aCategoryPlayedMoreThan127TimesStillUnlocksByPlays() throws Throwable {
        int mask = save("getInt", 541);
        GameHarness.set(G, "gameMode", 0);
        // Only bit 1 (value 2) is clear in 0x7ffd, so reaching 0x7fff means that one bit was set.
        put("putInt", 541, 0x7ffd);
        put("putByte", 481, 0);
        // 200 is above 127, so the byte must not count as negative for the plays to unlock.
        put("putByte", 585, 200);
        assertEquals(true, GameHarness.call(G, "checkUnlocks"));
        assertEquals(0x7fff, save("getInt", 541));
        // Restores the saved mask so later tests on the shared instance see it unchanged.
        put("putInt", 541, mask);
    }

    @Test
    public void specialModesStopAtTheirLastStage() throws Throwable {
        GameHarness.set(G, "gameMode", 1);
        GameHarness.set(G, "specialMode", 1);
        put("putByte", 545, 3);
        put("putByte", 590, 20);
        // Stage 3 in mode 1 gives no further unlock.
        assertEquals(false, GameHarness.call(G, "checkUnlocks"));
        GameHarness.set(G, "specialMode", 2);
        put("putByte", 546, 3);
        put("putByte", 591, 20);
        assertEquals(true, GameHarness.call(G, "checkUnlocks"));
        // Mode 2 goes on from stage 3 to stage 7, and a second call then returns false.
        assertEquals(7, save("getByte", 546));
        assertEquals(26 - 15, i(G, "unlockId"));
        assertEquals(false, GameHarness.call(G, "checkUnlocks"));
        // Reset so later tests do not run in a special mode.
        GameHarness.set(G, "specialMode", 0);
    }

    @Test
    public void demoRunEndsByItselfAfterThreeQuestionsAndKeepsNothing() throws Throwable {
        int answered = save("getInt", 652);
        practice(0, 0, 3);
        assertEquals(true, GameHarness.get(G, "demoMode"));
        for (int question = 0; question < 3; question++) {
            waitPhase(2);
            GameHarness.press(-5);
        }
        GameHarness.waitState(13, 10000);
        // After the three selects the demo question count is back to 0, and the answered total at
        // offset 652 is left untouched.
        assertEquals(0, i(G, "demoQuestions"));
        assertEquals(answered, save("getInt", 652));
        passState(13);
        GameHarness.waitState(6, 30000);
        // Two more frames pass so that demoMode has been cleared before it is read.
        GameHarness.waitFrames(i(G, "frameCount"), 2);
        assertEquals(false, GameHarness.get(G, "demoMode"));
    }

    @Test
    public void quizFromTheMenuAsksRevealsAndReturns() throws Throwable {
        GameHarness.waitState(6, 30000);
        int question = save("getByte", 647);
        pick(2);
        GameHarness.waitState(7, 30000);
        GameHarness.waitFrames(i(G, "frameCount"), 2);
        assertEquals(true, GameHarness.get("ScreenFlow", "quizMode"));
        assertEquals(0, i(G, "quizStep"));
        // Entering the quiz advances the byte at 647 by one, wrapping at 50, so 49 becomes 0.
        assertEquals((question + 1) % 50, save("getByte", 647));
        GameHarness.press(-5);
        // One select moves quizStep from 0 to 1.
        assertEquals(1, i(G, "quizStep"));
        passState(7);
        GameHarness.waitState(6, 30000);
    }
}
