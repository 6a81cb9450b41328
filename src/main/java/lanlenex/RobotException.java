/*
 * Unchecked exception that Robot throws when it is used after shutDown.
 */
package lanlenex;

public final class RobotException extends RuntimeException {
	
	private final static long serialVersionUID	=	-8403706838445850319L;

	protected RobotException(String text) {
		super(text);
	}

}
