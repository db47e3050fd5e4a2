/*
 * Drives the game end to end through the emulator: start() boots a headless MicroEmulator with
 * GameMIDlet before each test and takes its canvas, and stop() leaves that canvas unpaused and
 * without a game thread afterwards. Tests act only through key events sent to the emulator's
 * display, and check results by reading the canvas's own fields, such as state, level, hero and
 * crates. The helpers build on each other: key() taps one key, moves() turns a U/R/D/L string into
 * steps and waits for each to finish, and play() goes from the main menu to a chosen level. Every
 * wait goes through waitFor, which fails the test after 15 seconds.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Starts GameMIDlet as the phone does (MicroEmulator without a window), sends keys as the phone
// does, and lets the game's own loop paint. Waits of the game's clock are cut short by moving
// canvas.timer back, and frames are shortened, so that the suite runs in a few minutes.
public class GameTest
{

	// one solution per level, U/D/L/R a step each
	static final String[] SOLUTIONS = { "RRRRRR", "UULLLLLLUU", "RRRRUUUUU", "DDDDDLLLLLLLLL",
			"UULLLLLLLDLUUUUU", "RRRRRRRRRR", "URRURRRRRRDDDDRDLLDLUUU", "DRRRRUUUURRDDDLDRRRRRUR",
			"ULLLLLDLUUUUL", "URRRDLDRRRDRULURRRRR", "DDDDDLLLLLUUUUULLL", "RRRDDRRRRRRRDD",
			"RRRRRDDDLDRRRRRR", "RRRDDDDLDRRRRRRRR", "ULLLLLLLLDLDRRRRURDDDDDLLL",
			"URRRRRRRRRDLLLDLUUUUU", "DDRRRRRRURDLDRRRRR", "RRRRDDRRRRRRDLDLUUUULL",
			"URUULDDRDLLLLLLLLDLUUUUUL", "RRRRRRURDDDDDDRRR" };

	/**
	 * The live game screen that the helpers read and change; reassigned when a test restarts the
	 * MIDlet.
	 */
	GameCanvas canvas;

	@Before
	public void start() throws Exception
	{
		// The system class loader lets the cast to GameCanvas in current() match the class the
		// emulator loaded, and the memory option keeps record stores off disk.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "GameMIDlet" });
		canvas = current();
	}

	@After
	public void stop()
	{
		// Leaves the canvas unpaused and without a game thread before the next test boots a new
		// emulator.
		canvas.paused = false;
		canvas.gameThread = null;
	}

	GameCanvas current() throws Exception
	{
		// Polls up to 500 times at 10 ms, about 5 seconds; if no GameCanvas appears, the cast
		// below or the next line fails.
		for (int i = 0; i < 500 && !(display().getCurrent() instanceof GameCanvas); i++)
		{
			Thread.sleep(10);
		}
		GameCanvas game = (GameCanvas) display().getCurrent();
		// Set on every fetch, since a restarted MIDlet brings a new canvas that starts with its
		// own delay.
		game.frameDelay = 10;
		return game;
	}

	DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	void waitFor(String what, java.util.function.BooleanSupplier done) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean())
		{
			// The deadline is checked before each poll, so a condition that never holds fails with
			// the waited-for name.
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			// Each 5 ms poll moves the game's clock back 100 ms, so its timed phases run about
			// twenty times faster than real time.
			canvas.timer -= 100;
			Thread.sleep(5);
		}
		// Lets the loop finish the frame in which the condition became true before the caller
		// presses more keys.
		Thread.sleep(50);
	}

	void key(int code) throws Exception
	{
		display().keyPressed(code);
		// Both pauses give the game loop time to see the press and the release as separate events.
		Thread.sleep(60);
		display().keyReleased(code);
		Thread.sleep(60);
	}

	void toMenu() throws Exception
	{
		waitFor("menu", () -> canvas.state == GameCanvas.STATE_MENU);
	}

	void moves(String steps) throws Exception
	{
		for (int i = 0; i < steps.length(); i++)
		{
			// The letter's place in "URDL" picks the key: 'D' is at index 2, giving KEY_DOWN; a
			// letter outside URDL gives -1 and an ArrayIndexOutOfBoundsException.
			int code = new int[] { GameCanvas.KEY_UP, GameCanvas.KEY_RIGHT, GameCanvas.KEY_DOWN, GameCanvas.KEY_LEFT }["URDL"
					.indexOf(steps.charAt(i))];
			display().keyPressed(code);
			long end = System.currentTimeMillis() + 150;
			// Holds the key until the hero's phase leaves 0, meaning a step has begun, or until
			// 150 ms pass when the step is blocked.
			while (canvas.hero.phase == 0 && System.currentTimeMillis() < end)
			{
				Thread.sleep(1);
			}
			display().keyReleased(code);
			// The next step is sent only once the hero is idle and no clearing or turning-to-stone
			// animation is running.
			waitFor("step", () -> canvas.hero.phase == 0 && canvas.state != GameCanvas.STATE_CLEAR
					&& canvas.state != GameCanvas.STATE_TO_STONE);
		}
	}

	// from the menu, through level select, to a level ready to play; the level is unlocked first
	void play(int level) throws Exception
	{
		toMenu();
		// Level select offers only unlocked levels, so the loop below could otherwise keep
		// pressing Down without ever reaching the level.
		canvas.maxLevel = Math.max(canvas.maxLevel, level);
		// Item 1 of the main menu is level select.
		key(GameCanvas.KEY_DOWN);
		key(GameCanvas.KEY_FIRE);
		while (canvas.level != level)
		{
			key(GameCanvas.KEY_DOWN);
		}
		key(GameCanvas.KEY_FIRE);
		waitFor("level ready", () -> canvas.state == GameCanvas.STATE_MAP && canvas.levelReady);
	}

	// the type of the block at a cell, 0 for none
	int crate(int col, int row)
	{
		// Blocks with type 0 are treated as gone, so a cleared block still holding its cell is
		// reported as none.
		for (int i = 0; i < canvas.crates.length; i++)
		{
			if (canvas.crates[i].col == col && canvas.crates[i].row == row && canvas.crates[i].type != 0)
			{
				return canvas.crates[i].type;
			}
		}
		return 0;
	}

	@Test
	public void startShowsThreeLogosThenTheMenu() throws Exception
	{
		long start = System.currentTimeMillis();
		assertEquals(GameCanvas.STATE_SPLASH, canvas.state);
		assertNotNull(canvas.logoImages[0]);
		// Polls without waitFor so the game's clock is not shifted and the splash runs at real
		// speed; 5.5 to 8 seconds brackets it.
		while (canvas.state == GameCanvas.STATE_SPLASH)
		{
			Thread.sleep(10);
		}
		long took = System.currentTimeMillis() - start;
		Thread.sleep(50);
		assertTrue("splash took " + took, took > 5500 && took < 8000);
		assertEquals(GameCanvas.STATE_MENU, canvas.state);
		assertNotNull(canvas.menuImage);
		assertEquals(1, canvas.maxLevel);
	}

	@Test
	public void mainMenuMovesAndWraps() throws Exception
	{
		toMenu();
		// Up from item 0 wraps to item 5, so the main menu has six items; NUM8 and NUM2 work as
		// Down and Up.
		key(GameCanvas.KEY_UP);
		assertEquals(5, canvas.menuIndex);
		key(GameCanvas.KEY_NUM8);
		assertEquals(0, canvas.menuIndex);
		key(GameCanvas.KEY_DOWN);
		key(GameCanvas.KEY_NUM2);
		key(GameCanvas.KEY_DOWN);
		// The left soft key selects like Fire, here on item 1.
		key(GameCanvas.KEY_SOFT_LEFT);
		assertEquals(GameCanvas.STATE_LEVEL_SELECT, canvas.state);
	}

	@Test
	public void newGamePlaysBothIntrosThenLevelOne() throws Exception
	{
		toMenu();
		key(GameCanvas.KEY_FIRE);
		assertEquals(GameCanvas.STATE_INTRO_GUT, canvas.state);
		// NUM5 skips the first intro.
		key(GameCanvas.KEY_NUM5);
		assertEquals(GameCanvas.STATE_INTRO_HERO, canvas.state);
		assertNotNull(canvas.logoTextImage);
		waitFor("level 1", () -> canvas.state == GameCanvas.STATE_MAP && canvas.levelReady);
		assertEquals(1, canvas.level);
		assertEquals(7, canvas.hero.col);
	}

	@Test
	public void playWalksAndPushesUpToTheEdge() throws Exception
	{
		play(1);
		moves("RD");
		assertEquals(8, canvas.hero.col);
		assertEquals(4, canvas.hero.row);
		// Three Downs move the hero only two rows, from 4 to 6: the block stops at row 7 and the
		// third push fails.
		moves("DDD");
		assertEquals(6, canvas.hero.row);
		assertNotEquals(0, crate(8, 7));
		assertEquals(0, crate(8, 5));
	}

	@Test
	public void pushesStopAtStonesBlocksAndThePrincess() throws Exception
	{
		play(8);
		moves("RRR");
		assertEquals(3, canvas.hero.col);
		moves("DR");
		assertEquals(3, canvas.hero.col);
		assertNotEquals(0, crate(4, 4));
		// In the game menu, Up twice from item 0 wraps to item 3, which leads back to the main
		// menu, so play(18) can start from there.
		key(GameCanvas.KEY_SOFT_LEFT);
		key(GameCanvas.KEY_UP);
		key(GameCanvas.KEY_UP);
		key(GameCanvas.KEY_FIRE);
		play(18);
		moves("RRRRR");
		assertEquals(5, canvas.hero.col);
		assertNotEquals(0, crate(6, 3));
	}

	@Test
	public void blocksClearInPairsAndTurnToStone() throws Exception
	{
		play(1);
		// Three Rights clear the blocks at (10,3), (11,3) and (11,2).
		moves("RRR");
		assertEquals(0, crate(10, 3));
		assertEquals(0, crate(11, 3));
		assertEquals(0, crate(11, 2));
		// NUM3 restarts the level, putting the hero back at (7,3).
		key(GameCanvas.KEY_NUM3);
		// From (7,3) the steps D, D, R reach (8,5) and push a block to (9,5), where it becomes
		// type 4; the next R cannot move it, so the hero stays at column 8.
		moves("DDR");
		assertEquals(4, crate(9, 5));
		moves("R");
		assertEquals(8, canvas.hero.col);
	}

	@Test
	public void passingEachLevelSavesTheHighestAndANewStartReadsIt() throws Exception
	{
		toMenu();
		// Fire starts a new game from item 0; each level is then awaited, not chosen.
		key(GameCanvas.KEY_FIRE);
		key(GameCanvas.KEY_FIRE);
		for (int i = 0; i < SOLUTIONS.length; i++)
		{
			final int level = i + 1;
			waitFor("level " + level, () -> canvas.level == level && canvas.state == GameCanvas.STATE_MAP
					&& canvas.levelReady);
			moves(SOLUTIONS[i]);
			waitFor("pass " + level, () -> canvas.state == GameCanvas.STATE_PASS
					&& canvas.maxLevel == Math.min(level + 1, 20));
		}
		// Record 1 of the "sd" store holds the highest level as a four-byte big-endian int, which
		// readInt reads back.
		RecordStore rs = RecordStore.openRecordStore("sd", false);
		assertEquals(20, new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt());
		rs.closeRecordStore();
		toMenu();
		// Up from item 0 selects Exit; initMIDlet then starts a new GameMIDlet on the same
		// in-memory store, so the new canvas must read the saved 20.
		key(GameCanvas.KEY_UP);
		key(GameCanvas.KEY_FIRE);
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		canvas = current();
		assertEquals(20, canvas.maxLevel);
	}

	@Test
	public void passingLevelTwentyShowsTheEndingThenTheMenu() throws Exception
	{
		play(20);
		moves(SOLUTIONS[19]);
		waitFor("ending", () -> canvas.state == GameCanvas.STATE_PASS);
		// The ending stays in STATE_PASS for at least half a second of real time, then returns to
		// the menu with the level reset to 1.
		Thread.sleep(500);
		assertEquals(GameCanvas.STATE_PASS, canvas.state);
		assertEquals(20, canvas.level);
		waitFor("menu", () -> canvas.state == GameCanvas.STATE_MENU);
		assertEquals(1, canvas.level);
	}

	@Test
	public void undoTakesBackFiveStepsAndRestartResets() throws Exception
	{
		play(1);
		moves("RDD");
		// After R, D, D the hero is at (8,5) and the block at (8,6); one undo puts both back a
		// row.
		key(GameCanvas.KEY_NUM1);
		assertEquals(4, canvas.hero.row);
		assertNotEquals(0, crate(8, 5));
		assertEquals(0, crate(8, 6));
		key(GameCanvas.KEY_NUM3);
		assertEquals(7, canvas.hero.col);
		assertEquals(3, canvas.hero.row);
		// Seven Lefts take the hero from column 7 to 0; six undo presses return it only to column
		// 5, since no more than five steps are kept.
		moves("LLLLLLL");
		for (int i = 0; i < 6; i++)
		{
			key(GameCanvas.KEY_NUM1);
		}
		assertEquals(5, canvas.hero.col);
	}

	@Test
	public void poundPansTheViewAndReturns() throws Exception
	{
		play(1);
		int start = canvas.offsetX;
		key(Canvas.KEY_POUND);
		assertEquals(GameCanvas.STATE_PAN, canvas.state);
		// Holding Left for 300 ms pans the view, raising offsetX.
		display().keyPressed(GameCanvas.KEY_LEFT);
		Thread.sleep(300);
		display().keyReleased(GameCanvas.KEY_LEFT);
		assertTrue(canvas.offsetX > start);
		key(Canvas.KEY_POUND);
		// Returning is awaited because the view moves back over several frames before the state is
		// STATE_MAP again.
		waitFor("play", () -> canvas.state == GameCanvas.STATE_MAP);
		assertEquals(start, canvas.offsetX);
	}

	@Test
	public void inGameMenuResumesOpensSoundAndExits() throws Exception
	{
		play(1);
		key(GameCanvas.KEY_SOFT_LEFT);
		assertEquals(GameCanvas.STATE_GAME_MENU, canvas.state);
		// Up then Down returns to item 0, which resumes play.
		key(GameCanvas.KEY_UP);
		key(GameCanvas.KEY_DOWN);
		key(GameCanvas.KEY_FIRE);
		assertEquals(GameCanvas.STATE_MAP, canvas.state);
		key(GameCanvas.KEY_SOFT_LEFT);
		// Item 1 opens sound settings; the right soft key goes back to the game menu still on item
		// 1, and two Downs from there reach item 3, the main menu.
		key(GameCanvas.KEY_DOWN);
		key(GameCanvas.KEY_FIRE);
		assertEquals(GameCanvas.STATE_SOUND, canvas.state);
		key(GameCanvas.KEY_SOFT_RIGHT);
		assertEquals(GameCanvas.STATE_GAME_MENU, canvas.state);
		key(GameCanvas.KEY_DOWN);
		key(GameCanvas.KEY_DOWN);
		key(GameCanvas.KEY_FIRE);
		assertEquals(GameCanvas.STATE_MENU, canvas.state);
		play(1);
		key(GameCanvas.KEY_SOFT_LEFT);
		// Up from item 0 wraps to the last game-menu item, which ends the MIDlet.
		key(GameCanvas.KEY_UP);
		key(GameCanvas.KEY_FIRE);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
	}

	@Test
	public void levelSelectWrapsAmongUnlockedLevels() throws Exception
	{
		toMenu();
		canvas.maxLevel = 3;
		key(GameCanvas.KEY_DOWN);
		key(GameCanvas.KEY_FIRE);
		// With three levels unlocked, Up from level 1 wraps to 3, and NUM8 wraps from 3 back to 1.
		key(GameCanvas.KEY_UP);
		assertEquals(3, canvas.level);
		key(GameCanvas.KEY_NUM8);
		assertEquals(1, canvas.level);
		key(GameCanvas.KEY_DOWN);
		key(GameCanvas.KEY_SOFT_RIGHT);
		assertEquals(GameCanvas.STATE_MENU, canvas.state);
		// Fire reopens level select from item 1, still on level 2, and the left soft key starts
		// that level.
		key(GameCanvas.KEY_FIRE);
		key(GameCanvas.KEY_SOFT_LEFT);
		waitFor("level 2", () -> canvas.state == GameCanvas.STATE_MAP && canvas.levelReady);
		assertEquals(2, canvas.level);
		assertEquals(6, canvas.hero.row);
	}

	@Test
	public void soundToggleConfirmsOrCancels() throws Exception
	{
		toMenu();
		// Item 2 of the main menu is sound; changing the choice and pressing the right soft key
		// cancels, while the left soft key confirms.
		key(GameCanvas.KEY_DOWN);
		key(GameCanvas.KEY_DOWN);
		key(GameCanvas.KEY_FIRE);
		assertEquals(GameCanvas.STATE_SOUND, canvas.state);
		key(GameCanvas.KEY_DOWN);
		key(GameCanvas.KEY_SOFT_RIGHT);
		assertEquals(GameCanvas.STATE_MENU, canvas.state);
		assertTrue(canvas.soundOn);
		key(GameCanvas.KEY_FIRE);
		key(GameCanvas.KEY_UP);
		key(GameCanvas.KEY_SOFT_LEFT);
		assertEquals(GameCanvas.STATE_MENU, canvas.state);
		assertFalse(canvas.soundOn);
	}

	@Test
	public void helpTopicsOpenAndScrollWithinBounds() throws Exception
	{
		toMenu();
		key(GameCanvas.KEY_UP);
		key(GameCanvas.KEY_UP);
		key(GameCanvas.KEY_UP);
		key(GameCanvas.KEY_FIRE);
		assertEquals(GameCanvas.STATE_HELP_MENU, canvas.state);
		// A single Up leaves helpIndex at 2.
		key(GameCanvas.KEY_UP);
		assertEquals(2, canvas.helpIndex);
		key(GameCanvas.KEY_FIRE);
		assertEquals(GameCanvas.STATE_HELP_PAGE, canvas.state);
		// Scrolling of topic 2 stops at -40 going down and at 50 going up; holding the key 200 ms
		// past each bound checks that it stays there.
		display().keyPressed(GameCanvas.KEY_DOWN);
		waitFor("bottom", () -> canvas.helpScroll[2] == -40);
		Thread.sleep(200);
		display().keyReleased(GameCanvas.KEY_DOWN);
		assertEquals(-40, canvas.helpScroll[2]);
		display().keyPressed(GameCanvas.KEY_UP);
		waitFor("top", () -> canvas.helpScroll[2] == 50);
		Thread.sleep(200);
		display().keyReleased(GameCanvas.KEY_UP);
		assertEquals(50, canvas.helpScroll[2]);
		// The first right soft key goes back to the help list, the second to the main menu.
		key(GameCanvas.KEY_SOFT_RIGHT);
		key(GameCanvas.KEY_SOFT_RIGHT);
		assertEquals(GameCanvas.STATE_MENU, canvas.state);
	}

	@Test
	public void aboutShowsTheCreditsAndGoesBack() throws Exception
	{
		toMenu();
		// Up twice from item 0 reaches item 4, the about screen.
		key(GameCanvas.KEY_UP);
		key(GameCanvas.KEY_UP);
		key(GameCanvas.KEY_FIRE);
		assertEquals(GameCanvas.STATE_ABOUT, canvas.state);
		key(GameCanvas.KEY_SOFT_RIGHT);
		assertEquals(GameCanvas.STATE_MENU, canvas.state);
	}

	@Test
	public void exitEndsTheMIDlet() throws Exception
	{
		toMenu();
		key(GameCanvas.KEY_UP);
		key(GameCanvas.KEY_FIRE);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
	}

	@Test
	public void musicPlaysAtPushesUnlessSoundIsOff() throws Exception
	{
		play(1);
		// The player is awaited in REALIZED before any push, so the push must start that same
		// player.
		waitFor("ready sound", () -> canvas.player.getState() == Player.REALIZED);
		Player ready = canvas.player;
		moves("RDD");
		assertSame(ready, canvas.player);
		assertEquals(Player.STARTED, canvas.player.getState());
		key(GameCanvas.KEY_SOFT_LEFT);
		// Opens sound from the game menu, moves to the other choice and confirms it, then goes
		// back to the main menu through item 3.
		key(GameCanvas.KEY_DOWN);
		key(GameCanvas.KEY_FIRE);
		key(GameCanvas.KEY_DOWN);
		key(GameCanvas.KEY_FIRE);
		key(GameCanvas.KEY_DOWN);
		key(GameCanvas.KEY_DOWN);
		key(GameCanvas.KEY_FIRE);
		play(1);
		moves("RDD");
		// With sound off, the new level makes a new player and closes the old one, and the push
		// does not start it.
		assertNotSame(ready, canvas.player);
		assertEquals(Player.CLOSED, ready.getState());
		assertNotEquals(Player.STARTED, canvas.player.getState());
	}

	@Test
	public void hidingPausesTheLoopAndStopsTheMusic() throws Exception
	{
		play(1);
		moves("RDD");
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// Showing another screen hides the canvas, which pauses the loop and stops the music.
		display.setCurrent(new Form("call"));
		waitFor("hidden", () -> canvas.paused);
		assertNotEquals(Player.STARTED, canvas.player.getState());
		display.setCurrent(canvas);
		waitFor("shown", () -> !canvas.paused);
		// After R, D, D the hero is at column 8, so reaching column 7 shows that keys work again
		// after the canvas returns.
		moves("L");
		assertEquals(7, canvas.hero.col);
	}
}
