/*
 * Feeds an ExpandableListView from a list of MenuParent groups, each child being a MenuSubject
 * from that group's childItemList. Group and child rows inflate the same layout and are both
 * treated as TextViews. Groups get their name and a left icon, and children get their subject name
 * plus the selection styling of ArrayAdapterItem.mark, driven by the linked Cat. The list is kept
 * by reference, so edits to it appear once the adapter is notified that its data changed.
 */
package spm.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import gallatia.in.R;

import java.util.List;

import spm.models.MenuParent;
import spm.models.MenuSubject;

// The drawer menu: each group with its icon and name, the subjects under "Subjects", the selected
// subject marked.
public class ListAdapter extends BaseExpandableListAdapter {
    Context context;
    List<MenuParent> itemList;

    public ListAdapter(Context context, List<MenuParent> itemList) {
        this.context = context;
        this.itemList = itemList;
    }

    @Override
    public int getGroupCount() {
        return itemList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return itemList.get(groupPosition).getChildItemList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return itemList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return itemList.get(groupPosition).getChildItemList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are only the child position, so they repeat across groups; hasStableIds
        // returning false keeps the list from relying on them.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.menu_parent_item, parent, false);
        MenuParent group = itemList.get(groupPosition);
        TextView name = (TextView) convertView;
        name.setText(group.getName());
        // The icon is a drawable resource id placed on the left; an id of 0 shows no icon.
        name.setCompoundDrawablesWithIntrinsicBounds(group.getThumb_id(), 0, 0, 0);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.menu_parent_item, parent, false);
        // The child's Cat must be set, since its selected flag is read here.
        MenuSubject subject = (MenuSubject) getChild(groupPosition, childPosition);
        TextView name = (TextView) convertView;
        name.setText(subject.getSubject_name());
        ArrayAdapterItem.mark(name, subject.getCat().is_selected());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
