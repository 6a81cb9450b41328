package lanlenex;

/**
 * Listener per i messaggi relativi al Database.
 */
interface DatabaseListener {
	/**
	 * Messaggio comunicato quando cambia qualcosa all'interno del Database
	 * (molto probabilmente dovuto ad una ricompilazione).
	 */
	public void databaseChanged();
}
