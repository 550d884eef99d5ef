/*
 * Binds each Download to an item_download row: the file name goes in the txt view and the
 * extension in the thum view. The thum view gets an oval background sized by thumb_bg_size and
 * filled with the download's thumb_color. Rows are reused through convertView, and the list itself
 * is held by ArrayAdapter.
 */
package spm.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gallatia.in.R;

import java.util.ArrayList;

import spm.models.Download;

public class DownloadsAdapter extends ArrayAdapter<Download> {
    Context mContext;


    public DownloadsAdapter(Context context, ArrayList<Download> users) {
        super(context, 0, users);
        mContext=context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Download user = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_download, parent, false);
        }

        TextView tvName = (TextView) convertView.findViewById(R.id.txt);
        TextView tvext= (TextView) convertView.findViewById(R.id.thum);

        tvName.setText(user.getFile_name());
        tvext.setText(user.getExtension());

        // A new drawable per bind, so each row carries its own color even when its view is reused.
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setSize(mContext.getResources().getDimensionPixelSize(R.dimen.thumb_bg_size),mContext.getResources().getDimensionPixelSize(R.dimen.thumb_bg_size));
        // Color.parseColor throws IllegalArgumentException if the stored color is not a form it
        // accepts, such as "#RRGGBB".
        shape.setColor(Color.parseColor(user.getThumb_color()));
        tvext.setBackgroundDrawable(shape);

        return convertView;
    }
}
