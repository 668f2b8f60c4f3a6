/*
 * Runs the game's single full-screen canvas. A thread paces frames at about 80 ms, polls Input and
 * forces a repaint. Paint then dispatches on screenState among the splash, main menu, prologue,
 * story play, new game, save prompt, exit confirmation, help and about screens. Story play goes
 * through drawStage: stage picks a mission, stageDone with completedCount records the finished
 * steps in order, and subStep walks the frames of one step, all driving the shared DialogueView in
 * scene. saveGame writes progress with DataOutputStream into record 1 of the Farm_db record store,
 * and the Continue entry of the menu reads it back field by field.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/** Top-level game canvas and render loop. */
public final class Screen extends Canvas implements Runnable {

	/**
	 * Portrait shown behind the main menu, the save-success screen, help and about.
	 */
	private static String titleImageName = "fengmian.png";

	/**
	 * The one DialogueView that every state draws through; it starts null and is created on the
	 * first main-menu frame unless setScene supplies one first.
	 */
	private static DialogueView scene = null;

	public static Renderer assets = RendererFactory.create();

	/**
	 * Graphics of the paint call in progress, stored by paint and drawStage so that the static
	 * drawing helpers and the mission code can reach it without a parameter.
	 */
	public static Graphics screenGraphics;

	private static Screen instance = null;

	public static boolean paused = false;

	/**
	 * Script per mission, indexed by savedStage. Index 0 holds the first mission, so after mission
	 * 2 ends and savedStage becomes 2, Continue loads entry 2, the third mission's script.
	 */
	private static final String[] missionFiles = new String[] {
		"Mission_1.txt",
		"Mission_2.txt",
		"Mission_3.txt",
		"Mission_4.txt",
		"Mission_5.txt",
		"Mission_6.txt",
		"Mission_7.txt",
		"Mission_8.txt",
		"Mission_9.txt",
		"Mission_10.txt",
		"Mission_11.txt",
		"Mission_12.txt",
		"Mission_13.txt",
		"Mission_14.txt"
	};

	/**
	 * True while story play is on screen. Paint sets it in state 3 and clears it in the menu, help
	 * and about states, and hideNotify uses it to choose between the save prompt and the menu.
	 */
	private static boolean playing = false;

	/**
	 * Minimum frame length in milliseconds that run waits out; at 80 ms the loop gives at most
	 * 12.5 frames a second.
	 */
	private static long frameDelay = 80L;

	/**
	 * Cleared by the exit confirmation or stopRunning; run then finishes its current frame and
	 * asks the MIDlet to be destroyed.
	 */
	private static boolean running = true;

	/**
	 * Mission being played, 1 to 9, or 0 for the chapter card shown between missions.
	 */
	private short stage = 0;

	/**
	 * Index of the current mission's chapter title and script. It stays one below stage during
	 * play, and resetMission sets it to the number of the mission just finished.
	 */
	private short savedStage = 0;

	/**
	 * Mission that stage takes when the chapter card is confirmed; it is raised at the same
	 * moment, so each card leads to the following mission.
	 */
	private short nextStage = 1;

	/**
	 * One flag per step of the current mission, set strictly in order by completeStep at index
	 * completedCount; drawStage runs the first step whose flag is false. The sixteen entries bound
	 * a mission to sixteen steps, and saveGame writes all sixteen.
	 */
	private boolean[] stageDone = new boolean[] {
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false
	};

	/**
	 * Frame-level position inside the current step. Setup cases raise it once, later cases wait
	 * and then raise it or jump, and 10 is the failure screen in the steps that can be lost.
	 * completeStep, resetMission and clearProgress put it back to 0.
	 */
	private static short subStep = 0;

	/**
	 * Number of steps finished in the current mission, and so the index of the next flag that
	 * completeStep sets.
	 */
	private short completedCount = 0;

	/**
	 * Extra sprite drawn only in the third step of the first mission. It is created there and
	 * dropped when the step ends, and it is saved behind a presence flag so that a save taken
	 * during that step restores it.
	 */
	private Sprite farm = null;

	/**
	 * Counts splash frames; paint uses it to start the loader once and to time the two logos.
	 */
	private short splashTimer = 0;

	/**
	 * Logo currently shown on the splash. It is set back to null between the two logos, so the
	 * second one is loaded in its place, and again after them.
	 */
	private static Image logoImage = null;

	/**
	 * Tells the main menu whether its highlight sprite has been set up. The prologue reuses it:
	 * true on arrival means the prologue script has not been started yet.
	 */
	private static boolean initialized = false;

	/**
	 * Exit is taken as soon as this is false; cancel in the exit confirmation sets it back to
	 * true.
	 */
	private static boolean exitArmed = true;

	/**
	 * Selected main-menu entry, kept in 0 to 4 with wrap-around in both directions.
	 */
	private static short menuIndex = 0;

	/**
	 * Which chapter card the next interlude shows; it is raised once per confirmed card and saved
	 * with the progress.
	 */
	private short dialogIndex = 0; // 对白的索引

	/**
	 * Chapter titles: the interlude shows entry dialogIndex, and the missions title their panels
	 * with entry savedStage.
	 */
	private static final String[] dialogLines = new String[] {
		"第一话:游卧龙岗",
		"第二话:学习开垦",
		"第三话:学习种植",
		"第四话:学习养殖",
		"第五话:独立尝试",
		"第六话:为友供货",
		"第七话:婉贞求助",
		"第八话:奸商老曹",
		"第九话：大结局",
		"全剧终"
	};

	/**
	 * Selects what paint does each frame: 0 splash, 1 main menu, 2 prologue, 3 story play, 4 new
	 * game, 5 save prompt, 6 save success, 7 exit confirmation, 15 help, 16 about.
	 */
	private static int screenState = 0;

	/**
	 * Whether the new-game screen found a save at its last check; it gates the delete-save
	 * question.
	 */
	private static boolean saveExists;

	/** Shared animation set, filled by initTiles(). */
	public static Animation[] tiles = null;

	/**
	 * Frames returned by the last Animation.loadAnimations call; initTiles passes them back in on
	 * its next call and also shares them through Animation.frames.
	 */
	private static Frame[] tileTypes = null;

	/**
	 * Index list 0 to 23 handed to Animation.loadAnimations so that all 24 animation slots get
	 * filled.
	 */
	private static int[] tileIndices;

	/**
	 * Horizontal shift that centres the 128-pixel-wide dialog layout; drawDialog and the box
	 * helpers add it to every x.
	 */
	private static int offsetX;

	/**
	 * Vertical shift that centres the 148-pixel-tall dialog layout; the same helpers add it to
	 * every y.
	 */
	private static int offsetY;

	/**
	 * Serializes progress in a fixed order and stores it as record 1 of Farm_db, throwing
	 * IOException when the store write fails. The Continue entry in paint reads the fields back in
	 * exactly this order, so any field added, removed or moved here has to change there too.
	 */
	private void saveGame() throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(output);
		// The leading int is read back into screenState on load; Continue then sets state 3 after
		// a successful read anyway.
		stream.writeInt(3);
		stream.writeShort(stage);
		stream.writeShort(savedStage);
		stream.writeShort(nextStage);
		stream.writeShort(completedCount);
		stream.writeShort(subStep);
		stream.writeShort(dialogIndex);

		// All sixteen flags are written even when the mission uses fewer, which keeps the record
		// layout fixed.
		for (int i = 0; i < 16; ++i) {
			stream.writeBoolean(stageDone[i]);
		}

		// A presence flag comes before the farm sprite so the loader knows whether to read sprite
		// state.
		if (farm != null) {
			stream.writeBoolean(true);
			farm.save(stream);
		} else {
			stream.writeBoolean(false);
		}

		// The dialogue view's own state comes last, after every field that Screen owns.
		scene.save(stream);
		byte[] data;
		if ("Farm_db".equals("Farm_db")) {
			System.out.println("-------write DB_NAME_GAME--------");
			data = output.toByteArray();
		} else {
			data = null;
		}
		// A false result from writeRecord becomes an exception, so callers handle every save
		// failure in one catch.
		if (!writeRecord("Farm_db", 1, data)) {
			throw new IOException("Farm_db not written");
		}
		stream.close();
		output.close();
	}

	/**
	 * Private, so getInstance is the only way to build the canvas. It enters full-screen mode,
	 * starts at the splash state and launches the frame thread, so the loop is live as soon as the
	 * instance exists.
	 */
	private Screen() {
		int[] palettes = {
			11509137,
			16777088,
			6316064,
			9481760,
			4928034,
			7784515,
			5389877,
			12640384,
			7176967
		};

		this.setFullScreenMode(true);
		running = true;
		screenState = 0;
		// The thread executes run(); from here on, paint is driven by the loop's repaint calls.
		new Thread(this).start();
	}

	/* 保存进度 */
	private void handleSaveResult() {
		// Runs on each frame of state 5 and acts on the archive panel's answer. 0 saves and moves
		// to the success screen. 2 abandons the game and returns to the menu with progress
		// cleared. -1 keeps the panel up, and any other value resumes play. A failed save paints
		// the error screen and leaves state 5 in place.
		int result;
		if ((result = MessageScreen.showArchiveChoice()) == 0) {
			try {
				saveGame();
				screenState = 6;
			} catch (Exception ex) {
				ex.printStackTrace();
				drawSaveError();
			}
		} else if (result == 2) {
			// Clearing initialized makes the menu rebuild its highlight sprite on its next frame.
			initialized = false;
			playing = false;
			screenState = 1;
			clearProgress();
		} else if (result != -1) {
			screenState = 3;
		}

	}

	private void drawSaveError() { // 保存系统出错页面
		// Fills the whole screen red and writes the message at 20,30 anchored top-left (20 is
		// TOP|LEFT); it is painted only in the frame where saving failed.
		screenGraphics.setColor(16711680);
		screenGraphics.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
		screenGraphics.setFont(Layout.font);
		screenGraphics.drawString("FATAL ERROR: SAVE is not completed!", 20, 30, 20);
	}

	public final void run() {
		// Each pass polls input, then repaint followed by serviceRepaints paints the frame before
		// the wait begins, so input handling and drawing stay in step with the pacing.
		while (running) {
			// The deadline is taken before the work, so a frame that takes 30 ms waits about 50 ms
			// more, while a frame longer than 80 ms starts the next one at once.
			long deadline = System.currentTimeMillis() + frameDelay;
			Input.update();
			this.repaint();
			this.serviceRepaints();

			// Spins with yield, not sleep, until the deadline passes.
			while (deadline > System.currentTimeMillis()) {
				Thread.yield();
			}
		}

		if (!running) {
			// Reached only after the loop stops; it hands control back to the MIDlet to end the
			// application.
			CMIDlet.instance.notifyDestroyed();
		}
	}

	/**
	 * Story play, called from paint in state 3. The bit 4096 check sends play to the save prompt
	 * on the next frame. stage chooses the mission, the first false stageDone entry chooses the
	 * step and subStep the frame of that step, so each call does one frame's work and returns.
	 */
	private void drawStage(Graphics g) { // 绘制具体关卡画面
		screenGraphics = g;
		if (Input.isPressed(4096)) {
			screenState = 5;
		}

		switch (this.stage) {
			// Chapter card between missions: shows entry dialogIndex with a single confirm label.
			// Confirm moves to nextStage and advances both counters, so after a new game the first
			// confirm gives stage 1, nextStage 2 and dialogIndex 1.
			case 0:
				scene.showPortrait("main.png");
				drawDialog(16777215, dialogLines[dialogIndex], false, false, true);
				if (isConfirmPressed()) {
					++dialogIndex;
					stage = nextStage;
					++nextStage;
					scene.clearPortrait();
				}
				break;
			case 1:
				// First mission. Most of its steps share one shape. subStep 0 places sprites once.
				// Later subSteps draw and wait for the dialogue to advance or be skipped, then
				// start sprite moves, and call completeStep once the moves report done.
				if (!this.stageDone[0]) {
					scene.showPortrait("room.png");
					MessageScreen.drawTitledPanel(dialogLines[savedStage]);
					switch (subStep) {
						case 0:
							// The mission script is started only in the first step; later steps,
							// and a restored save, rely on the view already holding it.
							scene.start("Mission_1.txt");
							scene.showSprite(0, 3, Layout.centerX, Layout.centerY + 69);
							++subStep;
							break;
						case 1:
							DialogueView.drawSprites();
							scene.draw();
							// Advancing or skipping the current page starts the exit move; the
							// step ends only when sprite 0 reports its move done, not when the
							// text ends.
							if (scene.advance() || scene.skipToPageEnd()) {
								DialogueView.moveSprite(0, 7, 207);
							}

							if (DialogueView.isSpriteDone(0)) {
								this.completeStep();
							}
							break;
					}
				} else if (!this.stageDone[1]) {
					scene.showPortrait("main.png");
					MessageScreen.drawTitledPanel(dialogLines[savedStage]);
					switch (subStep) {
						case 0:
							scene.showSprite(0, 2, Layout.centerX, Layout.centerY + 69);
							scene.showSprite(4, 0, Layout.centerX + 23 + 10, Layout.centerY + 69);
							++subStep;
							break;
						case 1:
							DialogueView.drawSprites();
							scene.draw();
							if (scene.advance() || scene.skipToPageEnd()) {
								DialogueView.moveSprite(0, 4, 207);
								DialogueView.moveSprite(4, 4, 207);
								scene.setFinished();
							}

							// Three conditions gate this step: both sprites have finished moving,
							// and the info panel reports true for its key, bit 1024 here. Because
							// of the && order, the panel is drawn only once both moves are done.
							if (DialogueView.isSpriteDone(0) && DialogueView.isSpriteDone(4)
									&& MessageScreen.showInfoPanel("按 * 键去家禽养殖场", 7, 1024)) {
								this.completeStep();
							}
							break;
					}
				} else if (!this.stageDone[2]) {
					scene.showPortrait("farm.png");
					MessageScreen.drawTitledPanel(dialogLines[savedStage]);
					switch (subStep) {
						case 0:
							scene.showSprite(0, 2, Layout.centerX, Layout.centerY + 23 + 10);
							scene.showSprite(4, 0, Layout.centerX + 23 + 10, Layout.centerY + 23 + 10);
							scene.showSprite(23, 0, 110, 90);
							// The farm sprite is built fresh here, and this step draws it each
							// frame alongside the view's own sprites.
							this.farm = new Sprite(18, 1, 110, 80);
							this.farm.setPose(1, 0);
							++subStep;
							break;
						case 1:
							DialogueView.drawSprites();
							scene.draw();
							this.farm.draw(screenGraphics);
							if (scene.advance() || scene.skipToPageEnd()) {
								DialogueView.moveSprite(0, 4, 207);
								DialogueView.moveSprite(4, 4, 207);
								scene.setFinished();
							}

							if (DialogueView.isSpriteDone(0) && DialogueView.isSpriteDone(4)
									&& MessageScreen.showInfoPanel("按  # 键去农田看看", 5, 2048)) {
								// Dropping the sprite before completeStep keeps later saves from
								// writing it.
								this.farm = null;
								this.completeStep();
							}
							break;
					}
				} else if (!this.stageDone[3]) {
					scene.showPortrait("farm.png");
					MessageScreen.drawTitledPanel(dialogLines[savedStage]);
					switch (subStep) {
						case 0:
							scene.showSprite(0, 2, Layout.centerX, Layout.centerY);
							scene.showSprite(4, 0, Layout.centerX + 23 + 10, Layout.centerY);
							++subStep;
							break;
						case 1:
							DialogueView.drawSprites();
							scene.draw();
							if (scene.advance() || scene.skipToPageEnd()) {
								DialogueView.moveSprite(0, 6, 148);
								DialogueView.moveSprite(4, 6, 171);
							}

							if (DialogueView.isSpriteDone(0) && DialogueView.isSpriteDone(4)) {
								this.completeStep();
							}
							break;
					}
				} else if (!this.stageDone[4]) {
					scene.showPortrait("room.png");
					switch (subStep) {
						case 0:
							scene.showSprite(0, 0, Layout.centerX + 92, Layout.centerY + 69 + 10);
							scene.showSprite(4, 2, Layout.centerX + 46, Layout.centerY + 69 + 10);
							scene.showSprite(1, 3, Layout.centerX + 69, Layout.centerY + 69);
							++subStep;
							break;
						case 1:
							MessageScreen.drawTitledPanel(dialogLines[savedStage]);
							DialogueView.drawSprites();
							scene.draw();
							if (scene.advance() || scene.skipToPageEnd()) {
								scene.setSprite(4, 3, Layout.centerX, Layout.centerY + 69 + 5);
								DialogueView.moveSprite(4, 7, 171);
							}

							if (DialogueView.isSpriteDone(4)) {
								++subStep;
								scene.nextPage();
							}
							break;
						case 2:
							MessageScreen.drawTitledPanel(dialogLines[savedStage]);
							DialogueView.drawSprites();
							scene.draw();
							if (scene.advance() || scene.skipToPageEnd()) {
								scene.setSprite(0, 3, Layout.centerX, Layout.centerY + 69 + 5);
								DialogueView.moveSprite(0, 7, 171);
							}

							if (DialogueView.isSpriteDone(0)) {
								this.completeStep();
							}
							break;
					}
				} else if (!this.stageDone[5]) {
					scene.showPortrait("market.png");
					MessageScreen.drawTitledPanel(dialogLines[savedStage]);
					switch (subStep) {
						case 0:
							scene.showSprite(0, 0, Layout.centerX + 23 + 10, Layout.centerY + 23 + 10);
							scene.showSprite(2, 2, Layout.centerX, Layout.centerY + 23 + 10);
							++subStep;
							break;
						case 1:
							DialogueView.drawSprites();
							scene.draw();
							if (scene.advance() || scene.skipToPageEnd()) {
								DialogueView.moveSprite(0, 6, 148);
								DialogueView.moveSprite(2, 6, 171);
								scene.setFinished();
							}

							if (DialogueView.isSpriteDone(0) && DialogueView.isSpriteDone(2)
									&& MessageScreen.showInfoPanel("按  # 键去农田", 7, 2048)) {
								this.completeStep();
							}
							break;
					}
				} else if (!this.stageDone[6]) {
					scene.showPortrait("farm.png");
					MessageScreen.drawTitledPanel(dialogLines[savedStage]);
					switch (subStep) {
						case 0:
							// Sprites 0 and 2 start at or past the right edge of the screen and
							// are sent moving in the setup frame, so the step opens with them
							// walking in before any text.
							scene.showSprite(0, 0, Layout.screenWidth, Layout.centerY);
							scene.showSprite(1, 2, Layout.centerX - 46, Layout.centerY);
							scene.showSprite(2, 0, Layout.screenWidth + 23, Layout.centerY);
							DialogueView.moveSprite(0, 4, 148);
							DialogueView.moveSprite(2, 4, 148);
							scene.setFinished();
							++subStep;
							break;
						case 1:
							DialogueView.drawSprites();
							if (DialogueView.isSpriteDone(0) && DialogueView.isSpriteDone(2)) {
								// Once both arrive they are reset, and the dialogue part of the
								// step begins.
								DialogueView.resetSprite(0, 0);
								DialogueView.resetSprite(2, 0);
								++subStep;
							}
							break;
						case 2:
							DialogueView.drawSprites();
							scene.draw();
							if (scene.advance() || scene.skipToPageEnd()) {
								DialogueView.moveSprite(0, 6, 171);
								DialogueView.moveSprite(2, 6, 171);
							}

							if (DialogueView.isSpriteDone(0) && DialogueView.isSpriteDone(2)) {
								scene.nextPage();
								scene.startPage();
								++subStep;
							}
							break;
						case 3:
							// Scrolling page: drawn each frame until it finishes or is skipped,
							// then the mission ends through resetMission.
							if (!scene.isScrollFinished() && !scene.skipToPageEnd()) {
								scene.drawPage(screenGraphics);
							} else {
								this.resetMission();
							}
							break;
					}
				}
				break;
			case 2:
				if (!this.stageDone[0]) {
					scene.showPortrait("room.png");
					MessageScreen.drawTitledPanel(dialogLines[savedStage]);
					switch (subStep) {
						case 0:
							scene.start("Mission_2.txt");
							scene.showSprite(0, 3, Layout.centerX, Layout.centerY + 69);
							++subStep;
							break;
						case 1:
							scene.draw();
							DialogueView.drawSprites();
							if (scene.advance() || scene.skipToPageEnd()) {
								DialogueView.moveSprite(0, 7, 207);
							}

							if (DialogueView.isSpriteDone(0)) {
								scene.nextPage();
								scene.startPage();
								++subStep;
							}
							break;
						case 2:
							if (!scene.isScrollFinished() && !scene.skipToPageEnd()) {
								scene.drawPage(screenGraphics);
							} else {
								this.completeStep();
							}
							break;
					}
				} else if (!this.stageDone[1]) {
					scene.showPortrait("main.png");
					MessageScreen.drawTitledPanel(dialogLines[savedStage]);
					switch (subStep) {
						case 0:
							scene.showSprite(0, 2, Layout.centerX - 10, Layout.centerY + 69);
							scene.showSprite(1, 0, Layout.centerX + 10, Layout.centerY + 69);
							++subStep;
							break;
						case 1:
							DialogueView.drawSprites();
							scene.draw();
							if (scene.advance() || scene.skipToPageEnd()) {
								DialogueView.moveSprite(0, 7, 171);
								DialogueView.moveSprite(1, 7, 171);
							}

							if (DialogueView.isSpriteDone(0) && DialogueView.isSpriteDone(1)) {
								this.completeStep();
							}
							break;
					}
				} else if (!this.stageDone[2]) {
					scene.showPortrait("farm.png");
					MessageScreen.drawTitledPanel(dialogLines[savedStage]);
					switch (subStep) {
						case 0:
							// This step alternates script pages with two phases run by
							// DialogueView, prepared by resetDialogue(8) here and by
							// resetDialogue(30) in case 6.
							scene.resetDialogue(8);
							scene.startPage();
							++subStep;
							break;
						case 1:
							if (!scene.isScrollFinished() && !scene.skipToPageEnd()) {
								scene.drawPage(screenGraphics);
							} else {
								scene.nextPage();
								++subStep;
							}
							break;
						case 2:
							DialogueView.clearState();
							if (DialogueView.isReady()) {
								DialogueView.stopAll();
							}

							scene.draw();
							if (scene.advance() || scene.skipToPageEnd()) {
								++subStep;
							}
							break;
						case 3:
							// Polls the DialogueView phase each frame: isReady leads to stopAll,
							// isDone sends the step to the failure case 10, and isFlagSet moves on
							// to the next page.
							DialogueView.resetState();
							DialogueView.clearState();
							if (DialogueView.isReady()) {
								DialogueView.stopAll();
							}

							if (DialogueView.isDone()) {
								subStep = 10;
							}

							if (DialogueView.isFlagSet()) {
								scene.nextPage();
								++subStep;
							}
							break;
						case 4:
							scene.draw();
							if (scene.advance() || scene.skipToPageEnd()) {
								scene.nextPage();
								scene.startPage();
								++subStep;
							}
							break;
						case 5:
							if (!scene.isScrollFinished() && !scene.skipToPageEnd()) {
								scene.drawPage(screenGraphics);
							} else {
								scene.nextPage();
								++subStep;
							}
							break;
						case 6:
							scene.draw();
							if (scene.advance() || scene.skipToPageEnd()) {
								scene.resetDialogue(30);
								++subStep;
							}
							break;
						case 7:
							DialogueView.clearState();
							DialogueView.resetState();
							if (DialogueView.isReady()) {
								DialogueView.stopAll();
							}

							if (DialogueView.isDone()) {
								subStep = 10;
							}

							if (DialogueView.isFlagSet()) {
								scene.nextPage();
								++subStep;
							}
							break;
						case 8:
							scene.draw();
							if (scene.advance() || scene.skipToPageEnd()) {
								scene.nextPage();
								scene.startPage();
								++subStep;
							}
							break;
						case 9:
							if (!scene.isScrollFinished() && !scene.skipToPageEnd()) {
								scene.drawPage(screenGraphics);
							} else {
								this.resetMission();
							}
							break;
						case 10:
							// Failure screen: once showGameFailed returns true, progress is
							// cleared and the menu is rebuilt from scratch.
							if (MessageScreen.showGameFailed()) {
								this.resetGameState();
								screenState = 1;
								initialized = false;
							}
							break;
					}
				}
				break;
			case 3:
				if (!this.stageDone[0]) {
					// Third mission: its first step starts the script and a scroll in the same
					// setup frame, so case 1 shows the scroll before any dialogue.
					scene.showPortrait("main.png");
					MessageScreen.drawTitledPanel(dialogLines[savedStage]);
					switch (subStep) {
						case 0:
							scene.start("Mission_3.txt");
							scene.showSprite(0, 2, Layout.centerX, Layout.centerY + 69);
							scene.showSprite(2, 0, Layout.centerX + 23 + 10, Layout.centerY + 69);
							scene.startPage();
							++subStep;
							break;
						case 1:
							if (!scene.isScrollFinished() && !scene.skipToPageEnd()) {
								scene.drawPage(screenGraphics);
							} else {
								scene.nextPage();
								++subStep;
							}
							break;
						case 2:
							scene.draw();
							DialogueView.drawSprites();
							if (scene.advance() || scene.skipToPageEnd()) {
								DialogueView.moveSprite(0, 7, 207);
								DialogueView.moveSprite(2, 4, 207);
							}

							if (DialogueView.isSpriteDone(0) && DialogueView.isSpriteDone(2)) {
								this.completeStep();
							}
							break;
					}
				} else if (!this.stageDone[1]) {
					scene.showPortrait("farm.png");
					MessageScreen.drawTitledPanel(dialogLines[savedStage]);
					switch (subStep) {
						case 0:
							scene.showSprite(0, 2, Layout.centerX - 46 + 10, Layout.centerY + 69);
							scene.showSprite(1, 0, Layout.centerX, Layout.centerY + 69);
							++subStep;
							break;
						case 1:
							scene.draw();
							DialogueView.drawSprites();
							if (!scene.advance() && !scene.skipToPageEnd()) {
								break;
							}

							this.completeStep();
							break;
					}
				} else if (!this.stageDone[2]) {
					scene.showPortrait("farm.png");
					MessageScreen.drawTitledPanel(dialogLines[savedStage]);
					short[] layout = new short[] {
						3
					};
					switch (subStep) {
						case 0:
							// This step drives a menu-based task. Case 0 resets and reloads until
							// hasSelection is false. Case 2 waits for isMenuActive and then
							// applies code 100. Case 4 redraws the task every frame until
							// checkMenuItem(3, 10) holds.
							scene.resetMenu();
							scene.reloadAll();
							if (!scene.hasSelection()) {
								++subStep;
							}
							break;
						case 1:
							scene.draw();
							if (!scene.advance() && !scene.skipToPageEnd()) {
								break;
							}

							scene.nextPage();
							++subStep;
							break;
						case 2:
							scene.reloadAll();
							scene.updateAll();
							if (!scene.isMenuActive()) {
								break;
							}

							scene.applyCode((short) 100);
							++subStep;
							break;
						case 3:
							scene.draw();
							if (!scene.advance() && !scene.skipToPageEnd()) {
								break;
							}

							++subStep;
							break;
						case 4:
							scene.drawNamesLeft(layout);
							scene.reloadAll();
							scene.updateAll();
							scene.updateMenu();
							scene.setMenuVisible(true);
							scene.clearScene();
							if (!scene.checkMenuItem(3, 10)) {
								break;
							}

							scene.nextPage();
							++subStep;
							break;
						case 5:
							scene.draw();
							if (!scene.advance() && !scene.skipToPageEnd()) {
								break;
							}

							this.resetMission();
							break;
					}
				}
				break;
			case 4:
				if (!this.stageDone[0]) {
					scene.showPortrait("main.png");
					MessageScreen.drawTitledPanel(dialogLines[savedStage]);
					switch (subStep) {
						case 0:
							// Fourth mission: sprite 1 joins only after the first page, placed in
							// the frame that advances it.
							scene.start("Mission_4.txt");
							scene.showSprite(0, 2, Layout.centerX + 23 + 5, Layout.centerY + 69);
							scene.showSprite(3, 0, Layout.centerX + 69 - 5, Layout.centerY + 69);
							++subStep;
							break;
						case 1:
							DialogueView.drawSprites();
							scene.draw();
							if (!scene.advance() && !scene.skipToPageEnd()) {
								break;
							}

							scene.showSprite(1, 2, Layout.centerX - 5, Layout.centerY + 69);
							scene.nextPage();
							++subStep;
							break;
						case 2:
							DialogueView.drawSprites();
							scene.draw();
							if (scene.advance() || scene.skipToPageEnd()) {
								DialogueView.moveSprite(1, 7, 115);
							}

							if (DialogueView.isSpriteDone(1)) {
								scene.nextPage();
								++subStep;
							}
							break;
						case 3:
							DialogueView.drawSprites();
							scene.draw();
							if (scene.advance() || scene.skipToPageEnd()) {
								DialogueView.moveSprite(1, 7, 207);
								DialogueView.moveSprite(3, 4, 207);
							}

							if (DialogueView.isSpriteDone(1) && DialogueView.isSpriteDone(3)) {
								this.completeStep();
							}
							break;
					}
				} else if (!this.stageDone[1]) {
					scene.showPortrait("farm.png");
					MessageScreen.drawTitledPanel(dialogLines[savedStage]);
					switch (subStep) {
						case 0:
							scene.draw();
							if (!scene.advance() && !scene.skipToPageEnd()) {
								break;
							}

							scene.nextPage();
							++subStep;
							break;
						case 1:
							// Every case of this step calls finishScene first on each frame while
							// text and scene phases alternate; cases 1 and 3 wait on isPanelDone
							// and sceneNotFinished before hiding the scene.
							scene.finishScene();
							scene.clearScene();
							if (!scene.isPanelDone()) {
								break;
							}

							scene.hideScene();
							++subStep;
							break;
						case 2:
							scene.finishScene();
							scene.draw();
							if (!scene.advance() && !scene.skipToPageEnd()) {
								break;
							}

							scene.nextPage();
							++subStep;
							break;
						case 3:
							scene.finishScene();
							scene.clearScene();
							if (!scene.sceneNotFinished()) {
								break;
							}

							scene.hideScene();
							++subStep;
							break;
						case 4:
							scene.finishScene();
							scene.draw();
							if (!scene.advance() && !scene.skipToPageEnd()) {
								break;
							}

							scene.nextPage();
							++subStep;
							break;
						case 5:
							scene.finishScene();
							scene.draw();
							if (!scene.advance() && !scene.skipToPageEnd()) {
								break;
							}

							scene.nextPage();
							scene.startPage();
							++subStep;
							break;
						case 6:
							scene.finishScene();
							if (!scene.isScrollFinished() && !scene.skipToPageEnd()) {
								scene.drawPage(screenGraphics);
							} else {
								this.resetMission();
							}
							break;
					}
				}
				break;
			case 5:
				if (!this.stageDone[0]) {
					scene.showPortrait("market.png");
					MessageScreen.drawTitledPanel(dialogLines[savedStage]);
					switch (subStep) {
						case 0:
							scene.start("Mission_5.txt");
							scene.showSprite(1, 2, Layout.centerX + 5, Layout.centerY + 23 + 10);
							scene.showSprite(5, 0, Layout.centerX + 46 - 5, Layout.centerY + 23 + 10);
							scene.showSprite(2, 2, Layout.centerX + 23, Layout.centerY + 230 + 10);
							scene.startPage();
							++subStep;
							break;
						case 1:
							if (!scene.isScrollFinished() && !scene.skipToPageEnd()) {
								scene.drawPage(screenGraphics);
							} else {
								scene.nextPage();
								++subStep;
							}
							break;
						case 2:
							DialogueView.drawSprites();
							scene.draw();
							if (scene.advance() || scene.skipToPageEnd()) {
								DialogueView.moveSprite(1, 7, 207);
								DialogueView.moveSprite(2, 5, 207);
							}

							if (DialogueView.isSpriteDone(1) && DialogueView.isSpriteDone(2)) {
								DialogueView.resetSprite(2, 2);
								scene.nextPage();
								++subStep;
							}
							break;
						case 3:
							DialogueView.drawSprites();
							scene.draw();
							if (!scene.advance() && !scene.skipToPageEnd()) {
								break;
							}

							this.completeStep();
							break;
					}
				} else if (!this.stageDone[1]) {
					scene.showPortrait("main.png");
					MessageScreen.drawTitledPanel(dialogLines[savedStage]);
					switch (subStep) {
						case 0:
							scene.showSprite(1, 2, Layout.centerX, Layout.centerY + 69);
							scene.showSprite(0, 0, Layout.centerX + 23, Layout.centerY + 69);
							++subStep;
							break;
						case 1:
							DialogueView.drawSprites();
							scene.draw();
							if (scene.advance() || scene.skipToPageEnd()) {
								DialogueView.moveSprite(0, 7, 207);
								DialogueView.moveSprite(1, 7, 207);
							}

							if (DialogueView.isSpriteDone(0) && DialogueView.isSpriteDone(1)) {
								this.completeStep();
							}
							break;
					}
				} else if (!this.stageDone[2]) {
					short[] layout = new short[] {
						3,
						0
					};
					short[] layoutR = new short[] {
						0
					};
					switch (subStep) {
						case 0:
							// The task step of mission 5 opens with a DialogueView phase prepared
							// by resetDialogue(35). Losing it goes to case 10, and passing it
							// shows the success panel and then the two-view task.
							scene.resetDialogue(35);
							++subStep;
							break;
						case 1:
							scene.showPortrait("farm.png");
							MessageScreen.drawTitledPanel("种植前需要开垦");
							DialogueView.resetState();
							DialogueView.clearState();
							if (DialogueView.isReady()) {
								DialogueView.stopAll();
							}

							if (DialogueView.isDone()) {
								subStep = 10;
							}

							if (DialogueView.isFlagSet()) {
								++subStep;
							}
							break;
						case 2:
							if (MessageScreen.showFarmSuccess()) {
								++subStep;
							}
							break;
						case 3:
							scene.resetMenu();
							scene.reloadAll();
							// Setup runs the same checks once before the loop, and their results
							// are ignored here.
							scene.applyCode((short) 800);
							scene.checkMenuItem(3, 20);
							scene.checkMenuItem(0, 20);
							scene.isSceneHit(0, 20);
							++subStep;
							break;
						case 4:
							scene.showPortrait("farm.png");
							MessageScreen.drawTitledPanel("按 * 键去养殖场");
							scene.drawNamesLeft(layout);
							scene.reloadAll();
							scene.updateAll();
							scene.updateMenu();
							scene.setMenuVisible(true);
							scene.clearScene();
							// Left view: completion needs both menu items at their targets and the
							// scene hit. The right view in case 6 tests the same three conditions,
							// so the task can be finished from either view.
							if (scene.checkMenuItem(3, 20) && scene.checkMenuItem(0, 20) && scene.isSceneHit(0, 20)) {
								++subStep;
							}

							// Bit 1024 switches to the right view in case 6, and bit 2048 there
							// switches back to case 4; both clear the portrait before switching.
							if (Input.isPressed(1024)) {
								scene.clearPortrait();
								subStep = 6;
							}
							break;
						case 5:
							if (MessageScreen.showTaskComplete()) {
								this.completeStep();
							}
							break;
						case 6:
							scene.showPortrait("farm.png");
							MessageScreen.drawTitledPanel("按 # 键去农场");
							scene.updateMenu();
							scene.finishScene();
							scene.clearScene();
							scene.drawNamesRight(layoutR);
							scene.setSceneVisible(true);
							scene.advanceScene();
							if (scene.isSceneHit(0, 20) && scene.checkMenuItem(3, 20) && scene.checkMenuItem(0, 20)) {
								subStep = 5;
							}

							if (Input.isPressed(2048)) {
								scene.clearPortrait();
								subStep = 4;
							}
							break;
						case 10:
							if (MessageScreen.showGameFailed()) {
								this.resetGameState();
								screenState = 1;
								initialized = false;
							}
							break;
					}
				} else if (!this.stageDone[3]) {
					scene.showPortrait("main.png");
					MessageScreen.drawTitledPanel(dialogLines[savedStage]);
					switch (subStep) {
						case 0:
							scene.showSprite(0, 2, Layout.centerX - 46 + 10, Layout.centerY + 69);
							scene.showSprite(1, 0, Layout.centerX, Layout.centerY + 69);
							scene.previousPage();
							++subStep;
							break;
						case 1:
							DialogueView.drawSprites();
							scene.draw();
							if (!scene.advance() && !scene.skipToPageEnd()) {
								break;
							}

							scene.nextPage();
							scene.startPage();
							++subStep;
							break;
						case 2:
							if (!scene.isScrollFinished() && !scene.skipToPageEnd()) {
								scene.drawPage(screenGraphics);
							} else {
								// The last step of mission 5 marks its own flag, and resetMission
								// then marks the next one as well, so completedCount reaches 5
								// before the reset clears everything.
								this.completeStep();
								this.resetMission();
							}
							break;
					}
				}
				break;
			case 6:
				if (!this.stageDone[0]) {
					scene.showPortrait("market.png");
					MessageScreen.drawTitledPanel(dialogLines[savedStage]);
					switch (subStep) {
						case 0:
							scene.start("Mission_6.txt");
							scene.showSprite(1, 2, Layout.centerX - 46 + 10, Layout.centerY + 69);
							scene.showSprite(0, 0, Layout.centerX, Layout.centerY + 69);
							scene.showSprite(4, 1, Layout.centerX - 23 + 5, Layout.centerY + 161 + 10);
							scene.startPage();
							++subStep;
							break;
						case 1:
							if (!scene.isScrollFinished() && !scene.skipToPageEnd() || scene.skipToPageEnd()) {
								scene.drawPage(screenGraphics);
							} else {
								scene.nextPage();
								++subStep;
							}
							break;
						case 2:
							DialogueView.drawSprites();
							scene.draw();
							if (scene.advance() || scene.skipToPageEnd()) {
								DialogueView.moveSprite(4, 5, 69);
							}

							if (DialogueView.isSpriteDone(4)) {
								DialogueView.resetSprite(4, 1);
								scene.nextPage();
								++subStep;
							}
							break;
						case 3:
							DialogueView.drawSprites();
							scene.draw();
							if (scene.advance() || scene.skipToPageEnd()) {
								DialogueView.moveSprite(4, 7, 207);
								DialogueView.moveSprite(1, 7, 207);
								DialogueView.moveSprite(0, 7, 207);
							}

							if (DialogueView.isSpriteDone(4) && DialogueView.isSpriteDone(1) && DialogueView.isSpriteDone(0)) {
								this.completeStep();
							}
							break;
					}
				} else if (!this.stageDone[1]) {
					scene.showPortrait("room.png");
					MessageScreen.drawTitledPanel(dialogLines[savedStage]);
					switch (subStep) {
						case 0:
							scene.showSprite(4, 2, Layout.centerX - 46 + 5, Layout.centerY + 69);
							scene.showSprite(1, 0, Layout.centerX - 5, Layout.centerY + 69);
							scene.showSprite(0, 0, Layout.centerX + 23 + 5, Layout.centerY + 69);
							++subStep;
							break;
						case 1:
							DialogueView.drawSprites();
							scene.draw();
							if (scene.advance() || scene.skipToPageEnd()) {
								DialogueView.moveSprite(0, 7, 207);
								DialogueView.moveSprite(1, 7, 207);
							}

							if (DialogueView.isSpriteDone(0) && DialogueView.isSpriteDone(1)) {
								this.completeStep();
							}
							break;
					}
				} else if (!this.stageDone[2]) {
					scene.showPortrait("main.png");
					MessageScreen.drawTitledPanel(dialogLines[savedStage]);
					switch (subStep) {
						case 0:
							scene.showSprite(1, 2, Layout.centerX - 46 + 10, Layout.centerY + 69);
							scene.showSprite(0, 0, Layout.centerX, Layout.centerY + 69);
							scene.showSprite(2, 2, Layout.centerX - 253 + 10, Layout.centerY + 69);
							++subStep;
							break;
						case 1:
							DialogueView.drawSprites();
							scene.draw();
							if (scene.advance() || scene.skipToPageEnd()) {
								DialogueView.moveSprite(1, 7, 207);
								DialogueView.moveSprite(2, 6, 207);
							}

							if (DialogueView.isSpriteDone(1) && DialogueView.isSpriteDone(2)) {
								DialogueView.resetSprite(2, 2);
								scene.nextPage();
								++subStep;
							}
							break;
						case 2:
							DialogueView.drawSprites();
							scene.draw();
							if (scene.advance() || scene.skipToPageEnd()) {
								DialogueView.moveSprite(0, 7, 207);
								DialogueView.moveSprite(2, 4, 207);
							}

							if (DialogueView.isSpriteDone(0) && DialogueView.isSpriteDone(2)) {
								this.completeStep();
							}
							break;
					}
				} else if (!this.stageDone[3]) {
					short[] layout = new short[] {
						3,
						0
					};
					short[] layoutR = new short[] {
						0
					};
					switch (subStep) {
						case 0:
							scene.showPortrait("farm.png");
							MessageScreen.drawTitledPanel("按 * 键去养殖场");
							// Same two-view task as in mission 5, with menu targets of 40 and a
							// scene target of 20, and with the setup done in case 0 instead of
							// after a separate phase.
							scene.resetMenu();
							scene.reloadAll();
							scene.applyCode((short) 800);
							scene.checkMenuItem(3, 40);
							scene.checkMenuItem(0, 40);
							scene.isSceneHit(0, 20);
							++subStep;
							break;
						case 1:
							scene.showPortrait("farm.png");
							MessageScreen.drawTitledPanel("按 * 键去养殖场");
							scene.drawNamesLeft(layout);
							scene.reloadAll();
							scene.updateAll();
							scene.updateMenu();
							scene.setMenuVisible(true);
							scene.clearScene();
							if (scene.checkMenuItem(3, 40) && scene.checkMenuItem(0, 40) && scene.isSceneHit(0, 20)) {
								++subStep;
							}

							if (Input.isPressed(1024)) {
								scene.clearPortrait();
								subStep = 3;
							}
							break;
						case 2:
							if (MessageScreen.showTaskComplete()) {
								this.completeStep();
							}
							break;
						case 3:
							scene.showPortrait("farm.png");
							MessageScreen.drawTitledPanel("按 # 键去农场");
							scene.updateMenu();
							scene.finishScene();
							scene.clearScene();
							scene.drawNamesRight(layoutR);
							scene.setSceneVisible(true);
							scene.advanceScene();
							if (scene.isSceneHit(0, 20) && scene.checkMenuItem(3, 40) && scene.checkMenuItem(0, 40)) {
								subStep = 2;
							}

							if (Input.isPressed(2048)) {
								scene.clearPortrait();
								subStep = 1;
							}
							break;
						case 10:
							if (MessageScreen.showGameFailed()) {
								this.resetGameState();
								screenState = 1;
								initialized = false;
							}
							break;
					}
				} else if (!this.stageDone[4]) {
					scene.showPortrait("main.png");
					MessageScreen.drawTitledPanel(dialogLines[savedStage]);
					switch (subStep) {
						case 0:
							scene.showSprite(4, 2, Layout.centerX - 46 + 10, Layout.centerY + 69);
							scene.showSprite(1, 0, Layout.centerX, Layout.centerY + 69);
							scene.showSprite(0, 0, Layout.centerX + 23 + 10, Layout.centerY + 69);
							scene.previousPage();
							scene.startPage();
							++subStep;
							break;
						case 1:
							DialogueView.drawSprites();
							if (!scene.isScrollFinished() && !scene.skipToPageEnd()) {
								scene.drawPage(screenGraphics);
							} else {
								scene.nextPage();
								++subStep;
							}
							break;
						case 2:
							DialogueView.drawSprites();
							scene.draw();
							if (!scene.advance() && !scene.skipToPageEnd()) {
								break;
							}

							scene.nextPage();
							scene.startPage();
							++subStep;
							break;
						case 3:
							if (!scene.isScrollFinished() && !scene.skipToPageEnd()) {
								scene.drawPage(screenGraphics);
							} else {
								this.resetMission();
							}
							break;
					}
				}
				break;
			// Missions 7 to 9 live in their own methods, which follow the same step and subStep
			// structure.
			case 7:
				this.playMission7();
				return;
			case 8:
				this.playMission8();
				return;
			case 9:
				this.playMission9();
				break;
		}

	}

	/**
	 * Ends the current mission. It marks the last step, records the mission number in savedStage
	 * so the next chapter card and script line up, returns to stage 0, clears all step flags and
	 * saves. After mission 2, for example, savedStage becomes 2 and a later Continue loads
	 * missionFiles[2]. A save failure is only printed, so play reaches the chapter card either
	 * way.
	 */
	private void resetMission() {
		this.completeStep();
		this.savedStage = this.stage;
		this.stage = 0;
		subStep = 0;

		for (int i = 0; i < this.stageDone.length; ++i) {
			this.stageDone[i] = false;
		}

		this.completedCount = 0;
		scene.releaseAll();
		try {
			this.saveGame();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Calls DialogueView.pauseAll before clearing progress; it is used when a mission is lost and
	 * by the new-game screen.
	 */
	private void resetGameState() {
		DialogueView.pauseAll();
		this.clearProgress();
	}

	/**
	 * Drops the portrait, image and sprites and all step state of the current mission, but leaves
	 * stage, savedStage, nextStage and dialogIndex alone; the new-game screen resets those itself.
	 */
	private void clearProgress() {
		scene.clearPortrait();
		scene.clearImage();
		DialogueView.clearSprites();
		subStep = 0;

		for (int i = 0; i < this.stageDone.length; ++i) {
			this.stageDone[i] = false;
		}

		this.completedCount = 0;
		scene.releaseAll();
	}

	/**
	 * Marks the step at completedCount as done and gives the next step a clean screen. Images and
	 * sprites are cleared, the script moves to its next page, and subStep returns to 0 so the next
	 * step's setup case runs on the following frame. completedCount must be below 16, the length
	 * of stageDone.
	 */
	private void completeStep() {
		this.stageDone[this.completedCount] = true;
		++this.completedCount;
		scene.clearPortrait();
		scene.clearImage();
		DialogueView.clearSprites();
		scene.nextPage();
		subStep = 0;
		scene.releaseAll();
	}

	/**
	 * Seventh mission, one frame per call in the same step layout as drawStage. Its sixth step is
	 * a two-view task needing two menu items and two scene hits, and its last step ends the
	 * mission.
	 */
	private void playMission7() {
		if (!this.stageDone[0]) {
			scene.showPortrait("main.png");
			MessageScreen.drawTitledPanel(dialogLines[savedStage]);
			switch (subStep) {
				case 0:
					scene.start("Mission_7.txt");
					scene.showSprite(3, 2, Layout.centerX - 46 + 10, Layout.centerY + 69);
					scene.showSprite(0, 0, Layout.centerX, Layout.centerY + 69);
					scene.showSprite(1, 0, Layout.centerX + 23 + 10, Layout.centerY + 69);
					scene.startPage();
					++subStep;
					break;
				case 1:
					if (!scene.isScrollFinished() && !scene.skipToPageEnd()) {
						scene.drawPage(screenGraphics);
					} else {
						scene.nextPage();
						++subStep;
					}
					break;
				case 2:
					DialogueView.drawSprites();
					scene.draw();
					if (scene.advance() || scene.skipToPageEnd()) {
						DialogueView.moveSprite(3, 4, 207);
					}

					if (DialogueView.isSpriteDone(3)) {
						this.completeStep();
					}
					break;
			}
		} else if (!this.stageDone[1]) {
			scene.showPortrait("main.png");
			MessageScreen.drawTitledPanel(dialogLines[savedStage]);
			switch (subStep) {
				case 0:
					scene.showSprite(3, 2, Layout.centerX - 276, Layout.centerY + 69);
					scene.showSprite(6, 2, Layout.centerX - 253 + 10, Layout.centerY + 69);
					scene.showSprite(0, 0, Layout.centerX, Layout.centerY + 69);
					scene.showSprite(1, 0, Layout.centerX + 23 + 10, Layout.centerY + 69);
					// Sprites 3 and 6 start well left of centre and are sent moving in the setup
					// frame, so they walk in before the text starts.
					DialogueView.moveSprite(3, 6, 207);
					DialogueView.moveSprite(6, 6, 207);
					scene.setFinished();
					++subStep;
					break;
				case 1:
					DialogueView.drawSprites();
					if (DialogueView.isSpriteDone(6) && DialogueView.isSpriteDone(3)) {
						DialogueView.resetSprite(6, 2);
						DialogueView.resetSprite(3, 2);
						++subStep;
					}
					break;
				case 2:
					DialogueView.drawSprites();
					scene.draw();
					if (scene.advance() || scene.skipToPageEnd()) {
						DialogueView.moveSprite(6, 4, 207);
						DialogueView.moveSprite(3, 4, 207);
					}

					if (DialogueView.isSpriteDone(6) && DialogueView.isSpriteDone(3)) {
						this.completeStep();
					}
					break;
			}
		} else if (!this.stageDone[2]) {
			scene.showPortrait("room.png");
			MessageScreen.drawTitledPanel(dialogLines[savedStage]);
			switch (subStep) {
				case 0:
					scene.showSprite(1, 0, Layout.centerX + 23 + 5, Layout.centerY + 69);
					scene.showSprite(0, 2, Layout.centerX - 5, Layout.centerY + 69);
					++subStep;
					break;
				case 1:
					DialogueView.drawSprites();
					scene.draw();
					if (scene.advance() || scene.skipToPageEnd()) {
						DialogueView.moveSprite(0, 7, 207);
					}

					if (DialogueView.isSpriteDone(0)) {
						this.completeStep();
					}
					break;
			}
		} else if (!this.stageDone[3]) {
			scene.showPortrait("room.png");
			MessageScreen.drawTitledPanel(dialogLines[savedStage]);
			switch (subStep) {
				case 0:
					scene.showSprite(1, 0, Layout.centerX + 23 + 5, Layout.centerY + 69);
					scene.showSprite(0, 2, Layout.centerX - 46 + 5, Layout.centerY + 69);
					scene.showSprite(3, 2, Layout.centerX - 5, Layout.centerY + 69);
					++subStep;
					break;
				case 1:
					DialogueView.drawSprites();
					scene.draw();
					if (scene.advance() || scene.skipToPageEnd()) {
						DialogueView.moveSprite(0, 7, 207);
						DialogueView.moveSprite(3, 7, 207);
					}

					if (DialogueView.isSpriteDone(0) && DialogueView.isSpriteDone(3)) {
						this.completeStep();
					}
					break;
			}
		} else if (!this.stageDone[4]) {
			scene.showPortrait("main.png");
			MessageScreen.drawTitledPanel(dialogLines[savedStage]);
			switch (subStep) {
				case 0:
					scene.showSprite(3, 2, Layout.centerX - 23 - 5, Layout.centerY + 69);
					scene.showSprite(0, 0, Layout.centerX - 5, Layout.centerY + 69);
					++subStep;
					break;
				case 1:
					DialogueView.drawSprites();
					scene.draw();
					if (scene.advance() || scene.skipToPageEnd()) {
						DialogueView.moveSprite(3, 4, 207);
					}

					if (DialogueView.isSpriteDone(3)) {
						this.completeStep();
					}
					break;
			}
		} else if (!this.stageDone[5]) {
			short[] layout = new short[] {
				0, 1
			};
			short[] layoutR = new short[] {
				0, 1
			};
			switch (subStep) {
				case 0:
					scene.showPortrait("farm.png");
					MessageScreen.drawTitledPanel("按 * 键去养殖场");
					scene.drawNamesLeft(layout);
					scene.resetMenu();
					scene.reloadAll();
					scene.applyCode((short) 800);
					scene.checkMenuItem(0, 60);
					scene.checkMenuItem(1, 30);
					scene.isSceneHit(0, 60);
					scene.isSceneHit(1, 40);
					++subStep;
					break;
				case 1:
					scene.showPortrait("farm.png");
					MessageScreen.drawTitledPanel("按 * 键去养殖场");
					scene.drawNamesLeft(layout);
					scene.reloadAll();
					scene.updateAll();
					scene.updateMenu();
					scene.setMenuVisible(true);
					scene.clearScene();
					// Completion is tested in both views with the same four targets: items 0 and 1
					// at 60 and 30, and scene entries 0 and 1 at 60 and 40.
					if (scene.checkMenuItem(0, 60) && scene.checkMenuItem(1, 30) && scene.isSceneHit(0, 60) && scene.isSceneHit(1, 40)) {
						subStep = 2;
					}

					if (Input.isPressed(1024)) {
						scene.clearPortrait();
						subStep = 3;
					}
					break;
				case 2:
					if (MessageScreen.showTaskComplete()) {
						this.completeStep();
					}
					break;
				case 3:
					scene.showPortrait("farm.png");
					MessageScreen.drawTitledPanel("按 # 键去农场");
					scene.updateMenu();
					scene.finishScene();
					scene.clearScene();
					scene.drawNamesRight(layoutR);
					scene.setSceneVisible(true);
					scene.advanceScene();
					if (scene.isSceneHit(0, 60) && scene.isSceneHit(1, 40) && scene.checkMenuItem(0, 60) && scene.checkMenuItem(1, 30)) {
						subStep = 2;
					}

					if (Input.isPressed(2048)) {
						scene.clearPortrait();
						subStep = 1;
					}
					break;
			}
		} else if (!this.stageDone[6]) {
			scene.showPortrait("main.png");
			MessageScreen.drawTitledPanel(dialogLines[savedStage]);
			switch (subStep) {
				case 0:
					scene.showSprite(6, 2, Layout.centerX - 46 + 10, Layout.centerY + 69);
					scene.showSprite(1, 0, Layout.centerX, Layout.centerY + 69);
					scene.showSprite(0, 0, Layout.centerX + 23 + 10, Layout.centerY + 69);
					scene.previousPage();
					++subStep;
					break;
				case 1:
					DialogueView.drawSprites();
					scene.draw();
					if (scene.advance() || scene.skipToPageEnd()) {
						DialogueView.moveSprite(6, 4, 207);
					}

					if (DialogueView.isSpriteDone(6)) {
						scene.nextPage();
						scene.startPage();
						++subStep;
					}
					break;
				case 2:
					if (!scene.isScrollFinished() && !scene.skipToPageEnd()) {
						scene.drawPage(screenGraphics);
					} else {
						this.completeStep();
						this.resetMission();
					}
					break;
			}
		}

	}

	/**
	 * Eighth mission; its last step calls resetMission directly once sprite 7 has walked off,
	 * without a separate completeStep.
	 */
	private void playMission8() {
		if (!this.stageDone[0]) {
			scene.showPortrait("main.png");
			// In this step the portrait is also drawn explicitly on each frame.
			scene.drawPortrait(screenGraphics);
			MessageScreen.drawTitledPanel(dialogLines[savedStage]);
			switch (subStep) {
				case 0:
					scene.start("Mission_8.txt");
					scene.showSprite(7, 2, Layout.centerX - 46 + 5, Layout.centerY + 69);
					scene.showSprite(0, 0, Layout.centerX + 23 + 5, Layout.centerY + 69);
					scene.showSprite(1, 0, Layout.centerX - 5, Layout.centerY + 69);
					++subStep;
					break;
				case 1:
					DialogueView.drawSprites();
					scene.draw();
					if (scene.advance() || scene.skipToPageEnd()) {
						DialogueView.moveSprite(7, 4, 207);
					}

					if (DialogueView.isSpriteDone(7)) {
						scene.nextPage();
						++subStep;
					}
					break;
				case 2:
					DialogueView.drawSprites();
					scene.draw();
					if (scene.advance() || scene.skipToPageEnd()) {
						DialogueView.moveSprite(0, 4, 207);
						DialogueView.moveSprite(1, 5, 10);
					}

					if (DialogueView.isSpriteDone(0) && DialogueView.isSpriteDone(1)) {
						scene.nextPage();
						scene.startPage();
						++subStep;
					}
					break;
				case 3:
					if (!scene.isScrollFinished() && !scene.skipToPageEnd()) {
						scene.drawPage(screenGraphics);
					} else {
						this.completeStep();
					}
					break;
			}
		} else if (!this.stageDone[1]) {
			short[] layout = new short[] {
				0, 2
			};
			short[] layoutR = new short[] {
				0
			};
			switch (subStep) {
				case 0:
					scene.showPortrait("farm.png");
					MessageScreen.drawTitledPanel("按 * 键去养殖场");
					scene.drawNamesLeft(layout);
					scene.resetMenu();
					scene.reloadAll();
					scene.applyCode((short) 800);
					scene.checkMenuItem(layout[0], 70);
					scene.checkMenuItem(layout[1], 60);
					scene.isSceneHit(0, 60);
					++subStep;
					break;
				case 1:
					scene.showPortrait("farm.png");
					MessageScreen.drawTitledPanel("按 * 键去养殖场");
					scene.drawNamesLeft(layout);
					scene.reloadAll();
					scene.updateAll();
					scene.updateMenu();
					scene.setMenuVisible(true);
					scene.clearScene();
					// Completion needs item 2 at 45, item 0 at 70 and scene entry 0 at 60; the
					// right view in case 3 tests the same three.
					if (scene.checkMenuItem(2, 45) && scene.checkMenuItem(0, 70) && scene.isSceneHit(0, 60)) {
						++subStep;
					}

					if (Input.isPressed(1024)) {
						scene.clearPortrait();
						subStep = 3;
					}
					break;
				case 2:
					if (MessageScreen.showTaskComplete()) {
						this.completeStep();
					}
					break;
				case 3:
					scene.showPortrait("farm.png");
					MessageScreen.drawTitledPanel("按 # 键去农场");
					scene.updateMenu();
					scene.finishScene();
					scene.clearScene();
					scene.drawNamesRight(layoutR);
					scene.setSceneVisible(true);
					scene.advanceScene();
					if (scene.isSceneHit(0, 60) && scene.checkMenuItem(2, 45) && scene.checkMenuItem(0, 70)) {
						subStep = 2;
					}

					if (Input.isPressed(2048)) {
						scene.clearPortrait();
						subStep = 1;
					}
					break;
			}
		} else if (!this.stageDone[2]) {
			scene.showPortrait("room.png");
			MessageScreen.drawTitledPanel(dialogLines[savedStage]);
			switch (subStep) {
				case 0:
					scene.previousPage();
					scene.showSprite(7, 2, Layout.centerX - 46 + 10, Layout.centerY + 69);
					scene.showSprite(1, 0, Layout.centerX, Layout.centerY + 69);
					++subStep;
					break;
				case 1:
					DialogueView.drawSprites();
					scene.draw();
					if (scene.advance() || scene.skipToPageEnd()) {
						DialogueView.moveSprite(7, 7, 207);
					}

					if (DialogueView.isSpriteDone(7)) {
						this.completeStep();
					}
					break;
			}
		} else if (!this.stageDone[3]) {
			scene.showPortrait("market.png");
			MessageScreen.drawTitledPanel(dialogLines[savedStage]);
			switch (subStep) {
				case 0:
					scene.showSprite(1, 2, Layout.centerX + 23, Layout.centerY);
					scene.showSprite(5, 0, Layout.centerX + 46, Layout.centerY);
					scene.startPage();
					++subStep;
					break;
				case 1:
					if (!scene.isScrollFinished() && !scene.skipToPageEnd()) {
						scene.drawPage(screenGraphics);
					} else {
						++subStep;
						scene.nextPage();
					}
					break;
				case 2:
					DialogueView.drawSprites();
					scene.draw();
					if (scene.advance() || scene.skipToPageEnd()) {
						DialogueView.moveSprite(1, 7, 207);
					}

					if (DialogueView.isSpriteDone(1)) {
						this.completeStep();
					}
					break;
			}
		} else if (!this.stageDone[4]) {
			scene.showPortrait("room.png");
			MessageScreen.drawTitledPanel(dialogLines[savedStage]);
			switch (subStep) {
				case 0:
					scene.showSprite(0, 0, Layout.centerX + 23 + 5, Layout.centerY + 69);
					scene.showSprite(1, 0, Layout.centerX - 5, Layout.centerY + 69);
					scene.showSprite(7, 2, Layout.centerX - 46 + 10, Layout.centerY + 69);
					++subStep;
					break;
				case 1:
					DialogueView.drawSprites();
					scene.draw();
					if (scene.advance() || scene.skipToPageEnd()) {
						DialogueView.moveSprite(7, 7, 207);
					}

					if (DialogueView.isSpriteDone(7)) {
						this.resetMission();
					}
					break;
			}
		}
	}

	public final void showNotify() {
		System.out.println("showNotify()");
	}

	public final void hideNotify() {
		// When the canvas is hidden during play, the next frame opens the save prompt; outside
		// play it returns to the main menu.
		System.out.println("hideNotify()");
		if (playing) {
			screenState = 5;
		} else {
			screenState = 1;
		}
	}

	/**
	 * Final mission. Its last step plays the closing scroll and returns to the main menu with
	 * playing cleared, without going through resetMission.
	 */
	private void playMission9() {
		if (!this.stageDone[0]) {
			scene.showPortrait("room.png");
			MessageScreen.drawTitledPanel(dialogLines[savedStage]);
			switch (subStep) {
				case 0:
					scene.start("Mission_9.txt");
					scene.showSprite(1, 0, Layout.centerX + 23 + 5, Layout.centerY + 69);
					scene.showSprite(0, 2, Layout.centerX - 5, Layout.centerY + 69);
					++subStep;
					break;
				case 1:
					DialogueView.drawSprites();
					scene.draw();
					if (scene.advance() || scene.skipToPageEnd()) {
						DialogueView.moveSprite(0, 7, 207);
					}

					if (DialogueView.isSpriteDone(0)) {
						this.completeStep();
					}
					break;
			}
		} else if (!this.stageDone[1]) {
			short[] layout = new short[] {
				1, 2
			};
			short[] layoutR = new short[] {
				0, 1
			};
			switch (subStep) {
				case 0:
					// releaseAll runs at setup here as well as in completeStep.
					scene.releaseAll();
					scene.showPortrait("farm.png");
					MessageScreen.drawTitledPanel("按 * 键去养殖场");
					scene.resetMenu();
					scene.reloadAll();
					scene.applyCode((short) 800);
					scene.checkMenuItem(layout[0], 30);
					scene.checkMenuItem(layout[1], 30);
					scene.isSceneHit(0, 30);
					scene.isSceneHit(1, 30);
					++subStep;
					break;
				case 1:
					scene.showPortrait("farm.png");
					MessageScreen.drawTitledPanel("按 * 键去养殖场");
					scene.drawNamesLeft(layout);
					scene.reloadAll();
					scene.updateAll();
					scene.updateMenu();
					scene.setMenuVisible(true);
					scene.clearScene();
					if (scene.checkMenuItem(1, 30) && scene.checkMenuItem(2, 30) && scene.isSceneHit(0, 30) && scene.isSceneHit(1, 30)) {
						++subStep;
					}

					if (Input.isPressed(1024)) {
						scene.clearPortrait();
						subStep = 3;
					}
					break;
				case 2:
					if (MessageScreen.showTaskComplete()) {
						this.completeStep();
					}
					break;
				case 3:
					scene.showPortrait("farm.png");
					MessageScreen.drawTitledPanel("按 # 键去农场");
					scene.updateMenu();
					scene.finishScene();
					scene.clearScene();
					scene.drawNamesRight(layoutR);
					scene.setSceneVisible(true);
					scene.advanceScene();
					if (scene.isSceneHit(0, 30) && scene.isSceneHit(1, 30) && scene.checkMenuItem(1, 30) && scene.checkMenuItem(2, 30)) {
						subStep = 2;
					}

					if (Input.isPressed(2048)) {
						scene.clearPortrait();
						subStep = 1;
					}
					break;
			}
		} else if (!this.stageDone[2]) {
			scene.showPortrait("market.png");
			MessageScreen.drawTitledPanel(dialogLines[savedStage]);
			switch (subStep) {
				case 0:
					scene.previousPage();
					scene.showSprite(0, 2, Layout.centerX + 10, Layout.centerY + 23 + 10);
					scene.showSprite(5, 0, Layout.centerX + 46, Layout.centerY + 23 + 10);
					++subStep;
					break;
				case 1:
					DialogueView.drawSprites();
					scene.draw();
					if (scene.advance() || scene.skipToPageEnd()) {
						DialogueView.moveSprite(0, 7, 207);
					}

					if (DialogueView.isSpriteDone(0)) {
						this.completeStep();
					}
					break;
			}
		} else if (!this.stageDone[3]) {
			scene.showPortrait("main.png");
			MessageScreen.drawTitledPanel(dialogLines[savedStage]);
			switch (subStep) {
				case 0:
					scene.showSprite(3, 2, Layout.centerX - 46 + 10, Layout.centerY + 69);
					scene.showSprite(0, 0, Layout.centerX, Layout.centerY + 69);
					scene.startPage();
					++subStep;
					break;
				case 1:
					if (!scene.isScrollFinished() && !scene.skipToPageEnd()) {
						scene.drawPage(screenGraphics);
					} else {
						scene.nextPage();
						++subStep;
					}
					break;
				case 2:
					DialogueView.drawSprites();
					scene.draw();
					if (scene.advance() || scene.skipToPageEnd()) {
						DialogueView.moveSprite(3, 4, 207);
					}

					if (DialogueView.isSpriteDone(3)) {
						this.completeStep();
					}
					break;
			}
		} else if (!this.stageDone[4]) {
			scene.showPortrait("market.png");
			MessageScreen.drawTitledPanel(dialogLines[savedStage]);
			switch (subStep) {
				case 0:
					scene.showSprite(0, 0, Layout.centerX + 10, Layout.centerY - 92);
					scene.showSprite(2, 2, Layout.centerX - 23, Layout.centerY - 92);
					scene.showSprite(3, 2, Layout.centerX - 46, Layout.centerY - 92);
					scene.startPage();
					++subStep;
					break;
				case 1:
					if (!scene.isScrollFinished() && !scene.skipToPageEnd()) {
						scene.drawPage(screenGraphics);
					} else {
						scene.nextPage();
						++subStep;
					}
					break;
				case 2:
					DialogueView.drawSprites();
					scene.draw();
					if (scene.advance() || scene.skipToPageEnd()) {
						// Sprites 2, 3 and 0 leave one per page. Each move starts only when its
						// page is advanced or skipped, and the next page follows only once that
						// sprite is done.
						DialogueView.moveSprite(2, 5, 23);
					}

					if (DialogueView.isSpriteDone(2)) {
						scene.nextPage();
						++subStep;
					}
					break;
				case 3:
					DialogueView.drawSprites();
					scene.draw();
					if (scene.advance() || scene.skipToPageEnd()) {
						DialogueView.moveSprite(3, 5, 23);
					}

					if (DialogueView.isSpriteDone(3)) {
						scene.nextPage();
						++subStep;
					}
					break;
				case 4:
					DialogueView.drawSprites();
					scene.draw();
					if (scene.advance() || scene.skipToPageEnd()) {
						DialogueView.moveSprite(0, 5, 23);
					}

					if (DialogueView.isSpriteDone(0)) {
						scene.nextPage();
						scene.startPage();
						++subStep;
					}
					break;
				case 5:
					if (!scene.isScrollFinished() && !scene.skipToPageEnd()) {
						scene.drawPage(screenGraphics);
					} else {
						// Finishing the game leaves stage, savedStage and stageDone as they are;
						// only a new game or a loaded save replaces them.
						playing = false;
						screenState = 1;
					}
					break;
			}
		}

	}

	/**
	 * Writes the exit label 22 pixels in from the bottom-right corner, anchored at its top centre
	 * (17 is TOP|HCENTER).
	 */
	private static void drawExitLabel() {
		screenGraphics.setColor(16777215);
		screenGraphics.setFont(Layout.font);
		screenGraphics.drawString("退出", Layout.screenWidth - 22, Layout.screenHeight - 22, 17);
	}

	/**
	 * Per-frame dispatcher driven by run's repaint. It stores the Graphics for the static helpers
	 * and runs the handler for screenState. Any exception is printed and the rest of the frame is
	 * skipped, so one failing frame does not stop the loop.
	 */
	public final void paint(Graphics g) {
		try {
			screenGraphics = g;
			switch (screenState) {
				case 0: // 启动画面
					// Post-increment: the test sees the old value, so only the very first splash
					// frame starts the loader thread. With 80 ms frames, counts 2 to 24 show the
					// first logo, 25 drops it, 26 to 50 show the second and 51 goes to the menu,
					// about four seconds in all. The >20 and >40 tests are reached only after the
					// earlier branches, so they act as 26 to 50 and 51 on.
					if (this.splashTimer++ == 0) {
						new LoaderThread(this).start();
					} else if (this.splashTimer >= 2 && this.splashTimer < 25) {
						// The frame that loads the image draws nothing; the logo appears from the
						// next frame on.
						if (logoImage == null) {
							logoImage = GameUtil.loadImage("logo");
							break;
						}

						g.setColor(16777215);
						g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
						// Anchor 3 is HCENTER|VCENTER, centring the image on the screen centre.
						g.drawImage(logoImage, Layout.centerX, Layout.centerY, 3);
					} else if (this.splashTimer == 25) {
						logoImage = null;
					} else if (this.splashTimer > 20 && this.splashTimer <= 50) {
						if (logoImage == null) {
							logoImage = GameUtil.loadImage("sp_logo");
							break;
						}

						g.setColor(16777215);
						g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
						g.drawImage(logoImage, Layout.centerX, Layout.centerY, 3);
					} else if (this.splashTimer > 40) {
						logoImage = null;
						screenState = 1;
					}
					break;
				case 1: // 主菜单
					playing = false;
					screenGraphics = g;
					// First frame after entering the menu: the view is created if needed, and
					// highlight sprite 22 is set to the current entry.
					if (!initialized) {
						if (scene == null) {
							scene = new DialogueView();
						}

						scene.showHighlightSprite(22, menuIndex, Layout.centerX, Layout.centerY, true);
						scene.clearPortrait();
						initialized = true;
					}

					scene.showPortrait(titleImageName);
					// Bit 4 moves back and bit 8 forward through the entries, wrapping: from entry
					// 0 bit 4 gives 4, and from 4 bit 8 gives 0. Sprite 22 is re-posed to the new
					// entry.
					if (Input.isPressed(4)) {
						--menuIndex;
						if (menuIndex < 0) {
							menuIndex = 4;
						}
						scene.setSprite(22, menuIndex, Layout.centerX, Layout.centerY);
					} else if (Input.isPressed(8)) {
						++menuIndex;
						if (menuIndex > 4) {
							menuIndex = 0;
						}

						scene.setSprite(22, menuIndex, Layout.centerX, Layout.centerY);
					}

					DialogueView.drawSprites();
					if (isConfirmPressed()) {
						switch (menuIndex) {
							case 0:
								DialogueView.clearSprites();
								scene.clearPortrait();
								screenState = 4;
								break;
							case 1:
								try {
									DialogueView.clearSprites();
									scene.clearPortrait();
									byte[] data;
									boolean loaded;
									// Continue: with no record the menu falls back to the new-game
									// screen; otherwise the fields are read in saveGame's order.
									if ((data = readRecord("Farm_db", 1)) == null) {
										loaded = false;
									} else {
										ByteArrayInputStream bytes = new ByteArrayInputStream(data);
										DataInputStream stream;
										screenState = (stream = new DataInputStream(bytes)).readInt();
										this.stage = stream.readShort();
										this.savedStage = stream.readShort();
										this.nextStage = stream.readShort();
										this.completedCount = stream.readShort();
										subStep = stream.readShort();
										this.dialogIndex = stream.readShort();

										for (int i = 0; i < 16; ++i) {
											this.stageDone[i] = stream.readBoolean();
										}

										if (stream.readBoolean()) {
											if (this.farm == null) {
												// The saved sprite state is read into a new Sprite
												// when none exists yet.
												this.farm = new Sprite(18, 0, 0, 0);
											}

											this.farm.load(stream);
										}

										scene.load(stream);
										stream.close();
										bytes.close();
										// The script is reloaded by savedStage; a save taken
										// during mission 3 has savedStage 2 and so reloads the
										// third script.
										scene.loadScript(missionFiles[this.savedStage]);
										// Play resumes straight into drawStage at the saved stage,
										// step and subStep.
										screenState = 3;
										loaded = true;
									}

									if (!loaded) {
										screenState = 4;
									}
								} catch (Exception ex) {
									// A short or corrupt record ends up here. The trace is
									// printed, and the fields read before the failure, screenState
									// included, keep the values read.
									ex.printStackTrace();
								}
								break;
							case 2:
								scene.start("Help.txt");
								scene.startPage();
								screenState = 15;
								break;
							case 3:
								scene.start("About.txt");
								scene.startPage();
								screenState = 16;
								break;
							case 4:
								// The confirmation box is drawn in this frame only; state 7 reads
								// keys without redrawing it.
								drawDialog(16777215, "退出游戏？", true, true, false);
								screenState = 7;
								break;
						}
					}
					break;
				case 2: // 序章
					// initialized is still true from the menu, so the first prologue frame starts
					// the script and clears the flag, and later frames draw the scroll.
					if (initialized) {
						scene.start("Prologue.txt");
						scene.startPage();
						initialized = false;
					} else {
						scene.showPortrait("main.png");
						scene.drawPage(screenGraphics);
						if (scene.isScrollFinished() || scene.skipToPageEnd()) {
							// When the scroll ends or is skipped, the screen is blanked black and
							// play starts at stage 0, the first chapter card.
							scene.markDone();
							g.setColor(0, 0, 0);
							g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
							screenState = 3;
							scene.clearPortrait();
						}
					}
					break;
				case 3:
					playing = true;
					this.drawStage(g);
					break;
				case 4: // 新游戏
					// New game: this runs on every frame while the delete-save question is open,
					// so the resets here repeat until the player answers.
					screenGraphics = g;
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
					this.clearProgress();
					this.resetGameState();
					this.savedStage = 0;
					this.stage = 0;
					this.nextStage = 1;
					this.dialogIndex = 0;

					try {
						// Opened without creation so that checking for a save does not create an
						// empty store; a missing store lands in RecordStoreNotFoundException.
						RecordStore store = RecordStore.openRecordStore("Farm_db", false);
						if (store != null) {
							// An empty store, left by Continue with no save, holds no save.
							saveExists = store.getNumRecords() > 0;
							// 关闭后才能删除存档
							store.closeRecordStore();
						} else {
							saveExists = false;
						}
					} catch (RecordStoreFullException ex) {
						// A full-store error leaves saveExists at its previous value.
						ex.printStackTrace();
					} catch (RecordStoreNotFoundException ex) {
						saveExists = false;
					} catch (RecordStoreException ex) {
						saveExists = false;
					}

					if (saveExists) {
						drawDialog(16777215, "删除上次存档？", true, true, false);
						// Confirm or bit 4096 deletes the whole store and starts the prologue; bit
						// 8192 keeps the save and returns to the menu.
						if (isConfirmPressed() || Input.isPressed(4096)) {
							saveExists = false;
							try {
								// With the store gone, the next Continue finds no record and falls
								// back to a new game.
								RecordStore.deleteRecordStore("Farm_db");
							} catch (RecordStoreNotFoundException ex) {
								ex.printStackTrace();
							} catch (RecordStoreException ex) {
								ex.printStackTrace();
							}

							screenState = 2;
						} else if (Input.isPressed(8192)) {
							screenState = 1;
							initialized = false;
							saveExists = false;
						}
					} else {
						screenState = 2;
					}
					break;
				case 5: //保存进度
					this.handleSaveResult();
					break;
				case 6:
					scene.showPortrait(titleImageName);
					// Stays until the success panel returns true, then resumes play.
					if (MessageScreen.showArchiveSuccess()) {
						screenState = 3;
					}
					break;
				case 7: // 退出确认
					// Confirm or bit 4096 disarms exit, which stops the run loop after this frame;
					// bit 8192 rearms it and returns to the menu, clearing the view's pressed
					// state.
					if (isConfirmPressed() || Input.isPressed(4096)) {
						exitArmed = false;
					}

					if (!exitArmed) {
						running = false;
					}

					if (Input.isPressed(8192)) {
						exitArmed = true;
						scene.clearPressed();
						screenState = 1;
					}
					break;
				case 15: // 帮助
					playing = false;
					screenGraphics = g;
					scene.showPortrait(titleImageName);
					scene.drawPageAlt(screenGraphics);
					drawExitLabel();
					// skipToPageEnd doubles as the leave key; Input.clear empties the input state
					// before the menu runs on the next frame.
					if (scene.skipToPageEnd()) {
						Input.clear();
						scene.clearPressed();
						screenState = 1;
					}
					break;
				case 16: // 关于
					playing = false;
					scene.showPortrait(titleImageName);
					scene.drawPageAlt(screenGraphics);
					drawExitLabel();
					if (scene.skipToPageEnd()) {
						Input.clear();
						scene.clearPressed();
						screenState = 1;
					}
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Draws a framed message box in the centred 128 by 148 layout: three nested outlines, a brown
	 * body with a darker lower band, screws at two heights and a dashed divider. The message is
	 * centred at 64,43 of the layout, while the choice labels are placed from the real screen
	 * centre without the offsets. UseOK hides the yes label even when showYes is set.
	 */
	private static void drawDialog(int colorType, String content, boolean showYes, boolean showNo, boolean UseOK) {
		int popupWidth = 130;
		int popupHeight = 100;
		int popupX = -33;
		int popupY = 25;
		int textX = 64;
		int textY = 43;
		int tearX = -31;
		int tearY = 64;
		// With width 130 and height 100, the outer frame measures 193 by 145 and starts 33 pixels
		// left of the layout's origin.
		drawRaisedBox(popupX, popupY, popupWidth + 63, popupHeight + 45, 82, 62, 53);
		drawRaisedBox(popupX + 1, popupY + 1, popupWidth + 61, popupHeight + 43, 255, 247, 231);
		drawRaisedBox(popupX + 2, popupY + 2, popupWidth + 59, popupHeight + 41, 82, 62, 53);
		fillBox(popupX + 3, popupY + 2, popupWidth + 58, popupHeight + 42, 114, 93, 83);
		fillBox(popupX + 3, popupY + 54, popupWidth + 58, 90, 82, 60, 49);
		drawScrews(popupX, popupY - 13, popupWidth - 30, popupHeight - 35);
		drawScrews(popupX, popupY + popupHeight - 33, popupWidth - 30, popupHeight - 35);

		// 47 dashes, each three pixels long and four apart, span 188 pixels from layout x -31 on
		// row 64.
		for (int tear = 0; tear < 47; ++tear) {
			screenGraphics.setColor(82, 62, 53);
			screenGraphics.drawLine(tearX + (tear << 2) + offsetX, tearY + offsetY, tearX + (tear << 2) + offsetX + 2, tearY + offsetY);
		}

		screenGraphics.setFont(Layout.font);
		screenGraphics.setColor(16777215);
		screenGraphics.setFont(Layout.font);
		screenGraphics.drawString(content, textX + offsetX, textY + offsetY, 17);
		screenGraphics.setFont(Layout.font);
		if (showYes && !UseOK) {
			// Labels sit a quarter of the screen width on either side of centre, two font heights
			// below it; with centerX 120 that is x 60 and 180.
			screenGraphics.drawString("是", Layout.centerX - Layout.centerX / 2, Layout.centerY + 2 * Layout.fontHeight, 17);
		}

		if (showNo) {
			screenGraphics.drawString("否", Layout.centerX + Layout.centerX / 2, Layout.centerY + 2 * Layout.fontHeight, 17);
		}

		if (UseOK) {
			screenGraphics.drawString("确定", Layout.centerX, Layout.centerY + 69, 17);
		}

	}

	public final void pointerPressed(int x, int y) {
	}

	/**
	 * Any touch release clears the input state; presses themselves do nothing.
	 */
	public final void pointerReleased(int x, int y) {
		Input.clear();
	}

	/**
	 * This helper and the ones below add offsetX and offsetY, so callers give coordinates in the
	 * centred dialog layout.
	 */
	private static void drawOutline(int x, int y, int width, int height, int r, int g, int b) {
		screenGraphics.setColor(r, g, b);
		screenGraphics.drawRect(x + offsetX, y + offsetY, width, height);
	}

	private static void fillBox(int x, int y, int width, int height, int r, int g, int b) {
		screenGraphics.setColor(r, g, b);
		screenGraphics.fillRect(x + offsetX, y + offsetY, width, height);
	}

	/**
	 * Two outlines, the second one pixel right and one up, two pixels narrower and two taller, so
	 * each frame edge is drawn doubled.
	 */
	private static void drawRaisedBox(int x, int y, int width, int height, int r, int g, int b) {
		drawOutline(x, y, width, height, r, g, b);
		drawOutline(x + 1, y - 1, width - 2, height + 2, r, g, b);
	}

	/**
	 * Only y is used: two 3-pixel dark squares at layout x -28 and 153, 39 pixels below y, each
	 * topped with a 2-pixel light square at the same corner. drawDialog's calls put them at layout
	 * rows 51 and 131.
	 */
	private static void drawScrews(int x, int y, int width, int height) {
		fillBox(-28, y + 7 + 32, 3, 3, 82, 62, 53);
		fillBox(153, y + 7 + 32, 3, 3, 82, 62, 53);
		fillBox(-28, y + 7 + 32, 2, 2, 175, 157, 145);
		fillBox(153, y + 7 + 32, 2, 2, 175, 157, 145);
	}

	/**
	 * Key codes are folded with Math.abs, so a negative device code maps to the same bit as its
	 * positive value. Pressing sets that bit in Input.keyState, which lets several keys be held at
	 * once.
	 */
	protected final void keyPressed(int key) {
		int keyCode = Math.abs(key);
		int keyBit = Input.toKeyBit(keyCode);
		Input.keyState |= keyBit;
	}

	/**
	 * Clears only this key's bit, leaving other held keys set.
	 */
	protected final void keyReleased(int key) {
		int keyCode = Math.abs(key);
		int keyBit = Input.toKeyBit(keyCode);
		Input.keyState &= ~keyBit;
	}

	/** 确定键是否被按下 */
	public static boolean isConfirmPressed() {
		// Either of two bits counts as confirm.
		return Input.isPressed(16384) || Input.isPressed(128);
	}

	public static boolean isCancelPressed() {
		return Input.isPressed(8192);
	}

	public static boolean isLeftPressed() {
		return Input.isPressed(4);
	}

	public static boolean isRightPressed() {
		return Input.isPressed(8);
	}

	public static boolean isUpPressed() {
		return Input.isPressed(1);
	}

	public static boolean isDownPressed() {
		return Input.isPressed(2);
	}

	public static boolean isSoftLeftPressed() {
		return Input.isPressed(64);
	}

	public static boolean isSoftRightPressed() {
		return Input.isPressed(32);
	}

	/**
	 * Fills tiles with all 24 animations from the resource set named ab. It passes the previous
	 * frame array in and keeps the returned one both here and in Animation.frames.
	 */
	public static void initTiles() {
		tiles = new Animation[24];
		tileIndices = new int[24];

		for (int k = 0; k < 24; ++k) {
			tileIndices[k] = k;
		}

		Frame[] loaded = Animation.loadAnimations("ab", tileIndices, tiles, tileTypes);
		tileTypes = loaded;
		Animation.frames = loaded;

	}

	/**
	 * Stores data as record 1 of the named store, creating the store if needed. A fresh store gets
	 * a one-byte record first, so that record ID 1 exists for setRecord to overwrite. Any failure
	 * is printed, the store is closed and false is reported.
	 */
	private static boolean writeRecord(String recordName, int paraTmpType, byte[] data) {
		RecordStore store = null;
		try {
			if ((store = RecordStore.openRecordStore(recordName, true)) == null) {
				return false;
			}

			while (store.getNumRecords() <= 0) {
				store.addRecord(new byte[]{0}, 0, 1);
			}

			// A null data array fails here and is reported as false through the catch.
			store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception closeEx) {
				closeEx.printStackTrace();
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns record 1, or null for an empty store or any exception, so Continue treats every
	 * failure as no save.
	 */
	private static byte[] readRecord(String recordName, int paraTmpType) {
		try {
			RecordStore store;
			// Opening with createIfNecessary true means a missing store is created empty, closed
			// again, and null is returned.
			if ((store = RecordStore.openRecordStore(recordName, true)) == null) {
				return null;
			}
			if (store.getNumRecords() <= 0) {
				store.closeRecordStore();
				return null;
			}

			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Lazily builds the single canvas; because the constructor starts the frame thread, the first
	 * call also starts the game loop.
	 */
	public static Screen getInstance() {
		if (instance == null) {
			instance = new Screen();
		}

		return instance;
	}

	/**
	 * Lets other code end the loop: the current frame finishes, then run destroys the MIDlet.
	 */
	protected static void stopRunning() {
		running = false;
	}

	/**
	 * Replaces the shared view used by every state and returns the same view.
	 */
	static DialogueView setScene(DialogueView view) {
		scene = view;
		return view;
	}

	static {
		short[][] layoutS = new short[][] {
			{
				15, 259, 40, 49
			}, {
				56, 259, 130, 49
			}, {
				187, 259, 40, 49
			}
		};
		short[][] layout2 = new short[][] {
			{
				3, 270, 204, 49
			}, {
				207, 270, 30, 48
			}
		};
		short[] layout3 = new short[] {
			76, 218, 89, 39
		};
		short[][] layout4 = new short[][] {
			{
				132, 194, 56, 28
			}, {
				52, 194, 56, 28
			}
		};
		short[] layout5 = new short[] {
			184, 32, 55, 44
		};
		short[] layout6 = new short[] {
			4, 245, 25, 24
		};
		short[][] layout7 = new short[][] {
			{
				1, 32, 47, 35
			}, {
				184, 32, 50, 35
			}
		};
		// tiles stays null until initTiles runs.
		tiles = null;
		tileTypes = null;
		// The offsets centre the 128 by 148 dialog layout: a 240 by 320 screen gives (240-128)>>1
		// = 56 and (320-148)>>1 = 86.
		offsetX = (Layout.screenWidth - 128) >> 1;
		offsetY = (Layout.screenHeight - 148) >> 1;
	}
}
