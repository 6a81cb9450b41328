/*
 * Per-user key/value memory. The table is fetched from the memory handler on the first read or
 * write, and written back only by flushMemory. If the table was never touched, flushMemory writes
 * nothing.
 */
package lanlenex;

import lanlenex.memory.BotMemoryHandler;
import lanlenex.memory.NoMemoryHandler;

import java.util.Hashtable;

final class UserMemoryTable {

	private BotMemoryHandler memoryHandler;	
	private String userAccount;

	private Hashtable<String, String> memoryTable = null;

	protected UserMemoryTable(String userAccount, BotMemoryHandler memoryHandler) {
		this.memoryHandler = memoryHandler;
		this.userAccount = userAccount;
	}

	protected UserMemoryTable(String userAccount) {
		this(userAccount, NoMemoryHandler.standardHandler);
	}

	public String getMemoryItem(String itemName) {
		if (memoryTable == null)
			this.memoryTable = memoryHandler.getMemoryTable(this.userAccount);
		String itemValue = memoryTable.get(itemName);
		if ("".equals(itemValue))	// an empty value means nothing is stored in memory
			return null;
		return itemValue;
	}
	
	public void setMemoryItem(String itemName, String itemValue) {
		if (memoryTable == null)
			this.memoryTable = memoryHandler.getMemoryTable(this.userAccount);
		memoryTable.put(itemName, itemValue);
	}
	
	public boolean containsMemoryItem(String itemName) {
		String itemValue = getMemoryItem(itemName);
		// Both null and empty values count as absent.
		if (itemValue == null || "".equals(itemValue))
			return false;
		return true;
	}
	
	public void flushMemory() {
		if (memoryTable != null) {
			// The whole table is written back, including entries that were set to empty strings.
			memoryHandler.setMemoryTable(this.userAccount, memoryTable);
		}
	}
	
}
