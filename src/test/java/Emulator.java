import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Test support: starts GameMIDlet in MicroEmulator's headless host, in this JVM, with the
 * project's JAD and some properties changed, and reads or calls the game's own state. The game's
 * classes are loaded by the emulator's MIDlet class loader, so they are reached by reflection.
 */
final class Emulator
{
    /**
     * Negative device codes of the arrows and fire, as keyPressed receives them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** Record stores: "memory" (fresh each start), or "file" (kept under user.home's .microemulator). */
    static String rms = "memory";
    /**
     * The MIDlet of the previous start. A later start must not return it while the host still
     * reports it as current.
     */
    private static Object last;

    final Object midlet;
    final ClassLoader loader;

    private Emulator(Object midlet)
    {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts the game; properties are "Name: value" lines that replace those of game.jad. */
    static Emulator start(String... properties) throws Exception
    {
        File jad = File.createTempFile("game", ".jad");
        // The temporary JAD is removed when the JVM exits.
        jad.deleteOnExit();
        StringBuilder text = new StringBuilder();
        for (String line : new String(java.nio.file.Files.readAllBytes(new File("game.jad").toPath()), "UTF-8").split("\n"))
        {
            boolean replaced = false;
            for (String property : properties)
            {
                // The prefix runs through the colon: "Force-Locale: en" drops JAD lines starting
                // "Force-Locale:". A property without a colon gives an empty prefix and drops
                // every line.
                replaced |= line.startsWith(property.substring(0, property.indexOf(':') + 1));
            }
            if (!replaced)
            {
                text.append(line).append('\n');
            }
        }
        // Replacements are appended after the kept lines.
        for (String property : properties)
        {
            text.append(property).append('\n');
        }
        try (FileWriter out = new FileWriter(jad))
        {
            out.write(text.toString());
        }
        // the screen the layouts are made for (taps hit what is drawn there)
        final String[] args = {"--rms", rms, "--resizableDevice", "360", "640", "--propertiesjad", jad.getPath(), "GameMIDlet"};
        Thread host = new Thread(() -> {
            try
            {
                org.microemu.app.Headless.main(args);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        // A daemon thread, so the running host does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        // Polls for up to 10 s (200 × 50 ms).
        for (int i = 0; i < 200; i++)
        {
            Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != last && midlet.getClass().getName().equals("GameMIDlet"))
            {
                last = midlet;
                return new Emulator(midlet);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    Class<?> type(String name) throws Exception
    {
        // Loaded through the MIDlet's loader, so these are the same classes the running game uses.
        return Class.forName(name, true, this.loader);
    }

    /** A static field of a game class, or a field of an object. */
    Object get(Object owner, String field) throws Exception
    {
        // A String owner names a class, whose static field is read. Any other owner is an
        // instance.
        Class<?> type = owner instanceof String ? type((String) owner) : owner.getClass();
        Field f = null;
        // Walks up the superclasses so inherited fields are found. If no class has the field, f
        // stays null and the next line throws.
        for (Class<?> c = type; f == null && c != null; c = c.getSuperclass())
        {
            try
            {
                f = c.getDeclaredField(field);
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        f.setAccessible(true);
        return f.get(owner instanceof String ? null : owner);
    }

    /** Calls a static method of a game class, or a method of an object, by name and arity. */
    Object call(Object owner, String method, Object... args) throws Exception
    {
        Class<?> type = owner instanceof String ? type((String) owner) : owner.getClass();
        // The subclass is searched first. Among same-named methods of equal arity, the first one
        // getDeclaredMethods lists is taken.
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getName().equals(method) && m.getParameterCount() == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(owner instanceof String ? null : owner, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Presses and releases a key of the device, as the canvas gets it. */
    void key(int keyCode) throws Exception
    {
        Object view = get(this.midlet, "view");
        call(view, "keyPressed", keyCode);
        call(view, "keyReleased", keyCode);
        // The pause gives the game loop time to handle the key before the next step.
        Thread.sleep(150);
    }

    /** Taps the screen at x, y. */
    void tap(int x, int y) throws Exception
    {
        Object view = get(this.midlet, "view");
        call(view, "pointerPressed", x, y);
        call(view, "pointerReleased", x, y);
        Thread.sleep(150);
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    /** Waits up to timeoutMs for the condition; returns whether it came true. */
    boolean waitFor(long timeoutMs, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end)
        {
            try
            {
                if (condition.holds())
                {
                    return true;
                }
            }
            catch (NullPointerException e)
            {
            }
            Thread.sleep(50);
        }
        // One last check after the deadline. Exceptions from it, including NullPointerException,
        // propagate.
        return condition.holds();
    }
}
