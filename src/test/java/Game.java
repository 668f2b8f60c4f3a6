import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per JVM in MicroEmulator's headless mode, with in-memory RMS, and
 * drives it with keys as a player does. The render loop's frame delay is shortened so that walks,
 * scrolls and growth take seconds.
 */
final class Game {
    /**
     * Key codes as the device sends them: arrows, fire and soft keys are negative, and number and
     * symbol keys are their own characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int STAR = '*', HASH = '#', NINE = '9', ONE = '1', THREE = '3';
    /**
     * The MIDlet runs once per JVM. Later calls return at once, so every test class shares the one
     * game and its state.
     */
    private static boolean started = false;
    /** Every wait and press fails past this time, so a test that loses its way ends. */
    private static long deadline = Long.MAX_VALUE;
    /** Everything printed to System.err: the game prints each exception it catches there. */
    private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    static synchronized void start() {
        if (started) return;
        started = true;
        final PrintStream err = System.err;
        // Each byte goes to the old stream and, under the buffer's lock, into errors, because game
        // threads write while tests read.
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                err.write(b);
                synchronized (errors) { errors.write(b); }
            }
        }, true));
        // With "memory" RMS no store outlives the run. The system class loader makes the classes
        // reached here by reflection the same ones the game runs.
        Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclassloader", "system", "--rms", "memory", "CMIDlet"});
        // Tests begin only once the menu (state 1) is up.
        waitUntil(() -> Game.<Integer>get(Screen.class, "screenState") == 1);
    }

    static void allow(int seconds) {
        // The long multiply keeps large second counts from overflowing int.
        deadline = System.currentTimeMillis() + seconds * 1000L;
    }

    static void fast() {
        set(Screen.class, "frameDelay", 1L);
    }

    /** Presses and releases a key, returning once a frame has seen the press and drawn. */
    static void press(int key) {
        if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out at " + where());
        if (errors().contains("Exception")) throw new AssertionError("at " + where() + ": " + errors());
        int held = Input.keyState;
        Screen.getInstance().keyPressed(key);
        // These are the bits this press newly set. A key already held, or one mapped to no bit,
        // gives 0, and both waits below then pass at once.
        int bit = Input.keyState & ~held;
        // A frame has seen it, or has cleared the keys on acting on it (Input.clear).
        waitUntil(() -> ((Game.<Integer>get(Input.class, "lastState") & bit) != 0 || (Input.keyState & bit) == 0));
        Screen.getInstance().keyReleased(key);
        // Waiting until the release is seen makes the next press a fresh edge.
        waitUntil(() -> (Game.<Integer>get(Input.class, "lastState") & bit) == 0);
    }

    /** Presses the keys in turn, again and again, until done holds. */
    static void playUntil(BooleanSupplier done, int... keys) {
        // With no keys and done still false, i % 0 throws.
        for (int i = 0; !done.getAsBoolean(); i++) press(keys[i % keys.length]);
    }

    static void waitUntil(BooleanSupplier done) {
        // Even with no deadline set, a single wait gives up after two minutes.
        long end = Math.min(deadline, System.currentTimeMillis() + 120000);
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out at " + where());
            Thread.yield();
        }
    }

    static String errors() {
        synchronized (errors) { return errors.toString(); }
    }

    /** Forgets what was printed, after a test has made the game print on purpose. */
    static void clearErrors() {
        synchronized (errors) { errors.reset(); }
    }

    /** Where the game is: screen state, chapter, step and phase. */
    static String where() {
        return "screen " + state() + ", stage " + screen("stage") + ", step " + screen("completedCount") + ", phase " + get(Screen.class, "subStep");
    }

    static int state() { return Game.<Integer>get(Screen.class, "screenState"); }

    /** A field of the game screen, static or not. */
    static <T> T screen(String name) { return get(Screen.getInstance(), name); }

    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) {
        try {
            Field f = field(owner, name);
            // A Class owner means a static field, read with a null instance.
            return (T) f.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        // Only fields declared on that very class are found, not inherited ones. setAccessible
        // opens private ones.
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
