/*
 * Shows one news type, read from the newsType extra, as a paged list inside the News tab host.
 * Page 1 comes from the parent News activity's already loaded model; later pages and refreshes are
 * requested through DataAccess with this activity as the callback. Each result goes through
 * onDataReady, which posts newsReady to fill the adapter, set up the featured header, compute the
 * page count and decide whether the More footer shows. isResuming marks a request in flight: it
 * blocks the More button and the parent's refresh, and together with initialized it decides
 * whether the large progress view appears.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.BitmapManager;
import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractAdmobListActivity;
import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.DateUtil;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.NewsModel;
import com.zalralor.viewHolders.FullAvatarRowViewHolder;
import com.zalralor.views.ThreadedImageView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 *         List activity, and the main component for the News and Buzz tabs
 */
public class NewsList extends AbstractAdmobListActivity {

	private NewsListAdapter listAdapter;
	private NewsModel newsModel;
	public static final String TAG = News.class.getName();
	private RelativeLayout progress, footerView;
	private LinearLayout headerView;
	private boolean hasFeatured;
	private String newsType;
	/**
	 * currPage counts from 1. pageCount is recomputed from the row count on every result, at 50
	 * rows per page.
	 */
	private int rowsCount = 0, pageCount = 0, currPage = 1;
	private News newsParent = null;
	/**
	 * True from the moment a request is sent until newsReady or error runs.
	 */
	private boolean isResuming = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_admob);

		// The parent is the tab activity hosting this list; the cast expects it to be News.
		this.newsParent = (News) getParent();
		this.progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		//get the news type from the Intent extras
		this.newsType = this.extras.getString(IntentExtras.get("newsType"));
		//register this activity in the News group
		News.GROUP.add(this.newsType, this);

		super.initAdmob();
		// get objects from xml and populate
		this.listAdapter = new NewsListAdapter(this);
		createList();
		// initialized is still false here, so the large progress view appears along with the
		// action bar spinner.
		progressVisibility(true);

		// With both flags false and currPage at 1, this takes the parent's model instead of making
		// a network call.
		getNews(false, false);
	}


	private void createList() {
		ListView lv = getListView();
		lv.setFooterDividersEnabled(false);
		lv.setHeaderDividersEnabled(false);
		lv.setOnScrollListener(this);
		
		this.footerView = (RelativeLayout) getLayoutInflater().inflate(R.layout.list_footer_morebutton, null);
		this.footerView.setVisibility(View.GONE);
		this.footerView.setBackgroundDrawable(ThemeManager.getListColorStates(0, 170, true));
		
		Button button = (Button) this.footerView.findViewById(R.id.footer_button);
		button = ViewBuilder.button(button, getString(R.string.more));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// get next rows
				if (NewsList.this.currPage != NewsList.this.pageCount && !NewsList.this.isResuming) {
					NewsList.this.isResuming = true;
					if(newsParent != null){
						newsParent.updateActionBarProgress(true);
					}
					// Advancing the page before getNews makes it take the currPage > 1 branch and
					// fetch that page. The error runnable steps it back if the request fails.
					NewsList.this.currPage++;					
					getNews(false, false);
				}
			}
		});
		
		this.headerView = new LinearLayout(this);
		ThreadedImageView img = new ThreadedImageView(this);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		img.initFillHorizontal(null, null, 170);
		this.headerView.addView(img);
		// Header and footer are attached up front; newsReady removes the header when the model has
		// no featured image.
		ViewBuilder.listViewWithHeaderAndFooter(lv, this.listAdapter, this.headerView, this.footerView, true, true);
	}


	@Override
	public boolean hasBackgroundImage(){
		return this.newsParent.hasBackgroundImage();
	}

	private void showMoreButton(boolean show) {
		ViewGroup.LayoutParams lp = this.footerView.getLayoutParams();

		if (show) {
			this.footerView.setVisibility(View.VISIBLE);
			if(lp != null){
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
		} else {
			// Hiding keeps the footer in the list but shrinks it to a height of 1. When lp is
			// null, only the visibility and dividers change.
			this.footerView.setVisibility(View.INVISIBLE);
			if(lp != null){
				lp.height = 1;
			}
		}
		getListView().setFooterDividersEnabled(show);
	}

	
	public void getNews(boolean isFresh, boolean sendNewRequest){
		DataAccess	dao = DataAccess.getInstance();

		// sendNewRequest takes priority over the other branches: it restarts at page 1, which
		// makes setItems clear the old rows.
		if (sendNewRequest){
			this.currPage = 1;
			String newsUrl = this.confMan.getNewsUrl(this.currPage, this.categoryId);
			this.isResuming = true;
			dao.getData(newsUrl, isFresh, AppSections.NEWS, this, 60000L);
		}
		else if(this.currPage > 1 || isFresh){
			//Here we get more news or refresh data
			String newsUrl = this.confMan.getNewsUrl(this.currPage, this.categoryId);
			// Loads a later page or refreshes the current one; currPage stays as the caller left
			// it.
			this.isResuming = true;
			dao.getData(newsUrl, isFresh, AppSections.NEWS, this, 60000L);
		}
		else{
			if(this.currPage == 1){
				// Page 1 without a refresh reuses the model that News already fetched, so the
				// first list shown costs no extra request.
				this.newsModel = this.newsParent.getNewsDataModel();
				this.isResuming = true;
				//Use what the newsParent gave us to build the list.
				onDataReady(this.newsModel);	
			}
		}
	}


	@Override
	public void onLowMemory() {
		Logger.logi(TAG, StringHelper.build("onLowMemory() callback for -> ", this.getClass().getSimpleName()));
		super.onLowMemory();
		this.listAdapter.recycleBitmaps();
	}


	@Override
	public void onDataError(Exception e) {
		// Failures are posted to handler just like successes, so the page rollback and progress
		// changes run there.
		handler.post(this.error);
	}


	@Override
	public void onDataReady(Object data) {
		this.newsModel = (NewsModel) data;
		handler.post(this.newsReady);
	}


	private Runnable newsReady = new Runnable() {
		public void run() {
			/**
			 * Creates and fills list rows
			 * Judges if "ShowMoreButton" should be visible or not
			 */
			NewsList.this.listAdapter.setItems(NewsList.this.newsModel, NewsList.this.newsType, NewsList.this.currPage);
			NewsList.this.rowsCount = NewsList.this.newsModel.getCount(NewsList.this.newsType);

			ListView lv = getListView();
			String featured = NewsList.this.newsModel.getFeaturedImageUrl();

			// A non-empty featured URL is loaded into the header image. Otherwise the header is
			// removed and hasFeatured is cleared, which onItemClick uses to offset positions.
			if (!Utils.isEmpty(featured)) {
				ThreadedImageView view = (ThreadedImageView) NewsList.this.headerView.getChildAt(0);
				view.setImageUrl(featured);
				NewsList.this.hasFeatured = true;
			}
			else{
				lv.removeHeaderView(NewsList.this.headerView);
				NewsList.this.hasFeatured = false;
			}

			lv.setHeaderDividersEnabled(NewsList.this.hasFeatured);

			// Pages hold 50 rows, rounded up: 120 rows gives 3 pages, exactly 100 rows gives 2,
			// and 0 rows gives 1.
			NewsList.this.pageCount = (NewsList.this.rowsCount - 1) / 50 + 1;
			boolean onePage = NewsList.this.pageCount == 1;
			// With 120 rows, pageCount is 3: More shows on pages 1 and 2 but not on page 3.
			boolean isLast = NewsList.this.currPage == NewsList.this.pageCount;
			boolean showMore = !onePage && !isLast;
			// More is also withheld once the adapter holds 1000 rows, whatever pages remain.
			showMore = showMore && NewsList.this.listAdapter.getCount() < 1000;
			showMoreButton(showMore);
			
			// isResuming is still true at this point, so progressVisibility also hides the large
			// progress view before the flag is cleared below.
			progressVisibility(false);

			NewsList.this.initialized = true;
			NewsList.this.isResuming = false;
			// An ad is requested after every result, including refreshes and later pages.
			NewsList.this.requestAd.run();
		}
	};


	private Runnable error = new Runnable() {
		public void run() {
			// Undoes the More button's increment so the same page can be requested again; page 1
			// is never decremented.
			if (NewsList.this.currPage > 1) {
				NewsList.this.currPage--;
			}
			// isResuming is cleared only after this call, so the large progress view is hidden as
			// well.
			progressVisibility(false);
			NewsList.this.isResuming = false;
		}
	};


	private void progressVisibility(boolean enable){
		// The action bar spinner always follows enable. The large progress view changes only
		// before the first result or while a request is in flight.
		this.newsParent.updateActionBarProgress(enable);
				
		if(!this.initialized || this.isResuming){
			if(enable){
				this.progress.setVisibility(View.VISIBLE);
			}
			else{
				this.progress.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Adapter to fill News list rows with Data.
	 */
	private class NewsListAdapter extends AbstractListAdapter {
		private BitmapManager bitmapMgr;

		public NewsListAdapter(NewsList activity) {
			super(activity.getApplicationContext());
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			FullAvatarRowViewHolder holder;
			
			try {
				// The bitmap manager is looked up lazily. If no News is registered in GROUP, the
				// cast result is null and the NullPointerException is logged; rows then show their
				// text without loading thumbnails.
				if(this.bitmapMgr == null){
					this.bitmapMgr = ((News) News.GROUP.get(News.TAG)).getBitmapManager();
				}
			} catch (NullPointerException e) {
				Logger.loge(NewsList.TAG, e.toString());
			}

			if (rowView == null) {
				holder = new FullAvatarRowViewHolder();
				rowView = makeView(parent, holder);
			}
			else{
				// A recycled row still shows its old thumbnail, so the image is hidden and the
				// spinner shown until the new load finishes.
				holder = (FullAvatarRowViewHolder) rowView.getTag();
				holder.avatar.setImageVisible(View.INVISIBLE);
				holder.avatar.setProgressVisibility(View.VISIBLE);
			}

			DataRow row = this.items.get(position);

			String rowImageUrl = row.getValue("thumbnail");
			BitmapManager.Parameters params = new BitmapManager.Parameters(rowImageUrl, holder.avatar.getImageView());
			params.roundedCorner = 7f;
			// Thumbnails are requested at 65 by 65 with corner radius 7, matching the avatar size
			// set in makeView.
			params.size = new Point(65, 65);

			if (this.bitmapMgr != null) {
				final FullAvatarRowViewHolder rowHolder = holder;
				params.imageFinished = new Runnable() {
					public void run() {
						// On completion, a weak reference to the bitmap is added to the adapter's
						// bitmaps list and the row spinner is hidden.
						NewsListAdapter.this.bitmaps.add(new WeakReference<>(rowHolder.avatar.getBitmap()));
						rowHolder.avatar.setProgressVisibility(View.INVISIBLE);
					}
				};
				this.bitmapMgr.loadBitmap(params);
			}

			String strValue;
			strValue = row.getValue("title");
			ViewBuilder.RtlText(ViewBuilder.titleText(holder.title, strValue));
			strValue = row.getValue("description");
			ViewBuilder.RtlText(ViewBuilder.bodyText(holder.body, strValue));
			holder.body.setMaxLines(4);
			strValue = DateUtil.getTimeElapsed(row.getValue("pub_date"));
			holder.timeago = ViewBuilder.RtlText(ViewBuilder.timeAgoText(holder.timeago, strValue));

			String count = row.getValue("total_comments");
			// The comment bubble opens the same preview as a row click for this position.
			ViewBuilder.commentBubble(holder.commentControl, count, this.new PreviewRunnable(position));

			ViewBuilder.listViewRow(rowView, position, NewsList.this.hasBackgroundImage(), null);
			return rowView;
		}

		private View makeView(ViewGroup parent, FullAvatarRowViewHolder holder) {
			View rowView;			
			rowView = this.mInflater.inflate(R.layout.full_avatar_row, parent, false);
			holder.body = (TextView) rowView.findViewById(R.id.body);
			holder.title = (TextView) rowView.findViewById(R.id.title);
			holder.timeago = (TextView) rowView.findViewById(R.id.timeago);
			holder.avatar = (ThreadedImageView) rowView.findViewById(R.id.avatar);
			holder.avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.avatar.init(null, null, 65, 65);
			holder.commentControl = (RelativeLayout) rowView.findViewById(R.id.comment_bubble_control);
			rowView.setTag(holder);
			return rowView;
		}


		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// With a featured header, list position 0 is the header, so row positions shift by
			// one: position 3 opens item 2. A click at position 0 opens item 0 in both cases.
			if (NewsList.this.hasFeatured()  && (position > 0)) {
				new PreviewRunnable(position -1).run();
			} else {
				new PreviewRunnable(position).run();
			}
		}


		public void setItems(NewsModel data, String newsType, int page) {
			List<DataRow> lItems = data.getNewsType(newsType);
			// Page 1 replaces the list, and any other page appends, so page 2 rows follow page 1
			// rows.
			if (page == 1) {
				this.items.clear();
			}
			for (DataRow item : lItems) {
				this.items.add(item);
			}

			notifyDataSetChanged();
		}


		public class PreviewRunnable implements Runnable {

			private int position;

			public PreviewRunnable(int position) {
				this.position = position;
			}

			public void run() {
				// position indexes items directly; onItemClick has already corrected it for the
				// header.
				DataRow row = NewsListAdapter.this.items.get(this.position);
				String guid = row.getValue("guid");

				// view article (guid) in NewsPreview
				if (!Utils.isEmpty(guid)) {

					Intent intent;

					// Rows without a guid open nothing. The row's own type, not this list's
					// newsType, is passed on, along with its id, its guid and the list title.
					intent = new Intent(NewsListAdapter.this.context, NewsPreview.class);
					intent.putExtra(IntentExtras.get("id"), row.getValue("id"));

					intent.putExtra(IntentExtras.get("guid"), guid);
					intent.putExtra(IntentExtras.get("title"), NewsList.this.title);
					intent.putExtra(IntentExtras.get("newsType"), row.getValue("type"));
					NewsList.this.startActivity(intent);
				}
			}
		}
	}

	public boolean hasFeatured() {
		return this.hasFeatured;
	}
	
	/**
	 * Checked by the parent's refresh listener, so a refresh is skipped while a request is
	 * running.
	 */
	public boolean isResuming(){
		return this.isResuming;
	}
}
