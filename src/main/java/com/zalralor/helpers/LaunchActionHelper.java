package com.zalralor.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.actionbarsherlock.R;
import com.zalralor.app_553.cyberen.SNWebActivity;
import com.zalralor.constants.AppSections;
import com.zalralor.constants.IntentExtras;
import com.zalralor.views.MoroToast;

import java.util.Hashtable;

/**
 * Simple helper to launch actions. Content ranges from simple web pages to moro://
 * links and Aurasma. This helper will take the url and handle them accordingly.
 *
 */
public class LaunchActionHelper {

    public static final String TAG = LaunchActionHelper.class.getName();

    /**
     * Defaults used when a moro link omits the matching query key. parseUri overwrites them one
     * key at a time.
     */
    private String contentId = "", categoryId = "0", commentType = "fanwall", itemId = "0";
    private Hashtable<String, String> sections;

    private Context context;
    private ConfigurationManager confMan;
    private String url, title, activityName, initiator, tabType;

    /**
     * No title is given, so the title extra is skipped later if Utils.isEmpty treats "" as empty.
     */
    public LaunchActionHelper(Context ctx, String url, String initiator) {
    	init(ctx, url, initiator, "");
    }
    
    public LaunchActionHelper(Context ctx, String url, String initiator, String title) {
        init(ctx, url, initiator, title);
    }

    /**
     * Stores the link data and then runs it immediately; there is no separate launch call.
     */
    private void init(Context ctx, String p_url, String p_initiator, String p_title){
    	confMan = ConfigurationManager.getConfig(context);
        sections = confMan.getControllerToSectionMap();
    	context = ctx;
        url = p_url;
        title = p_title;
        initiator = p_initiator;
        run();
    }
    
    /**
     * This executes the currently posted link. This link can be a
     * moro: link or a standard url. It looks at the link and decides which type to launch and
     * then it executes the necessary code.
     */
    private void run() {
    	try {
	        if (url.contains("moro://")) {
	            parseUri();
	            if (!Utils.isEmpty(activityName)) {
	            	// One section constant is handed to a separate helper's start method instead
	            	// of an Activity intent.
	            	if(AppSections.AURASMA.equals(activityName)){
	            		AurasmaHelper.startAurasma(AppContext.currentActivity());
	            	} else {
		            	// The Activity class is loaded by name from the app package plus the
		            	// mapped name. A name that does not resolve throws, and the catch below
		            	// shows the dead-link toast.
		            	Class<?> clazz = Class.forName(StringHelper.build(context.getPackageName(), ".", activityName));
		                Intent intent = new Intent(context, clazz);
		                intent.putExtra(IntentExtras.get("initiator"), initiator);
		                // For comment replies, contentId goes out as the comment id along with
		                // itemId and the comment type. It is also added again below as guid when
		                // not empty.
		                if (AppSections.COMMENTS_REPLIES.equals(activityName)) {
		                    intent.putExtra(IntentExtras.get("commentId"), contentId);
		                    intent.putExtra(IntentExtras.get("itemId"), itemId);
		                    intent.putExtra(IntentExtras.get("comment_type"), commentType);
		                }
		                if (AppSections.MESSAGE_REPLIES.equals(activityName)) {
		                    intent.putExtra(IntentExtras.get("parentId"), contentId);
		                }
		
		                if (!Utils.isEmpty(contentId))
		                    intent.putExtra(IntentExtras.get("guid"), contentId);
		
		                if (!Utils.isEmpty(title))
		                    intent.putExtra(IntentExtras.get("title"), title);
		
		                if (!Utils.isEmpty(categoryId))
		                    intent.putExtra(IntentExtras.get("categoryId"), categoryId);
		
		                if (!Utils.isEmpty(tabType))
		                    intent.putExtra(IntentExtras.get("tabType"), tabType);
		
		                // The intent is started from the current foreground Activity. If there is
		                // none, nothing is launched and no toast is shown.
		                Activity activity = AppContext.currentActivity();
		                if (activity != null)
		                    activity.startActivity(intent);
	            	}
	            } else {
	                linkDead();
	            }
	        } else {
	            checkForPlainURL(url);
	        }
    	}catch(Exception e){
        	// Any exception in parsing or launching is logged and reported to the user as a dead
        	// link.
        	Logger.loge(TAG, StringHelper.build("Unexpected error launching action; ", e.toString()));
        	linkDead();
        }
    }

    private void linkDead(){
    	MoroToast.makeText(R.string.link_dead, 0);
    }

    private void parseUri(){
        String[] uriParts = StringHelper.explode(StringHelper.removeSpaces(url.substring(7)), "\\?");
        // The controller
        String controller = uriParts[0];
        // The parameters
        if (uriParts.length > 1 && !Utils.isEmpty(uriParts[1])) {
            String[] params = StringHelper.explode(uriParts[1], "&");
            for (String param : params) {
                String[] paramsInner = StringHelper.explode(param, "=");
                // Each pair is split at '='. The guid, id and content_id keys all feed contentId,
                // so when several are present the last one wins.
                String key = paramsInner[0];
                String val = paramsInner[1];
                if ("category_id".equals(key)){
                	categoryId = val;
                }else if ("guid".equals(key) || "id".equals(key) || "content_id".equals(key)) {
                    contentId = val;
                }else if ("type_id".equals(key)) {
                	commentType = val;
                }else if ("item_id".equals(key)) {
                    itemId = val;
                }
            }
        }
        // Detail controllers take priority over the section map. An unknown controller gives null
        // from sections.get, and the contains call then throws into run's catch.
        if (ConfigurationManager.detailControllersToActivities.containsKey(controller)) {
        	activityName = ConfigurationManager.detailControllersToActivities.get(controller);
        }else {
            activityName = sections.get(controller);
            // Any category-type section launches the single categories screen. The full original
            // name is kept in tabType so that screen can tell which variant was requested.
            if (activityName.contains(AppSections.CATEGORIES)){
            	tabType = activityName;
            	activityName = AppSections.CATEGORIES;
            }
        }
    }

    private void checkForPlainURL(String url_){
        if (!Utils.isEmpty(url_)) {
            if (AppSections.SONIC_NOTIFY.equals(initiator)) {
                Intent intent = new Intent(context, SNWebActivity.class);
                intent.putExtra(IntentExtras.get("url"), url_);
                intent.putExtra(IntentExtras.get("title"), title);

                Activity activity = AppContext.currentActivity();
                if (activity != null)
                    activity.startActivity(intent);
            } else {
                if (url_.indexOf("www.") == 0)
                	url_ = StringHelper.build("http://", url_);

                Uri uri = Uri.parse(url_);

                // Checks that some app can handle the view intent before starting it; if none can,
                // the dead-link toast is shown.
                if (Utils.isIntentAvailable(context, Intent.ACTION_VIEW, uri)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    Activity activity = AppContext.currentActivity();
                    if (activity != null)
                        activity.startActivity(intent);
                } else {
                	linkDead();
                }
            }
        } else {
        	linkDead();
        }
    }
}
