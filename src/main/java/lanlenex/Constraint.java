/*
 * Describes a condition on one emotion of a user, built from a type name and number strings when
 * the database is read. satisfied looks up the emotion by emoIndex and compares its current value
 * with value1, with value1 and value2 as bounds, or with the emotion's own minimum or maximum,
 * depending on the type. Bad type names or bad numbers are reported as DatabaseException.
 */
package lanlenex;

final class Constraint {
	
	protected enum Type { EQUAL, NOT_EQUAL, GREATER, GREATER_EQUAL, LESS, LESS_EQUAL, MAX_VALUE, MIN_VALUE, BETWEEN };
	
	protected int emoIndex;
	protected Type type;
	protected float value1, value2;
	
	/**
	 * The type name is matched ignoring case. BETWEEN reads min and max; every other type reads
	 * only value.
	 */
	protected Constraint( String emoType, String value, String min, String max ) throws DatabaseException {
		if ( "EQUAL".equalsIgnoreCase(emoType) )
			this.type = Type.EQUAL;
		else if ( "NOT_EQUAL".equalsIgnoreCase(emoType) )
			this.type = Type.NOT_EQUAL;
		else if ( "GREATER".equalsIgnoreCase(emoType) )
			this.type = Type.GREATER;
		else if ( "GREATER_EQUAL".equalsIgnoreCase(emoType) )
			this.type = Type.GREATER_EQUAL;
		else if ( "LESS".equalsIgnoreCase(emoType) )
			this.type = Type.LESS;
		else if ( "LESS_EQUAL".equalsIgnoreCase(emoType) )
			this.type = Type.LESS_EQUAL;
		else if ( "MAX_VALUE".equalsIgnoreCase(emoType) )
			this.type = Type.MAX_VALUE;
		else if ( "MIN_VALUE".equalsIgnoreCase(emoType) )
			this.type = Type.MIN_VALUE;
		else if ( "BETWEEN".equalsIgnoreCase(emoType) )
			this.type = Type.BETWEEN;
		else throw new DatabaseException( "[ <DatabaseFactory.Constraint>: type \""+ emoType +"\" is not a valid type for emotion ]" );
		
		try {
			if ( this.isSimple() ) {
				this.value1 = Float.parseFloat(value);
				// value2 is not used by simple types; it is set to -1 so that equals compares a
				// fixed value.
				this.value2 = -1F;				
			}
			else {
				this.value1 = Float.parseFloat(min);
				this.value2 = Float.parseFloat(max);
			}
		} catch ( NumberFormatException nfe ) {
			// A null string makes parseFloat throw NullPointerException, not
			// NumberFormatException, so a missing number is not reported through this path.
			if ( this.isSimple() )
				throw new DatabaseException( "[ <DatabaseFactory.Constraint>: value \""+ value +"\" is not a valid value for emotions ]" );
			else throw new DatabaseException( "[ <DatabaseFactory.Constraint>: value \""+ min +"\" or \""+ max +"\" is not a valid value for emotion ]" );
		}
	}
	
	private boolean isSimple() {
		if ( this.type == Type.BETWEEN )
			return false;
		else return true;
	}
	
	public boolean satisfied( Emotion[] emotionsArray ) {
		// An index outside the array, for example 5 with 5 emotions, fails the constraint instead
		// of throwing.
		if ( this.emoIndex < 0 || this.emoIndex > ( emotionsArray.length - 1 ) )
			return false;
		else {
			Emotion emotion = emotionsArray[this.emoIndex];
			switch ( this.type ) {
				case EQUAL:
					if ( emotion.value == this.value1 )
						return true;
					else return false;
				case NOT_EQUAL:
					if ( emotion.value != this.value1 )
						return true;
					else return false;
				case GREATER:
					if ( emotion.value > this.value1 )
						return true;
					else return false;
				case GREATER_EQUAL:
					if ( emotion.value >= this.value1 )
						return true;
					else return false;
				case LESS:
					if ( emotion.value < this.value1 )
						return true;
					else return false;
				case LESS_EQUAL:
					if ( emotion.value <= this.value1 )
						return true;
					else return false;
				// MAX_VALUE and MIN_VALUE ignore value1 and need an exact match with the emotion's
				// limit.
				case MAX_VALUE:
					if ( emotion.value == emotion.maxValue )
						return true;
					else return false;
				case MIN_VALUE:
					if ( emotion.value == emotion.minValue )
						return true;
					else return false;
				// Both bounds are included. With min 2 and max 5, both 2 and 5 pass.
				case BETWEEN:
					if ( emotion.value >= this.value1 && emotion.value <= this.value2 )
						return true;
					else return false;
				default:
					return false;
			}
		}
	}
	
	/**
	 * Two constraints are equal when the index, the type and both values are equal; parsed values
	 * are compared with float ==.
	 */
	@Override
	public boolean equals( Object obj ) {
		if ( obj instanceof Constraint ) {
			Constraint constraint = (Constraint)obj;
			if ( this.emoIndex == constraint.emoIndex )
				if ( this.type == constraint.type )
					if ( this.value1 == constraint.value1 && this.value2 == constraint.value2 )
						return true;
					else return false;
				else return false;
			else return false;
		} else return false;
	}

}
