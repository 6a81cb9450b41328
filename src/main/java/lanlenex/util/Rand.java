package lanlenex.util;

import java.util.Random;

/**
 * Numeri casuali da un unico generatore condiviso.
 * 
 */
public abstract class Rand {

	private static final Random random = new Random();

	/**
	 * @return un intero r con 0 <= r < n.
	 */
	public static int nextInt(int n)
	{
		return random.nextInt(n);
	}

	/**
	 * @return un intero tra a e b, entrambi inclusi (in qualunque ordine).
	 */
	public static int nextInt(int a, int b)
	{
		int min = Math.min(a, b);
		return (int) (min + (long) (random.nextDouble() * ((long) Math.max(a, b) - min + 1)));
	}

	public static boolean nextBoolean()
	{
		return random.nextBoolean();
	}

}
