/*
 * Base list adapter that keeps its rows in one list it owns and tracks bitmaps through weak
 * references so they can be recycled together. setItems and clearItems change that list and then
 * call notifyDataSetChanged, which makes the attached list view ask getCount and getItem again.
 * Item clicks arrive here as a no-op for subclasses to override.
 */
package com.zalralor.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.models.DataRow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	public static final String TAG_ABSTRACT_LIST_ADAPTER = AbstractListAdapter.class.getName();
	
	protected Handler handler = new Handler();
	protected ConfigurationManager confMan;
	protected Context context;
	protected LayoutInflater mInflater;
	protected int viewCnt = 1;
	/**
	 * The setters never replace this list; setItems copies into it, so later changes to the
	 * caller's list do not reach the adapter.
	 */
	protected List<DataRow> items = new ArrayList<DataRow>();
	protected SparseArray<View> views = new SparseArray<View>();
	protected boolean listHasBackground;
	/**
	 * Weak references let a bitmap be collected while it is still listed; recycleBitmaps skips
	 * entries whose referent is already gone.
	 */
	protected Set<WeakReference<Bitmap>> bitmaps = new HashSet<WeakReference<Bitmap>>();
	
	public AbstractListAdapter(Context context) {
		confMan = ConfigurationManager.getConfig(context);
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {}

	public void setListHasBackground(boolean listHasBackground) {
		this.listHasBackground = listHasBackground;
	}
	
	public void clearItems() {
		items.clear();
		notifyDataSetChanged();
	}

	public void setItems(List<DataRow> items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Returns 0 if a subclass has set items to null.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so a row's id changes when rows before it are added or removed.
		return position;
	}
	
	public void recycleBitmaps() { 
		int cnt = bitmaps.size();
		Logger.logd( TAG_ABSTRACT_LIST_ADAPTER, StringHelper.build( "RECYCLING BITMAPS -> ", String.valueOf( cnt ), " from ", getClass().getSimpleName() ) );
		
		int i = 0;
		// Cleared references are still counted in the log, so the count can be larger than the
		// number of bitmaps actually recycled.
		for ( WeakReference<Bitmap> bitmap : bitmaps ) {
			if ( bitmap.get() != null ) {
				bitmap.get().recycle();
			}
			Logger.logv( TAG_ABSTRACT_LIST_ADAPTER, "hard recycle bitmap " + (i + 1) );
			i++;
		}
		bitmaps.clear();
		
		System.gc();
	}
}
