/*
 * Plays the Memory and Logic puzzles through the shared harness and then checks what their
 * question generators produce. The whole class runs on one MIDlet, which is started once and
 * stopped at the end. Each play ends by pushing state 6, the main menu, so the next test can open
 * from there. The rule tests skip the menus entirely: they set GameCanvas.level, call a Screens
 * newQuestion method directly and read the static fields it fills.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tests of the Memory and Logic categories (Screens tests 3 to 8): each played from the
 * practice menu, answered right then wrong; then each puzzle's rules.
 */
public class MemoryLogicTestsTest {
    static final String S = "Screens";

    @BeforeClass
    public static void start() throws Throwable {
        // Starts a fresh MIDlet with its own class loader, so the static fields of GameCanvas and
        // Screens do not carry over from other test classes.
        GameHarness.start("--rms", "memory");
        GameHarness.call("GameCanvas", "putInt", 541, 0x7fff);
    }

    @AfterClass
    public static void stop() throws Exception {
        GameHarness.stop();
    }

    static int g(String name) throws Exception {
        return GameHarness.getInt("GameCanvas", name);
    }

    static int i(String name) throws Exception {
        return GameHarness.getInt(S, name);
    }

    static boolean b(String name) throws Exception {
        return (Boolean) GameHarness.get(S, name);
    }

    static int[] a(String name) throws Exception {
        return (int[]) GameHarness.get(S, name);
    }

    /**
     * GameCanvas.level is a byte, so the value must be boxed as a Byte; Field.set would reject an
     * Integer for a byte field.
     */
    static void setLevel(int level) throws Exception {
        GameHarness.set("GameCanvas", "level", (byte) level);
    }

    /**
     * Opens test 3 + test from the practice menu (difficulty 1), answers right (level up, score
     * up), then wrong (both down), and goes back to the menu.
     */
    void play(int test) throws Throwable {
        GameHarness.openTest(3 + test, 1);
        for (boolean right : new boolean[] { true, false }) {
            // After an answer, the game can sit between questions for a while, so level and score
            // are read only once phase 2 shows the next question.
            while (g("gamePhase") != 2) {
                Thread.sleep(20);
            }
            int level = g("level");
            int score = g("score");
            answer(test, right);
            // For example, level 10 must become 11 after the right answer, and then go back to 10
            // after the wrong one.
            assertEquals("test " + (test + 3), right ? level + 1 : level - 1, g("level"));
            assertEquals(right, g("score") > score);
        }
        // Leaves the test by replacing the whole state stack with the main menu, skipping the
        // pause menu.
        GameHarness.call("GameCanvas", "clearStates");
        GameHarness.call("GameCanvas", "pushState", 6, true);
        GameHarness.call("GameCanvas", "nextState");
    }

    /**
     * Presses the keys of the right answer, or of a wrong one.
     */
    static void answer(int test, boolean right) throws Throwable {
        // miss moves each picked index or key one place on, so a right answer becomes its
        // neighbour and is wrong.
        int miss = right ? 0 : 1;
        if (test == 0 || test == 2) {
            GameHarness.press(-5);
        }
        if (test == 0 || test == 5) {
            // The left arrow picks choice 0 and the right arrow picks choice 2; choice 1 needs no
            // move. For example, with the right choice at 2 and miss 1, (2 + 1) % 3 = 0, so the
            // left arrow is pressed.
            int pick = (i(test == 0 ? "constellationRight" : "dominoRight") + miss) % 3;
            if (pick != 1) {
                GameHarness.press(pick == 0 ? -3 : -4);
            }
            GameHarness.press(-5);
        }
        else if (test == 1) {
            while (i("illuminatePhase") == 0) {
                Thread.sleep(20);
            }
            int[] cells = a("illuminateCells");
            // Keys 49 to 57 are '1' to '9', one for each cell 0 to 8. A wrong answer presses a
            // single key: the first cell shifted by one, so cell 8 becomes key '1'.
            for (int k = 0; k < (right ? i("illuminateLength") : 1); k++) {
                GameHarness.press(49 + (cells[k] + miss) % 9);
            }
        }
        else if (test == 2) {
            // The shift wraps at pitstopCount. For example, with 3 cars and car 2 asked, a miss
            // gives (2 + 1) % 3 = 0, which is key '1'.
            GameHarness.press(49 + (i("pitstopAsked") + miss) % i("pitstopCount"));
        }
        else {
            int[] v = a("fractionValues");
            // Fractions are compared by cross-multiplying. With v = {1, 2, 1, 3}, 3 > 2 means the
            // first fraction is bigger, and the left key is right unless the question asks for the
            // smaller one. In the Yes/No test, the left key means true.
            boolean left = test == 3 ? v[0] * v[3] > v[2] * v[1] != b("fractionSmaller") : b("yesNoTrue");
            GameHarness.press(left == right ? -3 : -4);
        }
    }

    @Test
    public void eachTestIsPlayedFromThePracticeMenuAndScoresRightAndWrong() throws Throwable {
        for (int test = 0; test < 6; test++) {
            play(test);
        }
    }

    @Test
    public void memoryPuzzlesGrowWithTheLevelAndOfferOneRightChoice() throws Throwable {
        // Steps through levels 0 to 99 in steps of 3. At level 45, for example, there must be 3 +
        // 3 = 6 stars on a 4 by 4 grid.
        for (int level = 0; level < 100; level += 3) {
            setLevel(level);
            GameHarness.call(S, "newQuestion3");
            int stars = i("constellationStars");
            int side = i("constellationSide");
            assertEquals(level < 50 ? 4 : 5, side);
            assertEquals(3 + level / 15, Integer.bitCount(stars));
            assertEquals(0, stars >>> side * side);
            int[] choices = a("constellationChoices");
            assertEquals(stars, choices[i("constellationRight")]);
            for (int k = 0; k < 3; k++) {
                assertNotEquals(choices[k], choices[(k + 1) % 3]);
                    assertEquals(Integer.bitCount(stars), Integer.bitCount(choices[k]));
                // A wrong choice may hold at most two stars the answer lacks below level 50, and
                // at most one from then on.
                assertTrue(Integer.bitCount(stars & ~choices[k]) <= (level < 50 ? 2 : 1));
            }
            GameHarness.call(S, "newQuestion4");
            int[] cells = a("illuminateCells");
            assertEquals(2 + level / 14, i("illuminateLength"));
            for (int k = 1; k < i("illuminateLength"); k++) {
                assertTrue(cells[k] >= 0 && cells[k] < 9 && cells[k] != cells[k - 1]);
            }
            GameHarness.call(S, "newQuestion5");
            int count = i("pitstopCount");
            assertEquals(3 + level / 20, count);
            assertTrue(i("pitstopAsked") < count);
            int used = 0;
            for (int k = 0; k < count; k++) {
                used |= 1 << a("pitstopCars")[k];
            }
            // Every car must be a different number from 0 to 7, so the count of set bits equals
            // the number of cars.
            assertEquals(count, Integer.bitCount(used & 0xff));
        }
    }

    /**
     * Reads the statement back and checks its truth against the shapes.
     */
    @Test
    public void yesOrNoStatementsAreJudgedRight() throws Throwable {
        String[] words = { "RED", "BLUE", "GREEN", "BIG", "SMALL" };
        for (int n = 0; n < 200; n++) {
            setLevel(n % 100);
            GameHarness.call(S, "newQuestion7");
            String[] text = (String[]) GameHarness.get(S, "yesNoStatement");
            // The first word of each line is the quantifier and the second is a colour or size
            // word. Words 0 to 2 are compared with shape % 3, and words 3 and 4 with shape / 3.
            String[] first = text[0].toUpperCase().split(" ");
            String[] second = text[1].toUpperCase().split(" ");
            int x = Arrays.asList(words).indexOf(first[1]);
            int y = Arrays.asList(words).indexOf(second[1]);
            int[] shapes = a("yesNoShapes");
            int xs = 0;
            int ys = 0;
            int both = 0;
            for (int k = 0; k < i("yesNoCount"); k++) {
                boolean isX = x < 3 ? shapes[k] % 3 == x : shapes[k] / 3 == x - 3;
                boolean isY = y < 3 ? shapes[k] % 3 == y : shapes[k] / 3 == y - 3;
                xs += isX ? 1 : 0;
                ys += isY ? 1 : 0;
                both += isX && isY ? 1 : 0;
            }
            String q = first[0];
            // MORE is true when there are more X shapes than Y shapes. ALL is true when every X is
            // also Y, NO when no X is Y, and any other quantifier when some X is Y.
            boolean truth = q.equals("MORE") ? xs > ys : q.equals("ALL") ? both == xs : q.equals("NO") ? both == 0 : both > 0;
            assertEquals(text[0] + " " + text[1], truth, b("yesNoTrue"));
            // At least one X shape is required, so ALL and NO are never true just because there
            // are no X shapes.
            assertTrue(xs > 0);
        }
    }

    @Test
    public void fractionsDifferByLessAndDominoesKeepTheirRuleAsTheLevelRises() throws Throwable {
        for (int level = 0; level < 100; level++) {
            setLevel(level);
            GameHarness.call(S, "newQuestion6");
            int[] v = a("fractionValues");
            for (int k = 0; k < 4; k += 2) {
                assertTrue(v[k] >= 1 && v[k] < v[k + 1] && v[k + 1] <= 4 + level / 9);
            }
            int gap = Math.abs(v[0] * v[3] - v[2] * v[1]);
            // The gap divided by v[1] * v[3] is the difference between the two fractions, and it
            // must be at least (100 - level) / 400. That is 1/4 at level 0 and 1/400 at level 99.
            assertTrue(gap > 0 && gap * 400 >= (100 - level) * v[1] * v[3]);
            assertTrue(level >= 34 || !b("fractionSmaller"));
            GameHarness.call(S, "newQuestion8");
            int[] row = a("dominoRow");
            // A domino's value holds two halves, read with / 1 % 7 and / 7 % 7. The loop stops
            // when half reaches 49.
            for (int half = 1; half <= 7; half *= 7) {
                int[] h = new int[5];
                for (int k = 0; k < 5; k++) {
                    h[k] = row[k] / half % 7;
                }
                int first = (h[1] - h[0] + 7) % 7;
                int second = (h[2] - h[1] + 7) % 7;
                assertEquals(first, (h[3] - h[2] + 7) % 7);
                assertEquals(second, (h[4] - h[3] + 7) % 7);
                assertTrue(level >= 60 || first == second);
                // Below level 30, each step is 0 or 1 and does not wrap past 6. For example,
                // halves 2, 3, 4, 5, 6 give h[4] - h[0] = 4.
                assertTrue(level >= 30 || first < 2 && h[4] - h[0] == 4 * first);
            }
            int[] choices = a("dominoChoices");
            assertEquals(row[4], choices[i("dominoRight")]);
            for (int k = 0; k < 3; k++) {
                assertNotEquals(choices[k], choices[(k + 1) % 3]);
                // Each wrong choice keeps one half of the right domino, so it cannot be told apart
                // by one half alone.
                assertTrue(choices[k] / 7 == row[4] / 7 || choices[k] % 7 == row[4] % 7);
            }
        }
    }

    /** Domino dots are arcs drawn through the wrapper that doubles sizes; their angles stay. */
    @Test
    public void halfArcsThroughTheDoublingWrapperStayHalf() throws Throwable {
        java.lang.reflect.Constructor<?> wrap = GameHarness.type("ScaledGraphics").getDeclaredConstructor(Graphics.class);
        wrap.setAccessible(true);
        for (String shape : new String[] { "fillArc", "drawArc" }) {
            Image image = Image.createImage(40, 40);
            // The wrapper doubles the box to 4..36 on the 40 by 40 image, while the angles 0 to
            // 180 must still draw only the upper half.
            Object g = wrap.newInstance(image.getGraphics());
            GameHarness.handle(GameHarness.type("ScaledGraphics").getDeclaredMethod(shape, int.class, int.class, int.class, int.class, int.class, int.class))
                    .invokeWithArguments(g, 2, 2, 16, 16, 0, 180);
            int[] column = new int[40];
            // Reads column 20, which runs through the top and the bottom of the doubled box.
            image.getRGB(column, 0, 1, 20, 0, 1, 40);
            int top = 0;
            int bottom = 0;
            for (int y = 3; y < 7; y++) {
                // A mutable image starts white, so any bit left after inverting the pixel means
                // something was drawn there.
                top |= ~column[y] & 0xffffff;
                bottom |= ~column[y + 31] & 0xffffff;
            }
            assertTrue(shape + " draws the top half", top != 0);
            assertEquals(shape + " leaves the bottom half", 0, bottom);
        }
    }
}
