/*
 * Shared helpers for loading images from the /img/ resource folder, drawing random numbers from
 * one static Random, and testing whether a point lies in a rectangle.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GameUtil
{
    private static Random random;
    
    /**
     * Loads "/img/<name>.png" and returns null if the image cannot be created; the error is
     * printed.
     */
    public static final Image loadImage(final String name) {
        Image img = null;
        try {
            img = Image.createImage(new StringBuffer().append("/img/").append(name).append(".png").toString());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return img;
    }
    
    /**
     * Computes abs(nextInt()) % maxInclusive + 1, so a value of 6 for maxInclusive gives results
     * from 1 to 6.
     */
    public static final int randomInRange(final int min, final int maxInclusive) {
        return Math.abs(GameUtil.random.nextInt()) % (maxInclusive - 1 + 1) + 1;
    }
    
    /**
     * Treats rect as two corners x1, y1, x2, y2 in either order, and counts edges as inside. For
     * example, {10, 20, 0, 5} contains the point (0, 5).
     */
    public static final boolean containsPoint(final int px, final int py, final int[] rect) {
        final int left = rect[0];
        final int top = rect[1];
        final int right = rect[2];
        final int bottom = rect[3];
        int min;
        int max;
        if (left > right) {
            min = right;
            max = left;
        }
        else {
            min = left;
            max = right;
        }
        if (px < min || px > max) {
            return false;
        }
        if (top > bottom) {
            min = bottom;
            max = top;
        }
        else {
            min = top;
            max = bottom;
        }
        return py >= min && py <= max;
    }
    
    static {
        GameUtil.random = new Random();
    }
}
