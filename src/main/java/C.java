import javax.microedition.lcdui.Font;

/**
 * The dialogue view's layout, taken from Layout: the screen, its centre, the two text rows of the
 * bottom box and the portrait that stands on it.
 */
public final class C {
    public static final int w = Layout.screenWidth;
    public static final int h = Layout.screenHeight;
    /** Centre y. */
    public static final int 倍 = Layout.centerY;
    /** Centre x. */
    public static final int 立X = Layout.centerX;
    public static final int 行高 = 20;
    public static final int 行1Y = Layout.cropLabelY;
    public static final int 行2Y = Layout.terrainY;
    /** Second name column. */
    public static final int 英X = Layout.centerX + 10;
    /** Right edge, a few px in: other speakers' portraits and the skip label. */
    public static final int 左X = Layout.screenWidth - 6;
    /** Portrait bottom, on top of the text box. */
    public static final int 立Y = Layout.helpPanel[1];
    public static final Font 贵 = Layout.font;
    /** Characters per row between x 15 and the right edge. */
    public static final int 昧 = (左X - 15) / 贵.charWidth('字');
}
