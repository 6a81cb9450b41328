/*
 * Chains filters: applyFilter feeds the string through each stored filter in array order and
 * returns the last filter's output.
 */
package lanlenex.filter;

public class AndFilter implements FilterInterface {

	private FilterInterface[] filtersList;

	public AndFilter(FilterInterface... filtersList) {
		setFilters(filtersList);
	}

	public void setFilters(FilterInterface... filtersList) {
		if (filtersList == null)
			throw new NullPointerException("filtersList can't be null!");
		if (filtersList.length == 0)
			throw new IllegalArgumentException(
					"there must be at least one filter!");
		this.filtersList = filtersList;
	}

	@Override
	public String applyFilter(String s) {

		// Order matters, because each filter sees the previous filter's output.
		for (FilterInterface filter : filtersList)
			s = filter.applyFilter(s);

		return s;
	}
}
