/*
 * Checks Robot's session life and its rule logic. Sessions live in a UsersCache; eviction, a timer
 * tick, removeUser, flushUsersCache and shutDown each close a session and save its memory and log,
 * after which getSessionsList no longer lists it. Timer expiry is tested without waiting:
 * expireOnTick backdates a session and calls the cache's listener directly. The other tests cover
 * reloading the knowledge base in place, one-shot overridden replies and how emotions gate checks,
 * rules and answers.
 */
package lanlenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import lanlenex.log.FileLogSaver;
import lanlenex.memory.FileMemoryHandler;
import lanlenex.util.Couple;

import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.Timer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RobotTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String NAMES = "<rule regexp=\"call me (\\w+)\" itemName=\"name\" itemValue=\"$1$\"><answer text=\"OK\"/></rule>"
			+ "<rule regexp=\"who am i\"><answer text=\"#name#\"/></rule>";

	/**
	 * A missing file reads as empty, so a failing check reports content instead of throwing.
	 */
	private static String read(File file) throws Exception {
		return file.exists() ? Files.readString(file.toPath()) : "";
	}

	/** What a timer tick does, with the account's session set back by the idle interval. */
	private static void expireOnTick(Timer timer, String account) {
		// setTimer is expected to register exactly one listener, the UsersCache itself, as the
		// cast below needs.
		ActionListener[] listeners = timer.getActionListeners();
		assertEquals(1, listeners.length);
		UsersCache cache = (UsersCache) listeners[0];
		// Moving the last activity back by exactly the idle interval makes the session count as
		// expired on this tick without sleeping.
		cache.get(account).sessionLastActivity -= UsersCache.EXPIRED_SESSION_INTERVAL;
		// The tick is simulated directly, with null where Swing would pass its event.
		listeners[0].actionPerformed(null);
	}

	@Test
	public void reloadKeepsUsersAndTheTimer() throws Exception {
		File kb = folder.newFolder();
		File memory = folder.newFolder();
		Cml.write(kb, "kb.cml", Cml.UNKNOWN + NAMES + "<rule regexp=\"version\"><answer text=\"one\"/></rule>");
		Database database = DatabaseFactory.create(kb.getPath());
		// Room for ten users keeps amy's session open for the whole test.
		Robot robot = new Robot(database, new FileMemoryHandler(memory.getPath()), null, 10);
		// The timer is never started, so only the direct calls in expireOnTick tick it.
		Timer timer = new Timer(60000, null);
		robot.setTimer(timer);
		robot.getAnswer("amy", "Amy", "call me Bea");

		Cml.write(kb, "kb.cml", Cml.UNKNOWN + NAMES + "<rule regexp=\"version\"><answer text=\"two\"/></rule>");
		// The two-argument form reloads into the same Database object the robot already holds.
		DatabaseFactory.create(database, kb.getPath());

		// The new rule text is used at once, while amy's earlier memory item survives the reload.
		assertEquals("two", robot.getAnswer("amy", "Amy", "version"));
		assertEquals("Bea", robot.getAnswer("amy", "Amy", "who am i"));
		robot.getAnswer("amy", "Amy", "call me Amy");
		assertEquals("Amy", robot.getAnswer("amy", "Amy", "who am i"));
		// Each entry pairs an account with its last activity time.
		assertEquals("amy", robot.getSessionsList().get(0).first);

		expireOnTick(timer, "amy");
		// Expiry wrote the latest value, Amy, not the earlier Bea.
		assertEquals("name\tAmy", read(new File(memory, "a/amy.txt")));
	}

	@Test
	public void sessionsAreListedAndClosed() throws Exception {
		File memory = folder.newFolder();
		File log = folder.newFolder();
		Robot robot = new Robot(Cml.database(folder, NAMES), new FileMemoryHandler(memory.getPath()),
				new FileLogSaver(log.getPath()), 1);
		// The activity time must lie between this moment and the check below.
		long start = System.currentTimeMillis();
		robot.getAnswer("amy", "Amy", "call me Amy");
		List<Couple<String, Long>> sessions = robot.getSessionsList();
		assertEquals(1, sessions.size());
		assertEquals("amy", sessions.get(0).first);
		// second is a time in milliseconds, taken during the call to getAnswer.
		assertTrue(sessions.get(0).second >= start && sessions.get(0).second <= System.currentTimeMillis());

		// With room for one user, a second one evicts the first, whose session is closed.
		robot.getAnswer("bob", "Bob", "hello");
		// Eviction saved both amy's memory and her log.
		assertEquals("name\tAmy", read(new File(memory, "a/amy.txt")));
		assertTrue(read(new File(log, "a/amy.txt")).contains("(Q)\tcall me Amy"));
		assertEquals("bob", robot.getSessionsList().get(0).first);

		Timer timer = new Timer(60000, null);
		robot.setTimer(timer);
		// Expiring bob writes his log and empties the session list.
		expireOnTick(timer, "bob");
		assertTrue(read(new File(log, "b/bob.txt")).contains("(Q)\thello"));
		assertTrue(robot.getSessionsList().isEmpty());

		robot.getAnswer("cat", "Cat", "call me Kitty");
		// Removing an account with no session is accepted without an exception.
		robot.removeUser("cat");
		robot.removeUser("nobody");
		assertEquals("name\tKitty", read(new File(memory, "c/cat.txt")));
		assertTrue(robot.getSessionsList().isEmpty());

		robot.getAnswer("dan", "Dan", "call me Dan");
		// Flushing closes every session and saves its memory.
		robot.flushUsersCache();
		assertEquals("name\tDan", read(new File(memory, "d/dan.txt")));
		assertTrue(robot.getSessionsList().isEmpty());

		robot.getAnswer("eve", "Eve", "call me Eve");
		// Shut-down saves eve's memory and takes the cache off the timer; afterwards getAnswer,
		// overrideReply and removeUser each throw RobotException.
		robot.shutDown();
		assertEquals("name\tEve", read(new File(memory, "e/eve.txt")));
		assertEquals(0, timer.getActionListeners().length);
		assertThrows(RobotException.class, () -> robot.getAnswer("dan", "Dan", "who am i"));
		assertThrows(RobotException.class, () -> robot.overrideReply("dan", "x"));
		assertThrows(RobotException.class, () -> robot.removeUser("dan"));
	}

	@Test
	public void overriddenRepliesAndEngineInfo() throws Exception {
		Robot robot = new Robot(Cml.database(folder, "<rule regexp=\"hello\"><answer text=\"Hi!\"/></rule>"));
		// The override answers the next message only; the one after gets the rule's reply again.
		robot.overrideReply("amy", "Not now.");
		RobotAnswer answer = robot.getRobotAnswer("amy", "Amy", "hello");
		assertEquals("Not now.", answer.getAnswerText());
		assertTrue(answer.isOverrided());
		answer = robot.getRobotAnswer("amy", "Amy", "hello");
		assertEquals("Hi!", answer.getAnswerText());
		assertFalse(answer.isOverrided());

		robot.overrideReply("amy", "Not now.");
		// Removing the override before any message cancels it.
		robot.removeOverridedReply("amy");
		assertEquals("Hi!", robot.getAnswer("amy", "Amy", "hello"));

		// A message containing about_engine? is expected to get the engine's information, marked
		// as overridden although no override was set.
		answer = robot.getRobotAnswer("amy", "Amy", "hello, about_engine?");
		assertTrue(answer.getAnswerText().contains("lanlenex-light"));
		assertTrue(answer.isOverrided());
	}

	@Test
	public void emotionsGateAnswersRulesAndChecks() throws Exception {
		// anger runs from 0 to 4 and has decay 0, so it stays as set between messages; joy has
		// decay 1, which the last two lines of the script show falling by one per message.
		Robot robot = new Robot(Cml.database(folder,
				"<emo name=\"anger\" minValue=\"0\" maxValue=\"4\" decay=\"0\"/>"
				+ "<emo name=\"joy\" minValue=\"0\" maxValue=\"10\" decay=\"1\"/>"
				+ "<required emo=\"anger\" type=\"LESS\" value=\"2\">"
				+ "<check regexp=\"insult\" emoName=\"anger\" emoValue=\"+1\"/></required>"
				+ "<check regexp=\"calm down\"><change emo=\"anger\" value=\"MIN_VALUE\"/><memory item=\"last\" value=\"%FORGIVEN%\"/></check>"
				+ "<rule regexp=\"last word\"><answer text=\"#last#\"/></rule>"
				+ "<rule regexp=\"half\" emoName=\"anger\" emoValue=\"=2.5\"><answer text=\"set\"/></rule>"
				+ "<rule regexp=\"explode\"><change emo=\"anger\" value=\"MAX_VALUE\"/><answer text=\"BOOM\"/></rule>"
				+ "<rule regexp=\"relax\" emoName=\"anger\" emoValue=\"-1\"><answer text=\"phew\"/></rule>"
				+ "<rule regexp=\"mood\" priority=\"normal\">"
				+ "<required emo=\"anger\" type=\"BETWEEN\" min=\"0\" max=\"2\"><answer text=\"low\"/></required>"
				+ "<required emo=\"anger\" type=\"EQUAL\" value=\"2.5\"><answer text=\"two and a half\"/></required>"
				+ "<required emo=\"anger\" type=\"EQUAL\" value=\"3\"><answer text=\"three\"/></required>"
				+ "<required emo=\"anger\" type=\"MAX_VALUE\" value=\"0\"><answer text=\"furious\"/></required></rule>"
				+ "<rule regexp=\"is it two\">"
				+ "<required emo=\"anger\" type=\"EQUAL\" value=\"2\"><answer text=\"yes\"/></required>"
				+ "<required emo=\"anger\" type=\"NOT_EQUAL\" value=\"2\"><answer text=\"no\"/></required></rule>"
				+ "<category name=\"FORGIVEN\"><answer text=\"forgiven\"/></category>"
				+ "<required emo=\"anger\" type=\"GREATER_EQUAL\" value=\"3\">"
				+ "<rule regexp=\"sorry\" category=\"FORGIVEN\" emoName=\"anger\" emoValue=\"=0\"/></required>"
				+ "<rule regexp=\"gift\" emoName=\"joy\" emoValue=\"=3\"><answer text=\"thanks\"/></rule>"
				+ "<rule regexp=\"joy\"><required emo=\"joy\" type=\"EQUAL\" value=\"2\"><answer text=\"joy 2\"/></required>"
				+ "<required emo=\"joy\" type=\"EQUAL\" value=\"1\"><answer text=\"joy 1\"/></required></rule>"));
		// Each pair is a message and its expected reply, with null for unknown. Trace: insults
		// raise anger to 1, then 2; the third is skipped because the check requires anger below 2.
		// The range 0 to 2 includes 2, so mood stays low. sorry needs anger of at least 3, so it
		// is unknown. half sets 2.5, explode sets the maximum 4 (furious), relax brings it to 3,
		// and sorry then answers from FORGIVEN and sets 0.
		String[][] talk = {
			{ "mood", "low" }, { "insult", null }, { "insult", null }, { "insult", null }, { "mood", "low" }, { "is it two", "yes" },
			{ "sorry", null }, { "half", "set" }, { "mood", "two and a half" }, { "is it two", "no" },
			{ "explode", "BOOM" }, { "mood", "furious" }, { "relax", "phew" }, { "mood", "three" },
			{ "sorry", "forgiven" }, { "mood", "low" }, { "explode", "BOOM" }, { "calm down", null }, { "mood", "low" }, { "last word", "forgiven" },
			{ "gift", "thanks" }, { "joy", "joy 2" }, { "joy", "joy 1" },
		};
		// Checks change emotions or memory but give no answer, so insult and calm down are
		// expected unknown; calm down also stores FORGIVEN's text under last, read back by last
		// word.
		for (String[] line : talk) {
			RobotAnswer answer = robot.getRobotAnswer("amy", "Amy", line[0]);
			if (line[1] == null) {
				assertTrue(line[0], answer.isUnknown());
			} else {
				assertEquals(line[0], line[1], answer.getAnswerText());
			}
		}
		// Sets amy's anger to its maximum, 4, before the two accounts are compared.
		robot.getAnswer("amy", "Amy", "explode");
		// Each user has emotions of its own.
		assertEquals("low", robot.getAnswer("bob", "Bob", "mood"));
		// bob's answer left amy's anger at its maximum.
		assertEquals("furious", robot.getAnswer("amy", "Amy", "mood"));
	}

}
