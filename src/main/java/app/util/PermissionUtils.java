/*
 * Thin wrappers over the AndroidX runtime-permission calls, plus checks that all listed
 * permissions are held or that all request results are granted.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Size;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {

    public static void requestPermissions(@NonNull Activity activity,
            @NonNull final String[] permissions, final int requestCode) {

        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static boolean shouldShowRationale(@NonNull Activity activity,
            @NonNull String permission) {

        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static boolean hasPermissions(@NonNull Context context,
            @NonNull @Size(min = 1) String... permissions) {

        // Before API 23, permissions are granted at install time, so no per-permission check is
        // made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Stops at the first permission that is not granted.
        for (String perm : permissions) {

            boolean allowed =
                    ContextCompat.checkSelfPermission(context, perm) ==
                            PackageManager.PERMISSION_GRANTED;

            if (!allowed) {
                return false;
            }
        }

        return true;
    }

    public static boolean allGranted(@NonNull int... results) {

        // An empty result array, such as one from an interrupted request, counts as not granted.
        if (results.length == 0) {
            return false;
        }

        for (int result : results) {

            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }
}
