/*
 * Drives each plug-in through answers of the form *class(arguments)*, where the rule's regex
 * groups are passed as pipe-separated arguments, and checks both its output and its bracketed
 * error messages. An HTTP proxy set once before the tests sends the video plug-in's requests to a
 * local server, and the RSS tests use file URLs of feeds written into the temporary folder. A
 * plug-in class that cannot be loaded leaves its phrase unavailable.
 */
package lanlenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs once before any Robot is built; these system properties hold for the whole JVM, so the
	 * video plug-in's HTTP connections go through the proxy.
	 */
	@BeforeClass
	public static void useTheYouTubeStandIn() {
		// YouTubePlugin keeps its URL; the stand-in that .ci/run starts serves it as a proxy.
		String port = System.getenv("LANLENEX_YOUTUBE_PORT");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port == null ? "8089" : port);
	}

	/**
	 * Each test builds a fresh Robot on its own folder; the case rule passes its groups in reverse
	 * order, text first and mode second.
	 */
	private Robot robot() throws Exception {
		return new Robot(Cml.database(folder,
				"<rule regexp=\"calc (\\S+) (\\S) (\\S+)\"><answer text=\"*lanlenex.plugin.CalculatorPlugin($1$|$2$|$3$)*\"/></rule>"
				+ "<rule regexp=\"calendar (\\w+)\"><answer text=\"*lanlenex.plugin.CalendarPlugin($1$)*\"/></rule>"
				+ "<rule regexp=\"case (\\w) (.+)\"><answer text=\"*lanlenex.plugin.CasePlugin($2$|$1$)*\"/></rule>"
				+ "<rule regexp=\"store (\\w+) (\\w+)\"><answer text=\"*lanlenex.plugin.MemoryPlugin($1$|$2$)*\"/></rule>"
				+ "<rule regexp=\"recall (\\w+)\"><answer text=\"*lanlenex.plugin.MemoryPlugin($1$)*\"/></rule>"
				+ "<rule regexp=\"feed (\\S+) (\\w+)\"><answer text=\"*lanlenex.plugin.RSSPlugin($1$|$2$)*\"/></rule>"
				+ "<rule regexp=\"video (\\S+) (\\w+)\"><answer text=\"*lanlenex.plugin.YouTubePlugin($1$|$2$)*\"/></rule>"
				+ "<rule regexp=\"missing\"><answer text=\"Here: *lanlenex.plugin.NoSuchPlugin(a)*\"/></rule>"));
	}

	@Test
	public void calculatorCalendarAndCase() throws Exception {
		Robot robot = robot();
		// The expected results show the single-letter operators: p adds, l subtracts, x multiplies
		// and d divides, dropping the fraction, so 7 d 2 gives 3.
		assertEquals("42", robot.getAnswer("amy", "Amy", "calc 40 p 2"));
		assertEquals("-3", robot.getAnswer("amy", "Amy", "calc 4 l 7"));
		assertEquals("42", robot.getAnswer("amy", "Amy", "calc 6 x 7"));
		assertEquals("3", robot.getAnswer("amy", "Amy", "calc 7 d 2"));
		// The error text is expected exactly as the plug-in writes it.
		assertEquals("[ *CalulatorPlugin*: division by zero! ]", robot.getAnswer("amy", "Amy", "calc 7 d 0"));
		boolean[] seen = new boolean[3];
		// r gives a whole number between the operands, and the value minus 3 indexes seen;
		// parseInt throws on a non-number and the index is out of range for any value outside 3 to
		// 5. If draws are uniform, missing one of three values in 60 draws has a chance of about 3
		// × (2/3)^60, around 1 in 10 billion.
		for (int i = 0; i < 60; i++) {
			seen[Integer.parseInt(robot.getAnswer("amy", "Amy", "calc 3 r 5")) - 3] = true;
		}
		assertTrue(seen[0] && seen[1] && seen[2]);
		assertEquals("[ *CalulatorPlugin*: parameter \"seven\" or \"2\" is not a valid number! ]",
				robot.getAnswer("amy", "Amy", "calc seven p 2"));

		// yy is expected to give the four-digit current year.
		assertEquals("" + Calendar.getInstance().get(Calendar.YEAR), robot.getAnswer("amy", "Amy", "calendar yy"));
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), robot.getAnswer("amy", "Amy", "calendar date"));
		// An unsupported word gives a message naming it instead of a date.
		assertTrue(robot.getAnswer("amy", "Amy", "calendar week").contains("\"week\" is not suitable"));

		// c lowers everything and capitalises only the first letter, l lowers and u uppers the
		// whole text.
		assertEquals("Hello world", robot.getAnswer("amy", "Amy", "case c hELLO World"));
		assertEquals("hello world", robot.getAnswer("amy", "Amy", "case l hELLO World"));
		assertEquals("HELLO WORLD", robot.getAnswer("amy", "Amy", "case u hELLO World"));
	}

	@Test
	public void sharedMemoryAndMissingPlugin() throws Exception {
		Robot robot = robot();
		assertEquals("blue", robot.getAnswer("amy", "Amy", "store sky blue"));
		// The plug-in's memory is shared between accounts: bob reads what amy stored.
		assertEquals("blue", robot.getAnswer("bob", "Bob", "recall sky"));
		assertEquals("[ *MemoryPlugin*: cannot find the item \"sea\" in the memory ]",
				robot.getAnswer("bob", "Bob", "recall sea"));
		// A plug-in class that doesn't exist leaves its phrase unavailable.
		assertTrue(robot.getRobotAnswer("bob", "Bob", "missing").isUnknown());
	}

	@Test
	public void rssFeeds() throws Exception {
		// Three feeds cover the cases: two items, where the first is read; no item; and one item
		// with a title only.
		File feed = folder.newFile("feed.xml");
		Files.writeString(feed.toPath(), "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
				+ "<link>http://news.example/</link><description>All news</description>"
				+ "<item><title>First story</title><link>http://news.example/1</link><description>It happened.</description></item>"
				+ "<item><title>Second story</title><link>http://news.example/2</link><description>Later.</description></item>"
				+ "</channel></rss>");
		File empty = folder.newFile("empty.xml");
		Files.writeString(empty.toPath(), "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>None</title>"
				+ "<link>http://news.example/</link><description>Nothing</description></channel></rss>");
		File bare = folder.newFile("bare.xml");
		Files.writeString(bare.toPath(), "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Bare</title>"
				+ "<link>http://news.example/</link><description>Titles</description><item><title>Untold</title></item></channel></rss>");
		Robot robot = robot();
		String url = feed.toURI().toString();
		// Only the first item is read, never the second.
		assertEquals("First story", robot.getAnswer("amy", "Amy", "feed " + url + " title"));
		assertEquals("http://news.example/1", robot.getAnswer("amy", "Amy", "feed " + url + " link"));
		assertEquals("It happened.", robot.getAnswer("amy", "Amy", "feed " + url + " description"));
		// A missing field gives an empty reply, not an error.
		assertEquals("", robot.getAnswer("amy", "Amy", "feed " + bare.toURI() + " description"));
		assertEquals("[ *RSSPlugin*: no entry in the feed! ]",
				robot.getAnswer("amy", "Amy", "feed " + empty.toURI() + " title"));
		// A file that was never created gives the connection error.
		assertEquals("[ *RSSPlugin*: error in feed connection! ]",
				robot.getAnswer("amy", "Amy", "feed " + new File(folder.getRoot(), "gone.xml").toURI() + " title"));
	}

	@Test
	public void youTubeVideos() throws Exception {
		Robot robot = robot();
		// The title holds an ampersand and angle brackets, and the reply must carry them as plain
		// characters.
		assertEquals("Rock & Roll <Live>", robot.getAnswer("amy", "Amy", "video aK8sL73_TP0 title"));
		assertEquals("215", robot.getAnswer("amy", "Amy", "video aK8sL73_TP0 duration"));
		assertEquals("music, rock, live", robot.getAnswer("amy", "Amy", "video aK8sL73_TP0 keywords"));
		// An id the server doesn't know gives the retrieval error.
		assertEquals("[ *YouTubePlugin*: error in retriving informations! ]",
				robot.getAnswer("amy", "Amy", "video noSuchVideo title"));
	}

}
