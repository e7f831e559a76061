/**
 * Holds the game's constant lookup data as public static arrays with no methods: glyph widths, two
 * integer colour tables and resource names. The references are final, but any caller can still
 * overwrite the elements.
 */
public final class GameTables
{
	/**
	 * Widths run from 2 to 7. Any lookup must keep its index within the array's length.
	 */
	public final static int[] glyphWidths = new int[]
	{ 5, 2, 5, 5, 5, 6, 6, 2, 3, 3, 5, 5, 3, 5, 2, 5, 5, 4, 5, 5, 5, 5, 5, 5, 5, 5, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5, 5,
			5, 5, 5, 5, 4, 5, 5, 5, 7, 5, 5, 5, 6, 5, 5, 6, 5, 5, 7, 5, 5, 5, 3, 5, 2, 4, 5, 5, 5, 5, 5, 6, 5, 7,
			5, 5, 5, 5, 5, 7, 5, 5, 5, 5, 5, 6, 5, 7, 5, 6, 5, 7, 7, 6, 7, 5, 5, 7, 5, };

	public final static int[] worldColors = new int[] { 80, 3686454, 4034007, 8192010, };

	/**
	 * Most entries are zero, and the non-zero values repeat in groups, so whatever reads this
	 * depends on each position.
	 */
	public final static int[] effectColors = new int[] { 0, 0, 22944, 0, 0, 0, 0, 38622, 0, 0, 0, 0, 3199487, 0, 0,
			0, 4247551, 12644095, 4247551, 0, 33778, 4247551, 12644095, 4247551, 33778, 0, 33778, 38622, 33778,
			0, 0, 0, 38622, 0, 0, 0, 0, 0, 0, 0, 0, 0, 14854144, 0, 0, 0, 0, 16764753, 0, 0, 0, 0, 16383948,
			0, 0, 0, 14854144, 16383948, 14854144, 0, 14854144, 16764753, 16777215, 16764753, 14854144, 0,
			16764753, 16383948, 16764753, 0, 0, 0, 14854144, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12154111, 0, 0, 0, 0,
			15838719, 0, 0, 0, 0, 16770047, 0, 0, 0, 12154111, 16770047, 12154111, 0, 12154111, 15838719,
			16770047, 15838719, 12154111, 0, 12154111, 15838719, 12154111, 0, 0, 0, 15838719, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 7303274, 0, 0, 0, 0, 8968298, 0, 0, 0, 0, 7405418, 0, 0, 0, 8968298, 7405418, 8968298,
			0, 7303274, 7405418, 14613219, 7405418, 7303274, 0, 8968298, 7405418, 8968298, 0, 0, 0, 8968298, 0,
			0, 0, 0, 0, 0, 0, 0, };

	/**
	 * From index 18 the names come in level, box, flash triples, so levelN sits at 18+3*(N-1); for
	 * example, level3 is at 24.
	 */
	public final static String[] resourceNames = new String[]
	{ "logo2", "logo", "title", "wru", "wld", "wlu", "wrd", "font", "cursor", "menuback", "menuanim", "spell",
			"f_up", "f_down", "f_left", "f_right", "win_anim", "portal", "level1", "box1", "flash1", "level2",
			"box2", "flash2", "level3", "box3", "flash3", "level4", "box4", "flash4", };

}
