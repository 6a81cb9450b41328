package lanlenex.stats;

import lanlenex.util.Couple;

import java.util.List;

/**
 * Lettore eventi del tipo "no-op", ovvero per cui saveMessagesList restituisce
 * sempre true senza salvare nulla.
 *
 */
public final class NoEventListener implements BotEventListener {

	/**
	 * Lettore eventi del tipo "no-op", utilizzabile staticamente ovunque.
	 */
	public static final NoEventListener standardListener = new NoEventListener();
	
	/**
	 * Private constructor, so standardListener is the only instance.
	 */
	private NoEventListener() {
		//singleton
	}
	
	/**
	 * Metodo "no-op" (non esegue alcuna istruzione).
	 * 
	 * @param userAccount account utente
	 * @param messagesList insieme di domande/risposte
	 * @return true
	 */
	@Override
	public boolean saveMessagesList(String userAccount, List<Couple<String, String>> messagesList) {
		// Both arguments are ignored, so even a null list returns true.
		return true;
	}
	
}
