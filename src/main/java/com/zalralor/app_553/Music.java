/*
 * Music screen for one category. onCreate sets up the action bar, backgrounds, track list, album
 * gallery and media player, then asks DataAccess for the music feed with this activity as the
 * receiver. onDataReady keeps the model, its items and albums, and posts itemsReady, which loads
 * the header, fills the list and shows the album gallery only when there are enough albums. A
 * gallery tap narrows the list to one album. The media player is cleaned up in onDestroy and
 * reattached in onResume. An info menu item opens MusicHelp.
 */
package com.zalralor.app_553;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalralor.cache.DataAccess;
import com.zalralor.cache.ImageAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.framework.AbstractFragmentListActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.MoroMenuItem;
import com.zalralor.models.MusicModel;
import com.zalralor.userActions.MoroActionListener;
import com.zalralor.views.MediaPlayerLayout;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;
import java.util.List;

public class Music extends AbstractFragmentListActivity {

    public final static String TAG = Music.class.getName();
    public final static int REQUEST_UNLOCK = 0;

    private RelativeLayout progress;
    private ThreadedImageView headerImage;
    private MediaPlayerLayout mediaPlayer;
    private Gallery gallery;
    private CategoryGalleryAdapter galleryAdapter;

    private String headerUrl;

    private MusicListAdapter musicListAdapter;
    private MusicModel musicModel;
    private List<DataRow> musicItems;
    /**
     * Starts empty and is replaced by the model's album list; gallery positions index into it
     * directly.
     */
    private ArrayList<String> albums = new ArrayList<String>();

    /**
     * The gallery needs more than two albums: with 3 it shows starting at selection 0, with 2 or
     * fewer it is hidden and the full track list stays.
     */
    private Runnable itemsReady = new Runnable() {

        public void run() {
            headerUrl = musicModel.getHeader();
            initAvatar();

            musicListAdapter.setItems(musicItems);

            if(!Utils.isEmpty(albums) && albums.size() > 2) {
                galleryAdapter.setItems(albums, 0);
            } else {
                gallery.setVisibility(View.GONE);
            }
            progress.setVisibility(View.GONE);
        }
    };
    
    /**
     * Only hides the spinner, so the list stays empty after a failed load.
     */
    private Runnable error = new Runnable() {
        public void run() {
            progress.setVisibility(View.GONE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music);

        headerImage = (ThreadedImageView) findViewById(R.id.header);
        // Builds the header only if headerUrl is set and the image is already cached; otherwise
        // the header waits for itemsReady.
        loadHeaderImageEarly();

        // Falls back to the music string when the inherited title is empty.
        title = (Utils.isEmpty(title)) ? getString(R.string.music) : title;
        configActionBar();

        ViewBuilder.windowBackground(findViewById(R.id.window_container));
        super.initBackground();

        progress = (RelativeLayout) findViewById(R.id.progress_component_large);
        mediaPlayer = (MediaPlayerLayout) findViewById(R.id.media_player);

        musicListAdapter = new MusicListAdapter(context, mediaPlayer, this);
        musicListAdapter.setListHasBackground(hasBackgroundImage());
        ViewBuilder.listView(getListView(), musicListAdapter);

        gallery = (Gallery) findViewById(R.id.gallery);
        gallery.setBackgroundDrawable(ThemeManager.getWindowBackground());

        galleryAdapter = new CategoryGalleryAdapter(context);
        gallery.setAdapter(galleryAdapter);
        gallery.setCallbackDuringFling(false);
        gallery.setOnItemClickListener(new OnGalleryItemClick());
        gallery.setAnimationDuration(0);

        getMusicList();
    }

    private void getMusicList() {
        progress.setVisibility(View.VISIBLE);

        // The URL comes from the configuration for the inherited categoryId and is kept in
        // serviceUrl.
        serviceUrl = confMan.getMusicUrl(categoryId);
        DataAccess.getInstance().getData(serviceUrl, false, AppSections.MUSIC, this);
    }

    /**
     * Re-runs initAvatar so that rotation re-applies the portrait/landscape header rules.
     */
    protected void handleConfigurationChange() {
        initAvatar();
    }

    protected String getBackgroundImageUrl() {
        return confMan.getMusicBackgroundUrl();
    }

    public boolean isMusicHeaderVisible() {
        return (headerImage.getVisibility() == View.VISIBLE);
    }

    /**
     * Portrait shows the header stretched with FIT_XY. Landscape shows it with CENTER_CROP only
     * when the device height is over 600; for example, 720 shows it and 480 hides it.
     */
    private void initAvatar() {
        headerImage.removeAllViews();

        int deviceHeight = Utils.getDeviceHeight(context);
        boolean showHeader = !Utils.isLandscapeMode(context);

        // Header shows in portrait, and in landscape only on tall screens
        if(showHeader) {
            headerImage.setScaleType(ImageView.ScaleType.FIT_XY);

        } else if(!showHeader && deviceHeight > 600) {
            showHeader = true;
            headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        } else {
            showHeader = false;
        }

        if (showHeader) {
            // Height comes from Utils.getPreviewAvatarHeight with factor 0.28; width fills
            // horizontally.
            headerImage.initFillHorizontal(
                    null,
                    null,
                    Utils.getPreviewAvatarHeight(0.28f));

            headerImage.setImageUrl(headerUrl);
            headerImage.setVisibility(View.VISIBLE);

        } else {
            headerImage.setVisibility(View.GONE);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logd(TAG, "** onActivityResult() Music **");
        AppContext.setCurrentActivity(this);

        // Codes 202 to 204 rebind the current musicItems, which after an album tap is that album's
        // subset; any other code is ignored.
        switch (requestCode) {
        case 202:
        case 203:
        case 204:
            musicListAdapter.setItems(musicItems);
        }
    }

    private void loadHeaderImageEarly() {
        boolean empty = Utils.isEmpty(headerUrl);
        if (!empty && ImageAccess.getInstance().exists(headerUrl)) {
            initAvatar();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mediaPlayer!=null) {
            mediaPlayer.cleanup();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if(mediaPlayer!=null) {
            mediaPlayer.reattach();
        }
    }
    
    public void onDataError(Exception e) {
        handler.post(error);
    }

    /**
     * Casts the result to MusicModel and defers all view work to itemsReady through the inherited
     * handler.
     */
    public void onDataReady(Object data) {
        musicModel = (MusicModel) data;
        musicItems = musicModel.getData();
        albums = musicModel.getAlbums();
        handler.post(itemsReady);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MoroMenuItem moroMenuItem = new MoroMenuItem(getString(R.string.info), R.drawable.ab_info_icon, new OnInfoClickListener());
        menuHelper.addMenuOption(menu, moroMenuItem);
        return super.onCreateOptionsMenu(menu);
    }

    private class OnInfoClickListener extends MoroActionListener {
        public void execute() {
            startActivity(new Intent(context, MusicHelp.class));
        }
    }

    private class OnGalleryItemClick implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Replaces musicItems with the chosen album's tracks, so later rebinds in
            // onActivityResult keep that filter; it relies on the gallery showing albums in the
            // same order as the albums list.
            musicItems = musicModel.getItemsByAlbum(albums.get(position));
            musicListAdapter.setItems(musicItems);
            galleryAdapter.setSelection(position);
        }
    }

}
