/*
 * Checks the file-backed stores: FileMemoryHandler keeps memory items between separate Robot
 * instances, FileLogSaver writes a session log after 25 messages and again at shut-down, and
 * FileEventListener appends chat histories. Every store files an account under folders named by
 * its leading letters and must refuse an account whose path would leave its directory.
 */
package lanlenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import lanlenex.log.FileLogSaver;
import lanlenex.memory.FileMemoryHandler;
import lanlenex.stats.FileEventListener;
import lanlenex.util.Couple;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileStorageTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The forget rule stores an empty value; MariaDbStorageTest reuses these rules and expects
	 * that empty value to remove the item.
	 */
	static final String NAMES = "<rule regexp=\"call me (.+)\" itemName=\"name\" itemValue=\"$1$\"><answer text=\"OK\"/></rule>"
			+ "<rule regexp=\"forget me\" itemName=\"name\" itemValue=\"\"><answer text=\"Forgotten\"/></rule>"
			+ "<rule regexp=\"who am i\"><answer text=\"#name#\"/></rule>";

	/**
	 * The limit -1 keeps trailing empty strings, so a match at the very end still counts: "a--"
	 * split on "-" gives 3 pieces, hence 2 matches. part is a regex, so callers escape
	 * parentheses.
	 */
	private static int count(String text, String part) {
		return text.split(part, -1).length - 1;
	}

	@Test
	public void fileMemoryIsKeptAcrossRobots() throws Exception {
		Database database = Cml.database(folder, NAMES);
		File memory = folder.newFolder();
		// With a second argument of 2, john's file lands under j/o/, while the one-argument
		// handler in the next test files amy under a/ only.
		Robot robot = new Robot(database, new FileMemoryHandler(memory.getPath(), 2), null);
		robot.getAnswer("john", "John", "call me Johnny");
		robot.getAnswer("../x", "X", "call me X");
		robot.shutDown();
		assertTrue(new File(memory, "j/o/john.txt").isFile());
		// An account leading out of the directory is refused.
		assertFalse(new File(memory.getParentFile(), "x.txt").exists());

		// A new Robot with a new handler must read the saved file back, since nothing is shared
		// with the first robot.
		robot = new Robot(database, new FileMemoryHandler(memory.getPath(), 2), null);
		assertEquals("Johnny", robot.getAnswer("john", "John", "who am i"));
	}

	@Test
	public void aClosedSessionIsNotSavedAgain() throws Exception {
		File memory = folder.newFolder();
		// The last argument lets the user cache hold one account, so each switch between amy and
		// bob evicts the other and saves its session.
		Robot robot = new Robot(Cml.database(folder, NAMES), new FileMemoryHandler(memory.getPath()), null, 1);
		robot.getAnswer("amy", "Amy", "call me Bea");
		robot.getAnswer("bob", "Bob", "hello");
		robot.getAnswer("amy", "Amy", "call me Amy");
		robot.getAnswer("bob", "Bob", "hello");
		// The first, evicted session of amy is garbage now; collecting it must not write it again.
		for (int i = 0; i < 3; i++) {
			System.gc();
			System.runFinalization();
		}
		// The file must hold only the later value Amy; a second write of amy's first session would
		// leave Bea.
		assertEquals("name\tAmy", Files.readString(new File(memory, "a/amy.txt").toPath()));
	}

	@Test
	public void fileLogIsSavedEveryTwentyFiveMessagesAndAtClose() throws Exception {
		File log = folder.newFolder();
		// With an empty body every message falls to UNKNOWN, and no memory handler is given.
		Robot robot = new Robot(Cml.database(folder, ""), null, new FileLogSaver(log.getPath()));
		File file = new File(log, "a/ann.txt");
		for (int i = 1; i < 25; i++) {
			robot.getAnswer("ann", "Ann", "message " + i);
		}
		// After 24 messages nothing has been written yet.
		assertFalse(file.exists());
		robot.getAnswer("ann", "Ann", "message 25");
		String text = Files.readString(file.toPath());
		assertEquals(1, count(text, "--- Session saved on: "));
		// Twenty-five question lines under one session header; the parentheses are escaped because
		// count takes a regex.
		assertEquals(25, count(text, "\t\\(Q\\)\t"));
		assertTrue(text.contains("\t(A)\tI don't understand message 25."));

		// The 26th message is written only at shut-down, under a second header appended to the
		// same file.
		robot.getAnswer("ann", "Ann", "message 26");
		robot.shutDown();
		text = Files.readString(file.toPath());
		assertEquals(2, count(text, "--- Session saved on: "));
		assertEquals(26, count(text, "\t\\(Q\\)\t"));
		// The log ends on the last answer, with no newline after it.
		assertTrue(text.endsWith("\t(Q)\tmessage 26\n\t(A)\tI don't understand message 26."));
	}

	@Test
	public void chatHistoryIsAppendedToTheAccountFile() throws Exception {
		File dir = folder.newFolder();
		// The shard argument 2 again puts john under j/o/.
		FileEventListener listener = new FileEventListener(dir.getPath(), 2);
		assertTrue(listener.saveMessagesList("john", List.of(new Couple<>("hi", "hello"))));
		assertTrue(listener.saveMessagesList("john", List.of(new Couple<>("bye", "see you"))));
		String text = Files.readString(new File(dir, "j/o/john.txt").toPath());
		// Each save appends a newline, a header between --- marks whose text is not pinned down,
		// then one tab-separated (Q) line and one (A) line per message; (?s) lets .* match freely
		// in the header.
		assertTrue(text.matches("(?s)\n---.* ---\n\t\\(Q\\)\thi\n\t\\(A\\)\thello\n---.* ---\n\t\\(Q\\)\tbye\n\t\\(A\\)\tsee you"));

		// An empty list counts as success and writes nothing, not even the j/a folder.
		assertTrue(listener.saveMessagesList("jane", List.of()));
		assertFalse(new File(dir, "j/a").exists());
		// An account leading out of the directory makes the save return false and no file appear
		// outside.
		assertFalse(listener.saveMessagesList("../evil", List.of(new Couple<>("q", "a"))));
		assertFalse(new File(dir.getParentFile(), "evil.txt").exists());
	}

}
