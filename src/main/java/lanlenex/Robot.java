/*
 * Main entry point for answering users. It checks the arguments, gets or creates the user's state
 * in a bounded users cache, and asks the database for an answer unless a one-time overridden reply
 * is waiting. An optional filter rewrites the answer text, and the exchange is then recorded in
 * the user's message buffer. The robot registers as a database listener, so a database change
 * rebuilds the cache. An optional Swing timer drives session expiry. After shutDown the database
 * field is null, and the methods that check it throw RobotException.
 */
package lanlenex;

import lanlenex.filter.FilterInterface;
import lanlenex.log.BotLogSaver;
import lanlenex.log.NoLogSaver;
import lanlenex.memory.BotMemoryHandler;
import lanlenex.memory.NoMemoryHandler;
import lanlenex.util.Couple;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Timer;

public class Robot implements DatabaseListener {
	
	private Database database;
	private UsersCache usersCache;
	/**
	 * Capacity used by the shorter constructors.
	 */
	private static final int MAX_USERS_CACHE_SIZE = 1000;
	/**
	 * Kept so that the cache rebuilt in databaseChanged has the same capacity.
	 */
	private final int usersCacheSize;
	private Timer timer;
	protected BotMemoryHandler memoryHandler;
	protected BotLogSaver logSaver;
	private FilterInterface filter = null;
	
	public Robot(Database database, BotMemoryHandler memoryHandler, BotLogSaver logSaver, int usersCacheSize) {
		if (database == null) {
			throw new IllegalArgumentException("database can't be null!");
		}
		if (usersCacheSize <= 0) {
			throw new IllegalArgumentException("usersCache's size must be greater than zero!");
		}
		this.database = database;
		// A null handler or saver is replaced by the standard no-op object, so the fields are
		// never null.
		if (memoryHandler != null) {
			this.memoryHandler = memoryHandler;
		} else {
			this.memoryHandler = NoMemoryHandler.standardHandler;
		}
		if (logSaver != null) {
			this.logSaver = logSaver;
		} else {
			this.logSaver = NoLogSaver.standardSaver;
		}
		this.usersCacheSize = usersCacheSize;
		this.usersCache = new UsersCache(this, database.emotionsPrototype, database.emotionsNameArray,
				usersCacheSize);
		// Registering makes the database call databaseChanged. shutDown removes the registration.
		this.database.listenersList.add(this);
	}
	
	public Robot(Database database, BotMemoryHandler memoryHandler, BotLogSaver logSaver) {
		this(database, memoryHandler, logSaver, MAX_USERS_CACHE_SIZE);
	}
	
	public Robot(Database database) {
		this(database, NoMemoryHandler.standardHandler, NoLogSaver.standardSaver,
				MAX_USERS_CACHE_SIZE);
	}

	public final void overrideReply(String userAccount, String overridedReply) {
		if (database == null) {
			throw new RobotException("robot has already shutdown!");
		}
		if (userAccount == null) {
			throw new IllegalArgumentException("userAccount can't be null!");
		}
		// getUser creates the user if it is missing, so overriding a reply for an unknown account
		// adds a cache entry.
		User user = this.usersCache.getUser(userAccount);
		user.overridedReply = overridedReply;
	}
	
	public final void removeOverridedReply(String userAccount) {
		// A null reply makes the next getRobotAnswer ask the database again.
		overrideReply(userAccount, null);
	}
	
	public final void removeUser(String userAccount) {
		if (database == null) {
			throw new RobotException("robot has already shutdown!");
		}
		if (userAccount == null) {
			throw new IllegalArgumentException("userAccount can't be null!");
		}
		this.usersCache.removeUser(userAccount);
	}
	
	public final List<Couple<String, Long>> getSessionsList() {
		List<Couple<String, Long>> sessionsList = new ArrayList<>();
		// Holding the cache lock keeps the expiry pass and the snapshot together. Expired sessions
		// are closed and dropped first, so the list pairs each live account with its last activity
		// time in milliseconds.
		synchronized(this.usersCache) {
			this.usersCache.checkSessions();
			Set<Map.Entry<String, User>> entrySet = this.usersCache.entrySet();
			Iterator<Map.Entry<String, User>> iterator = entrySet.iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, User> entry = iterator.next();
				String userAccount = entry.getKey();
				User user = entry.getValue();
				Couple<String, Long> couple = new Couple<String, Long>(userAccount, user.sessionLastActivity);
				sessionsList.add(couple);
			}
			return sessionsList;
		}

	}
	
	public final void setTimer(Timer timer) {
		this.timer = timer;
		// On each tick the cache's actionPerformed runs checkSessions.
		timer.addActionListener(this.usersCache);
	}
	
	public final RobotAnswer getRobotAnswer(String userAccount, String userName, String userMessage) {
		if (database == null) {
			throw new RobotException("robot has already shutdown!");
		}
		if (userAccount == null) {
			throw new IllegalArgumentException("userAccount can't be null!");
		}
		if (userName == null) {
			throw new IllegalArgumentException("userName can't be null!");
		}
		if (userMessage == null) {
			throw new IllegalArgumentException("userMessage can't be null!");
		}
		// These trigger strings return a fixed credit text before any user lookup. So no user
		// state is created and nothing is recorded.
		if (userMessage.contains("about_engine") || userMessage.contains("about_cml") || 
				userMessage.contains("*#06#")) {
			return new RobotAnswer("[ lanlenex-light-0.9.5, created by A. Developer, http://www.lanlenex.example/ ]", 
					RobotAnswer.AnswerType.OVERRIDED);
		}
		User user = usersCache.getUser(userAccount);
		RobotAnswer robotAnswer;
		// The override is used only once: it is cleared before the answer is built.
		if (user.overridedReply != null) {
			String overridedReply = user.overridedReply;
			user.overridedReply = null;
			robotAnswer = new RobotAnswer(overridedReply, RobotAnswer.AnswerType.OVERRIDED);
		} else {
			robotAnswer = database.findRobotAnswer(userAccount, userName, userMessage, user);
		}
		// The filter runs after the answer is chosen, so the filtered text is both recorded and
		// returned.
		if (this.filter != null) {
			robotAnswer.answerText = this.filter.applyFilter(robotAnswer.answerText);
		}
		// This also updates the last activity time that checkSessions compares against the expiry
		// interval.
		user.newMessage(userMessage, robotAnswer.answerText);
		return robotAnswer;
	}

	public final String getAnswer(String userAccount, String userName, String userMessage) {
		RobotAnswer robotAnswer = getRobotAnswer(userAccount, userName, userMessage);
		if (robotAnswer == null)
			return null;
		// Only the text is returned; the answer type and attributes are dropped.
		return robotAnswer.getAnswerText();
	}
	
	public void setFilter(FilterInterface filter) {
		if (filter == null) {
			throw new IllegalArgumentException("filter can't be null!");
		}
		this.filter = filter;
	}
	
	public void removeFilter() {
		this.filter = null;
	}
	
	public void shutDown() {
		if (database == null) {
			throw new RobotException("robot has already shutdown!");
		}
		// Order matters here. Unregistering stops further change callbacks, and clearing the
		// database field makes later calls throw. The timer is detached so no more expiry passes
		// run, and the flush saves each user's memory and messages.
		this.database.listenersList.remove(this);
		this.database = null;
		if (this.timer != null) {
			this.timer.removeActionListener(this.usersCache);
		}
		this.usersCache.flushUsersCache();
	}
	
	public void flushUsersCache() {
		this.usersCache.flushUsersCache();
	}
	
	@Override
	public void databaseChanged() {
		if (database == null) {
			throw new RobotException("robot has already shutdown!");
		}
		// The old cache is flushed so sessions are saved, then rebuilt from the current emotion
		// prototypes and names with the same capacity; the timer moves to the new cache.
		this.usersCache.flushUsersCache();
		if (this.timer != null) {
			this.timer.removeActionListener(this.usersCache);
		}
		this.usersCache = new UsersCache(this, database.emotionsPrototype, database.emotionsNameArray,
				usersCacheSize);
		if (this.timer != null) {
			this.timer.addActionListener(this.usersCache);
		}
	}
	
	@Override
	public void finalize() {
		// Finalization runs the same shutdown steps.
		shutDown();
	}

}
