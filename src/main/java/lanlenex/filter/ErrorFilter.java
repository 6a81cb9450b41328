/*
 * Adds typing errors: each call plans length × errorsPerCharacter changes plus the carried
 * reminder, then tries positions in the order from Array.random and swaps each eligible lowercase
 * letter for a random letter from its keysMatrix row. Fractional errors and errors that found no
 * position carry over in reminder, so results depend on earlier calls.
 */
package lanlenex.filter;

import lanlenex.util.Array;
import lanlenex.util.Rand;

public class ErrorFilter implements FilterInterface {
	public  static final float                      ERRORS_PER_CHARACTER = 0.001f;
    private              float                      errorsPerCharacter;
    /**
     * Error count carried between calls, so short strings still get errors once the carried count
     * accumulates.
     */
    private              float                      reminder             = 0.0f;
    /**
     * Row k lists the replacement letters for 'a' + k, giving one row per lowercase letter.
     */
    private static final char[][] keysMatrix           = new char[][]{
            {'q', 'w', 's', 'z'},
            {'v', 'g', 'h', 'n'},
            {'x', 'd', 'f', 'v'},
            {'s', 'e', 'r', 'f', 'c', 'x'},
            {'w', 's', 'd', 'r'},
            {'d', 'r', 't', 'g', 'v', 'c'},
            {'f', 't', 'y', 'h', 'b', 'v'},
            {'g', 'y', 'u', 'j', 'n', 'b'},
            {'u', 'j', 'k', 'o'},
            {'h', 'u', 'i', 'k', 'm'},
            {'j', 'i', 'o', 'l', 'm'},
            {'k', 'o', 'p'},
            {'n', 'j', 'k'},
            {'b', 'h', 'j', 'm'},
            {'i', 'k', 'l', 'p'},
            {'o', 'l'},
            {'a', 's', 'w'},
            {'e', 'd', 'f', 't'},
            {'a', 'w', 'e', 'd', 'x', 'z'},
            {'r', 'f', 'g', 'y'},
            {'y', 'h', 'j', 'i'},
            {'c', 'f', 'g', 'b'},
            {'q', 'a', 's', 'e'},
            {'z', 's', 'd', 'c'},
            {'t', 'g', 'h', 'u'},
            {'a', 's', 'x'},
    };

    public ErrorFilter(float errorsPerCharacter) {
        if (errorsPerCharacter <= 0 || errorsPerCharacter >= 1) {
            throw new IllegalArgumentException("Invalid value: " + errorsPerCharacter + "! \"errorsPerCharacter\" must be into ]0,1[!");
        } else
            this.errorsPerCharacter = errorsPerCharacter;
    }

    public ErrorFilter() {
        this(ERRORS_PER_CHARACTER);
    }

    public String applyFilter(String original) {
        // Example: 1500 characters at 0.001 with reminder 0.7 gives errors 2.2, so errorsToDo is 2
        // and 0.2 is kept for the next call.
        float errors = original.length() * errorsPerCharacter + reminder;
        int errorsToDo = (int) errors;
        reminder = errors - errorsToDo;
        if (errorsToDo == 0)
            return original;

        StringBuffer filtered = new StringBuffer(original);
        int[] toChange = Array.random(original.length());
        int errorsMade = 0;

        // Stops once errorsToDo changes are made or every position has been tried.
        for (int i = 0; errorsMade < errorsToDo && i < toChange.length; ++i)
            if (canChange(original, toChange[i])) {
                char original_char = original.charAt(toChange[i]);
                filtered.setCharAt(toChange[i], findAdjacentKey(original_char));     // change the char
                errorsMade++;
            }

        // Errors not made are added back to reminder, so later calls attempt them; when all were
        // made, the added amount is zero.
        if (errorsMade < errors)                    // not all errors have been made
            reminder += (errorsToDo - errorsMade);

        return filtered.toString();
    }

    /**
     * Rejects the first and last character, any character beside a non-letter, and anything
     * outside 'a' to 'z', which is the only range findAdjacentKey accepts.
     */
    private boolean canChange(String original, int position) {
        if (position == 0 || position == original.length() - 1)
            return false;
        char _char = original.charAt(position);
        char pre = original.charAt(position - 1);
        char post = original.charAt(position + 1);

        if (!Character.isLetter(pre) || !Character.isLetter(post))
            return false;
        if (Character.isUpperCase(_char))
            return false;
        if (Character.isDigit(_char))
            return false;
        if (_char < 'a' || _char > 'z')     // only keys in keysMatrix, so no accented letter
            return false;

        return true;
    }

    private char findAdjacentKey(char key) {
        if (key < 'a' || key > 'z')
            throw new IllegalArgumentException("invalid key: \"" + key + "\"! Must be between 'a' and 'z'!");

        // For example, 'c' selects row 2.
        char[] adjacents = keysMatrix[key - 'a'];
        return adjacents[Rand.nextInt(adjacents.length)];
    }

	
}
