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
			throw new IOException(resourceName + ": File not found");
		}

		DataInputStream dataStream = new DataInputStream(inputStream);
		String joinedStrings;
		String lengths;
		try
		{
			joinedStrings = dataStream.readUTF();
			lengths = dataStream.readUTF();
		}
		finally
		{
			dataStream.close();
		}

		int len = lengths.length();
		// One length char per string, so exactly 28 are required.
		if (len != 28)
		{
			throw new IOException("Wrong string count: " + len);
		}
		int offset = 0;
		for (int i = 0; i < 28; i++)
		{
			len = lengths.charAt(i);
			// Lengths 3,0,2 over "abcde" give "abc", "", "de". An overlong sum throws
			// StringIndexOutOfBoundsException.
			loadedStrings[i] = joinedStrings.substring(offset, offset + len);
			offset += len;
		}

	}
}
