package lanlenex.memory;

import lanlenex.util.DatabaseConnection;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * This type of MemoryHandler saves the memories of the bot's owners using a <a href="http://en.wikipedia.org/wiki/Relational_database">relational database</a>.
 * 
 * <h1>Tables</h1>
 * <b>Prefix</b> is the table prefix passed to the constructor
 * 
 * <table border="on">
 * 	<tr><th>Table</th><th>Description</th><th>Fields</th></tr> 
 * 	<tr><td><b>prefix</b>memory_item</td><td>Memory informations</td><td> - user_account <br> - item_name <br> - item_value </td></tr>
 * </table>
 *
 */
public final class DatabaseMemoryHandler implements BotMemoryHandler
{
	private DatabaseConnection database;

	private String tablePrefix;

	/**
	 * This constructor creates a new MemoryHandler object with a database connection object and a table prefix
	 * as parameters.
	 * 
	 * @param database The database connection to be used to save the informations.
	 * @param tablePrefix The prefix of the table where the informations about the users' memories are stored.
	 */
	public DatabaseMemoryHandler (DatabaseConnection database, String tablePrefix)
	{
		this.database = database;
		// The prefix is concatenated unescaped in front of the table name, e.g. "bot_" gives
		// bot_memory_item.
		this.tablePrefix = tablePrefix;
	}

	/**
	 * This methods gets the memory informations of a particular user by his user account.
	 * 
	 * @param userID The user account of the user whose memory informations we are looking for.
	 * @return A {@link Hashtable} containing the key-value pairs of the memory informations associated to the user passed as a parameter.
	 */
	public final Hashtable<String,String> getMemoryTable (String userID)
	{
		// Created before the query so that any failure still returns a table, possibly with the
		// rows read so far.
		Hashtable<String,String> table = new Hashtable<String,String>();

		try
		{
			// The values go apart from the SQL, so no quote or backslash in them can change it.
			String[][] memoryItems =
				this.database.executeQuery(
					"SELECT\t* FROM \t" + this.tablePrefix + "memory_item " +
					"WHERE\tuser_account = ?\t;",
					userID
				);

			for (String[] memoryItem : memoryItems)
			{
				// Rows are read by column position, so memory_item must keep the item name at
				// index 2 and the value at 3. A repeated name overwrites the earlier value.
				table.put(memoryItem[ITEM_NAME_INDEX], memoryItem[ITEM_VALUE_INDEX]);
			}
		}
		catch (Exception exception)
		{
			// Errors are only printed, so a caller cannot tell a failed read from an empty memory.
			exception.printStackTrace();
		}

		return table;
	}

	/**
	 * This method sets the entire memory table for a certain user in a database table.
	 * 
	 * @param userID The (unique) identifier of the user to whom the memory information belong.
	 * @param table A {@link Hashtable} containing the memory key-value pairs.
	 * @return True if the memory were set successfully, otherwise false.
	 */
	public final boolean setMemoryTable (String userID, Hashtable<String,String> table)
	{
		// Hashtable methods lock on the table itself, so holding this lock keeps its own writers
		// out while the entries are iterated.
		synchronized (table)
		{
			// An empty table leaves the stored rows untouched; it does not clear the user's
			// memory.
			if (table.isEmpty())
			{
				return true;
			}

			try
			{
				Set<Map.Entry<String,String>> tableEntrySet = table.entrySet();

				String[][] oldMemoryItems;

				// Each entry is written separately, so entries handled before a failing one stay
				// written. Stored names missing from the table are left as they are.
				for (Map.Entry<String,String> memoryItem : tableEntrySet)
				{
					// A Hashtable cannot hold null values, so only an empty string reaches this
					// deletion branch.
					if (memoryItem.getValue() == null || memoryItem.getValue().equals(""))
					{
						this.database.executeUpdate(
							"DELETE\tFROM " + this.tablePrefix + "memory_item " +
							"WHERE\tuser_account\t= ? AND " +
							"\t\titem_name\t\t= ? " +
							"LIMIT 1;",
							userID, memoryItem.getKey()
						);
					}
					else
					{
						// Only whether a row exists matters here, which decides between INSERT and
						// UPDATE.
						oldMemoryItems =
							this.database.executeQuery(
								"SELECT * FROM " + this.tablePrefix + "memory_item " +
								"WHERE\tuser_account\t= ?\tAND " +
								"\t\titem_name\t\t= ?\t" +
								"LIMIT 1;",
								userID, memoryItem.getKey()
							);

						if (oldMemoryItems.length == 0)
						{
							this.database.executeUpdate(
								"INSERT INTO " + this.tablePrefix + "memory_item " +
								"(\tuser_account, item_name, item_value\t) " +
								"VALUES\t(\t?, " +
								"\t\t\t?, " +
								"\t\t\t? " +
								"\t);",
								userID, memoryItem.getKey(), memoryItem.getValue()
							);
						}
						else
						{
							this.database.executeUpdate(
								"UPDATE\t" + this.tablePrefix + "memory_item " +
								"SET\titem_value\t\t= ? " +
								"WHERE\tuser_account\t= ? AND " +
								"\t\titem_name\t\t= ? ",
								memoryItem.getValue(), userID, memoryItem.getKey()
							);
						}
					}
				}
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
				return false;
			}

			return true;
		}
	}

	/**
	 * This constant is the column index of the memory item name in a query result row.
	 */
	public static final int ITEM_NAME_INDEX = 2;

	/**
	 * This constant is the column index of the memory item value in a query result row.
	 */
	public static final int ITEM_VALUE_INDEX = 3;
}
