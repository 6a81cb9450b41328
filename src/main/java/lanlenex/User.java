/*
 * Per-account conversation state held in the users cache: emotion values, memory that loads on
 * first use, a buffer of recent messages, a pending overridden reply and session times.
 * closeSession saves the memory and the messages through the handler and saver given at creation.
 */
package lanlenex;

import lanlenex.log.BotLogSaver;
import lanlenex.memory.BotMemoryHandler;

public final class User {

	protected String userAccount;
	protected Emotion[] emotionsArray;
	protected UserMemoryTable memoryTable;
	protected UserMessagesCache messagesCache;
	
	protected String overridedReply = null;
	/**
	 * Not used anywhere in the shown code.
	 */
	protected AnswerRule lastAnswerRule = null;
	
	// session
	protected long sessionStart;
	protected long sessionLastActivity;
	
	protected User(String userAccount, Emotion[] emotionsArray, BotMemoryHandler memoryHandler, 
			BotLogSaver logSaver) {
		this.userAccount = userAccount;
		this.emotionsArray = emotionsArray;
		this.memoryTable = new UserMemoryTable(userAccount, memoryHandler);
		this.messagesCache = new UserMessagesCache(userAccount, logSaver);
		// Both times start at creation. Only sessionLastActivity moves forward, in newMessage.
		this.sessionStart = this.sessionLastActivity = System.currentTimeMillis();
	}
	
	public void closeSession() {
		this.memoryTable.flushMemory();
		this.messagesCache.flushMessages();
	}

	public void newMessage(String userMessage, String botReply) {
		// The session expiry check in UsersCache compares against this value.
		sessionLastActivity = System.currentTimeMillis();
		this.messagesCache.newMessage(userMessage, botReply);
	}

}
