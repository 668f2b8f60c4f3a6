/*
 * Plays the game end to end under JUnit 4, with the tests run in name order against one game
 * started once, so each test begins where the previous one stopped. Keys go in through Game.press,
 * and the screen state and private fields, read by name through Game.get and Game.screen, are
 * checked after each step. The save is checked by opening the Farm_db record store directly and
 * reading record 1. Each test gets a time budget, and after each test any collected error text
 * containing "Exception" fails it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays the game from the start as a player does, one job a test, each going on from where the
 * one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Runs once for the whole class, so every test shares this running game and depends on the
     * tests before it.
     */
    @BeforeClass
    public static void start() {
        Game.start();
        Game.fast();
    }

    @Before
    public void allowTime() {
        // Resets the budget before every test; t12 raises it to 600 for its long run.
        Game.allow(120);
    }

    @After
    public void noExceptionPrinted() {
        // Fails with the collected error text as the message; t10 clears the error it expects so
        // that this check still passes.
        assertFalse(Game.errors(), Game.errors().contains("Exception"));
    }

    /** Presses a key and checks the screen it leads to. */
    private static void press(int key, int screenState) {
        Game.press(key);
        assertEquals(screenState, Game.state());
    }

    /**
     * Reads the current screen's savedStage field by name and unboxes the Short.
     */
    private static short savedStage() { return Game.<Short>screen("savedStage"); }
    private static short menuIndex() { return Game.<Short>get(Screen.class, "menuIndex"); }

    @Test
    public void t01_startsToTheMenu() {
        // State 1 is the menu; the other state numbers checked below are the screens the keys lead
        // to.
        assertEquals(1, Game.state());
        assertEquals(24, Screen.tiles.length);
        assertNotNull(Game.get(Screen.class, "scene"));
    }

    @Test
    public void t02_menuMovesOncePerPressAndOpensHelpAboutAndExit() throws Exception {
        // LEFT at index 0 wraps to 4 and RIGHT at 4 wraps back to 0, so the menu indexes run from
        // 0 to 4.
        Game.press(Game.LEFT);
        assertEquals(4, menuIndex());
        Game.press(Game.RIGHT);
        assertEquals(0, menuIndex());
        // A key held over many frames moves the menu once.
        Screen.getInstance().keyPressed(Game.RIGHT);
        Game.waitUntil(() -> menuIndex() == 1);
        Thread.sleep(300);
        Screen.getInstance().keyReleased(Game.RIGHT);
        Game.waitUntil(() -> Game.<Integer>get(Input.class, "lastState") == 0);
        assertEquals(1, menuIndex());

        // The menu keeps its index after each screen closes: index 2 opens 15, then RIGHT gives 3
        // for 16, 4 for 7, and a last RIGHT wraps to 0.
        Game.press(Game.RIGHT);
        press(Game.FIRE, 15);
        Object scene = Game.get(Screen.class, "scene");
        // Help scrolls in a loop until skipped.
        Game.waitUntil(() -> Game.<Integer>get(scene, "scrollPhase") == 7);
        Game.waitUntil(() -> Game.<Integer>get(scene, "scrollPhase") == 6);
        assertEquals(15, Game.state());
        press(Game.RIGHT_SOFT, 1);
        Game.press(Game.RIGHT);
        press(Game.FIRE, 16);
        press(Game.RIGHT_SOFT, 1);
        Game.press(Game.RIGHT);
        press(Game.FIRE, 7);
        press(Game.RIGHT_SOFT, 1);
        Game.press(Game.RIGHT);
        assertEquals(0, menuIndex());
    }

    @Test
    public void t03_newGamePlaysThePrologueThenTheFirstTitle() throws Exception {
        // MIDP's listRecordStores returns null when no store exists, so the null case counts as
        // zero.
        assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
        Game.press(Game.FIRE);
        Game.waitUntil(() -> Game.state() == 2);
        Game.waitUntil(() -> Game.state() == 3);
        assertEquals(0, Farm.stage());
        assertEquals(0, (short) Game.<Short>screen("dialogIndex"));
    }

    private static byte[] saved() throws Exception {
        // Passing false means the store is not created and opening fails if it is missing, so a
        // missing save fails the caller.
        RecordStore store = RecordStore.openRecordStore("Farm_db", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void t04_aChapterPlaysItsPagesAndWalksToTheEndAndSaves() throws Exception {
        Game.press(Game.FIRE);
        assertEquals(1, Farm.stage());
        // The first page: a line a press, then the figure walks off and the next step begins.
        Game.press(Game.FIRE);
        assertEquals(0, Farm.completed());
        Game.press(Game.FIRE);
        Game.waitUntil(() -> Farm.completed() == 1 && Farm.subStep() == 1);
        // The next page is skipped whole with the right soft key.
        Game.press(Game.RIGHT_SOFT);
        Game.waitUntil(() -> DialogueView.isSpriteDone(0));
        // Plays chapter 1 to its end; the autosave leaves savedStage at 1 and dialogIndex at 2.
        Farm.playThrough(1);
        assertEquals(1, savedStage());
        assertEquals(2, (short) Game.<Short>screen("dialogIndex"));
        // The autosave resumes at the next chapter's title (stage 0).
        assertEquals(0, new DataInputStream(new ByteArrayInputStream(saved(), 4, 2)).readShort());
    }

    @Test
    public void t05_aClearingRoundLeftAloneIsLostWhenTheTimeRunsOut() {
        // Presses FIRE only until the round starts and then presses nothing, so the timer runs out
        // and subStep becomes 10.
        Game.playUntil(() -> Cursor.isActive() && Farm.subStep() == 3, Game.FIRE);
        Game.waitUntil(() -> Farm.subStep() == 10);
        assertTrue(FarmGame.isPanelOpen());
        press(Game.FIRE, 1);
        assertEquals(0, Farm.completed());
    }

    @Test
    public void t06_clearingTakesOneHpAHitWithTheRightToolAndWinsTheRound() throws Exception {
        // RIGHT picks menu index 1 (continue), which resumes at the chapter title, stage 0.
        Game.press(Game.RIGHT);
        press(Game.FIRE, 3);
        assertEquals(0, Farm.stage());
        Game.press(Game.FIRE);
        // A line too long for the two rows shows its rest on the next press.
        Game.playUntil(() -> line().startsWith("崔州平：每挥"), Game.FIRE);
        String whole = line();
        Game.press(Game.FIRE);
        // Each press shows what follows the two rows: with 10 characters a row, a 26-character
        // line shows characters 20 to 25 next.
        assertEquals(whole.substring(2 * C.charsPerRow), line());
        Game.playUntil(() -> Cursor.isActive() && Farm.subStep() == 3, Game.FIRE);
        Board board = Board.getInstance();
        int r = 0;
        int c = 0;
        // Scans row by row across 9 columns for the first cell with a nonzero type; the board must
        // hold at least one.
        while (board.typeGrid[r][c] == 0) if (++c == 9) { c = 0; r++; }
        int type = board.typeGrid[r][c];
        Farm.moveTo(r, c);
        // Type 12 needs tool 1 and every other type needs tool 0, so this first picks the wrong
        // tool, which must leave the stage unchanged.
        Farm.tool(type == 12 ? 1 : 0);
        int stageBefore = board.stageGrid[r][c];
        Game.press(Game.FIRE);
        assertEquals(stageBefore, board.stageGrid[r][c]);
        Farm.tool(type == 12 ? 0 : 1);
        // HP is 4 minus the stage, and each hit lowers it by one while the type stays: from stage
        // 1, HP 3 goes to 2 and then 1, and the last press clears the cell.
        for (int hp = 4 - stageBefore; hp > 1; hp--) {
            Game.press(Game.FIRE);
            assertEquals(hp - 1, 4 - board.stageGrid[r][c]);
            assertEquals(type, board.typeGrid[r][c]);
        }
        Game.press(Game.FIRE);
        assertEquals(0, board.typeGrid[r][c]);
        Farm.playThrough(2);
        assertEquals(2, savedStage());
    }

    @Test
    public void t07_aPlantedCropGrowsAndOnlyRipeCropsAreHarvested() {
        Game.playUntil(() -> Farm.completed() == 2 && Farm.subStep() == 2, Game.FIRE);
        Farm.plant(0, 0, 3);
        Board board = Board.getInstance();
        assertEquals(17, board.types[0][0]);
        Game.playUntil(() -> Farm.subStep() == 4, Game.FIRE);
        // Not ripe yet: nothing is harvested.
        Game.waitUntil(() -> board.timers[0][0] >= 1);
        Farm.harvest(0, 0);
        assertEquals(17, board.types[0][0]);
        Game.waitUntil(() -> board.timers[0][0] < 0);
        Farm.harvest(0, 0);
        assertEquals(0, board.types[0][0]);
        // Corn to 10: the farm view also runs the pen's keys, so a hungry chicken may be there.
        for (int c = 0; c < 4; c++) Farm.plant(1, c, 3);
        Game.waitUntil(() -> board.timers[1][3] < 0);
        // Stops as soon as subStep leaves 4, because meeting the corn goal moves it to 5.
        for (int c = 0; c < 4 && Farm.subStep() == 4; c++) Farm.harvest(1, c);
        assertEquals(5, Farm.subStep());
        Game.playUntil(() -> Farm.stage() == 4, Game.FIRE);
        assertEquals(3, savedStage());
    }

    /** The pen's four stocks, added up. */
    private static int stock() {
        int sum = 0;
        // Reads the four Short fields of the pen object by name and adds them up.
        for (String name : new String[]{"stockA", "stockB", "stockC", "stockD"}) sum += Game.<Short>get(Farm.pen(), name);
        return sum;
    }

    @Test
    public void t08_theAnimalPenBuildsPlacesAndDemolishes() {
        Game.playUntil(() -> Farm.completed() == 1 && Farm.subStep() == 1, Game.FIRE);
        // Building takes 4 from the stock, from 36 to 32, and demolishing with NINE refunds the 4.
        Game.press('5');
        assertTrue(Farm.built(0, 0));
        assertEquals(36, stock());
        Farm.penMoveTo(0, 1);
        Game.press('5');
        assertEquals(32, stock());
        Game.press(Game.NINE);
        assertFalse(Farm.built(0, 1));
        assertEquals(36, stock());
        // Fire closes the help panel and builds here again.
        Game.press(Game.FIRE);
        assertEquals(32, stock());
        Game.playUntil(() -> Farm.subStep() == 3, Game.FIRE);
        // Placing animal 2 starts it at growth 1 and moves the step from 3 to 4.
        Farm.place(2);
        assertEquals(2, Farm.animal(0, 1));
        assertEquals(1, Farm.growth(0, 1));
        assertEquals(4, Farm.subStep());
        Game.playUntil(() -> Farm.stage() == 5, Game.FIRE);
        assertEquals(4, savedStage());
    }

    @Test
    public void t09_starAndHashSwitchViewsAndTheGoalsCompleteTheTask() {
        Game.playUntil(() -> Farm.completed() == 2 && Farm.subStep() == 1, Game.FIRE);
        Farm.clearGround();
        Game.playUntil(() -> Farm.subStep() == 4, Game.FIRE);
        // STAR switches to the view at subStep 6 and HASH switches back to 4.
        Game.press(Game.STAR);
        assertEquals(6, Farm.subStep());
        // A young animal collects 1 when its shed is demolished, and the shed is refunded.
        Farm.penMoveTo(1, 2);
        Game.press('5');
        Farm.place(1);
        int before = Farm.collected()[0];
        Game.press(Game.NINE);
        assertEquals(before + 1, Farm.collected()[0]);
        assertFalse(Farm.built(1, 2));
        Game.press(Game.HASH);
        assertEquals(4, Farm.subStep());
        // Meeting both goals moves the step to 5, and FIRE then counts the task, bringing
        // completed to 3.
        Farm.meetGoals(4, 6);
        assertEquals(5, Farm.subStep());
        Game.press(Game.FIRE);
        assertEquals(3, Farm.completed());
        Game.playUntil(() -> Farm.stage() == 6, Game.FIRE);
        assertEquals(5, savedStage());
    }

    private static String line() {
        Object scene = Farm.scene();
        // The shown line is scriptLines at the scene's lineIndex.
        return Game.<String[]>get(scene, "scriptLines")[Game.<Integer>get(scene, "lineIndex")];
    }

    private static Object[] step() {
        Object scene = Farm.scene();
        // A snapshot of the position in the story, compared element by element in t11 to check
        // that continue resumes the same step.
        return new Object[]{Farm.stage(), Farm.completed(), Farm.subStep(), Game.get(scene, "pageID"), Game.get(scene, "lineIndex"), line()};
    }

    /**
     * Static because JUnit 4 makes a new instance for each test, and t11 needs the value that t10
     * stored.
     */
    private static Object[] savedStep;

    @Test
    public void t10_theSavePromptSavesPlaysOnOrGoesToTheMenu() throws Exception {
        Game.playUntil(() -> Farm.completed() == 1 && Farm.subStep() == 1, Game.FIRE);
        // LEFT_SOFT opens the save prompt (5), RIGHT_SOFT returns to play (3), and LEFT_SOFT opens
        // the prompt again.
        press(Game.LEFT_SOFT, 5);
        press(Game.RIGHT_SOFT, 3);
        Game.press(Game.LEFT_SOFT);
        // A store whose record 1 is gone can't be written: the prompt stays instead of "saved".
        RecordStore store = RecordStore.openRecordStore("Farm_db", true);
        store.addRecord(new byte[]{0}, 0, 1);
        store.deleteRecord(1);
        store.closeRecordStore();
        press(Game.FIRE, 5);
        assertTrue(Game.errors().contains("InvalidRecordIDException"));
        Game.clearErrors();
        RecordStore.deleteRecordStore("Farm_db");
        // With the store deleted the save succeeds and shows state 6, and FIRE goes back to play.
        press(Game.FIRE, 6);
        press(Game.FIRE, 3);
        savedStep = step();
        // LEFT_SOFT opens the prompt and LEFT_SOFT again goes to the menu, leaving the save
        // written just before.
        Game.press(Game.LEFT_SOFT);
        press(Game.LEFT_SOFT, 1);
    }

    @Test
    public void t11_continueResumesTheSavedStepAndSavesTheSameState() throws Exception {
        // Saving again right after continuing must write the same bytes as the save it resumed
        // from.
        byte[] before = saved();
        assertEquals(1, menuIndex());
        press(Game.FIRE, 3);
        assertArrayEquals(savedStep, step());
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertArrayEquals(before, saved());
    }

    @Test
    public void t12_chaptersSixToNinePlayToTheEndingInTheMenu() {
        Game.allow(600);
        for (int chapter = 6; chapter < 9; chapter++) {
            Farm.playThrough(chapter);
            assertEquals(chapter, savedStage());
        }
        // The last chapter ends in the menu instead of saving another stage.
        Farm.playThrough(9);
        assertEquals(1, Game.state());
    }

    @Test
    public void t13_newGameAsksBeforeDeletingTheSave() throws Exception {
        // With a save present, new game first shows a prompt (4); RIGHT_SOFT backs out and the
        // save is kept.
        Game.press(Game.LEFT);
        press(Game.FIRE, 4);
        press(Game.RIGHT_SOFT, 1);
        assertNotNull(saved());
        Game.press(Game.FIRE);
        // Confirming deletes every record store and then starts a new game as in t03.
        press(Game.FIRE, 2);
        assertEquals(0, RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length);
        Game.waitUntil(() -> Game.state() == 3);
    }

    @Test
    public void t14_exitAsksAndYesEndsTheProgram() {
        Game.press(Game.LEFT_SOFT);
        press(Game.LEFT_SOFT, 1);
        // LEFT from index 0 wraps to 4, the exit entry, whose prompt is state 7.
        Game.press(Game.LEFT);
        press(Game.FIRE, 7);
        // Sends the press straight to the screen and waits until its running flag is false.
        Screen.getInstance().keyPressed(Game.FIRE);
        Game.waitUntil(() -> !Game.<Boolean>get(Screen.class, "running"));
    }
}
