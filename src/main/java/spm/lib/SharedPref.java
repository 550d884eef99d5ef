package spm.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one preferences file. A missing string reads "na", a missing int -1.
 */
public class SharedPref {
    private static final String PREF_NAME = "gallatia_pref";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void store_string(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static String get_string(Context context, String key) {
        return prefs(context).getString(key, "na");
    }

    public static void store_int(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static int get_int(Context context, String key) {
        return prefs(context).getInt(key, -1);
    }

    // The forum opens for the signed-in user.
    public static String community_url(Context context, String base) {
        return base + "?app_user_id=" + get_int(context, "user_id");
    }
}
