package com.zalralor.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * List adapter whose rows are tables of string values, filled by the subclass. The
 * inherited DataRow list is hidden by this one, so the count and the items come from this list.
 */
public abstract class AbstractListAdapterHashtable extends AbstractListAdapter {

	protected List<Hashtable<String, String>> items = new ArrayList<Hashtable<String, String>>();

	public AbstractListAdapterHashtable(Context context) {
		super(context);
	}

	@Override
	public int getCount() {
		// A subclass may set items to null; the adapter then reports no rows instead of failing.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// A position outside the list throws IndexOutOfBoundsException; only a null list yields
		// null.
		return items == null ? null : items.get(position);
	}
}
