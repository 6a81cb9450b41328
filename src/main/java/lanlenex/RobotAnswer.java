/*
 * Holds the result of one turn: the answer text, optional named attributes, and a type that tells
 * normal, unknown and overridden answers apart. Every constructor delegates to the three-argument
 * one. Missing attributes default to null and a missing type defaults to NORMAL.
 */
package lanlenex;

import java.util.Hashtable;

public final class RobotAnswer {
	
	/**
	 * Not final, because Robot replaces the text with the filter's output.
	 */
	protected String answerText;
	protected final Hashtable<String, String> attributesMap;
	protected final AnswerType answerType;
	
	protected enum AnswerType { 
		NORMAL, UNKNOWN, OVERRIDED;		
	}
	
	protected RobotAnswer(String answerText,
						Hashtable<String, String> attributesMap,
							AnswerType answerType) {
		this.answerText = answerText;
		this.attributesMap = attributesMap;
		this.answerType = answerType;
	}
	
	protected RobotAnswer(String answerText, AnswerType answerType) {
		this(answerText, null, answerType);
	}
	
	protected RobotAnswer(String answerText, Hashtable<String, String> attributesMap) {
		this(answerText, attributesMap, AnswerType.NORMAL);
	}
	
	protected RobotAnswer(String answerText) {
		this(answerText, null, AnswerType.NORMAL);
	}

	public final String getAnswerText() {
		return answerText;
	}
	
	public final String getAttributeValue(String atributeName) {
		// An answer built without attributes returns null for every name.
		if (attributesMap == null)
			return null;
		return attributesMap.get(atributeName);
	}
	
	/**
	 * Answers of type UNKNOWN are reported here, and OVERRIDED answers are reported by
	 * isOverrided.
	 */
	public boolean isUnknown() {
		if (answerType == AnswerType.UNKNOWN)
			return true;
		return false;
	}
	
	public boolean isOverrided() {
		if (answerType == AnswerType.OVERRIDED)
			return true;
		return false;
	}

}
