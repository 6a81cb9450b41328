package lanlenex.plugin;

import lanlenex.User;

import java.util.Hashtable;

/**
 * MemoryPlugin is a {@link PluginInterface} which adds and retrives items to a memory shared by all users.<br><br>
 * 
 * Usage: parameter 1 (string): item index; parameter 2 (optional string): value to be stored.<br><br>
 * 
 * To store the value <code>My favourite colour is blue</code> using the item index "colour", it can be used
 * the tag <code>&lt;mem&gt;colour | My favourite colour is blue&lt;/mem&gt;</code>. To retrieve this value, the same tag can be used
 * just with the retrieving value case tag <code>&lt;mem&gt;colour&lt;/mem&gt;</code> which will return <i>My favourite colour is blue</i>.
 */
public final class MemoryPlugin implements PluginInterface
{
	/**
	 * Static, so one memory is shared by every instance and every user, held only in process
	 * memory.
	 */
	private static Hashtable<String,String> memory = new Hashtable<String,String>();

	public String createPluginText (String userID, String userName, String text, User user, String... parameters)
	{
		if (parameters.length == 1)
		{
			String item = memory.get(parameters[0]);

			if (item != null)
			{
				return item;
			}
			else
			{
				return "[ *MemoryPlugin*: cannot find the item \"" + parameters[0] + "\" in the memory ]";
			}
		}
		else if (parameters.length == 2)
		{
			// A later store under the same index replaces the earlier value. The stored value is
			// returned so that the tag prints it.
			memory.put(parameters[0], parameters[1]);

			return parameters[1];
		}

		// Reached with zero or more than two parameters.
		return "[ *MemoryPlugin*: wrong parameters list ]";
	}

	public boolean isAvailable (User user, String... parameters)
	{
		return true;
	}
}
