import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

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
        GameHarness.start("--rms", "memory");
        while (state() != 6) {
            press(-5);
        }
        run(null, "GameCanvas", "putInt", 541, 0x7fff);
    }

    @AfterClass
    public static void stop() throws Exception {
        GameHarness.stop();
    }

    /**
     * Calls a method through a method handle: after 15 calls Method.invoke spins an accessor class
     * that the MIDlet class loader cannot define.
     */
    static Object run(Object target, String type, String name, Object... args) throws Throwable {
        for (Method m : GameHarness.type(type).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                MethodHandle h = MethodHandles.lookup().unreflect(m);
                return target == null ? h.invokeWithArguments(args) : h.bindTo(target).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int state() throws Exception {
        return ((int[]) GameHarness.get("GameCanvas", "states"))[GameHarness.getInt("GameCanvas", "stateHead")];
    }

    /**
     * GameHarness.press through method handles.
     */
    static void press(int key) throws Throwable {
        for (String name : new String[] { "keyPressed", "keyReleased" }) {
            run(GameHarness.canvas, "GameCanvas", name, key);
            GameHarness.waitFrames(GameHarness.getInt("GameCanvas", "frameCount"), 2);
        }
    }

    static int i(String name) throws Exception {
        return GameHarness.getInt(S, name);
    }

    static int[] a(String name) throws Exception {
        return (int[]) GameHarness.get(S, name);
    }

    static int level() throws Exception {
        return GameHarness.getInt("GameCanvas", "level");
    }

    static void setLevel(int level) throws Exception {
        GameHarness.set("GameCanvas", "level", (byte) level);
    }

    /**
     * Opens test 3 + n of the practice menu at difficulty 1, answers a question right (the level
     * rises), the next one wrong (it falls back), and returns to the menu.
     */
    void play(int test) throws Throwable {
        while (state() != 6) {
            Thread.sleep(20);
        }
        press(-2);
        press(-5);
        for (int k = 0; k < 1 + test / 3; k++) {
            press(-2);
        }
        press(-5);
        for (int k = 0; k < test % 3; k++) {
            press(-2);
        }
        press(-5);
        press(-2);
        press(-5);
        for (long end = System.currentTimeMillis() + 60000; state() != 18 + test && System.currentTimeMillis() < end;) {
            press(-5);
        }
        for (boolean right : new boolean[] { true, false }) {
            for (long end = System.currentTimeMillis() + 20000; GameHarness.getInt("GameCanvas", "gamePhase") != 2;) {
                assertTrue("test " + (test + 3) + " in state " + state(), System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
            int level = level();
            int wrong = GameHarness.getInt("GameCanvas", "wrongCount");
            answer(test, right);
            assertEquals("test " + (test + 3), right ? level + 1 : level - 1, level());
            assertEquals(right ? wrong : wrong + 1, GameHarness.getInt("GameCanvas", "wrongCount"));
        }
        run(null, "GameCanvas", "clearStates");
        run(null, "GameCanvas", "pushState", 6, true);
        run(null, "GameCanvas", "nextState");
    }

    /**
     * Presses the keys of the right answer, or of a wrong one.
     */
    static void answer(int test, boolean right) throws Throwable {
        int miss = right ? 0 : 1;
        if (test == 0 || test == 2) {
            press(-5);
        }
        if (test == 0 || test == 5) {
            int pick = (i(test == 0 ? "constellationRight" : "dominoRight") + miss) % 3;
            if (pick != 1) {
                press(pick == 0 ? -3 : -4);
            }
            press(-5);
        }
        else if (test == 1) {
            while (i("illuminatePhase") == 0) {
                Thread.sleep(20);
            }
            int[] cells = a("illuminateCells");
            for (int k = 0; k < (right ? i("illuminateLength") : 1); k++) {
                press(49 + (cells[k] + miss) % 9);
            }
        }
        else if (test == 2) {
            press(49 + (i("pitstopAsked") + miss) % i("pitstopCount"));
        }
        else {
            int[] v = a("fractionValues");
            boolean left = test == 3 ? v[0] * v[3] > v[2] * v[1] != (Boolean) GameHarness.get(S, "fractionSmaller") : (Boolean) GameHarness.get(S, "yesNoTrue");
            press(left == right ? -3 : -4);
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
        for (int level = 0; level < 100; level += 3) {
            setLevel(level);
            run(null, S, "newQuestion3");
            int stars = i("constellationStars");
            int side = i("constellationSide");
            assertEquals(level < 50 ? 4 : 5, side);
            assertEquals(3 + level / 15, Integer.bitCount(stars));
            assertEquals(0, stars >>> side * side);
            int[] choices = a("constellationChoices");
            assertEquals(stars, choices[i("constellationRight")]);
            for (int k = 0; k < 3; k++) {
                assertNotEquals(choices[k], choices[(k + 1) % 3]);
                int moved = Integer.bitCount(stars & ~choices[k]);
                assertEquals(Integer.bitCount(stars), Integer.bitCount(choices[k]));
                assertTrue(moved <= (level < 50 ? 2 : 1));
            }
            run(null, S, "newQuestion4");
            int[] cells = a("illuminateCells");
            assertEquals(2 + level / 14, i("illuminateLength"));
            for (int k = 1; k < i("illuminateLength"); k++) {
                assertTrue(cells[k] >= 0 && cells[k] < 9 && cells[k] != cells[k - 1]);
            }
            run(null, S, "newQuestion5");
            int count = i("pitstopCount");
            assertEquals(3 + level / 20, count);
            assertTrue(i("pitstopAsked") < count);
            int used = 0;
            for (int k = 0; k < count; k++) {
                used |= 1 << a("pitstopCars")[k];
            }
            assertEquals(count, Integer.bitCount(used & 0xff));
        }
    }

    @Test
    public void fractionsDifferByLessAsTheLevelRises() throws Throwable {
        for (int level = 0; level < 100; level++) {
            setLevel(level);
            run(null, S, "newQuestion6");
            int[] v = a("fractionValues");
            for (int k = 0; k < 4; k += 2) {
                assertTrue(v[k] >= 1 && v[k] < v[k + 1] && v[k + 1] <= 4 + level / 9);
            }
            int gap = Math.abs(v[0] * v[3] - v[2] * v[1]);
            assertTrue(gap > 0 && gap * 400 >= (100 - level) * v[1] * v[3]);
            assertTrue(level >= 34 || !(Boolean) GameHarness.get(S, "fractionSmaller"));
        }
    }

    /**
     * Reads the statement back and checks its truth against the shapes.
     */
    @Test
    public void yesOrNoStatementsAreJudgedRight() throws Throwable {
        String[] words = { "RED", "BLUE", "GREEN", "BIG", "SMALL" };
        int trues = 0;
        for (int run = 0; run < 200; run++) {
            setLevel(run % 100);
            run(null, S, "newQuestion7");
            String[] text = (String[]) GameHarness.get(S, "yesNoStatement");
            String[] first = text[0].toUpperCase().split(" ");
            String[] second = text[1].toUpperCase().split(" ");
            int x = java.util.Arrays.asList(words).indexOf(first[1]);
            int y = java.util.Arrays.asList(words).indexOf(second[1]);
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
            boolean truth = q.equals("MORE") ? xs > ys : q.equals("ALL") ? both == xs : q.equals("SOME") ? both > 0 : both == 0;
            assertEquals(text[0] + " " + text[1], truth, GameHarness.get(S, "yesNoTrue"));
            assertTrue(xs > 0);
            trues += truth ? 1 : 0;
        }
        assertTrue(trues > 60 && trues < 140);
    }

    @Test
    public void dominoHalvesFollowTheirRuleAndOnlyOneChoiceFits() throws Throwable {
        for (int level = 0; level < 100; level++) {
            setLevel(level);
            run(null, S, "newQuestion8");
            int[] row = a("dominoRow");
            for (int half = 1; half <= 7; half *= 7) {
                int[] v = new int[5];
                for (int k = 0; k < 5; k++) {
                    v[k] = row[k] / half % 7;
                }
                int first = (v[1] - v[0] + 7) % 7;
                int second = (v[2] - v[1] + 7) % 7;
                assertEquals(first, (v[3] - v[2] + 7) % 7);
                assertEquals(second, (v[4] - v[3] + 7) % 7);
                assertTrue(level >= 60 || first == second);
                assertTrue(level >= 30 || first < 2 && v[4] - v[0] == 4 * first);
            }
            int[] choices = a("dominoChoices");
            assertEquals(row[4], choices[i("dominoRight")]);
            for (int k = 0; k < 3; k++) {
                assertNotEquals(choices[k], choices[(k + 1) % 3]);
                assertTrue(choices[k] / 7 == row[4] / 7 || choices[k] % 7 == row[4] % 7);
            }
        }
    }
}
