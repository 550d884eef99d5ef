/*
 * Binds a list of Cat items to single TextView rows, showing each name and styling the row by the
 * item's selected flag; ListAdapter reuses the same styling for drawer subjects.
 */
package spm.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import spm.models.Cat;

// The names of the categories, the selected one marked.
public class ArrayAdapterItem extends ArrayAdapter<Cat> {
    /**
     * Layout of each row; its root view must be a TextView, since getView casts the row to one.
     */
    int layoutResourceId;

    public ArrayAdapterItem(Context context, int layoutResourceId, List<Cat> cats) {
        super(context, layoutResourceId, cats);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        Cat cat = getItem(position);
        TextView name = (TextView) convertView;
        name.setText(cat.getName());
        // Rows are recycled, so mark sets both typeface and background on every bind; otherwise a
        // reused row would keep the previous item's bold style.
        mark(name, cat.is_selected());
        return convertView;
    }

    static void mark(TextView item, boolean selected) {
        item.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        item.setBackgroundColor(selected ? Color.parseColor("#E3EEFA") : Color.TRANSPARENT);
    }
}
