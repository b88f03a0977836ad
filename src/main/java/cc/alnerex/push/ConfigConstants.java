/*
 * Exposes two public string constants, each built once at class initialization from a private char
 * array rather than written as a string literal.
 */
package cc.alnerex.push;

public class ConfigConstants {
    private static final char[] primaryCodeChars = new char[] {'Y', 'O', 'U', 'R', '_', 'P', 'R',
            'I', 'M', 'A', 'R', 'Y', '_', 'C', 'O', 'D', 'E'};
    private static final char[] secondaryCodeChars = new char[] {'Y', 'O', 'U', 'R', '_', 'S', 'E',
            'C', 'O', 'N', 'D', 'A', 'R', 'Y', '_', 'C', 'O', 'D', 'E'};

    public static final String primaryCode = new String(primaryCodeChars);
    public static final String secondaryCode = new String(secondaryCodeChars);

}
