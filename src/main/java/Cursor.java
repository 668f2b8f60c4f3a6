import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The farm cursor, its tool panel and the clearing round's countdown. All state is static, so the
 * one instance FarmGame keeps shares it. Tools: 0 sickle (works weeds), 1 hoe (works sand), 2
 * seeds (plants and harvests).
 */
public final class Cursor {
    private static final String[] toolNames = new String[]{"镰刀", "锄头", "种子"};
    /** The ground type each tool works; the seeds work none. */
    private static final int[] workedTypes = new int[]{12, 13, -1};
    /** Frames in a clearing round: two minutes at 80 ms a frame. */
    private static final int roundFrames = 1500;
    /**
     * Runs 0 to 2, indexing toolNames and workedTypes.
     */
    private static int tool = 0;
    /** Frames left in the round: 0 once it ran out, -1 while there is none. */
    private static int timeLeft = -1;
    private static int x = Board.positions[0][0][0];
    private static int y = Board.positions[0][0][1];
    private static Crop cursor = new Crop(11, 0, x, y);
    /** The tool icon, its action the tool. */
    private static Crop icon = new Crop(10, tool, Layout.screenWidth - 20, Layout.terrainY + 16);

    /** Moves the cursor over the farm; getX and getY report where. */
    public static void moveTo(int action, int newX, int newY) {
        x = newX;
        y = newY;
        cursor.moveTo(action, x, y);
    }

    public static int getX() { return x; }
    public static int getY() { return y; }
    public static Crop getSelectedItem() { return cursor; }
    public static int getSelectedValue() { return tool; }
    public static Crop getSelectedCrop() { return icon; }

    public final void handleActionA() {
        // Adding length - 1 steps back one without going negative: tool 0 becomes 2.
        tool = (tool + toolNames.length - 1) % toolNames.length;
        reset();
    }

    public final void handleActionB() {
        tool = (tool + 1) % toolNames.length;
        reset();
    }

    /** Puts the icon back on the tool. */
    public final void reset() { icon.setFrame(tool); }

    /**
     * The seeds' -1 matches no ground type, so nothing is workable with them.
     */
    public static boolean canWork(int type) { return workedTypes[tool] == type; }

    public static String getLabel() {
        // Frames times 80 ms, in seconds, is timeLeft * 2 / 25, so 1500 shows 120. A negative
        // count shows 0.
        return "工具:" + toolNames[tool] + "  时间:" + Math.max(timeLeft, 0) * 2 / 25;
    }

    public static void paintSelection() { cursor.draw(Screen.screenGraphics); }
    public static void paintPanel() { icon.draw(Screen.screenGraphics); }

    /** Starts a full round when none is active, else counts one frame down. */
    public static void show() {
        // When the time ran out or the ground is cleared, the count also restarts at 1500.
        if (!isActive()) timeLeft = roundFrames;
        else timeLeft--;
    }

    /** Time is left and the ground is not cleared yet. */
    public static boolean isActive() { return timeLeft > 0 && !FarmGame.isEmpty(); }

    /** The time ran out: the round is lost. */
    public static boolean isOpen() { return timeLeft == 0; }

    public static void hide() { timeLeft = -1; }

    /**
     * The field order must match load; the two crops follow the scalar fields.
     */
    public static void save(DataOutputStream out) throws IOException {
        out.writeInt(tool);
        out.writeInt(timeLeft);
        out.writeInt(x);
        out.writeInt(y);
        cursor.save(out);
        icon.save(out);
    }

    public static void load(DataInputStream in) throws IOException {
        tool = in.readInt();
        timeLeft = in.readInt();
        x = in.readInt();
        y = in.readInt();
        cursor.load(in);
        icon.load(in);
    }
}
