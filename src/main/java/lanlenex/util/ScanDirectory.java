package lanlenex.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class loads recursively all of the files in the given directory.
 * 
 * <p></p>
 * 
 * Via a pattern like: ".+\\.txt". Note the sole support of regExp pattern.
 * 
 *
 */
public final class ScanDirectory implements FilenameFilter
{

	private String[] 	list;
	protected final Pattern pattern;
		
	/**
	 * Crea un oggetto ScanDirectory.
	 * 
	 * @param directory il percorso della directory di cui prelevare le informazioni
	 * @param pattern il pattern corrispondente alla tipologia di file della directory
	 */
	public ScanDirectory(String directory, String pattern)
	{
		// Case-insensitive, and accept uses find, so an unanchored pattern matches anywhere:
		// ".+\\.txt" also accepts "A.TXT.bak".
		this.pattern = Pattern.compile( pattern, Pattern.CASE_INSENSITIVE );
		// Scanned once here; later changes on disk are not seen by list().
		list = deepScan(directory);
	}

	/**
	 * Aggiunge alla lista tutti i file aventi il pattern dato all'interno della directory 
	 * data.
	 * <p>
	 * Supporta la scansione ricorsiva delle sottocartelle della directory data.
	 * 
	 * @param dir directory da analizzare
	 * @param out lista in cui aggiungere i file trovati
	 */
	private void deepScan(File dir, List<String> out) {
        // The filter is applied to directories too, so a directory whose name matches is also
        // added.
        File[] found = dir.listFiles(this);
        // Null for a missing, unreadable or non-directory path, which adds nothing.
        if (found == null) {
            return;
        }
        for (File f : found) {
            out.add(f.getPath());
        }
        // Unfiltered, so subdirectories are descended even when their names do not match.
        File[] subdirs = dir.listFiles();
        for (File subdir : subdirs) {
            if (subdir.isDirectory()) {
                deepScan(subdir, out);
            }
        }
    }
	private String[] deepScan(String directory) {
        File dir = new File(directory);
        List<String> out = new ArrayList<String>();
        deepScan(dir, out);
        return out.toArray(new String[0]);
    }
	
	/**
	 * Restituisce la lista dei file.
	 * 
	 * @return la lista dei files della directory.
	 */
	public final String[] list() {
        return list;
    }

	/**
	 * Determina se il file soddisfa il pattern.
	 * <p>
	 * Ricordando che non bisogna andare a popolare la lista dei figli della directory (matching
	 * del pattern), ma delle sole directory.
	 * 
	 * @param dir la directory da analizzare.
	 * @param name directory o nome del file.
	 * @return true se il nome contiene una corrispondenza del pattern.
	 */
	@Override
	public final boolean accept(File dir, String name) {
		final Matcher matcher = pattern.matcher(name);
		return matcher.find();
	}

}
