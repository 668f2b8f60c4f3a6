/*
 * Drives a 6-row, 9-column field. update moves a cursor over the cells, passes soft-key presses to
 * the shared Cursor panel, and on confirm works the selected tile. Board holds the per-cell type
 * and stage grids, while cells holds the crop sprites drawn for them, so code that changes a tile
 * writes both where a sprite exists. Most state is static and the class is reached through a
 * lazily created instance; save and load handle the cursor, panel, action state and cell sprites
 * in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class FarmGame {
    /**
     * Created by each FarmGame constructor and shared through this static field; most Cursor calls
     * here are static.
     */
    private static Cursor panel = null;
    public static FarmGame instance = null;
    private int cursorX = Board.positions[0][0][0];
    private int cursorY = Board.positions[0][0][1];
    private short actionState = 0; // 0=idle,1=fire
    private static final int cols = 9;
    private static final int rows = 6;
    /**
     * Cell indices, wrapped to 0..5 and 0..8; cursorX and cursorY move with them in 20 px steps.
     */
    private static int cursorRow = 0;
    private static int cursorCol = 0;
    /**
     * The first index runs over rows (0..5) and the second over cols (0..8). cursorRow selects the
     * first index and cursorCol the second, so the grid has 6 x 9 = 54 cells.
     */
    private static Crop[][] cells = new Crop[rows][cols];
    private String terrainText = "地质:耕地     HP:永久";

    public FarmGame() { panel = new Cursor(); }

    /**
     * Creates the single instance on the first call; later calls return the same one.
     */
    public static FarmGame getInstance() {
        if (instance == null) instance = new FarmGame();
        return instance;
    }

    /**
     * Order: cursor x, y, row and column, then a panel flag and the panel's data, the action
     * state, and for each of the 54 cells a presence flag followed by its row, column and crop
     * data.
     */
    public final void save(DataOutputStream out) throws IOException {
        out.writeInt(cursorX);
        out.writeInt(cursorY);
        out.writeInt(cursorRow);
        out.writeInt(cursorCol);
        if (panel != null) {
            out.writeBoolean(true);
            Cursor.save(out);
        }
        out.writeShort(actionState);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (cells[r][c] != null) {
                    out.writeBoolean(true);
                    out.writeInt(r);
                    out.writeInt(c);
                    cells[r][c].save(out);
                } else {
                    out.writeBoolean(false);
                }
            }
        }
    }

    /**
     * Reads the fields in save's order; each crop is rebuilt with the image taken from Board's
     * typeGrid for its cell, so that grid needs to hold the saved types before this runs.
     */
    public final void load(DataInputStream in) throws IOException {
        cursorX = in.readInt();
        cursorY = in.readInt();
        cursorRow = in.readInt();
        cursorCol = in.readInt();
        if (in.readBoolean()) {
            panel = null;
            panel = new Cursor();
            Cursor.load(in);
        }
        actionState = in.readShort();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (in.readBoolean()) {
                    int row = in.readInt();
                    int col = in.readInt();
                    cells[row][col] = new Crop(Board.getInstance().typeGrid[row][col], 0, 0, 0);
                    cells[row][col].load(in);
                }
            }
        }
    }

    public static void refreshPanels() { Cursor.paintSelection(); Cursor.paintPanel(); }

    public static int getCursorRow() { return cursorRow; }
    public static int getCursorCol() { return cursorCol; }
    public final short getActionState() { return actionState; }

    /**
     * Handles one frame of input: a frame with no handled key resets actionState to 0, while arrow
     * and soft-key frames leave it as it was.
     */
    public final void update() {
        if (Screen.isLeftPressed()) {
            cursorX -= 20; cursorCol--; // 左
            // Moving left from the first column jumps to the x of the last column, in step with
            // cursorCol wrapping to 8.
            if (cursorX < Board.positions[0][0][0]) cursorX = Board.positions[0][cols - 1][0];
            if (cursorCol < 0) cursorCol = cols - 1;
            Cursor.moveTo(0, cursorX, cursorY);
        } else if (Screen.isRightPressed()) {
            cursorX += 20; cursorCol++; // 右
            if (cursorX > Board.positions[0][cols - 1][0]) cursorX = Board.positions[0][0][0];
            if (cursorCol > cols - 1) cursorCol = 0;
            Cursor.moveTo(0, cursorX, cursorY);
        } else if (Screen.isUpPressed()) {
            cursorY -= 20; cursorRow--; // 上
            if (cursorY < Board.positions[0][0][1]) cursorY = Board.positions[rows - 1][0][1];
            if (cursorRow < 0) cursorRow = rows - 1;
            Cursor.moveTo(0, cursorX, cursorY);
        } else if (Screen.isDownPressed()) {
            cursorY += 20; cursorRow++; // 下
            if (cursorY > Board.positions[rows - 1][0][1]) cursorY = Board.positions[0][0][1];
            if (cursorRow > rows - 1) cursorRow = 0;
            Cursor.moveTo(0, cursorX, cursorY);
        } else if (Screen.isSoftLeftPressed()) {
            panel.handleActionA();
        } else if (Screen.isSoftRightPressed()) {
            panel.handleActionB();
        } else if (Screen.isConfirmPressed()) {
            // Tiles are worked only while the panel is closed; on that path actionState becomes 1
            // whether or not Cursor.canWork allowed the tile.
            if (!Cursor.isOpen()) {
                if (Cursor.canWork(Board.getInstance().typeGrid[cursorRow][cursorCol])) {
                    // The stage rises by one per press and HP is shown as 4 - stage, so a tile at
                    // stage 0 takes presses to 1, 2 and 3, and the fourth press, seeing 3 > 2,
                    // sets its type to 0 and removes its crop.
                    if (Board.getInstance().stageGrid[cursorRow][cursorCol] > 2) { // 损坏后清空
                        Board.getInstance().typeGrid[cursorRow][cursorCol] = 0;
                        cells[cursorRow][cursorCol] = null;
                    } else {
                        // The pre-increment stores the new stage in Board and hands the same value
                        // to the crop sprite, if one exists.
                        short nextStage = ++Board.getInstance().stageGrid[cursorRow][cursorCol];
                        if (cells[cursorRow][cursorCol] != null) {
                            cells[cursorRow][cursorCol].setStage(nextStage);
                        }
                    }
                }
                actionState = 1;
            }
        } else {
            actionState = 0;
        }
    }

    public static Crop getSelectedItem() { return Cursor.getSelectedItem(); }
    public static int getSelectedValue() { return Cursor.getSelectedValue(); }
    public static Crop getSelectedCrop() { return Cursor.getSelectedCrop(); }
    public static Cursor getPanel() { return panel; }

    // 随机生成若干作物
    public final void spawnRandom(int count) {
        // Each try picks row, column, type index and stage index as nextInt() % n with the sign
        // dropped, giving 0..n-1; a try that lands on a tile whose type is not 0 places nothing,
        // so fewer than count crops may appear, and count 0 places none.
        Random rnd = new Random();
        while (count-- != 0) {
            int row = rnd.nextInt() % rows;
            if (row < 0) row = -row;
            int col = rnd.nextInt() % cols;
            if (col < 0) col = -col;
            int typeIndex = rnd.nextInt() % Board.seedTypes.length;
            if (typeIndex < 0) typeIndex = -typeIndex;
            int stageIndex = rnd.nextInt() % Board.seedStages.length;
            if (stageIndex < 0) stageIndex = -stageIndex;
            if (Board.getInstance().typeGrid[row][col] == 0) {
                int targetRow = row;
                int targetCol = col;
                short type = Board.seedTypes[typeIndex];
                short stage = Board.seedStages[stageIndex];
                // The crop sprite and both Board grids are set together so drawing and tile logic
                // agree.
                cells[targetRow][targetCol] = new Crop(type, stage, Board.positions[targetRow][targetCol]);
                cells[targetRow][targetCol].setPosition(Board.positions[targetRow][targetCol][0], Board.positions[targetRow][targetCol][1]);
                cells[targetRow][targetCol].setStage(stage);
                Board.getInstance().stageGrid[targetRow][targetCol] = stage;
                Board.getInstance().typeGrid[targetRow][targetCol] = type;
            }
        }
    }

    /**
     * Draws all crops first, then the selection and panel on top of them.
     */
    public static void paintAll() {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (cells[r][c] != null) cells[r][c].draw(Screen.screenGraphics);
            }
        }
        Cursor.paintSelection();
        Cursor.paintPanel();
    }

    /**
     * Draws the help panel, the panel's label and a terrain line; types 13 and 12 show HP as 4 -
     * stage, so stage 1 reads HP 3, and any other type shows farmland with permanent HP.
     */
    public final void paintInfo() {
        MessageScreen.drawHelpPanel();
        Screen.screenGraphics.setFont(Layout.font);
        Screen.screenGraphics.drawString(Cursor.getLabel(), 15, Layout.cropLabelY, Graphics.LEFT | Graphics.TOP);
        switch (Board.getInstance().typeGrid[cursorRow][cursorCol]) {
            case 13: // 沙子
                terrainText = "地质:沙子     HP:" + String.valueOf(4 - Board.getInstance().stageGrid[cursorRow][cursorCol]);
                break;
            case 12: // 杂草
                terrainText = "地质:杂草     HP:" + String.valueOf(4 - Board.getInstance().stageGrid[cursorRow][cursorCol]);
                break;
            default: // 默认耕地
                terrainText = "地质:耕地     HP:永久";
                break;
        }
        Screen.screenGraphics.setFont(Layout.font);
        Screen.screenGraphics.drawString(terrainText, 15, Layout.terrainY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * True when every Board typeGrid cell is 0, regardless of what cells holds.
     */
    public static boolean isEmpty() {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (Board.getInstance().typeGrid[r][c] != 0) return false;
            }
        }
        return true;
    }

    public static boolean isPanelOpen() { return Cursor.isOpen(); }
    public static boolean isPanelActive() { return Cursor.isActive(); }
    public static void showPanel() { Cursor.show(); }
    public static void hidePanel() { Cursor.hide(); }

    /**
     * Clears Board's grids and drops every crop sprite so both stay in step.
     */
    public static void reset() {
        Board.getInstance().clear();
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) cells[r][c] = null;
    }
}
