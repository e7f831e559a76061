/*
 * The rules that the jobs rest on: steps and pushes, menus, the level selector, text wrapping
 * and the string table's errors.
 */
import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * Checks single rules through the same Phone driver: blocked and free steps and pushes on level
 * one, the Options menu's wrapping past a spacer entry, the level selector's clamp and wrap,
 * wrapText's line breaks and StringLoader's error messages. wrapText and loadStrings are called by
 * reflection on the running game's own classes rather than reached through keys.
 */
public class RulesTest extends PhoneTest {
	@Test
	public void stepsAndPushesOnLevelOne() throws Exception {
		phone = Phone.atLevelOne();
		phone.press(Phone.LEFT);
		assertEquals("a wall blocks", "3,3", phone.player());
		phone.press(Phone.RIGHT);
		assertEquals("a box blocks a push", "3,3", phone.player());
		assertEquals("[4,4, 5,5]", phone.boxes());
		phone.press(Phone.UP);
		assertEquals("a free cell takes the step", "4,2", phone.player());
		phone.press(Phone.RIGHT, 2);
		phone.press(Phone.DOWN);
		assertEquals("a push into a free cell", "[4,4, 4,6]", phone.boxes());
		assertEquals("5,5", phone.player());
		phone.press(Phone.DOWN);
		assertEquals("a wall blocks a push", "[4,4, 4,6]", phone.boxes());
		assertEquals("5,5", phone.player());
		// The player is moved to 0,0 by setting fields, so a Left step would leave the map; the
		// position must not change.
		phone.set("playerX", 0);
		phone.set("playerY", 0);
		phone.press(Phone.LEFT);
		assertEquals("no step leaves the map", "0,0", phone.player());
	}

	@Test
	public void menusWrapAndSkipSpacers() throws Exception {
		phone = Phone.atMainMenu(false);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		assertEquals(1, phone.num("screen"));
		// Options opens on menuSel 2; index 4 is skipped both ways, and Down from 5 wraps back to
		// 2.
		int[] expected = { 3, 5, 2, 5, 3 };
		int[] keys = { Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP, Phone.UP };
		for (int i = 0; i < keys.length; i++) {
			phone.press(keys[i]);
			assertEquals(expected[i], phone.num("menuSel"));
		}
	}

	@Test
	public void levelSelectorClampsWrapsAndStarts() throws Exception {
		phone = Phone.atMainMenu(false);
		// maxLevel 2 allows level indexes 0 to 2: Left at 0 stays at 0, and three Rights stop at
		// 2.
		phone.set("maxLevel", 2);
		phone.press(Phone.FIRE);
		assertEquals(5, phone.num("screen"));
		phone.press(Phone.LEFT);
		assertEquals(0, phone.num("levelIndex"));
		phone.press(Phone.RIGHT, 3);
		assertEquals(2, phone.num("levelIndex"));
		phone.press(Phone.FIRE);
		assertEquals("fire on the label wraps to 1-1", 0, phone.num("levelIndex"));
		// Fire held over two frames must step the level only once, so the selector acts on the
		// press, not on every frame the key is down.
		phone.hold(Phone.FIRE, 2);
		assertEquals("a held fire steps once", 1, phone.num("levelIndex"));
		// Two Downs from the label reach Back, while a single Down reaches the item that starts
		// the chosen level.
		phone.press(Phone.DOWN, 2);
		phone.press(Phone.FIRE);
		assertEquals("Back", 0, phone.num("screen"));
		phone.press(Phone.FIRE);
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.playing();
		assertEquals(1, phone.num("levelIndex"));
		assertEquals(8, phone.num("mapW"));
	}

	/**
	 * wrapText leaves its result in messageLines rather than returning it, so the helper reads
	 * that field.
	 */
	private String[] wrap(String text, int width) throws Exception {
		phone.call("wrapText", new Class[] { String.class, int.class }, text, width);
		return (String[]) phone.get("messageLines");
	}

	@Test
	public void wrapTextBreaks() throws Exception {
		phone = new Phone(Phone.CLASSES);
		// Width 36 breaks lines only at spaces; a word wider than the width gets a line of its
		// own, and a newline always starts a new line.
		assertArrayEquals("at the width", new String[] { "aa bb", "cc dd" }, wrap("aa bb cc dd", 36));
		assertArrayEquals("an overlong word", new String[] { "aa", "overlongword", "bb" },
				wrap("aa overlongword bb", 36));
		assertArrayEquals("an overlong first word", new String[] { "overlongword", "aa" }, wrap("overlongword aa", 36));
		assertArrayEquals("a newline", new String[] { "aa", "bb cc" }, wrap("aa\nbb cc", 36));
		assertArrayEquals("a tail that fits", new String[] { "aa" }, wrap("aa", 36));
	}

	private String loadError(String name) throws Exception {
		// StringLoader is loaded through the canvas's own class loader, so it resolves its files
		// on the MIDlet's class path, where the temporary directory is added.
		Class<?> loader = phone.canvas.getClass().getClassLoader().loadClass("StringLoader");
		try {
			loader.getMethod("loadStrings", String.class).invoke(null, name);
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause() instanceof IOException);
			return e.getCause().getMessage();
		}
		throw new AssertionError(name + " loaded");
	}

	@Test
	public void stringLoaderErrors() throws Exception {
		Path dir = Files.createTempDirectory("strings");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(dir.resolve("two.utf").toFile()));
		out.writeUTF("ab");
		out.writeUTF("\1\1");
		out.close();
		// The temporary directory is appended to the class path, so two.utf is found at its root,
		// while /missing.utf exists nowhere.
		phone = new Phone(Phone.CLASSES + File.pathSeparator + dir);
		assertEquals("/missing.utf: File not found", loadError("/missing.utf"));
		assertEquals("Wrong string count: 2", loadError("/two.utf"));
		deleteTree(dir);
	}
}
