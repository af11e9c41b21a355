/*
 * Supplies a list with at most one row, a Buy action row, which appears only once a non-empty buy
 * URL has been set. getCount reports that single row, getView inflates it once and then returns
 * the cached view, and onItemClick opens the URL with any app that handles a view intent. Until
 * setBuyUrl receives a non-empty URL, the list has no rows.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.viewHolders.ActionRowViewHolder;
import com.zalralor.views.MoroToast;

public class VideosPreviewDescriptionListAdapter extends AbstractListAdapter
{
	public static final String TAG = VideosPreviewDescriptionListAdapter.class.getName();
	
	/**
	 * Built on the first getView call and returned for every later position; one view is enough
	 * because getCount never exceeds 1.
	 */
	private View			buyView;
	private String			buyUrl;
	private int 			rowCnt;
	
	public VideosPreviewDescriptionListAdapter(Context context)
	{
		super(context);	
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent)
	{
		if(buyView == null)
			buyView = getBuyButtonRowView(parent, position);
		return buyView;
	}

	@Override
	public int getCount()
	{
		// A null or empty URL hides the row entirely by reporting zero rows.
		if(Utils.isEmpty(buyUrl))
			return 0;
		rowCnt = 1;
		return rowCnt;
	}
	
	
	private View getBuyButtonRowView(ViewGroup parent, int position)
	{
		View rowView = mInflater.inflate(R.layout.action_row, parent, false);
		ActionRowViewHolder viewHolder = new ActionRowViewHolder();
		rowView.setTag(viewHolder);
		viewHolder.actionIcon = (ImageView) rowView.findViewById(R.id.action_icon);
		viewHolder.actionText = (TextView) rowView.findViewById(R.id.action_text);
		viewHolder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
		ViewBuilder.actionRow(rowView, context.getString(R.string.BUY), R.drawable.buy_icon, position);
		
		// Shrinks the inflated icon to 35 wide by 25 tall; layout params take raw pixels, so the
		// size does not scale with screen density.
		RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) viewHolder.actionIcon.getLayoutParams();
		rlParams.height = 25;
		rlParams.width = 35;
		
		return rowView;
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View rowView, int position, long arg3)
	{
		// Offline clicks only show a toast, because the URL could not load anyway.
		if (Utils.isNetworkUp() == false)
		{ 
			MoroToast.makeText(R.string.not_available_offline, 0);
			return;
		}
	
		// Only the row built by getBuyButtonRowView carries this holder as its tag.
		if(rowView.getTag() instanceof ActionRowViewHolder)
		{
			Uri uri = Uri.parse(buyUrl);

			// Starting an activity that no app can handle would throw, so the intent is resolved
			// first and an unhandled URL shows a toast instead.
			if (Utils.isIntentAvailable(context, android.content.Intent.ACTION_VIEW, uri))
			{
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
				AppContext.currentActivity().startActivity(intent);
			}
			else
			{
				MoroToast.makeText(R.string.link_dead, 0);
			}
			
		}
	}

	public void setBuyUrl(String buyUrl)
	{
		this.buyUrl = buyUrl;
	}
}
