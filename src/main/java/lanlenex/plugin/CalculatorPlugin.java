package lanlenex.plugin;

import lanlenex.User;
import lanlenex.util.Rand;

/**
 * CalculatorPlugin is a {@link PluginInterface} which computes
 * some basic arithmetic operations on integer numbers.<br><br>
 * 
 * Usage: parameter 1: (integer) operand 1, parameter 2: operation, parameter 3: (integer) operand 2.<br>
 * Operations: "+" or "p" = plus, "-" or "l" = less, "*" or "x" = times, ":" or "d" or "/" = divided,
 * "r" = random number between the two operands.<br><br>
 * 
 * A tag like <code>&lt;calculator&gt;123 + 222&lt;/calculator&gt;</code> will return 345.
 */
public final class CalculatorPlugin implements PluginInterface
{
	/**
	 * This method returns the result of the arithmetic operation defined in the parameters.
	 */
	public String createPluginText (String userID, String userName, String text, User user, String... parameters)
	{
		long number1; 
		long number2;
		
		// Exactly three parameters are needed.
		if (parameters.length != 3)
		{
			return "[ *CalulatorPlugin*: invalid parameters format! ]";
		}

		try
		{
			// Long.valueOf accepts no surrounding spaces, so " 123" is not a valid number.
			number1 = Long.valueOf(parameters[0]);
			number2 = Long.valueOf(parameters[2]);
		}
		catch (NumberFormatException exception)
		{
			return new StringBuilder("[ *CalulatorPlugin*: parameter \"").append(parameters[0]).append("\" or \"").append(parameters[2]).append("\" is not a valid number! ]").toString();
		}

		long answer;
		if ("+".equals(parameters[1]) || "p".equals(parameters[1]))
		{
			// long arithmetic here and below wraps on overflow without any error.
			answer = number1 + number2;
		}
		else if ("-".equals(parameters[1]) || "l".equals(parameters[1]))
		{
			answer = number1 - number2;
		}
		else if ("*".equals(parameters[1]) || "x".equals(parameters[1]))
		{
			answer = number1 * number2;
		}
		else if (":".equals(parameters[1]) || "d".equals(parameters[1]) || "/".equals(parameters[1]))
		{
			// Division truncates toward zero: 7 / 2 = 3 and -7 / 2 = -3.
			if (number2 == 0)
			{
				return "[ *CalulatorPlugin*: division by zero! ]";
			}
			answer = number1 / number2;
		}
		else if ("r".equals(parameters[1]))
		{
			// The casts keep only the low 32 bits, e.g. 4294967297 becomes 1.
			answer = Rand.nextInt((int) number1, (int) number2);
		}
		else
		{
			return new StringBuilder("[ *CalulatorPlugin*: unknown operation: \"").append(parameters[1]).append("\" ]").toString();
		}

		return String.valueOf(answer);
	}
	
	public boolean isAvailable (User user, String... parameters)
	{
		return true;
	}
}
