package lanlenex.stats;

import lanlenex.util.Couple;
import lanlenex.util.LevelDirectories;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

/**
 * Lettore eventi per il salvataggio delle chat in formato testuale:
 * 
 * <p></p>
 * 
 * I dati vengono salvati su una directory specificata, a piu' livelli a seconda
 * del parametro livello. Ad esempio, se la directory "stats" e' fissata e il
 * livello a 2, e l'utente utilizza l'account "john", vi sara' una sottocartella
 * "stats/j/o/", all'interno di "stats", e sara' generato un file "john.txt".
 * 
 */
public final class FileEventListener extends LevelDirectories implements BotEventListener {

	public FileEventListener(String directoryName, int level) {
		super(directoryName, level);
	}

	public FileEventListener(String directoryName) {
		super(directoryName);
	}
	
	/**
	 * <p></p>
	 * 
	 * Se la lista delle domande e risposte e' vuota, il listener non aggiornera' alcun
	 * file (il file potrebbe esistere, ma resta invariato).
	 * 
	 * 
	 */
	@Override
	public boolean saveMessagesList(String userAccount, List<Couple<String, String>> messagesList) {
		// nessun messaggio, nessun file (nessuna modifica al file)
		if(messagesList.isEmpty()) return true;
		// With directory "stats" and level 2, account "john" gives "stats/j/o" and the file
		// "stats/j/o/john.txt".
		String directoryPath = findDirectoriesPath(userAccount);
		File userFile = new File(directoryPath + "/" + userAccount + ".txt");
		try {
			// The canonical parent must equal the computed directory, so an account containing a
			// separator or ".." that would put the file elsewhere is refused with false.
			File parent = userFile.getCanonicalFile().getParentFile();
			if(parent == null || !parent.equals(new File(directoryPath + "/").getCanonicalFile())) {
				return false;
			}
		}
		catch(IOException e) {
			e.printStackTrace();
			return false;
		}
		File directory = new File(directoryPath);
		if(!directory.exists()) {
			boolean result = createDirectoriesPath(userAccount);
			if(!result) {
				return false;
			}
		}
		FileWriter fileWriter = null;
		PrintWriter printWriter = null;
		try {
			// Append mode, so each save adds a dated block after the earlier ones.
			fileWriter = new FileWriter(userFile, true);
			printWriter = new PrintWriter(fileWriter);
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		//stampa a linea la data del salvataggio
		printWriter.print("\n---" + new Date() + " ---");
		//stampa ogni coppia D/R
		for(Couple<String, String> couple : messagesList) {
			printWriter.print("\n\t(Q)\t" + couple.first);
			printWriter.print("\n\t(A)\t" + couple.second);
		}
		try {
			// Closing flushes the written text, so a failure here means it was not saved.
			fileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
}
