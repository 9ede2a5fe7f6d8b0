/*
 * Static helpers that convert between int arrays and delimited strings, and that apply a regex
 * replacement to every string in a list.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtils {

    public static ArrayList<String> replaceAllIn(List<String> list,
            String regex, String replacement) {

        ArrayList<String> result = new ArrayList<>();

        for (String s : list) {
            // Builds a new list and leaves the input unchanged; in the replacement string, $ and \
            // have their regex meaning.
            result.add(s.replaceAll(regex, replacement));
        }

        return result;
    }

    public static String joinInts(int[] array, String separator) {

        StringBuilder builder = new StringBuilder();

        int len = array.length;

        for (int i = 0; i < len; i++) {

            // The separator goes only between elements: {1,2,3} with "," gives "1,2,3", and an
            // empty array gives "".
            if (i < len - 1) {

                builder.append(array[i])
                       .append(separator);

            } else {
                builder.append(array[i]);
            }
        }

        return builder.toString();
    }

    public static int[] splitToInts(String value, String separator) {

        // The separator is a regex, and split drops trailing empty strings.
        String[] vs = value.split(separator);

        int[] result = new int[vs.length];

        int len = vs.length;

        for (int i = 0; i < len; i++) {

            try {
                result[i] = Integer.parseInt(vs[i]);

            } catch (NumberFormatException e) {
                // Pieces that cannot be parsed become 0, so "1,,x" split on "," gives {1,0,0}.
                result[i] = 0;
            }
        }

        return result;
    }
}
