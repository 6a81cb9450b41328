/*
 * Phrase token that inserts the text of one capture group from the matching rule's pattern,
 * re-running that pattern on the user's message.
 */
package lanlenex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BackSubstitutionToken implements PhraseToken {
	
	protected int backSubstitutionIndex;
	
	protected static final Pattern backSubstitution = Pattern.compile("\\$[\\w^\\$]+\\$");
	
	protected BackSubstitutionToken( int backSubstitutionIndex ) {
		this.backSubstitutionIndex = backSubstitutionIndex;
	}
	
	@Override
	public StringBuilder toStringBuilder( String userAccount, String userName, String userMessage, User user, Pattern pattern, int recLevel ) {
		Matcher matcher = pattern.matcher( userMessage );
        matcher.find();
        // Group 0 is the whole match. With a pattern that has two groups, index 3 exceeds
        // groupCount and produces the placeholder text below.
        if ( this.backSubstitutionIndex <= matcher.groupCount() ) {
        	String backText = matcher.group( this.backSubstitutionIndex );
        	// An optional group that took no part in the match gives no text.
        	return new StringBuilder( backText == null ? "" : backText );
        }
        else return new StringBuilder( "[ missing token in back-substitution at \"$"+ this.backSubstitutionIndex +"$\" ]" );
	}

	@Override
	public boolean isAvailable( User user, int recLevel ) {
		return true;
	}

}
