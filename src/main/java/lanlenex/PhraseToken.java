/*
 * Contract for phrase parts: render text for a user, and report whether the part can be used now.
 */
package lanlenex;

import java.util.regex.Pattern;

interface PhraseToken {
	
	static final int MAX_REFERENCE_LEVEL = 50;
	
	public StringBuilder toStringBuilder(String userAccount, String userName, String userMessage, User user, 
			Pattern pattern, int level);

	public boolean isAvailable(User user, int level);
	
}
