/*
 * Provides trimming, blank, prefix and substring tests with optional case folding, and
 * multi-delimiter splitting. They are built on charAt, String.regionMatches and a quoted regex.
 */
package app.text;

import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Pattern;

/**
 * Text helpers shared by the activity, the WebView clients and the keystore. Whitespace is what
 * Character.isWhitespace accepts.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(String text) {
        // Blank means empty after trim, so "" and " \t" are blank and " a " is not.
        return trim(text).isEmpty();
    }

    public static String trim(String text) {
        int start = 0;
        int end = text.length();
        // Two scans close in from each end. The second stops at start, so " \t " yields "" and "
        // ab " yields "ab" (start 2, end 4).
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        // A prefix longer than text makes regionMatches return false instead of throwing.
        return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    public static boolean contains(String text, String part, boolean ignoreCase) {
        // Tries every offset where part still fits. An empty part matches at offset 0, so it
        // always returns true.
        for (int i = 0; i + part.length() <= text.length(); i++) {
            if (text.regionMatches(ignoreCase, i, part, 0, part.length())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits at every occurrence of any delimiter and keeps empty parts, so "a::b" gives "a", ""
     * and "b".
     */
    public static List<String> split(String text, String[] delimiters) {
        // Each delimiter is quoted so that characters such as "." or "|" match literally, and the
        // quoted forms are joined as regex alternatives.
        StringJoiner pattern = new StringJoiner("|");
        for (String delimiter : delimiters) {
            pattern.add(Pattern.quote(delimiter));
        }
        // Limit -1 keeps trailing empty parts, so "a:" split on ":" gives "a" and "". The returned
        // list has a fixed size.
        return Arrays.asList(text.split(pattern.toString(), -1));
    }
}
