/*
 * Runs the crop planting mode of a 6 by 9 farm grid. In select mode it shows four seed choices on
 * a row and moves a cursor over them, and a confirmed choice plants a Crop into the empty plot
 * under the grid cursor. Plot contents live both in the static plots array and in the Board
 * singleton's types and timers arrays, and these must be updated together. advanceGrowth counts
 * those timers down until a plot can be harvested, and harvesting adds to per-crop harvest totals
 * that tryConsumeHarvest and the required-count labels draw on. save and load write and read the
 * same fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class FarmScreen
{
    /**
     * Item type codes of the four selectable crops. Their position gives the index used by
     * selectorItems, harvestCounts and requiredCounts.
     */
    private static final byte[] cropTypes =
    {
        14, 15, 16, 17
    };
    /**
     * Growth stages by index: 4 is used for the fully grown seed icons and 3 for a newly planted
     * crop.
     */
    private static final byte[] cropStages =
    {
        0, 1, 2, 3, 4
    };
    private static Crop[] selectorItems = new Crop[cropTypes.length];
    /**
     * Six rows by nine columns, in step with Board's types and timers grids.
     */
    private static Crop[][] plots = new Crop[6][9];
    /**
     * Harvested units per crop, kept in the same order as cropTypes.
     */
    private static short[] harvestCounts = new short[cropTypes.length];
    public static final int rowY;
    public static final int startX;
    /**
     * Last of the four selector positions, three 23-pixel steps right of startX (12 + 69 = 81).
     */
    private static int maxX;
    public static final int animalMenuMaxX;
    private static boolean selecting;
    private static short selectorIndex;
    private static int cursorX;
    private boolean planted;
    private short tickLimit;
    /**
     * Saved and restored with the other state.
     */
    private short pendingCount;
    private short tickCounter;
    private boolean harvestEnabled;
    /**
     * Target amount for each crop, shown by getCropLabel as the number after the slash.
     */
    private short[] requiredCounts;
    
    public FarmScreen() {
        this.planted = false;
        this.tickLimit = 0;
        this.pendingCount = 0;
        this.tickCounter = 0;
        this.harvestEnabled = false;
        // The FarmGame instance is fetched here, and its return value is discarded.
        this.requiredCounts = new short[FarmScreen.harvestCounts.length];
        FarmGame.getInstance();
    }
    
    /**
     * Writes a marker char, the scalar state and required counts, then each selector item as a
     * presence flag, an index and its data. It then writes a second marker, each grid cell as a
     * presence flag, row, column and data, and finally the harvest totals. load reads exactly this
     * sequence.
     */
    public final void save(final DataOutputStream os) throws IOException {
        os.writeChar(104);
        os.writeBoolean(this.harvestEnabled);
        os.writeBoolean(this.planted);
        os.writeBoolean(FarmScreen.selecting);
        os.writeInt(FarmScreen.cursorX);
        os.writeShort(FarmScreen.selectorIndex);
        os.writeShort(this.tickLimit);
        os.writeShort(this.pendingCount);
        os.writeShort(this.tickCounter);
        for (int i = 0; i < FarmScreen.cropTypes.length; ++i) {
            os.writeShort(this.requiredCounts[i]);
        }
        for (int i = 0; i < FarmScreen.cropTypes.length; ++i) {
            if (FarmScreen.selectorItems[i] != null) {
                os.writeBoolean(true);
                os.writeInt(i);
                FarmScreen.selectorItems[i].save(os);
            }
            else {
                os.writeBoolean(false);
            }
        }
        os.writeChar(124);
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 9; ++j) {
                if (FarmScreen.plots[i][j] != null) {
                    os.writeBoolean(true);
                    os.writeInt(i);
                    os.writeInt(j);
                    FarmScreen.plots[i][j].save(os);
                }
                else {
                    os.writeBoolean(false);
                }
            }
        }
        for (int i = 0; i < FarmScreen.cropTypes.length; ++i) {
            os.writeShort(FarmScreen.harvestCounts[i]);
        }
    }
    
    /**
     * The marker chars are read and discarded without checking.
     */
    public final void load(final DataInputStream is) throws IOException {
        is.readChar();
        this.harvestEnabled = is.readBoolean();
        this.planted = is.readBoolean();
        FarmScreen.selecting = is.readBoolean();
        FarmScreen.cursorX = is.readInt();
        FarmScreen.selectorIndex = is.readShort();
        this.tickLimit = is.readShort();
        this.pendingCount = is.readShort();
        this.tickCounter = is.readShort();
        for (int i = 0; i < FarmScreen.cropTypes.length; ++i) {
            this.requiredCounts[i] = is.readShort();
        }
        for (int i = 0; i < FarmScreen.cropTypes.length; ++i) {
            if (is.readBoolean()) {
                final int i2 = is.readInt();
                // Each crop is rebuilt from its saved index before its own state is read over it.
                FarmScreen.selectorItems[i2] = new Crop(FarmScreen.cropTypes[i2], 0, 0, 0);
                FarmScreen.selectorItems[i2].load(is);
            }
        }
        is.readChar();
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 9; ++j) {
                if (is.readBoolean()) {
                    final int i2 = is.readInt();
                    final int j2 = is.readInt();
                    // The crop type is taken from Board, so Board's types grid must already be
                    // restored before this runs.
                    FarmScreen.plots[i2][j2] = new Crop(Board.getInstance().types[i2][j2], 0, 0, 0);
                    FarmScreen.plots[i2][j2].load(is);
                }
            }
        }
        for (int i = 0; i < FarmScreen.cropTypes.length; ++i) {
            FarmScreen.harvestCounts[i] = is.readShort();
        }
    }
    
    /**
     * Draws only in select mode, where every selectorItems entry must be non-null.
     */
    public final void draw() {
        if (FarmScreen.selecting) {
            MessageScreen.drawSeed();
            for (int i = 0; i < FarmScreen.cropTypes.length; ++i) {
                FarmScreen.selectorItems[i].draw(Screen.screenGraphics);
            }
            this.drawCropLabel(FarmScreen.selectorIndex);
        }
    }
    
    /**
     * Entering fills all four seed icons at 23-pixel steps from startX, moves the selected item to
     * the saved cursorX and draws left and right arrow labels at the bottom. Leaving clears the
     * icons. The selecting flag is set last.
     */
    private void enterSelectMode(final boolean on) {
        if (on) {
            MessageScreen.drawSeed();
            for (int i = 0; i < FarmScreen.cropTypes.length; ++i) {
                FarmScreen.selectorItems[i] = new Crop(FarmScreen.cropTypes[i], FarmScreen.cropStages[4], FarmScreen.startX + i * 23, FarmScreen.rowY, true);
                FarmScreen.selectorItems[i].setStage(FarmScreen.cropStages[4]);
            }
            FarmGame.getSelectedItem().moveTo(0, FarmScreen.cursorX, FarmScreen.rowY);
            Screen.screenGraphics.setFont(Layout.font);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            Screen.screenGraphics.drawString("左", 0, 230, 20);
            Screen.screenGraphics.drawString("右", Layout.screenWidth - 20, 230, 20);
            this.draw();
        }
        else {
            for (int i = 0; i < FarmScreen.cropTypes.length; ++i) {
                FarmScreen.selectorItems[i] = null;
            }
        }
        FarmScreen.selecting = on;
    }
    
    public static boolean isSelecting() {
        return FarmScreen.selecting;
    }
    
    public final void update() {
        this.handleInput();
    }
    
    /**
     * Empties the grid and zeroes Board's types and timers. Harvest totals, selector icons and
     * cursor position are kept.
     */
    public static void reset() {
        FarmScreen.selecting = false;
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 9; ++j) {
                FarmScreen.plots[i][j] = null;
                Board.getInstance().types[i][j] = 0;
                Board.getInstance().timers[i][j] = 0;
            }
        }
    }
    
    /**
     * Takes two harvest units in total, possibly both from the same crop. It starts at a random
     * slot and moves to the next slot, wrapping around, when the current slot is empty. For
     * example, with counts {0, 3, 0, 0} and a start at 0, the loop moves to 1, then takes two
     * units from it, leaving 1, and returns true.
     */
    public static boolean tryConsumeHarvest() {
        final Random r = new Random();
        int found = 0;
        int k = Math.abs(r.nextInt()) % FarmScreen.harvestCounts.length;
        // At most three moves reach the last slot, and two more steps take the units.
        for (int i = 0; i < FarmScreen.harvestCounts.length + 1; ++i) {
            if (FarmScreen.harvestCounts[k] > 0) {
                --FarmScreen.harvestCounts[k];
                ++found;
            }
            else {
                k = (k + 1) % FarmScreen.harvestCounts.length;
            }
            if (found == 2) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * In select mode, left and right move the pixel cursor and selectorIndex together. Four slots
     * 23 pixels apart span startX to maxX, so both wrap at the same time, for example from index 3
     * at maxX to index 0 at startX.
     */
    public final void handleInput() {
        if (FarmScreen.selecting) {
            if (Screen.isLeftPressed()) {
                FarmScreen.cursorX -= 23;
                --FarmScreen.selectorIndex;
                if (FarmScreen.selectorIndex < 0) {
                    FarmScreen.selectorIndex = 3;
                }
                if (FarmScreen.cursorX < FarmScreen.startX) {
                    FarmScreen.cursorX = FarmScreen.maxX;
                }
                FarmGame.getSelectedItem().moveTo(0, FarmScreen.cursorX, FarmScreen.rowY);
            }
            else if (Screen.isRightPressed()) {
                FarmScreen.cursorX += 23;
                ++FarmScreen.selectorIndex;
                if (FarmScreen.selectorIndex > 3) {
                    FarmScreen.selectorIndex = 0;
                }
                if (FarmScreen.cursorX > FarmScreen.maxX) {
                    FarmScreen.cursorX = FarmScreen.startX;
                }
                FarmGame.getSelectedItem().moveTo(0, FarmScreen.cursorX, FarmScreen.rowY);
            }
            else if (Screen.isConfirmPressed()) {
                final int row = FarmGame.getCursorRow();
                // Planting happens only on an empty plot, and the confirm press is otherwise
                // ignored while the selector stays open.
                if (FarmScreen.plots[row][FarmGame.getCursorCol()] == null) {
                    FarmGame.getSelectedCrop().grow(1);
                    this.planted = true;
                    this.enterSelectMode(false);
                    // The modulo keeps the index inside the four crop types.
                    final int selIdx = FarmScreen.selectorIndex % FarmScreen.cropTypes.length;
                    final int col = FarmGame.getCursorCol();
                    FarmScreen.plots[row][col] = new Crop(FarmScreen.cropTypes[selIdx], FarmScreen.cropStages[3], Cursor.getX(), Cursor.getY());
                    Board.getInstance().types[row][col] = FarmScreen.cropTypes[selIdx];
                    // The timer starts at the stage value and counts down in advanceGrowth. It
                    // goes below zero only after four growth steps, at which point harvestPlot
                    // accepts the plot.
                    Board.getInstance().timers[row][col] = FarmScreen.cropStages[3];
                    FarmGame.getSelectedItem().setPosition(Cursor.getX(), Cursor.getY());
                    FarmScreen.plots[row][col].setStage(FarmScreen.cropStages[3]);
                }
            }
            else if (Screen.isCancelPressed()) {
                this.enterSelectMode(false);
                FarmGame.getSelectedItem().setPosition(Cursor.getX(), Cursor.getY());
            }
            // Redraws the crop name above the cursor on every frame of select mode.
            this.drawCropLabel(FarmScreen.selectorIndex);
        }
        else {
            FarmGame.getInstance().update();
            if (FarmGame.isPanelActive()) {
                FarmGame.showPanel();
            }
            // Both checks use the same selected value and action state: an empty plot opens the
            // selector, and a ripe plot is harvested when harvesting is enabled.
            if (FarmGame.getSelectedValue() == 2 && FarmGame.getInstance().getActionState() == 1) {
                if (FarmScreen.plots[FarmGame.getCursorRow()][FarmGame.getCursorCol()] == null) {
                    this.enterSelectMode(true);
                }
            }
            if (FarmGame.getSelectedValue() == 2 && FarmGame.getInstance().getActionState() == 1 && this.harvestEnabled) {
                harvestPlot();
            }
        }
    }
    
    public final boolean isPlanted() {
        return this.planted;
    }
    
    public static void flushScreen() {
        FarmGame.refreshPanels();
    }
    
    public static void drawPlots() {
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 9; ++j) {
                if (FarmScreen.plots[i][j] != null) {
                    FarmScreen.plots[i][j].draw(Screen.screenGraphics);
                }
            }
        }
    }
    
    public final void setTickLimit(final short limit) {
        this.tickLimit = limit;
    }
    
    /**
     * The counter is compared before it is incremented, so a growth step runs once every tickLimit
     * + 2 calls; with a limit of 3 it fires on the fifth call. Each step passes a plot's current
     * timer to setStage and then decrements it. A timer of 3 therefore yields stages 3, 2, 1, 0
     * and ends at -1, after which the plot is no longer advanced.
     */
    public final void advanceGrowth() {
        if (this.tickCounter++ > this.tickLimit) {
            this.tickCounter = 0;
            for (int i = 0; i < 6; ++i) {
                for (int j = 0; j < 9; ++j) {
                    if (FarmScreen.plots[i][j] != null && Board.getInstance().timers[i][j] >= 0) {
                        FarmScreen.plots[i][j].setStage(Board.getInstance().timers[i][j]--);
                    }
                }
            }
        }
    }
    
    /**
     * Acts only on a crop type from 14 to 17 whose timer has gone negative, that is, a fully grown
     * crop. It adds 5 units to that crop's total.
     */
    public static void harvestPlot() {
        final int row = FarmGame.getCursorRow();
        final int col = FarmGame.getCursorCol();
        if (Board.getInstance().types[row][col] >= FarmScreen.cropTypes[0] && Board.getInstance().types[row][col] <= 17 && Board.getInstance().timers[row][col] < 0) {
            FarmScreen.plots[row][col] = null;
            Board.getInstance().timers[row][col] = 0;
            FarmGame.getPanel().reset();
            // The type is still read here before it is cleared below, because it chooses which
            // total to increase.
            switch (Board.getInstance().types[row][col]) {
                case 14: {
                    FarmScreen.harvestCounts[0] += 5;
                    break;
                }
                case 15: {
                    FarmScreen.harvestCounts[1] += 5;
                    break;
                }
                case 16: {
                    FarmScreen.harvestCounts[2] += 5;
                    break;
                }
                case 17: {
                    FarmScreen.harvestCounts[3] += 5;
                    break;
                }
            }
            Board.getInstance().types[row][col] = 0;
        }
    }
    
    public final void setHarvestEnabled(final boolean flag) {
        this.harvestEnabled = flag;
    }
    
    /**
     * Stores the target and reports whether the current harvest total already meets it.
     */
    public final boolean setRequiredCount(final int i, final int count) {
        this.requiredCounts[i] = (short)count;
        if (FarmScreen.harvestCounts[i] >= count) {
            return true;
        }
        return false;
    }
    
    /**
     * Builds a label of the crop name followed by the total and the target, such as potato
     * "12/20". Indexes outside 0 to 3 return null.
     */
    public final String getCropLabel(final int i) {
        switch (i) {
            case 0: {
                return new StringBuffer().append("土豆").append(FarmScreen.harvestCounts[i]).append("/").append(this.requiredCounts[i]).toString();
            }
            case 1: {
                return new StringBuffer().append("南瓜").append(FarmScreen.harvestCounts[i]).append("/").append(this.requiredCounts[i]).toString();
            }
            case 2: {
                return new StringBuffer().append("辣椒").append(FarmScreen.harvestCounts[i]).append("/").append(this.requiredCounts[i]).toString();
            }
            case 3: {
                return new StringBuffer().append("玉米").append(FarmScreen.harvestCounts[i]).append("/").append(this.requiredCounts[i]).toString();
            }
            default: {
                return null;
            }
        }
    }
    
    private void drawCropLabel(final int type) {
        Screen.screenGraphics.setFont(Layout.font);
        final Graphics g = Screen.screenGraphics;
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the name sits with its bottom-left
        // corner 10 pixels left of the cursor and 24 pixels above the row.
        g.drawString(((type == 0) ? "土豆" : ((type == 1) ? "南瓜" : ((type == 2) ? "辣椒" : ((type == 3) ? "玉米" : null)))), FarmScreen.cursorX - 10, FarmScreen.rowY - 24, 36);
    }
    
    public static void clearHarvests() {
        for (int i = 0; i < FarmScreen.harvestCounts.length; ++i) {
            FarmScreen.harvestCounts[i] = 0;
        }
    }
    
    static {
        // Layout values must already be set up when this class initialises, because all positions
        // are derived from them.
        rowY = Layout.rowOffsets[1];
        startX = Layout.selectorX + 12;
        FarmScreen.maxX = Layout.selectorX + 81;
        animalMenuMaxX = Layout.selectorX + 35;
        FarmScreen.selecting = false;
        FarmScreen.selectorIndex = 0;
        FarmScreen.cursorX = FarmScreen.startX;
    }
}
