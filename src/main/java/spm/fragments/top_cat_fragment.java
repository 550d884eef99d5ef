/*
 * Shows the top-level categories in listView1 through ArrayAdapterItem. A tap stores the chosen id
 * as top_cat_id and resets cat_id, catb_id and catc_id to -1, so every lower level has to be
 * picked again. It then has MainActivity rebuild the menu and close the drawer. Categories come
 * only from the constructor, and nothing is saved across recreation.
 */
package spm.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import gallatia.in.R;

import java.util.ArrayList;
import java.util.List;

import spm.activities.MainActivity;
import spm.adapters.ArrayAdapterItem;
import spm.lib.SharedPref;
import spm.models.Cat;

public class top_cat_fragment extends Fragment {
	List<Cat> top_cats;


	// The system makes the fragment anew by this one (after a rotation), with no top categories.
	public top_cat_fragment() {
		this(new ArrayList<Cat>());
	}

	/**
	 * The list is kept by reference, so changes the caller makes later show when the view is next
	 * built.
	 */
	public top_cat_fragment(List<Cat> top_cats) {
		this.top_cats = top_cats;

	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.top_cat_fragment, container, false);

	      
	    ListView lv=(ListView)rootView.findViewById(R.id.listView1);
	          
	    ArrayAdapterItem adapter=new ArrayAdapterItem(getActivity(), R.layout.menu_parent_item, top_cats);
	    lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// position maps straight to top_cats because the adapter lists it in the same
				// order.
				Cat c=top_cats.get(position);
				SharedPref.store_int(getActivity(), "top_cat_id", c.getId());
				SharedPref.store_int(getActivity(), "cat_id", -1);
				SharedPref.store_int(getActivity(),"catb_id",-1);
				SharedPref.store_int(getActivity(),"catc_id",-1);

				MainActivity m=(MainActivity)getActivity();
				m.reload_menu();
				m.closeDrawer();


			}
		});


		return rootView;
	}

}
