/*
 * Produces text from a plugin class that is loaded by name when the token is built. Each parameter
 * phrase is rendered to a string first, and these strings are passed to the plugin along with the
 * user data. If the class could not be loaded, the token renders an error marker and reports
 * itself unavailable.
 */
package lanlenex;

import lanlenex.plugin.PluginInterface;

import java.util.regex.Pattern;

final class PluginToken implements PhraseToken {

	private String pluginName;
	private Phrase[] parameters;
	protected PluginInterface plugin; 
	
	protected PluginToken(String pluginName, Phrase... parameters){
		this.pluginName = pluginName;
		this.parameters = parameters;
		try {
			// The class needs an accessible no-argument constructor. If loading fails, plugin
			// stays null, and both methods check for that.
			this.plugin = (PluginInterface) Class.forName(pluginName).newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public StringBuilder toStringBuilder(String userAccount, String userName, String userMessage,
			User user, Pattern pattern, int level) {
		if (plugin == null)
			return new StringBuilder("[ <CML.PluginToken>: cannot load the plugin \"")
								.append(pluginName).append("\" ]");
		String[] runningParameters = new String[parameters.length];
		// Parameters are rendered at depth 0 through the five-argument overload, not at the
		// caller's level.
		for (int i = 0; i < parameters.length; ++i) {
			runningParameters[i] = parameters[i].toStringBuilder(userAccount, userName, userMessage, user, pattern)
						.toString();
		}
		return new StringBuilder(plugin.createPluginText(userAccount, userName, userMessage, user, 
				runningParameters));
	}

	@Override
	public boolean isAvailable(User user, int level) {
		if (plugin == null)
			return false;
		// Availability is decided by the plugin. The second argument passed is always null.
		return plugin.isAvailable(user, null);
	}
	
}
