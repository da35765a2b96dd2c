import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts the game in MicroEmulator without a window, as org.microemu.app.Headless does it for a
 * user, in this JVM, with the MIDlet loaded by the emulator's own MIDlet class loader from
 * target/classes. The game's classes are then reached through that loader by reflection, and
 * keys go through the canvas's own keyPressed and keyReleased. Methods are called through method
 * handles: Method.invoke would, after a few calls, define accessor classes in the MIDlet's class
 * loader, which refuses them.
 */
public final class GameHarness {
    static ClassLoader loader;
    static Object canvas;

    /**
     * Starts a fresh copy of the MIDlet (new class loader, so new statics) and waits for the run
     * loop to paint; rmsArgs such as "--rms", "file" pick the record store.
     */
    static synchronized void start(String... rmsArgs) throws Exception {
        System.setProperty("java.awt.headless", "true");
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        String[] args = new String[5 + rmsArgs.length];
        System.arraycopy(rmsArgs, 0, args, 0, rmsArgs.length);
        String[] rest = { "--appclasspath", System.getProperty("game.classes", "target/classes"), "--resizableDevice", "352", "416" };
        System.arraycopy(rest, 0, args, rmsArgs.length, rest.length);
        String[] all = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "GloftMBRC";
        org.microemu.app.Headless.main(all);
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != before && midlet.getClass().getName().equals("GloftMBRC")) {
                loader = midlet.getClass().getClassLoader();
                canvas = get("GloftMBRC", "canvas");
                if (canvas != null && ((Integer) get("GameCanvas", "frameCount")).intValue() > 0) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Field field(String type, String name) throws Exception {
        Field f = type(type).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String type, String name) throws Exception {
        return field(type, name).get(null);
    }

    static int getInt(String type, String name) throws Exception {
        return ((Number) get(type, name)).intValue();
    }

    static void set(String type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /**
     * Calls a static method by name and argument count; int and boolean arguments are boxed.
     */
    static Object call(String type, String name, Object... args) throws Throwable {
        for (Method m : type(type).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return handle(m).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(type + "." + name);
    }

    static MethodHandle handle(Method m) throws Exception {
        m.setAccessible(true);
        return MethodHandles.lookup().unreflect(m);
    }

    static int state() throws Throwable {
        return ((Integer) call("GameCanvas", "currentState")).intValue();
    }

    /**
     * Presses and releases a key as the emulator's window would: -1..-4 arrows, -5 select, -6 and
     * -7 the soft keys, 48..57 digits, 42 '*', 35 '#'. Waits for the game to read it.
     */
    static void press(int keyCode) throws Throwable {
        MethodHandle down = handle(type("GameCanvas").getDeclaredMethod("keyPressed", int.class));
        MethodHandle up = handle(type("GameCanvas").getDeclaredMethod("keyReleased", int.class));
        int frame = getInt("GameCanvas", "frameCount");
        down.invoke(canvas, keyCode);
        waitFrames(frame, 2);
        up.invoke(canvas, keyCode);
        waitFrames(getInt("GameCanvas", "frameCount"), 2);
    }

    static void waitFrames(int from, int count) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (getInt("GameCanvas", "frameCount") < from + count && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    /**
     * Waits until the running state is the given one, failing after ms milliseconds.
     */
    static void waitState(int wanted, long ms) throws Throwable {
        long end = System.currentTimeMillis() + ms;
        while (state() != wanted) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + " instead of " + wanted);
            }
            Thread.sleep(10);
        }
    }

    /**
     * Waits for the main menu, passing the screens the game may show over it first (the name
     * entry of a first run, the greeting) with the select key.
     */
    static void toMainMenu() throws Throwable {
        long end = System.currentTimeMillis() + 30000;
        int settled = 0;
        while (settled < 20) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no main menu: state " + state());
            }
            int state = state();
            settled = state == 6 ? settled + 1 : 0;
            if (state == 41 || state == 1000) {
                press(-5);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Moves the menu cursor to an entry and selects it, then waits out the confirm delay.
     */
    static void choose(int index) throws Throwable {
        while (getInt("GameCanvas", "menuIndex") != index) {
            press(getInt("GameCanvas", "menuIndex") < index ? -2 : -1);
        }
        press(-5);
        waitFrames(getInt("GameCanvas", "frameCount"), 8);
    }

    /**
     * Opens a test (0 to 14) in practice from the main menu at a difficulty, passes its level
     * start with the select key and waits for its first question.
     */
    static void openTest(int test, int difficulty) throws Throwable {
        toMainMenu();
        choose(1);
        choose(test / 3);
        choose(test % 3);
        choose(difficulty);
        long end = System.currentTimeMillis() + 60000;
        while (state() != 15 + test || getInt("GameCanvas", "gamePhase") != 2) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("test " + test + " did not start: state " + state());
            }
            if (state() != 15 + test) {
                press(-5);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Pauses the running test with the left soft key and quits it from the pause menu's third
     * entry, waiting for the main menu.
     */
    static void quitFromPause() throws Throwable {
        press(-6);
        waitState(40, 5000);
        press(-2);
        press(-2);
        press(-5);
        waitState(6, 30000);
    }

    /**
     * Ends the run loop, as the menu's exit does, so the MIDlet destroys itself.
     */
    static void stop() throws Exception {
        if (loader != null) {
            Field flags = field("GameCanvas", "runFlags");
            flags.set(null, Integer.valueOf(((Integer) flags.get(null)).intValue() & ~1));
            Thread.sleep(100);
        }
    }
}
