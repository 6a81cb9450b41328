/*
 * Builds reply text from a sequence of tokens and can act as a token itself, so phrases can sit
 * inside references and plugin parameters. Rendering joins the text of each token in order, then
 * applies caret escapes to the joined result. A phrase is available only if every emotion
 * constraint is satisfied and every token is available. The level argument is passed through so
 * chains of references can stop at a depth limit.
 */
package lanlenex;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Phrase implements PhraseToken {
	
	protected PhraseToken[] tokens;
	protected Constraint[] constraintsArray;
	
	protected Phrase(Constraint[] constraintsArray) {
		this.constraintsArray = constraintsArray;
	}
	
	protected Phrase(PhraseToken[] tokens) {
		this.tokens = tokens;
	}
	
	protected Phrase() {}
	
	public Phrase(List<PhraseToken> tokensList, Constraint[] constraintsArray) {
		insertTokensList(tokensList);
		this.constraintsArray = constraintsArray;
	}
	
	/**
	 * The array is sized to the list so toArray fills it and returns it. An empty list gives an
	 * empty array, which renders as an empty string.
	 */
	protected void insertTokensList(List<PhraseToken> tokensList) {
		tokens = new PhraseToken[tokensList.size()];
		tokens = tokensList.toArray(tokens);
	}
	
	@Override
	public StringBuilder toStringBuilder(String userAccount, String userName, String userMessage, User user, 
			Pattern pattern, int level) {
		StringBuilder string = new StringBuilder();
		// Rendering holds the token array's monitor. This excludes only other code that also locks
		// that array.
		synchronized(tokens) {
			for (PhraseToken token: tokens) {
				string.append(token.toStringBuilder(userAccount, userName, userMessage, user, pattern, level)); 
			}
		}
		// Escapes are applied after joining the tokens. So a caret at the end of one token can act
		// on the first character of the next token.
		return applySpecialCarachter(string);
	}
	
	public StringBuilder toStringBuilder(String userAccount, String userName, String userMessage, User user, 
			Pattern pattern) {
		// Rendering starts at depth 0. PluginToken uses this overload to render its parameters.
		return toStringBuilder(userAccount, userName, userMessage, user, pattern, 0);
	}

	@Override
	public boolean isAvailable(User user, int level) {
		// A null constraint array means the phrase has no requirement on the user's emotions.
		if (constraintsArray != null) {
			for (Constraint constraint: constraintsArray) {
				if (!constraint.satisfied(user.emotionsArray))
					return false;
			}
		}
		// A single unavailable token makes the whole phrase unavailable, for example a reference
		// whose category has no available phrase.
		for (int i = 0; i < tokens.length; ++i) {
			if (!tokens[i].isAvailable(user, level)) return false;
		}
		return true;
	}
	
	
	private static final StringBuilder applySpecialCarachter(StringBuilder answerText) {
		// special characters: ^x turns x to upper case, ^^ becomes a plain ^
		if (answerText == null)	return null;
		Pattern pattern = Pattern.compile("(?<!\\^)\\^(\\w)"); 						// e.g. [^u]
		Matcher matcher = pattern.matcher(answerText);
		StringBuffer answerBuffer = new StringBuffer();
		while (matcher.find()) { 
			String w = matcher.group(1).toUpperCase(); 
			matcher.appendReplacement(answerBuffer, w); 
		} 
		matcher.appendTail(answerBuffer); 
		String answer = answerBuffer.toString();
		answer = answer.replace("^^", "^");
		return new StringBuilder(answer);
	}
	
}
