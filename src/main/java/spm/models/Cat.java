/*
 * A category read from one JSON object; fields missing there read as 0, empty text or false. The
 * selected flag does not come from the JSON: it starts false and is set by callers such as
 * CatHelper to mark the chosen entry.
 */
package spm.models;

import org.json.JSONObject;

public class Cat {
    private int id;
    private String name;
    private String cat_type;
    private int t_id;
    private boolean has_next_level;
    private boolean selected;

    public Cat(JSONObject cat) {
        id = cat.optInt("id");
        name = cat.optString("name");
        cat_type = cat.optString("cat_type");
        t_id = cat.optInt("t_id");
        has_next_level = cat.optBoolean("has_next_level");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCat_type() {
        return cat_type;
    }

    public int getT_id() {
        return t_id;
    }

    public boolean has_next_level() {
        return has_next_level;
    }

    public boolean is_selected() {
        return selected;
    }

    public void set_selected(boolean selected) {
        this.selected = selected;
    }
}
