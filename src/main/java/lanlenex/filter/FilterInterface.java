package lanlenex.filter;

public interface FilterInterface {

	/**
	 * applies a filter to a string and returns the filtered string
	 * @param original the original string.
	 * @return the string filtered.
	 */
	public abstract String applyFilter(String original);

}
