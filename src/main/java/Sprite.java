import javax.microedition.lcdui.Graphics;

/**
 * A Crop whose animation is run by its owner: drawAnimated steps it on each frame.
 */
public final class Sprite extends Crop {
    public Sprite(int id, int action, int x, int y) {
        super(id, action, x, y);
    }

    public final void drawAnimated(Graphics g) {
        // Steps the animation before draw; draw itself steps again only while walking.
        actor.advance();
        draw(g);
    }

    /** Shows action at the given step of its sequence. */
    public final void setPose(int action, int step) {
        setFrame(action);
        // Set after setFrame, which resets the step.
        actor.sequenceIndex = step;
    }
}
