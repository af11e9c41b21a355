/*
 * Lists menu sections. onCreate sets up the list and header, then getSections shows the progress
 * view and asks DataAccess for the MENUS data, with this activity as the callback. onDataReady
 * stores the MenusModel and posts sectionsReady, which fills the adapter, reads the header image
 * address and sizes the header. onDataError only hides the progress view, and configuration
 * changes redo the header sizing.
 */
package com.zalralor.app_553;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.framework.AbstractFragmentListActivity;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.MenusModel;
import com.zalralor.views.HeaderTextView;
import com.zalralor.views.ThreadedImageView;

public class Menus extends AbstractFragmentListActivity {

	static public final String TAG = Menus.class.getName();
	
	/**
	 * Action names passed to confMan.getMenusUrl; only ACTION_LIST is used in this class.
	 */
	public static final String ACTION_SECTION = "section";
	public static final String ACTION_ITEM = "itemDetail";
	public static final String ACTION_LIST = "index";
	
	private MenusModel sectionDataModel;
	private MenusListAdapter menusListAdapter;
	private RelativeLayout progress;
	private ThreadedImageView headerImage;
	private HeaderTextView sectionHeader;
	private String headerUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView( R.layout.list_header_img );
		configActionBar();
		
		ViewBuilder.windowBackground( findViewById( R.id.window_container ) );
		super.initBackground();
		
		progress = (RelativeLayout)findViewById( R.id.progress_component_large );
		headerImage = (ThreadedImageView)findViewById( R.id.image );
		
		menusListAdapter = new MenusListAdapter( context );
		menusListAdapter.setListHasBackground( hasBackgroundImage() );
		ViewBuilder.listView( getListView(), menusListAdapter );
		
		sectionHeader = (HeaderTextView)findViewById( R.id.list_header );
		sectionHeader.setText( getString( R.string.menu_sections ) );
		
		getSections();
	}
	
	private void getSections() {
		progress.setVisibility( View.VISIBLE );
		// serviceUrl and categoryId come from the parent activity; the list action takes no item
		// id, hence the null.
		serviceUrl = confMan.getMenusUrl( ACTION_LIST, null, categoryId );
		DataAccess.getInstance().getData( serviceUrl, false, AppSections.MENUS, this );
	}
	
	private Runnable sectionsReady = new Runnable() {
		@Override
		public void run() {
			menusListAdapter.setItems( sectionDataModel );
			headerUrl = sectionDataModel.getMenuHeader();
			
			initAvatar();
			
			sectionHeader.setVisibility( View.VISIBLE );
			progress.setVisibility( View.GONE );
		}
	};
	
	@Override
	public void onDataError( Exception e ) {
		handler.post( error );
	}

	/**
	 * Stores the model first and then posts, so sectionsReady reads it when it runs on the
	 * handler.
	 */
	@Override
	public void onDataReady( Object data ) {
		sectionDataModel = (MenusModel)data;
		handler.post( sectionsReady );
	}
	
	private Runnable error = new Runnable() { @Override
	public void run() {
		progress.setVisibility( View.GONE );
	}};
	
	/**
	 * The header is skipped when the model gives no address or "0". Portrait stretches the image
	 * with FIT_XY, while landscape center-crops it only when the device height is over 600 and
	 * hides it otherwise.
	 */
	private void initAvatar() {		
		if( !Utils.isEmpty( headerUrl ) && !headerUrl.equals( "0" ) ) {
			headerImage.removeAllViews();
			int deviceHeight = Utils.getDeviceHeight( context );
			boolean portrait, showHeader = true;
			portrait = !Utils.isLandscapeMode( context );
			
			if( portrait )
				headerImage.setScaleType( ImageView.ScaleType.FIT_XY );
			else if( !portrait && deviceHeight > 600 )
				headerImage.setScaleType( ImageView.ScaleType.CENTER_CROP );
			else	showHeader = false;
			
			if( showHeader ) {
				// The height is 28% of the device height, capped at 400. For example, 1280 gives
				// 358, and 1920 gives 537, which is capped to 400.
				int height = Math.min( (int)(deviceHeight * .28), 400 );
				headerImage.initFillHorizontal( null, null, height );
				
				headerImage.setImageUrl( headerUrl );
				headerImage.setVisibility( View.VISIBLE );
			} else	headerImage.setVisibility( View.GONE );
		}
	}
	
	@Override
	protected String getBackgroundImageUrl() {
		return confMan.getMenusBackgroundUrl();
	}
	
	/**
	 * The orientation may have changed, so the header scale type and height are worked out again.
	 */
	@Override
	protected void handleConfigurationChange() {
		initAvatar();
	}
}
