/*
 * Lists the apps tied to an email and password and opens the chosen one. The credentials come from
 * the launching intent's extras, or from saved preferences when there are none. They are posted on
 * a worker thread, and the reply is parsed into DataRow items. The result reaches the UI thread
 * only through runnables posted to handler, which fill the gallery and page control or show a "no
 * apps" message. Tapping an item, or the launch button for the selected item, clears the image and
 * data caches and starts Main with that row's id, name, tier and splash image.
 */
package com.zalralor.app_553;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.cache.DataAccess;
import com.zalralor.cache.ImageAccess;
import com.zalralor.constants.IntentExtras;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.MoroConnectViewBuilder;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;
import com.zalralor.models.MoroConnectModel;
import com.zalralor.views.MoroGallery;
import com.zalralor.views.MoroToast;
import com.zalralor.views.PageControl;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MoroAuth extends FragmentActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    public static final String TAG = MoroAuth.class.getName();

    /**
     * Created while the activity is constructed on the main thread, so each runnable posted here
     * runs on the UI thread; the worker thread in getApps touches views only this way.
     */
    private Handler handler = new Handler();
    private Context context;

    private Bundle extras;
    private PreferenceManager prefMan;

    //Views
    private TextView appName;
    private MoroGallery gallery;
    private MoroConnectGalleryAdapter galleryAdapter;
    private RelativeLayout contentWrapper;
    private RelativeLayout progress;

    /**
     * Written by onItemSelected and reset to 0 by onNothingSelected; the launch button acts on
     * this index when it is clicked, not on the index when it was set up.
     */
    private int currentPosition = 0;
    private PageControl pageControl = null;

    private MoroConnectModel moroConnectModel;
    /**
     * Replaced wholesale by onDataReady on the worker thread; dataReady, onItemSelected and
     * launchApp all index into whichever list is current.
     */
    private List<DataRow> items = new ArrayList<DataRow>();

    /**
     * Page control is set only for two or more rows: with 3 rows it gets 3 pages on page 0, and
     * with 1 row it is left as the layout defines it.
     */
    private Runnable dataReady = new Runnable() {

        public void run() {
            galleryAdapter.setItems(items);

            int totApps = items.size();

            if (totApps > 1) {
                pageControl.setPageCount(totApps);
                pageControl.setCurrentPage(0);
            }
            progress.setVisibility(View.GONE);
            contentWrapper.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Only hides the spinner and shows the message; the content wrapper keeps whatever visibility
     * the layout gives it.
     */
    private Runnable error = new Runnable() {

        public void run() {
            progress.setVisibility(View.GONE);

            TextView message = (TextView) findViewById(R.id.message);
            MoroConnectViewBuilder.titleText(message, getString(R.string.no_apps));
            message.setVisibility(View.VISIBLE);
        }
    };

    private Runnable launchApp = new Runnable() {

        public void run() {
            launchApp(currentPosition);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.moro_connect_gallery);

        // AppContext must be set before it is read back; context is the application context, used
        // for the HTTP client and for the Intent that starts Main.
        AppContext.set(getApplicationContext());
        context = AppContext.get();

        extras = getIntent().getExtras();
        prefMan = new PreferenceManager();

        MoroConnectViewBuilder.actionBar( getSupportActionBar(),
                                          findViewById(R.id.abs__action_bar_title),
                                          getString(R.string.apps));

        progress = (RelativeLayout) findViewById(R.id.progress_wrapper);
        MoroConnectViewBuilder.progress(progress);

        contentWrapper = (RelativeLayout) findViewById(R.id.content_wrapper);
        gallery = (MoroGallery) findViewById(R.id.gallery);
        gallery.setVisibility(View.VISIBLE);
        gallery.setOnItemClickListener(this);
        gallery.setOnItemSelectedListener(this);


        galleryAdapter = new MoroConnectGalleryAdapter();
        gallery.setAdapter(galleryAdapter);

        pageControl = (PageControl) findViewById(R.id.page_control);

        Button launchBtn = (Button) findViewById(R.id.launch_btn);
        MoroConnectViewBuilder.button(launchBtn, getString(R.string.launch_app), launchApp);

        appName = (TextView) findViewById(R.id.app_name);
        MoroConnectViewBuilder.titleText(appName, "");

        TextView info = (TextView) findViewById(R.id.info);
        MoroConnectViewBuilder.info(info, getString(R.string.shake_device));

        // Called last so that every view field is assigned before any runnable can be posted.
        getApps();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as current; the gallery adapter builds its image views with
        // AppContext.currentActivity().
        AppContext.setCurrentActivity(this);
    }

    private void getApps() {

        try {
            String username, password;

            // Without extras the saved credentials are reused; with extras, the credentials and
            // the dev flag are written back for the next launch that has none.
            if (extras == null) {
                username = prefMan.getStringPreference("moro_connect_username");
                password = prefMan.getStringPreference("moro_connect_password");

            } else {
                username = extras.getString(IntentExtras.get("username"));
                password = extras.getString(IntentExtras.get("password"));

                // A "_dev" suffix on the user name selects the development server
                String devSuffix = (username.length() > 4) ? username.substring(username.length()-4) : "";

                // Example: "ann_DEV" (length 7) gives suffix "_DEV", which matches ignoring case,
                // so the name becomes "ann" and the flag is true; a bare "_dev" (length 4) fails
                // the length test and the flag is false.
                if ( devSuffix.equalsIgnoreCase("_dev") ) {
                    username = username.substring(0, username.length() - 4);
                    prefMan.setBooleanPreference("moro_connect_morodev", true);
                } else {
                    prefMan.setBooleanPreference("moro_connect_morodev", false);
                }

                prefMan.setStringPreference("moro_connect_username", username);
                prefMan.setStringPreference("moro_connect_password", password);
            }

            // Nothing is sent unless both values are non-empty by Utils.isEmpty; otherwise the
            // error runnable is posted at once.
            if (!Utils.isEmpty(username) && !Utils.isEmpty(password)) {

                final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("email", username));
                params.add(new BasicNameValuePair("password", password));

                Thread t = ThreadFactory.newThread(new Runnable() {
                    public void run() {
                        HttpClient httpClient = HttpClient.getInstance(context);

                        // Reads back the dev flag stored above, picking the development base URL
                        // or the SSL base URL; both are joined to the same endpoint path.
                        String url = (prefMan.getBooleanPreference("moro_connect_morodev"))
                                     ? StringHelper.build(context, getString(R.string.base_morodev_url), getString(R.string.moro_connect_url))
                                     : StringHelper.build(context, getString(R.string.base_ssl_url),     getString(R.string.moro_connect_url));

                        byte[] bytes = httpClient.postRequestGetBytes(url, params);
                        try {
                            // onDataReady runs here on the worker thread; an exception from
                            // parsing or from onDataReady itself ends in onDataError instead.
                            moroConnectModel = new MoroConnectModel(bytes);
                            onDataReady();
                        } catch (Exception e) {
                            onDataError();
                        }
                    }
                }, StringHelper.build(TAG, "->", "loadWebView()"));
                t.start();

            } else {
                handler.post(error);
            }
        } catch(Exception e) {
            Logger.loge(TAG, e.getMessage());
            handler.post(error);
        }
    }

    public void onDataError() {
        handler.post(error);
    }

    /**
     * Result rules: a single row is shown only if its "id" is non-empty, several rows are shown
     * unchecked, and zero rows show the error.
     */
    public void onDataReady() {
        items = moroConnectModel.getData();

        if (items.size() == 1) {
            String id = items.get(0).getValue("id");
            if ( !Utils.isEmpty(id)) {
                handler.post(dataReady);

            } else {
                handler.post(error);
            }
        } else if (items.size() > 1) {
            handler.post(dataReady);

        } else {
            handler.post(error);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        launchApp(position);
    }

    /**
     * Both caches are cleared before Main starts. A failure here, such as a position outside
     * items, is logged and answered with an error toast instead of a launch.
     */
    private void launchApp(int position) {

        try {
            ImageAccess.getInstance().clearCache();
            DataAccess.getInstance().clearCache();

            DataRow row = items.get(position);
            Intent intent = new Intent(context, Main.class);
            intent.putExtra(IntentExtras.get("appId"),      row.getValue("id"));
            intent.putExtra(IntentExtras.get("name"),       row.getValue("name"));
            intent.putExtra(IntentExtras.get("tier"),       row.getValue("tier"));
            intent.putExtra(IntentExtras.get("splash_url"), row.getValue("loader_img"));
            startActivity(intent);

        } catch (Exception e) {
            Logger.loge(TAG, e.getMessage());
            MoroToast.makeText(R.string.error, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Keeps currentPosition, the page indicator and the name label in step with the gallery.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        currentPosition = position;
        pageControl.setCurrentPage(currentPosition);

        DataRow app = items.get(position);
        appName.setText(app.getValue("name"));
    }

    public void onNothingSelected(AdapterView<?> parent) {
        currentPosition = 0;
    }

}
