package lanlenex.memory;

import lanlenex.util.LevelDirectories;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This type of MemoryHandler saves the memories of the bot's owners using pure text files.
 */
public final class FileMemoryHandler extends LevelDirectories implements BotMemoryHandler
{
	/**
	 * This constructor creates a new FileMemoryHandler specifating the name of the parent directory and the number of sub-directory levels.
	 * 
	 * @param parentName The name of the parent directory.
	 * @param levels The number of intermediate sub-directory levels.
	 */
	public FileMemoryHandler (String parentName, int levels)
	{
		super(parentName, levels);
	}
	
	/**
	 * This constructor creates a new FileMemoryHandler specifating only the name of the parent directory.
	 * 
	 * @param parentName The name of the parent directory.
	 */
	public FileMemoryHandler (String parentName)
	{
		super(parentName);
	}	

	/**
	 * This methods gets the memory informations of a particular user by his user account.
	 * 
	 * @param userID The user account of the user whose memory informations are to be retrieved.
	 * @return An {@link Hashtable} containing the keys-values pairs of the memory informations associated to the passed user account.
	 */
	public final Hashtable<String,String> getMemoryTable (String userID)
	{
		Hashtable<String,String> table = new Hashtable<String,String>();

		FileReader input = null;
		BufferedReader buffer = null;

		try
		{
			// memoryFile throws for identifiers that resolve outside the user's directory. That
			// failure, like a missing file, yields an empty table.
			input = new FileReader(memoryFile(this.findDirectoriesPath(userID), userID));
			buffer = new BufferedReader(input);
		}
		catch (Exception exception)
		{
			return table;
		}

		try
		{
			String line = buffer.readLine();
			StringTokenizer inputTokenizer;

			while (line != null)
			{
				// Each line holds key TAB value. StringTokenizer merges consecutive tabs and drops
				// empty tokens, so blank lines are skipped and a value containing a tab gives
				// three tokens and is ignored.
				inputTokenizer = new StringTokenizer(line, "\t");

				if (inputTokenizer.countTokens() == 2)
				{
					String key = inputTokenizer.nextToken();
					String value = inputTokenizer.nextToken();

					table.put(key, value);
				}

				line = buffer.readLine();
			}
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
		finally
		{
			try
			{
				// input is never null here, because a failed open has already returned.
				input.close();
			}
			catch (IOException exception)
			{
				exception.printStackTrace();
			}
		}

		return table;
	}

	/**
	 * This method sets the entire memory table for a certain user in a file.
	 * 
	 * @param userID The (unique) identifier of the user for whom the memory table is to be set.
	 * @param table The {@link Hashtable} containing the memory informations to be associated to a certain user identifier.
	 * @return True if the bot memory were successfully saved on the file, otherwise false.
	 */
	public final boolean setMemoryTable (String userID, Hashtable<String,String> table)
	{
		// An empty table leaves any existing file unchanged.
		if (table.isEmpty())
		{
			return true;
		}

		String path = this.findDirectoriesPath(userID);

		File file;

		try
		{
			// The identifier is checked before any directory is created, so a rejected identifier
			// creates nothing.
			file = memoryFile(path, userID);
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
			return false;
		}

		File directory = new File(path);
		if (!directory.exists())
		{
			if (!createDirectoriesPath(userID))
			{
				return false;
			}
		}

		FileWriter output = null;
		PrintWriter printWriter = null;

		try
		{
			// FileWriter truncates the file, so it is rewritten with the whole table on every
			// call.
			output = new FileWriter(file);
			printWriter = new PrintWriter(output);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
			return false;
		}

		Set<Map.Entry<String,String>> tableEntrySet = table.entrySet();

		int index = 0;

		// Entries with an empty value are not written, which drops them from the rewritten file.
		// Their newline is still printed, and reading skips the blank line.
		for (Map.Entry<String,String> item : tableEntrySet)
		{
			if (item.getValue() != null && !item.getValue().equals(""))
			{
				printWriter.print(item.getKey() + "\t" + item.getValue());
			}

			index ++;
			// A newline separates entries but does not follow the last one: 3 entries give 2
			// newlines.
			if (index < table.size())
			{
				printWriter.print("\n");
			}
		}
		try
		{
			// PrintWriter does not throw on write errors; closing writes the text out, so a failed
			// close returns false.
			output.close();
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Returns the memory file of a user, which must lie inside the given directory.
	 */
	private static File memoryFile (String path, String userID) throws IOException
	{
		// Canonical paths resolve ".." and links, so an identifier like "../x" lands outside the
		// directory and is rejected.
		File directory = new File(path).getCanonicalFile();
		File file = new File(directory, userID + ".txt").getCanonicalFile();

		// The trailing separator stops a sibling such as "mem2" from passing as a child of "mem".
		if (!file.getPath().startsWith(directory.getPath() + File.separator))
		{
			throw new IOException("Invalid user identifier: " + userID);
		}

		return file;
	}
}
