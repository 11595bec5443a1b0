/*
 * Builds a ListView of the titles in TITLES and, on a tap, opens through Navigator the activity
 * named by the SCREENS entry at the same position.
 */
package com.velsafen.adkar.sabah_wa_massa;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher screen: lists the app's screens by title and opens the one tapped.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
	/**
	 * SCREENS and TITLES are parallel: the tapped row's position indexes both, so they must keep
	 * the same length and order.
	 */
	private static final String[] SCREENS = {"Audio509485", "Audio509500", "Gallery224202", "Gallery224204"};
	private static final int[] TITLES = {R.string.Audio509485_activity_title, R.string.Audio509500_activity_title,
			R.string.Gallery224202_activity_title, R.string.Gallery224204_activity_title};

	@Override
	protected void setContentView() {
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The class name is the package plus the screen name, e.g.
		// "com.velsafen.adkar.sabah_wa_massa.Audio509485".
		Navigator.open(this, new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
	}
}
