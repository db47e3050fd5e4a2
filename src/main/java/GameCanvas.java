/*
 * Runs a grid block-pushing puzzle game on a MIDP phone, with every screen drawn by this one
 * canvas. The game thread calls repaint about every frameDelay milliseconds, and paint dispatches
 * on the state field to a drawing method. Many drawing methods also advance animation counters,
 * finish moves and change state, so most game logic runs inside paint. keyPressed sets state,
 * direction and keyHeld; drawGame calls updateHeroMove, drawHero and drawCrates step the
 * animations and record undo history, resolveCrate applies the matching rules, and checkCaught
 * ends the level. loadMap and initLevel build a level from a digit file, loadImages fetches the
 * images the current state needs, and the highest unlocked level is kept in the record store "sd".
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Is its own Runnable: the constructor starts gameThread, whose run loop drives repaint, and so
 * every animation, at a steady frame rate.
 */
public class GameCanvas extends FullCanvas implements Runnable
{

	MIDlet midlet;

	static int baseSpeed = 100;

	/**
	 * Negative codes are the values this canvas receives for the arrow, fire and soft keys; the
	 * KEY_NUM values are the character codes '1' to '9', which match MIDP's number-key codes.
	 */
	static final byte KEY_UP = -1;
	static final byte KEY_DOWN = -2;
	static final byte KEY_LEFT = -3;
	static final byte KEY_RIGHT = -4;
	static final byte KEY_FIRE = -5;
	static final byte KEY_SOFT_RIGHT = -7;
	static final byte KEY_SOFT_LEFT = -6;

	static final byte KEY_NUM1 = 49;
	static final byte KEY_NUM2 = 50;
	static final byte KEY_NUM3 = 51;
	static final byte KEY_NUM4 = 52;
	static final byte KEY_NUM5 = 53;
	static final byte KEY_NUM6 = 54;
	static final byte KEY_NUM7 = 55;
	static final byte KEY_NUM8 = 56;
	static final byte KEY_NUM9 = 57;


	/**
	 * Written by hideNotify and read back by showNotify, in both cases only when the game board is
	 * showing.
	 */
	int savedState;

	/**
	 * Selects what paint draws, which soft-key labels appear, how keyPressed reads a key and which
	 * images loadImages fetches.
	 */
	int state = STATE_SPLASH;
	static final int STATE_SPLASH = 100;
	static final int STATE_MENU = 101;
	static final int STATE_MAP = 102;
	static final int STATE_LEVEL_SELECT = 103;
	static final int STATE_HELP_MENU = 104;
	static final int STATE_ABOUT = 105;
	static final int STATE_HELP_PAGE = 106;
	static final int STATE_GAME_MENU = 107;
	static final int STATE_PASS = 109;
	static final int STATE_TO_STONE = 110;
	static final int STATE_CLEAR = 111;
	static final int STATE_INTRO_GUT = 112;
	static final int STATE_INTRO_HERO = 113;
	static final int STATE_PAN = 114;
	static final int STATE_SOUND = 115;

	/**
	 * Set by a direction key on the board and cleared by any key release; while it is true,
	 * drawGame calls updateHeroMove every frame, so holding a key keeps the hero stepping.
	 */
	boolean keyHeld;
	/**
	 * During the level-start pan, 1 scrolls left and anything else scrolls back; in STATE_PAN, 1
	 * and 2 scroll, 3 returns to targetX and 0 stands still.
	 */
	byte panDir = 1;
	/**
	 * Set by undo or restart and cleared by drawHud after it draws the pressed button frame for
	 * one frame.
	 */
	int pressedKey;
	int screenWidth = 240, screenHeight = 320;
	int splashFrame;

	byte menuIndex;
	byte gameMenuIndex;
	byte helpIndex;
	/**
	 * Millisecond timestamp shared by the splash, the 2000 ms level-start pauses and the 5000 ms
	 * final scene; each user resets it before timing.
	 */
	long timer;

	int level = 1;
	int maxLevel = 1;
	byte heroFrame;
	byte pushFrame;
	byte begumFrame;
	/**
	 * Slot 0 holds the pushed crate and slots 1 to 3 its matched neighbours; -1 marks an empty
	 * slot until drawExplosions resets them all.
	 */
	int[] clearedIndices = { -1, -1, -1, -1 };
	int clearedCount;
	boolean returnToMenu;
	Thread gameThread;
	Font font = Font.getDefaultFont();
	int fontHeight = font.getHeight();

	/**
	 * Current slot in heroHistory and crateHistory, kept between 0 and 5; drawHud also shows it as
	 * a single digit.
	 */
	int stepIndex = 0;

	/**
	 * 8 rows by 14 columns of digit codes, filled by loadMap and read by initLevel.
	 */
	int[][] map = new int[8][14];

	Image[] logoImages = new Image[3];
	Image floorImage;
	Image[] crateImages = new Image[7];
	Image heroStandImage;
	Image[] heroRunImages = new Image[4];
	Image[] heroPushImages = new Image[4];
	Image[] explodeImages = new Image[3];
	Image[] stoneImages = new Image[3];
	Image[] passImages = new Image[4];
	Image[] helpImages = new Image[6];
	Image softkeyImage;
	Image soundImage;
	Image selectImage;
	Image arrowImage;
	Image begumImage;
	Image gameBgImage;
	Image menuImage;
	Image menuBgImage;
	Image backImage;
	Image kingImage;
	Image numberImage;
	Image frameImage;
	byte scrollDir;
	/**
	 * One vertical offset per help page; it starts at 50 and drawHelpPage clamps it to a per-page
	 * range.
	 */
	int[] helpScroll = new int[] { 50, 50, 50 };

	/**
	 * offsetX is the horizontal scroll added to every board x coordinate; targetX is where
	 * STATE_PAN returns to; offsetY is the board's fixed top.
	 */
	int offsetX = 52, targetX, offsetY = 74;

	int bgScroll, cloudX = 176;
	int passSlide;
	boolean passDone;

	int crateCount;
	/**
	 * crates is the live layout, startCrates the layout restored by restart, and crateHistory
	 * holds six snapshots that line up with heroHistory for undo.
	 */
	Crate[] crates, startCrates;
	Crate[][] crateHistory;

	boolean matchFound;
	boolean levelReady = false;
	/**
	 * Counts STATE_PAN frames so the view frame blinks on every tenth one.
	 */
	int frameCounter;

	Goal goal = new Goal();

	HeroState hero = new HeroState(), heroStart = new HeroState();
	HeroState[] heroHistory = new HeroState[6];

	boolean moved;
	Random random = new Random();

	/**
	 * The offsetX the view settles on for each of the 14 hero columns; for example, a hero in
	 * column 5 gives offsetX 27. Used at level start, undo and restart.
	 */
	int[] xPositions = { 52, 52, 52, 52, 42, 27, 12, -3, -13, -33, -38, -38,
			-38, -38 };
	HeroState savedHero = new HeroState();
	Goal savedGoal = new Goal();
	Crate[] spareCrates;
	/**
	 * Set when advanceHeroAnim shifts the hero history, telling applyCrateMoves to shift the crate
	 * history the same way so both stay aligned.
	 */
	boolean historyShift = false;
	Player player;
	InputStream musicStream;
	boolean soundOn = true;
	/**
	 * soundChoice is the highlighted option (0 on, 1 off); soundConfirmed is the last choice
	 * accepted, restored when the screen is cancelled.
	 */
	byte soundChoice, soundConfirmed;
	private static int lastIndex = -1;
	/**
	 * idleCount and idleTarget time the king's occasional idle frame in drawHud; introCounter and
	 * animFrame drive the two intro scenes.
	 */
	int idleCount = 0, idleTarget = 0, introCounter = 0, animFrame = 0;
	Image gutmanImage;
	Image gutImage;
	Image basilicaImage;
	Image heroRunBigImage;
	Image logoTextImage;
	/**
	 * While true, the next drawGame frame loads and starts the level music and clears it, so music
	 * starts once per entry to the board.
	 */
	boolean needMusic = true;
	/**
	 * Volatile because the UI callbacks write it while the game thread reads it.
	 */
	volatile boolean paused = false;
	/**
	 * Target frame time in ms; a 50 ms delay gives at most about 20 repaint requests per second.
	 */
	short frameDelay = 50;
	short gcCounter = 0;

	/**
	 * loadSave runs before loadImages so maxLevel is known; state is still STATE_SPLASH, so
	 * loadImages fetches the logos; the thread starts last, once every field is set.
	 */
	GameCanvas(GameMIDlet midlet)
	{
		timer = System.currentTimeMillis();
		this.midlet = midlet;
		loadSave();
		loadImages();

		this.gameThread = new Thread(this);
		gameThread.start();

	}

	/**
	 * Reads the first int of record 1 into maxLevel; if the store is missing or any step fails,
	 * the exception is swallowed and maxLevel stays at its default of 1.
	 */
	void loadSave()
	{

		try
		{
			RecordStore rs = RecordStore.openRecordStore("sd", false);
			ByteArrayInputStream bis = new ByteArrayInputStream(rs
					.getRecord(1));
			DataInputStream dis = new DataInputStream(bis);
			this.maxLevel = dis.readInt();

			rs.closeRecordStore();

		} catch (Exception e)
		{

		}
	}

	/**
	 * Stores value as a 4-byte int: if the store exists, record 1 is replaced; otherwise the store
	 * is created and the record added as its first, so loadSave finds it under ID 1. Errors are
	 * swallowed.
	 */
	void saveLevel(int value)
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(value);
			byte[] data = bos.toByteArray();
			if (saveExists())
			{
				RecordStore rs = RecordStore.openRecordStore("sd", false);
				rs.setRecord(1, data, 0, data.length);

				rs.closeRecordStore();
			} else
			{
				RecordStore rs = RecordStore.openRecordStore("sd", true);
				rs.addRecord(data, 0, data.length);

				rs.closeRecordStore();
			}

		} catch (Exception e)
		{

		}
	}

	/**
	 * Opening with createIfNecessary false throws RecordStoreNotFoundException when the store is
	 * absent, so success means it exists; any other failure is also reported as absent.
	 */
	private boolean saveExists()
	{
		boolean flag = false;
		try
		{
			RecordStore r = RecordStore.openRecordStore("sd", false);
			flag = true;

			r.closeRecordStore();

		} catch (RecordStoreNotFoundException e)
		{
			flag = false;
		} catch (Exception e)
		{
			flag = false;
		}
		return flag;
	}

	/**
	 * The TO_STONE and CLEAR cases draw the board in layers: floor, crates and goal, then the
	 * overlay animation and hero, with drawHud last so its background image lies on top of
	 * everything.
	 */
	protected void paint(Graphics g)
	{
		switch (state)
		{
		case STATE_SPLASH:
			drawSplashBackground(g);
			drawSplash(g);
			break;
		case STATE_MENU:
			drawMainMenu(g);
			break;
		case STATE_MAP:
			drawGame(g);
			break;
		case STATE_LEVEL_SELECT:
			drawLevelSelect(g);
			break;
		case STATE_HELP_MENU:
			drawHelpMenu(g);
			break;
		case STATE_ABOUT:
			drawCredits(g);
			break;
		case STATE_HELP_PAGE:
			drawHelpPage(g);
			break;
		case STATE_GAME_MENU:
			drawGameMenu(g);
			break;
		case STATE_PASS:
			drawPassScene(g);
			break;
		case STATE_TO_STONE:
			drawFloor(g);
			drawCrates(g);
			drawBegum(g);
			drawHero(g);
			drawStones(g);
			drawHud(g);
			break;
		case STATE_CLEAR:
			drawFloor(g);
			drawCrates(g);
			drawBegum(g);
			drawExplosions(g);
			drawHero(g);
			drawHud(g);
			break;
		case STATE_INTRO_GUT:
			drawGutmanIntro(g);
			break;
		case STATE_INTRO_HERO:
			drawHeroRunIntro(g);
			break;
		case STATE_PAN:
			drawPanView(g);
			break;
		case STATE_SOUND:
			drawSoundOption(g);
			break;
		}

		drawSoftKeys(g);

		// Resets the clip the drawing helpers may have left and whites out the strip to the right
		// of screenWidth.
		g.setClip(0, 0, 300, 300);
		g.setColor(255, 255, 255);
		g.fillRect(screenWidth, 0, 100, 300);
		g.fillRect(0, screenHeight, 300, 300);

	}

	/**
	 * Stops and closes any previous player and stream, then loads /sounds/<index>.mid and realizes
	 * it without starting it; startMusic starts playback. Media and IO errors are swallowed.
	 */
	void playSound(int soundIndex)
	{
		try
		{
			if (player != null)
			{
				player.stop();
				player.close();
			}

			if (musicStream != null)
			{
				musicStream.close();
			}
			musicStream = this.getClass().getResourceAsStream("/sounds/" + soundIndex + ".mid");
			player = Manager.createPlayer(musicStream, "audio/midi");
			player.realize();
			player.setLoopCount(1);
		} catch (MediaException e)
		{
		} catch (IOException e)
		{
		}

	}

	/**
	 * Does nothing when sound is switched off, so the player stays loaded but silent.
	 */
	void startMusic()
	{
		if (soundOn == false)
		{
			return;
		}
		try
		{
			player.start();
		} catch (MediaException e1)
		{
		}
	}

	void stopMusic()
	{
		try
		{
			player.stop();
		} catch (MediaException e)
		{
		}
	}

	void drawSplashBackground(Graphics g)
	{
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Each of the three logos shows for 2000 ms. After the last, state moves to STATE_MENU before
	 * loadImages runs, because loadImages picks its images by state, and the logo references are
	 * dropped first so their memory can be reclaimed.
	 */
	void drawSplash(Graphics g)
	{

		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);

		drawImage(g, logoImages[splashFrame], screenWidth / 2, screenHeight / 2,
				Graphics.VCENTER | Graphics.HCENTER);
		if (System.currentTimeMillis() - timer > 2000)
		{
			splashFrame++;
			timer = System.currentTimeMillis();
			if (splashFrame == 3)
			{
				state = STATE_MENU;
				for (int i = 0; i < logoImages.length; i++)
				{
					logoImages[i] = null;
				}

				loadImages();

			}
		}

	}

	/**
	 * softkeyImage holds 26x13 labels stacked vertically, and the y offsets 0, 26 and 39 pick one;
	 * labels go in the bottom-left or bottom-right corner depending on the state.
	 */
	void drawSoftKeys(Graphics g)
	{
		switch (state)
		{
		case STATE_MENU:
		case STATE_GAME_MENU:
			drawRegion(g, softkeyImage, 0, screenHeight - 13, 0, 26, 26, 13);
			break;
		case STATE_MAP:
		case STATE_CLEAR:
		case STATE_TO_STONE:
			drawRegion(g, softkeyImage, 0, screenHeight - 13, 0, 0, 26, 13);
			break;
		case STATE_LEVEL_SELECT:
		case STATE_HELP_MENU:
		case STATE_SOUND:
			drawRegion(g, softkeyImage, 0, screenHeight - 13, 0, 26, 26, 13);
			drawRegion(g, softkeyImage, screenWidth - 26, screenHeight - 13, 0,
					39, 26, 13);
			break;
		case STATE_ABOUT:
		case STATE_HELP_PAGE:
			drawRegion(g, softkeyImage, screenWidth - 26, screenHeight - 13, 0,
					39, 26, 13);

			break;
		}
	}

	/**
	 * helpImages[1] is a sheet of 49x13 labels: column x=0 holds the plain form and x=49 the
	 * highlighted form, with one row of 13 px per entry; entries are 45 px apart, starting at
	 * y=100.
	 */
	void drawHelpMenu(Graphics g)
	{
		drawImage(g, menuBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < 3; i++)
		{
			drawRegion(g, helpImages[1], (screenWidth - 49) / 2,
					(100 + (45 * i)), 0, (13 * i), 49, 13);
		}
		drawRegion(g, helpImages[1], (screenWidth - 49) / 2, (100 + (45 * helpIndex)),
				49, (13 * helpIndex), 49, 13);
	}

	/**
	 * Arrows are drawn dim first and lit while scrolling. Holding up (scrollDir 1) moves the page
	 * down 1 px per frame to at most 50; holding down lowers it to 13, 0 or -40 for pages 0, 1 and
	 * 2.
	 */
	void drawHelpPage(Graphics g)
	{
		drawImage(g, menuBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawImage(g, helpImages[0], (screenWidth - 240) / 2,
				(screenHeight - 249) / 2, Graphics.TOP | Graphics.LEFT);
		drawRegion(g, arrowImage, (screenWidth - 15) / 2, 10, 15, 0, 15, 9);
		drawRegion(g, arrowImage, (screenWidth - 15) / 2, screenHeight - 12, 15,
				9, 15, 9);
		if (scrollDir == 1)
		{
			drawRegion(g, arrowImage, (screenWidth - 15) / 2, 10, 0, 0, 15, 9);
			helpScroll[helpIndex]++;
			if (helpScroll[helpIndex] >= 50)
				helpScroll[helpIndex] = 50;
		} else if (scrollDir == 2)
		{
			drawRegion(g, arrowImage, (screenWidth - 15) / 2, screenHeight - 12,
					0, 9, 15, 9);
			helpScroll[helpIndex]--;
			if (helpIndex == 0)
			{
				if (helpScroll[helpIndex] <= 13)
					helpScroll[helpIndex] = 13;
			} else if (helpIndex == 1)
			{
				if (helpScroll[helpIndex] <= 0)
					helpScroll[helpIndex] = 0;
			} else if (helpIndex == 2)
			{
				if (helpScroll[helpIndex] <= -40)
					helpScroll[helpIndex] = -40;
			}
		}

		drawRegion(g, helpImages[1], (screenWidth - 49) / 2, 70, 0,
				(13 * (helpIndex)), 49, 13);
		// Clips to a 160-px-high window starting at y=100 so the scrolled page shows only inside
		// it; with a 320-px screen and offset 50, the page top sits at 50 + 50 + 10 = 110.
		g.setClip(0, 100, screenWidth, 160);
		drawImage(g, helpImages[helpIndex + 2],
				(screenWidth - helpImages[helpIndex + 2].getWidth()) / 2,
				(screenHeight - 219) / 2 + helpScroll[helpIndex] + 10,
				Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenWidth);
	}

	void drawCredits(Graphics g)
	{
		String[] helpInfo = new String[] { "\u6e38\u620f\u529f\u7565:\u8bbf\u95ee", "soyo.sohu.com",
				"\u5185\u5bb9\u63d0\u4f9b:Example Studio", "ExamplePub\u4ee3\u7406\u53d1\u884c",
				"\u5ba2\u670d\u8054\u7cfb\u4eba:\u5f20\u4e09", "\u7535\u8bdd:(000)00000000", "email:service@",
				"examplepub.example" };

		drawImage(g, menuBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawImage(g, helpImages[0], (screenWidth - helpImages[0].getWidth()) / 2,
				(screenHeight - helpImages[0].getHeight()) / 2, Graphics.TOP
						| Graphics.LEFT);
		g.setColor(0xdfdac6);
		for (int i = 0; i < helpInfo.length; i++)
		{
			g.drawString(helpInfo[i], screenWidth / 2,
					(screenHeight - 140) / 2 + 26 * i - 32, Graphics.TOP
							| Graphics.HCENTER);
		}

	}

	void drawMainMenu(Graphics g)
	{

		drawImage(g, menuBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		// Maps each menu position to the y offset of its label in menuImage; keyPressed treats
		// positions 0 to 5 as start, level select, sound, help, about and exit.
		int[] frames = new int[] { 0, 91, 39, 26, 52, 65 };
		for (int i = 0; i < 6; i++)
		{
			drawRegion(g, menuImage, (screenWidth - 49) / 2,
					(100 + (20 * i)), 0, (frames[i]), 49, 13);
		}

		// The highlighted copy of the selected label is taken from column x=49 and drawn over the
		// plain one.
		drawRegion(g, menuImage, (screenWidth - 49) / 2, (100 + (20 * menuIndex)),
				49, frames[menuIndex], 49, 13);

	}

	/**
	 * numberImage stacks 7x10 digits vertically, so digit d sits at y=10*d; level 14 draws the
	 * rows at 10 and 40 side by side.
	 */
	void drawLevelSelect(Graphics g)
	{

		drawImage(g, menuBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawImage(g, selectImage, (screenWidth - 61) / 2, screenHeight / 2 - 7,
				Graphics.TOP | Graphics.LEFT);

		if (level < 10)
		{
			drawRegion(g, numberImage, (screenWidth / 2) - 3, screenHeight / 2 - 5, 0,
					10 * (level), 7, 10);
		} else
		{
			drawRegion(g, numberImage, (screenWidth / 2) - 7, screenHeight / 2 - 5, 0,
					10 * (level / 10), 7, 10);
			drawRegion(g, numberImage, screenWidth / 2, screenHeight / 2 - 5, 0,
					10 * (level % 10), 7, 10);
		}

	}

	void drawGameMenu(Graphics g)
	{


		drawImage(g, menuBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		// Five entries 25 px apart from y=85; keyPressed treats them as resume, sound, help, main
		// menu and exit.
		int[] frames = new int[] { 13, 39, 26, 78, 65 };
		for (int i = 0; i < 5; i++)
		{
			drawRegion(g, menuImage, (screenWidth - 49) / 2, (85 + (25 * i)), 0,
					(frames[i]), 49, 13);
		}

		drawRegion(g, menuImage, (screenWidth - 49) / 2, (85 + (25 * gameMenuIndex)),
				49, frames[gameMenuIndex], 49, 13);
	}

	/**
	 * Below level 20, the ground tiles (16 px) scroll 6 px per frame and wrap at -16, and the
	 * cloud strip moves 3 px per frame, wrapping at -159 back to 176.
	 */
	void drawPassScene(Graphics g)
	{
		if (level < 20)
		{

			bgScroll -= 6;
			cloudX -= 3;
			if (bgScroll <= -16)
			{
				bgScroll = 0;
			}
			if (cloudX <= -28 - 131)
			{
				cloudX = 176;
			}

			for (int i = 0; i < 15; i++)
			{
				drawImage(g, passImages[0], bgScroll + i * 16, 0, Graphics.TOP
						| Graphics.LEFT);
			}
			drawRegion(g, passImages[1], cloudX, 50, 0, 0, 53, 24);
			drawRegion(g, passImages[1], cloudX + 53, 50, 0, 24, 53, 21);
			drawRegion(g, passImages[1], cloudX + 106, 50, 0, 46, 53, 11);

			// passSlide grows 4 px per frame; one 34-px piece of passImages[2] leads, and once
			// passSlide reaches half the screen a 17-px piece follows 103 px behind. The sprite
			// frame comes from (cloudX + 159) % 4.
			if (passDone == false)
			{
				passSlide += 4;
				if (passSlide >= screenWidth / 2)
				{
					drawRegion(g, passImages[2], passSlide - screenWidth / 2 - 17,
							screenHeight - 125,
							0, 26 * ((cloudX + 28 + 131) % 4),
							17,
							26);
				}

				// With a 240-px screen, the trailing piece leaves the screen once passSlide - 137
				// >= 240, that is, after about 95 frames; on the next frame the level advances and
				// its map loads.
				if (passSlide - screenWidth / 2 - 17 >= screenWidth)
				{
					passDone = true;
				}

				drawRegion(g, passImages[2], passSlide - 34,
						screenHeight - 125,
						17,
						26 * ((cloudX + 28 + 131) % 4),
						34,
						26);
			} else
			{
				passSlide = 0;
				passDone = false;
				level++;
				state = STATE_MAP;
				loadMap();
			}

		} else
		{

			// From level 20 on, the final scene shows for 5000 ms from the timer loadImages set on
			// entering STATE_PASS, then play returns to the main menu at level 1.
			if (System.currentTimeMillis() - timer < 5000)
			{
				drawImage(g, basilicaImage, screenWidth / 2, screenHeight / 2,
						Graphics.VCENTER | Graphics.HCENTER);
				drawRegion(g, heroStandImage, 110, 78, 16, 0, 14, 27);
				drawImage(g, passImages[3], (screenWidth - 64) / 2, 140,
						Graphics.TOP | Graphics.LEFT);
			} else
			{
				level = 1;
				state = STATE_MENU;
				menuIndex = 0;
			}

		}

	}

	// Draws the width x height part of the image starting at (anchorX, anchorY)
	// at screen position (x, y) by clipping.
	void drawRegion(Graphics g, Image image, int x, int y, int anchorX,
			int anchorY, int width, int height)
	{
		// Skips regions that start past the right edge; the clip is reset to the full screen
		// afterwards, so callers never inherit a small clip.
		if (x >= screenWidth)
		{
			return;
		}
		g.setClip(x, y, width, height);
		drawImage(g, image, x - anchorX, y - anchorY, Graphics.TOP
				| Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Shows the level with the same one- or two-digit layout as level select, at y=50.
	 */
	void drawHud(Graphics g)
	{

		drawImage(g, gameBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		if (level < 10)
		{
			drawRegion(g, numberImage, (screenWidth / 2) - 3, 50, 0, 10 * (level),
					7, 10);
		} else
		{
			drawRegion(g, numberImage, (screenWidth / 2) - 7, 50, 0,
					10 * (level / 10), 7, 10);
			drawRegion(g, numberImage, screenWidth / 2, 50, 0,
					10 * (level % 10), 7, 10);
		}

		drawRegion(g, kingImage, 0, screenHeight - 58, 0, 0, 48, 58);
		// The king's idle overlay appears for one frame each time idleCount reaches idleTarget,
		// which is then re-rolled between 1 and 9 frames.
		if (idleCount == idleTarget)
		{
			drawRegion(g, kingImage, 21, screenHeight - 58, 48, 0, 16, 40);
			idleCount = 0;
			idleTarget = randomInt(1, 9);
		} else
		{
			idleCount++;
		}

		// Draws both buttons in their normal frames with the step digit between them; a pending
		// pressedKey swaps one button to its pressed frame for a single frame.
		drawRegion(g, backImage, 67, screenHeight - 38, 0, 0, 43, 14);
		drawRegion(g, numberImage, 117, screenHeight - 35, 0, 10 * (stepIndex), 7, 10);
		drawRegion(g, backImage, 134, screenHeight - 38, 0, 14, 43, 14);
		if (pressedKey == KEY_NUM1)
		{
			pressedKey = 0;
			drawRegion(g, backImage, 67, screenHeight - 38, 43, 0, 43, 14);
		}
		if (pressedKey == KEY_NUM3)
		{
			pressedKey = 0;
			drawRegion(g, backImage, 134, screenHeight - 38, 43, 14, 43, 14);
		}

	}

	/**
	 * Returns a value in the inclusive range; for (1, 9) the span is 9, so 1 + n % 9 gives 1 to 9.
	 */
	int randomInt(int min, int max)
	{
		if (min == max)
		{
			return min;
		}
		return min + Math.abs(random.nextInt()) % (Math.abs(max - min) + 1);
	}

	/**
	 * Tiles 8 columns by 6 rows of 32-px floor images, starting 16 px up and left of the board
	 * origin, with offsetX applied so the floor scrolls with the board.
	 */
	void drawFloor(Graphics g)
	{
		for (int cols = 0; cols < 6; cols++)
		{
			for (int rows = 0; rows < 8; rows++)
			{
				drawImage(g, floorImage, offsetX + rows * 32 - 16, offsetY
						+ cols * 32 - 16, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Cycles the goal sprite through three 18x24 frames, one per paint.
	 */
	void drawBegum(Graphics g)
	{
		int[][] begumFrames = { { 0, 0, 18, 24 }, { 18, 0, 18, 24 },
				{ 36, 0, 18, 24 } };

		drawRegion(g, begumImage, offsetX + 16 * goal.col - 1, offsetY - 8 + 16
				* goal.row, begumFrames[begumFrame][0],
				begumFrames[begumFrame][1], begumFrames[begumFrame][2],
				begumFrames[begumFrame][3]);

		begumFrame++;
		if (begumFrame > 2)
		{
			begumFrame = 0;
		}

	}

	/**
	 * Directions are 0 up, 1 left, 2 down and 3 right. Phase 0 draws a standing frame; phases 1
	 * (walk) and 2 (push) shift the sprite (heroFrame + 1) * 4 px, so over four frames it covers
	 * 4, 8, 12 and 16 px, one 16-px cell.
	 */
	void drawHero(Graphics g)
	{

		switch (hero.phase)
		{
		case 0:
			int[][] standFrames = { { 0, 0, 16, 27 }, { 16, 0, 14, 27 },
					{ 30, 0, 16, 27 }, { 46, 0, 14, 27 } };

			drawRegion(g, heroStandImage, offsetX + 16 * hero.col, offsetY + 16
					* hero.row - 7, standFrames[hero.dir][0],
					standFrames[hero.dir][1], standFrames[hero.dir][2],
					standFrames[hero.dir][3]);
			break;
		case 1:

			switch (hero.dir)
			{
			case 0:
				drawRegion(g, heroRunImages[hero.dir],
						offsetX + 16 * hero.col,
						offsetY + 16 * hero.row - 7 - (heroFrame + 1) * 4, heroFrame
								* 16, 0, 16, 26);
				break;
			case 1:
				drawRegion(g, heroRunImages[hero.dir], offsetX + 16 * hero.col - (heroFrame + 1) * 4,
						offsetY + 16 * hero.row - 7, heroFrame * 14, 0, 14, 27);
				// Between columns 5 and 10, walking left scrolls the board 5 px per frame while
				// offsetX is below 55, so one step moves the view 20 px.
				if (hero.col < 11 && hero.col >= 5 && offsetX < 55)
				{
					offsetX += 5;
				}
				break;
			case 2:
				drawRegion(g, heroRunImages[hero.dir], offsetX + 16 * hero.col,
						offsetY + 16 * hero.row - 7 + (heroFrame + 1) * 4 , heroFrame
								* 16, 0, 16, 26);
				break;
			case 3:
				drawRegion(g, heroRunImages[hero.dir], offsetX + 16 * hero.col + (heroFrame + 1) * 4,
						offsetY + 16 * hero.row - 7, heroFrame * 14, 0, 14, 27);
				if (hero.col > 3 && hero.col <= 9 && offsetX > -35)
				{
					offsetX -= 5;
				}
				break;

			}
			advanceHeroAnim();
			break;
		case 2:
			// Pushing resumes the currently loaded player, which after the level-start pan is
			// sound 2.
			startMusic();
			switch (hero.dir)
			{
			case 0:

				drawRegion(g, heroPushImages[hero.dir], offsetX + 16 * hero.col,
						offsetY + 16 * hero.row - (heroFrame + 1) * 4 - 5, heroFrame
								* 16, 0, 16, 24);
				break;
			case 1:
				drawRegion(g, heroPushImages[hero.dir], offsetX + 16 * hero.col - (heroFrame + 1) * 4 - 8,
						offsetY + 16 * hero.row - 7, heroFrame * 16, 0, 16, 25);
				if (hero.col < 11 && hero.col >= 5 && offsetX < 55)
				{
					offsetX += 5;
				}
				break;
			case 2:
				drawRegion(g, heroPushImages[hero.dir], offsetX + 16 * hero.col,
						offsetY + 16 * hero.row + (heroFrame + 1) * 4 + 11, heroFrame
								* 16, 0, 16, 18);
				break;
			case 3:
				drawRegion(g, heroPushImages[hero.dir],
						offsetX + 16 * hero.col + (heroFrame + 1) * 4 + 8, offsetY + 16
								* hero.row - 7, heroFrame * 16, 0, 16, 25);
				if (hero.col > 3 && hero.col <= 9 && offsetX > -35)
				{
					offsetX -= 5;

				}
				break;

			}
			advanceHeroAnim();
			break;
		}

	}

	/**
	 * On the fourth frame the move is committed to grid coordinates and phase returns to 0; moved
	 * is set so the next drawCrates records the crate layout for this step, and the hero's new
	 * cell goes into heroHistory.
	 */
	void advanceHeroAnim()
	{
		heroFrame++;
		if (heroFrame > 3)
		{

			moved = true;
			heroFrame = 0;
			switch (hero.dir)
			{
			case 0:
				hero.row--;
				hero.phase = 0;
				break;

			case 1:
				// A left step never takes the column below 0.
				if (hero.col > 0)
				{
					hero.col--;
				}
				hero.phase = 0;
				break;
			case 2:
				hero.row++;
				hero.phase = 0;
				break;
			case 3:
				hero.col++;
				hero.phase = 0;
				break;

			default:
				break;
			}

			stepIndex++;

			// keep only the last six positions for undo
			if (stepIndex == 6)
			{
				historyShift = true;
				for (int i = 0; i < 5; i++)
				{
					heroHistory[i].col = heroHistory[i + 1].col;
					heroHistory[i].row = heroHistory[i + 1].row;
					heroHistory[i].phase = heroHistory[i + 1].phase;
					heroHistory[i].dir = heroHistory[i + 1].dir;
				}
			}
			if (stepIndex > 5)
			{
				stepIndex = 5;
			}

			heroHistory[stepIndex].col = hero.col;
			heroHistory[stepIndex].row = hero.row;
			heroHistory[stepIndex].phase = hero.phase;
			heroHistory[stepIndex].dir = hero.dir;
		}
	}

	/**
	 * Runs from the frame after a hero step ends. Because a crate push lasts three frames and the
	 * hero's step lasts four, the pushed crate has already reached its new cell by the time this
	 * snapshot is taken.
	 */
	void applyCrateMoves()
	{
		if (!moved)
		{
			return;
		}
		moved = false;
		// Shifts the crate snapshots exactly as advanceHeroAnim shifted the hero's, so slot k of
		// both histories describes the same step.
		if (historyShift)
		{
			historyShift = false;
			for (int i = 0; i < 5; i++)
			{
				for (int j = 0; j < crateCount; j++)
				{
					crateHistory[i][j].col = crateHistory[i + 1][j].col;
					crateHistory[i][j].row = crateHistory[i + 1][j].row;
					crateHistory[i][j].type = crateHistory[i + 1][j].type;
					crateHistory[i][j].moving = crateHistory[i + 1][j].moving;
				}
			}
		}
		for (int i = 0; i < crateCount; i++)
		{
			crateHistory[stepIndex][i].col = crates[i].col;
			crateHistory[stepIndex][i].row = crates[i].row;
			crateHistory[stepIndex][i].type = crates[i].type;
			crateHistory[stepIndex][i].moving = crates[i].moving;
		}
	}

	/**
	 * A moving crate is drawn (pushFrame + 1) * 5 px along the hero's direction and only while its
	 * screen x lies between 16 and 160; after three frames it moves one cell and resolveCrate
	 * applies the rules.
	 */
	void drawCrates(Graphics g)
	{

		for (int i = 0; i < crates.length; i++)
		{
			if (crates[i].moving)
			{

				switch (hero.dir)
				{
				case 0:
					if (offsetX + 16 * crates[i].col >= 16 && offsetX + 16
							* crates[i].col < 160)
					{
						drawImage(g, crateImages[crates[i].type - 1], offsetX + 16
								* crates[i].col, offsetY + 16 * crates[i].row
								- (pushFrame + 1) * 5, Graphics.TOP
								| Graphics.LEFT);
					}
					break;
				case 1:
					if (offsetX + 16 * crates[i].col - (pushFrame + 1) * 5 >= 16
							&& offsetX + 16 * crates[i].col - (pushFrame + 1)
									* 5 < 160)
					{
						drawImage(g, crateImages[crates[i].type - 1], offsetX + 16
								* crates[i].col - (pushFrame + 1) * 5, offsetY + 16
								* crates[i].row, Graphics.TOP | Graphics.LEFT);
					}
					break;
				case 2:
					if (offsetX + 16 * crates[i].col >= 16
							&& offsetX + 16 * crates[i].col < 160)
					{
						drawImage(g, crateImages[crates[i].type - 1], offsetX + 16
								* crates[i].col, offsetY + 16 * crates[i].row
								+ (pushFrame + 1) * 5, Graphics.TOP
								| Graphics.LEFT);
					}
					break;
				case 3:
					if (offsetX + 16 * crates[i].col + (pushFrame + 1) * 5 >= 16
							&& offsetX + 16 * crates[i].col + (pushFrame + 1)
									* 5 < 160)
					{
						drawImage(g, crateImages[crates[i].type - 1], offsetX + 16
								* crates[i].col + (pushFrame + 1) * 5, offsetY + 16
								* crates[i].row, Graphics.TOP | Graphics.LEFT);
					}
					break;

				}
				pushFrame++;
				if (pushFrame > 2)
				{
					pushFrame = 0;
					switch (hero.dir)
					{
					case 0:
						crates[i].row--;
						resolveCrate(i);
						break;
					case 1:
						crates[i].col--;
						resolveCrate(i);
						break;
					case 2:
						crates[i].row++;
						resolveCrate(i);
						break;
					case 3:
						crates[i].col++;
						resolveCrate(i);
						break;

					default:
						break;
					}
				}

			} else
			{
				// Type 0 marks a cleared crate, which stays in the array but is not drawn; type t
				// uses crateImages[t - 1].
				if (crates[i].type != 0)
				{
					drawImage(g, crateImages[crates[i].type - 1], offsetX + 16
							* crates[i].col, offsetY + 16 * crates[i].row,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		// Cleared crates are zeroed every frame while listed; their col and row stay intact so
		// drawExplosions can still place its animation there.
		for (int i = 0; i < clearedIndices.length; i++)
		{
			if (clearedIndices[i] != -1)
			{
				crates[clearedIndices[i]].type = 0;
			}
		}

		applyCrateMoves();

	}

	// After a push: next to a type 4 block the crate turns to type 4,
	// next to blocks of its own type all of them are cleared.
	void resolveCrate(int crateIdx)
	{
		for (int i = 0; i < crates.length; i++)
		{
			if (i == crateIdx)
			{
				continue;
			}


			// The neighbour test matches the same column one row above or below, or the same row
			// one column left or right.
			if (crates[i].type == 4
					&& ((crates[i].col == crates[crateIdx].col && crates[i].row == crates[crateIdx].row - 1)
							|| (crates[i].col == crates[crateIdx].col && crates[i].row == crates[crateIdx].row + 1)
							|| (crates[i].col == crates[crateIdx].col - 1 && crates[i].row == crates[crateIdx].row) || (crates[i].col == crates[crateIdx].col + 1 && crates[i].row == crates[crateIdx].row)))
			{
				// Turning the pushed crate into type 4 also skips the match pass below.
				crates[crateIdx].type = 4;
				state = STATE_TO_STONE;
				break;
			}
		}
		if (crates[crateIdx].type != 4)
		{
			for (int i = 0; i < crates.length; i++)
			{

				if (i == crateIdx)
				{
					continue;
				}

				if (crates[i].type == crates[crateIdx].type
						&& ((crates[i].col == crates[crateIdx].col && crates[i].row == crates[crateIdx].row - 1)
								|| (crates[i].col == crates[crateIdx].col && crates[i].row == crates[crateIdx].row + 1)
								|| (crates[i].col == crates[crateIdx].col - 1 && crates[i].row == crates[crateIdx].row) || (crates[i].col == crates[crateIdx].col + 1 && crates[i].row == crates[crateIdx].row)))
				{
					clearedCount++;
					// Matches fill slots 1 upward, because clearedCount is pre-incremented from 0.
					clearedIndices[clearedCount] = i;
					matchFound = true;
				}
			}
			if (matchFound)
			{
				matchFound = false;
				crates[crateIdx].type = 0;
				clearedIndices[0] = crateIdx;
				state = STATE_CLEAR;
			}

			// Resetting the count makes the next push fill clearedIndices from slot 1 again.
			clearedCount = 0;
		}
		// Cleared in every case, so the crate is drawn in place from the next frame.
		crates[crateIdx].moving = false;

	}

	/**
	 * Draws a stone frame in the cell next to the hero in its facing direction. pushFrame is 0
	 * when this state begins, because drawCrates resets it when a push ends; after three frames
	 * play returns to STATE_MAP.
	 */
	void drawStones(Graphics g)
	{
		switch (hero.dir)
		{
		case 0:
			drawImage(g, stoneImages[pushFrame], offsetX + 16 * hero.col, offsetY
					+ 16 * (hero.row - 1), Graphics.TOP | Graphics.LEFT);
			drawRegion(g, heroStandImage, offsetX + 16 * hero.col, offsetY + 16
					* hero.row, 0, 0, 16, 27);
			break;
		case 1:
			drawImage(g, stoneImages[pushFrame], offsetX + 16 * (hero.col - 1),
					offsetY + 16 * hero.row, Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			drawImage(g, stoneImages[pushFrame], offsetX + 16 * hero.col, offsetY
					+ 16 * (hero.row + 1), Graphics.TOP | Graphics.LEFT);

			break;
		case 3:
			drawImage(g, stoneImages[pushFrame], offsetX + 16 * (hero.col + 1),
					offsetY + 16 * hero.row, Graphics.TOP | Graphics.LEFT);
			break;

		default:
			break;
		}
		pushFrame++;
		if (pushFrame > 2)
		{
			pushFrame = 0;
			state = STATE_MAP;
		}

	}

	/**
	 * Lets every drawing call run before its image is loaded, because loading is lazy and its
	 * failures are swallowed.
	 */
	void drawImage(Graphics g, Image img, int x, int y, int anchor)
	{

		if (img != null)
		{
			g.drawImage(img, x, y, anchor);
		}

	}

	/**
	 * Draws the explosion frame at each recorded crate; after three frames it returns to STATE_MAP
	 * and empties every slot, which ends the zeroing in drawCrates.
	 */
	void drawExplosions(Graphics g)
	{
		if (clearedIndices[0] != -1)
		{
			drawImage(g, explodeImages[pushFrame], offsetX + 16
					* crates[clearedIndices[0]].col, 68 + 16
					* crates[clearedIndices[0]].row, Graphics.TOP | Graphics.LEFT);
		}
		if (clearedIndices[1] != -1)
		{
			drawImage(g, explodeImages[pushFrame], offsetX + 16
					* crates[clearedIndices[1]].col, 68 + 16
					* crates[clearedIndices[1]].row, Graphics.TOP | Graphics.LEFT);
		}
		if (clearedIndices[2] != -1)
		{

			drawImage(g, explodeImages[pushFrame], offsetX + 16
					* crates[clearedIndices[2]].col, 68 + 16
					* crates[clearedIndices[2]].row, Graphics.TOP | Graphics.LEFT);
		}
		if (clearedIndices[3] != -1)
		{

			drawImage(g, explodeImages[pushFrame], offsetX + 16
					* crates[clearedIndices[3]].col, 68 + 16
					* crates[clearedIndices[3]].row, Graphics.TOP | Graphics.LEFT);
		}

		pushFrame++;
		if (pushFrame > 2)
		{
			pushFrame = 0;
			state = STATE_MAP;
			for (int i = 0; i < clearedIndices.length; i++)
			{
				clearedIndices[i] = -1;

			}
		}

	}

	/**
	 * A timeline on introCounter, which rises 3 per frame. gutmanImage holds five equal columns: 0
	 * to 3 animate and 3 and 4 serve as resting poses. The boundaries are 40, 80, 125, 135, 205
	 * and 220, after which STATE_INTRO_HERO starts.
	 */
	void drawGutmanIntro(Graphics g)
	{
		int introWidth = gutmanImage.getWidth();
		int introHeight = gutmanImage.getHeight();
		int[] introPosX = new int[] { 67, 88 - introWidth / 10,
				109 - introWidth / 5, 64 };
		int introPosY = -17;

		int[] pauseDurations = new int[] { 40, 45, 40, 10, 70 };
		int firstPause = 0, secondPause = 1, thirdPause = 2, fourthPause = 3, fifthPause = 4;
		int moveSpeed = 3;
		drawImage(g, gutImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER
				| Graphics.HCENTER);

		if (animFrame < 12)
		{
			animFrame++;
		} else
		{
			animFrame = 0;
		}

		// Phase one, up to 40: the first sprite descends from y=-17; the later phases hold it at
		// y=26 and bring the second and third sprites down the same way.
		if (introCounter < pauseDurations[firstPause])
		{
			introCounter += moveSpeed;
			drawRegion(g, gutmanImage, introPosX[0], introPosY
					+ introCounter, (animFrame % 4) * introWidth / 5, 0,
					introWidth / 5, introHeight);
		} else if (introCounter < (pauseDurations[firstPause] + pauseDurations[thirdPause]))
		{
			introCounter += moveSpeed;
			drawRegion(g, gutmanImage, introPosX[0], introPosY
					+ pauseDurations[firstPause] + moveSpeed, 3 * introWidth / 5, 0,
					introWidth / 5, introHeight);
			drawRegion(g, gutmanImage, introPosX[2], introPosY
					+ introCounter - pauseDurations[firstPause],
					(animFrame % 4) * introWidth / 5, 0, introWidth / 5, introHeight);
		} else if (introCounter < (pauseDurations[firstPause]
				+ pauseDurations[secondPause] + pauseDurations[thirdPause]))
		{
			introCounter += moveSpeed;
			drawRegion(g, gutmanImage, introPosX[0], introPosY
					+ pauseDurations[firstPause] + moveSpeed, 3 * introWidth / 5, 0,
					introWidth / 5, introHeight);
			drawRegion(g, gutmanImage, introPosX[2], introPosY
					+ pauseDurations[thirdPause] + moveSpeed, 3 * introWidth / 5, 0,
					introWidth / 5, introHeight);
			drawRegion(g, gutmanImage, introPosX[1], introPosY
					+ introCounter
					- pauseDurations[firstPause]
					- pauseDurations[thirdPause], (animFrame % 4) * introWidth / 5, 0,
					introWidth / 5, introHeight);
		} else if (introCounter < (pauseDurations[firstPause]
				+ pauseDurations[secondPause] + pauseDurations[thirdPause] + pauseDurations[fourthPause]))
		{
			introCounter += moveSpeed;
			drawRegion(g, gutmanImage, introPosX[0], introPosY
					+ pauseDurations[firstPause] + moveSpeed, 3 * introWidth / 5, 0,
					introWidth / 5, introHeight);
			drawRegion(g, gutmanImage, introPosX[2], introPosY
					+ pauseDurations[thirdPause] + moveSpeed, 3 * introWidth / 5, 0,
					introWidth / 5, introHeight);
			drawRegion(g, gutmanImage, introPosX[1], introPosY
					+ pauseDurations[secondPause] + moveSpeed, 4 * introWidth / 5, 0,
					introWidth / 5, introHeight);
		} else if (introCounter < (pauseDurations[firstPause]
				+ pauseDurations[secondPause] + pauseDurations[thirdPause]
				+ pauseDurations[fourthPause] + pauseDurations[fifthPause]))
		{
			introCounter += moveSpeed;
			drawRegion(g, gutmanImage, introPosX[0], introPosY
					+ pauseDurations[firstPause] + moveSpeed, 3 * introWidth / 5, 0,
					introWidth / 5, introHeight);
			drawRegion(g, gutmanImage, introPosX[2], introPosY
					+ pauseDurations[thirdPause] + moveSpeed, 3 * introWidth / 5, 0,
					introWidth / 5, introHeight);
			drawRegion(g, gutmanImage, introPosX[1], introPosY
					+ pauseDurations[secondPause] + moveSpeed, 4 * introWidth / 5, 0,
					introWidth / 5, introHeight);
			drawRegion(g, heroRunBigImage, introPosX[3], screenHeight
					- introCounter + pauseDurations[firstPause]
					+ pauseDurations[secondPause] + pauseDurations[thirdPause]
					+ pauseDurations[fourthPause], (animFrame % 4)
					* heroRunBigImage.getWidth() / 4, 0,
					heroRunBigImage.getWidth() / 4, heroRunBigImage.getHeight());
		} else if (introCounter < (pauseDurations[firstPause]
				+ pauseDurations[secondPause] + pauseDurations[thirdPause]
				+ pauseDurations[fourthPause] + pauseDurations[fifthPause] + moveSpeed * 5))
		{
			introCounter += moveSpeed;
			drawRegion(g, gutmanImage, introPosX[0], introPosY
					+ pauseDurations[firstPause] + moveSpeed, 3 * introWidth / 5, 0,
					introWidth / 5, introHeight);
			drawRegion(g, gutmanImage, introPosX[2], introPosY
					+ pauseDurations[thirdPause] + moveSpeed, 3 * introWidth / 5, 0,
					introWidth / 5, introHeight);
			drawRegion(g, gutmanImage, introPosX[1], introPosY
					+ pauseDurations[secondPause] + moveSpeed, 4 * introWidth / 5, 0,
					introWidth / 5, introHeight);
			drawRegion(g, heroRunBigImage, introPosX[3], screenHeight
					- pauseDurations[fifthPause] - moveSpeed, 3
					* heroRunBigImage.getWidth() / 4, 0, heroRunBigImage.getWidth()
					/ 4, heroRunBigImage.getHeight());
		} else
		{
			introCounter = 0;
			state = STATE_INTRO_HERO;
			loadImages();
		}
	}

	/**
	 * Also a timeline in steps of 3. Up to 60 the large hero rises from the bottom, until 110 it
	 * stands, and until 128 the logo text blinks on even animFrame values; then the board starts.
	 */
	void drawHeroRunIntro(Graphics g)
	{
		int heroX = screenWidth / 2 - heroRunBigImage.getWidth() / 6 + 4;
		int moveSpeed = 3;
		int[] pauseDurations = new int[] { 60, 50 };
		int basePause = 0, runPause = 1;

		drawImage(g, basilicaImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER
				| Graphics.HCENTER);
		if (animFrame < 12)
		{
			animFrame++;
		} else
		{
			animFrame = 0;
		}
		if (introCounter < pauseDurations[basePause])
		{
			introCounter += moveSpeed;
			drawRegion(g, heroRunBigImage, heroX, screenHeight - introCounter,
					(animFrame % 3) * heroRunBigImage.getWidth() / 4, 0,
					heroRunBigImage.getWidth() / 4, heroRunBigImage.getHeight());
		} else if (introCounter < pauseDurations[basePause]
				+ pauseDurations[runPause])
		{
			introCounter += moveSpeed;
			drawRegion(g, heroRunBigImage, heroX, screenHeight
					- pauseDurations[basePause] - moveSpeed, 3 * heroRunBigImage.getWidth()
					/ 4, 0, heroRunBigImage.getWidth() / 4, heroRunBigImage.getHeight());
		} else if (introCounter < pauseDurations[basePause]
				+ pauseDurations[runPause] + moveSpeed * 6)
		{
			introCounter += moveSpeed;
			if (animFrame % 2 == 0)
			{
				drawImage(g, logoTextImage, 88, 78, Graphics.TOP
						| Graphics.LEFT);
			}
			drawRegion(g, heroRunBigImage, heroX, screenHeight
					- pauseDurations[basePause] - moveSpeed, 3 * heroRunBigImage.getWidth()
					/ 4, 0, heroRunBigImage.getWidth() / 4, heroRunBigImage.getHeight());
		} else
		{
			state = STATE_MAP;

			loadImages();
			// Resetting the timer starts the 2000 ms pause in drawGame's level-start pan from this
			// moment.
			timer = System.currentTimeMillis();
		}

	}

	/**
	 * The level is won when the hero shares the goal's column and is within one row of it;
	 * loadImages then does the pass-scene setup, including music and saving progress.
	 */
	void checkCaught()
	{
		if (hero.col == goal.col
				&& (hero.row == goal.row || hero.row == goal.row - 1 || hero.row == goal.row + 1))
		{
			state = STATE_PASS;
			loadImages();
		}

	}

	/**
	 * Draws two rows at y=130 and 160, with row 0 for sound on and row 1 for off; both parts of
	 * the row picked by soundChoice are redrawn highlighted.
	 */
	void drawSoundOption(Graphics g)
	{
		drawImage(g, menuBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		drawRegion(g, soundImage, (screenWidth - 40) / 2 - 5, 130, 0, 0, 26, 13);
		drawRegion(g, soundImage, (screenWidth - 40) / 2 - 5, 160, 0, 0, 26, 13);
		drawRegion(g, soundImage, (screenWidth - 40) / 2 + 30, 130, 0, 13, 13, 13);
		drawRegion(g, soundImage, (screenWidth - 40) / 2 + 30, 160, 13, 13, 13, 13);
		drawRegion(g, soundImage, (screenWidth - 40) / 2 - 5, 130 + 30 * soundChoice, 26,
				0, 26, 13);
		drawRegion(g, soundImage, (screenWidth - 40) / 2 + 30, 130 + 30 * soundChoice,
				26 + 13 * soundChoice, 13, 13, 13);
	}

	void drawPanView(Graphics g)
	{
		frameCounter++;
		// panDir 1 lowers offsetX 3 px while it is at least -35 (so it ends at -38), and 2 raises
		// it while it is at most 50 (ending at 53). Mode 3 moves back toward targetX, snaps to it
		// and returns to STATE_MAP.
		if (panDir == 1)
		{
			if (offsetX >= -35)
				offsetX -= 3;
		} else if (panDir == 2)
		{
			if (offsetX <= 50)
				offsetX += 3;
		} else if (panDir == 3)
		{
			if (offsetX < targetX)
			{
				offsetX += 3;
				if (offsetX >= targetX)
				{
					offsetX = targetX;
					state = STATE_MAP;
					panDir = 0;
				}
			} else if (offsetX > targetX)
			{
				offsetX -= 3;
				if (offsetX <= targetX)
				{
					offsetX = targetX;
					state = STATE_MAP;
					panDir = 0;
				}
			} else if (offsetX == targetX)
			{
				state = STATE_MAP;
				panDir = 0;
			}

		}

		drawFloor(g);
		drawCrates(g);

		drawHero(g);

		drawBegum(g);

		drawHud(g);
		if (frameCounter % 10 == 0)
		{
			drawImage(g, frameImage, 32, 47, Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Called once per frame while the board shows. Before levelReady, it runs the level-start pan;
	 * afterwards, a held key drives the hero.
	 */
	void drawGame(Graphics g)
	{
		if (needMusic == true)
		{
			needMusic = false;

			playSound(1);
			startMusic();
		}
		if (!levelReady)
		{
			// After 2000 ms, the view scrolls left 3 px per frame; from 52 it reaches -35 after 29
			// frames. It then pauses another 2000 ms and scrolls back until it reaches the hero
			// column's entry in xPositions.
			if (panDir == 1)
			{
				if (System.currentTimeMillis() - timer > 2000)
					offsetX -= 3;
				if (offsetX <= -35)
				{
					panDir = 2;
					timer = System.currentTimeMillis();
				}
			} else
			{

				if (System.currentTimeMillis() - timer > 2000)
					offsetX += 3;
				// Reaching the target enables input and loads sound 2, which drawHero starts when
				// the hero pushes.
				if (offsetX >= xPositions[hero.col])
				{
					levelReady = true;
					offsetX = xPositions[hero.col];
					playSound(2);
				}
			}

		} else
		{
			if (keyHeld)
			{
				updateHeroMove();
			}
		}

		drawFloor(g);
		drawCrates(g);
		drawBegum(g);
		drawHero(g);
		drawHud(g);
		// Checking after the hero is drawn tests the position reached this frame, including a step
		// just committed.
		checkCaught();
	}

	// Map files hold 8 rows of 14 ASCII digits: 1-4 and 7-9 are blocks,
	// 5 is the hero start and 6 the goal.
	void loadMap()
	{
		// Reads one buffer of up to 258 bytes and parses only the first 112, as 14 digits per row
		// with no separators; read and close errors are swallowed.
		InputStream inputStream = this.getClass().getResourceAsStream(
				"/map/map" + level + ".txt");
		byte[] mapData = new byte[258];
		try
		{
			inputStream.read(mapData);
		} catch (IOException e)
		{

		} finally
		{
			try
			{
				inputStream.close();
			} catch (IOException e)
			{

			}

		}
		crateCount = 0;
		for (int i = 0; i < 8; i++)
		{
			for (int j = 0; j < 14; j++)
			{
				map[i][j] = mapData[i * 14 + j] - 48;
				// Every code other than 0, 5 and 6 counts as a crate, so crateCount sizes the
				// arrays that initLevel builds.
				if (map[i][j] != 0 && map[i][j] != 5 && map[i][j] != 6)
				{
					crateCount++;
				}
			}
		}
		initLevel();

	}

	/**
	 * Allocates the live, start, spare and six history crate arrays, plus six hero states, then
	 * fills the live layout, the start layout and history slot 0 from map in row-major order.
	 */
	void initLevel()
	{
		stepIndex = 0;
		crates = new Crate[crateCount];
		startCrates = new Crate[crateCount];
		spareCrates = new Crate[crateCount];
		crateHistory = new Crate[6][crateCount];

		for (int i = 0; i < crateHistory.length; i++)
		{
			for (int j = 0; j < crateCount; j++)
			{
				if (i == 0)
				{
					crates[j] = new Crate();
					startCrates[j] = new Crate();
					spareCrates[j] = new Crate();
				}
				crateHistory[i][j] = new Crate();

			}
		}

		for (int i = 0; i < heroHistory.length; i++)
		{
			heroHistory[i] = new HeroState();
		}

		int crateIndex = 0;

		for (int row = 0; row < 8; row++)
		{
			for (int col = 0; col < 14; col++)
			{
				switch (map[row][col])
				{
				case 1:
				case 2:
				case 3:
				case 4:
					startCrates[crateIndex].col = crates[crateIndex].col = crateHistory[0][crateIndex].col = col;
					startCrates[crateIndex].row = crates[crateIndex].row = crateHistory[0][crateIndex].row = row;
					startCrates[crateIndex].type = crates[crateIndex].type = crateHistory[0][crateIndex].type = map[row][col];
					startCrates[crateIndex].moving = crates[crateIndex].moving = crateHistory[0][crateIndex].moving = false;
					crateIndex++;
					break;
				case 5:
					heroStart.col = hero.col = heroHistory[0].col = col;
					heroStart.row = hero.row = heroHistory[0].row = row;
					heroStart.phase = hero.phase = heroHistory[0].phase = 0;
					// The hero always starts facing down.
					heroStart.dir = hero.dir = heroHistory[0].dir = 2;
					break;
				case 6:
					goal.col = col;
					goal.row = row;
					break;
				case 7:
				case 8:
				case 9:
					startCrates[crateIndex].col = crates[crateIndex].col = crateHistory[0][crateIndex].col = col;
					startCrates[crateIndex].row = crates[crateIndex].row = crateHistory[0][crateIndex].row = row;
					// Codes 7 to 9 become crate types 5 to 7, which index crateImages 4 to 6.
					startCrates[crateIndex].type = crates[crateIndex].type = crateHistory[0][crateIndex].type = map[row][col] - 2;
					startCrates[crateIndex].moving = crates[crateIndex].moving = crateHistory[0][crateIndex].moving = false;
					crateIndex++;
					break;

				}
			}
		}

		// These resets make the next drawGame frame run the level-start pan after a fresh 2000 ms
		// pause.
		levelReady = false;
		panDir = 1;
		timer = System.currentTimeMillis();
	}

	/**
	 * Loads only the missing images for the current state, so state must be set before the call.
	 * An exception stops the rest of that case silently, and repaint is requested either way.
	 */
	void loadImages()
	{
		try
		{

			switch (state)
			{
			case STATE_SPLASH:
				for (int i = 0; i < logoImages.length; i++)
				{
					if (logoImages[i] == null)
					{
						logoImages[i] = Image.createImage("/images/logo" + i + ".png");
					}
				}
				break;
			case STATE_MENU:
				if (menuImage == null)
				{
					menuImage = Image.createImage("/images/menu.png");
				}
				if (menuBgImage == null)
				{
					menuBgImage = Image.createImage("/images/menubg.png");
				}
				if (arrowImage == null)
				{
					arrowImage = Image.createImage("/images/arror.png");
				}
				if (selectImage == null)
				{
					selectImage = Image.createImage("/images/select.png");
				}

				if (soundImage == null)
				{
					soundImage = Image.createImage("/images/sound.png");
				}

				if (numberImage == null)
				{

					numberImage = Image.createImage("/images/number.png");
				}

				if (softkeyImage == null)
				{
					softkeyImage = Image.createImage("/images/softkey.png");
				}
				for (int i = 0; i < 5; i++)
				{
					if (helpImages[i] == null)
					{
						helpImages[i] = Image.createImage("/images/help" + i + ".png");
					}
				}
				if (basilicaImage == null)
				{
					basilicaImage = Image.createImage("/images/basilica.png");
				}

				break;
			case STATE_MAP:
				// Entering the board arranges for drawGame to restart the level music.
				needMusic = true;
				if (frameImage == null)
				{
					frameImage = Image.createImage("/images/frame.png");
				}
				if (gameBgImage == null)
				{
					gameBgImage = Image.createImage("/images/gamebg.png");
				}

				if (floorImage == null)
				{
					floorImage = Image.createImage("/images/floor.png");
				}
				if (begumImage == null)
				{
					begumImage = Image.createImage("/images/begum.png");
				}
				if (backImage == null)
				{
					backImage = Image.createImage("/images/back.png");
				}
				if (kingImage == null)
				{
					kingImage = Image.createImage("/images/king.png");
				}
				if (heroStandImage == null)
				{
					heroStandImage = Image.createImage("/images/herostand.png");
				}

				for (int i = 0; i < crateImages.length; i++)
				{
					if (crateImages[i] == null)
					{
						crateImages[i] = Image.createImage("/images/" + i + ".png");
					}
				}
				for (int i = 0; i < heroRunImages.length; i++)
				{
					if (heroRunImages[i] == null)
					{
						heroRunImages[i] = Image
								.createImage("/images/herorun" + i + ".png");
					}
				}
				for (int i = 0; i < heroPushImages.length; i++)
				{
					if (heroPushImages[i] == null)
					{
						heroPushImages[i] = Image.createImage("/images/heropush" + i
								+ ".png");
					}
				}
				for (int i = 0; i < explodeImages.length; i++)
				{
					if (explodeImages[i] == null)
					{
						explodeImages[i] = Image.createImage("/images/explode" + i
								+ ".png");
					}
				}

				for (int i = 0; i < stoneImages.length; i++)
				{
					if (stoneImages[i] == null)
					{
						stoneImages[i] = Image.createImage("/images/tostone" + i
								+ ".png");
					}
				}

				break;
			case STATE_PASS:
				for (int i = 0; i < passImages.length; i++)
				{
					if (passImages[i] == null)
					{
						passImages[i] = Image.createImage("/images/pass" + i + ".png");
					}
				}
				// Entering the pass scene also resets the view and intro pan, plays sound 0 and
				// starts the final-scene timer.
				timer = System.currentTimeMillis();
				levelReady = false;
				panDir = 1;
				offsetX = 52;
				playSound(0);
				startMusic();
				needMusic = true;
				if (level < 20)
				{
					// Only finishing the highest unlocked level raises and saves maxLevel; for
					// example, with maxLevel 3, finishing level 3 saves 4, while replaying level 2
					// saves nothing.
					if (level >= maxLevel)
					{
						maxLevel++;
						saveLevel(maxLevel);
					}
				}
				break;
			case STATE_INTRO_GUT:
				if (gutImage == null)
				{
					gutImage = Image.createImage("/images/gut0.png");
				}
				if (gutmanImage == null)
				{
					gutmanImage = Image.createImage("/images/gutman0.png");
				}
				if (heroRunBigImage == null)
				{
					heroRunBigImage = Image.createImage("/images/herorun0.png");
				}
				break;
			case STATE_INTRO_HERO:
				// The intro background is dropped once the second intro begins.
				gutImage = null;
				if (heroRunBigImage == null)
				{
					heroRunBigImage = Image.createImage("/images/herorun0.png");
				}
				if (logoTextImage == null)
				{
					logoTextImage = Image.createImage("/images/logotext.png");
				}
				break;
			}
		} catch (Exception ex)
		{
		}
		repaint();
	}

	// Decides whether the hero walks (phase 1) or pushes the block in front (phase 2).
	void updateHeroMove()
	{
		switch (hero.dir)
		{
		// Up: from row 1, the hero walks into row 0 if no uncleared crate is there. From lower
		// rows, a type 4 crate blocks, cleared crates are ignored, and any other crate is pushed
		// unless the cell beyond holds an uncleared crate or the push would land on the goal.
		case 0:
			if (hero.row == 1)
			{
				int i = 0;
				for (i = 0; i < crates.length; i++)
				{
					if (crates[i].col == hero.col && crates[i].row == hero.row - 1
							&& crates[i].type != 0)
					{
						break;
					}
				}
				if (i == crates.length)
				{
					hero.phase = 1;
				}
			} else if (hero.row > 1)
			{
				int i = 0;
				for (i = 0; i < crates.length; i++)
				{
					if (crates[i].col == hero.col && crates[i].row == hero.row - 1)
					{
						if (crates[i].type == 4)
						{
							break;
						}
						if (crates[i].type != 0)
						{
							int j = 0;
							for (j = 0; j < crates.length; j++)
							{
								if (crates[j].col == crates[i].col
										&& crates[j].row == crates[i].row - 1)
								{
									// A cleared crate beyond counts as free space, so the push
									// goes ahead; an uncleared one leaves phase unchanged, which
									// blocks the move.
									if (crates[j].type == 0)
									{
										hero.phase = 2;
										crates[i].moving = true;
									}
									break;
								}
							}

							// j below crates.length means a crate was found beyond and was handled
							// above; otherwise the cell beyond is empty and the push is allowed
							// unless it is the goal's cell.
							if ((crates[i].col == goal.col && crates[i].row == goal.row + 1)
									|| j != crates.length)
							{
								break;

							} else
							{
								hero.phase = 2;
								crates[i].moving = true;
							}
							break;

						}
					}
				}
				// Reaching the end of the loop means no blocking crate was in the target cell, so
				// the hero just walks.
				if (i == crates.length)
				{
					hero.phase = 1;
				}
			}
			break;
		// Left mirrors up, using column 1 as the last column it can walk from into the edge column
		// 0.
		case 1:
			if (hero.col == 1)
			{
				int i = 0;
				for (i = 0; i < crates.length; i++)
				{
					if (crates[i].col == hero.col - 1 && crates[i].row == hero.row
							&& crates[i].type != 0)
					{
						break;
					}
				}
				if (i == crates.length)
				{
					hero.phase = 1;
				}

			} else if (hero.col > 1)
			{
				int i = 0;
				for (i = 0; i < crates.length; i++)
				{
					if (crates[i].col == hero.col - 1 && crates[i].row == hero.row)
					{
						if (crates[i].type == 4)
						{
							break;
						}
						if (crates[i].type != 0)
						{
							int j = 0;
							for (j = 0; j < crates.length; j++)
							{
								if (crates[j].col == crates[i].col - 1
										&& crates[j].row == crates[i].row)
								{
									if (crates[j].type == 0)
									{
										hero.phase = 2;
										crates[i].moving = true;
									}
									break;
								}
							}

							if ((crates[i].col == goal.col + 1 && crates[i].row == goal.row)
									|| j != crates.length)
							{
								break;

							} else
							{
								hero.phase = 2;
								crates[i].moving = true;
							}
							break;

						}
					}
				}
				if (i == crates.length)
				{
					hero.phase = 1;
				}
			}
			break;

		// Down mirrors up, using row 6 as the last row it can walk from into the bottom row 7.
		case 2:
			if (hero.row == 6)
			{

				int i = 0;
				for (i = 0; i < crates.length; i++)
				{
					if (crates[i].col == hero.col && crates[i].row == hero.row + 1
							&& crates[i].type != 0)
					{
						break;
					}
				}
				if (i == crates.length)
				{
					hero.phase = 1;
				}
			} else if (hero.row < 6)
			{
				int i = 0;
				for (i = 0; i < crates.length; i++)
				{
					if (crates[i].col == hero.col && crates[i].row == hero.row + 1)
					{
						if (crates[i].type == 4)
						{
							break;
						}
						if (crates[i].type != 0)
						{
							int j = 0;
							for (j = 0; j < crates.length; j++)
							{
								if (crates[j].col == crates[i].col
										&& crates[j].row == crates[i].row + 1)
								{
									if (crates[j].type == 0)
									{
										hero.phase = 2;
										crates[i].moving = true;
									}
									break;
								}
							}

							if ((crates[i].col == goal.col && crates[i].row == goal.row - 1)
									|| j != crates.length)
							{
								break;

							} else
							{
								hero.phase = 2;
								crates[i].moving = true;
							}
							break;

						}
					}
				}
				if (i == crates.length)
				{
					hero.phase = 1;
				}
			}
			break;

		// Right mirrors up, using column 12 as the last column it can walk from into the edge
		// column 13.
		case 3:
			if (hero.col == 12)
			{

				int i = 0;
				for (i = 0; i < crates.length; i++)
				{
					if (crates[i].col == hero.col + 1 && crates[i].row == hero.row
							&& crates[i].type != 0)
					{
						break;
					}
				}
				if (i == crates.length)
				{
					hero.phase = 1;
				}
			} else if (hero.col < 12)
			{
				int i = 0;
				for (i = 0; i < crates.length; i++)
				{
					if (crates[i].col == hero.col + 1 && crates[i].row == hero.row)
					{
						if (crates[i].type == 4)
						{
							break;
						}
						if (crates[i].type != 0)
						{
							int j = 0;
							for (j = 0; j < crates.length; j++)
							{
								if (crates[j].col == crates[i].col + 1
										&& crates[j].row == crates[i].row)
								{
									if (crates[j].type == 0)
									{
										hero.phase = 2;
										crates[i].moving = true;
									}
									break;
								}
							}

							if ((crates[i].col == goal.col - 1 && crates[i].row == goal.row)
									|| j != crates.length)
							{
								break;

							} else
							{
								hero.phase = 2;
								crates[i].moving = true;
							}
							break;

						}
					}
				}
				if (i == crates.length)
				{
					hero.phase = 1;
				}
			}
			break;

		}

	}

	/**
	 * Only sets state and flags; movement, scrolling and animation happen in the next painted
	 * frame.
	 */
	protected void keyPressed(int keyCode)
	{
		switch (state)
		{
		case STATE_MENU:
			switch (keyCode)
			{
			case KEY_DOWN:
			case KEY_NUM8:
				menuIndex++;
				if (menuIndex == 6)
				{
					menuIndex = 0;
				}
				break;
			case KEY_UP:
			case KEY_NUM2:
				menuIndex--;
				if (menuIndex == -1)
				{
					menuIndex = 5;
				}
				break;
			case KEY_FIRE:
			case KEY_SOFT_LEFT:
				switch (menuIndex)
				{

				case 0:
					// state is set to the intro before loadImages so the intro images load;
					// loadMap prepares level 1 while the intro plays.
					state = STATE_INTRO_GUT;
					introCounter = 0;
					level = 1;
					loadMap();
					levelReady = false;
					panDir = 1;
					loadImages();
					break;
				case 1:
					state = STATE_LEVEL_SELECT;
					break;
				case 2:
					returnToMenu = true;
					state = STATE_SOUND;
					break;
				case 3:
					returnToMenu = true;
					state = STATE_HELP_MENU;
					break;
				case 4:
					state = STATE_ABOUT;
					break;
				case 5:
					midlet.notifyDestroyed();
					break;
				}
				break;

			}
			break;

		case STATE_MAP:
			// Input is ignored while a key is held, a step is animating or the level-start pan is
			// running, so each step starts from a resting hero on a cell.
			if (keyHeld || hero.phase != 0 || !levelReady)
			{
				break;
			}
			switch (keyCode)
			{
			case KEY_UP:
			case KEY_NUM2:
				hero.dir = 0;
				keyHeld = true;
				break;
			case KEY_LEFT:
			case KEY_NUM4:
				hero.dir = 1;
				keyHeld = true;
				break;
			case KEY_DOWN:
			case KEY_NUM8:
				hero.dir = 2;
				keyHeld = true;
				break;
			case KEY_RIGHT:
			case KEY_NUM6:
				hero.dir = 3;
				keyHeld = true;
				break;
			case KEY_SOFT_LEFT:
				state = STATE_GAME_MENU;
				gameMenuIndex = 0;
				break;
			case KEY_NUM1:
				// Slot stepIndex holds the current state, so undo restores slot stepIndex - 1;
				// after two steps, stepIndex 2 becomes 1 with hero and crates as after the first
				// step.
				if (stepIndex > 0)
				{
					pressedKey = KEY_NUM1;
					hero.col = heroHistory[stepIndex - 1].col;
					hero.row = heroHistory[stepIndex - 1].row;
					hero.phase = 0;
					hero.dir = heroHistory[stepIndex - 1].dir;
					for (int i = 0; i < crateCount; i++)
					{

						crates[i].col = crateHistory[stepIndex - 1][i].col;
						crates[i].row = crateHistory[stepIndex - 1][i].row;
						crates[i].type = crateHistory[stepIndex - 1][i].type;
						crates[i].moving = false;
					}
					offsetX = xPositions[hero.col];
					stepIndex--;
				}
				break;
			case KEY_NUM3:

				// The pressed-button frame shows only when the hero has left its start cell, but
				// the reset always runs.
				if (hero.col != heroStart.col || hero.row != heroStart.row)
				{
					pressedKey = KEY_NUM3;
				}
				offsetX = xPositions[heroStart.col];
				stepIndex = 0;
				hero.col = heroStart.col;
				hero.row = heroStart.row;
				hero.phase = 0;
				hero.dir = heroStart.dir;
				heroHistory[0].col = hero.col;
				heroHistory[0].row = hero.row;
				heroHistory[0].phase = hero.phase;
				heroHistory[0].dir = hero.dir;
				for (int i = 0; i < crates.length; i++)
				{
					crates[i].col = startCrates[i].col;
					crateHistory[0][i].col = crates[i].col;

					crates[i].row = startCrates[i].row;
					crateHistory[0][i].row = crates[i].row;

					crates[i].type = startCrates[i].type;
					crateHistory[0][i].type = crates[i].type;

					crates[i].moving = false;
					crateHistory[0][i].moving = crates[i].moving;
				}
				break;
			// KEY_POUND is the Canvas code for '#'; pan mode remembers the current view so it can
			// return to it.
			case KEY_POUND:
				state = STATE_PAN;
				panDir = 0;
				targetX = offsetX;
				break;

			}
			break;
		case STATE_LEVEL_SELECT:
			switch (keyCode)
			{
			case KEY_UP:
			case KEY_NUM2:
				// Level selection wraps between 1 and maxLevel in both directions.
				level--;
				if (level <= 0)
				{
					level = maxLevel;
				}
				break;
			case KEY_DOWN:
			case KEY_NUM8:
				level++;
				if (level > maxLevel)
				{
					level = 1;
				}
				break;
			case KEY_FIRE:
			case KEY_SOFT_LEFT:

				// state is set to STATE_MAP before loadImages so the board images load, and the
				// view and pan are reset for the new level.
				state = STATE_MAP;
				loadImages();
				timer = System.currentTimeMillis();
				loadMap();
				levelReady = false;
				panDir = 1;
				offsetX = 52;
				needMusic = true;
				break;
			case KEY_SOFT_RIGHT:
				state = STATE_MENU;

			}
			break;
		case STATE_GAME_MENU:
			switch (keyCode)
			{
			case KEY_DOWN:
			case KEY_NUM8:
				gameMenuIndex++;
				if (gameMenuIndex == 5)
				{
					gameMenuIndex = 0;
				}
				break;

			case KEY_UP:
			case KEY_NUM2:
				gameMenuIndex--;
				if (gameMenuIndex == -1)
				{
					gameMenuIndex = 4;
				}
				break;

			case KEY_FIRE:
			case KEY_SOFT_LEFT:
				switch (gameMenuIndex)
				{

				case 0:
					state = STATE_MAP;
					break;
				case 1:
					returnToMenu = false;
					state = STATE_SOUND;
					break;
				case 2:
					returnToMenu = false;
					state = STATE_HELP_MENU;
					break;
				case 3:
					state = STATE_MENU;
					menuIndex = 0;
					break;
				case 4:
					midlet.notifyDestroyed();
					break;
				}
				break;

			}

			break;
		case STATE_HELP_MENU:
			switch (keyCode)
			{
			case KEY_DOWN:
			case KEY_NUM8:
				helpIndex++;
				if (helpIndex > 2)
				{
					helpIndex = 0;
				}
				break;

			case KEY_UP:
			case KEY_NUM2:
				helpIndex--;
				if (helpIndex < 0)
				{
					helpIndex = 2;
				}
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
				state = STATE_HELP_PAGE;
				helpScroll[helpIndex] = 50;
				break;
			case KEY_SOFT_RIGHT:
				helpIndex = 0;
				if (returnToMenu)
				{
					state = STATE_MENU;
				} else
				{
					state = STATE_GAME_MENU;
				}
				break;
			}
			break;
		case STATE_HELP_PAGE:
			switch (keyCode)
			{
			case KEY_NUM2:
			case KEY_UP:
				scrollDir = 1;
				break;
			case KEY_NUM8:
			case KEY_DOWN:
				scrollDir = 2;
				break;
			case KEY_SOFT_RIGHT:
				state = STATE_HELP_MENU;
				break;
			}
			break;

		case STATE_ABOUT:
			switch (keyCode)
			{
			case KEY_SOFT_RIGHT:
				state = STATE_MENU;
				break;
			}
			break;
		// Any key skips to the next intro scene or to the board.
		case STATE_INTRO_GUT:
			introCounter = 0;
			state = STATE_INTRO_HERO;
			loadImages();
			break;
		case STATE_INTRO_HERO:
			state = STATE_MAP;
			loadImages();
			timer = System.currentTimeMillis();
			break;
		case STATE_PAN:
			switch (keyCode)
			{
			// Left raises offsetX (panDir 2) and right lowers it (panDir 1); '#' starts the return
			// to targetX.
			case KEY_LEFT:
			case KEY_NUM4:
				panDir = 2;
				break;
			case KEY_RIGHT:
			case KEY_NUM6:
				panDir = 1;
				break;
			case KEY_POUND:
				panDir = 3;
				frameCounter = 0;
				break;
			}
			break;
		case STATE_SOUND:
			switch (keyCode)
			{
			case KEY_SOFT_RIGHT:
				// Cancelling restores the last confirmed choice, so the highlight matches the
				// sound setting next time.
				soundChoice = soundConfirmed;
				if (returnToMenu)
				{
					state = STATE_MENU;
				} else
				{
					state = STATE_GAME_MENU;
				}
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
				if (soundChoice == 0)
				{
					soundOn = true;
				} else
				{
					soundOn = false;
				}
				soundConfirmed = soundChoice;
				if (returnToMenu)
				{
					state = STATE_MENU;
				} else
				{
					state = STATE_GAME_MENU;
				}
				break;
			case KEY_UP:
			case KEY_DOWN:
			case KEY_NUM2:
			case KEY_NUM8:
				if (soundChoice == 0)
				{
					soundChoice = 1;
				} else
				{
					soundChoice = 0;
				}
			}
		}

	}

	/**
	 * Any release stops held stepping and help scrolling; in pan mode it stops scrolling unless
	 * the view is returning to targetX.
	 */
	protected void keyReleased(int keyCode)
	{
		keyHeld = false;
		scrollDir = 0;
		if (state == STATE_PAN && panDir != 3)
		{
			panDir = 0;
		}

	}

	public void showNotify()
	{
		// Restores the state saved by hideNotify; both only act while the board shows.
		paused = false;
		if (state == STATE_MAP)
		{
			state = savedState;
		}
	}

	public void hideNotify()
	{
		// Pausing stops run's inner loop, so no repaints and no game logic run while the canvas is
		// hidden.
		paused = true;

		if (state == STATE_MAP)
		{
			stopMusic();
			savedState = state;
		}
	}

	/**
	 * Runs while gameThread is this thread. repaint only queues a paint, so frame pacing sleeps
	 * away whatever is left of frameDelay after the request.
	 */
	public void run()
	{
		while (gameThread == Thread.currentThread())
		{
			long startTime;

			while (!paused)
			{
				startTime = System.currentTimeMillis();

				repaint();

				long endTime = System.currentTimeMillis();

				if (endTime - startTime < frameDelay)
				{
					try
					{
						Thread.sleep(frameDelay - (endTime - startTime));
					} catch (Exception e)
					{
					}
				}

				// Requests garbage collection every 2001 frames.
				if (gcCounter < 2000)
				{
					gcCounter++;
				} else
				{
					gcCounter = 0;
					System.gc();
				}
			}
		}
	}

	/**
	 * A board cell item: type 0 is cleared, type 4 is the stone type that blocks pushes and
	 * petrifies crates pushed next to it, and moving is true during its three-frame push.
	 */
	class Crate
	{
		int col;
		int row;
		int type;
		boolean moving;
	}

	/**
	 * Board cell of the goal, which checkCaught tests against the hero.
	 */
	class Goal
	{
		int col;
		int row;
	}

	/**
	 * phase is 0 standing, 1 walking or 2 pushing; dir is 0 up, 1 left, 2 down or 3 right.
	 */
	class HeroState
	{
		int col;
		int row;
		int phase;
		int dir;
	}

}
