/*
 * Represents one answer rule: a regex that the user's message must contain, a priority for
 * ordering, and the effects applied when the rule fires. available decides whether the rule may be
 * used for a user, by checking an optional required previous rule and the emotion constraints;
 * matches then tests the message. When the rule fires, the caller applies its emotion changes,
 * stores memory items and builds attributes. Every Phrase is rendered against this rule's pattern,
 * so it can reuse the pattern's capture groups.
 */
package lanlenex;

import lanlenex.util.Couple;
import lanlenex.util.Triple;

import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AnswerRule implements Comparable<AnswerRule> {
	
	/**
	 * Matching ignores case, lets ^ and $ match at line breaks, and lets a dot match newlines.
	 */
	private static final int flag = Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL;
	
	protected enum EmoValueType { ADD, SUB, SET, MIN, MAX };
	
	/**
	 * Declaration order sets the compareTo order, so ULTRA_HIGH is the smallest value and comes
	 * first in an ascending sort.
	 */
	private enum Priority { ULTRA_HIGH, VERY_HIGH, HIGH, NORMAL, LOW, VERY_LOW, ULTRA_LOW };
	
	protected String name;
	protected final Pattern pattern;
	
	protected int categoryIndex;
	
	//rule that must have given the user's last answer for this one to be available
	protected AnswerRule beforeAnswerRule = null;
	
	/**
	 * Each triple holds an index into the user's emotions array, an operation and an amount; a
	 * null array means the rule changes no emotion.
	 */
	protected Triple<Integer,EmoValueType,Float>[] emotionChanges;
	protected Couple<String,Phrase>[]memoryItems;
	
	protected Constraint[] constraintsArray;
	protected Priority priority;
	
	protected Couple<String,Phrase>[] attributesArray;
	
	/**
	 * A null or empty constraint list is stored as a null array, which available treats as no
	 * constraints. Priority text is matched ignoring case, so "high" gives HIGH; null defaults to
	 * NORMAL, and any other text throws.
	 */
	protected AnswerRule( String name, String regexp, String priority, List<Constraint> constraintsList ) throws DatabaseException {
		this.pattern = Pattern.compile(regexp,flag);
		this.name = name;
		
		if ( constraintsList == null || constraintsList.isEmpty() )
			this.constraintsArray = null;
		else {
			this.constraintsArray = new Constraint[constraintsList.size()];
			for ( int i=0; i<this.constraintsArray.length; i++ )
				this.constraintsArray[i] = constraintsList.get(i);
		}
		
		if ( priority == null )
			this.priority = Priority.NORMAL;
		else
			if ( "ULTRA_HIGH".equalsIgnoreCase(priority) )
				this.priority = Priority.ULTRA_HIGH;
			else if ( "VERY_HIGH".equalsIgnoreCase(priority) )
				this.priority = Priority.VERY_HIGH;
			else if ( "HIGH".equalsIgnoreCase(priority) )
				this.priority = Priority.HIGH;
			else if ( "NORMAL".equalsIgnoreCase(priority) )
				this.priority = Priority.NORMAL;
			else if ( "LOW".equalsIgnoreCase(priority) )
				this.priority = Priority.LOW;
			else if ( "VERY_LOW".equalsIgnoreCase(priority) )
				this.priority = Priority.VERY_LOW;
			else if ( "ULTRA_LOW".equalsIgnoreCase(priority) )
				this.priority = Priority.ULTRA_LOW;
			else throw new DatabaseException( "[ <DatabaseFactory.AnswerRule>: value \""+ priority +"\" is not valid for priority! ]" );
	}
	
	/**
	 * Uses find, so the pattern may match anywhere in the message: a pattern "hello" matches "well
	 * hello there".
	 */
	public final boolean matches( String message ) {
		Matcher matcher = this.pattern.matcher(message);
		return matcher.find();
	}
	
	public final void applyEmotion( Emotion[] emotionsArray ) {
		if ( this.emotionChanges == null )
			return;
		
		for ( Triple<Integer,EmoValueType,Float> triple : this.emotionChanges ) {
			Integer emoIndex = triple.first;
			EmoValueType type = triple.second;
			Float value = triple.third;
			
			// A missing amount is applied as 0.
			if ( value == null )
				value = 0F;
			
			// The index is not range-checked here, so it must be valid for the array passed in.
			Emotion emotion = emotionsArray[emoIndex.intValue()];
			emotion.update( type, value.floatValue() );
		}
	}
	
	/**
	 * Each memory item's value is its Phrase rendered with this rule's pattern, then stored in the
	 * user's memory table under the item name.
	 */
	public void updateMemory( String userAccount, String userName, String userMessage, User user ) {
		if ( this.memoryItems == null )
			return;
			
		for ( Couple<String,Phrase> couple : memoryItems ) {
			String itemName = couple.first;
			Phrase phrase = couple.second;
			String itemValue = phrase.toStringBuilder(userAccount, userName, userMessage, user, this.pattern ).toString();
			user.memoryTable.setMemoryItem( itemName, itemValue );
		}
	}
	
	/**
	 * Compares priorities by enum order, so a HIGH rule sorts before a NORMAL one.
	 */
	@Override
	public int compareTo(AnswerRule rule) {
		return this.priority.compareTo(rule.priority);
	}
	
	/**
	 * The previous-rule check compares object identity with the rule that last answered this user.
	 * After that, every constraint must hold; one failing constraint is enough to make the rule
	 * unavailable.
	 */
	public final boolean available( User user ) {
		if ( this.beforeAnswerRule != null )
			if ( this.beforeAnswerRule != user.lastAnswerRule )
				return false;
		
		if ( this.constraintsArray == null )
			return true;
		else {
			for ( Constraint constraint : this.constraintsArray )
				if ( !constraint.satisfied(user.emotionsArray) )
					return false;
			return true;
		}
	}
	
	/**
	 * Returns null when the rule has no attributes. Otherwise each name maps to its rendered
	 * Phrase, and a repeated name keeps the value rendered last.
	 */
	protected synchronized final Hashtable<String,String> getAttributesMap( String userAccount, String userName, String userMessage, User user ) {
		if ( this.attributesArray == null )
			return null;
		else {
			Hashtable<String,String> attributesMap = new Hashtable<String,String>();
			for ( Couple<String,Phrase> couple : this.attributesArray ) {
				String name = couple.first;
				Phrase phrase = couple.second;
				String value = phrase.toStringBuilder( userAccount, userName, userMessage, user, this.pattern ).toString();
				attributesMap.put( name, value );
			}
			return attributesMap;
		}
	}
}
