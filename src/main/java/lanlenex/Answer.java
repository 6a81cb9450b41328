/*
 * Holds one answer text and the constraints attached to it, copying the given list into an array.
 */
package lanlenex;

import java.util.List;

final class Answer {
	protected String text;
	protected Constraint[] constraintsArray;
			
	protected Answer( String text, List<Constraint> constraintsList ) {
		this.text = text;
		// A null or empty list leaves the array null rather than empty.
		if ( constraintsList == null || constraintsList.isEmpty() )
			this.constraintsArray = null;
		else {
			this.constraintsArray = new Constraint[constraintsList.size()];
			for ( int i=0; i<this.constraintsArray.length; i++ )
				this.constraintsArray[i] = constraintsList.get(i);
		}
	}
	
}
