package spm.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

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

    // Encodes each query value of a URL that was built from raw field values; the path, the names
    // and the separators stay as they are.
    public static String encode_url(String url) {
        int query_start = url.indexOf('?');
        if (query_start < 0)
            return url;
        StringBuilder encoded = new StringBuilder(url.substring(0, query_start + 1));
        String[] pairs = url.substring(query_start + 1).split("&", -1);
        for (int i = 0; i < pairs.length; i++) {
            if (i > 0)
                encoded.append('&');
            int eq = pairs[i].indexOf('=');
            if (eq < 0)
                encoded.append(Uri.encode(pairs[i]));
            else
                encoded.append(pairs[i], 0, eq + 1).append(Uri.encode(pairs[i].substring(eq + 1)));
        }
        return encoded.toString();
    }

    // The forum opens for the signed-in user.
    public static String community_url(Context context, String base) {
        return base + "?app_user_id=" + get_int(context, "user_id");
    }
}
