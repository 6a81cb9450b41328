/*
 * Swaps output filters on one Robot and checks each reply: number style, a chain of filters,
 * random letter case, none, and random typing errors. For the error filter the test compares every
 * reply with the original character by character, accepting a change only where nextTo says the
 * keys touch.
 */
package lanlenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import lanlenex.filter.AndFilter;
import lanlenex.filter.ErrorFilter;
import lanlenex.filter.NumberStyleFilter;
import lanlenex.filter.PsychoStyleFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FiltersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String[] KEYBOARD = { "qwertyuiop", "asdfghjkl", "zxcvbnm" };
	/**
	 * Horizontal shift of each row in key widths, so the middle row starts a quarter key and the
	 * bottom row three quarters of a key to the right of the top one.
	 */
	private static final float[] ROW_OFFSET = { 0f, 0.25f, 0.75f };

	/** Whether two keys touch on a QWERTY keyboard, its rows staggered as they are. */
	private static boolean nextTo(char a, char b) {
		// Both characters must appear in one of the three rows; otherwise the scan runs past the
		// last row and throws ArrayIndexOutOfBoundsException.
		int ra = 0, rb = 0;
		while (KEYBOARD[ra].indexOf(a) < 0) ra++;
		while (KEYBOARD[rb].indexOf(b) < 0) rb++;
		// Horizontal distance in key widths: s (row 1, index 1) against e (row 0, index 2) gives 1
		// + 0.25 - 2 - 0 = -0.75, so they touch; s against t (index 4) gives -2.75, so they don't.
		float dx = KEYBOARD[ra].indexOf(a) + ROW_OFFSET[ra] - KEYBOARD[rb].indexOf(b) - ROW_OFFSET[rb];
		return a != b && Math.abs(ra - rb) <= 1 && Math.abs(dx) <= 1.25f;
	}

	@Test
	public void filtersChangeTheReplies() throws Exception {
		Robot robot = new Robot(Cml.database(folder,
				"<rule regexp=\"secret\"><answer text=\"Secret of the island\"/></rule>"
				+ "<rule regexp=\"typing\"><answer text=\"A stitch in time saves nine, the best test. ss TT x\"/></rule>"
				+ "<rule regexp=\"psycho\"><answer text=\"kmvwz kmvwz\"/></rule>"
				+ "<rule regexp=\"accent\"><answer text=\"n&#233;e\"/></rule>"));
		robot.setFilter(new NumberStyleFilter());
		assertEquals("53cr37 0f 7h3 15l4nd", robot.getAnswer("amy", "Amy", "secret"));

		// The filters run in the given order: digits come first, then the lambda turns each 3 into
		// E, while the other digits stay.
		robot.setFilter(new AndFilter(new NumberStyleFilter(), s -> s.replace('3', 'E')));
		assertEquals("5EcrE7 0f 7hE 15l4nd", robot.getAnswer("amy", "Amy", "secret"));

		robot.setFilter(new PsychoStyleFilter());
		String psycho = robot.getAnswer("amy", "Amy", "psycho");
		// The filter changes only the case of letters, so the text must match ignoring case.
		assertTrue(psycho, psycho.equalsIgnoreCase("kmvwz kmvwz"));

		robot.removeFilter();
		assertEquals("Secret of the island", robot.getAnswer("amy", "Amy", "secret"));

		// Only lowercase letters between two letters change, each to a key next to it; no accented one.
		robot.setFilter(new ErrorFilter(0.9f));
		// Even at a 0.9 rate the accented letter stays as it is.
		assertEquals("n\u00e9e", robot.getAnswer("amy", "Amy", "accent"));
		String original = "A stitch in time saves nine, the best test. ss TT x";
		// At 0.5 with many eligible letters, each of the 20 replies is expected to contain at
		// least one error.
		robot.setFilter(new ErrorFilter(0.5f));
		for (int round = 0; round < 20; round++) {
			String typed = robot.getAnswer("amy", "Amy", "typing");
			assertEquals(original.length(), typed.length());
			assertNotEquals(original, typed);
			for (int i = 0; i < original.length(); i++) {
				char o = original.charAt(i);
				char t = typed.charAt(i);
				if (o != t) {
					// The order of the && terms keeps charAt in range: the first character 'A'
					// fails isLowerCase, and the last 'x' fails on the space before it, before i +
					// 1 is ever read.
					assertTrue(typed, Character.isLowerCase(o) && Character.isLetter(original.charAt(i - 1))
							&& Character.isLetter(original.charAt(i + 1)) && nextTo(o, t));
				}
			}
		}
	}

}
