import javax.microedition.lcdui.Font;

/**
 * Screen size and the fixed places the screens draw at, for a 240x320 canvas.
 */
public final class Layout {
    public static final int screenWidth = 240;
    public static final int screenHeight = 320;
    /**
     * 120 and 160.
     */
    public static final int centerX = screenWidth / 2;
    public static final int centerY = screenHeight / 2;
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final int fontHeight = font.getHeight();
    /** Distance between the wrapped lines of a message panel. */
    public static final int lineHeight = fontHeight + 4;
    public static final int rowHeight = 24;
    /** Index 1 is the seed and animal selector row. */
    public static final int[] rowOffsets = new int[]{screenHeight - 64, screenHeight - 40};
    /** The x left of the selector: its four items, 23 px apart, start at selectorX + 12. */
    public static final int selectorX = centerX - 47;
    /** The bottom two-row box (x, y, w, h) and its two text rows. */
    public static final int[] helpPanel = new int[]{2, screenHeight - 60, screenWidth - 4, 58};
    /**
     * The two rows, at y 266 and 290, sit inside the help panel.
     */
    public static final int cropLabelY = screenHeight - 54;
    public static final int terrainY = screenHeight - 30;
    /** The top title bar (x, y, w, h); its title is drawn at 10, 4. */
    public static final int[] titlePanel = new int[]{2, 0, screenWidth - 4, 24};
}
