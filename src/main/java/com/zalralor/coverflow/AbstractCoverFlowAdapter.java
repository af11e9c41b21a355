/*
 * Base adapter that builds each position's view once and caches it by index in a sparse array.
 * getView returns the cached view for an index until the cache is cleared, and calls makeView only
 * when the index has no entry. Subclasses supply makeView, a cache threshold and recycle. Once the
 * cache exceeds that threshold, getView calls recycle(false) before looking up the index.
 */
package com.zalralor.coverflow;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCoverFlowAdapter extends BaseAdapter {
	public final static String TAG_ABSTRACT_CF_ADAPTER = AbstractCoverFlowAdapter.class.getName();
	
	protected boolean withReflection = true;
	protected List<DataRow> items = new ArrayList<DataRow>();
	
	protected Context context;
	protected SparseArray<View> views = new SparseArray<View>();

	public AbstractCoverFlowAdapter(Context context) {
		this.context = context;
	}
	
	public void setReflection(boolean withReflection) {
		this.withReflection = withReflection;
	}
	
	public void setItems(List<DataRow> p_items) {
		items.clear();
		items.addAll(p_items);
		// Cached views were built from the old rows, so they are dropped and each index is rebuilt
		// from the new list.
		views.clear();
		notifyDataSetChanged();
	}
	
	public void clearItems() {
		items.clear();
		views.clear();
		notifyDataSetChanged();
	}
	
	abstract protected View makeView(int index, View recycled);
	abstract protected int getRecycleCount();
	abstract public void recycle(boolean hardRecycle);
	
	@Override
	public View getView(int index, View recycled, ViewGroup parent) {
		// With a threshold of 10, recycling first triggers on the call after an 11th view is
		// cached, because the check is strictly greater-than.
		if (views.size() > getRecycleCount()) {
			recycle(false);
		}
		
		View v = views.get(index);
		if (v == null) {
			views.put(index, makeView(index, recycled));
			v = views.get(index);
		}
		
		return v;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}
	
	@Override
	public Object getItem(int index) {
		return items == null ? null : items.get(index);
	}
	
	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return i;
	}
}
