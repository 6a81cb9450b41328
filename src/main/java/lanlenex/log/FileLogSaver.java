package lanlenex.log;

import lanlenex.util.LevelDirectories;
import lanlenex.util.Triple;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * This class saves the logs into the system files
 */
public final class FileLogSaver extends LevelDirectories implements BotLogSaver {

	public FileLogSaver(String host_directory, int ramification_level) {
		super(host_directory,ramification_level);
	}

	public FileLogSaver(String host_directory) {
		super(host_directory);
	}

	@Override
	public boolean saveMessagesList(String userAccount, List<Triple<String, String, Date>> messagesList) {

		if(messagesList.isEmpty()) return true;

		String directoriesPath = findDirectoriesPath(userAccount);
		File logFile;
		try {
			// Canonical paths resolve "..", so an account whose file lands outside its directory
			// is refused before any directory is created.
			logFile = new File(directoriesPath, userAccount + ".txt").getCanonicalFile();
			if(!logFile.getPath().startsWith(new File(directoriesPath).getCanonicalPath() + File.separator))
				return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		File directoryFile = new File(directoriesPath);
		if(!directoryFile.exists()) {
			boolean success = createDirectoriesPath(userAccount);
			if(!success)
				return false;
		}

		FileWriter fileWriter = null;
		PrintWriter printWriter = null;
		try {
			fileWriter = new FileWriter(logFile, true);	// true: append
			printWriter = new PrintWriter(fileWriter);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		printWriter.print("\n--- Session saved on: " + new Date() + " ---");
		// A copy of the shared format, which is not safe for threads saving at the same time.
		DateFormat dateFormat = (DateFormat) DATE_FORMAT.clone();

		for(Triple<String,String,Date> triple : messagesList) {
			printWriter.print("\n("+dateFormat.format(triple.third)+")");
			printWriter.print("\n\t(Q)\t" + triple.first);
			printWriter.print("\n\t(A)\t" + triple.second);
		}

		try {
			fileWriter.close();
		} catch (IOException e) {
			// A failed close may leave the text unwritten.
			e.printStackTrace();
			return false;
		}

		return true;
	}


}
