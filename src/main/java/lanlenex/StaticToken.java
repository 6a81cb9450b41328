/*
 * Inserts one of the values supplied by the caller, the account, user name or message, into a
 * phrase. Which one is chosen at construction by a type name that is matched without regard to
 * case. The token is always available.
 */
package lanlenex;

import java.util.regex.Pattern;

final class StaticToken implements PhraseToken {
	
	private TokenType type;
	
	protected StaticToken(String typeName) {
		if ("USER_ACCOUNT".equalsIgnoreCase(typeName)) {
			type = TokenType.USER_ACCOUNT;
		} else if ("USER_NAME".equalsIgnoreCase(typeName)) {
			type = TokenType.USER_NAME;
		} else if ("USER_MESSAGE".equalsIgnoreCase(typeName)) {
			type = TokenType.USER_MESSAGE;
		} else {
			// Any other name leaves type null.
			type = null;
		}
	}

	@Override
	public StringBuilder toStringBuilder(String userAccount, String userName, String userMessage, User user, Pattern pattern,
			int level) {
		// Robot rejects a null account, name or message before rendering begins, so the three
		// values are present on that path.
		switch(type) {
		case USER_ACCOUNT:
			return new StringBuilder(userAccount);
		case USER_NAME:
			return new StringBuilder(userName);
		case USER_MESSAGE:
			return new StringBuilder(userMessage);
		default:
			return new StringBuilder("[ <CML.StaticToken>: invalid static token type ]");
		}
	}

	@Override
	public boolean isAvailable(User user, int level) {
		return true;
	}
	
	protected enum TokenType {
		USER_ACCOUNT, USER_NAME, USER_MESSAGE;
	}

}
