/*
 * Supplies one full-width, 150-pixel-tall Button per category in top_cats, each labelled with the
 * category name. Every button handed out is also added to btns. A click records the button's
 * position in selected_position, clears the selection and sets blue text on every collected
 * button, then marks the clicked one selected with white text. get_selected_position returns the
 * last clicked index, or -1 before any click.
 */
package spm.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;

import gallatia.in.R;

import java.util.ArrayList;

import spm.models.Cat;

public class ButtonAdapter extends BaseAdapter {

	private Context mContext;
	ArrayList<Cat> top_cats;
	ArrayList<Button> btns;
	int selected_position=-1;

	public int get_selected_position(){
		return selected_position;
	}

	public ButtonAdapter(Context c,ArrayList<Cat> top_cats) {
		this.mContext = c;
		this.top_cats=top_cats;
		btns=new ArrayList<Button>();
	
	}



	public int getCount() {
		return top_cats.size();
	}

	public Object getItem(int position) {
		// Always null; code that needs the Cat for a position reads top_cats directly.
		return null;
	}

	public long getItemId(int position) {
		return position;
	}




	public View getView(int position, View convertView, final ViewGroup parent) {
		Button btn;

		if (convertView == null) {
			btn = new Button(mContext);
			btn.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 150));
			btn.setPadding(8, 8, 8, 8);
		} else {
			btn = (Button) convertView;
		}

		btn.setBackgroundResource(R.drawable.rbtn_selector);
		btns.add(btn);
		final Button button=btn;
		final int pos=position;
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				selected_position=pos;
				for(int i=0;i<btns.size();i++){
					btns.get(i).setSelected(false);
					btns.get(i).setTextColor(Color.parseColor("#1c5fab"));
				}

				button.setSelected(true);
				button.setTextColor(Color.parseColor("#FFFFFF"));
			}
		});

		Cat top_cat=top_cats.get(position);
		btn.setText(top_cat.getName());
		// Replaces the plain color a click may have set with the selector list, so text color
		// follows the selected state set on the next line.
		btn.setTextColor(mContext.getResources().getColorStateList(R.drawable.rbtn_text_selector));
		// Recycled buttons keep their old state, so selection is recomputed here: only the row at
		// selected_position shows as selected.
		btn.setSelected(position==selected_position);
		btn.setId(position);

		return btn;
	}

}
