/*
 * Replaces, on a coin flip per character from Rand.nextBoolean, each lowercase 'a' to 'z' letter
 * with a random entry from its charsMatrix row; all other characters pass through unchanged.
 */
package lanlenex.filter;

import lanlenex.util.Rand;

public class PsychoStyleFilter implements FilterInterface {

	/**
	 * Row k holds substitutes for 'a' + k and starts with the letter itself, so a chosen letter
	 * may stay the same; an entry listed twice is drawn twice as often.
	 */
	private static final char[][] charsMatrix = {
		{'a','ð','å','Å','ª','Á','ã','Ã','A'},
		{'b','ß','3','B'},
		{'c','Ç','ç','©','¢','C','<'},
		{'d','ð','Ð','D'},
		{'e','€','E'},
		{'f','ƒ','F'},
		{'g','G'},
		{'h','µ','H'},
		{'i','|','|','ï','ì','¡','¦','I'},
		{'j','¿','J'},
		{'k','K'},
		{'l','£','¿','L'},
		{'m','M'},
		{'n','ñ','Ñ','N'},
		{'o','ø','Ø','º','°','¤','Õ','O'},
		{'p','þ','Þ','P'},
		{'q','¶','Q'},
		{'r','®','R'},
		{'s','§','$','S'},
		{'t','T','+','†'},
		{'u','ü','µ','U'},
		{'v','V'},
		{'w','W'},
		{'x','×','X'},
		{'y','ÿ','¥','Y'},
		{'z','Z'},
	};
	
	@Override
	public String applyFilter(String s) {
		StringBuffer sb = new StringBuffer(s);
		for(int i = 0; i < sb.length(); i++)
			if(Rand.nextBoolean()) {
				char c = sb.charAt(i);
				sb.setCharAt(i, findSubstitute(c));
			}
		return sb.toString();
	}

	private char findSubstitute(char c) {
		if(c >= 'a' && c <= 'z') {
			char[] array = charsMatrix[c - 'a'];
			return array[Rand.nextInt(array.length)];
		} else return c;
	}

}
