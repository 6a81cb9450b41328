package lanlenex.log;

import lanlenex.util.Triple;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * An interface to save the logs about a chatbot's chat
 */
public interface BotLogSaver {

	/** The date format */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	//                                                                               ^^^^^ uppercase HH, not hh: force to use 24-hours

	/**
	 * Save a messages list
	 * @param userAccount the user account
	 * @param messagesList a list of triples: user message, bot answer, date
	 * @return true if saved, false otherwise
	 */
	boolean saveMessagesList(String userAccount, List<Triple<String, String, Date>> messagesList);

}
