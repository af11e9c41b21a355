/*
 * Full-screen photo gallery that loads photo rows from one of several feeds, chosen by the
 * "initiator" extra, and keeps the action bar's comment, favorite and share items in step with the
 * selected photo. onCreate reads the extras, wires the gallery and adapter and starts the fetch;
 * onDataReady stores the rows and starting index, then posts photosReady, which fills the adapter
 * and hides the controls after a second. Selection changes rewrite guid and refresh the menu items
 * built in onCreateOptionsMenu, while taps toggle the controls. guid, photos, selectedIdx and the
 * adapter's control flags are shared state changed from listeners and posted runnables.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActionBar;
import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.events.OnItemSelectedAdapter;
import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.LockedContentManager;
import com.zalralor.helpers.PhotosHelper;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.ShareActionHelper;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.models.CommentsModel;
import com.zalralor.models.DataRow;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.models.PhotosModel;
import com.zalralor.models.TourPhotosModel;
import com.zalralor.userActions.MoroActionListener;
import com.zalralor.userActions.OnFavoriteClickListener;
import com.zalralor.userActions.OnShareClickListener;
import com.zalralor.userActions.OnUserActionCommentPost;
import com.zalralor.userActions.OnUserActionLiked;
import com.zalralor.views.GalleryImageView;
import com.zalralor.views.MoroGallery;

import java.util.ArrayList;
import java.util.List;

/**
 * The liked and comment-posted callbacks are both forwarded to the share listener, so they rely on
 * onCreateOptionsMenu having created it.
 */
public class PhotosGallery extends AbstractFragmentActivity
						   implements OnUserActionLiked, OnUserActionCommentPost {
	
	public static final String TAG = PhotosGallery.class.getName();
	/**
	 * Starts as "photos"; onCreateOptionsMenu switches it to "fanwall" or "showphotos". It picks
	 * the screen the comment button opens and is passed to that screen.
	 */
	private String commentType = "photos";
	/**
	 * Part of the favorite preference key and passed to OnFavoriteClickListener, so both places
	 * must use the same value.
	 */
	private String controller = "PhotoViewController";
	/**
	 * Index of the starting photo, taken from the model's lookup of guid. When it is null, no
	 * initial selection is made and checkForUnlock does nothing.
	 */
	private Integer selectedIdx;
	private LayoutInflater mInflater;
	
	/**
	 * Id of the photo now shown. It starts from the extras and is overwritten on every selection:
	 * from "id" for tour photos, otherwise from "guid".
	 */
	private String guid;
	private String initiator;
	private String showId;
	
	/**
	 * Starts at -1, which no gallery position equals, so the first selection is always handled.
	 */
	private int lastPosition = -1;
	private Animation inAnim, outAnim, photoInAnim;
	
	private PreferenceManager prefMan;
	private LockedContentManager lockedMan;

	/**
	 * Replaced by the model's list in onDataReady. Gallery positions index straight into it.
	 */
	private List<DataRow> photos = new ArrayList<DataRow>();
	private MoroGallery gallery;
	private RelativeLayout progress;
	private PhotosGalleryAdapter galleryAdapter;
	private int sortingType;
	private boolean isSlideShowPlaying = false;
	
	private OnPhotoCommentClickListener commentClickListener;
	private OnFavoriteClickListener favoriteClickListener;
	private OnShareClickListener shareClickListener;
	
	private MoroMenuItem favoriteItem;
	private MoroMenuItem commentItem;


	@Override
	public void onCreate(Bundle savedInstanceState) { 
		// The window feature is requested before super.onCreate and setContentView, because window
		// features must be requested before content is set.
		requestWindowFeature(9L);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photos_gallery);
		
		configActionBar(context.getString(R.string.photos), true);
		
		if (mInflater == null){
			mInflater = LayoutInflater.from(context);
		}		
		lockedMan = LockedContentManager.getInstance();
		inAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		outAnim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		
		// initiator must be read here, before getCaptionKey is used for the adapter and before
		// getPhotos picks a feed.
		guid = extras.getString(IntentExtras.get("guid"));
		initiator = extras.getString(IntentExtras.get("initiator"));
		showId = extras.getString(IntentExtras.get("showId"));
		sortingType = extras.getInt(IntentExtras.get("sortingType"));
		
		gallery = (MoroGallery) findViewById(R.id.gallery);
		gallery.setOnItemSelectedListener(new OnPhotoItemSelectedListener());
		
		galleryAdapter = new PhotosGalleryAdapter();
		galleryAdapter.setPhotoClickListener(new OnPhotoItemClickListener());
		// The adapter loads each row's "fullsize" image and its caption, using "body" on the fan
		// wall and "caption" elsewhere.
		galleryAdapter.setImageUrlKey("fullsize");
		galleryAdapter.setCaptionKey(getCaptionKey());
		gallery.setAdapter(galleryAdapter);
		photoInAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in);

		getPhotos();
	}

	
	
	/**
	 * Rewrites guid from the row and refreshes three menu parts: the comment count view, the
	 * favorite icon taken from the stored preference, and the share listener's id, title, body and
	 * image. Each part is skipped while its listener or item has not yet been created by
	 * onCreateOptionsMenu.
	 */
	private void updateActionBarMenuParams(final DataRow photo){
		String comments;
		if (Utils.isEqual(initiator, AppSections.TOUR_PHOTOS)){
			guid = photo.getValue("id");
			comments = photo.getValue("comments") == null? "" : photo.getValue("comments");
		} else {
			guid	= photo.getValue("guid");
			comments = photo.getValue("comments") == null? "" : photo.getValue("comments");
		}
			
		//	Update comment button count
		if (commentClickListener != null && commentItem != null){
			// A fresh comment button is inflated and set as the action view on each call, rather
			// than changing the text of the old one.
			LinearLayout commentButton = (LinearLayout) mInflater.inflate(R.layout.action_bar_comment_button, null);
			commentButton.setOnClickListener(commentClickListener);
			TextView commentCount = (TextView) commentButton.findViewById(R.id.count);
			// A missing count was turned into "" above, so it shows a blank instead of a number.
			if (Utils.isEmpty(comments)) {
				commentCount.setText("");
			}
			else {
				commentCount.setText(StringHelper.formatCount(comments));
			}			
			commentItem.getMenuItem().setActionView(commentButton);	
		}
		
		//Add the favorite handler
		if (favoriteClickListener != null && favoriteItem != null) {
			favoriteClickListener.setItemId(guid);
			// Built from the same parts as in onCreateOptionsMenu, so both read the same
			// preference for this guid.
			String favKey = StringHelper.build("favortie", "_", controller, "_", guid);
			if (prefMan.getBooleanPreference(favKey)){
				favoriteItem.getMenuItem().setIcon(ThemeManager.getColoredBitmap(R.drawable.ab_favorite_icon, true));
			}else{
				favoriteItem.getMenuItem().setIcon(R.drawable.ab_favorite_icon);
			}
		}
		
		//Add the share handler
		if (shareClickListener != null) {
			String caption = photo.getValue(getCaptionKey());
			shareClickListener.setItemId(guid);
			shareClickListener.setItemTitle(caption);
			shareClickListener.setMessageBody(ShareActionHelper.makeShareEmailBody(context.getString(R.string.photo)));
			String val = photo.getValue("fullsize");
			shareClickListener.setImageUrl(val);
		}
	}	
		
	
	
	
	/**
	 * Only runs when the screen was opened with initiator "unlock" and a starting index was found.
	 * It unlocks the current guid if that row is marked hidden with "1".
	 */
	private void checkForUnlock(){
		if (Utils.isEqual(initiator, "unlock") && selectedIdx != null) {
			DataRow row = photos.get(selectedIdx);
			if (!Utils.isEmpty(guid) && row.getValue("hidden").equals("1")){
				lockedMan.unlockItem(guid, row.getValue("unlock_group_id"), AppSections.PHOTOS, row.getValue("unlock_method"));
			}
		}
	}
	
	
	
	

	
	/**
	 * Shows the spinner and picks a URL and section from initiator. Photocards and the default
	 * case both load under the PHOTOS section. This activity is passed as the callback, so the
	 * result comes back through onDataReady or onDataError.
	 */
	private void getPhotos() { 
		progress.setVisibility(View.VISIBLE);
		DataAccess dao = DataAccess.getInstance();
		if (Utils.isEqual(initiator, AppSections.TOUR_PHOTOS)){
			serviceUrl = confMan.getShowPhotosUrl(showId);
			dao.getData(serviceUrl, false, AppSections.TOUR_PHOTOS, this);
		}else if (Utils.isEqual(initiator, AppSections.FAN_WALL)){ 
			serviceUrl = confMan.getCommentsUrl("fanwall", confMan.getBandId(), "0", sortingType);
			dao.getData(serviceUrl, false, AppSections.FAN_WALL, this);
		}else if (Utils.isEqual(initiator, AppSections.PHOTOCARDS)) {
			serviceUrl = confMan.getPhotocardsGalleryUrl(categoryId);
			dao.getData(serviceUrl, false, AppSections.PHOTOS, this);
		}else{
			serviceUrl = confMan.getPhotosUrl(categoryId);
			dao.getData(serviceUrl, false, AppSections.PHOTOS, this);
		}
	}


	@Override
	public void onDataReady(final Object data) {
		// Each of the three model types supplies its row list and the index of guid. Any other
		// type leaves photos unchanged, but photosReady is still posted.
		if (data instanceof TourPhotosModel){
			TourPhotosModel dataModel = (TourPhotosModel)data;
			photos = dataModel.getData();
			selectedIdx = dataModel.getItemIndex(guid);
		}else if (data instanceof PhotosModel){
			PhotosModel dataModel = (PhotosModel)data;
			photos = dataModel.getData();
			selectedIdx = dataModel.getItemIndex(guid);
		}else if (data instanceof CommentsModel){
			CommentsModel dataModel = (CommentsModel)data;
			photos = dataModel.getData();
			selectedIdx = dataModel.getItemIndex(guid);
		}
		// The adapter and view work is posted to the handler instead of being done inside the data
		// callback.
		handler.post(photosReady);
	}
	
	
	/**
	 * Runs checkForUnlock before the adapter gets the rows. It jumps to the start index without
	 * animation, then sets initialized so the selection listener begins handling locks and
	 * controls.
	 */
	private Runnable photosReady = new Runnable() { 
		public void run() {
			checkForUnlock();
			galleryAdapter.setItems(photos);
			if (selectedIdx != null){
				gallery.setSelection(selectedIdx, false);
			}
			progress.setVisibility(View.GONE);
			initialized = true;
			// After one second the controls fade out and the adapter records them as off, so the
			// first tap shows them again.
			handler.postDelayed(new Runnable() { 
				public void run() {
					hideControls(false);
					galleryAdapter.setControlsOn(false);
				}}, 1000);
		}};
	

	
	

	private class OnSlideShowClickListener extends MoroActionListener {
		
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Picks the icon for the state it is about to switch to: while playing it shows play,
			// because the tap will stop the slideshow.
			if (isSlideShowPlaying){
				item.setIcon(R.drawable.ab_play_icon);
			}else{
				item.setIcon(R.drawable.ab_pause_icon);
			}
			return super.onMenuItemClick(item);
		}
		
		
		@Override
		public void execute() {
			// Stopping clears the flag and drops the pending incrementGallery.
			if (isSlideShowPlaying){
				isSlideShowPlaying = false;
				PhotosGallery.this.handler.removeCallbacks(incrementGallery);
			} else {
				isSlideShowPlaying = true;
				slideShow();
			}
		}
	}
	
	/**
	 * On the fan wall this opens replies for the selected row's guid and item_id; every other
	 * gallery opens Comments for the current guid.
	 */
	private class OnPhotoCommentClickListener extends MoroActionListener{
		
		@Override
		public void execute() {
			Intent intent;
			if ("fanwall".equals(commentType)){
				intent = new Intent(context, CommentsReplies.class);
				// Looks the row up by the gallery's selected position, not by guid.
				DataRow row = photos.get(gallery.getSelectedItemPosition());
				String commentId = row.getValue("guid");
				String itemId = row.getValue("item_id");
				intent.putExtra(IntentExtras.get("commentId"), commentId);
				intent.putExtra(IntentExtras.get("itemId"), itemId);
				intent.putExtra(IntentExtras.get("sortingType"), sortingType);
			}else{
				intent = new Intent(AppContext.get(), Comments.class);
				intent.putExtra(IntentExtras.get("displayHeader"), true);
				intent.putExtra(IntentExtras.get("guid"), guid);
			}
			intent.putExtra(IntentExtras.get("comment_type"), commentType);
			startActivity(intent);
		}
	}


	
	private class OnPhotoItemSelectedListener extends OnItemSelectedAdapter{
		
		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view,
				final int position, final long id) {
			
			// lastPosition starts at -1, so the first callback, at index 0 too, fills in the
			// current view and the share details.
			if (galleryAdapter.getCurrentView() == null){
				galleryAdapter.setCurrentView((GalleryImageView)view);
			}
						
			if (lastPosition != position){
				GalleryImageView current = (GalleryImageView) view;
				galleryAdapter.setCurrentView(current);
				if (current.getTouchImageView() != null) {
					gallery.setCurrentSelectedImage(current.getTouchImageView());
				}
				DataRow row = photos.get(position);
				if (Utils.isEqual(initiator, AppSections.TOUR_PHOTOS)){
					guid = row.getValue("id");
				}else{
					guid = row.getValue("guid");
				}
				
				updateActionBarMenuParams(row);
				
				//Handle locked photos
				if (initialized){
					boolean locked = PhotosHelper.isLocked(row);
					boolean userWantsShown = galleryAdapter.isUserWantsControlsOn();
					boolean nowOn = galleryAdapter.isControlsOn();
					
					// A locked photo always hides the controls at once. Otherwise they follow the
					// user's last tap: hidden if the user hid them but they are on, shown if the
					// user wanted them but they are off, for example after leaving a locked photo.
					if (locked || (!userWantsShown && nowOn)){
						hideControls(true);
						galleryAdapter.setControlsOn(false);
					}else if (userWantsShown && !nowOn){
						showControls(true);
						galleryAdapter.setControlsOn(true);
					}
				}
				lastPosition = position;
			}
		}
	}
	
	
	

	
	/**
	 * Handles both a gallery item click and a plain view click; the plain click uses the gallery's
	 * selected position.
	 */
	private class OnPhotoItemClickListener 
			implements AdapterView.OnItemClickListener, View.OnClickListener {
		
		private void execute(final int position){
			DataRow row = photos.get(position);
			// Unlocked photos toggle the controls; locked ones are handed to the adapter instead.
			if (!PhotosHelper.isLocked(row)){
				fadeControlsOnClick.run();
			}else{ 
				galleryAdapter.handleLockedItem(row);
			}
		}
		
		
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, 
				final int position, final long index) {
			execute(position);
		}
		

		@Override
		public void onClick(final View v) {
			execute(gallery.getSelectedItemPosition());
		}
	} 
	
	
	

	@Override
	public void onDataError(final Exception e) {
		// Only the spinner is hidden; photos keeps whatever it held before.
		handler.post(error);
	}
	
	
	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
		}};
	


	/**
	 * Rebuilds the whole menu on each call. guid is reloaded from the extras only when empty, so a
	 * rebuild keeps the photo now selected.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.clear();
		if (prefMan == null) {
			prefMan = new PreferenceManager();
		}
		if (Utils.isEmpty(guid)) {
			guid = extras.getString(IntentExtras.get("guid"));
		}
		// commentType is set here and not in onCreate, so the comment button behaves correctly
		// only once the menu exists.
		initiator = extras.getString(IntentExtras.get("initiator"));
		if (Utils.isEqual(initiator, AppSections.FAN_WALL)) {
			commentType = "fanwall";
		}else if (Utils.isEqual(initiator, AppSections.TOUR_PHOTOS)){
			commentType = "showphotos"; 
		}
		
		if (mInflater == null){
			mInflater = LayoutInflater.from(context);
		}
		
		//Add the slideshow button
		int playResId;
		// A rebuild during a running slideshow keeps the pause icon.
		if (isSlideShowPlaying){
			playResId = R.drawable.ab_pause_icon;
		}else{
			playResId = R.drawable.ab_play_icon;
		}
		MoroMenuItem item = new MoroMenuItem(getString(R.string.play), playResId, new OnSlideShowClickListener());
		menuHelper.addMenuOption(menu, item);

		//	Will be shown for all
		commentClickListener = new OnPhotoCommentClickListener();
		commentItem = new MoroMenuItem(getString(R.string.comment), R.drawable.ab_comment_icon, commentClickListener);
		LinearLayout commentButton = (LinearLayout) mInflater.inflate(R.layout.action_bar_comment_button, null);
		commentButton.setOnClickListener(commentClickListener);
		commentItem.setView(commentButton);		 
		menuHelper.addMenuOption(menu, commentItem);
		
		
		//	Will be shown for all
		if (shareClickListener == null){
			shareClickListener = new OnShareClickListener(guid, null);
			shareClickListener.setAddSave(true);
		}
		item = new MoroMenuItem(getString(R.string.share), R.drawable.ab_share_icon, shareClickListener);
		menuHelper.addMenuOption(menu, item);
				
		
		// Favorites appear only in plain photo galleries. For the fan wall, tour photos and
		// photocards, favoriteItem is not created here, so updateActionBarMenuParams skips the
		// favorite part.
		if (!Utils.isEqual(initiator, AppSections.FAN_WALL) && 
			Utils.isEqual(initiator, AppSections.TOUR_PHOTOS) == false  &&
			Utils.isEqual(initiator, AppSections.PHOTOCARDS) == false)
		{
			String favKey = StringHelper.build("favortie", "_", controller, "_", guid);
			favoriteClickListener = new OnFavoriteClickListener(guid, controller, null);
			if (prefMan.getBooleanPreference(favKey)) {
				favoriteItem = new MoroMenuItem(getString(R.string.favorite),
						ThemeManager.getColoredBitmap(R.drawable.ab_favorite_icon, true), favoriteClickListener);
			} else {
				favoriteItem = new MoroMenuItem(getString(R.string.favorite), R.drawable.ab_favorite_icon,
						favoriteClickListener);
			}
			menuHelper.addMenuOption(menu, favoriteItem);
		}
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public void onLikedSuccess(final String serverResponse) {
		shareClickListener.execute("like");
	}


	@Override
	public void onCommentPostedSuccessfully(final String commentBody) {
		shareClickListener.execute("comment", commentBody);		
	}

	
	/**
	 * Runnable that fades the gallery controls when single tap 
	 * is detected on the gallery view
	 */
	private Runnable fadeControlsOnClick = new Runnable() { 
		// Toggles the controls with animation. The user is recorded as wanting them only when they
		// are being shown, and the selection listener uses that to restore controls after a locked
		// photo.
		public void run() {

			boolean userWantsShown = false;
			boolean onNow = galleryAdapter.isControlsOn();
			if (onNow){
				hideControls(false);
			}else{
				showControls(false);
				userWantsShown = true;
			}
			
			galleryAdapter.setControlsOn(onNow? false : true);
			galleryAdapter.setUserWantsControlsOn(userWantsShown);
		}
	};
	
	
	/**
	 * With immediately set, the bar hides without animation and the caption simply turns
	 * invisible; otherwise both fade out.
	 */
	private void hideControls(final boolean immediately){
		ActionBar ab = getSupportActionBar();
		if (immediately){
			ab.hide();
		}else{
			ab.hide(outAnim);
		}

		GalleryImageView currentView = galleryAdapter.getCurrentView();
		if (currentView != null){
			TextView caption = currentView.getCaptionTextView();
			caption.setVisibility(View.INVISIBLE);
			if (!immediately){
				caption.startAnimation(outAnim);
			}
		} 
	}
	
	
	/**
	 * The caption is shown only if the selected row has a non-empty caption value under the
	 * current key.
	 */
	private void showControls(final boolean immediately){
		ActionBar ab = getSupportActionBar();
		if (immediately){
			ab.show();
		}else{
			ab.show(inAnim);
		}
		
		GalleryImageView currentView = galleryAdapter.getCurrentView();
		if (currentView != null){
			DataRow row = photos.get(gallery.getSelectedItemPosition());
			String captionVal = row.getValue(getCaptionKey());
			if (!Utils.isEmpty(captionVal)){
				TextView caption = currentView.getCaptionTextView();
				caption.setVisibility(View.VISIBLE);			
				if (!immediately){
					caption.startAnimation(inAnim);
				}
			}
		} 
	}
	
	
	private String getCaptionKey(){
		return Utils.isEqual(initiator, AppSections.FAN_WALL)? "body" : "caption";
	}
	
	
	/**
	 * Schedules a single step 4000 ms later. incrementGallery calls this again, so the loop
	 * continues until stopping clears the flag and removes the pending callback.
	 */
	private void slideShow() {
		if (isSlideShowPlaying){
			handler.postDelayed(incrementGallery, 4000);
		}
	}
	
	
	private Runnable incrementGallery = new Runnable()  {
		public void run() {
			// Wraps to the first photo: with 5 photos and position 4 selected, 5 is not less than
			// 5, so the selection returns to 0.
			int currentPosition = gallery.getSelectedItemPosition() + 1;
			gallery.startAnimation(photoInAnim);
			if (currentPosition < gallery.getCount()){
				gallery.setSelection(currentPosition);
			}else{
				gallery.setSelection(0);
			}
			slideShow();
		}};
}
