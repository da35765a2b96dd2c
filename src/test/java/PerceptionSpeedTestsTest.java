import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Perception and Speed tests (Screens tests 9 to 14): each played from the practice menu,
 * answered right then wrong; then each puzzle's rules.
 */
public class PerceptionSpeedTestsTest {
    /** Digit keys of the arrow positions up, left, right, down. */
    static final char[] ARROW = { '2', '4', '6', '8' };

    @BeforeClass
    public static void start() throws Throwable {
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

    static int s(String name) throws Exception {
        return GameHarness.getInt("Screens", name);
    }

    static int[] a(String name) throws Exception {
        return (int[]) GameHarness.get("Screens", name);
    }

    /** A new question of a test at a level. */
    static void ask(int test, int level) throws Throwable {
        GameHarness.set("GameCanvas", "level", (byte) level);
        GameHarness.call("Screens", "newQuestion" + test);
    }

    /** The key of the right answer to the question on screen. */
    static int rightKey(int test) throws Throwable {
        switch (test) {
        case 9:
            return ARROW[indexOf(a("stressSwatches"), s("stressInk"))];
        case 10:
            return '0' + s("numbersCount");
        case 11:
            return ARROW[s("escapeExit")];
        case 12:
            return ARROW[s("signOperator")];
        case 13:
            return ARROW[a("arrowsDirections")[s("arrowsCount") / 2]];
        default:
            return a("biggerValues")[0] > a("biggerValues")[1] ? '4' : '6';
        }
    }

    static int indexOf(int[] values, int value) {
        int index = 0;
        while (values[index] != value) {
            index++;
        }
        return index;
    }

    /**
     * Opens test 9 + n in practice at the normal difficulty, answers right (level up, score up),
     * then wrong (level down, score down by the band's value), and returns to the menu.
     */
    void play(int test) throws Throwable {
        GameHarness.openTest(test, 1);
        for (boolean right : new boolean[] { true, false }) {
            while (g("gamePhase") != 2) {
                Thread.sleep(20);
            }
            int level = g("level"), score = g("score"), wrong = g("wrongCount");
            int key = rightKey(test);
            GameHarness.press(right ? key : test == 10 ? '1' + (key - '0') % 9 : test == 14 ? '4' + '6' - key : ARROW[(new String(ARROW).indexOf(key) + 1) % 4]);
            assertEquals("test " + test, right ? level + 1 : level - 1, g("level"));
            assertEquals(right ? wrong : wrong + 1, g("wrongCount"));
            int band = ((int[]) GameHarness.get("GameCanvas", "levelScores"))[level / 34];
            assertTrue(right ? g("score") > score : g("score") == score - band);
        }
        GameHarness.call("GameCanvas", "clearStates");
        GameHarness.call("GameCanvas", "pushState", 6, true);
        GameHarness.call("GameCanvas", "nextState");
    }

    @Test
    public void stressPlays() throws Throwable {
        play(9);
    }

    @Test
    public void numberHuntPlays() throws Throwable {
        play(10);
    }

    @Test
    public void escapePlays() throws Throwable {
        play(11);
    }

    @Test
    public void quickSignPlays() throws Throwable {
        play(12);
    }

    @Test
    public void arrowsPlay() throws Throwable {
        play(13);
    }

    @Test
    public void biggerPlays() throws Throwable {
        play(14);
    }

    /** Swatches stay put below level 34 and always show each colour once; words lie more often as the level rises. */
    @Test
    public void stressSwatchesAndWords() throws Throwable {
        int[] congruent = new int[2];
        for (int n = 0; n < 400; n++) {
            ask(9, n % 2 * 99);
            int[] swatches = a("stressSwatches");
            for (int colour = 0; colour < 4; colour++) {
                assertTrue(n % 2 == 1 ? indexOf(swatches, colour) < 4 : swatches[colour] == colour);
            }
            congruent[n % 2] += s("stressWord") == s("stressInk") ? 1 : 0;
        }
        assertTrue(congruent[0] > 60 && congruent[1] < 15);
    }

    /** The grid grows with the level and holds exactly the counted number of target digits. */
    @Test
    public void numberHuntCountsTheTarget() throws Throwable {
        for (int level = 0; level < 100; level += 3) {
            ask(10, level);
            int cells = s("numbersColumns") * s("numbersRows"), found = 0;
            assertEquals((3 + level / 25) * (3 + level / 34), cells);
            for (int index = 0; index < cells; index++) {
                found += a("numbersDigits")[index] == s("numbersTarget") ? 1 : 0;
            }
            assertEquals(s("numbersCount"), found);
            assertTrue(found >= 1 && found <= 9);
        }
    }

    /** From the runner, only the exit the answer names is reachable through the maze. */
    @Test
    public void escapeHasExactlyOneReachableExit() throws Throwable {
        for (int level = 0; level < 100; level += 2) {
            ask(11, level);
            int size = s("escapeSize");
            assertEquals(7 + level / 25 * 2, size);
            byte[] maze = (byte[]) GameHarness.get("Screens", "escapeMaze");
            boolean[] seen = new boolean[size * size];
            int[] queue = new int[size * size];
            int head = 0, tail = 0;
            queue[tail++] = s("escapeRunner");
            seen[queue[0]] = true;
            while (head < tail) {
                int cell = queue[head++], x = cell % size;
                int[] next = { x > 0 ? cell - 1 : -1, x < size - 1 ? cell + 1 : -1, cell - size, cell + size };
                for (int to : next) {
                    if (to >= 0 && to < size * size && !seen[to] && maze[to] == 0) {
                        seen[to] = true;
                        queue[tail++] = to;
                    }
                }
            }
            for (int side = 0; side < 4; side++) {
                assertEquals("level " + level + " side " + side, side == s("escapeExit"), seen[a("escapeDoors")[side]]);
            }
        }
    }

    /** The hidden sign gives the result, no other sign of the level does, and signs join by level. */
    @Test
    public void quickSignHasOneFittingSign() throws Throwable {
        for (int n = 0; n < 2000; n++) {
            int level = n % 100;
            ask(12, level);
            int first = s("signFirst"), second = s("signSecond"), fits = 0;
            int[] results = { first + second, first * second, first % second == 0 ? first / second : -1, first - second };
            int signs = level < 34 ? 2 : level < 67 ? 3 : 4;
            for (int sign = 0; sign < 4; sign++) {
                boolean offered = sign == 0 || sign == 3 || sign == 1 && signs > 2 || signs > 3;
                fits += offered && results[sign] == s("signResult") ? 1 : 0;
                assertTrue(offered || s("signOperator") != sign);
            }
            assertEquals(1, fits);
            assertEquals(results[s("signOperator")], s("signResult"));
            assertTrue(s("signResult") >= 0);
        }
    }

    /** Rows grow from 3 to 7 arrows and stay left/right below level 50; Bigger's two values differ within range. */
    @Test
    public void arrowsRowsAndBiggerValues() throws Throwable {
        for (int level = 0; level < 100; level++) {
            ask(13, level);
            assertEquals(3 + level / 34 * 2, s("arrowsCount"));
            int middle = a("arrowsDirections")[s("arrowsCount") / 2];
            assertTrue(level >= 50 || middle == 1 || middle == 2);
            ask(14, level);
            int[] values = a("biggerValues");
            int top = level < 34 ? 9 : level < 67 ? 50 : 99;
            assertTrue(values[0] != values[1] && Math.min(values[0], values[1]) >= 1 && Math.max(values[0], values[1]) <= top);
        }
    }
}
