package com.zalralor.framework;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;

import com.zalralor.models.DataRow;
import com.zalralor.views.HeaderTextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Expandable adapter over named groups of DataRows: groups gives the order, items the rows of each
 * group. Subclasses only build the child rows; the group rows are section headers, shown only when
 * there are at least minInGroup groups.
 */
public abstract class AbstractExpandableListAdapter extends BaseExpandableListAdapter {

	public static final String TAG_ABSTRACT_EXPANDABLE_LIST_ADAPTER = AbstractExpandableListAdapter.class.getName();

	/** Height of a visible group header, the same raw pixels HeaderTextView uses. */
	private static final int HEADER_HEIGHT = 50;

	protected Context context;
	protected LayoutInflater mInflater;
	protected List<String> groups = new ArrayList<String>();
	protected Hashtable<String, List<DataRow>> items = new Hashtable<String, List<DataRow>>();
	protected boolean listHasBackground;
	/**
	 * With the default 1, headers always show. Set 2 to hide the header of a lone group.
	 */
	protected int minInGroup = 1;

	public AbstractExpandableListAdapter(Context context) {
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setListHasBackground(boolean listHasBackground) {
		this.listHasBackground = listHasBackground;
	}

	/**
	 * Keeps references to the given group names and rows; every name in groups must have an entry
	 * in items.
	 */
	public void setItems(List<String> groups, Hashtable<String, List<DataRow>> items) {
		// Not copied: later changes to the passed list or table reach the adapter without a
		// notify.
		this.groups = groups;
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		// A null groups list counts as zero groups.
		return groups == null ? 0 : groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group name with no entry in items counts as having no children.
		List<DataRow> children = items.get(groups.get(groupPosition));
		return children == null ? 0 : children.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return items.get(groups.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups; only the pair of positions identifies a row.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions and shift when groups change, so they are not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * A themed header with the group name; with fewer than minInGroup groups it is collapsed to no
	 * height, so a lone group shows its rows without a header.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		HeaderTextView header;
		// Reuses a recycled header; any other view gets replaced by a new one.
		if (convertView instanceof HeaderTextView) {
			header = (HeaderTextView) convertView;
		} else {
			header = new HeaderTextView(context, "");
		}
		header.setText(groups.get(groupPosition));

		// With minInGroup 2: one group gives height 0, three groups give 50.
		int height = getGroupCount() >= minInGroup ? HEADER_HEIGHT : 0;
		// Set on every bind, because a recycled header may still carry the other height.
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, height));
		return header;
	}
}
