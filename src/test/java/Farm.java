import static org.junit.Assert.assertEquals;

/**
 * Works the farm and the pen with keys, as a player does: moves the cursors, picks tools,
 * clears ground, plants, harvests, builds sheds, places and collects animals.
 */
final class Farm {
    static final Board board = Board.getInstance();

    /**
     * These helpers read private fields by name, so renaming a field breaks them.
     */
    static Object scene() { return Game.get(Screen.class, "scene"); }
    static FarmScreen crops() { return Game.get(scene(), "farmScreen"); }
    static AnimalPen pen() { return Game.get(scene(), "animalPen"); }
    static short subStep() { return Game.<Short>get(Screen.class, "subStep"); }
    static short[] harvested() { return Game.get(FarmScreen.class, "harvestCounts"); }
    static short[] collected() { return Game.get(AnimalPen.class, "collected"); }
    static boolean built(int r, int c) { return Game.<boolean[][]>get(AnimalPen.class, "occupied")[r][c]; }
    static short animal(int r, int c) { return Game.<short[][]>get(pen(), "animalTypes")[r][c]; }
    static short growth(int r, int c) { return Game.<short[][]>get(pen(), "growthStage")[r][c]; }

    static void moveTo(int r, int c) {
        // Closes the seed selector first, since it would take the arrow keys.
        if (FarmScreen.isSelecting()) Game.press(Game.RIGHT_SOFT);
        while (FarmGame.getCursorRow() != r) Game.press(r > FarmGame.getCursorRow() ? Game.DOWN : Game.UP);
        while (FarmGame.getCursorCol() != c) Game.press(c > FarmGame.getCursorCol() ? Game.RIGHT : Game.LEFT);
    }

    static void tool(int tool) {
        while (Cursor.getSelectedValue() != tool) Game.press(Game.THREE);
    }

    /** Clears every weed and sand tile with the tool that works it. */
    static void clearGround() {
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 9; c++) {
                // A tile can take several hits, so it is worked until it turns to farmland (0).
                while (board.typeGrid[r][c] != 0) {
                    moveTo(r, c);
                    tool(board.typeGrid[r][c] == 12 ? 0 : 1);
                    Game.press(Game.FIRE);
                }
            }
        }
    }

    /** Opens the seed selector on an empty plot and plants crop 0 to 3 there. */
    static void plant(int r, int c, int crop) {
        moveTo(r, c);
        tool(2);
        Game.press(Game.FIRE);
        while (Game.<Short>get(FarmScreen.class, "selectorIndex") != crop) Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
    }

    static void harvest(int r, int c) {
        moveTo(r, c);
        tool(2);
        Game.press(Game.FIRE);
    }

    static void penMoveTo(int r, int c) {
        // Closes the animal menu first so the arrow keys move the cursor.
        if (Game.<Boolean>get(AnimalPen.class, "menuOpen")) Game.press(Game.RIGHT_SOFT);
        while (Game.<Integer>get(AnimalPen.class, "cursorRow") != r) Game.press(Game.DOWN);
        while (Game.<Integer>get(AnimalPen.class, "cursorCol") != c) Game.press(Game.RIGHT);
    }

    /** Opens the animal menu on an empty shed and places animal 1 (chicken) or 2 (pig). */
    static void place(int animal) {
        Game.press(Game.FIRE);
        while (Game.<Short>get(AnimalPen.class, "selectedAnimal") != animal) Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
    }

    /** Per chapter: its goal step, the step's farm view and its pen view. */
    private static final int[][] goalSteps = {null, null, null, null, null, {2, 4, 6}, {3, 1, 3}, {5, 1, 3}, {1, 1, 3}, {1, 1, 3}};

    static short stage() { return Game.<Short>screen("stage"); }
    static short completed() { return Game.<Short>screen("completedCount"); }

    /** Plays the chapter through its pages, walks, clearing and goals, and past the next title. */
    static void playThrough(int chapter) {
        int[] keys = {Game.FIRE, Game.STAR, Game.HASH};
        int[] goal = goalSteps[chapter];
        // Chapter 9 ends when the game state leaves 3; the others end when the stage reaches the
        // next chapter.
        for (int i = 0; chapter == 9 ? Game.state() == 3 : stage() != chapter + 1; i++) {
            boolean inGoalStep = goal != null && stage() == chapter && completed() == goal[0];
            // Clearing rounds come at completed count 2: substeps 3 or 7 of stage 2, and substep 1
            // of stage 5.
            if (Cursor.isActive() && completed() == 2 && (stage() == 2 && (subStep() == 3 || subStep() == 7) || stage() == 5 && subStep() == 1)) {
                clearGround();
            } else if (inGoalStep && (subStep() == goal[1] || subStep() == goal[2])) {
                meetGoals(goal[1], goal[2]);
            } else {
                // Cycling FIRE, STAR and HASH gets past pages, walks and titles.
                Game.press(keys[i % keys.length]);
            }
        }
    }

    /** How many more of each crop (0 to 3) and animal (4, 5) the chapter's goals want. */
    private static int[] wanted() {
        short[] required = Game.get(crops(), "requiredCounts");
        short[] goals = Game.get(pen(), "goals");
        int[] want = new int[6];
        for (int i = 0; i < 4; i++) want[i] = required[i] - harvested()[i];
        for (int t = 0; t < 2; t++) want[4 + t] = goals[t] - collected()[t];
        // Each planted crop counts as 5 of its kind, with types 14 to 17 mapping to 0 to 3. Each
        // placed animal counts as 10, with types 1 and 2 mapping to 4 and 5. Example: 12 required,
        // 3 harvested and two plots planted gives -1.
        for (int r = 0; r < 6; r++)
            for (int c = 0; c < 9; c++)
                if (board.types[r][c] != 0) want[board.types[r][c] - 14] -= 5;
        for (int r = 0; r < 2; r++)
            for (int c = 0; c < 3; c++)
                if (animal(r, c) != 0) want[3 + animal(r, c)] -= 10;
        return want;
    }

    /**
     * Plays a farm goal step, switching between the farm view and the pen view, until the goals
     * are met and the step moves on.
     */
    static void meetGoals(int farmView, int penView) {
        while (subStep() == farmView || subStep() == penView) {
            // HASH leaves the pen view for the farm view.
            if (subStep() == penView) Game.press(Game.HASH);
            for (int r = 0; r < 6 && subStep() == farmView; r++) {
                for (int c = 0; c < 9 && subStep() == farmView; c++) {
                    int[] want = wanted();
                    // A negative timer marks a ripe crop.
                    if (board.types[r][c] != 0 && board.timers[r][c] < 0) {
                        harvest(r, c);
                    } else if (board.types[r][c] == 0) {
                        // The crop most wanted; once none is, the one in least stock, as feed.
                        int crop = want[argMax(want, 0, 4)] > 0 ? argMax(want, 0, 4) : argMin(harvested());
                        plant(r, c, crop);
                    }
                }
            }
            int[] want = wanted();
            if (subStep() == farmView && (want[4] > 0 || want[5] > 0 || ripeAnimal())) {
                // STAR opens the pen view.
                Game.press(Game.STAR);
                tendPen(penView);
            }
            // Lets other threads run before the next pass.
            Thread.yield();
        }
    }

    private static boolean ripeAnimal() {
        // A growth stage of 4 or more means the animal is ready to collect.
        for (int r = 0; r < 2; r++)
            for (int c = 0; c < 3; c++)
                if (growth(r, c) >= 4) return true;
        return false;
    }

    /** Builds sheds, places the animals still wanted and collects the grown ones. */
    private static void tendPen(int penView) {
        for (int r = 0; r < 2 && subStep() == penView; r++) {
            for (int c = 0; c < 3 && subStep() == penView; c++) {
                penMoveTo(r, c);
                int[] want = wanted();
                if (!built(r, c)) {
                    // Key 5 builds a shed on the empty spot.
                    Game.press('5');
                } else if (growth(r, c) >= 4) {
                    int type = animal(r, c) - 1;
                    int before = collected()[type];
                    Game.press(Game.FIRE);
                    // Each collection adds 10 of that animal.
                    assertEquals(before + 10, collected()[type]);
                } else if (animal(r, c) == 0 && (want[4] > 0 || want[5] > 0)) {
                    place(want[4] > 0 ? 1 : 2);
                }
            }
        }
    }

    private static int argMax(int[] a, int from, int to) {
        int best = from;
        // Ties keep the lower index.
        for (int i = from; i < to; i++) if (a[i] > a[best]) best = i;
        return best;
    }

    private static int argMin(short[] a) {
        int best = 0;
        // Ties keep the lower index, so crop 0 wins when stocks are equal.
        for (int i = 0; i < a.length; i++) if (a[i] < a[best]) best = i;
        return best;
    }
}
