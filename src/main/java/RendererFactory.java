import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RendererFactory {
    /**
     * MIDP transforms for the flip codes 0 to 7: none, rot90, rot180, rot270, mirror, mirror
     * rot180, mirror rot90, mirror rot270.
     */
    private static final int[] TRANSFORMS = new int[]{0, 5, 3, 6, 2, 1, 7, 4};

    /** A renderer that draws the region at x, y of the image, anchored at anchorX, anchorY. */
    public static Renderer create() {
        return new Renderer() {
            public void render(Graphics graphics, Image image, int x, int y, int w, int h, int anchorX, int anchorY, int type, int flip) {
                // The flip code indexes TRANSFORMS, so it must be 0 to 7; for example, 4 gives 2,
                // the plain mirror.
                graphics.drawRegion(image, x, y, w, h, TRANSFORMS[flip], anchorX, anchorY, type);
            }
        };
    }
}
