import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The farm's grids, [row][col] with 6 rows and 9 columns. FarmGame keeps the ground in typeGrid
 * (12 weeds, 13 sand, 0 farmland) and stageGrid (hits taken); FarmScreen keeps the crops in types
 * (14 to 17) and timers (growth countdown).
 */
public final class Board {
    /**
     * Made on first use; every caller shares the same grids.
     */
    private static Board instance = null;
    /** Ground types and start stages that spawnRandom picks from. */
    public static final short[] seedTypes = new short[]{12, 13};
    public static final short[] seedStages = new short[]{0, 1, 2};
    /** Screen x, y of each cell, 20 px apart like FarmGame's cursor steps. */
    public static final int[][][] positions = new int[6][9][2];
    public short[][] typeGrid = new short[6][9];
    public short[][] stageGrid = new short[6][9];
    public short[][] types = new short[6][9];
    public short[][] timers = new short[6][9];

    static {
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 9; c++) {
                // Example: row 2, column 3 is at 90, 140.
                positions[r][c][0] = 30 + c * 20;
                positions[r][c][1] = 100 + r * 20;
            }
        }
    }

    public static Board getInstance() {
        if (instance == null) instance = new Board();
        return instance;
    }

    /**
     * This order is the save format: 4 grids of 6 by 9 shorts, 216 shorts in all. Save and load
     * must keep it.
     */
    private short[][][] grids() {
        return new short[][][]{typeGrid, stageGrid, types, timers};
    }

    public final void clear() {
        short[][][] grids = grids();
        for (int g = 0; g < grids.length; g++)
            for (int r = 0; r < 6; r++)
                for (int c = 0; c < 9; c++) grids[g][r][c] = 0;
    }

    public final void save(DataOutputStream out) throws IOException {
        short[][][] grids = grids();
        for (int g = 0; g < grids.length; g++)
            for (int r = 0; r < 6; r++)
                for (int c = 0; c < 9; c++) out.writeShort(grids[g][r][c]);
    }

    /**
     * Fills the existing arrays in place, so references to the grids stay valid.
     */
    public final void load(DataInputStream in) throws IOException {
        short[][][] grids = grids();
        for (int g = 0; g < grids.length; g++)
            for (int r = 0; r < 6; r++)
                for (int c = 0; c < 9; c++) grids[g][r][c] = in.readShort();
    }
}
