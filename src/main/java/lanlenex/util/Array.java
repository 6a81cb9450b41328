package lanlenex.util;

/**
 * Utilita' sugli array di indici.
 * 
 */
public abstract class Array {

	/**
	 * @return una permutazione casuale di 0..n-1, ogni indice una volta.
	 */
	public static int[] random(int n)
	{
		int[] array = new int[n];
		for (int i = 0; i < n; i++)
			array[i] = i;
		// Fisher-Yates
		for (int i = n - 1; i > 0; i--) {
			int j = Rand.nextInt(i + 1);
			int tmp = array[i];
			array[i] = array[j];
			array[j] = tmp;
		}
		return array;
	}

}
