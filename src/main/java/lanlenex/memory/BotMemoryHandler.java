package lanlenex.memory;

import java.util.Hashtable;

/**
 * This interface is used by the bot to handle the owners' memories.
 */
public interface BotMemoryHandler
{
	/**
	 * The implementations in this package return an empty table rather than null when nothing is
	 * stored.
	 */
	public abstract Hashtable<String,String> getMemoryTable(String userID);
	public abstract boolean setMemoryTable(String userID, Hashtable<String,String> table);
}
