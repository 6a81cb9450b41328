/*
 * Represents a side-effect check: a regex and emotion constraints that, when both pass, apply
 * emotion changes and store memory items for the user without producing an answer. It works like
 * AnswerRule's matching and effects, but has no name, priority, previous-rule requirement or
 * attributes. Database runs every check before looking for an answer, so several checks can fire
 * on one message.
 */
package lanlenex;

import lanlenex.util.Couple;
import lanlenex.util.Triple;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Check {
	
	/**
	 * Same flags as AnswerRule: ignore case, multiline anchors, and a dot that matches newlines.
	 */
	private static final int flag = Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL;
	
	protected final Pattern pattern;
	
	protected Triple<Integer,AnswerRule.EmoValueType,Float>[] emotionChanges;
	protected Couple<String,Phrase>[]memoryItems;
	protected Constraint[] constraintsArray;
	
	/**
	 * A null or empty constraint list becomes a null array, which available treats as no
	 * constraints.
	 */
	protected Check( String regexp, List<Constraint> constraintsList ) throws DatabaseException {
		this.pattern = Pattern.compile(regexp,flag);
		
		if ( constraintsList == null || constraintsList.isEmpty() )
			this.constraintsArray = null;
		else {
			this.constraintsArray = new Constraint[constraintsList.size()];
			for ( int i=0; i<this.constraintsArray.length; i++ )
				this.constraintsArray[i] = constraintsList.get(i);
		}		
	}
	
	public final boolean matches( String message ) {
		Matcher matcher = this.pattern.matcher(message);
		return matcher.find();
	}
	
	public final void applyEmotion( Emotion[] emotionsArray ) {
		if ( this.emotionChanges == null )
			return;
		
		for ( Triple<Integer,AnswerRule.EmoValueType,Float> triple : this.emotionChanges ) {
			Integer emoIndex = triple.first;
			AnswerRule.EmoValueType type = triple.second;
			Float value = triple.third;
			
			// A missing amount is applied as 0; the emotion index must be valid for the array.
			if ( value == null )
				value = 0F;
			
			Emotion emotion = emotionsArray[emoIndex.intValue()];
			emotion.update( type, value.floatValue() );
		}
	}
	
	public void updateMemory( String userAccount, String userName, String userMessage, User user ) {
		if ( this.memoryItems == null )
			return;
			
		for ( Couple<String,Phrase> couple : memoryItems ) {
			String itemName = couple.first;
			Phrase phrase = couple.second;
			// Rendering with this check's pattern lets memory values reuse its capture groups.
			String itemValue = phrase.toStringBuilder(userAccount, userName, userMessage, user, this.pattern ).toString();
			user.memoryTable.setMemoryItem( itemName, itemValue );
		}
	}
	
	/**
	 * Unlike AnswerRule, there is no previous-rule requirement; only the emotion constraints are
	 * tested.
	 */
	public final boolean available( User user ) {
		
		if ( this.constraintsArray == null )
			return true;
		else {
			for ( Constraint constraint : this.constraintsArray )
				if ( !constraint.satisfied(user.emotionsArray) )
					return false;
			return true;
		}
	}

}
