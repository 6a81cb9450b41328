package lanlenex.log;

import lanlenex.util.DatabaseConnection;
import lanlenex.util.Triple;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * This class saves the logs into a database
 */
public final class DatabaseLogSaver implements BotLogSaver {

	private DatabaseConnection database;
	private String tablePrefix;

	public DatabaseLogSaver(DatabaseConnection database, String tablePrefix) {
		this.database = database;
		this.tablePrefix = tablePrefix;
	}


	@Override
	public boolean saveMessagesList(String userAccount, List<Triple<String, String, Date>> messagesList) {
		synchronized(messagesList) {
			if(messagesList.isEmpty()) return true;
			try {
				// A copy of the shared format, which is not safe for threads saving at the same time.
				DateFormat dateFormat = (DateFormat) DATE_FORMAT.clone();
				for(Triple<String, String, Date> triple : messagesList) {
						// The values go apart from the SQL, so no quote in a message can end its literal.
						database.executeUpdate(
							"INSERT INTO " + tablePrefix + "message_log "
							+ "("
							+ "\tuser_account, user_message, bot_answer, date\t"
							+ ") "
							+ "VALUES"
							+ "\t("
							+ "\t?, "
							+ "\t\t\t?, "
							+ "\t\t\t?,\t"
							+ "\t\t\t?"
							+ "\t)"
							+ ";",
							purgeString(userAccount), purgeString(triple.first), purgeString(triple.second),
							dateFormat.format(triple.third)
						);
				}
				return true;
			} catch(Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	/** The maximum length for the message string stored into the database */
	public final static int MAX_MESSAGE_LENGTH = 99;

	/**
	 * Cut the given string to the length of its column
	 * @param string the string to be purged
	 * @param length the max length of the string
	 * @return the purged string
	 */
	private String purgeString(String string, int length) {
		return string.substring(0,Math.min(string.length(),length));
	}

	/**
	 * Cut the given string to the length of its column
	 * @param string the string to be purged
	 * @return the purged string
	 */
	private String purgeString(String string) { return purgeString(string,MAX_MESSAGE_LENGTH); }
}
