/*
 * Builds small knowledge bases in temporary folders and checks through Robot answers how
 * categories, regex groups, memory items, random choices, nested rules and priorities shape a
 * reply, and that DatabaseFactory refuses malformed bases with a telling message. Each test writes
 * its CML files with Cml.write before calling DatabaseFactory.create, so the files exist when the
 * folder is read.
 */
package lanlenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChatTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void robotAnswersFromTheKnowledgeBase() throws Exception {
		File dir = folder.newFolder();
		// One base serves every later assertion: %GREETING% draws a phrase from the category,
		// %USER_NAME% takes the display-name argument, $1$ a regex group, #name# a memory item,
		// and the coin rule mixes a two-way choice with an optional part.
		Cml.write(dir, "main.cml", Cml.UNKNOWN
				+ "<category name=\"GREETING\"><answer text=\"hello\"/></category>"
				+ "<rule regexp=\"^hi\\b\" mood=\"glad\"><answer text=\"^%GREETING%, %USER_NAME%!\"/></rule>"
				+ "<rule regexp=\"call me (\\w+)\" itemName=\"name\" itemValue=\"$1$\"><answer text=\"OK, $1$.\"/></rule>"
				+ "<rule regexp=\"who am i\"><answer text=\"You are #name#.\"/></rule>"
				+ "<rule regexp=\"thanks( \\w+)?\"><answer text=\"You're welcome$1$.\"/></rule>"
				+ "<rule regexp=\"coin\"><answer text=\"{{heads|tails}}[[!]]\"/></rule>"
				+ "<rule name=\"knock\" regexp=\"knock knock\"><answer text=\"Who's there?\"/>"
				+ "<rule regexp=\"lettuce\"><answer text=\"Lettuce in!\"/></rule></rule>"
				+ "<rule regexp=\"weather\" priority=\"LOW\"><answer text=\"low\"/></rule>"
				+ "<rule regexp=\"weather\" priority=\"VERY_HIGH\"><answer text=\"very high\"/></rule>"
				+ "<rule regexp=\"weather\" priority=\"HIGH\"><answer text=\"high\"/></rule>");
		// Files in sub-folders, .xml too, belong to the knowledge base.
		new File(dir, "more").mkdir();
		Cml.write(new File(dir, "more"), "extra.xml", "<rule regexp=\"bye\"><answer text=\"Goodbye.\"/></rule>");
		Robot robot = new Robot(DatabaseFactory.create(dir.getPath()));

		// The test expects the leading ^ to capitalise what follows, turning the category's
		// "hello" into "Hello", and %USER_NAME% to give the display name "Amy" rather than the
		// account "amy".
		RobotAnswer answer = robot.getRobotAnswer("amy", "Amy", "hi robot");
		assertEquals("Hello, Amy!", answer.getAnswerText());
		assertEquals("glad", answer.getAttributeValue("mood"));
		assertFalse(answer.isUnknown());

		// An unset memory item leaves the phrase unavailable.
		answer = robot.getRobotAnswer("amy", "Amy", "who am i");
		// The rule needs #name#, which amy has not set yet, so the reply falls to the UNKNOWN
		// category, whose %USER_MESSAGE% echoes the input.
		assertTrue(answer.isUnknown());
		assertEquals("I don't understand who am i.", answer.getAnswerText());
		// The unknown reply carries no mood, unlike the greeting rule's "glad".
		assertNull(answer.getAttributeValue("mood"));
		assertEquals("OK, Bea.", robot.getAnswer("amy", "Amy", "call me Bea"));
		assertEquals("You are Bea.", robot.getAnswer("amy", "Amy", "who am i"));
		// A group that took no part in the match gives no text.
		assertEquals("You're welcome.", robot.getAnswer("amy", "Amy", "thanks"));
		// Memory is kept per account: bob never set a name, so the same question stays unknown for
		// him after amy's "call me Bea".
		assertTrue(robot.getRobotAnswer("bob", "Bob", "who am i").isUnknown());

		Set<String> coins = new HashSet<>();
		// Four outcomes are possible; if each comes with chance 1/4, the chance that 60 draws miss
		// any of them is about 4 × (3/4)^60, roughly 1 in 10 million.
		for (int i = 0; i < 60; i++) {
			coins.add(robot.getAnswer("amy", "Amy", "coin"));
		}
		assertEquals(Set.of("heads", "tails", "heads!", "tails!"), coins);

		// A nested rule answers only right after its parent has matched: before "knock knock", and
		// again once it has been used, "lettuce" is unknown.
		assertTrue(robot.getRobotAnswer("amy", "Amy", "lettuce").isUnknown());
		assertEquals("Who's there?", robot.getAnswer("amy", "Amy", "knock knock"));
		assertEquals("Lettuce in!", robot.getAnswer("amy", "Amy", "lettuce"));
		assertTrue(robot.getRobotAnswer("amy", "Amy", "lettuce").isUnknown());

		// The rules are sorted again every ten answers; the highest priority still wins.
		for (int i = 0; i < 25; i++) {
			// The three weather rules are declared LOW, VERY_HIGH, HIGH, so neither file order nor
			// a re-sort may change the winner.
			assertEquals("very high", robot.getAnswer("amy", "Amy", "weather"));
		}
		assertEquals("Goodbye.", robot.getAnswer("amy", "Amy", "bye"));
	}

	@Test
	public void invalidKnowledgeBasesAreRefused() throws Exception {
		// Each case is a file body and a fragment its DatabaseException message must contain; the
		// first two cases each drop one of the two parts that Cml.UNKNOWN supplies.
		String emotion = "<emo name=\"unknown\" minValue=\"0\" maxValue=\"10\"/>";
		String category = "<category name=\"UNKNOWN\"><answer text=\"?\"/></category>";
		String[][] cases = {
			{ emotion, "\"UNKNOWN\" category" },
			{ category, "\"unknown\" emotion" },
			{ Cml.UNKNOWN + "<category name=\"12\"><answer text=\"x\"/></category>", "cannot be a number" },
			{ Cml.UNKNOWN + "<rule regexp=\"x\"><answer text=\"%12%\"/></rule>", "cannot be a valid number" },
			{ Cml.UNKNOWN + "<rule regexp=\"x\"><answer text=\"%NOWHERE%\"/></rule>", "NOWHERE" },
			{ Cml.UNKNOWN + "<required emo=\"joy\" type=\"EQUAL\" value=\"1\"><rule regexp=\"x\"><answer text=\"y\"/></rule></required>",
					"emotion named \"joy\"" },
			{ Cml.UNKNOWN + "<rule regexp=\"x\" priority=\"URGENT\"><answer text=\"y\"/></rule>", "URGENT" },
			{ Cml.UNKNOWN + "<rule regexp=\"x\"/>", "Missing \"category\"" },
		};
		for (String[] c : cases) {
			// A fresh folder per case keeps the files of earlier cases out of the base being read.
			File dir = folder.newFolder();
			Cml.write(dir, "kb.cml", c[0]);
			DatabaseException e = assertThrows(DatabaseException.class, () -> DatabaseFactory.create(dir.getPath()));
			// Passing the message as the assertion text shows what was actually reported when the
			// expected fragment is absent.
			assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
		}
	}

}
