import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts RPGMIDlet in MicroEmulator without a window, as the README's start command does, presses
 * keys on its canvas and reads the game's state. The emulator loads the game through its own class
 * loader, so the game's classes are reached by name through that loader.
 */
public class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Canvas canvas;

    /** Starts the MIDlet once per JVM (surefire forks one a test class) and waits for its canvas. */
    static synchronized void start() throws Exception {
        if (canvas != null)
            return;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--resizableDevice", "320", "240", "--rms", "memory", "RPGMIDlet"});
        for (int i = 0; i < 200 && canvas == null; i++) {
            Thread.sleep(50);
            if (MIDletBridge.getMIDletAccess() != null && MIDletBridge.getMIDletAccess().getDisplayAccess() != null
                    && MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof Canvas)
                canvas = (Canvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        }
        if (canvas == null)
            throw new IllegalStateException("the game's canvas never showed");
    }

    /** Presses and releases a key, then lets the game loop run the given frames' worth of time. */
    static void press(int keyCode, int millis) throws Exception {
        call(canvas, Canvas.class, "keyPressed", keyCode);
        Thread.sleep(120);
        call(canvas, Canvas.class, "keyReleased", keyCode);
        Thread.sleep(millis);
    }

    static void press(int keyCode) throws Exception {
        press(keyCode, 300);
    }

    static Class type(String name) throws Exception {
        return Class.forName(name, true, canvas.getClass().getClassLoader());
    }

    static Object get(String className, String field) throws Exception {
        return get(null, type(className), field);
    }

    static Object get(Object target, Class owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    static int num(String className, String field) throws Exception {
        return ((Number) get(className, field)).intValue();
    }

    static void set(String className, String field, Object value) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a method found by name and argument count on target's class or owner. */
    static Object call(Object target, Class owner, String method, Object... args) throws Exception {
        for (Method m : owner.getDeclaredMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Class[] p = m.getParameterTypes();
                for (int i = 0; i < args.length; i++)
                    if (p[i] == byte.class && args[i] instanceof Integer)
                        args[i] = (byte) (int) (Integer) args[i];
                return m.invoke(target, args);
            }
        throw new NoSuchMethodException(owner.getName() + "." + method);
    }

    /**
     * Calls a method as call does, but on the emulator's event thread, where paint runs, as the
     * game itself calls its scripts and battle starts; waits for the call to finish.
     */
    static Object callSerially(final Object target, final Class owner, final String method, final Object... args)
            throws Exception {
        final Object[] outcome = new Object[2];   // the result, the failure
        final CountDownLatch done = new CountDownLatch(1);
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    outcome[0] = call(target, owner, method, args);
                } catch (Throwable e) {
                    outcome[1] = e;
                }
                done.countDown();
            }
        });
        if (!done.await(30, TimeUnit.SECONDS))
            throw new IllegalStateException(method + " never ran on the event thread");
        if (outcome[1] instanceof Exception)
            throw (Exception) outcome[1];
        if (outcome[1] != null)
            throw (Error) outcome[1];
        return outcome[0];
    }

    /** Starts a script as the game does, on the event thread. */
    static void script(String name) throws Exception {
        callSerially(get("GameCore", "scriptRunner"), type("ScriptRunner"), "start", name);
    }

    /**
     * Writes a script in the layout ScriptRunner.loadScript reads (strings, then instructions of
     * shorts, opcode first) beside the game's own data, the only place its loader looks, starts
     * it (start reads the whole file) and deletes the file again.
     */
    static void script(String name, String[] strings, int[]... code) throws Exception {
        java.io.File file = new java.io.File(new java.io.File(GameHarness.class.getResource("/1.map").toURI()).getParentFile(), name);
        java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(file));
        out.writeShort(strings.length);
        for (String s : strings)
            out.writeUTF(s);
        out.writeShort(code.length);
        for (int[] instruction : code) {
            out.writeByte(instruction.length);
            for (int word : instruction)
                out.writeShort(word);
        }
        out.close();
        try {
            script("/" + name);
        } finally {
            file.delete();
        }
    }

    /** Screens take keys only after some frames: presses key until gameState is state. */
    static void pressUntil(int key, int state) throws Exception {
        for (int i = 0; i < 10 && !waitFor("GameCore", "gameState", state, 1000); i++)
            press(key);
        org.junit.Assert.assertEquals(state, num("GameCore", "gameState"));
    }

    /** Waits up to ms for a static field to hold the value. */
    static boolean waitFor(String className, String field, int value, int ms) throws Exception {
        for (int t = 0; t < ms; t += 50) {
            if (num(className, field) == value)
                return true;
            Thread.sleep(50);
        }
        return false;
    }
}
