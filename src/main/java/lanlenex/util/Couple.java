/*
 * Holds a mutable, serializable pair of two values of independent types, such as a question and
 * its answer; two pairs are equal when both matching fields are equal.
 */
package lanlenex.util;

import java.io.Serializable;

/**
 * Classe Couple.
 * 
 */
public class Couple<E,F> implements Serializable
{
	/**
	 * Id di serializzazione.
	 */
	private static final long serialVersionUID = 8301083396224181550L;

	public E first;
	public F second;
	
	public Couple(E first, F second)
	{
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof Couple<?, ?>)) return false;
		Couple<?,?> e = (Couple<?, ?>) obj;
		// Both fields of this pair must be non-null here, since each calls its own equals on the
		// other pair's matching field.
		if(first.equals(e.first) && second.equals(e.second))
			return true;
		return false;
	}

}
