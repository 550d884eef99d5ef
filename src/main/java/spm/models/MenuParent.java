package spm.models;

import java.util.ArrayList;
import java.util.List;

// A group of the drawer menu: an entry with its page, or "Subjects" with the subjects under it.
public class MenuParent {
    private String name;
    private String url;
    private int thumb_id;
    private final List<MenuSubject> childItemList = new ArrayList<MenuSubject>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getThumb_id() {
        return thumb_id;
    }

    public void setThumb_id(int thumb_id) {
        this.thumb_id = thumb_id;
    }

    public List<MenuSubject> getChildItemList() {
        return childItemList;
    }
}
