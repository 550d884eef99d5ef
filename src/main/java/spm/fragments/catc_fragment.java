/*
 * Builds the drawer menu as an expandable list. A "Subjects" group, whose children are the
 * categories from set_cats, comes first when there are any, followed by nine fixed groups whose
 * title, icon and URL come from three parallel arrays at the same index. menu_start counts the
 * groups before the fixed ones, and the group click handler offsets by it to pick special actions.
 * Talk to a Mentor opens or offers an external app, My Downloads opens MainActivity's downloads
 * screen, Refer a friend opens a share chooser, and the rest load their URL through MainActivity.
 * Tapping a subject stores its id as catc_id, marks it selected and loads SUBJECT_URL.
 */
package spm.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import gallatia.in.R;

import java.util.ArrayList;
import java.util.List;

import spm.activities.MainActivity;
import spm.adapters.ListAdapter;
import spm.lib.SharedPref;
import spm.models.Cat;
import spm.models.MenuParent;
import spm.models.MenuSubject;

public class catc_fragment extends Fragment {
	List<MenuParent> itemList;
	List<Cat> cats;
	private String SUBJECT_URL="http://m.gallatia.in/app_home";

	

	public catc_fragment() {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

	}


	public void set_cats(List<Cat> cats) {
		this.cats = cats;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.subject_list_fragment, container, false);

		itemList=new ArrayList<MenuParent>();
		 MenuParent mp=new MenuParent();
		 mp.setName("Subjects");
		 mp.setThumb_id(R.drawable.ic_content_paste_black_24dp);
         // With cats null or empty no subject group is added, so menu_start becomes 0.
         if(cats!=null){
		 for (Cat c:cats){
			 MenuSubject ms=new MenuSubject();
			 ms.setCat(c);
			 ms.setSubject_name(c.getName());
			 mp.getChildItemList().add(ms);
		 }
			 if(cats.size()>0){
				 itemList.add(mp);
			 }
         }

		// Example: with three categories itemList holds one group, so menu_start is 1 and "Talk to
		// a Mentor" is group 2, menu_start+1.
		final int menu_start=itemList.size();


		// menus, menus_ic and urls are matched by index, so a change must touch all three and the
		// offsets in the group click handler.
		String menus[]={"Exam Updates","Talk to a Mentor", "My Courses", "My Downloads", "My Favorites", "QA Forum","Refer a friend", "Call me back","FAQ"};
		int menus_ic[]={R.drawable.ic_notifications_active_black_24dp,R.drawable.ic_perm_phone_msg_black_24dp,
				R.drawable.ic_subscriptions_black_24dp,R.drawable.ic_cloud_download_black_24dp,R.drawable.ic_favorite_black_24dp,R.drawable.ic_help_black_24dp,R.drawable.ic_share_black_24dp,
				R.drawable.ic_phone_black_24dp,R.drawable.ic_lightbulb_outline_black_24dp};
		// The QA Forum entry takes its URL from SharedPref.community_url, with the literal as the
		// fallback argument.
		String urls[]={"http://m.gallatia.in/annoucements","http://m.gallatia.in/talk_to_mentor", "http://m.gallatia.in/my_courses",
				"http://m.gallatia.in/downloads", "http://m.gallatia.in/users/wishlist", SharedPref.community_url(getActivity(), "http://community.gallatia.in"),
				"http://m.gallatia.in", "http://m.gallatia.in/callback","http://m.gallatia.in/apps/faq"};
        int index=0;

		for (String s:menus){
			MenuParent mp1=new MenuParent();
			mp1.setName(s);
			mp1.setUrl(urls[index]);
			mp1.setThumb_id(menus_ic[index]);
			itemList.add(mp1);
			index++;
		}





		ExpandableListAdapter expListAdapter = new ListAdapter(getActivity(), itemList);

		ExpandableListView menu_list_view = (ExpandableListView)rootView.findViewById(R.id.list_menu);
		menu_list_view.setAdapter(expListAdapter);
		// Opens the Subjects group at start when it exists.
		if(menu_start>0) menu_list_view.expandGroup(0);

				// Listview Group click listener
				menu_list_view.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

					@Override
					public boolean onGroupClick(ExpandableListView parent, View v, int position, long id) {
						// Clicks on the Subjects header are consumed, so the list never collapses
						// or expands it.
						if (position < menu_start) {

							return true;
						}
					else if(position==menu_start+1){

							show_doubt_clarification();
							return true;

						}

					else if(position==menu_start+3){
						MainActivity mp=(MainActivity) getActivity();
						mp.my_downloads();
						mp.closeDrawer();
						return true;
					}
					else if(position==menu_start+6){
						final String shareBody="Hi, Check best app for CA, CS, CMA aspirants. https://play.google.com/store/apps/details?id=gallatia.in";
						Intent sharingIntent = new Intent(Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");
						sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Best app for CA, CS, CMA exam aspirants");
						sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
						startActivity(Intent.createChooser(sharingIntent, "Share via"));
					}
						else{
							// Groups not handled above load their URL; URLs containing
							// "community.gallatia" pass false to load_url, and all others pass
							// true.
							MenuParent mp=itemList.get(position);
							MainActivity main=(MainActivity)getActivity();
							if(mp.getUrl().contains("community.gallatia")){
								main.load_url(mp.getUrl(),false);
							}
							else{
								main.load_url(mp.getUrl(), true);
							}
							main.closeDrawer();

						}
						// False lets ExpandableListView go on with its default group handling.
						return false;
					}
				});

		// Listview on child click listener
        menu_list_view.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

				// Clears the flag on every category so only the tapped one is marked.
				// childPosition indexes cats because the Subjects group is the only group this
				// code fills with children.
				for(Cat c:cats){
					c.set_selected(false);

				}

				Cat c=cats.get(childPosition);
				SharedPref.store_int(getActivity(), "catc_id", c.getId());
				c.set_selected(true);

				MainActivity main=(MainActivity)getActivity();
					main.load_url(SUBJECT_URL, true);


				main.closeDrawer();
				// Redraws the rows so the changed selection flags show.
				parent.invalidateViews();

				return false;
			}
		});


		return rootView;
	}

	/**
	 * Returns true only when getPackageInfo finds the package; otherwise NameNotFoundException
	 * makes it false.
	 */
	private boolean appInstalledOrNot(String uri) {



		PackageManager packageManager = getActivity().getPackageManager();

		boolean app_installed = false;
		try {



			packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);

			app_installed = true;

		}

		catch (PackageManager.NameNotFoundException e) {

			app_installed = false;

		}



		return app_installed;

	}



	/**
	 * Launches the installed app, or else opens its store page through a market: URI.
	 */
	public void show_doubt_clarification() {

		boolean installed = appInstalledOrNot("clear.my.doubts");

		if (installed) {

			Intent LaunchIntent = getActivity().getPackageManager()
					.getLaunchIntentForPackage("clear.my.doubts");

			startActivity(LaunchIntent);

		}


		else{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=clear.my.doubts")));
		}

	}

}
