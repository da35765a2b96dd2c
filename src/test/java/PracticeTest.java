/*
 * Drives the game through GameHarness, pressing keys and reading or writing its fields by name, to
 * check practice runs started from the main menu. Each test gets a fresh game with an in-memory
 * record store, started before it and stopped after it. practice() walks the menus to a running
 * test and leaves a question on screen. answer() works out from the puzzle's own fields which keys
 * give a right or wrong reply, and play() waits for the next question; a test uses them in that
 * order for each reply.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Practice play from the main menu: the selection, the level start with its quiz, the test frame
 * with the three tests of category 0, the pause, the result with its quiz reveal; then
 * the rules under them.
 */
public class PracticeTest {
    @Before
    public void start() throws Throwable {
        // "--rms memory" keeps the record store in memory, so no save carries over from one test
        // to the next.
        GameHarness.start("--rms", "memory");
        GameHarness.toMainMenu();
    }

    @After
    public void stop() throws Exception {
        GameHarness.stop();
    }

    static int i(String type, String name) throws Exception {
        return GameHarness.getInt(type, name);
    }

    /**
     * Reads the int stored at a byte offset of the save image, through the canvas's own getInt.
     */
    static int save(int offset) throws Throwable {
        return ((Number) GameHarness.call("GameCanvas", "getInt", offset)).intValue();
    }

    /**
     * Polls the condition every 10 ms and fails with an AssertionError naming what was awaited
     * once 30 seconds have passed; an exception thrown by the condition passes straight through.
     */
    static void until(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Opens a test of category 0 in practice at a difficulty; quiz asks the quiz first. */
    static void practice(int test, int difficulty, boolean quiz) throws Throwable {
        // The settings go into the save image before any key is pressed: 0x7fff as the int at 541,
        // and at 584 a 0 when the quiz should be asked or a 1 when it should be skipped.
        GameHarness.call("GameCanvas", "putInt", 541, 0x7fff);
        GameHarness.call("GameCanvas", "putByte", 584, quiz ? 0 : 1);
        // Pressing -2 raises the menu index by one, so it is pressed only while the selection is
        // still on index 0, which brings it to index 1.
        if (i("GameCanvas", "menuIndex") == 0) {
            GameHarness.press(-2);
        }
        GameHarness.press(-5);
        GameHarness.waitState(12, 5000);
        GameHarness.press(-5);
        until("test page", () -> i("ScreenFlow", "listPage") == 1);
        for (int k = 0; k < test; k++) {
            GameHarness.press(-2);
        }
        GameHarness.press(-5);
        until("difficulty page", () -> i("ScreenFlow", "listPage") == 2);
        for (int k = 0; k < difficulty; k++) {
            GameHarness.press(-2);
        }
        GameHarness.press(-5);
        // The level start is state 7; with the quiz on, two presses pass its question and its
        // reveal before the press that starts the test.
        GameHarness.waitState(7, 30000);
        if (quiz) {
            GameHarness.press(-5);
            GameHarness.press(-5);
        }
        GameHarness.press(-5);
        // The frame of test n is state 15 + n, so tests 0, 1 and 2 end in states 15, 16 and 17.
        GameHarness.waitState(15 + test, 5000);
        play();
    }

    static void play() throws Exception {
        until("a question", () -> i("GameCanvas", "gamePhase") == 2);
    }

    /** Answers the question on screen with the keys, right or wrong, and waits for the panel. */
    static void answer(int test, boolean right) throws Throwable {
        // A wrong reply goes one step past the right one, so wrong is added to the count of
        // presses or to the number typed.
        int wrong = right ? 0 : 1;
        if (test == 0) {
            // The four signs are chosen in a ring with -4, starting from sign 0. With combineSign
            // 3, a right reply takes three presses; a wrong one takes (3 + 1) % 4 = 0 presses and
            // stays on sign 0.
            for (int k = (i("Screens", "combineSign") + wrong) % 4; k > 0; k--) {
                GameHarness.press(-4);
            }
        }
        else if (test == 1) {
            int count = i("Screens", "bubbleCount");
            // The count of presses assumes the cursor starts on the middle bubble, (count - 1) /
            // 2, and wraps; adding count keeps the sum positive before the modulo. With 3 bubbles
            // and bubbleBest 0, a right reply takes (0 - 1 + 3) % 3 = 2 presses, from bubble 1
            // through 2 to 0.
            for (int k = (i("Screens", "bubbleBest") + wrong - (count - 1) / 2 + count) % count; k > 0; k--) {
                GameHarness.press(-4);
            }
        }
        else {
            // The total is typed as key characters, one digit at a time: a total of 12 gives "12",
            // or "13" when the reply should be wrong.
            for (char digit : String.valueOf(i("Screens", "frogTotal") + wrong).toCharArray()) {
                GameHarness.press(digit);
            }
        }
        GameHarness.press(-5);
        assertEquals(3, i("GameCanvas", "gamePhase"));
        assertEquals(right, GameHarness.get("Screens", "lastRight"));
    }

    @Test
    public void practiceRunMovesLevelScoreAndSaveThenShowsResultAndQuiz() throws Throwable {
        // The level is first set out of range, so the next check shows that the practice start
        // sets the level rather than keeping the old value.
        GameHarness.set("GameCanvas", "level", (byte) 99);
        practice(0, 0, true);
        assertEquals(0, i("GameCanvas", "level"));
        assertEquals("speed limits of the starting level", i("GameCanvas", "fastTimeMin"), i("GameCanvas", "fastTime"));
        answer(0, true);
        assertEquals(1, i("GameCanvas", "level"));
        assertEquals(1, i("GameCanvas", "correctCount"));
        int[] stat = (int[]) GameHarness.get("GameCanvas", "statTable");
        int rating = i("GameCanvas", "speedRating");
        // The speed bonus is a percentage: stat[9] for a rating of 1, stat[10] for -1, and 100
        // otherwise. With pointsMin 50 and a bonus of 120, the first right reply gives 50 * 120 /
        // 100 = 60 points.
        int bonus = rating == 1 ? stat[9] : rating == -1 ? stat[10] : 100;
        int low = i("GameCanvas", "pointsMin");
        int high = i("GameCanvas", "pointsMax");
        assertEquals(low * bonus / 100, i("GameCanvas", "points"));
        assertTrue(i("GameCanvas", "score") > 0);
        int points = i("GameCanvas", "points");
        play();
        answer(0, false);
        assertEquals(0, i("GameCanvas", "level"));
        assertEquals(0, i("GameCanvas", "streak"));
        // A wrong reply takes away low + (high - low) / 100, stopping at zero. From 60 points with
        // a range of 50 to 250, it takes 52 and leaves 8.
        assertEquals(Math.max(0, points - (low + (high - low) / 100)), i("GameCanvas", "points"));
        assertEquals(GameHarness.call("GameCanvas", "gradeFor", i("GameCanvas", "points")), GameHarness.get("GameCanvas", "grade"));
        play();
        answer(0, false);
        assertEquals("easy never goes below level 0", 0, i("GameCanvas", "level"));
        play();
        GameHarness.set("GameCanvas", "level", (byte) 32);
        answer(0, true);
        assertEquals("easy never goes above level 32", 32, i("GameCanvas", "level"));
        // The fifth play of the category counts; practice itself unlocks nothing.
        GameHarness.call("GameCanvas", "putInt", 541, 0x1249);
        GameHarness.call("GameCanvas", "putByte", 585, 4);
        // timerElapsed is pushed past 60000 on every poll until the game reports phase 0, so the
        // run ends without a real minute passing.
        until("the time up", () -> {
            GameHarness.set("GameCanvas", "timerElapsed", 60001);
            return i("GameCanvas", "gamePhase") == 0;
        });
        GameHarness.waitState(13, 10000);
        // The byte at 585 was set to 4 and becomes 5 when the run ends; the int at 666 then reads
        // 1.
        assertEquals(5, ((Number) GameHarness.call("GameCanvas", "getByte", 585)).intValue());
        assertEquals(1, save(666));
        // Four replies were given in the run, so the int at 652 holds 4.
        assertEquals(4, save(652));
        // The image's count is zeroed and read back from the record store with syncSave(false).
        // Getting 4 again shows that the end of the run wrote the store.
        GameHarness.call("GameCanvas", "putInt", 652, 0);
        GameHarness.call("GameCanvas", "syncSave", false);
        assertEquals("the save was written at the end", 4, save(652));
        Thread.sleep(600);
        GameHarness.press(-5);
        assertEquals(2, i("GameCanvas", "nextScreen"));
        assertEquals(0x1249, save(541));
        GameHarness.press(-5);
        assertEquals(3, i("GameCanvas", "quizStep"));
        GameHarness.press(-5);
        GameHarness.waitState(6, 30000);
    }

    @Test
    public void bubblesAndSailorFrogScoreRightAndWrongAnswers() throws Throwable {
        // Tests 1 and 2 at difficulty 1 both start at level 33, go up one for a right reply and
        // back one for a wrong one. quitFromPause returns to the menu so the next pass can open
        // practice again.
        for (int test = 1; test < 3; test++) {
            practice(test, 1, false);
            assertEquals(33, i("GameCanvas", "level"));
            answer(test, true);
            assertEquals(34, i("GameCanvas", "level"));
            play();
            answer(test, false);
            assertEquals(33, i("GameCanvas", "level"));
            assertEquals(1, i("GameCanvas", "wrongCount"));
            GameHarness.quitFromPause();
        }
    }

    @Test
    public void pauseResumesTheRunningTestAndHidingPausesIt() throws Throwable {
        practice(0, 2, false);
        // -6 opens the pause, state 40; the elapsed time is read there to compare with after
        // resuming.
        GameHarness.press(-6);
        GameHarness.waitState(40, 5000);
        int elapsed = i("GameCanvas", "timerElapsed");
        GameHarness.press(-7);
        GameHarness.waitState(15, 5000);
        Thread.sleep(300);
        assertTrue("resumed, not restarted", i("GameCanvas", "timerElapsed") > elapsed);
        // Difficulty 2 starts at level 66; with difficulties 0 and 1 starting at 0 and 33, each
        // step adds 33.
        assertEquals(66, i("GameCanvas", "level"));
        // hideNotify and showNotify are protected canvas callbacks, so they are called by
        // reflection. After the screen is hidden and shown again, the game must be in the pause,
        // state 40.
        java.lang.reflect.Method hide = GameHarness.type("GameCanvas").getDeclaredMethod("hideNotify");
        java.lang.reflect.Method show = GameHarness.type("GameCanvas").getDeclaredMethod("showNotify");
        hide.setAccessible(true);
        show.setAccessible(true);
        hide.invoke(GameHarness.canvas);
        show.invoke(GameHarness.canvas);
        GameHarness.waitState(40, 5000);
        // From the pause, one step down and a press open the instructions. One press closes them,
        // and another step down and press leave the test for state 6.
        GameHarness.press(-2);
        GameHarness.press(-5);
        until("instructions", () -> Boolean.TRUE.equals(GameHarness.get("ScreenFlow", "helpShown")));
        GameHarness.press(-5);
        GameHarness.press(-2);
        GameHarness.press(-5);
        GameHarness.waitState(6, 30000);
    }

    @Test
    public void menuQuizRevealsItsAnswerAndEveryExplanationAgreesWithTheAnswerTables() throws Throwable {
        // Two steps down from the main menu reach the quiz entry, whose press leads to state 7,
        // the same level start that practice uses.
        GameHarness.press(-2);
        GameHarness.press(-2);
        GameHarness.press(-5);
        GameHarness.waitState(7, 30000);
        GameHarness.press(-1);
        GameHarness.press(-5);
        assertEquals(1, i("GameCanvas", "quizStep"));
        GameHarness.press(-5);
        assertEquals(2, i("GameCanvas", "quizStep"));
        GameHarness.press(-5);
        assertEquals(3, i("GameCanvas", "quizStep"));
        assertEquals(GameHarness.call("GameCanvas", "isQuizAnswerRight"), GameHarness.get("GameCanvas", "quizCorrect"));
        GameHarness.press(-5);
        GameHarness.waitState(6, 30000);
        // Quiz questions are every second string from 369, 50 in all, each followed by its
        // explanation at q + 1.
        for (int q = 369; q < 469; q += 2) {
            GameHarness.set("GameCanvas", "quizQuestion", q);
            // With the answer set to true, isQuizAnswerRight says whether the statement holds. The
            // explanation must then open with "Yes." or "True." when it holds and "No." or
            // "False." when it does not, by the kind of question.
            GameHarness.set("GameCanvas", "quizAnswer", true);
            boolean upper = (Boolean) GameHarness.call("GameCanvas", "isQuizAnswerRight");
            boolean yesNo = (Boolean) GameHarness.call("GameCanvas", "isYesNoQuestion");
            String why = (String) GameHarness.call("GameCanvas", "stringAt", GameHarness.get("GameCanvas", "stringData"), q + 1);
            assertTrue("quiz " + q, why.startsWith(yesNo ? upper ? "Yes." : "No." : upper ? "True." : "False."));
        }
    }

    @Test
    public void puzzlesGrowWithTheLevelAndHaveOneRightAnswer() throws Throwable {
        for (int level = 0; level < 100; level += 3) {
            GameHarness.set("GameCanvas", "level", (byte) level);
            for (int n = 0; n < 20; n++) {
                GameHarness.call("Screens", "newQuestion0");
                int a = i("Screens", "combineA");
                int b = i("Screens", "combineB");
                int c = i("Screens", "combineC");
                // Index s is the sign: 0 add, 1 subtract, 2 multiply, 3 divide. Division counts
                // only when b divides a and gives -1 otherwise. With a 6, b 3 and c 2 the values
                // are 9, 3, 18 and 2, so only sign 3 gives c.
                int[] values = { a + b, a - b, a * b, a % b == 0 ? a / b : -1 };
                int sign = i("Screens", "combineSign");
                // Signs are capped by level: at most 1 below level 25, at most 2 below 50, and all
                // four from 50 up.
                assertTrue(sign <= (level < 25 ? 1 : level < 50 ? 2 : 3));
                for (int s = 0; s < 4; s++) {
                    assertEquals(a + " " + s + " " + b + " = " + c, s == sign, values[s] == c);
                }
                GameHarness.call("Screens", "newQuestion1");
                int count = i("Screens", "bubbleCount");
                // One bubble is added every 40 levels: 3 at level 0, 4 at 40, 5 at 80.
                assertEquals(3 + level / 40, count);
                int best = -1;
                int most = 0;
                java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
                for (int k = 0; k < count; k++) {
                    int x = ((int[]) GameHarness.get("Screens", "bubbleA"))[k];
                    int y = ((int[]) GameHarness.get("Screens", "bubbleB"))[k];
                    int op = ((int[]) GameHarness.get("Screens", "bubbleSign"))[k];
                    assertTrue(op <= (level < 30 ? 0 : level < 60 ? 1 : 2));
                    int value = op == 0 ? x + y : op == 1 ? x - y : x * y;
                    // HashSet.add returns false on a repeat, so every value must be non-negative
                    // and unique, which leaves one single largest bubble.
                    assertTrue(value >= 0 && seen.add(value));
                    if (value > best) {
                        best = value;
                        most = k;
                    }
                }
                assertEquals(most, i("Screens", "bubbleBest"));
                GameHarness.call("Screens", "newQuestion2");
                int stops = i("Screens", "frogStopCount");
                // One stop is added every 25 levels. Each change is non-zero and at most 3 + level
                // / 8 in size, which is 6 at level 24.
                assertEquals(2 + level / 25, stops);
                int total = i("Screens", "frogStart");
                for (int k = 0; k < stops; k++) {
                    int change = ((int[]) GameHarness.get("Screens", "frogStops"))[k];
                    assertTrue(change != 0 && Math.abs(change) <= 3 + level / 8);
                    total += change;
                    assertTrue("never below zero", total >= 0);
                }
                assertEquals(total, i("Screens", "frogTotal"));
            }
        }
    }
}
