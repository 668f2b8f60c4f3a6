import javax.microedition.lcdui.Graphics;

/**
 * Actor adds a screen position to the shared AnimationPlayer playback state and draws the
 * current frame there.
 */
public final class Actor extends AnimationPlayer {
    private int posX;
    private int posY;

    public Actor(Animation model, int x, int y, int layer) {
        super(model);

        posX = x;
        posY = y;
        this.layer = layer;

        // Starts on action 0, which also resets the sequence, the timer and the pose.
        setAction(0);
    }

    public final void setPose(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void draw(Graphics gfx) {
        boolean mirror = (getLayer() == -1);

        drawFrame(gfx, actionId, sequenceIndex, posX, posY, mirror, null);
    }
}
