/*
 * Lists the categories passed to setCats in listView1, with menu_parent_item rows built by
 * ArrayAdapterItem. Tapping one stores its id as cat_id and resets catb_id and catc_id to -1, so
 * deeper choices start over. It then has MainActivity rebuild the menu and close the drawer.
 * setCats must be called before the view is created, because cats is not saved.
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

import java.util.List;

import spm.activities.MainActivity;
import spm.adapters.ArrayAdapterItem;
import spm.lib.SharedPref;
import spm.models.Cat;

public class cat_fragment extends Fragment {
	List<Cat> cats;

	public cat_fragment() {

	}

	/**
	 * Stores nothing and does not call super, so cats is lost if the system recreates the
	 * fragment.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

	}


	public void setCats(List<Cat> cats) {
		this.cats = cats;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.cat_fragment, container, false);
	      
	    ListView lv=(ListView)rootView.findViewById(R.id.listView1);
	          
	    ArrayAdapterItem adapter=new ArrayAdapterItem(getActivity(), R.layout.menu_parent_item,cats);
	    lv.setAdapter(adapter);


		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// position indexes cats directly because the adapter shows the same list in the
				// same order.
				Cat c=cats.get(position);
				SharedPref.store_int(getActivity(), "cat_id", c.getId());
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
