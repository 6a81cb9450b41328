package lanlenex.filter;

public class NumberStyleFilter implements FilterInterface {

	@Override
	public String applyFilter(String original) {
		StringBuffer sb = new StringBuffer(original);
		for (int j = 0; j < sb.length(); j++) {
			char c = sb.charAt(j);
			switch (c) {
			case 'a':
			case 'A':
				sb.setCharAt(j, '4'); // swap a/A to 4
				break;
			case 'e':
			case 'E':
				sb.setCharAt(j, '3'); // swap e/E to 3
				break;
			case 'i':
			case 'I':
				sb.setCharAt(j, '1'); // swap i/I to 1
				break;
			case 'o':
			case 'O':
				sb.setCharAt(j, '0'); // swap o/O to 0
				break;
			case 's':
			case 'S':
				sb.setCharAt(j, '5'); // swap s/S to 5
				break;
			case 't':
			case 'T':
				sb.setCharAt(j, '7'); // swap t/T to 7
			}
		}
		return sb.toString();
	}

}
