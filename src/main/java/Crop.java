import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A positioned sprite over one of Screen.tiles. Its action is its frame, or its stage for crops
 * and ground; moveBy makes it walk, and timer counts the pixels still to go.
 */
public class Crop {
    /** Walking pixels per draw, and the x, y sign of each walk direction 4 left to 7 down. */
    private static final int STEP = 4;
    /**
     * Indexed by walk - 4, so only directions 4 to 7 are valid.
     */
    private static final int[] WALK_X = new int[]{-1, 0, 1, 0};
    private static final int[] WALK_Y = new int[]{0, -1, 0, 1};
    public int timer;
    private int id;
    private int action;
    private int x;
    private int y;
    private boolean loop;
    /** The walk direction set by moveBy, or -1 while standing. */
    private int walk = -1;
    Actor actor;

    public Crop(int id, int action, int x, int y) {
        this(id, action, x, y, false);
    }

    /** With loop set, the action's animation advances on each draw. */
    public Crop(int id, int action, int x, int y, boolean loop) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.loop = loop;
        actor = new Actor(Screen.tiles[id], x, y, 0);
        setFrame(action);
    }

    public Crop(int id, int action, int[] pos) {
        this(id, action, pos[0], pos[1]);
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void moveTo(int action, int x, int y) {
        setFrame(action);
        setPosition(x, y);
    }

    public final void moveTo(int action, int[] pos) {
        moveTo(action, pos[0], pos[1]);
    }

    public final void setFrame(int action) {
        this.action = action;
        // Any frame change stops a walk, so calling moveTo or setStage mid-walk halts it.
        walk = -1;
        actor.setAction(action);
    }

    public final void setStage(int stage) {
        setFrame(stage);
    }

    /** Moves on n actions, wrapping past the animation's last one. */
    public final void grow(int n) {
        // pointFlags.length is the action count; with 4 actions, action 3 grown by 2 becomes 1.
        setFrame((action + n) % Screen.tiles[id].pointFlags.length);
    }

    /** Walks distance pixels in direction dir (4 left, 5 up, 6 right, 7 down), a step a draw. */
    public final void moveBy(int dir, int distance) {
        setFrame(dir);
        walk = dir;
        // Distance is used up 4 px at a time, so 10 moves 3 steps (12 px) as the timer goes 10, 6,
        // 2, -2.
        timer = distance;
    }

    public void draw(Graphics g) {
        if (walk >= 0 && timer > 0) {
            x += WALK_X[walk - 4] * STEP;
            y += WALK_Y[walk - 4] * STEP;
            timer -= STEP;
        }
        // A walk animates even without loop.
        if (loop || walk >= 0) actor.advance();
        actor.setPose(x, y);
        actor.draw(g);
    }

    /**
     * The field order must match load.
     */
    public final void save(DataOutputStream out) throws IOException {
        out.writeInt(id);
        out.writeInt(action);
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(timer);
        out.writeBoolean(loop);
        out.writeInt(walk);
        out.writeInt(actor.sequenceIndex);
    }

    public final void load(DataInputStream in) throws IOException {
        id = in.readInt();
        // Built with the old x, y; draw sets the position again before drawing.
        actor = new Actor(Screen.tiles[id], x, y, 0);
        // setFrame resets walk and the step, so both are read after it.
        setFrame(in.readInt());
        x = in.readInt();
        y = in.readInt();
        timer = in.readInt();
        loop = in.readBoolean();
        walk = in.readInt();
        actor.sequenceIndex = in.readInt();
    }
}
