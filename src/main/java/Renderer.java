/*
 * Single callback for drawing an image with position, size, anchor, type and flip arguments.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface Renderer {
    void render(Graphics graphics, Image image, int x, int y, int w, int h, int anchorX, int anchorY, int type, int flip);
}
