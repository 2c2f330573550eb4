package prinemex.jcbf;

import java.util.Arrays;

/**
 * String helpers that work on code points.
 */
class JavaUtilities {
    /*
     * Constructors.
     */

    private JavaUtilities() {
    }

    /*
     * Static methods.
     */

    /**
     * Returns the code points of the string, in order.
     */
    static int[] toCodePoints(String s) {
        int[] result = new int[s.codePointCount(0, s.length())];
        for (int i = 0, index = 0; i < result.length; i++) {
            result[i] = s.codePointAt(index);
            index += Character.charCount(result[i]);
        }
        return result;
    }

    /**
     * Returns the string without the code points at either end that are in
     * {@code sortedCodePoints}, which must be sorted for the binary search.
     */
    static String trim(String s, int[] sortedCodePoints) {
        int start = 0;
        int end = s.length();
        while (start < end && Arrays.binarySearch(sortedCodePoints,
                s.codePointAt(start)) >= 0) {
            start += Character.charCount(s.codePointAt(start));
        }
        while (start < end && Arrays.binarySearch(sortedCodePoints,
                s.codePointBefore(end)) >= 0) {
            end -= Character.charCount(s.codePointBefore(end));
        }
        return s.substring(start, end);
    }
}
