/*
 * Tells whether the device runs Android 6.0 (API 23) or later.
 */
package spm.activities;

import android.os.Build;

public class ExUtils {
    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
