import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image and its module table: module m is the w by h region at x, y of the image.
 */
public final class Frame {
    private Image image;
    /** x, y, w, h per module. */
    private short[] modules;

    /**
     * Reads the module count, each module's x, y, w and h as shorts, then the PNG's length as an
     * int and its bytes.
     */
    public static Frame load(DataInputStream in) throws IOException {
        Frame frame = new Frame();
        // Four shorts per module, so 3 modules read 12.
        frame.modules = new short[in.readShort() << 2];
        for (int i = 0; i < frame.modules.length; i++) {
            frame.modules[i] = in.readShort();
        }
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        frame.image = Image.createImage(png, 0, png.length);
        return frame;
    }

    /** Draws with the other frame's image from now on. */
    public final void linkTo(Frame frame, int module) {
        // Only the image changes; this frame's own module table still cuts regions from the new
        // image.
        image = frame.image;
    }

    public final int getModuleWidth(int m) {
        // Module m's x, y, w and h sit at m * 4 to m * 4 + 3.
        return modules[(m << 2) + 2];
    }

    public final int getModuleHeight(int m) {
        return modules[(m << 2) + 3];
    }

    public final void drawModule(Graphics g, int m, int x, int y, int anchor, int flip) {
        int k = m << 2;
        // Anchor and flip code pass unchanged to the renderer, so flip must be 0 to 7.
        Screen.assets.render(g, image, modules[k], modules[k + 1], modules[k + 2], modules[k + 3], x, y, anchor, flip);
    }
}
