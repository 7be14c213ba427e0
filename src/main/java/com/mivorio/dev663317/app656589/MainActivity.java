/*
 * Fills the list from one string array and, on a click, starts the activity whose class name sits
 * at the same position in a second array.
 */
package com.mivorio.dev663317.app656589;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's start: lists the album screens by title and opens the one picked. */
public class MainActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.main_screen_titles)));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// The two arrays must stay in step: if the class array is shorter, clicking a later
		// position throws here.
		String className = getResources().getStringArray(R.array.main_screen_classes)[position];
		startActivity(new Intent().setClassName(this, className));
	}
}
