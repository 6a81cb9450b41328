/*
 * Literal text inside a phrase. It is always available.
 */
package lanlenex;

import java.util.regex.Pattern;

final class StringToken implements PhraseToken {
	
	protected StringBuilder string; 
	
	protected StringToken(StringBuilder string) {
		this.string = string;
	}

	@Override
	public StringBuilder toStringBuilder(String userAccount, String userName, String userMessage, User user, 
			Pattern pattern, int level) {
		// The same builder instance is returned on every call. Phrase only appends it to a new
		// builder, so the stored text is left unchanged.
		return string;
	}

	@Override
	public boolean isAvailable(User user, int level) {
		return true;
	}
	
}
