package lanlenex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mappa in ordine di accesso con al piu' maxSize elementi: oltre, il meno usato di recente
 * viene passato a eldestEntryRemoved.
 * 
 */
public class LRUCache<K,V> extends LinkedHashMap<K,V>
{
	private static final long serialVersionUID = -3017452868216375542L;

	private final int maxSize;

	public LRUCache(int maxSize)
	{
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K,V> eldest)
	{
		// eldestEntryRemoved removes the entry itself, so the map is never asked to.
		if (size() > maxSize)
			eldestEntryRemoved(eldest);
		return false;
	}

	/**
	 * Removes the evicted entry; an override takes over its removal.
	 */
	public void eldestEntryRemoved(Map.Entry<K,V> eldest)
	{
		remove(eldest.getKey());
	}

}
