/*
 * Test helper: the phone that a test starts, ended after the test.
 */
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;

abstract class PhoneTest {
	Phone phone;

	@After
	public void end() throws Exception {
		if (phone != null && !phone.ended())
			phone.exit();
	}

	static void deleteTree(Path path) throws Exception {
		if (Files.isDirectory(path))
			for (Path child : Files.list(path).toArray(Path[]::new))
				deleteTree(child);
		Files.deleteIfExists(path);
	}
}
