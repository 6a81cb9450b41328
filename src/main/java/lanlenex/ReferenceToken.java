/*
 * Stands for a category of alternative phrases and renders one of them that is currently
 * available. The level counts how many references have been followed. At MAX_REFERENCE_LEVEL it
 * stops with a marker text, so a category that refers back to itself ends instead of recursing
 * forever.
 */
package lanlenex;

import lanlenex.util.Array;

import java.util.regex.Pattern;

final class ReferenceToken implements PhraseToken {
	
	private Phrase[] phraseArray;
	
	protected ReferenceToken(Phrase[] phraseArray) {
		this.phraseArray = phraseArray;
	}

	@Override
	public StringBuilder toStringBuilder(String userAccount, String userName, String userMessage, User user, 
			Pattern pattern, int level) {
		if (phraseArray == null)
			return new StringBuilder("[ <CML.ReferenceToken>: reference to a not-existent category ]");
		
		if (level >= PhraseToken.MAX_REFERENCE_LEVEL)
			return new StringBuilder("[ <CML.ReferenceToken>: max depth reached in reference recursion ]");
		
		// The values from Array.random are used as indexes into phraseArray. The first phrase that
		// is available at that index is the one rendered.
		int[] random = Array.random(phraseArray.length);
		for (int i = 0; i < random.length; ++i) {
			Phrase phrase = phraseArray[random[i]];
			// The availability check starts at level 0, but rendering continues at level + 1.
			if (phrase.isAvailable(user, 0))
				return phrase.toStringBuilder(userAccount, userName, userMessage, user, pattern, level + 1);
		}
		return new StringBuilder("[ <CML.ReferenceToken>: no available phrase in category ]");
	}

	@Override
	public boolean isAvailable(User user, int level) {
		// A missing category counts as available, and so does reaching the depth limit. Rendering
		// then produces a marker text instead of blocking the enclosing phrase.
		if (phraseArray == null)
			return true;
		if (level >= PhraseToken.MAX_REFERENCE_LEVEL)
			return true;
		
		for (int i = 0; i < phraseArray.length; ++i) {
			Phrase phrase = phraseArray[i];
			if (phrase.isAvailable(user, level + 1))
				return true;
		}
		return false;
	}

}
