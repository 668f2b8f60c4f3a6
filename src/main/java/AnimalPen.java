/*
 * Runs a two-row, three-column animal pen. The player moves a cursor between slots, builds a pen
 * in an empty slot by spending one unit from each of four stocks, and opens a menu to place an
 * animal in a built pen. The animal can then be harvested once grown, or its pen demolished for a
 * smaller or larger yield. update reads input each frame and uses the static menuOpen flag to
 * switch between slot navigation and the animal menu, while tick advances growth on a timer. The
 * occupancy grid, cursor indices, selection, collected totals and cursor sprite are static, so
 * every instance shares them, and save and load use one fixed field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class AnimalPen {
    /**
     * Static, so every AnimalPen instance shares which slots hold a built pen; its 2 x 3 shape
     * sets the size of every per-slot array below.
     */
    private static boolean[][] occupied = new boolean[][]{{false,false,false},{false,false,false}};
    /**
     * Animal kind per slot: 0 means no animal, otherwise a 1-based index into animalIds and
     * animalIdsAlt.
     */
    private short [][] animalTypes = new short[occupied.length][occupied[0].length];
    private Crop[][] markers = new Crop[occupied.length][occupied[0].length]; // 已建畜舍
    private Sprite[][] animals = new Sprite[occupied.length][occupied[0].length]; // 动物图标
    /**
     * Growth per slot: 0 when empty, 1 when an animal is placed, raised by tick up to 4, where the
     * animal counts as grown.
     */
    private short [][] growthStage = new short[occupied.length][occupied[0].length];
    /**
     * cursorX and cursorY step with the cursor and are saved, but the cursor sprite is always
     * placed from slotPositions using cursorRow and cursorCol.
     */
    private int cursorX = 80;
    private int cursorY = 100 - 10;
    /**
     * Set to 1 by a confirm press on the current slot; harvestCurrent requires it, and any cursor
     * move sets it back to 0.
     */
    private short actionStep = 0;
    /**
     * 1-based menu choice, wrapped to stay between 1 and animalIds.length.
     */
    private static short selectedAnimal = 1; // 1=chicken,2=pig,...
    private static int cursorRow = 0;
    private static int cursorCol = 0;
    private int gridRow = cursorRow;
    private int gridCol = cursorCol;
    private static int slotSpacingX;
    private static int slotSpacingY;
    /**
     * Screen point {x, y} per slot, indexed [row][col]; it has to keep the 2 x 3 shape of
     * occupied.
     */
    private static int[][][] slotPositions = new int[][][]{{{80, 110}, {140, 110}, {200, 110}}, {{80, 170}, {140, 170}, {200, 170}}};

    static {
        // Diagonal distance between slots [0][0] and [1][1]: 140 - 80 = 60 across and 170 - 110 =
        // 60 down, used as the step for one column or one row.
        slotSpacingX = slotPositions[1][1][0] - slotPositions[0][0][0];
        slotSpacingY = slotPositions[1][1][1] - slotPositions[0][0][1];
    }

    /**
     * Single shared cursor sprite, moved over the grid slots and over the animal menu.
     */
    private static Crop cursorSprite = new Crop(11, 0, 80, 75);
    /**
     * Young animal image IDs, indexed by animal type - 1; its length sets how many animals the
     * menu offers and how many collected counters exist.
     */
    private static short[] animalIds = new short[]{18, 19}; // 动物图片ID
    /**
     * Images swapped in once an animal reaches growth stage 4, indexed the same way as animalIds.
     */
    private static final short[] animalIdsAlt = new short[]{20, 21};
    /**
     * Static per-type totals, credited by harvests and demolitions and shared by all instances.
     */
    private static short[]collected = new short[animalIds.length];
    /**
     * Four stocks, each spent one per pen built and refunded one per pen demolished; starting at
     * 10, building two pens leaves 8 each and demolishing one brings them to 9.
     */
    private short stockA = 10;
    private short stockB = 10;
    private short stockC = 10;
    private short stockD = 10;
    private static final short[] menuOrder = new short[] { 0, 1, 3, 2, 4 };
    private Sprite[] menuSprites = new Sprite[animalIds.length];
    /**
     * Menu cursor x, moved 23 px per step and wrapped between FarmScreen.startX and
     * FarmScreen.animalMenuMaxX.
     */
    private static int menuX = FarmScreen.startX;
    private static boolean menuOpen = false;
    private short intervalTicks = 0;
    private short tickCounter = 0;
    private boolean dirty = false;
    /**
     * Target count per type, recorded by meetsGoal and shown by getStatusText.
     */
    private short[] goals = new short[collected.length];

    public static void drawCursor() { cursorSprite.draw(Screen.screenGraphics); }

    /**
     * Draws each slot's animal with animation; slots without an animal hold null and are skipped.
     */
    public final void paintAnimals() {
        for (int r = 0; r < occupied.length; r++) {
            for (int c =0; c < occupied[0].length; c++) {
                if (animals[r][c] != null) animals[r][c].drawAnimated(Screen.screenGraphics);
            }
        }
    }

    /**
     * Handles one frame of input; menuOpen picks the branch, so while the menu shows, left and
     * right change the chosen animal instead of moving over slots.
     */
    public final void update() {
        if (menuOpen) {
            if (Screen.isLeftPressed()) {
                menuX -= 23;
                selectedAnimal--;
                // Wraps downward: with two animals, 1 steps to 0 and becomes 2.
                if (selectedAnimal <= 0) selectedAnimal = (short) animalIds.length;
                if (menuX < FarmScreen.startX) menuX = FarmScreen.animalMenuMaxX;
                cursorSprite.moveTo(0, menuX, Layout.screenHeight - 40);
            } else if (Screen.isRightPressed()) {
                menuX += 23;
                selectedAnimal++;
                if (selectedAnimal > animalIds.length) selectedAnimal = 1;
                if (menuX > FarmScreen.animalMenuMaxX) menuX = FarmScreen.startX;
                cursorSprite.moveTo(0, menuX, Layout.screenHeight - 40);
            } else if (Screen.isConfirmPressed()) {
                // Placing works only on a slot without an animal; otherwise confirm leaves the
                // menu open.
                if (animalTypes[cursorRow][cursorCol] == 0) {
                    animalTypes[cursorRow][cursorCol] = selectedAnimal;
                    growthStage[cursorRow][cursorCol] = 1;
                    setMenuOpen(false);
                    // Young sprite drawn 10 px above the slot point; the type is 1-based, so type
                    // 1 picks animalIds[0].
                    animals[cursorRow][cursorCol] = new Sprite(animalIds[animalTypes[cursorRow][cursorCol] - 1], 1, slotPositions[cursorRow][cursorCol][0], slotPositions[cursorRow][cursorCol][1] - 10);
                    animals[cursorRow][cursorCol].setFrame(1);
                    cursorSprite.moveTo(0, slotPositions[cursorRow][cursorCol]);
                }
            } else if (Screen.isCancelPressed()){
                setMenuOpen(false);
                cursorSprite.moveTo(0, slotPositions[cursorRow][cursorCol]);
            }
            // The label is drawn on every frame of this branch, including the one in which confirm
            // or cancel just closed the menu.
            drawLabel(selectedAnimal - 1);
        } else {
            if (Screen.isLeftPressed()) {
                if (!menuOpen) {
                    // The column index wraps from 0 to the last column and back; the cursor sprite
                    // follows the indices.
                    cursorX -= slotSpacingX;
                    cursorCol--;
                    if (cursorX < 80) cursorX = 145;
                    if (cursorCol < 0) cursorCol = occupied[0].length - 1;
                    cursorSprite.moveTo(0, slotPositions[cursorRow][cursorCol]);
                    actionStep = 0;
                }
            } else if (Screen.isRightPressed()) {
                if (!menuOpen) {
                    cursorX += slotSpacingX;
                    cursorCol++;
                    if (cursorX > 145) cursorX = 80;
                    if (cursorCol > occupied[0].length - 1) cursorCol = 0;
                    cursorSprite.moveTo(0, slotPositions[cursorRow][cursorCol]);
                    actionStep = 0;
                }
            } else if (Screen.isUpPressed()) {
                if (!menuOpen) {
                    cursorY -= slotSpacingY;
                    cursorRow--;
                    if (cursorY < 100 - 10) cursorY = 170;
                    if (cursorRow < 0) cursorRow = occupied.length - 1;
                    cursorSprite.moveTo(0, slotPositions[cursorRow][cursorCol]);
                    actionStep = 0;
                }
            } else if (Screen.isDownPressed()) {
                if (!menuOpen) {
                    cursorY += slotSpacingY;
                    cursorRow++;
                    if (cursorY > 170) cursorY = 100 - 10;
                    if (cursorRow > occupied.length - 1) cursorRow = 0;
                    cursorSprite.moveTo(0, slotPositions[cursorRow][cursorCol]);
                    actionStep = 0;
                }
            } else if (Screen.isConfirmPressed()) {
                // Records the press so harvestCurrent can act on this slot until the cursor moves.
                actionStep = 1;
                if (!occupied[cursorRow][cursorCol]) {
                    if (Screen.isConfirmPressed()) {
                        // A pen is built only when all four stocks are above zero; otherwise the
                        // press only clears actionStep.
                        if (stockA > 0 && stockB > 0 && stockC > 0 && stockD > 0) {
                            // cursorRow and cursorCol already stay inside the grid, so the modulo
                            // leaves them unchanged.
                            gridRow = cursorRow % occupied.length;
                            gridCol = cursorCol % occupied[0].length;
                            if (!occupied[gridRow][gridCol]) {
                                occupied[gridRow][gridCol] = true;
                                stockA--;
                                stockB--;
                                stockC--;
                                stockD--;
                                // A Crop with image 23 marks the built pen at the slot's point.
                                markers[gridRow][gridCol] = new Crop(23, 0, slotPositions[gridRow][gridCol][0], slotPositions[gridRow][gridCol][1]);
                            }
                        }
                        actionStep = 0;
                    }
                } else {
                    if (animalTypes[cursorRow][cursorCol] == 0 && actionStep == 1) {
                        // setMenuOpen(true) runs openMenu while menuOpen is still false, so its
                        // redrawMenu draws nothing; the second openMenu call, made after the flag
                        // is set, is the one that paints the icons and label.
                        setMenuOpen(true);
                        openMenu();
                    }
                }
            } else if (Input.isPressed(512)) {
                gridRow = cursorRow % occupied.length;
                gridCol = cursorCol % occupied[0].length;
                if (occupied[gridRow][gridCol]) {
                    if (animalTypes[gridRow][gridCol] != 0) {
                        // A grown animal yields 10 for types 1 to 3, 15 for type 4 and 20 for type
                        // 5; a younger one yields 1.
                        if (growthStage[gridRow][gridCol] >= 4) {
                            switch (animalTypes[gridRow][gridCol]) {
                                case 1: collected[0] += 10; break;
                                case 2: collected[1] += 10; break;
                                case 3: collected[2] += 10; break;
                                case 4: collected[3] += 15; break;
                                case 5: collected[4] += 20; break;
                            }
                        } else {
                            switch (animalTypes[gridRow][gridCol]) {
                                case 1: collected[0] += 1; break;
                                case 2: collected[1] += 1; break;
                                case 3: collected[2] += 1; break;
                                case 4: collected[3] += 1; break;
                                case 5: collected[4] += 1; break;
                            }
                        }
                    }
                    occupied[gridRow][gridCol] = false;
                    markers[gridRow][gridCol] = null;
                    animalTypes[gridRow][gridCol] = 0;
                    animals[gridRow][gridCol] = null;
                    growthStage[gridRow][gridCol] = 0;
                    actionStep = 0;
                    stockA++;
                    stockB++;
                    stockC++;
                    stockD++;
                }
                // Markers are repainted so a removed pen stops showing.
                paintMarkers();
            }
        }
    }

    /**
     * Draws the pen marker of every built slot.
     */
    public final void paintMarkers() {
        for (int r = 0; r < occupied.length; r++) {
            for (int c = 0; c < occupied[0].length; c++) {
                if (markers[r][c] != null) markers[r][c].draw(Screen.screenGraphics);
            }
        }
    }

    /**
     * Draws the animal name for index, centred on menuX with its bottom one row height above
     * Layout.rowOffsets[1]; index 0 is chicken and 1 is pig.
     */
    private void drawLabel(int index) {
        Screen.screenGraphics.setFont(Layout.font);
        String label = null;
        switch (index) {
            case 0: label = "鸡"; break;
            case 1: label = "猪"; break;
        }
        Screen.screenGraphics.drawString(label, menuX, Layout.rowOffsets[1] - Layout.rowHeight, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Builds one icon per animal, 23 px apart from FarmScreen.startX along FarmScreen.rowY, each
     * on frame menuOrder[0], then puts the cursor at menuX and draws the left and right hints
     * before redrawMenu.
     */
    private void openMenu() {
        MessageScreen.drawSeed();
        for (int i = 0; i < animalIds.length; i++) {
            menuSprites[i] = new Sprite(animalIds[i], menuOrder[0], FarmScreen.startX + i * 23, FarmScreen.rowY);
            menuSprites[i].setFrame(menuOrder[0]);
            cursorSprite.moveTo(0, menuX, FarmScreen.rowY);
        }
        Screen.screenGraphics.setFont(Layout.font);
        Screen.screenGraphics.drawString("左", 0, 230, Graphics.LEFT | Graphics.TOP);
        Screen.screenGraphics.drawString("右", Layout.screenWidth - 20, 230, Graphics.LEFT | Graphics.TOP);
        redrawMenu();
    }

    /**
     * Opening rebuilds the icons through openMenu before the flag flips; closing drops them, and
     * the flag turning false keeps redrawMenu from drawing them.
     */
    private void setMenuOpen(boolean show) {
        if (show) openMenu();
        else {
            for (int i = 0; i < animalIds.length; i++) menuSprites[i] = null;
        }
        menuOpen = show;
    }

    /**
     * Repaints the menu background, the icons and the current label, only while menuOpen is set.
     */
    public final void redrawMenu() {
        if (menuOpen) {
            MessageScreen.drawSeed();
            for (int i = 0; i < animalIds.length; i++) {
                menuSprites[i].draw(Screen.screenGraphics);
                cursorSprite.moveTo(0, menuX, FarmScreen.rowY);
            }
            drawLabel(selectedAnimal - 1);
        }
    }

    /**
     * True when no slot holds an animal; built but empty pens still count as empty.
     */
    public final boolean isEmpty() {
        for (int r = 0; r < occupied.length; r++) {
            for (int c = 0; c <occupied[0].length;c++) {
                if (animalTypes[r][c] != 0) return false;
            }
        }
        return true;
    }

    /**
     * Shows the build and demolish key help in an info panel with an OK button and returns what
     * showInfoPanel reported.
     */
    public static boolean verifyActivation() {
        boolean ok = MessageScreen.showInfoPanel("按5建造畜舍按9拆除畜舍", 6, 16384);
        MessageScreen.showOkButton();
        return ok;
    }

    public final void resetStep() { actionStep = 0; }
    public final void setInterval(short ticks) { intervalTicks = ticks; }

    /**
     * tickCounter is compared before it is incremented, so growth fires once every intervalTicks +
     * 2 calls: with intervalTicks 3 the counter passes 0 to 3 without firing, and the fifth call,
     * seeing 4, fires and resets it.
     */
    public final void tick() {
        if (tickCounter++ > intervalTicks) {
            tickCounter = 0;
            for (int r = 0; r < occupied.length; r++) {
                for (int c = 0; c < occupied[0].length; c++) {
                    if (animalTypes[r][c] != 0) {
                        // Each slot with an animal advances only when FarmScreen.tryConsumeHarvest
                        // returns true, and it is asked once per such slot per firing, grown
                        // animals included.
                        if (FarmScreen.tryConsumeHarvest()) {
                            if (growthStage[r][c] < 4) growthStage[r][c]++;
                            // From stage 1, three successful firings reach 4; after that every
                            // successful firing rebuilds the grown sprite from animalIdsAlt, drawn
                            // 30 px above the slot point instead of 10.
                            if (growthStage[r][c] >= 4) {
                                animals[r][c] = null;
                                animals[r][c] = new Sprite(animalIdsAlt[animalTypes[r][c] - 1], 1, slotPositions[r][c][0], slotPositions[r][c][1] - 30);
                                animals[r][c].setPose(1,0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Harvests the cursor slot only if it holds a grown animal and confirm was pressed there since
     * the last move; it credits the same amounts as demolishing but keeps the pen, so the slot can
     * take a new animal.
     */
    public final void harvestCurrent() {
        gridRow = cursorRow % occupied.length;
        gridCol = cursorCol % occupied[0].length;
        if (animalTypes[gridRow][gridCol] > 0 && growthStage[gridRow][gridCol] >= 4 && actionStep == 1) {
            switch (animalTypes[gridRow][gridCol]) {
                case 1: collected[0] += 10; break;
                case 2: collected[1] += 10; break;
                case 3: collected[2] += 10; break;
                case 4: collected[3] += 15; break;
                case 5: collected[4] += 20; break;
            }
            animalTypes[gridRow][gridCol] = 0;
            animals[gridRow][gridCol] = null;
            growthStage[gridRow][gridCol] = 0;
            actionStep = 0;
        }
    }

    public final void setDirty(boolean value) { dirty = value; }

    /**
     * Stores count, cut to a short, as the goal for type and reports whether collected[type] has
     * reached it.
     */
    public final boolean meetsGoal(int type, int count) {
        goals[type] = (short) count;
        return collected[type] >= count;
    }

    /**
     * Formats the animal name followed by collected/goal; types other than 0 and 1 give null.
     */
    public final String getStatusText(int type) {
        String text = null;
        switch (type) {
            case 0: text = "鸡" + collected[type] + "/" + goals[type]; break;
            case 1: text = "猪" + collected[type] + "/" + goals[type]; break;
        }
        return text;
    }

    /**
     * Zeroes the shared collected totals, leaving goals as they are, and returns the cursor to
     * slot [0][0].
     */
    public static void resetCounts() {
        for (int i = 0; i < collected.length; i++) collected[i] = 0;
        cursorSprite.moveTo(0, slotPositions[0][0]);
    }

    /**
     * Empties every slot and pen, refills the four stocks to 10 and returns the cursor indices to
     * [0][0]; because occupied is static, the pens are cleared for every instance.
     */
    public final void clear() {
        for (int r = 0; r < occupied.length; r++) {
            for (int c = 0; c < occupied[0].length; c++) {
                animalTypes[r][c] = 0;
                animals[r][c] = null;
                growthStage[r][c] = 0;
                occupied[r][c] = false;
                markers[r][c] = null;
            }
        }
        stockA = 10;
        stockB = 10;
        stockC = 10;
        stockD = 10;
        cursorRow = 0;
        gridRow = 0;
        cursorCol = 0;
        gridCol = 0;
        menuOpen = false;
    }

    /**
     * Writes state in a fixed order that load reads back field for field; each optional sprite is
     * a presence flag followed by its index, or its row and column, and then its own data.
     */
    public final void save(DataOutputStream out) throws IOException {
        out.writeShort(stockA);
        out.writeShort(stockB);
        out.writeShort(stockC);
        out.writeShort(stockD);
        // Row and column are written as single bytes, enough for the 2 x 3 grid.
        out.writeByte(cursorRow);
        out.writeByte(cursorCol);
        out.writeBoolean(menuOpen);
        out.writeBoolean(dirty);
        out.writeShort(tickCounter);
        out.writeShort(intervalTicks);
        out.writeShort(actionStep);
        out.writeInt(menuX);
        out.writeInt(cursorX);
        out.writeInt(cursorY);
        out.writeShort(selectedAnimal);
        out.writeInt(gridRow);
        out.writeInt(gridCol);
        for (int i = 0; i < animalIds.length; i++) {
            if (menuSprites[i] != null) {
                out.writeBoolean(true);
                out.writeInt(i);
                menuSprites[i].save(out);
            } else {
                out.writeBoolean(false);
            }
        }
        for (int r = 0; r < occupied.length; r++)
            for (int c = 0; c < occupied[0].length; c++) out.writeShort(animalTypes[r][c]);
        for (int r = 0; r < occupied.length; r++)
            for (int c = 0; c < occupied[0].length; c++) out.writeBoolean(occupied[r][c]);
        for (int r = 0; r < occupied.length; r++)
            for (int c = 0; c < occupied[0].length; c++) out.writeShort(growthStage[r][c]);
        for (int r = 0; r < occupied.length; r++) {
            for (int c = 0; c < occupied[0].length; c++) {
                if (animals[r][c] != null) {
                    out.writeBoolean(true);
                    out.writeInt(r);
                    out.writeInt(c);
                    animals[r][c].save(out);
                } else {
                    out.writeBoolean(false);
                }
            }
        }
        // Separator between the animal and marker records; load reads it and discards it.
        out.writeChar('|');
        for (int r = 0; r < occupied.length; r++) {
            for (int c = 0; c < occupied[0].length; c++) {
                if (markers[r][c] != null) {
                    out.writeBoolean(true);
                    out.writeInt(r);
                    out.writeInt(c);
                    markers[r][c].save(out);
                } else {
                    out.writeBoolean(false);
                }
            }
        }
        for (int i = 0; i < collected.length; i++) {
            out.writeShort(collected[i]);
            out.writeShort(goals[i]);
        }
        if (cursorSprite != null) {
            out.writeBoolean(true);
            cursorSprite.save(out);
        } else {
            out.writeBoolean(false);
        }
    }

    /**
     * Reads exactly what save wrote, in the same order; a stream with a different layout misaligns
     * every later field.
     */
    public final void load(DataInputStream in) throws IOException {
        stockA = in.readShort();
        stockB = in.readShort();
        stockC = in.readShort();
        stockD = in.readShort();
        cursorRow = in.readByte();
        cursorCol = in.readByte();
        menuOpen = in.readBoolean();
        dirty = in.readBoolean();
        tickCounter = in.readShort();
        intervalTicks = in.readShort();
        actionStep = in.readShort();
        menuX = in.readInt();
        cursorX = in.readInt();
        cursorY = in.readInt();
        selectedAnimal = in.readShort();
        gridRow = in.readInt();
        gridCol = in.readInt();
        for (int i = 0; i < animalIds.length; i++) {
            if (in.readBoolean()) {
                int idx = in.readInt();
                // The icon is rebuilt for its image and then overwritten with the saved sprite
                // state.
                menuSprites[idx] = new Sprite(animalIds[idx], 0, 0, 0);
                menuSprites[idx].load(in);
            }
        }
        for (int r = 0; r < occupied.length; r++)
            for (int c = 0; c < occupied[0].length; c++) animalTypes[r][c] = in.readShort();
        for (int r = 0; r < occupied.length; r++)
            for (int c = 0; c < occupied[0].length; c++) occupied[r][c] = in.readBoolean();
        for (int r = 0; r < occupied.length; r++)
            for (int c = 0; c < occupied[0].length; c++) growthStage[r][c] = in.readShort();
        for (int r = 0; r < occupied.length; r++) {
            for (int c = 0; c < occupied[0].length; c++) {
                if (in.readBoolean()) {
                    int row = in.readInt();
                    int col = in.readInt();
                    // growthStage is already loaded at this point, so a stage of 4 or more picks
                    // the grown image and anything lower the young one.
                    animals[row][col] = new Sprite((growthStage[row][col] >= 4 ? animalIdsAlt : animalIds)[animalTypes[row][col] - 1], 0, 0, 0);
                    animals[row][col].load(in);
                }
            }
        }
        in.readChar();
        for (int r = 0; r < occupied.length; r++) {
            for (int c = 0; c < occupied[0].length; c++) {
                if (in.readBoolean()) {
                    int row = in.readInt();
                    int col = in.readInt();
                    // Markers are rebuilt with image 23 before their saved state is read.
                    markers[row][col] = new Crop(23, 0, 0, 0);
                    markers[row][col].load(in);
                }
            }
        }
        for (int i = 0; i < animalIds.length; i++) {
            collected[i] = in.readShort();
            goals[i] = in.readShort();
        }
        if (in.readBoolean()) {
            cursorSprite = null;
            // The cursor sprite is replaced with a new image-11 Crop that then takes the saved
            // state.
            cursorSprite = new Crop(11, 0, 0, 0);
            cursorSprite.load(in);
        }
    }
}
