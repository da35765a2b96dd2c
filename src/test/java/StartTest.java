/*
 * Starts one game with default options for the class and waits for state 41, the name entry of a
 * first run. Checks what the start loaded: the common sprites, the stat table, each resource at
 * its listed size, and the strings the code reads. One test types a name and then moves the main
 * menu selection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start: intro, first loading and main menu, and the packs it loads from.
 */
public class StartTest {
    @BeforeClass
    public static void start() throws Throwable {
        GameHarness.start();
        GameHarness.waitState(41, 30000);
    }

    @AfterClass
    public static void stop() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void firstRunAsksTheNameThenTheMainMenuMovesItsSelection() throws Throwable {
        Object[] common = (Object[]) GameHarness.get("GameCanvas", "commonSprites");
        for (int slot = 0; slot < common.length; slot++) {
            assertNotNull("common sprite " + slot, common[slot]);
        }
        assertNotNull(GameHarness.get("GameCanvas", "statTable"));
        // Keypad letters: two presses of 2 give "b", three of 6 give "o", and -5 commits "bo".
        GameHarness.press('2');
        GameHarness.press('2');
        GameHarness.press('6');
        GameHarness.press('6');
        GameHarness.press('6');
        GameHarness.press(-5);
        assertEquals("bo", GameHarness.call("GameCanvas", "getName", 7));
        GameHarness.toMainMenu();
        assertEquals("Brain check", text(21));
        int before = GameHarness.getInt("GameCanvas", "menuIndex");
        // -2 raises the menu index by one, and -1 brings it back.
        GameHarness.press(-2);
        assertEquals(before + 1, GameHarness.getInt("GameCanvas", "menuIndex"));
        GameHarness.press(-1);
        assertEquals(before, GameHarness.getInt("GameCanvas", "menuIndex"));
    }

    @Test
    public void everyResourceComesAtItsSize() throws Throwable {
        // Resource ids are tried from 0 until spriteSizeOf returns -1; each copy must be exactly
        // that size.
        for (int id = 0; GameHarness.call("GameCanvas", "spriteSizeOf", id).equals(-1) == false; id++) {
            byte[] bytes = (byte[]) GameHarness.call("GameCanvas", "copyResource", id, false);
            assertNotNull("resource " + id, bytes);
            assertEquals("resource " + id, GameHarness.call("GameCanvas", "spriteSizeOf", id), bytes.length);
        }
    }

    @Test
    public void theStringTableHoldsTheStringsTheCodeUses() throws Throwable {
        // Indices of strings the game's code reads; each must be present and non-empty.
        int[] used = { 0, 14, 58, 62, 88, 90, 155, 156, 157, 158, 172, 198, 199, 200, 201, 204, 205, 207, 320, 321, 322, 352,
                353, 354, 359, 360, 361, 369, 468, 618, 620, 683, 685, 737 };
        for (int index : used) {
            String text = text(index);
            assertTrue("string " + index, text != null && text.length() > 0);
        }
    }

    static String text(int index) throws Throwable {
        return (String) GameHarness.call("GameCanvas", "stringAt", GameHarness.get("GameCanvas", "stringData"), index);
    }
}
