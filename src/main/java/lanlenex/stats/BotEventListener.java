package lanlenex.stats;

import lanlenex.util.Couple;

import java.util.List;

/**
 * Interfaccia di gestione eventi LanleNex.
 *
 */
public interface BotEventListener {

	/**
	 * Salva la storico di una chat
	 *  
	 * @param userAccount account utente
	 * @param messagesList insieme di domande/risposte
	 * @return true in caso di operazione avvenuta con successo, false altrimenti.
	 */
	public boolean saveMessagesList(String userAccount, List<Couple<String, String>> messagesList);
	
}
