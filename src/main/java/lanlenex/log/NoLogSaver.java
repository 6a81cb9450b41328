package lanlenex.log;

import lanlenex.util.Triple;

import java.util.Date;
import java.util.List;

/**
 * This class doesn't really save the logs ! Turn-off the logs saving with this
 */
public final class NoLogSaver implements BotLogSaver {

	public static final NoLogSaver standardSaver = new NoLogSaver();

	private NoLogSaver() { }

	@Override
	public boolean saveMessagesList(String userAccount, List<Triple<String, String, Date>> messagesList) {
		return true;
	}

}
