package lanlenex.util;

/**
 * Classe Triple: una Couple con un terzo elemento.
 * 
 */
public class Triple<E,F,G> extends Couple<E,F>
{
	private static final long serialVersionUID = 4127764351210936142L;

	public G third;

	public Triple(E first, F second, G third)
	{
		super(first, second);
		this.third = third;
	}

}
