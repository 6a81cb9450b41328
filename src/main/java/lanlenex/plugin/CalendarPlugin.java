package lanlenex.plugin;

import lanlenex.User;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * CalendarPlugin is a {@link PluginInterface} which returns the current day, month, year or time.<br><br>
 * 
 * Usage: parameter 1 (string): value name (see below).<br>
 * Available values: "h" = hours, "m" = minutes, "s" = seconds, "yy" = year, "mm" = month, "dd" = day, 
 * "time" = hours, minutes and seconds, "date" = day, month and year.<br><br>
 * 
 * A tag like <code>&lt;calendar&gt;yy&lt;/calendar&gt;</code> will return the current year.
 */
public final class CalendarPlugin implements PluginInterface
{
	public String createPluginText (String userID, String userName, String text, User user, String... parameters)
	{
		// Uses the default time zone and locale.
		Calendar c = Calendar.getInstance();

		String result = "";

		// At least one parameter is required; the name is matched case-sensitively.
		if ("h".equals(parameters[0]))
		{
			// HOUR is the 12-hour field (0-11), so 15:00 gives 3 here but 15 under "time".
			result += c.get(Calendar.HOUR);
		}
		else if ("m".equals(parameters[0]))
		{
			// Single fields are not zero-padded: minute 5 gives "5", while "time" gives "05".
			result += c.get(Calendar.MINUTE);
		}
		else if ("s".equals(parameters[0]))
		{
			result += c.get(Calendar.SECOND);
		}
		else if ("yy".equals(parameters[0]))
		{
			result += c.get(Calendar.YEAR);
		}
		else if ("mm".equals(parameters[0]))
		{
			// Calendar.MONTH is zero-based
			result += c.get(Calendar.MONTH) + 1;
		}
		else if ("dd".equals(parameters[0]))
		{
			result += c.get(Calendar.DAY_OF_MONTH);
		}
		else if ("time".equals(parameters[0]))
		{
			SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
			result += f.format(c.getTime());
		}
		else if ("date".equals(parameters[0]))
		{
			// Day comes first: 3 March 2024 gives 03/03/2024.
			SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
			result += f.format(c.getTime());
		}
		else
		{
			result += "[ *CalendarPlugin*: parameter \"" + parameters[0] + "\" is not suitable for CalendarPlugin! ]";
		}

		return result;
	}

	public boolean isAvailable (User user, String... parameters)
	{
		return true;
	}
}
