/*
 * Offers null-tolerant string comparison, joining of iterables and arrays into delimited text, and
 * parsing of comma-separated floats. It also chooses a noun form by count. stringToFloats reads
 * back what floatsToString writes, because it splits on commas with optional surrounding
 * whitespace.
 */
package org.quavilia.taxi42.util;

public class StringUtils {

    public static boolean stringsIdent(String s1, String s2) {
        // Null and the empty string count as equal, so (null, "") is true and two nulls are equal.
        // Null against a non-empty string is false.
        return (s1 == null && s2 == null)
                || (s1 == null && s2.isEmpty())
                || (s2 == null && s1.isEmpty())
                || (s1 != null && s1.equals(s2));
    }

    public static boolean stringsIdentIgnoreCase(String s1, String s2) {
        // Falls back to a case-insensitive equals when the exact check fails, while null versus
        // empty still matches through stringsIdent.
        return stringsIdent(s1, s2)
                || (s1 != null && s1.equalsIgnoreCase(s2));
    }

    public static String concat(Iterable<String> strings, String delimiter) {
        if (strings == null) return null;
        StringBuilder sb = new StringBuilder();
        for (String s : strings) {
            // The delimiter is added only once the builder holds text, so for ["", "a"] with ","
            // the result is "a". A null element is appended as "null".
            if (sb.length() > 0 && delimiter != null) sb.append(delimiter);
            sb.append(s);
        }
        return sb.toString();
    }

    public static String numbersToString(Iterable<? extends Number> numbers, String delimiter) {
        if (numbers == null) return null;
        StringBuilder sb = new StringBuilder();
        for (Number n : numbers) {
            // An empty iterable yields an empty string, not null. Each number is appended through
            // its toString.
            if (sb.length() > 0) sb.append(delimiter);
            sb.append(n);
        }
        return sb.toString();
    }

    public static String idsToString(int[] ids) {
        // A null or empty array gives null rather than "". An array {3, 7} gives "3,7".
        if (ids == null || ids.length == 0) return null;
        StringBuilder sb = new StringBuilder("" + ids[0]);
        for (int i = 1; i < ids.length; i++) {
            sb.append(",").append(ids[i]);
        }
        return sb.toString();
    }

    public static String floatsToString(float[] values) {
        if (values == null || values.length == 0) return null;
        StringBuilder sb = new StringBuilder("" + values[0]);
        for (int i = 1; i < values.length; i++) {
            sb.append(",").append(values[i]);
        }
        return sb.toString();
    }

    public static float[] stringToFloats(String source) {
        if (source == null || source.isEmpty()) return null;
        // Spaces around commas are consumed, so "1.5, 2" yields {1.5f, 2f}. A token that is not a
        // number makes Float.parseFloat throw NumberFormatException.
        String[] values = source.split("\\s*,\\s*");
        float[] result = new float[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = Float.parseFloat(values[i]);
        return result;
    }

    // Picks the word form for a count: one for 1, few for 2 to 4, many otherwise (teens included)
    public static String numberWord(int number, String one, String few, String many) {
        // For example, 21 gives one, 23 gives few and 112 gives many.
        int lastTwo = number % 100;
        if (lastTwo == 11 || lastTwo == 12 || lastTwo == 13 || lastTwo == 14) {
            return many;
        } else switch (number % 10) {
            case 1:
                return one;
            case 2:
            case 3:
            case 4:
                return few;
            default:
                return many;
        }
    }
}
