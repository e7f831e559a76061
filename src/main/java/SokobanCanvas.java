/*
 * Runs a tile-based box-pushing puzzle game on a MIDP canvas. A background thread calls
 * updateState about every 50 ms, and updateState dispatches on the static state to the intro,
 * menu, level-loading, play, level-exit and error handlers. Each handler draws into a 176x176 back
 * buffer, which paint centres on the screen. Key callbacks only set static pressed flags, which
 * the handlers read and reset through clearInput. Images live in one indexed array that each phase
 * loads and unloads, and level maps come from a packed resource whose boxes and player become
 * records in the entities array. Music, sound and the highest reached level persist in a
 * three-byte record.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class SokobanCanvas extends Canvas implements CommandListener, Runnable {
	public static boolean paused = false;
	/**
	 * Values are -1 exit, 0 init, 1 intro, 2 menus, 3 level loading, 4 play, 6 return to menu and
	 * 7 load error; updateState switches on it.
	 */
	private static int state;		/* Game state */
	private static int stateTimer;	/* Timer used to delay state changes */
	/**
	 * During play the values are 0 start, 1 level banner, 2 player control, 3 exit animation, 4
	 * complete banner, 5 advance, 7 pause menu and 8 closing text after the last level.
	 */
	private static int subState;	/* State used by states' internal execution loops */
	private static int savedSubState;
	/**
	 * Menu page shown in state 2: 7 music prompt, -1 load menu assets, 0 main, 1 options, 2 and 3
	 * text pages, 4 quit prompt, 5 level select, 6 start a game.
	 */
	private static int screen;		/* Currently displayed screen */
	public boolean moving = false;
	public boolean landing = false;
	public int frameCount;
	public int[] walkFrames = { 0, 1, 2, 1 }; /* Player walk animation frames */
	public int[] winFrames = { 0, 1, 2, 3, 2, 1 }; /* Level-complete animation frames */
	public int levelIndex;
	/**
	 * Raised by loadMap whenever a higher level is loaded, and stored as one byte; the level
	 * selector clamps levelIndex to it.
	 */
	public int maxLevel = 0; /* Maximum level the player is capable of playing */
	public int worldIndex;
	public int worldOffset;
	public int musicOn = 1; /* Switch used to start and stop music */
	public int soundOn = 1;
	public static int screenW, screenH;	/* Screen width and height */
	public static int mapW, mapH;
	/**
	 * Set by keyPressed and reset together by clearInput; handlers that act on a key clear them so
	 * one press is not handled twice.
	 */
	public static boolean upPressed, downPressed, leftPressed, rightPressed, firePressed;
	public static String[] menuItems;
	public static String[] messageLines;
	public int introStep;
	public int savedMenuSel;
	public int menuScroll;
	public int animFrame;
	public int entityCount;
	public int animTick;
	public int spriteFrame;
	public int levelAnimStep;
	public boolean musicPlaying = false;
	public int playerX;
	public int playerY;
	public int playerEntityIndex;
	public int playerDrawX;
	public int playerDrawY;
	public int scrollX;
	public int scrollY;
	public int pushX;
	public int pushY;
	public int moveStep;
	public Image playerSprite;
	public Image backBuffer;
	public boolean inputReleased;
	public Image[] images;
	public Image[] tileImages;
	public Player musicPlayer;
	/**
	 * Four ints per entity: type (1 box, 12 player), map column, map row and a 1-based id; 128
	 * ints hold 32 entities. sortEntities moves records between slots, so code keeps ids and looks
	 * slots up with findEntityIndex.
	 */
	public int[] entities;
	/**
	 * Level bytes in row-major order, index x + y * mapW. Moves never write it, so a restart can
	 * rebuild entities from it.
	 */
	public byte[] mapData;
	public int moveDx = 0;
	public int moveDy = 0;
	/**
	 * Id of the box travelling with the current step, or -1; drawing offsets it by the scroll, and
	 * the step end places it one cell ahead of the player.
	 */
	public int carriedEntity = -1;
	public int landingEntity = -1;
	private static int menuSel;
	private static int[] menuIds;
	private static int[] savedMenuIds;
	private static int[] levelSizes;
	private Graphics bufferGraphics;
	private Graphics tileGraphics;
	private static int[] menuSource;
	/**
	 * Each menu array lists indexes into StringLoader.loadedStrings that loadMenuItems copies into
	 * menuItems; labels equal to "#" act as spacers.
	 */
	public static final int[] menuMain = new int[] { 2, 3, 4, 5, 6 }; // MENU
	public static final int[] menuOptions = new int[] { 3, 21, 0, 0, 21, 26 }; // OPTIONS
	public static final int[] menuQuit = new int[] { 11, 21, 12, 13 }; // QUIT CONFIRMATION
	public static final int[] menuMusic = new int[] { 27, 21, 12, 13 }; // MUSIC ON/OFF
	public static final int[] menuSelect = new int[] { 23, 21, 19, 22, 21, 26 }; // SELECT LEVEL
	public static final int[] menuPause = new int[] { 14, 21, 15, 16, 17 }; // IN-GAME PAUSE MENU
	public static final String[] digits = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

	/**
	 * Once state is 7 only -1 can replace it, so a failed image load keeps the error handler
	 * running until fire exits. Direct assignments to state skip this rule.
	 */
	private static void setState(int newState) {
		if (state != 7 || newState == -1)
			state = newState;
	}
	private void unloadImage(int index) {
		this.images[index] = null;
	}
	/**
	 * Any failure sets the error state instead of throwing, and the slot keeps its old value.
	 */
	private void loadImage(int index) {
		try {
			this.images[index] = Image.createImage("/" + GameTables.resourceNames[index] + ".png");
		} catch (Exception err) {
			setState(7); /* Image loading error */
			System.out.println("Load error: " + GameTables.resourceNames[index] + " (" + index + ")");
		}
	}
	/**
	 * Music starts only when enabled and while in the menu state; the MIDI player loops forever
	 * (-1), and a failure only prints a stack trace.
	 */
	private void startMusic() {
		try {
			if (this.musicOn == 1) {
				if (state == 2) {
					InputStream in;
					if ((in = this.getClass().getResourceAsStream("/music.mid")) != null) {
						this.musicPlayer = Manager.createPlayer(in, "audio/midi");
						if (this.musicPlayer != null) {
							this.musicPlayer.realize();
							this.musicPlayer.prefetch();
							this.musicPlayer.setLoopCount(-1);
							this.musicPlayer.start();
							this.musicPlaying = true;
						}
						in.close();
					}
				}
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	/**
	 * Uses the same menu-state condition as startMusic, so the player is closed only while state
	 * is still 2.
	 */
	private void stopMusic() {
		try {
			if (this.musicPlaying && state == 2) {
				this.musicPlayer.close();
				this.musicPlaying = false;
			}
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
	/**
	 * Records are read before the loop thread starts, so the first frames already see the stored
	 * music and sound choices and maxLevel. The 36 size slots match the levels 0 to 35 that
	 * updateGame plays through.
	 */
	public SokobanCanvas() {
		this.inputReleased = false;
		Display.getDisplay(Main.midlet).setCurrent(this);
		this.setCommandListener(this);
		this.entities = new int[128];
		levelSizes = new int[36];
		this.loadRecords();
		new Thread(this).start();
		return;
	}
	/* Main game loop */
	public final void run() {
		// Each pass updates, draws and flushes the repaint synchronously, then clears input only
		// if a key was released, so a held key keeps its flag until release.
		this.frameCount = 0;
		long startTime;
		setState(0); /* Initialize game */
		try {
			while (state != -1) {
				startTime = System.currentTimeMillis();
				if (!paused) {
					this.updateState();
					this.repaint();
					this.serviceRepaints();
					if (this.inputReleased)
						clearInput();
				}
				/* Delay the next loop by 50ms, minus the update time */
				long time;
				// Example: an update taking 12 ms waits 38 ms, which keeps about 20 frames per
				// second; slower frames only yield.
				if ((time = System.currentTimeMillis() - startTime) < 50L) {
					synchronized (this) {
						this.wait(50L - time);
					}
				} else {
					Thread.yield();
				}
				this.frameCount++;
			}
		} catch (InterruptedException err) {}
		
		// Reached when state becomes -1 or the wait is interrupted.
		Main.midlet.destroyApp(true); /* No more loops, exit! */
		return;
	}
	/* Calls the method corresponding to the current state, also updating the state if required */
	private void updateState() {
		switch (state) {
		case -1:
			/* Game is over, exit */
			return;
		case 0:
			this.initGame();
			return;
		case 1:
			this.playIntro();
			return;
		case 2:
			this.drawScreen();
			return;
		case 3:
			this.prepareLevel();
			return;
		case 4:
			this.updateGame();
			return;
		case 5:
			return;
		case 6:
			this.finishLevel();
			return;
		case 7:
			this.handleError();
			return;
		}
	}
	/**
	 * The back buffer is always 176x176 whatever the screen size; it starts black so the intro can
	 * reveal logos over it.
	 */
	private void initGame() {
		screenW = this.getWidth();
		screenH = this.getHeight();
		this.backBuffer = Image.createImage(176, 176);
		this.bufferGraphics = this.backBuffer.getGraphics();
		this.images = new Image[30];
		for (int idx = 0; idx < 3; idx++)
			this.loadImage(0 + idx);
		
		this.bufferGraphics.setColor(0x000000);
		this.bufferGraphics.fillRect(0, 0, 176, 176);
		this.introStep = 1;
		stateTimer = 0;
		setState(1);
		return;
	}
	private void playIntro() {
		int idx;
		/* Draw the current logo line by line */
		if (stateTimer < 30) {
			// Band idx starts at frame idx and fills from its middle outward, two 1-pixel rows per
			// frame at offsets 3-k and 4+k, where k = stateTimer - idx. Example: band 0 gets rows
			// 3 and 4 at frame 0, rows 2 and 5 at frame 1, and rows 0 and 7 at frame 3; after that
			// n is negative and the band is skipped.
			for (idx = 0; idx < stateTimer + 1; idx++) {
				int n;
				if ((n = 30 / 10 - stateTimer + idx) >= 0) {
					this.bufferGraphics.setClip(0, idx * 8 + n, 176, 1);
					this.bufferGraphics.drawImage(this.images[0 + this.introStep], 0, 0, Graphics.TOP | Graphics.LEFT);
					this.bufferGraphics.setClip(0, idx * 8 + 4 + stateTimer - idx, 176, 1);
					this.bufferGraphics.drawImage(this.images[0 + this.introStep], 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		stateTimer++;
		/* Quit logo */
		if (stateTimer > 80) {
			this.introStep++; /* Draw next logo */
			if (this.introStep == 3) {
				/* Last logo shown, unload all intro images */
				for (idx = 0; idx < 3; idx++)
					this.unloadImage(0 + idx);
				System.gc();
				this.levelIndex = 0;
				setState(2); /* Display menu */
				// The menu opens on the music prompt with item 2, the first selectable one,
				// highlighted.
				menuSel = 2;
				screen = 7;
				this.loadImage(11); /* Box frame tiles */
				this.loadImage(7); /* Font */
				this.loadImage(8); /* Scroll arrow */
				// A failure to load the strings is ignored; the menus read
				// StringLoader.loadedStrings directly.
				try {
					StringLoader.loadStrings("/text.utf");
				} catch (Exception err) {}
			}
			stateTimer = 0;
		}
		return;
	}
	/**
	 * Greedy word wrap into messageLines. At each space the text since lineStart is measured, and
	 * while it fits, that space becomes the break point; once it overflows, the line ends at the
	 * remembered space. A single word wider than maxWidth (lineStart == lastSpace) becomes a line
	 * of its own. Text must be non-empty because the closing check reads its last character, and
	 * at most 150 lines are held.
	 */
	private void wrapText(String text, int maxWidth) {
		String[] lines = new String[150];
		int pos = 0;
		int lineCount = 0;
		int lineStart = 0;
		int lastSpace = 0;
		for (; pos < text.length(); pos++) {
			if (text.charAt(pos) == ' ') {
				if (this.textWidth(text.substring(lineStart, pos)) <= maxWidth) {
					lastSpace = pos;
				} else {
					if (lineStart == lastSpace)
						lastSpace = pos;
					lines[lineCount++] = text.substring(lineStart, lastSpace);
					lineStart = lastSpace + 1;
					lastSpace = pos;
				}
			} else if (text.charAt(pos) == '\n') {
				// Both branches end the line at the newline, whatever its width.
				if (this.textWidth(text.substring(lineStart, pos)) <= maxWidth) {
					lines[lineCount++] = text.substring(lineStart, pos);
					lastSpace = lineStart = pos + 1;
				} else {
					lines[lineCount++] = text.substring(lineStart, pos);
					lastSpace = lineStart = pos + 1;
				}
			}
		}
		// The tail after the last break is added when the text does not end in a space or newline;
		// if it overflows, it is split once at the last remembered space.
		if (text.charAt(pos - 1) != '\n' && text.charAt(pos - 1) != ' ')
			if (this.textWidth(text.substring(lineStart, pos)) <= maxWidth) {
				lines[lineCount++] = text.substring(lineStart, pos);
			} else {
				lines[lineCount++] = text.substring(lineStart, lastSpace);
				lines[lineCount++] = text.substring(lastSpace + 1, pos);
			}
		messageLines = new String[lineCount];
		int idx;
		for (idx = 0; idx < lineCount; idx++)
			messageLines[idx] = lines[idx];
		System.gc();
		return;
	}
	/**
	 * Compares array identity, so calling this every frame reuses the copied labels instead of
	 * rebuilding them; menuScroll still resets on each call.
	 */
	private void loadMenuItems(int[] source) {
		this.menuScroll = 0;
		if (menuSource != source) {
			menuItems = new String[source.length];
			for (int idx = 0; idx < menuItems.length; idx++)
				menuItems[idx] = StringLoader.loadedStrings[source[idx]];
			menuSource = source;
		}
		return;
	}
	/**
	 * Sizes the frame from the widest label and the total height, 14 pixels per label and 7 per
	 * spacer, capped at 120x144. Example: three labels 50 wide give a box of 50/8+4 = 10 columns
	 * by 42/8+1 = 6 rows, centred by flags 3.
	 */
	private void drawMenuBox(String[] items) {
		int maxW = 0;
		int totalH = 0;
		for (int idx = 0; idx < items.length; idx++)
			if (items[idx].equals("#")) {
				totalH += 7;
			} else {
				int w;
				if ((w = this.textWidth(items[idx])) > maxW)
					maxW = w;
				totalH += 14;
			}
		if (maxW > 120)
			maxW = 120;
		if (totalH > 144)
			totalH = 144;
		this.drawBox(0, 0, maxW / 8 + 4, totalH / 8 + 1, 3);
		return;
	}
	/**
	 * With hasTitle true the first two items can never be highlighted. Up and down wrap around
	 * and skip spacers, so at least one non-spacer item must lie in range or the loop never ends.
	 */
	private void drawMenu(int x, int y, boolean hasTitle) {
		int minSel;
		if (hasTitle) {
			minSel = 2;
		} else {
			minSel = 0;
		}
		this.drawList(menuItems, x, y, true, true);
		if (upPressed) {
			do
				if (--menuSel < minSel) {
					menuSel = menuItems.length - 1;
				}
			while (menuItems[menuSel].equals("#"));
			clearInput();
		}
		if (downPressed) {
			do
				if (++menuSel > menuItems.length - 1) {
					menuSel = minSel;
				}
			while (menuItems[menuSel].equals("#"));
			clearInput();
		}
		return;
	}
	/**
	 * visibleRows counts the 14-pixel rows that fit in 176 - x - y - 16, for example 10 when x = y
	 * = 8. Longer lists show a window starting at menuScroll, with arrows from image 8 above and
	 * below, and non-selectable lists scroll it with up and down. Labels are always centred
	 * horizontally.
	 */
	private void drawList(String[] items, int x, int y, boolean selectable, boolean withBox) {
		if (withBox)
			this.drawMenuBox(items);
		int visibleRows = (176 - x - y - 12 - 4) / 14;
		int totalH = 0;
		for (int idx = 0; idx < items.length; idx++)
			if (items[idx].equals("#")) {
				totalH += 7;
			} else {
				totalH += 14;
			}
		int visibleCount;
		int startY;
		if (items.length > visibleRows) {
			visibleCount = visibleRows;
			startY = (176 - (visibleRows * 14 + 12 + 4)) / 2;
		} else {
			visibleCount = items.length;
			startY = (176 - x - y - totalH) / 2 + x;
		}
		int arrowX = 82;
		if (this.menuScroll != 0) {
			this.bufferGraphics.setClip(82, startY, 12, 6);
			this.bufferGraphics.drawImage(this.images[8], 82, startY, Graphics.TOP | Graphics.LEFT);
		}
		if (items.length > visibleRows) {
			startY += 8;
		}
		for (int row = this.menuScroll; row < this.menuScroll + visibleCount; row++)
			if (items[row].equals("#")) {
				startY += 7;
			} else {
				int w = this.drawText(0, startY, items[row], 1);
				// The highlighted label gets markers 8 pixels left of the centred text and 3
				// pixels past its end; arrowX then also places the down arrow.
				if (selectable && row == menuSel) {
					int cursorX = (176 - w) / 2;
					cursorX -= 8;
					int cursorY = startY;
					this.bufferGraphics.setClip(cursorX, cursorY, 6, 12);
					this.bufferGraphics.drawImage(this.images[8], cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
					arrowX = cursorX + (w + 3 + 6);
					this.bufferGraphics.setClip(arrowX, cursorY, 6, 12);
					this.bufferGraphics.drawImage(this.images[8], arrowX - 6, cursorY, Graphics.TOP | Graphics.LEFT);
				}
				startY += 14;
			}
		startY += 2;
		if (this.menuScroll + visibleRows < items.length) {
			this.bufferGraphics.setClip(arrowX, startY, 12, 6);
			this.bufferGraphics.drawImage(this.images[8], arrowX, startY - 6, Graphics.TOP | Graphics.LEFT);
		}
		if (!selectable) {
			if (upPressed && this.menuScroll > 0) {
				this.menuScroll--;
				clearInput();
			}
			if (downPressed && this.menuScroll < items.length - visibleRows) {
				this.menuScroll++;
				clearInput();
			}
		}
		return;
	}
	/**
	 * Every page except the music prompt first redraws the background and two animated strips,
	 * each cycling through 9 frames 21 pixels wide, one frame per two ticks.
	 */
	private void drawScreen() {
		if (screen == 7) {
			this.bufferGraphics.setColor(6292224);
			this.bufferGraphics.setClip(0, 0, 176, 176);
			this.bufferGraphics.fillRect(0, 0, 176, 176);
			this.loadMenuItems(menuMusic);
			this.drawMenu(0, 0, true);
			// Item 2 turns music on and any other choice turns it off; the menu assets load on the
			// next frame through screen -1.
			if (firePressed) {
				if (menuSel == 2) {
					musicOn = 1;
				} else {
					musicOn = 0;
				}
				clearInput();
				screen = -1;
			}
		} else if (screen == -1) {
			menuSel = 0;
			screen = 0;
			this.loadImage(9); /* Menu background */
			this.loadImage(10); /* Menu animation */
			this.startMusic();
		} else {
			/* Draw menu background */
			this.bufferGraphics.setClip(0, 0, 176, 176);
			this.bufferGraphics.drawImage(this.images[9], 0, 0, Graphics.TOP | Graphics.LEFT);
			/* Draw menu animation */
			this.bufferGraphics.setClip(4, 0, 21, 54);
			this.bufferGraphics.drawImage(this.images[10], 4 - (this.frameCount >> 1) % 9 * 21, 0, Graphics.TOP | Graphics.LEFT);
			this.bufferGraphics.setClip(151, 0, 21, 54);
			this.bufferGraphics.drawImage(this.images[10], 151 - (this.frameCount >> 1) % 9 * 21, 0, Graphics.TOP | Graphics.LEFT);
			if (screen == 0) { /* Draw main menu */
				this.loadMenuItems(menuMain);
				this.drawMenu(0, 0, false);
				if (firePressed) { /* Enter new sub-menu */
					clearInput();
					// The main-menu item index becomes the screen number: item 0 starts play, 1
					// opens options, 2 and 3 the text pages and 4 the quit prompt.
					screen = menuSel;
					if (screen == 3) {
						this.wrapText(StringLoader.loadedStrings[0], 144);
					}
					if (screen == 2) {
						this.wrapText(StringLoader.loadedStrings[1], 144);
					}
					if (screen == 4 || screen == 1) {
						menuSel = 2;
					} else {
						menuSel = 0;
					}
					this.menuScroll = 0;
					// Level selection is offered only once maxLevel is above 0; otherwise play
					// starts directly.
					if (screen == 0) { /* Start level selection */
						if (this.maxLevel != 0) {
							screen = 5;
							menuSel = 2;
						} else {
							screen = 6;
						}
					}
				}
			} else if (screen == 5) { /* Level selection menu */
				this.loadMenuItems(menuSelect);
				// Shows the level as world-level with 9 levels per world; levelIndex 10 reads 2-2.
				menuItems[2] = formatNumber(this.levelIndex / 9 + 1) + "-" + formatNumber(this.levelIndex % 9 + 1);
				this.drawMenu(0, 0, true);
				if (leftPressed && menuSel == 2) {
					this.levelIndex--;
					if (this.levelIndex < 0)
						this.levelIndex = 0;
					clearInput();
				} else if (rightPressed && menuSel == 2) {
					this.levelIndex++;
					if (this.levelIndex > this.maxLevel) {
						this.levelIndex = this.maxLevel;
					}
					clearInput();
				} else if (firePressed) {
					if (menuSel == 2) {
						this.levelIndex++;
						if (this.levelIndex > this.maxLevel) {
							this.levelIndex = 0;
						}
						clearInput();
					} else if (menuSel == 3) {
						screen = 6;
					} else if (menuSel == 5) {
						screen = 0;
						menuSel = 0;
						clearInput();
					}
				}
			} else if (screen == 1) { /* Options menu */
				this.loadMenuItems(menuOptions);
				if (musicOn == 1) {
					menuItems[2] = StringLoader.loadedStrings[7] + StringLoader.loadedStrings[9];
				} else {
					menuItems[2] = StringLoader.loadedStrings[7] + StringLoader.loadedStrings[8];
				}
				if (soundOn == 1) {
					menuItems[3] = StringLoader.loadedStrings[25] + StringLoader.loadedStrings[12];
				} else {
					menuItems[3] = StringLoader.loadedStrings[25] + StringLoader.loadedStrings[13];
				}
				this.drawMenu(0, 0, true);
				if (firePressed) {
					if (menuSel == 5) {
						menuSel = 1;
						screen = 0;
					} else if (menuSel == 2) {
						// Toggles between 1 and 0 and starts or stops the music at once; both
						// calls act only in the menu state, which holds here.
						musicOn ^= 1;
						if (musicOn == 0) {
							this.stopMusic();
						} else {
							this.startMusic();
						}
					} else if (menuSel == 3) {
						soundOn ^= 1;
					}
					clearInput();
				}
			} else if (screen == 3) { /* Draw text page */
				this.drawList(messageLines, 8, 8, false, true);
				if (firePressed) {
					clearInput();
					screen = 0;
					menuSel = 3;
				}
			} else if (screen == 2) { /* Draw text page */
				this.drawList(messageLines, 8, 8, false, true);
				if (firePressed) {
					clearInput();
					screen = 0;
					menuSel = 2;
				}
			} else if (screen == 4) { /* Draw quit confirmation menu */
				this.loadMenuItems(menuQuit);
				this.drawMenu(0, 0, true);
				if (firePressed) {
					// Item 2 stops the music and sets state -1, which ends the loop in run and
					// destroys the MIDlet.
					if (menuSel == 2) {
						this.stopMusic();
						setState(-1); /* Exit game */
					} else {
						screen = 0; /* Keep playing */
						menuSel = 4;
					}
					clearInput();
				}
			}
			// Checked after the page code so a choice made this frame hands over to state 3 on the
			// same frame; the menu images are freed before level images load.
			if (screen == 6) { /*
								 * Menu hierarchy completely navigated, start a
								 * game!
								 */
				stateTimer = 0;
				this.stopMusic();
				clearInput();
				this.unloadImage(9); /* Menu background */
				this.unloadImage(10); /* Menu animation */
				setState(3);
			}
		}
		return;
	}
	/**
	 * Frees the images prepareLevel loaded for the current worldOffset, so it must run before
	 * levelIndex moves to another world.
	 */
	private void unloadLevelImages() {
		int idx;
		for (idx = 0; idx < 4; idx++)
			this.unloadImage(3 + idx);
		this.unloadImage(18 + this.worldOffset);
		this.unloadImage(19 + this.worldOffset);
		this.unloadImage(20 + this.worldOffset);
		this.unloadImage(16);
		for (idx = 0; idx < 4; idx++)
			this.unloadImage(12 + idx);
		return;
	}
	/**
	 * Fills the buffer and shows the loading string in a centred box; callers draw it one frame
	 * before slow loading so it is painted first.
	 */
	private void drawTitleCard() {
		this.bufferGraphics.setColor(6292224);
		this.bufferGraphics.setClip(0, 0, 176, 176);
		this.bufferGraphics.fillRect(0, 0, 176, 176);
		this.drawText(0, 0, StringLoader.loadedStrings[18], 3);
		return;
	}
	/**
	 * Takes two frames: the first only draws the title card, the second loads. The tileset 18 +
	 * worldOffset must load before loadMap, which slices it into tiles. There are three images per
	 * world, so levelIndex 35 gives worldIndex 3 and images 27 to 29, the last slots of the
	 * 30-entry array.
	 */
	private void prepareLevel() {
		int idx;
		if (stateTimer == 0) {
			this.drawTitleCard();
			stateTimer++;
		} else {
			System.gc();
			this.worldIndex = this.levelIndex / 9;
			this.worldOffset = this.worldIndex * 3;
			this.loadImage(18 + this.worldOffset);
			for (idx = 0; idx < 4; idx++)
				this.loadImage(3 + idx);
			this.loadMap(this.levelIndex, false);
			this.loadImage(19 + this.worldOffset);
			this.loadImage(20 + this.worldOffset);
			this.loadImage(16);
			this.loadImage(17);
			for (idx = 0; idx < 4; idx++)
				this.loadImage(12 + idx);
			stateTimer = 0;
			this.animTick = 0;
			this.scrollX = 0;
			this.scrollY = 0;
			setState(4);
			System.gc();
			subState = 0;
		}
		return;
	}
	/**
	 * Draws a w x h window of a sprite sheet, taken from (srcX, srcY), at (x, y), and skips
	 * sprites wholly outside the buffer.
	 */
	private void drawSprite(Image image, int x, int y, int srcX, int srcY, int w, int h) {
		if (x < 176 && y < 176 && x + w >= 0 && y + h >= 0) {
			this.bufferGraphics.setClip(x, y, w, h);
			this.bufferGraphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		}
		return;
	}
	/**
	 * Returns -1 off the map or for bytes above 15, 255 where a box stands, and otherwise the map
	 * byte. tryMove treats any negative result as blocked. Cells still holding the starting bytes
	 * 1 or 12 stay walkable.
	 */
	private int tileAt(int x, int y) {
		if (x >= 0 && y >= 0 && x < mapW && y < mapH) {
			int tile;
			if ((tile = this.mapData[x + y * mapW]) > 15)
				tile = -1;
			for (int idx = 0; idx < this.entityCount; idx++)
				if (this.entities[idx * 4] == 1) {
					if (this.entities[idx * 4 + 1] == x && this.entities[idx * 4 + 2] == y)
						tile = 255;
				}
			return tile;
		}
		return -1;
	}
	/**
	 * Returns the current slot of the entity with that id, or -1.
	 */
	private int findEntityIndex(int entityId) {
		int found = -1;
		for (int idx = 0; idx < this.entityCount; idx++)
			if (this.entities[idx * 4 + 3] == entityId) {
				found = idx;
			}
		return found;
	}
	/**
	 * A free target cell starts a plain step. A box cell starts a push only if tileAt for the cell
	 * beyond is neither -1 nor 255; the box id goes into carriedEntity and the box moves when the
	 * step completes. Otherwise the player stays put.
	 */
	private void tryMove(int dx, int dy) {
		int targetX = this.playerX + dx;
		int targetY = this.playerY + dy;
		int tile = this.tileAt(targetX, targetY);
		int nextTile = this.tileAt(targetX + dx, targetY + dy);
		if (tile >= 0) {
			if (tile != 255) {
				this.moveDx = dx;
				this.moveDy = dy;
				this.moving = true;
				this.moveStep = 0;
			} else if (nextTile != -1 && nextTile != 255) {
				for (int idx = 0; idx < this.entityCount; idx++)
					if (this.entities[idx * 4 + 1] == targetX && this.entities[idx * 4 + 2] == targetY)
						this.carriedEntity = this.entities[idx * 4 + 3];
				this.moveDx = dx;
				this.moveDy = dy;
				this.moveStep = 0;
				this.moving = true;
			}
		}
		return;
	}
	/**
	 * One play frame: draw the map and entities around the player, run the sub-state flow, advance
	 * any step in progress, then read direction keys when idle. The pause menu is drawn over the
	 * previous picture, which stays in the buffer.
	 */
	private void updateGame() {
		if (subState == 7) {
			this.drawMenu(0, 0, true);
			if (firePressed) {
				// Item 4 leaves for the menu, item 3 resumes, and item 2 restarts by rebuilding
				// entities from the unchanged mapData.
				if (menuSel == 4) {
					stateTimer = 0;
					state = 6;
				} else if (menuSel == 3) {
					subState = savedSubState;
					menuIds = savedMenuIds;
					menuSel = savedMenuSel;
				} else if (menuSel == 2) {
					this.loadMap(this.levelIndex, true);
					subState = savedSubState;
					menuIds = savedMenuIds;
					menuSel = savedMenuSel;
					this.moving = false;
					this.carriedEntity = -1;
					this.animTick = 0;
					this.scrollX = 0;
					this.scrollY = 0;
				}
				clearInput();
			}
		} else {
			this.bufferGraphics.setClip(0, 0, 176, 176);
			this.bufferGraphics.setColor(GameTables.worldColors[this.worldIndex]);
			this.bufferGraphics.fillRect(0, 0, 176, 176);
			int originX;
			int originY;
			// The origin puts the player's cell at (80, 84), minus any step scroll, so the map
			// moves under a fixed player. Example: a player at (3, 5) puts cell (0, 0) at (32,
			// 44).
			int rowStartX = originX = 80 - 16 * this.playerX - this.scrollX;
			int rowStartY = originY = 84 - 8 * this.playerY - this.scrollY;
			for (int row = 0; row < mapH; row++) {
				int saveX = originX;
				int saveY = originY;
				for (int col = 0; col < mapW; col++) {
					int tileId = this.mapData[col + row * mapW];
					if (originX < 176 && originY < 176 && originX + 16 >= 0 && originY + 8 >= 0)
						this.bufferGraphics.drawImage(this.tileImages[tileId], originX, originY, Graphics.TOP | Graphics.LEFT);
					originX += 16;
				}
				originX = saveX;
				originY = saveY + 8;
			}
			/* Sort entities by row so that lower ones are drawn on top */
			sortEntities(this.entities, this.entityCount);
			// Counts boxes standing on map byte 15; with one player record and boxes in all
			// others, entityCount - 1 means every box is placed.
			int boxesOnTarget = 0;
			for (int idx = 0; idx < this.entityCount; idx++) {
				if (this.entities[idx * 4] == 1) { /* Box */
					if (this.mapData[this.entities[idx * 4 + 1] + this.entities[idx * 4 + 2] * mapW] == 15)
						boxesOnTarget++;
					if (this.carriedEntity == this.entities[idx * 4 + 3]) {
						this.pushX = this.scrollX;
						this.pushY = this.scrollY;
					} else {
						this.pushX = 0;
						this.pushY = 0;
					}
					// Box sprites are 19x18, drawn 1 pixel left and 10 up from the cell corner,
					// cycling 6 frames at one frame per two ticks.
					int spriteX = rowStartX + 16 * this.entities[idx * 4 + 1] - 1 + this.pushX;
					int spriteY = rowStartY + 8 * this.entities[idx * 4 + 2] - 10 + this.pushY;
					this.drawSprite(this.images[19 + this.worldOffset], spriteX, spriteY,
							(this.frameCount >> 1) % 6 * 19, 0, 19, 18);
					// Runs for 8 frames after a box lands on byte 15. It draws up to five vertical
					// lines to the top edge, with colours from effectColors in blocks of 40 per
					// world (8 frames x 5 lines) and 0 meaning no line, plus an overlay from image
					// 20 + worldOffset.
					if (this.landing && this.landingEntity == this.entities[idx * 4 + 3]) {
						/* Box has just reached a target, play its effect */
						this.bufferGraphics.setClip(0, 0, 176, 176);
						for (int line = 0; line < 5; line++) {
							int color;
							if ((color = GameTables.effectColors[this.spriteFrame * 5 + this.worldIndex * 40 + line]) != 0) {
								this.bufferGraphics.setColor(color);
								this.bufferGraphics.drawLine(spriteX + 7 + line, spriteY - 3, spriteX + 7 + line, 0);
							}
						}
						this.drawSprite(this.images[20 + this.worldOffset], spriteX + 2, spriteY - 9,
								this.spriteFrame * 15, 0, 15, 14);
						this.spriteFrame++;
						if (this.spriteFrame >= 8) {
							this.landing = false;
						}
					}
				}
				if (this.entities[idx * 4] == 12) { /* Player */
					// The player is always drawn at the same buffer position because the map
					// scrolls around it.
					this.playerDrawX = 81;
					this.playerDrawY = 61;
					if (subState != 3 && subState != 4 && subState != 8) {
						this.drawSprite(this.playerSprite, this.playerDrawX, this.playerDrawY,
								this.walkFrames[this.animFrame] * 14, 0, 14, 29);
					} else {
						// Exit sequence: four passes over winFrames from image 16 (24 frames),
						// then frames 0 to 12 of image 17. When levelAnimStep passes 4, levels
						// below 35 get the complete banner and the last level wraps the closing
						// text to 88 pixels.
						if (this.levelAnimStep < 4) {
							this.playerDrawY -= 2;
							this.drawSprite(this.images[16], this.playerDrawX, this.playerDrawY,
									this.winFrames[this.spriteFrame] * 14, 0, 14, 33);
							this.spriteFrame++;
							if (this.spriteFrame == this.winFrames.length) {
								this.levelAnimStep++;
								this.spriteFrame = 0;
							}
						} else {
							this.drawSprite(this.images[17], this.playerDrawX, this.playerDrawY,
									this.spriteFrame * 21, 0, 21, 33);
							this.spriteFrame++;
							if (this.spriteFrame > 12) {
								this.levelAnimStep++;
							}
						}
						if (this.levelAnimStep > 4 && subState == 3) {
							stateTimer = 0;
							if (this.levelIndex < 35) {
								subState = 4;
							} else {
								subState = 8;
								this.wrapText(StringLoader.loadedStrings[24], 88);
							}
						}
					}
					// The step code below writes the player's new cell into this slot, which may
					// change after each sort.
					this.playerEntityIndex = idx;
				}
			}
			/* All boxes are on targets: level complete */
			if (boxesOnTarget == this.entityCount - 1 && !this.landing && subState == 2) {
				this.levelAnimStep = 0;
				this.spriteFrame = 0;
				subState = 3;
			}
			if (subState == 0) {
				subState = 1;
				stateTimer = 0;
			}
			if (subState == 1) {
				// The level banner shows for 21 frames before control is given.
				if (stateTimer > 20) {
					subState = 2;
				} else {
					this.drawText(0, 0, StringLoader.loadedStrings[19] + formatNumber(this.levelIndex / 9 + 1) + "-"
							+ formatNumber(this.levelIndex % 9 + 1), 3);
					stateTimer++;
				}
			}
			if (subState == 8) {
				this.drawList(messageLines, 0, 0, false, true);
				if (firePressed) {
					stateTimer = 0;
					state = 6;
					clearInput();
				}
			}
			if (subState == 4) {
				this.drawText(0, 0, StringLoader.loadedStrings[19] + StringLoader.loadedStrings[20], 3);
				if (firePressed || stateTimer > 40) {
					subState = 5;
					clearInput();
				}
				stateTimer++;
			}
			// A step lasts 8 frames: seven add (2*dx, dy) to the scroll, reaching (14, 7), and the
			// eighth moves the player one cell and resets the scroll.
			if (this.moving) {
				if (this.moveStep < 7) {
					this.scrollX += this.moveDx * 2;
					this.scrollY += this.moveDy;
					this.moveStep++;
				} else {
					this.moving = false;
					this.playerX += this.moveDx;
					this.playerY += this.moveDy;
					this.entities[this.playerEntityIndex * 4 + 1] = this.playerX;
					this.entities[this.playerEntityIndex * 4 + 2] = this.playerY;
					this.scrollX = 0;
					this.scrollY = 0;
					// The pushed box ends one cell beyond the player in the same direction;
					// landing on byte 15 starts the 8-frame effect.
					if (this.carriedEntity >= 0) {
						int carried = this.findEntityIndex(this.carriedEntity);
						this.entities[carried * 4 + 1] = this.playerX + this.moveDx;
						this.entities[carried * 4 + 2] = this.playerY + this.moveDy;
						if (this.mapData[this.entities[carried * 4 + 1] + this.entities[carried * 4 + 2] * mapW] == 15) {
							this.spriteFrame = 0;
							this.landingEntity = this.carriedEntity;
							this.landing = true;
						}
						this.carriedEntity = -1;
					}
				}
				this.animTick++;
				// The walk frame advances every second tick while moving and wraps through 0 to 3
				// by the mask.
				if (this.animTick > 1) {
					this.animFrame++;
					this.animFrame &= 3;
					this.animTick = 0;
				}
			}
			// Keys move diagonally in map cells: up (1,-1), down (-1,1), left (-1,-1) and right
			// (1,1), each also picking sprite sheet 3 to 6, even when the move is blocked.
			if (!this.moving && subState == 2) {
				if (upPressed) {
					this.playerSprite = this.images[3];
					this.tryMove(1, -1);
				} else if (downPressed) {
					this.playerSprite = this.images[4];
					this.tryMove(-1, 1);
				} else if (leftPressed) {
					this.playerSprite = this.images[5];
					this.tryMove(-1, -1);
				} else if (rightPressed) {
					this.playerSprite = this.images[6];
					this.tryMove(1, 1);
				}
			}
			// The frame images 12 to 15 are drawn only while soundOn is 1: top and bottom strips,
			// then the sides below the top strip's height.
			if (this.soundOn == 1) {
				/* Draw screen frame */
				int height = this.images[12].getHeight();
				this.bufferGraphics.setClip(0, 0, 176, 176);
				this.bufferGraphics.drawImage(this.images[12], 0, 0, Graphics.TOP | Graphics.LEFT);
				this.bufferGraphics.drawImage(this.images[13], 0, 176 - this.images[13].getHeight(), Graphics.TOP | Graphics.LEFT);
				this.bufferGraphics.drawImage(this.images[14], 0, height, Graphics.TOP | Graphics.LEFT);
				this.bufferGraphics.drawImage(this.images[15], 176 - this.images[15].getWidth(), height, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Lies outside the else so it also runs on the frame subState becomes 5; images are freed
		// before levelIndex advances, then state 3 loads the next level.
		if (subState == 5) {
			this.unloadLevelImages();
			this.levelIndex++;
			stateTimer = 0;
			setState(3);
		}
		return;
	}
	/**
	 * Draws the card on one frame and does the work on the next; screen -1 reloads the menu images
	 * and restarts the music.
	 */
	private void finishLevel() {
		if (stateTimer == 0) {
			this.drawTitleCard();
			stateTimer++;
		} else {
			this.unloadLevelImages();
			stateTimer = 0;
			setState(2);
			screen = -1;
		}
		return;
	}
	private void handleError() {
		if (firePressed) {
			clearInput();
			setState(-1);
		}
		return;
	}
	/**
	 * Image 11 stacks 8x8 pieces vertically, so row selects the piece.
	 */
	private void drawFrameTile(int row, int x, int y) {
		this.bufferGraphics.setClip(x, y, 8, 8);
		this.bufferGraphics.drawImage(this.images[11], x, y - row * 8, Graphics.TOP | Graphics.LEFT);
		return;
	}
	/**
	 * Corners use pieces 0, 2, 5 and 7, top and bottom edges 1 and 6, sides 3 and 4, and the
	 * interior is filled. Example: cols 10 becomes 11, giving 10 interior cells plus two borders,
	 * 96 pixels wide, starting at x = 40 when centred.
	 */
	private void drawBox(int x, int y, int cols, int rows, int flags) {
		rows++;
		cols++;
		this.bufferGraphics.setColor(0xFFCC00);
		if ((flags & 1) == 1) {
			x = (176 - (cols + 1) * 8) / 2;
		}
		if ((flags & 2) == 2) {
			y = (176 - (rows + 1) * 8) / 2 + 1;
		}
		this.drawFrameTile(0, x, y);
		this.drawFrameTile(5, x, y + rows * 8);
		this.drawFrameTile(2, x + cols * 8, y);
		this.drawFrameTile(7, x + cols * 8, y + rows * 8);
		for (int col = 1; col < cols; col++) {
			this.drawFrameTile(1, x + col * 8, y);
			this.drawFrameTile(6, x + col * 8, y + rows * 8);
		}
		y += 8;
		for (int row = 1; row < rows; row++) {
			this.drawFrameTile(3, x, y);
			this.bufferGraphics.setClip(0, 0, 176, 176);
			this.bufferGraphics.fillRect(x + 8, y, (cols - 1) * 8, 8);
			this.drawFrameTile(4, x + cols * 8, y);
			y += 8;
		}
		return;
	}
	/**
	 * Builds the digits from the millions place and skips leading zeros, so it covers up to seven
	 * digits. Example: for 12 the first five places are zero, then "1" and "2" follow.
	 */
	private static String formatNumber(int value) {
		String s = "";
		int started = 0;
		int divisor = 1000000;
		int digit;
		if (value == 0) {
			return "0";
		}
		if (value < 0) {
			s += "-";
			value = Math.abs(value);
		}
		for (int place = 0; place < 7; place++) {
			digit = value / divisor;
			value -= digit * divisor;
			if (digit != 0 || started != 0) {
				started = 1;
				s += digits[digit];
			}
			divisor /= 10;
		}
		return s;
	}
	/**
	 * Clears the screen to black and centres the buffer; on a 240x320 screen it lands at (32, 72).
	 * Nothing is drawn before initGame creates the buffer.
	 */
	public final void paint(Graphics graphics) {
		if (this.backBuffer != null) {
			graphics.setColor(0);
			graphics.setClip(0, 0, screenW, screenH);
			graphics.fillRect(0, 0, screenW, screenH);
			graphics.drawImage(this.backBuffer, (screenW - 176) / 2, (screenH - 176) / 2, Graphics.TOP | Graphics.LEFT);
		}
		return;
	}
	public final void commandAction(Command command, Displayable displayable)
	{
		return;
	}
	/**
	 * Resetting inputReleased lets the next keyPressed be accepted again.
	 */
	private void clearInput() {
		leftPressed = rightPressed = upPressed = downPressed = firePressed = inputReleased = false;
		return;
	}
	/**
	 * Presses are ignored between a release and the loop's next clearInput. Game actions UP 1,
	 * DOWN 6, LEFT 2, RIGHT 5 and FIRE 8, and digit keys 2, 8, 4, 6 and 5 (codes 50, 56, 52, 54,
	 * 53), set the same flags.
	 */
	public final void keyPressed(int keyCode) {
		if (!this.inputReleased) {
			switch (this.getGameAction(keyCode)) {
			case UP:
				upPressed = true;
				break;
			case DOWN:
				downPressed = true;
				break;
			case LEFT:
				leftPressed = true;
				break;
			case RIGHT:
				rightPressed = true;
				break;
			case FIRE:
				firePressed = true;
				break;
			default:
				break;
			}
			switch (keyCode) {
			case KEY_NUM2:
				upPressed = true;
				break;
			case KEY_NUM8:
				downPressed = true;
				break;
			case KEY_NUM4:
				leftPressed = true;
				break;
			case KEY_NUM6:
				rightPressed = true;
				break;
			case KEY_NUM5:
				firePressed = true;
				break;
			default:
				break;
			}
			// During play the pause call clears the flags at once, so this press does not also
			// pick a pause-menu item.
			if (firePressed) {
				this.pauseGame();
			}
		}
		return;
	}
	/**
	 * Only during play with the player in control; it saves menuSel and subState so resume can
	 * restore them.
	 */
	private void pauseGame() {
		if (state == 4)
			if (subState != 7)
				if (subState == 2) {
					savedMenuSel = menuSel;
					savedMenuIds = menuIds;
					savedSubState = subState;
					menuSel = 2;
					this.loadMenuItems(menuPause);
					subState = 7;
					clearInput();
				}
		return;
	}
	/**
	 * Only marks the release; the loop clears all flags after its current frame.
	 */
	public final void keyReleased(int keyCode) {
		inputReleased = true;
		return;
	}
	/**
	 * Example: 'A' (65) is at least 32, so 65 - 13 - 19 = 33. Codes from 256 are first lowered by
	 * 848, and codes 12 to 31 all give glyph 0.
	 */
	private static int charToGlyph(int key) {
		if (key >= 256) {
			key -= 848;
		}
		if (key >= 192) {
			key -= 109;
		} else if (key >= 32) {
			key -= 13;
		} else if (key >= 12) {
			key = 19;
		}
		key -= 19;
		return key;
	}
	/**
	 * Adds 1 pixel of spacing per glyph, the same advance drawChar uses.
	 */
	private int textWidth(String text) {
		int width = 0;
		for (int pos = 0; pos < text.length(); pos++)
			width += GameTables.glyphWidths[charToGlyph(text.charAt(pos))] + 1;
		return width;
	}
	/**
	 * The font sheet holds 8 glyphs per row in 8x12 cells, so glyph 33 sits in column 1 of row 4.
	 */
	private int drawChar(int x, int y, int ch) {
		int glyph = charToGlyph(ch);
		this.bufferGraphics.setClip(x, y, 8, 12);
		this.bufferGraphics.drawImage(this.images[7], x - (glyph & 7) * 8, y - (glyph >> 3) * 12, Graphics.TOP | Graphics.LEFT);
		return x + GameTables.glyphWidths[glyph] + 1;
	}
	/**
	 * Flag 1 centres the text, 2 sets y to 82, and 4 aligns right with x as the margin; exactly 3
	 * also draws a box first. Returns the width, not the end x.
	 */
	private int drawText(int x, int y, String text, int flags) {
		int width = this.textWidth(text);
		if ((flags & 1) == 1) {
			x = (176 - width) / 2;
		}
		if ((flags & 2) == 2) {
			y = 82;
		}
		if ((flags & 4) == 4) {
			x = 176 - width - x;
		}
		if (flags == 3) {
			this.drawBox(0, 0, width / 8 + 2, 1, 3);
		}
		for (int pos = 0; pos < text.length(); pos++)
			x = this.drawChar(x, y, text.charAt(pos));
		return width;
	}
	/**
	 * Stops menu music, freezes the loop's updates and opens the pause menu if the player was in
	 * control.
	 */
	public final void hideNotify() {
		this.stopMusic();
		paused = true;
		this.pauseGame();
		return;
	}
	public final void showNotify() {
		this.startMusic();
		paused = false;
		return;
	}
	/**
	 * Bubble sort of whole 4-int records by row; equal rows keep their order because only a
	 * strictly greater row swaps, and lower rows are drawn over higher ones.
	 */
	private static void sortEntities(int[] entityData, int count) {
		boolean swapped;
		do {
			swapped = false;
			for (int idx = 0; idx < count - 1; idx++)
				if (entityData[idx * 4 + 2] > entityData[(idx + 1) * 4 + 2]) {
					int tmp0 = entityData[idx * 4];
					entityData[idx * 4] = entityData[(idx + 1) * 4];
					entityData[(idx + 1) * 4] = tmp0;
					int tmp1 = entityData[idx * 4 + 1];
					entityData[idx * 4 + 1] = entityData[(idx + 1) * 4 + 1];
					entityData[(idx + 1) * 4 + 1] = tmp1;
					int tmp2 = entityData[idx * 4 + 2];
					entityData[idx * 4 + 2] = entityData[(idx + 1) * 4 + 2];
					entityData[(idx + 1) * 4 + 2] = tmp2;
					int tmp3 = entityData[idx * 4 + 3];
					entityData[idx * 4 + 3] = entityData[(idx + 1) * 4 + 3];
					entityData[(idx + 1) * 4 + 3] = tmp3;
					swapped = true;
				}
		} while (swapped);
	}
	/**
	 * With fresh false it reads levels.bin: a count byte, that many big-endian 4-byte sizes, then
	 * per level a width byte, a height byte and the cells. Earlier levels are skipped by size - 2
	 * because each size includes the two dimension bytes. Either way it rebuilds entities and
	 * raises maxLevel.
	 */
	private void loadMap(int level, boolean fresh) {
		if (!fresh) {
			String path = "/levels.bin";
			try {
				InputStream in = path.getClass().getResourceAsStream(path);
				int count = in.read();
				for (int idx = 0; idx < count; idx++) {
					int size = (in.read() << 24) + (in.read() << 16) + (in.read() << 8) + in.read();
					levelSizes[idx] = size;
				}
				int idx = 0;
				while (true) {
					mapW = (byte) in.read();
					mapH = (byte) in.read();
					if (idx == level) {
						this.mapData = new byte[mapW * mapH];
						for (int pos = 0; pos < this.mapData.length; pos++)
							this.mapData[pos] = (byte) in.read();
						in.close();
						break;
					}
					/* Skip the rest of this level's data */
					for (int skip = 0; skip < levelSizes[idx] - 2; skip++)
						in.read();
					idx++;
				}
			} catch (Exception e) {
				System.out.println("Error while loading map " + path);
				e.printStackTrace();
			}
			this.tileImages = new Image[64];
			for (int idx = 0; idx < 64; idx++) {
				// Example: tile 7 is column 1, row 1 of the six-wide tileset, so the sheet is
				// drawn at (-16, -8).
				this.tileImages[idx] = Image.createImage(16, 8);
				this.tileGraphics = this.tileImages[idx].getGraphics();
				this.tileGraphics.drawImage(this.images[18 + this.worldOffset],
						-(idx % 6) * 16, -(idx / 6) * 8, Graphics.TOP | Graphics.LEFT);
			}
			System.gc();
		}
		this.playerSprite = this.images[4];
		this.entityCount = 0;
		for (int y = 0; y < mapH; y++)
			for (int x = 0; x < mapW; x++) {
				byte tile;
				// Bytes 1 and 12 become box and player records with ids 1, 2 and so on in
				// row-major order.
				if ((tile = this.mapData[x + y * mapW]) == 1 || tile == 12) {
					this.entities[this.entityCount * 4] = tile;
					this.entities[this.entityCount * 4 + 1] = x;
					this.entities[this.entityCount * 4 + 2] = y;
					this.entities[this.entityCount * 4 + 3] = this.entityCount + 1;
					this.entityCount++;
					if (tile == 12) {
						this.playerX = x;
						this.playerY = y;
					}
				}
			}
		if (this.maxLevel < this.levelIndex) {
			this.maxLevel = this.levelIndex;
		}		
		return;
	}
	/**
	 * Reads record 1 (music flag, maxLevel, sound flag), or creates it from the current values if
	 * the store is empty; errors leave the defaults.
	 */
	private void loadRecords() {
		try {
			byte[] data = new byte[3];
			RecordStore store;
			if ((store = RecordStore.openRecordStore("VMMTW", true))
					.getNumRecords() > 0) {
				store.getRecord(1, data, 0);
				this.musicOn = data[0];
				this.maxLevel = data[1];
				this.soundOn = data[2];
			} else {
				data[0] = (byte) musicOn;
				data[1] = (byte) maxLevel;
				data[2] = (byte) soundOn;
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return;
	}
	/**
	 * The store is opened without creating it, so any failure is swallowed and nothing is saved;
	 * levels 0 to 35 fit the byte.
	 */
	public final void saveRecords() {
		try {
			byte[] data = new byte[3];
			data[0] = (byte) musicOn;
			data[1] = (byte) maxLevel;
			data[2] = (byte) soundOn;
			RecordStore store;
			if ((store = RecordStore.openRecordStore("VMMTW", false))
					.getNumRecords() > 0)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return;
	}
}
