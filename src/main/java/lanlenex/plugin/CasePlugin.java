package lanlenex.plugin;

import lanlenex.User;

/**
 * CasePlugin is a {@link PluginInterface} which changes the letter case of some text.<br><br>
 * 
 * Usage: parameter 1 (string): text; parameter 2 (string): case modifier (see below).<br>
 * Available modifiers: "c" or ommission = capital case; "l" = lower case; "u" = upper case; unknown value = text left unchanged.<br><br>
 * 
 * A tag like <code>&lt;calcase&gt;THIS IS A TEXT.&lt;/calcase&gt;</code> will return "This is a text.".
 * To lower case, it can be used <code>&lt;calcase l&gt;THIS TEXT MUST BE LOWER CASE.&lt;/calcase&gt;</code>.
 */
public final class CasePlugin implements PluginInterface
{
	public String createPluginText (String userID, String userName, String text, User user, String... parameters)
	{
		// The first parameter is required and is trimmed before any change.
		String result = parameters[0].trim();

		// A missing modifier means capital case; modifiers are matched ignoring case.
		if (parameters.length == 1 || "c".equalsIgnoreCase(parameters[1]))
		{
			// Everything is lowered first, so "THIS IS A TEXT." becomes "This is a text." and
			// later capitals are lost.
			result = result.toLowerCase();

			// Guards against text that is empty after trimming.
			if (result.length() > 0)
			{
				result = String.valueOf(result.charAt(0)).toUpperCase() + result.substring(1);
			}
		}
		else if ("l".equalsIgnoreCase(parameters[1]))
		{
			result = result.toLowerCase();
		}
		else if ("u".equalsIgnoreCase(parameters[1]))
		{
			result = result.toUpperCase();
		}

		return result;
	}

	public boolean isAvailable (User user, String... parameters)
	{
		return true;
	}
}
