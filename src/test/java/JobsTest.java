/*
 * One test for each job of the game, through Main as MicroEmulator's headless host runs it.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Drives the whole game through Phone, with each test starting its own phone from a set point: the
 * music prompt, the main menu or level one. Keys go in only while the game loop waits between
 * frames, and checks read the canvas's private fields by name, along with the box and player
 * cells, the music Player's state and back-buffer pixels. Waits use until and frames, never fixed
 * sleeps, so a slow host only slows a test. PhoneTest ends any phone that a test leaves running.
 */
public class JobsTest extends PhoneTest {
	/**
	 * Read from a canvas field, so it stays null until music is first switched on, as the options
	 * test asserts.
	 */
	private Player music() throws Exception {
		return (Player) phone.get("musicPlayer");
	}

	@Test
	public void startShowsTwoLogosThenTheMusicPrompt() throws Exception {
		phone = new Phone(Phone.CLASSES);
		// On a fresh start, state 1 is reached with introStep 1, then introStep 2, before state 2
		// brings the prompt on screen 7.
		phone.until("state", 1);
		assertEquals(1, phone.num("introStep"));
		phone.until("introStep", 2);
		phone.until("state", 2);
		assertEquals(7, phone.num("screen"));
		// The prompt opens on menuSel 2, where Fire answers Yes; Phone.atMainMenu presses Down
		// first to answer No.
		assertEquals(2, phone.num("menuSel"));
	}

	@Test
	public void musicPromptYesLoopsTheMenuMusic() throws Exception {
		phone = Phone.atMusicPrompt();
		phone.press(Phone.FIRE);
		phone.until("screen", 0);
		assertEquals(1, phone.num("musicOn"));
		// musicPlaying is set some time after the screen change, so it is awaited rather than
		// asserted.
		phone.until("musicPlaying", true);
		assertEquals(Player.STARTED, music().getState());
	}

	@Test
	public void mainMenuWrapsBothWays() throws Exception {
		phone = Phone.atMainMenu(false);
		assertEquals("[Start, Options, Help, About, Exit]", Arrays.toString((String[]) phone.get("menuItems")));
		// From the first item, Up wraps to index 4 (Exit), and Down from there wraps back to 0.
		phone.press(Phone.UP);
		assertEquals(4, phone.num("menuSel"));
		phone.press(Phone.DOWN);
		assertEquals(0, phone.num("menuSel"));
	}

	@Test
	public void startWithNoLevelReachedPlaysLevelOne() throws Exception {
		// A fresh phone has maxLevel 0, so Start goes straight into level index 0 with no level
		// selector in between.
		phone = Phone.atLevelOne();
		assertEquals(0, phone.num("levelIndex"));
		assertEquals("3,3", phone.player());
	}

	@Test
	public void playLevelOneToTheNextLevel() throws Exception {
		phone = Phone.atLevelOne();
		// These thirteen steps leave one box at 7,9, and the effect it starts shows that this cell
		// is a target.
		phone.keys("URRDULLDDRRRR");
		assertEquals("[4,4, 7,9]", phone.boxes());
		assertTrue("a box on a target starts its effect", phone.num("landingEntity") > 0);
		// Ten more frames with subState still 2 show that play goes on while a box is off its
		// target.
		phone.frames(10);
		assertEquals("one box is still off its target", 2, phone.num("subState"));
		phone.keys("LLLLURRRR");
		assertEquals("[7,9, 8,8]", phone.boxes());
		// subState 3 must come before 4; Fire on 4 loads the next level and raises maxLevel to 1.
		phone.until("subState", 3);
		phone.until("subState", 4);
		phone.press(Phone.FIRE);
		phone.playing();
		assertEquals(1, phone.num("levelIndex"));
		assertEquals(1, phone.num("maxLevel"));
		// mapW 8 tells level index 1's map apart from level one's.
		assertEquals(8, phone.num("mapW"));
	}

	@Test
	public void pauseMenuRestartsContinuesAndLeaves() throws Exception {
		phone = Phone.atLevelOne();
		phone.keys("URRD");
		assertEquals("[4,4, 4,6]", phone.boxes());
		// Fire during play opens the pause menu (subState 7); a second Fire on its first item
		// restarts the level.
		phone.press(Phone.FIRE);
		assertEquals(7, phone.num("subState"));
		phone.press(Phone.FIRE);
		assertEquals("[4,4, 5,5]", phone.boxes());
		assertEquals("3,3", phone.player());
		assertEquals(2, phone.num("subState"));

		phone.press(Phone.FIRE);
		// Down and Fire pick the second item, which resumes without a reset, so Up still steps
		// from the start cell 3,3.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(2, phone.num("subState"));
		phone.press(Phone.UP);
		assertEquals("4,2", phone.player());

		// tap does not wait for the push to finish, so Fire lands one frame after Down starts it,
		// while moving is still true.
		phone.press(Phone.RIGHT, 2);
		phone.tap(Phone.DOWN);
		phone.frames(1);
		phone.tap(Phone.FIRE);
		phone.frames(2);
		assertEquals("paused in the middle of a push", 7, phone.num("subState"));
		phone.press(Phone.FIRE);
		phone.press(Phone.UP);
		// The boxes must match the level's start; the push that was cut off must not complete
		// after the restart.
		assertEquals("a restart drops the push in progress", "[4,4, 5,5]", phone.boxes());

		phone.press(Phone.FIRE);
		// The third item leaves the level; the state and screen must reach the main menu again.
		phone.press(Phone.DOWN, 2);
		phone.press(Phone.FIRE);
		phone.until("state", 2);
		phone.until("screen", 0);
	}

	@Test
	public void optionsSwitchMusicAtOnceAndSoundHidesTheFrame() throws Exception {
		phone = Phone.atMainMenu(false);
		assertEquals(0, phone.num("musicOn"));
		// Music was answered No at the prompt, so no Player has been made yet.
		assertNull(music());
		phone.press(Phone.FIRE);
		phone.playing();
		// With sound on, pixel 0,0 is black, as the frame is drawn over it.
		assertEquals("the frame is drawn", 0x000000, phone.pixel(0, 0));
		phone.press(Phone.FIRE);
		phone.press(Phone.DOWN, 2);
		phone.press(Phone.FIRE);
		phone.until("screen", 0);

		phone.press(Phone.DOWN);
		// Options is screen 1 and opens on its music item, so each Fire switches music at once;
		// turning it off closes the Player rather than just stopping it.
		phone.press(Phone.FIRE);
		assertEquals(1, phone.num("screen"));
		phone.press(Phone.FIRE);
		phone.until("musicPlaying", true);
		assertEquals(Player.STARTED, music().getState());
		phone.press(Phone.FIRE);
		phone.until("musicPlaying", false);
		assertEquals(Player.CLOSED, music().getState());
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		// The next item down switches sound off, and the one below it leads back to the main menu.
		assertEquals(0, phone.num("soundOn"));
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.until("screen", 0);
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.playing();
		phone.frames(2);
		// With sound off the frame is not drawn, so pixel 0,0 holds another value (80) instead of
		// black.
		assertEquals("the world colour shows", 80, phone.pixel(0, 0));
	}

	@Test
	public void textPageScrollsAndReturns() throws Exception {
		phone = Phone.atMainMenu(false);
		phone.press(Phone.DOWN, 2);
		phone.press(Phone.FIRE);
		assertEquals(2, phone.num("screen"));
		int lines = ((String[]) phone.get("messageLines")).length;
		assertTrue(lines > 10);
		// Down is pressed once per line, more than the scroll allows, so menuScroll stops at lines
		// − 10: 14 lines stop at 4, and one Up gives 3.
		phone.press(Phone.DOWN, lines);
		assertEquals(lines - 10, phone.num("menuScroll"));
		phone.press(Phone.UP);
		assertEquals(lines - 11, phone.num("menuScroll"));
		phone.press(Phone.FIRE);
		// Fire leaves the page with Help still selected in the main menu.
		assertEquals(0, phone.num("screen"));
		assertEquals(2, phone.num("menuSel"));
	}

	@Test
	public void exitPromptNoReturnsAndYesEnds() throws Exception {
		phone = Phone.atMainMenu(false);
		// Up wraps to Exit, which opens the prompt on screen 4; Down then Fire answers No and
		// returns with Exit still selected.
		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		assertEquals(4, phone.num("screen"));
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(0, phone.num("screen"));
		assertEquals(4, phone.num("menuSel"));
		// The first Fire reopens the prompt and the second answers Yes on its opening item;
		// awaitEnd gives the host time to let the loop's thread go.
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		phone.awaitEnd();
		assertTrue(phone.ended());
	}

	@Test
	public void lastLevelShowsTheClosingText() throws Exception {
		phone = Phone.atMainMenu(false);
		// Any maxLevel above 0 makes Start open the level selector (screen 5); 35 Right presses
		// from index 0 reach index 35.
		phone.set("maxLevel", 35);
		phone.press(Phone.FIRE);
		assertEquals(5, phone.num("screen"));
		phone.press(Phone.RIGHT, 35);
		assertEquals(35, phone.num("levelIndex"));
		// Down then Fire starts the chosen level; mapW 10 and worldIndex 3 are what level index 35
		// loads.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.playing();
		assertEquals(10, phone.num("mapW"));
		assertEquals(3, phone.num("worldIndex"));
		// Four Right steps solve this level, and subState 8 then shows the closing text, wrapped
		// into more than one line.
		phone.press(Phone.RIGHT, 4);
		phone.until("subState", 8);
		assertTrue(((String[]) phone.get("messageLines")).length > 1);
		phone.press(Phone.FIRE);
		phone.until("state", 2);
		phone.until("screen", 0);
	}

	@Test
	public void settingsAndProgressComeBackAtTheNextStart() throws Exception {
		// With "--rms file" the host keeps record stores in files under the home directory;
		// deleting them first means the first start finds nothing saved.
		deleteTree(new File(System.getProperty("user.home"), ".microemulator").toPath());
		phone = Phone.atMainMenu(false, "--rms", "file");
		// Options, then Down and Fire switch sound off, and Down and Fire lead back to the main
		// menu, still on Options.
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.set("maxLevel", 7);
		// Three Downs from Options reach Exit; answering Yes destroys the MIDlet, which saves the
		// records before the phone ends.
		phone.press(Phone.DOWN, 3);
		phone.press(Phone.FIRE);
		phone.press(Phone.FIRE);
		phone.awaitEnd();

		// The second phone reads the same files, so music off, maxLevel 7 and sound off must all
		// come back.
		phone = new Phone(Phone.CLASSES, "--rms", "file");
		assertEquals(0, phone.num("musicOn"));
		assertEquals(7, phone.num("maxLevel"));
		assertEquals(0, phone.num("soundOn"));
	}

	@Test
	public void missingImageStopsOnTheErrorStateAndFireQuits() throws Exception {
		Path copy = Files.createTempDirectory("classes");
		// Copies the top level of the class directory without logo.png, so loading that image
		// fails.
		for (File file : new File(Phone.CLASSES).listFiles())
			if (!file.getName().equals("logo.png"))
				Files.copy(file.toPath(), copy.resolve(file.getName()));
		phone = new Phone(copy.toString());
		phone.until("state", 7);
		// Five more frames in state 7 show that the error state holds, and only Fire ends the
		// game.
		phone.frames(5);
		assertEquals(7, phone.num("state"));
		phone.press(Phone.FIRE);
		phone.awaitEnd();
		assertTrue(phone.ended());
		deleteTree(copy);
	}

	@Test
	public void hiddenCanvasStopsMusicAndPausesPlay() throws Exception {
		phone = Phone.atMainMenu(true);
		phone.until("musicPlaying", true);
		Class<?>[] none = new Class[0];
		// hideNotify and showNotify are called directly, as the host calls them; hiding stops the
		// music and closes its Player at once.
		phone.call("hideNotify", none);
		assertEquals(Boolean.FALSE, phone.get("musicPlaying"));
		assertEquals(Player.CLOSED, music().getState());
		// The key goes in while hidden but is not read until after showNotify, when menuSel moves
		// to 1.
		phone.press(Phone.DOWN);
		assertEquals("no update while hidden", 0, phone.num("menuSel"));
		phone.call("showNotify", none);
		phone.frames(2);
		assertEquals(1, phone.num("menuSel"));
		phone.until("musicPlaying", true);

		phone.press(Phone.UP);
		phone.press(Phone.FIRE);
		phone.playing();
		// Hiding during play pauses it (subState 7), and showing the canvas again keeps the pause
		// menu open.
		phone.call("hideNotify", none);
		assertEquals(7, phone.num("subState"));
		phone.call("showNotify", none);
		phone.frames(2);
		assertEquals(7, phone.num("subState"));
	}
}
