/*
 * Shows one comment with its replies, loaded a page at a time, and lets the user reply, flag
 * comments and open deeper reply threads. onCreate reads the content id, parent comment id and
 * comment type from the extras and calls getReplies. The data layer answers through onDataReady or
 * onDataError. Each posts a Runnable through handler, which fills the header with the parent
 * comment, fills the list, and sets the reply and More buttons. The paging state in currPage,
 * pageCount and replies is shared by the footer button, the refresh after a posted reply and the
 * context-menu flag action.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentListActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.DateUtil;
import com.zalralor.helpers.MenuHelper;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.CommentsModel;
import com.zalralor.models.DataRow;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.userActions.OnCommentClickListener;
import com.zalralor.userActions.OnFlagCommentClickListener;
import com.zalralor.userActions.OnShareClickListener;
import com.zalralor.userActions.OnUserActionCommentPost;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.MoroToast;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;
import java.util.List;

public class CommentsReplies extends AbstractFragmentListActivity implements AdapterView.OnItemClickListener, OnUserActionCommentPost {
	
	public static final String TAG = CommentsReplies.class.getName();

	private Button replyBtn;
	private ThreadedImageView avatarImageView, thumbImageView;
	private CommentsModel commentsModel;
	private RelativeLayout progress;
	private RelativeLayout footerView;
	private CommentsListAdapter listAdapter;
	private OnShareClickListener shareClickListener;
	private OnFlagCommentClickListener flagClickListener;
	private OnCommentClickListener commentClickListener;
	private MediaPlayerLayout mediaPlayer;
	private PreferenceManager prefMan;

	/**
	 * Defaults to "fanwall" when the extras carry no type, and is lower-cased only when building
	 * the service URL.
	 */
	private String commentType;
	private String parentCommentId;
	private String contentId;

	/**
	 * Total reply count reported by the last CommentsModel, used only to derive pageCount.
	 */
	private int rowsCount = 0;
	private int pageCount = 0;
	/**
	 * One-based page of the next or current request. A refresh resets it to 1, and the More button
	 * advances it.
	 */
	private int currPage = 1;

	/**
	 * Replies from every page loaded so far, in load order. List positions index straight into it,
	 * so the flag and open-thread actions rely on it matching the adapter.
	 */
	private List<DataRow> replies = new ArrayList<DataRow>();
	private DataRow parentComment = new DataRow();

	/**
	 * Posted through handler from onDataReady so that all view updates run on the handler's
	 * thread, not in the data callback.
	 */
	private Runnable repliesReady = new Runnable() {
		@Override
		public void run() {
			String uri = parentComment.getValue("profile_image");
			avatarImageView.setImageUrl(uri);
			String userId = parentComment.getValue("device_id");
			String nickName = parentComment.getValue("nickname");
			avatarImageView.setOnClickListener(new OnAvatarClickListener(userId, nickName));

			String thumb = parentComment.getValue("thumbnail");
			if(!Utils.isEmpty(thumb))
			{
				thumbImageView.setImageUrl(thumb);
				thumbImageView.setVisibility(View.VISIBLE);
				thumbImageView.setOnClickListener(new OnThumbnailClickListener());
			}
			else
			{
				thumbImageView.setVisibility(View.GONE);
			}

			TextView tv;
			tv = (TextView) findViewById(R.id.comment);
			ViewBuilder.RtlText(ViewBuilder.bodyText(tv, parentComment.getValue("body")));

			tv = (TextView) findViewById(R.id.nickname);
			ViewBuilder.RtlText(ViewBuilder.titleText(tv, parentComment.getValue("nickname")));

			tv = (TextView) findViewById(R.id.timeago);
			ViewBuilder.RtlText(ViewBuilder.timeAgoText(tv, DateUtil.getTimeElapsed(parentComment.getValue("created"))));
			
			// The adapter gets the whole accumulated list each time, not only the new page.
			listAdapter.setItems(replies, commentType);
			progress.setVisibility(View.GONE);
			checkForReplies();

			// More is offered only while pages remain and under 1000 rows are shown. With
			// pageCount 3, currPage 1 and 30 rows it is shown. After two More taps currPage is 3
			// and it is hidden.
			boolean isMore = pageCount > 1 && (currPage != pageCount) &&  listAdapter.getCount() < 1000;
			showMoreButton(isMore);
			
			// initialized is an inherited flag, set only after the first successful load.
			initialized = true;
		}
	};

	/**
	 * Failure path: stops the spinner, shows the reply button if nothing has loaded, and hides
	 * More so a failed page cannot be retried from the footer.
	 */
	private Runnable error = new Runnable() {
		@Override
		public void run() {
			progress.setVisibility(View.GONE);
			checkForReplies();
			showMoreButton(false);
		}
	};

	/**
	 * Opens the parent comment's "fullsize" image in ImagePreview, with its body as title and an
	 * empty id.
	 */
	protected class OnThumbnailClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			DataRow commentRow = commentsModel.getParentComment();

			Intent intent = new Intent(context, ImagePreview.class);
			intent.putExtra(IntentExtras.get("thumbnail"), commentRow.getValue("fullsize"));
			intent.putExtra(IntentExtras.get("id"), "");
			intent.putExtra(IntentExtras.get("title"), commentRow.getValue("body"));
			intent.putExtra(IntentExtras.get("initiator"), AppSections.COMMENTS_REPLIES);	
			startActivity(intent);
		}
	}
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getCommentsBackgroundUrl();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(mediaPlayer != null) mediaPlayer.reattach();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter is assumed non-null here because onCreate always builds it before anything
		// can destroy the activity.
		if(mediaPlayer != null) mediaPlayer.cleanup();
		listAdapter.destroyCommentsBitmapMgr();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.comment_replies);
		
		contentId = extras.getString(IntentExtras.get("itemId"));
		parentCommentId = extras.getString(IntentExtras.get("commentId"));
		commentType = extras.getString(IntentExtras.get("comment_type"));
		shareClickListener = new OnShareClickListener(contentId, null);

		// Later URL building calls toLowerCase on this, so it must not stay null.
		if(Utils.isEmpty(commentType)) commentType = "fanwall";

		//setup the action bar
		configActionBar(getString(R.string.replies));
		ViewBuilder.windowBackground(findViewById(R.id.window_container));
		super.initBackground();

		ViewBuilder.windowBackground(findViewById(R.id.header));
		LinearLayout divider = (LinearLayout) findViewById(R.id.header_divider);
		divider.setBackgroundDrawable(listDivider);

		avatarImageView = (ThreadedImageView) findViewById(R.id.avatar);
		avatarImageView.init(null, null, 50, 50);
		avatarImageView.setRoundedCorner(12f);
		avatarImageView.setChildImage(R.drawable.icon_overlay);

		thumbImageView = (ThreadedImageView) findViewById(R.id.thumbnail);
		thumbImageView.init(3, -1, 80, 80);

		replyBtn = (Button) findViewById(R.id.reply_btn);
		// The reply button runs postComment, the same path as the Comment option in the action
		// bar.
		replyBtn = ViewBuilder.button(replyBtn, getString(R.string.post_reply), postComment);

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);

		footerView = (RelativeLayout) getLayoutInflater().inflate(R.layout.list_footer_morebutton, null);
		footerView.setBackgroundDrawable(ThemeManager.getListColorStates(0, 170, true));
		
		Button footerButton = (Button) footerView.findViewById(R.id.footer_button);
		// A tap is ignored on the last page. Otherwise it asks for the next page without refresh,
		// and onDataReady appends it to replies.
		footerButton = ViewBuilder.button(footerButton, getString(R.string.more));
		footerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(currPage != pageCount)
				{
					currPage++;
					getReplies(false);
				}
			}
		});
	
		listAdapter = new CommentsListAdapter(context);
		listAdapter.setListHasBackground(hasBackgroundImage());

		ListView lv = ViewBuilder.listViewWithFooter(getListView(), listAdapter, footerView, false, this);
		registerForContextMenu(lv);
		lv.setFooterDividersEnabled(false);
		
		// Hidden until the first response decides through showMoreButton whether more pages exist.
		footerView.setVisibility(View.GONE);
		getReplies(true);
	}
	
	/**
	 * gets a list of replies from the API
	 */
	private void getReplies(boolean isRefresh)
	{
		progress.setVisibility(View.VISIBLE);
		if(isRefresh) currPage = 1;
		serviceUrl = confMan.getCommentsUrl(commentType.toLowerCase(), contentId, parentCommentId, currPage);
		DataAccess.getInstance().getData(serviceUrl, isRefresh, AppSections.COMMENTS_REPLIES, this);
	}
	
	/**
	 * called if an error occurs while retrieving data
	 */
	@Override
	public void onDataError(Exception e) {
		handler.post(error);
	}

	/**
	 * called if the API connection is successful
	 */
	@Override
	public void onDataReady(Object obj) {
		// The result is assumed to be a CommentsModel, since this activity requests only
		// AppSections.COMMENTS_REPLIES.
		commentsModel = (CommentsModel) obj;
		rowsCount = commentsModel.getTotal();
		// Rounded up, so a remainder makes a page of its own: 65 rows give 3 pages, and 0 rows
		// give 0.
		pageCount = (rowsCount + 29) / 30;
		if(pageCount == 0)
		{
			if(rowsCount != 0) pageCount = 1;
		}

		// Page 1 replaces the list and later pages append. A refresh after posting therefore drops
		// earlier pages rather than duplicating them.
		if(currPage == 1) replies.clear();
		replies.addAll(commentsModel.getData());
		// The parent comment is taken from every response, so the header reflects the latest
		// page's copy.
		parentComment = commentsModel.getParentComment();

		handler.post(repliesReady);
	}
	
	/**
	 * Runs from the reply button. commentClickListener is created only in onCreateOptionsMenu or
	 * onActivityResult, so this relies on one of them having run first.
	 */
	private Runnable postComment = new Runnable() {
		@Override
		public void run() {
			if(Utils.isNetworkUp()) commentClickListener.execute();
			else MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT, 215132);
		}
	};

	/***
	 * shows or hides the more button
	 * @param show
	 */
	private void showMoreButton(boolean show)
	{
		ViewGroup.LayoutParams params = footerView.getLayoutParams();

		if(show)
		{
			footerView.setVisibility(View.VISIBLE);
			if(params != null) params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		}
		else
		{
			footerView.setVisibility(View.INVISIBLE);
			if(params != null) params.height = 1;
		}
		getListView().setFooterDividersEnabled(show);
	}
	
	/***
	 * when a reply has been posted, this is called
	 */
	private Runnable replyPosted = new Runnable() {
		@Override
		public void run() {
			getReplies(true); //get only the comment replies
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		showComments(position);
	}

	@Override
	public void onCommentPostedSuccessfully(String newPost) {
		shareClickListener.execute("comment", newPost);
		handler.postDelayed(replyPosted, 1000);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Every long-pressed row gets the same single flag entry. onContextItemSelected decides
		// which reply it applies to.
		menu.add(0, MenuHelper.MENU_FLAG, MenuHelper.MENU_FLAG, getString(R.string.flag_button_text));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Repeats the extras parsing from onCreate, so the menu listeners see the same ids and
		// default type.
		prefMan = new PreferenceManager();
		contentId = extras.getString(IntentExtras.get("itemId"));
		parentCommentId = extras.getString(IntentExtras.get("commentId"));
		commentType = extras.getString(IntentExtras.get("comment_type"));
		if(Utils.isEmpty(commentType)) commentType = "fanwall";
		
		// The action-bar flag option is bound to the parent comment, whereas the context menu
		// flags individual replies.
		flagClickListener = new OnFlagCommentClickListener(parentCommentId);
		MoroMenuItem item = new MoroMenuItem(getString(R.string.info), R.drawable.ab_flag_icon, flagClickListener);
		menuHelper.addMenuOption(menu, item);

		commentClickListener = new OnCommentClickListener(contentId, parentCommentId, commentType, this);
		item = new MoroMenuItem(getString(R.string.comment), R.drawable.ab_comment_icon, commentClickListener);	
		menuHelper.addMenuOption(menu, item);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppContext.setCurrentActivity(this);
		// Both are normally built in onCreateOptionsMenu. They are rebuilt here in case a result
		// arrives before the menu exists, since every case below uses commentClickListener.
		if(prefMan == null) prefMan = new PreferenceManager();
		if(commentClickListener == null) commentClickListener = new OnCommentClickListener(contentId, parentCommentId, commentType, this);
		Uri selectedImageUri;

		switch(requestCode) {
		case 118:
			// only resultCode = -1 if user selected a file
			if(resultCode == RESULT_OK && data != null && data.getData() != null)
			{
				selectedImageUri = data.getData();
				String realPath = StringHelper.getRealPathFromURI(selectedImageUri, this);
				commentClickListener.setUploadPictureUri(realPath); // set the path to the file
			}
			// always do this regardless of resultCode
			commentClickListener.execute();	
			break;
		case 117:
			// In this branch the image URI comes from the listener itself, not from the returned
			// Intent.
			selectedImageUri = commentClickListener.getCapturedImageURI();
			if(resultCode == RESULT_OK && selectedImageUri != null)
			{
				// set the photo to the uri path
				String realPath = StringHelper.getRealPathFromURI(selectedImageUri, this);
				commentClickListener.setUploadPictureUri(realPath);
			}
			commentClickListener.execute();
			break;
		case 207:
			// The comment action resumes only if the user is now logged in. Otherwise nothing
			// happens.
			if(prefMan.isLoggedIn()) commentClickListener.execute();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case MenuHelper.MENU_FLAG:
			// info.position indexes replies directly. This works because the list has no header
			// and the footer comes after all rows.
			flagClickListener.execute(replies.get(info.position).getValue("id"));
			break;
		}
		// Returning false leaves the event open to other handlers even after it was handled.
		return false;
	}
	
	/**
	 * opens the replies for a specific comment
	 * @param position
	 */
	private void showComments(int position) {
		// Opens a new instance of this activity one level deeper. The tapped reply becomes the
		// parent and its item_id the content id, while the comment type is kept.
		DataRow comment = replies.get(position);

		Intent intent = new Intent(context, CommentsReplies.class);
		intent.putExtra(IntentExtras.get("comment_type"), commentType);
		intent.putExtra(IntentExtras.get("commentId"), comment.getValue("id"));
		intent.putExtra(IntentExtras.get("itemId"), comment.getValue("item_id"));
		startActivity(intent);
	}
	

	/**
	 * checks to see if any replies exist for the current comment.
	 * If none are found then display the reply button as the only available option
	 */
	private void checkForReplies()
	{
		// The reply button is offered only while no replies are loaded, including after a failed
		// load.
		if(!replies.isEmpty()) 	replyBtn.setVisibility(View.GONE);
		else replyBtn.setVisibility(View.VISIBLE);
	}
}
