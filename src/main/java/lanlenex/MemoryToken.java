package lanlenex;

import java.util.regex.Pattern;

/**
 * Questo token rappresenta in un albero delle Phrase, un elemento di memoria.
 *
 * @see StaticToken
 */
final class MemoryToken implements PhraseToken {
	/** Nome dell'item di memoria. */
	protected String itemName;

	protected MemoryToken(String itemName) {
		this.itemName = itemName;
	}

	@Override
	public StringBuilder toStringBuilder(
			String userAccount, String userName, String userMessage,
			User user, Pattern pattern, int level) {
		// cerco nella user memory il valore dell'item avente come nome itemName
		String itemValue = user.memoryTable.getMemoryItem(itemName);

		// A missing item yields a bracketed diagnostic text instead of null, so the result is
		// never null; isAvailable lets callers test first.
		if (itemValue == null)
			itemValue = new StringBuilder("[ <CML.MemoryToken>: cannot find memory element \"").append(itemName).append("\" ]").toString();

		return new StringBuilder(itemValue);
	}

	@Override
	public boolean isAvailable(User user, int level) {
		return user.memoryTable.containsMemoryItem(itemName);
	}
}
