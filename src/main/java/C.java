import javax.microedition.lcdui.Font;

/**
 * The dialogue view's layout, taken from Layout: the screen, its centre, the two text rows of the
 * bottom box and the portrait that stands on it.
 */
public final class C {
    public static final int w = Layout.screenWidth;
    public static final int h = Layout.screenHeight;
    public static final int centerY = Layout.centerY;
    public static final int centerX = Layout.centerX;
    public static final int lineHeight = 20;
    public static final int row1Y = Layout.cropLabelY;
    public static final int row2Y = Layout.terrainY;
    /**
     * 130 on the 240-wide screen.
     */
    public static final int secondColumnX = Layout.centerX + 10;
    /** Right edge, a few px in: other speakers' portraits and the skip label. */
    public static final int rightX = Layout.screenWidth - 6;
    /** Portrait bottom, on top of the text box. */
    public static final int portraitBottom = Layout.helpPanel[1];
    public static final Font font = Layout.font;
    /** Characters per row between x 15 and the right edge. */
    public static final int charsPerRow = (rightX - 15) / font.charWidth('字');
}
