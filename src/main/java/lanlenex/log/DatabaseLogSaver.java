package lanlenex.log;

import lanlenex.util.DatabaseConnection;
import lanlenex.util.Triple;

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
				for(Triple<String, String, Date> triple : messagesList) {
						database.executeUpdate(
							"INSERT INTO " + tablePrefix + "message_log "
							+ "("
							+ "\tuser_account, user_message, bot_answer, date\t"
							+ ") "
							+ "VALUES"
							+ "\t("
							+ "\t'"+purgeString(userAccount)+"', "
							+ "\t\t\t'"+purgeString(triple.first)+"', "
							+ "\t\t\t'"+purgeString(triple.second)+"',\t+"
							+ "\t\t\t'"+DATE_FORMAT.format(triple.third)+"'"
							+ "\t)"
							+ ";"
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
	 * Purge the given string for use in a SQL query
	 * @param string the string to be purged
	 * @param length the max length of the string
	 * @return the purged string
	 */
	private String purgeString(String string, int length) {
		return string.substring(0,Math.min(string.length(),length)).replace("\\","\\\\").replace("'","\\'");
	}

	/**
	 * Purge the given string for use in a SQL query
	 * @param string the string to be purged
	 * @return the purged string
	 */
	private String purgeString(String string) { return purgeString(string,MAX_MESSAGE_LENGTH); }
}
