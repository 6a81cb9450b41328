/*
 * Holds the loaded checks, answer rules, phrase categories and emotion prototypes, and turns a
 * user's message into a RobotAnswer. findRobotAnswer first applies every available matching check,
 * then counts the answer and periodically reorders the rules. It then decays the user's emotions
 * and returns the first available matching rule that yields text. If no rule does, it raises the
 * unknown emotion, clears the user's last rule and answers from the unknown category. The answer
 * counter belongs to the Database, so it is shared across all users.
 */
package lanlenex;

import lanlenex.util.Array;
import lanlenex.util.SunriseSort;

import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

public final class Database {
	
	protected Check[] checksArray;
	protected AnswerRule[] rulesArray;
	protected Phrase[][] categoriesArray;
	protected int indexUnknownCategory;
	
	protected int indexUnknownEmotion;
	protected Emotion[] emotionsPrototype;
	
	protected String[] emotionsNameArray;
	protected String[] categoriesNameArray;
	
	protected List<DatabaseListener> listenersList;
	
	//sort rules every 10 answers
	private final int answerPerShake = 10;
	/**
	 * Counts answers for all users; it is reset to 0 when it reaches answerPerShake.
	 */
	private int answersCount = 0;
	
	protected static final int MAX_SUBSTITUTION_CYCLE = 100;
	
	protected Database() {
		this.listenersList = new Vector<DatabaseListener>();
	}
	
	//decay at each answer
	private final void decayEmotions( Emotion[] emotionArray ) {
		for ( Emotion emotion : emotionArray )
			emotion.decay();
	}
	
	protected final RobotAnswer findRobotAnswer( String userAccount, String userName, String userMessage, User user ) {
		// Checks never stop the search: all available checks whose pattern matches apply their
		// effects, in array order.
		for ( int i=0; i<this.checksArray.length; i++ ) {
			Check check = this.checksArray[i];
			if ( check.available(user) && check.matches(userMessage) ) {
				check.applyEmotion( user.emotionsArray );
				check.updateMemory(userAccount, userName, userMessage, user);
			}
		}
		
		this.answersCount++;
		if ( this.answersCount >= this.answerPerShake ) {
			this.answersCount = 0;
			// AnswerRule.compareTo orders rules by priority, from ULTRA_HIGH to ULTRA_LOW.
			SunriseSort.sorting( this.rulesArray );
		}
		
		decayEmotions( user.emotionsArray );
		
		for ( int i=0; i<this.rulesArray.length; i++ ) {
			AnswerRule rule = this.rulesArray[i];
			
			//only availables clause
			if ( rule.available(user) ) {
				boolean matches = rule.matches(userMessage);
				if ( matches ) {
					// Emotion changes are applied before a text is sought, so a rule whose
					// category gives no text still changes emotions, and the loop goes on to the
					// next rule.
					rule.applyEmotion( user.emotionsArray );
					String answerText = findTextFrom( rule, rule.categoryIndex, userAccount, userName, userMessage, user );
					if ( answerText != null ) {
						user.lastAnswerRule = rule;
						rule.updateMemory(userAccount, userName, userMessage, user);
						return new RobotAnswer( answerText, rule.getAttributesMap(userAccount, userName, userMessage, user) );
					}
				}
			}
		}
		
		// The unknown emotion is updated with 1 on every unanswered message, and lastAnswerRule is
		// cleared so that rules chained to a previous answer become unavailable.
		user.emotionsArray[indexUnknownEmotion].update(1);
		user.lastAnswerRule = null;
		String answerText = findTextFrom( null, this.indexUnknownCategory, userAccount, userName, userMessage, user );
		return new RobotAnswer( answerText, RobotAnswer.AnswerType.UNKNOWN );
	}
	
	@SuppressWarnings("unused")
	private final String findTextFrom( AnswerRule answerRule, int categoryIndex, String userAccount, String userName, String userMessage, User user ) {
		
		// An out-of-range category index, such as -1, gives null instead of throwing.
		if ( categoryIndex < 0 || categoryIndex > ( this.categoriesArray.length - 1 ) )
			return null;
		
		Phrase[] phraseArray = this.categoriesArray[categoryIndex];
		if ( phraseArray == null || phraseArray.length == 0 )
			return null;
		
		// Phrases are tried in the index order from Array.random, and the first available one is
		// rendered; null means that no phrase is available.
		int[] array = Array.random(phraseArray.length);
		for ( int i=0; i<array.length; i++ ) {
			Phrase phrase = phraseArray[array[i]];
			if ( phrase.isAvailable( user, 0 ) ) {
				// For the unknown category there is no rule, so phrases are rendered with a null
				// pattern.
				Pattern pattern = ( answerRule == null ) ? null : answerRule.pattern;
				return phrase.toStringBuilder( userAccount, userName, userMessage, user, pattern ).toString();
			}
		}
		return null;
	}
	
}
