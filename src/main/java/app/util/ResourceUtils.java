/*
 * Static helpers that read array resources into lists, either as nested int arrays, as numbered
 * labels or as plain strings.
 */
package app.util;

import android.content.res.Resources;
import android.content.res.TypedArray;

import androidx.annotation.ArrayRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResourceUtils {

    public static List<int[]> getIntArrays(@NonNull Resources res,
            @ArrayRes int resId) {

        // Each entry of the outer array must be a reference to an int array resource; 0 is the
        // default when an entry has no resource id.
        TypedArray ta = res.obtainTypedArray(resId);
        int len = ta.length();

        List<int[]> result = new ArrayList<>(len);

        for (int i = 0; i < len; i++) {
            result.add(res.getIntArray(ta.getResourceId(i, 0)));
        }

        // The TypedArray must not be used after recycle, so this runs only after every id has been
        // read.
        ta.recycle();

        return result;
    }

    @NonNull
    public static List<String> formatStringArray(@NonNull Resources res,
            @ArrayRes int arrayId, @StringRes int itemId) {

        String item = res.getString(itemId);

        List<String> result = new ArrayList<>();

        // Only the array's length is used. For example, the item "Track %d" with a three-entry
        // array gives "Track 1", "Track 2" and "Track 3".
        int num = res.getStringArray(arrayId).length;

        for (int i = 0; i < num; i++) {
            result.add(String.format(item, i + 1));
        }

        return result;
    }

    @NonNull
    public static List<String> getStringList(@NonNull Resources res, @ArrayRes int arrayId) {

        // The list is copied into an ArrayList so the caller can add or remove items, which the
        // fixed-size Arrays.asList view does not allow.
        return new ArrayList<>(Arrays.asList(res.getStringArray(arrayId)));
    }
}
