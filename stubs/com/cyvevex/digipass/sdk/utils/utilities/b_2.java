// Stand-in for the token SDK's string checks (stubs/): the real SDK can't be had here.
package com.cyvevex.digipass.sdk.utils.utilities;

/**
 * String checks on user input.
 */
public final class b_2
{

    /**
     * True when the text is null or empty.
     */
    public static boolean v(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * True when every character is a digit; true for an empty text.
     */
    public static boolean t(String s) {
        return v(s) || s.chars().allMatch(Character::isDigit);
    }

    /**
     * True when every character is a letter or a digit; true for an empty text.
     */
    public static boolean q(String s) {
        return v(s) || s.chars().allMatch(Character::isLetterOrDigit);
    }
}
