import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the real MIDlet in MicroEmulator without a display, started as the README starts it (the
 * classes loaded and instrumented by the emulator from target/classes, properties from a JAD,
 * record stores in files), sends keys through the emulator's input and reads the game's static
 * state through the emulator's class loader.
 */
final class Emu
{
    static final File HOME = new File(System.getProperty("user.home"));
    static MIDlet midlet;

    /** Starts GameMidlet with a JAD of this version; fresh empties the record stores first. */
    static void start(String version, boolean fresh) throws Exception
    {
        if (fresh)
            delete(new File(HOME, ".microemulator"));
        HOME.mkdirs();
        File jad = new File(HOME, "game.jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Bricks, , GameMidlet\nMIDlet-Name: Bricks\nMIDlet-Version: " + version
                + "\nMIDlet-Vendor: Bricks developers\nMicroEdition-Profile: MIDP-2.0\n"
                + "MicroEdition-Configuration: CLDC-1.1\n");
        out.close();
        MIDletThread.graceTerminationPeriod = 200;
        Headless.main(new String[] { "--quiet", "--rms", "file", "--appclasspath", "target/classes",
                "GameMidlet", "--propertiesjad", jad.getPath() });
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Starts fresh and answers the language list (first language) and the sound prompt (yes). */
    static void toTitle() throws Exception
    {
        toTitle("1.0.0", true);
    }

    static void toTitle(String version, boolean fresh) throws Exception
    {
        start(version, fresh);
        await("language list", () -> isMenu(2));
        key("SELECT");
        await("sound prompt", () -> isMenu(1) && get(screen(), "overlay") != null);
        key("SOFT1");
        await("title menu", Emu::isTitle);
    }

    /** From the title: Play, Continue, and wait until the first ball waits on the paddle. */
    static Object play() throws Exception
    {
        key("SELECT");
        await("continue or new game", () -> isMenu(2));
        key("SELECT");
        return awaitBallOnPaddle();
    }

    static Object awaitBallOnPaddle() throws Exception
    {
        await("ball on the paddle", () -> get("BrickLevel", "current") != null && getInt("BrickLevel", "state") == 1
                && get("BrickLevel", "paddle") != null && get(get("BrickLevel", "paddle"), "heldBall") != null
                && screen() == get("BrickLevel", "current"));
        return get("BrickLevel", "current");
    }

    /** Opens the pause menu of a running level. */
    static void pause() throws Exception
    {
        key("SOFT2");
        await("pause menu", () -> isMenu(4) && get(screen(), "overlay") == get("BrickLevel", "current"));
    }

    /** Continue, the pause menu's first row. */
    static void resume() throws Exception
    {
        key("SELECT");
        await("the level again", () -> screen() == get("BrickLevel", "current"));
    }

    /** Clears the running level by counting every breakable brick as broken. */
    static void clearLevel() throws Exception
    {
        pause();
        set("BrickLevel", "brokenCount", getInt("BrickLevel", "breakableCount"));
        resume();
        await("level complete", () -> getInt("BrickLevel", "state") == 5);
    }

    static boolean destroyed()
    {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    static void stop()
    {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        if (context != null) {
            MIDletBridge.getMicroEmulator().notifyDestroyed(context);
            MIDletBridge.destroyMIDletContext(context);
        }
    }

    private static void delete(File f)
    {
        File[] files = f.listFiles();
        if (files != null)
            for (int i = 0; i < files.length; i++)
                delete(files[i]);
        f.delete();
    }

    // ---- the game's state, through the emulator's class loader ----

    static Class<?> cls(String name)
    {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name);
        }
    }

    private static Field field(Class<?> c, String name)
    {
        for (; c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
        throw new IllegalArgumentException(name);
    }

    /** A static field of a game class (given by name) or a field of a game object. */
    static Object get(Object owner, String name)
    {
        try {
            return owner instanceof String ? field(cls((String) owner), name).get(null)
                    : field(owner.getClass(), name).get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static int getInt(Object owner, String name)
    {
        return ((Number) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value)
    {
        try {
            if (owner instanceof String)
                field(cls((String) owner), name).set(null, value);
            else
                field(owner.getClass(), name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a static method of a game class (given by name) or a method of a game object. */
    static Object call(Object owner, String name, Object... args) throws Exception
    {
        Class<?> c = owner instanceof String ? cls((String) owner) : owner.getClass();
        for (; c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(owner instanceof String ? null : owner, args);
                    } catch (IllegalArgumentException e) {
                        continue;
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw (Exception) e.getCause();
                    }
                }
        throw new IllegalArgumentException(name);
    }

    static Object make(String cls) throws Exception
    {
        java.lang.reflect.Constructor<?> c = cls(cls).getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    static boolean flag(Object node, int mask)
    {
        return (getInt(node, "stateFlags") & mask) == mask;
    }

    static Object screen()
    {
        return get("Game", "menuScreen");
    }

    /** The current screen is a Menu with this many rows. */
    static boolean isMenu(int rows)
    {
        Object s = screen();
        return s != null && s.getClass().getName().equals("Menu") && ((Object[]) get(s, "items")).length == rows;
    }

    /** The current screen is the title's horizontal menu strip. */
    static boolean isTitle()
    {
        Object s = screen();
        return s != null && s.getClass().getName().equals("Menu") && flag(s, 2048)
                && get(s, "overlay") != null && get(s, "overlay").getClass().getName().equals("AnimatedSprite");
    }

    static int tile(Object menu)
    {
        Object item = call0(menu, "getSelectedItem");
        return ((Number) get(item, "itemId")).intValue();
    }

    private static Object call0(Object owner, String name)
    {
        try {
            return call(owner, name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- keys through the emulator's input ----

    private static J2SEButton button(String name)
    {
        ButtonName wanted = ButtonName.getButtonName(name);
        for (Enumeration<?> e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getFunctionalName() == wanted)
                return b;
        }
        throw new IllegalArgumentException(name);
    }

    /** Presses and releases a key: LEFT, RIGHT, UP, DOWN, SELECT, SOFT1, SOFT2. */
    static void key(String name) throws InterruptedException
    {
        hold(name, 100);
    }

    static void hold(String name, int ms) throws InterruptedException
    {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        input.buttonPressed(button(name), '\0');
        Thread.sleep(ms);
        input.buttonReleased(button(name), '\0');
        // The release reaches the game 50 ms later; a press before it would count as a repeat.
        Thread.sleep(150);
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
