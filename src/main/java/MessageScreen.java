/*
 * Draws prompt panels and small UI pieces onto Screen.screenGraphics, to be called on each frame
 * while a prompt is shown. showInfoPanel and showArchiveChoice draw the background image, which is
 * loaded on demand, then a title and text wrapped by drawWrappedText, and then poll Input. Once a
 * listed key is pressed they drop the background, so it is loaded again for the next prompt. The
 * show* wrappers add a confirm label below the panel and pass the dismissal result on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageScreen {
    /**
     * The title sits two text lines above the centre, above the first wrapped line at centerY -
     * lineHeight.
     */
    private static final int k_titleY = Layout.centerY - (2 * Layout.lineHeight);
    private static final int k_primarySoftX = Layout.centerX;
    /**
     * Soft-key labels are drawn bottom-anchored on this line, 66 pixels below the centre.
     */
    private static final int k_primarySoftY = Layout.centerY + 46 + 20;
    private static final int k_cancelSoftX = Layout.screenWidth - 92 - 20;

    private static Image backgroundImage = null;
    private static Image seedImage = null;

    /**
     * Fills a rounded rectangle with 10-pixel corner arcs and then outlines it, so the outline is
     * drawn over the edge of the fill.
     */
    private static void drawPanel(int x, int y, int w, int h, int fill, int stroke) {
        Screen.screenGraphics.setColor(4271903);
        Screen.screenGraphics.fillRoundRect(x, y, w, h, 10, 10);
        Screen.screenGraphics.setColor(16777215);
        Screen.screenGraphics.drawRoundRect(x, y, w, h, 10, 10);
    }

    public static boolean showArchiveSuccess() {
        boolean dismissed = showInfoPanel("存档成功", 4, 16384);
        showOkButton();
        return dismissed;
    }

    public static boolean showFarmSuccess() {
        boolean dismissed = showInfoPanel("开垦成功恭喜大侠", 4, 16384);
        showOkButton();
        return dismissed;
    }

    /**
     * Returns 0, 1 or 2 for the first of the three key masks found pressed, checked in that order,
     * or -1 when none is pressed; only a choice releases the background image. The three labels
     * are drawn after the key check, so they also appear on the frame that returns a choice.
     */
    public static int showArchiveChoice() {
        int thirdKey = 4096;
        int secondKey = 8192;
        int firstKey = 16384;
        int charsPerLine = 4;
        String text = "存档还是回主菜单";

        if (backgroundImage == null) {
            loadBackground();
        }

        // Anchor 3 is HCENTER | VCENTER, which centres the image on the screen.
        Screen.screenGraphics.drawImage(backgroundImage, Layout.centerX, Layout.centerY, 3);
        Screen.screenGraphics.setColor(2106352);
        Screen.screenGraphics.setFont(Layout.font);
        Screen.screenGraphics.drawString("*游戏说明*", Layout.centerX, k_titleY, Graphics.TOP | Graphics.HCENTER);

        drawWrappedText(text, charsPerLine);

        int selection;
        if (Input.isPressed(firstKey)) {
            selection = 0;
            backgroundImage = null;
        } else if (Input.isPressed(secondKey)) {
            selection = 1;
            backgroundImage = null;
        } else if (Input.isPressed(thirdKey)) {
            selection = 2;
            backgroundImage = null;
        } else {
            selection = -1;
        }

        drawButton("菜单", 112, k_primarySoftY);
        String saveLabel = "存档";
        Screen.screenGraphics.setColor(255, 0, 0);
        Screen.screenGraphics.setFont(Layout.font);
        Screen.screenGraphics.drawString(saveLabel, k_primarySoftX, k_primarySoftY, Graphics.BOTTOM | Graphics.HCENTER);
        drawButton("取消", k_cancelSoftX, k_primarySoftY);
        return selection;
    }

    private static void loadBackground() {
        backgroundImage = GameUtil.loadImage("tishi");
    }

    /**
     * Returns true on the frame where Input.isPressed reports exitMask, after the panel has
     * already been drawn for that frame; otherwise it returns false and keeps the cached
     * background.
     */
    public static boolean showInfoPanel(String text, int charsPerLine, int exitMask) {
        if (backgroundImage == null) {
            loadBackground();
        }

        Screen.screenGraphics.drawImage(backgroundImage, Layout.centerX, Layout.centerY, 3);
        Screen.screenGraphics.setColor(2106352);
        Screen.screenGraphics.setFont(Layout.font);
        Screen.screenGraphics.drawString("*游戏说明*", Layout.centerX, k_titleY, Graphics.TOP | Graphics.HCENTER);
        drawWrappedText(text, charsPerLine);

        if (Input.isPressed(exitMask)) {
            backgroundImage = null;
            return true;
        }
        return false;
    }

    public static boolean showGameFailed() {
        boolean dismissed = showInfoPanel("游戏失败重新开始", 4, 16384);
        showOkButton();
        return dismissed;
    }

    public static boolean showTaskComplete() {
        boolean dismissed = showInfoPanel("任务完成恭喜大侠", 4, 16384);
        showOkButton();
        return dismissed;
    }

    private static void drawButton(String text, int x, int y) {
        Screen.screenGraphics.setColor(1069905);
        Screen.screenGraphics.setFont(Layout.font);
        Screen.screenGraphics.drawString(text, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public static void showOkButton() {
        drawButton("确定", k_primarySoftX, k_primarySoftY);
    }

    /**
     * Splits text into up to four lines of charsPerLine characters, centred horizontally and
     * starting one line above centerY; anything past three full lines goes on the fourth line
     * without further splitting. For example, an 8-character text with 4 per line is not under 8,
     * so it takes the three-line branch and draws characters 0-3, 4-7 and an empty third line.
     */
    private static void drawWrappedText(String text, int charsPerLine) {
        int length = text.length();
        Screen.screenGraphics.setFont(Layout.font);

        // Text shorter than one line is drawn on the centre line itself rather than one line above
        // it.
        if (length < charsPerLine) {
            Screen.screenGraphics.drawString(text, Layout.centerX, Layout.centerY, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        if (length < charsPerLine * 2) {
            Screen.screenGraphics.drawString(text.substring(0, charsPerLine), Layout.centerX,
                Layout.centerY - Layout.lineHeight, Graphics.TOP | Graphics.HCENTER);
            Screen.screenGraphics.drawString(text.substring(charsPerLine), Layout.centerX, Layout.centerY,
                Graphics.TOP | Graphics.HCENTER);
            return;
        }

        if (length < charsPerLine * 3) {
            Screen.screenGraphics.drawString(text.substring(0, charsPerLine), Layout.centerX,
                Layout.centerY - Layout.lineHeight, Graphics.TOP | Graphics.HCENTER);
            Screen.screenGraphics.drawString(
                text.substring(charsPerLine, charsPerLine * 2),
                Layout.centerX,
                Layout.centerY,
                Graphics.TOP | Graphics.HCENTER
            );
            Screen.screenGraphics.drawString(
                text.substring(charsPerLine * 2, length),
                Layout.centerX,
                Layout.centerY + Layout.lineHeight,
                Graphics.TOP | Graphics.HCENTER
            );
            return;
        }

        Screen.screenGraphics.drawString(text.substring(0, charsPerLine), Layout.centerX,
            Layout.centerY - Layout.lineHeight, Graphics.TOP | Graphics.HCENTER);
        Screen.screenGraphics.drawString(
            text.substring(charsPerLine, charsPerLine * 2),
            Layout.centerX,
            Layout.centerY,
            Graphics.TOP | Graphics.HCENTER
        );
        Screen.screenGraphics.drawString(
            text.substring(charsPerLine * 2, charsPerLine * 3),
            Layout.centerX,
            Layout.centerY + Layout.lineHeight,
            Graphics.TOP | Graphics.HCENTER
        );
        Screen.screenGraphics.drawString(
            text.substring(charsPerLine * 3, length),
            Layout.centerX,
            Layout.centerY + 2 * Layout.lineHeight,
            Graphics.TOP | Graphics.HCENTER
        );
    }

    /**
     * Uses the four Layout.helpPanel entries as x, y, width and height.
     */
    public static void drawHelpPanel() {
        drawPanel(Layout.helpPanel[0], Layout.helpPanel[1], Layout.helpPanel[2], Layout.helpPanel[3], 4271903, 16777215);
    }

    public static void drawTitledPanel(String title) {
        drawPanel(Layout.titlePanel[0], Layout.titlePanel[1], Layout.titlePanel[2], Layout.titlePanel[3], 4271903, 16777215);
        Screen.screenGraphics.setColor(255, 0, 0);
        Screen.screenGraphics.setFont(Layout.font);
        Screen.screenGraphics.drawString(title, 10, 4, Graphics.TOP | Graphics.LEFT);
        // Restores white so that later drawing on the shared graphics does not inherit the red
        // title colour.
        Screen.screenGraphics.setColor(16777215);
    }

    public static void drawSeed() {
        if (seedImage == null) {
            seedImage = GameUtil.loadImage("seed");
        }

        // Once loaded, the seed image is kept and drawn with its bottom centre at FarmScreen.rowY.
        Screen.screenGraphics.drawImage(seedImage, Layout.centerX, FarmScreen.rowY, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
