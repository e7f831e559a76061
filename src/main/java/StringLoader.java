import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringLoader
{
	/** Строки игры. */
	public static String[] loadedStrings = new String[28];

	/**
	 * Загрузка строк из ресурса: сначала все символы подряд, затем по одному
	 * символу-длине на каждую строку.
	 * 
	 * @throws IOException если ресурс не найден или число строк неверно
	 */
	public static void loadStrings(String resourceName) throws IOException
	{
		// Resolved through the class of String[], so a name without a leading slash is looked up
		// under java/lang.
		InputStream inputStream = loadedStrings.getClass().getResourceAsStream(resourceName);
		if (inputStream == null)
		{
			throw new IOException(new StringBuffer().append(resourceName).append(": File not found").toString());
		}

		DataInputStream inputStreamReader = new DataInputStream(inputStream);
		String charsStringArray;
		String controlStringArray;
		try
		{
			charsStringArray = inputStreamReader.readUTF();
			controlStringArray = inputStreamReader.readUTF();
		}
		finally
		{
			inputStreamReader.close();
		}

		int len = controlStringArray.length();
		// One length char per string, so exactly 28 are required.
		if (len != 28)
		{
			throw new IOException(new StringBuffer().append("Wrong string count: ").append(len).toString());
		}
		int offset = 0;
		for (int i = 0; i < 28; i++)
		{
			len = controlStringArray.charAt(i) & 0xFFFF;
			// Lengths 3,0,2 over "abcde" give "abc", "", "de". An overlong sum throws
			// StringIndexOutOfBoundsException.
			loadedStrings[i] = charsStringArray.substring(offset, offset + len);
			offset += len;
		}

	}
}
