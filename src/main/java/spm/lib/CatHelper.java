package spm.lib;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import spm.models.Cat;

/**
 * Reads the stored "category_list": {"cats":[{id, name, cat_type, parent_id, t_id,
 * has_next_level}]}. Exams are "PreparingFor" (parent 0, t_id their top category), their levels
 * "Qualification" and the subjects of a category "Subject", each under its parent_id.
 */
public class CatHelper {
    Context context;

    public CatHelper(Context context) {
        this.context = context;
    }

    // The body of a GET, or a text that is not JSON when the request fails.
    public static String GET(String url) {
        return POST(url, null);
    }

    // The same for a POST of the form (name=value&..., each value encoded), a GET when it is null.
    public static String POST(String url, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
                body.write(buffer, 0, read);
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            return "Did not work! " + e.getMessage();
        }
    }

    private ArrayList<Cat> level(String cat_type, int parent_id) {
        ArrayList<Cat> list = new ArrayList<Cat>();
        try {
            JSONArray all = new JSONObject(SharedPref.get_string(context, "category_list")).getJSONArray("cats");
            for (int i = 0; i < all.length(); i++) {
                JSONObject cat = all.getJSONObject(i);
                if (cat.optString("cat_type").equals(cat_type) && cat.optInt("parent_id") == parent_id)
                    list.add(new Cat(cat));
            }
        } catch (JSONException e) {
        }
        return list;
    }

    public List<Cat> getPreparingFors() {
        return level("PreparingFor", 0);
    }

    public List<Cat> getQualifications(int base_id) {
        return level("Qualification", base_id);
    }

    // The exams of the chosen top category (all of them when none is chosen), cat_id selected.
    public List<Cat> getCats(int cat_id) {
        int top_cat_id = SharedPref.get_int(context, "top_cat_id");
        List<Cat> cats = new ArrayList<Cat>();
        for (Cat c : getPreparingFors()) {
            if (top_cat_id == -1 || c.getT_id() == top_cat_id) {
                c.set_selected(c.getId() == cat_id);
                cats.add(c);
            }
        }
        return cats;
    }

    public List<Cat> getCatcs(int cat_id, int catc_id) {
        List<Cat> catcs = level("Subject", cat_id);
        for (Cat c : catcs)
            c.set_selected(c.getId() == catc_id);
        return catcs;
    }

    // The push topic of the exam the user prepares for.
    public String user_sub_channel() {
        return "exam_" + SharedPref.get_int(context, "preparingfor_id");
    }
}
