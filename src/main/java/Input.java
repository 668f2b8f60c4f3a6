/**
 * Key state. Screen.keyPressed and keyReleased keep the held bits in keyState; update, once a
 * frame, finds the keys that went down since the last frame, and isPressed reports them for that
 * frame only, so one press acts once.
 */
public final class Input {
    public static int keyState = 0;
    private static int lastState = 0;
    private static int pressed = 0;
    /** Keys seen since the last update, so a press released within one frame still counts. */
    private static int seen = 0;

    /** Maps an absolute key code to its bit; unknown keys map to 0. */
    public static int toKeyBit(int code) {
        int bit;
        switch (code) {
            case 1: bit = 1; break;         // up
            case 2: bit = 2; break;         // down
            case 3: bit = 4; break;         // left
            case 4: bit = 8; break;         // right
            case 5: bit = 16384; break;     // fire
            case 6: bit = 4096; break;      // left soft
            case 7: bit = 8192; break;      // right soft
            case '1': bit = 64; break;
            case '3': bit = 32; break;
            case '5': bit = 128; break;
            case '9': bit = 512; break;
            case '*': bit = 1024; break;
            case '#': bit = 2048; break;
            default: bit = 0; break;
        }
        // Every mapped key is recorded as seen here, before update runs.
        seen |= bit;
        return bit;
    }

    public static void update() {
        // A key counts when it is held or seen now but was not held at the last update. A key
        // pressed and released within one frame still shows up through seen.
        pressed = (keyState | seen) & ~lastState;
        // Only the held state carries over, so a quick press is not taken as held on the next
        // frame.
        lastState = keyState;
        seen = 0;
    }

    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static void clear() {
        // Held keys are forgotten too.
        keyState = 0;
        lastState = 0;
        pressed = 0;
        seen = 0;
    }
}
