package lanlenex.memory;

import java.util.Hashtable;

/**
 * This type of MemoryHandler does not save any informations, and cannot be instantiated directly, but only used via its instance: {@link NoMemoryHandler#standardHandler}.
 */
public class NoMemoryHandler implements BotMemoryHandler
{
	/**
	 * This object is a standard {@link NoMemoryHandler}.
	 */
	public static final NoMemoryHandler standardHandler = new NoMemoryHandler();

	/**
	 * Being private, this constructor makes standardHandler the only instance, so callers can
	 * compare handlers by reference.
	 */
	private NoMemoryHandler()
	{
		//Do nothing. We want to use it only as a reference, and not for any other purpose. 
	}
	
	/**
	 * This method always returns an empty {@link Hashtable} so no memory informations are available.
	 * It is provided to handle the case of deactivations of the memory.
	 * 
	 * @param userID The user account of the user whose memory informations are to be retrieved.
	 * @return An empty {@link Hashtable}.
	 */
	public Hashtable<String,String> getMemoryTable (String userID)
	{
		// A new table on each call, so a caller that fills it does not affect later calls.
		return new Hashtable<String,String>();
	}

	/**
	 * This method always returns true as memory informations have actually not been saved.
	 * It is provided to handle the case of deactivations of the memory.
	 */
	public boolean setMemoryTable (String userID, Hashtable<String,String> table)
	{
		// The table is ignored; true lets callers treat memory as saved.
		return true;
	}
}
