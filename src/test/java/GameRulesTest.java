import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the jobs that no key has to reach: script pages, random ground and the
 * harvest. Runs while the game waits in its menu, which leaves the farm alone.
 */
public class GameRulesTest {
    @BeforeClass
    public static void start() {
        Game.start();
    }

    @After
    public void clearFarm() {
        FarmGame.reset();
        FarmScreen.reset();
        FarmScreen.clearHarvests();
    }

    @Test
    public void aScriptSplitsIntoPagesAtBlankLinesAndDropsTheLineEnds() {
        DialogueView view = new DialogueView();
        view.start("Mission_2.txt");
        String[] lines = Game.get(view, "scriptLines");
        int[] pageEnds = Game.get(view, "pageEnds");
        assertEquals("诸葛亮：今日州平兄要来教我开垦。", lines[0]);
        assertEquals("清晨，崔州平", lines[1]);
        assertEquals(1, pageEnds[0]);
        assertEquals(3, pageEnds[1]);
        assertEquals(5, pageEnds[2]);
        view.nextPage();
        view.nextPage();
        // Two pages on, the current line is the third page's first line, at pageEnds[1].
        assertEquals(3, (int) Game.<Integer>get(view, "lineIndex"));
        // Ten pages, the last ending at the last line.
        assertEquals(22, pageEnds[9]);
        assertEquals("下一步，便是播种了。", lines[21]);
    }

    @Test
    public void aLineWithNoKnownSpeakerIsDrawnWithNoPortrait() {
        DialogueView view = new DialogueView();
        view.start("Mission_2.txt");
        // The line is overwritten in place so that draw reads a line naming no speaker.
        Game.<String[]>get(view, "scriptLines")[0] = "清晨，崔州平来到卧龙岗。";
        view.draw();
        assertNull(Game.get(view, "speakerImage"));
    }

    @Test
    public void randomGroundFallsOnlyOnEmptyTilesAndStartsWithSomeHp() {
        Board board = Board.getInstance();
        // A tile that already holds ground must come through the spawn unchanged.
        board.typeGrid[2][3] = 13;
        board.stageGrid[2][3] = 3;
        FarmGame.getInstance().spawnRandom(500);
        assertEquals(13, board.typeGrid[2][3]);
        assertEquals(3, board.stageGrid[2][3]);
        int spawned = 0;
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 9; c++) {
                if ((r != 2 || c != 3) && board.typeGrid[r][c] != 0) {
                    spawned++;
                    assertTrue(board.typeGrid[r][c] == 12 || board.typeGrid[r][c] == 13);
                    // A stage below 3 leaves at least two hits, since hp is 4 minus stage.
                    assertTrue(board.stageGrid[r][c] < 3);
                }
            }
        }
        // This means more than 40 of the other 53 tiles.
        assertTrue(spawned > 40);
        assertFalse(FarmGame.isEmpty());
    }

    @Test
    public void onlyRipeCropsHarvestFiveAndFeedingTakesTwo() {
        Board board = Board.getInstance();
        int r = FarmGame.getCursorRow();
        int c = FarmGame.getCursorCol();
        short[] harvested = Game.get(FarmScreen.class, "harvestCounts");
        // Timer 0 means still growing and -1 means ripe. Type 15 counts into slot 1 and type 14
        // into slot 0.
        board.types[r][c] = 15;
        board.timers[r][c] = 0;
        FarmScreen.harvestPlot();
        assertEquals(0, harvested[1]);
        assertEquals(15, board.types[r][c]);
        board.timers[r][c] = -1;
        FarmScreen.harvestPlot();
        assertEquals(5, harvested[1]);
        assertEquals(0, board.types[r][c]);
        board.types[r][c] = 14;
        board.timers[r][c] = -1;
        FarmScreen.harvestPlot();
        assertEquals(5, harvested[0]);
        // An animal's growth takes two units from the stock, wherever they are.
        assertTrue(FarmScreen.tryConsumeHarvest());
        // 5 + 5 were harvested, less the two taken.
        assertEquals(8, harvested[0] + harvested[1]);
        // Two units found from any start, even in the last slots.
        for (int i = 0; i < 20; i++) {
            harvested[0] = harvested[1] = 0;
            harvested[2] = harvested[3] = 1;
            assertTrue(FarmScreen.tryConsumeHarvest());
            assertEquals(0, harvested[2] + harvested[3]);
        }
        // With one unit left it takes that one and fails.
        harvested[0] = 0;
        harvested[1] = 1;
        assertFalse(FarmScreen.tryConsumeHarvest());
        assertEquals(0, harvested[1]);
    }
}
