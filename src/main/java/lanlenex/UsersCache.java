/*
 * Least-recently-used map from account to User. It creates users on demand, closes each removed
 * user's session so its memory and messages are saved, and expires idle sessions. Expiry runs on
 * each timer tick through actionPerformed, and also before Robot lists sessions. The methods
 * synchronize on the cache itself, and Robot takes the same lock while reading the entries.
 */
package lanlenex;

import lanlenex.util.LRUCache;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

final class UsersCache extends LRUCache<String, User> implements ActionListener {

	private final Robot robot;

	private final Emotion[] emotionsPrototype;
	protected final String[] emotionsNameArray;
	public static final int PREFERRED_LIST_SIZE = 10000;
	public static final long EXPIRED_SESSION_INTERVAL = 180000; 	// 3 minutes

	protected UsersCache (Robot robot, Emotion[] emotionsPrototype, String[] emotionsNameArray, int length) {
		super(length);
		this.robot = robot;
		this.emotionsPrototype = emotionsPrototype;
		this.emotionsNameArray = emotionsNameArray;
	}

	protected UsersCache (Robot robot, Emotion[] emotionsPrototype, String[] emotionsNameArray) {
		this(robot, emotionsPrototype, emotionsNameArray, PREFERRED_LIST_SIZE);
	}

	public final synchronized User getUser(String userAccount) {
		User user = super.get(userAccount);
		// On a miss, a user is created with fresh emotion copies and the robot's current handler
		// and saver, then stored.
		if (user == null) {
			user = new User(userAccount, createNewEmotionsArray(), robot.memoryHandler, robot.logSaver);
			super.put(userAccount, user);
		}
		return user;
	}

	public final synchronized void removeUser(String userAccount) {
		User user = super.remove(userAccount);
		// An account with no session has nothing to close.
		if (user != null)
			user.closeSession();
	}

	public final synchronized void flushUsersCache() {
		Set<Map.Entry<String, User>> entrySet = this.entrySet();
		Iterator<Map.Entry<String, User>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, User> entry = iterator.next();
			User user = entry.getValue();
			user.closeSession();
			// Each user is closed and then removed through the iterator, which allows removal
			// during the walk.
			iterator.remove();
		}
	}

	@Override
	public synchronized void eldestEntryRemoved(Map.Entry<String, User> eldest) {
		// Evictions go through removeUser, so an evicted user's session is closed and saved like
		// any other removal.
		removeUser(eldest.getKey());
	}

	public final synchronized void checkSessions() {
		long now = System.currentTimeMillis();
		Set<Map.Entry<String, User>> entrySet = this.entrySet();
		Iterator<Map.Entry<String, User>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, User> entry = iterator.next();
			User user = entry.getValue();
			// Example: a user last active at t=0 is expired by the first check at or after
			// t=180000 ms.
			if (now - user.sessionLastActivity >= EXPIRED_SESSION_INTERVAL) {
				user.closeSession();
				iterator.remove();
			}
		}
	}

	@Override
	public final synchronized void actionPerformed(ActionEvent e) {
		checkSessions();
	}

	private final Emotion[] createNewEmotionsArray() {
		Emotion[] emotionsArray = new Emotion[this.emotionsPrototype.length];
		for (int i = 0; i < emotionsArray.length; ++i) {
			// Each user gets its own cloned emotion objects, separate from the prototypes and from
			// other users.
			emotionsArray[i] = this.emotionsPrototype[i].clone();
		}
		return emotionsArray;
	}

	@Override
	public void finalize() {
		// Finalization saves and removes any sessions that remain.
		flushUsersCache();
	}

}
