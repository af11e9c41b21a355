/*
 * Shows a grid of photos from one of three sources, chosen by the "initiator" extra. onCreate
 * wires the grid, its adapter and the progress view, reads initiator and showId, and calls
 * getPhotos, which asks DataAccess for the data with this activity as listener. onDataReady keeps
 * the returned rows and posts them to the adapter, or posts the error runnable when the list is
 * empty. Tapping a cell opens PhotosGallery with that row's guid and the same source extras. For
 * photocards, an action-bar item opens PhotocardsGallery.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.cache.DataAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Versions;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.models.PhotosModel;
import com.zalralor.models.TourPhotosModel;
import com.zalralor.userActions.MoroActionListener;
import com.zalralor.views.MediaPlayerLayout;

import java.util.ArrayList;
import java.util.List;

public class Photos extends AbstractFragmentActivity implements AdapterView.OnItemClickListener
{
   public static final String TAG = Photos.class.getName();
   
   /**
    * initiator selects the data source, the menu and the click extras; without extras it stays
    * null, which falls to the general photos branch.
    */
   private String initiator;
   private String showId;
   
   /**
    * onDataReady replaces this list, and grid positions index straight into it.
    */
   private List<DataRow> photos = new ArrayList<DataRow>();
   private PhotosGridAdapter gridAdapter;

   private RelativeLayout progress;
   private GridView gridView;
   private MediaPlayerLayout mediaPlayer;
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.photos);
      // An empty title falls back to the photos string before the action bar is set up.
      title = Utils.isEmpty(title) ? getString(R.string.photos) : title;
      configActionBar();
      ViewBuilder.windowBackground(findViewById(R.id.window_container));

      progress = (RelativeLayout) findViewById(R.id.progress_component_large);
      gridView = (GridView) findViewById(R.id.photos_grid);

      // set horizontal/vertical cell spacing to 3 pixels
      gridView.setHorizontalSpacing(3);
      gridView.setVerticalSpacing(3);
      gridView.setOnItemClickListener(this);

      // With a null callback, nothing runs after loading beyond the adapter's own refresh and
      // progress hiding.
      gridAdapter = new PhotosGridAdapter(this, null, progress);
      gridView.setAdapter(gridAdapter);

      // Columns and orientation are set before any data arrives; handleConfigurationChange repeats
      // this on rotation.
      setGridProperties();
      
      // Extras are read before getPhotos because it branches on initiator and uses showId.
      if (extras != null)
      {
         initiator = extras.getString(IntentExtras.get("initiator"));
         showId = extras.getString(IntentExtras.get("showId"));
      }

      mediaPlayer = (MediaPlayerLayout)findViewById(R.id.media_player);
      getPhotos();
   }
   
   /**
    * Depending the initiator of the activity load the appropriate list of
    * photos.
    */
   private void getPhotos()
   {
      progress.setVisibility(View.VISIBLE);

      String type;
      // TOUR_PHOTOS builds the URL from showId with type TOUR_PHOTOS. PHOTOCARDS uses categoryId
      // with the photocards gallery URL but type PHOTOS. Any other value, null included, uses
      // categoryId with the plain photos URL.
      if (Utils.isEqual(initiator, AppSections.TOUR_PHOTOS))
      {
         serviceUrl = confMan.getShowPhotosUrl(showId);
         type = AppSections.TOUR_PHOTOS;

      }
      else if (Utils.isEqual(initiator, AppSections.PHOTOCARDS))
      {         
         serviceUrl = confMan.getPhotocardsGalleryUrl(categoryId);
         type = AppSections.PHOTOS;
      }
      else
      {
         serviceUrl = confMan.getPhotosUrl(categoryId);
         type = AppSections.PHOTOS;
      }

      // The result comes back through onDataReady or onDataError.
      DataAccess.getInstance().getData(serviceUrl, false, type, this, 60000L);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      
      // The media player is reattached on each resume and released once on destroy.
      if (mediaPlayer!=null)
         mediaPlayer.reattach();
   }

   /** Called when the activity is being destroyed  */
   @Override
   protected void onDestroy()
   {
      super.onDestroy();      
      
      if (mediaPlayer!=null)
         mediaPlayer.cleanup();      
   }
   
   @Override
   protected void handleConfigurationChange()
   {
      if (gridView != null)
      {
         setGridProperties();
         // notifyDataSetChanged rebinds the cells so they pick up the new column count and
         // orientation.
         gridAdapter.notifyDataSetChanged();
      }
   }

   private void setGridProperties()
   {
      if (Utils.isLandscapeMode(context))
      {
         gridView.setNumColumns(PhotosGridAdapter.PHOTOS_GRID_COL_HOR);
      }
      else
      {
         gridView.setNumColumns(PhotosGridAdapter.PHOTOS_GRID_COL);
      }
      // The orientation is passed on so the adapter can lay out cells for the current screen.
      gridAdapter.setOrientation(Utils.getScreenOrientation(context));
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id)
   {
      // The click position indexes photos directly, so this relies on the adapter showing rows in
      // the same order as this list.
      DataRow row = photos.get(position);

      Intent intent = new Intent(context, PhotosGallery.class);

      if (Utils.isEqual(initiator, AppSections.TOUR_PHOTOS))
         intent.putExtra(IntentExtras.get("guid"), row.getValue("guid"));
      else
         intent.putExtra(IntentExtras.get("guid"), row.getValue("guid"));

      // The source extras are passed on so the gallery can rebuild the same data source.
      intent.putExtra(IntentExtras.get("initiator"), initiator);
      intent.putExtra(IntentExtras.get("showId"), showId);
      intent.putExtra(IntentExtras.get("categoryId"), categoryId);

      startActivity(intent);

   }

   @Override
   public void onDataError(Exception e) 
   {
      // Hiding the progress view is posted to the handler instead of being done inside the data
      // callback.
      handler.post(error);
   }

   @Override
   public void onDataReady(Object data) 
   {
      // Any other data type leaves photos unchanged, so the emptiness check below then tests the
      // earlier list.
      if (data instanceof TourPhotosModel)
      {
         TourPhotosModel dataModel = (TourPhotosModel) data;
         photos = dataModel.getData();         
      }
      else if (data instanceof PhotosModel)
      {
         PhotosModel dataModel = (PhotosModel) data;
         photos = dataModel.getData();
      }

      // An empty or missing list is handled like an error, hiding the progress view and leaving
      // the grid unchanged.
      if (!Utils.isEmpty(photos))
      {
         handler.post(photosReady);
      }
      else
      {
         handler.post(error);
      }
      
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Only photocards get this extra item; on Honeycomb and later the listener is also attached
      // to the custom text view.
      if (Utils.isEqual(initiator, AppSections.PHOTOCARDS))         
      {
         MoroActionListener listener = new OnToggleClickListener();         

         MoroMenuItem moroMenuItem = new MoroMenuItem(getString(R.string.info), R.drawable.ab_checkin_icon, listener);
         
         TextView textView = new TextView(context);
         textView = ViewBuilder.actionBarText(textView); 
         
         textView.setText(R.string.camera);
         textView.setPadding(0, 0, 10, 0);
         
         if (Versions.minHoneycomb())
            textView.setOnClickListener(listener);
         
         moroMenuItem.setView(textView);

         menuHelper.addMenuOption(menu, moroMenuItem);
      }
      
      return super.onCreateOptionsMenu(menu);
   }
   
   private class OnToggleClickListener extends MoroActionListener
   {
      @Override
      public void execute()
      {
         Intent intent = new Intent(context, PhotocardsGallery.class);
         // CLEAR_TOP returns to an existing PhotocardsGallery in the task and closes the
         // activities above it, instead of stacking a new one.
         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.putExtra(IntentExtras.get("categoryId"), categoryId);
         intent.putExtra(IntentExtras.get("title"), title);
         startActivity(intent);
      }
   }
   
   private Runnable error = new Runnable() 
   {
      @Override
      public void run() 
      {
         // Only the spinner is hidden; the grid keeps whatever it already shows.
         progress.setVisibility(View.GONE);
      }
   };
   
   private Runnable photosReady = new Runnable() 
   {
      @Override
      public void run() 
      {
         // The adapter resolves thumbnails in the background and hides the progress view itself
         // once they are cached.
         gridAdapter.setItems(photos);
      }
   };   
}
