package lanlenex.util;

/**
 * Algoritmo di ordinamento del tipo merge sort.
 * 
 * 
 * <p></p>
 * 
 * La classe astratta offre il metodo sorting, come interfaccia all'algoritmo, e una serie di metodi
 * di ordinamento e utilita' interna alla classe.
 * 
 */
public abstract class SunriseSort {

	/**
	 * <p></p>
	 * Handler per l'algoritmo di ordinamento.
	 * 
	 * @param data array di dati da ordinare.
	 */
	public static synchronized void sorting(Comparable[] data)
	{
		// One buffer serves all merges; an empty array gives dx=-1 and nothing is done.
		Comparable[] dummy = new Comparable[data.length];
		sorting(data, dummy, 0, data.length-1);
	}

	/**
	 * Algoritmo di ordinamento merge sort.
	 * <p>
	 * 
      **/
	private static synchronized void sorting(Comparable<Object>[] data, Comparable<Object>[] dummy, int sx, int dx)
    {
    	if (sx<dx)
        {
            // For sx=0, dx=4: cx=2, halves 0..2 and 3..4.
            final int cx = (sx+dx)/2;
            sorting(data, dummy, sx,cx);
            sorting(data, dummy, cx+1,dx);
            merge(data, dummy, sx,cx+1,dx);
        }
    }
    
    /**
	 * Metodo interno che fonde le due meta' ordinate adiacenti.
	 * 
	 * @param sx sotto-indice sinistro.
	 * @param cx sotto-indice centrale (inizio della meta' destra).
	 * @param dx sotto-indice destro.
     **/
    private static synchronized void merge(Comparable<Object>[] data, Comparable<Object>[] dummy, int sx, int cx, int dx)
    {
        final int ex1=cx-1;
        int posAux=sx;
        final int numElemen = dx-sx+1;
        int ex = -1; //previous e
        while( (sx<=ex1) && (cx<=dx) ){
            // Strict comparison sends ties to the right half first; insert then mixes them.
            if (data[sx].compareTo(data[cx]) < 0){
            	ex = insert(dummy, data[sx++], ex, posAux++);
            }
            else{
            	ex = insert(dummy, data[cx++], ex, posAux++);
            }
        }
        while (sx<=ex1){
        	ex = insert(dummy, data[sx++], ex, posAux++);
        }
        while (cx<=dx){
        	ex = insert(dummy, data[cx++], ex, posAux++);
        }
        
        // Copies back from dx downwards over numElemen slots, that is the whole range sx..dx as
        // passed in.
        for (int i=0;i<numElemen;i++,dx--){
            data[dx]=dummy[dx];
        }
    }
    
    /**
     * Inserisce un valore nell'array di appoggio.
     * 
     * @param dummy array di appoggio
     * @param value valore da inserire
     * @param previous indice del primo elemento della serie di valori uguali, o -1
     * @param current posizione di inserimento
     * @return indice del primo elemento della serie di valori uguali a value
     */
    private static synchronized int insert(Comparable<Object>[] dummy, Comparable<Object> value, int previous, int current){
    	// previous starts the run of equal values in dummy; an equal value swaps with the element
    	// at a position chosen by Rand, so ties end in random order.
    	if(previous != -1 && (dummy[previous].compareTo(value) == 0)){
    		//randomize the order of value and dummy[previous]
    		int offset = Rand.nextInt(previous, current);
    		dummy[current] = dummy[offset];
    		dummy[offset] = value;
    		return previous;
    	}
    	dummy[current] = value;
    	return current;
    }
}
