/*
 * Gives each list item a stable id equal to its index at the time the content was last loaded, so
 * ids stay fixed while the adapter's items are reordered. The constructor and resetContent fill
 * mIdMap, getItemId reads it, and hasStableIds tells the list view it can rely on those ids.
 */
package com.example.android.listviewdragginganimation;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class StableArrayAdapter<T> extends ArrayAdapter<T> {

	final int INVALID_ID = -1;
	/**
	 * Keyed by item equality, so duplicate items share one entry, and the later index overwrites
	 * the earlier one: for [a, b, a], a maps to 2.
	 */
	HashMap<T, Integer> mIdMap = new HashMap<T, Integer>();

	private ArrayList<T> mList = null;

	public StableArrayAdapter(Context context, int resource, int textViewResourceId, ArrayList<T> objects) {
		super(context, resource, textViewResourceId, objects);
		mList = objects;
		for (int i = 0; i < objects.size(); ++i) {
			mIdMap.put(objects.get(i), i);
		}
	}
	
	public ArrayList<T> getArrayList(){
		return mList;
	}

	@Override
	public long getItemId(int position) {
		// Positions outside 0..getCount()-1 return INVALID_ID (-1) instead of reaching getItem.
		if (position < 0 || position >= getCount()) {
			return INVALID_ID;
		}
		T item = getItem(position);
		return mIdMap.get(item);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * The adapter is cleared and the map rebuilt before addAll, so the new items get ids 0..n-1
	 * from their order in objects and no id from the old content survives.
	 */
	public void resetContent(ArrayList<T> objects) {
		clear();
		mIdMap.clear();
		for (int i = 0; i < objects.size(); ++i) {
			mIdMap.put(objects.get(i), i);
		}
		addAll(objects);
	}
}
