/*
 * Buffers a user's exchanges as (message, reply, time) triples. The log saver receives them in
 * batches of 25, and again from flushMessages when the session closes.
 */
package lanlenex;

import lanlenex.log.BotLogSaver;
import lanlenex.log.NoLogSaver;
import lanlenex.util.Triple;

import java.util.Date;
import java.util.Vector;

final class UserMessagesCache {

	private static int MAX_MESSAGES = 25;

	private BotLogSaver logSaver;
	private String userAccount;
	private Vector<Triple<String, String, Date>> messagesList;

	protected UserMessagesCache(String userAccount, BotLogSaver logSaver) {
		this.logSaver = logSaver;
		this.userAccount = userAccount;
		messagesList = new Vector<Triple<String, String, Date>>(MAX_MESSAGES);
	}

	protected UserMessagesCache(String userAccount) {
		this(userAccount, NoLogSaver.standardSaver);
	}

	// when the cache is full the messages are saved to the log and the cache is cleared
	public synchronized void newMessage(String userMessage, String botReply) {
		messagesList.add(new Triple<String, String, Date>(userMessage, botReply, new Date()));
		// Capacity starts at MAX_MESSAGES = 25, and clear does not reduce it. So the 25th message
		// triggers a save and the buffer starts over.
		if (messagesList.size() >= messagesList.capacity()) {
			flushMessages();
			messagesList.clear();
		}
	}

	public synchronized void flushMessages() {
		// The batch is handed over while the cache's lock is held. newMessage clears the buffer
		// only after this call returns.
		logSaver.saveMessagesList(userAccount, messagesList);
	}

}
