package lanlenex.util;

import java.io.File;

/**
 * Classe di utita' per lavorare con identificativi utente e permettere una configurazione
 * di gestione di file su piu' livelli.
 * <p>
 * 
 * Un LevelDirectories riceve una directoryName e un parametro "level". Ad esempio,
 * realizzando un LevelDirectories con la cartella base "mydir" e un livello 2, l'identificativo
 * utente "utente" permette di ottenere la struttura di cartelle "mydir/u/t".
 * 
 */
public class LevelDirectories {

	private final String directoryName;
	private final int level;
	
	public LevelDirectories(String directoryName, int level) {
		this.directoryName = directoryName;
		this.level = level;
	}

	public LevelDirectories(String directoryName) {
		this(directoryName, 1);
	}

	/**
	 * Calcola il percorso delle cartelle associato all'account utente.
	 * 
	 * @param userAccount account utente
	 * @return il percorso delle cartelle
	 */
	public final String findDirectoriesPath(String userAccount){
		String path = directoryName;
		// Depth is the smaller of level and account length: "jo" at level 3 gives "dir/j/o"; an
		// empty account or level 0 gives directoryName alone.
		for(int i=0; i<Math.min(level, userAccount.length()); ++i){
			path += "/" + userAccount.charAt(i);
		}
		return path;
	}
	
	/**
	 * Crea le cartelle mancanti del percorso associato all'account utente.
	 * 
	 * @param userAccount account utente
	 * @return true se il percorso esiste o e' stato creato, false altrimenti.
	 */
	public final boolean createDirectoriesPath(String userAccount){
		String path = directoryName;
		// Must build the same path as findDirectoriesPath. The base directory must already exist,
		// since mkdir creates one level only; the first failure returns false.
		for(int i=0; i<Math.min(level, userAccount.length()); ++i){
			path += "/" + userAccount.charAt(i);
			File directory;
			directory = new File(path);
			if(!directory.exists()) {
				try {
					boolean result = directory.mkdir();
					if(!result) {
						return false;
					}
				}
				catch(Exception e) {
					return false;
				}
			}
		}
		return true;
	}
	
}
