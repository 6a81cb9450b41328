/*
 * Error type for invalid database content; it extends SAXException, so SAX parser callbacks can
 * throw it directly.
 */
package lanlenex;

import org.xml.sax.SAXException;

public final class DatabaseException extends SAXException {

	//generated serialVersionUID
	private static final long serialVersionUID = 8612902364142048711L;
	
	protected DatabaseException( String msg ) {
		super(msg);
	}
	
	protected DatabaseException( String msg, Exception e ) {
		super(msg,e);
	}

}
