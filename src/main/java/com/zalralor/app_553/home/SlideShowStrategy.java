/*
 * Runs the home screen's photo slideshow on a ViewFlipper that rotates three image views over the
 * data rows. init reads the animation settings, clamps the idle and transition times, builds the
 * in and out animations for the configured transition type, and adds the three views. The first
 * image is loaded before flipping starts. After that, each start of the in-animation on a view
 * moves the active row index and active view forward, then preloads the following row into the
 * next view. resume stops that advancing for one second.
 */
package com.zalralor.app_553.home;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.zalralor.app_553.R;
import com.zalralor.cache.BitmapManager;
import com.zalralor.cache.ImageAccess;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Versions;
import com.zalralor.models.DataRow;
import com.zalralor.models.HomePhotosModel;

import java.util.List;

public class SlideShowStrategy extends AbstractHomeStrategy {

    public static final String TAG = SlideShowStrategy.class.getName();

    // the index of the dataRow in data that is currently the active dataRow
    private int                 activeDataRowIdx;
    /**
     * Time in ms between flips: the idle time plus the transition time, so the idle time is kept
     * after each transition ends. The flipper uses a 10000 ms interval instead until the last
     * row's image has loaded.
     */
    private int                 realFlipInterval;
    /**
     * The value 4000 is always replaced in init by the configured seconds times 1000, with a floor
     * of 3000.
     */
    private int                 idleDuration = 4000;
    private int                 transitionDuration = 3000;

    /**
     * CView compares a view's current animation to inAnim by reference, so these instances must be
     * the ones handed to the flipper.
     */
    private Animation           inAnim, outAnim;
    private String              transitionStyle;

    private ViewFlipper         flipper;

    /**
     * While true, in-animation starts do not advance the slideshow; resume sets it and clears it
     * one second later.
     */
    private boolean             isResuming;
    /**
     * Set by the first qualifying in-animation start on Honeycomb and up, so only that one start
     * is skipped.
     */
    private boolean             initialized;

    /**
     * activeImageView is the view showing the active row; the other two rotate behind it in the
     * order 1, 2, 3, 1, which is the same order the flipper shows its children in.
     */
    private CView               activeImageView;
    private CView               imageView1;
    private CView               imageView2;
    private CView               imageView3;

    public SlideShowStrategy(Context context, AbstractHome home, List<DataRow> data) {
        super(context, home, data);
    }

    @Override
    public void init() {
        DataRow rowData = confMan.getHomeAnimData();

        transitionStyle = rowData.getValue("transitionStyle");
        if(Utils.isEmpty(transitionStyle))
            transitionStyle = "def";

        // Settings are in whole seconds. Example: idleDuration 2 gives 2000, which the floor
        // raises to 3000; with transitionDuration 0, which becomes 500, realFlipInterval is 3500.
        idleDuration = rowData.getInt("idleDuration") * 1000;
        // Disallow anything under 3 secs
        if(idleDuration < 3000)
            idleDuration = 3000;

        transitionDuration = rowData.getInt("transitionDuration") * 1000;
        // Disallow anything under 500 ms
        if(transitionDuration < 500)
            transitionDuration = 500;

        // the real interval is a combination of the idle setting and the transition setting
        realFlipInterval = idleDuration + transitionDuration;
        // The flipper comes from the home activity's layout and is shown before any view is added
        // to it.
        flipper = (ViewFlipper) home.findViewById(R.id.photos_flipper);
        flipper.setVisibility(View.VISIBLE);
        flipper.setFlipInterval(realFlipInterval);
        // while the last image isn't cached yet, use a long interval;
        // the real interval is restored once the last image has loaded
        boolean photosExist = ImageAccess.getInstance().exists(data.get(data.size() - 1).getValue(R.string.K_IMG));
        if(!photosExist) {
            flipper.setFlipInterval(10000);
        }

        // don't animate the first view
        flipper.setAnimateFirstView(false);
        // Auto start is off so that flipping only begins from setFirst's callback, once the first
        // image has loaded.
        flipper.setAutoStart(false);

        // set the animations
        HomePhotosModel.TransitionType type = getTransitionTypeFromString(transitionStyle);
        // Every value getTransitionTypeFromString returns belongs to exactly one of these four
        // groups, so exactly one setup method runs and both inAnim and outAnim get set.
        if(isSimple(type))
            setupSimpleAnimations(type);
        else if(isReveal(type))
            setupRevealAnimations(type);
        else if(isMove(type))
            setupMoveAnimations(type);
        else if(isLaunch(type))
            setupLaunchAnimations(type);

        // The flipper applies one in-animation and one out-animation to all three children.
        flipper.setInAnimation(inAnim);
        flipper.setOutAnimation(outAnim);
        createImageViews();
    }

    /**
     * The views are added in the order 1, 2, 3. That order has to match the rotation in
     * prepareNextView and setActiveImageView, because showNext moves to the next child and wraps
     * around.
     */
    private void createImageViews(){
        imageView1 = new CView(home);
        flipper.addView(imageView1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        imageView2 = new CView(home);
        flipper.addView(imageView2, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        imageView3 = new CView(home);
        flipper.addView(imageView3, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        // Sets image to first while initial loading
        setFirst();
    }

    // loads the first image; flipping starts once it has loaded
    private void setFirst(){
        // activeDataRowIdx is still 0 here, so row 0 goes into imageView1, which is the view the
        // flipper shows first.
        DataRow row = data.get(0);
        String firstPhotoUrl = row.getValue(R.string.K_IMG);
        activeImageView = imageView1;
        imageView1.setOnClickListener(new OnImageClickListener(row.getValue(R.string.K_URL)));
        BitmapManager.Parameters params = new BitmapManager.Parameters(firstPhotoUrl, imageView1);
        params.scaleType = scaleType;
        params.setImageVisible = false;
        params.imageFinished = new Runnable(){
            @Override
            public void run(){
                // Runs after row 0's load finishes. getNextIndex returns 1 here, or 0 when there
                // is only one row.
                flipper.startFlipping();
                prepareNextView(data.get(getNextIndex()));
            }
        };
        bitmapMgr.loadBitmap(params);
    }

    /**
     * Loads row into the view after the active one in the 1, 2, 3 rotation, which is the view the
     * flipper's next flip will bring in.
     */
    private void prepareNextView(final DataRow row) {
        CView next = null;
        if(activeImageView == imageView1)
            next = imageView2;
        else if(activeImageView == imageView2)
            next = imageView3;
        else if(activeImageView == imageView3)
            next = imageView1;
        final CView target = next;
        // Clears the bitmap left from an earlier row, so the old picture does not show while the
        // new one loads.
        target.setImageBitmap(null);
        View.OnClickListener listener = new OnImageClickListener(row.getValue(R.string.K_URL));
        target.setOnClickListener(listener);

        String url = row.getValue(R.string.K_IMG);
        BitmapManager.Parameters params = new BitmapManager.Parameters(url, next);
        params.setImageVisible = false;
        params.scaleType = scaleType;
        DataRow last = data.get(data.size() - 1);
        // A row counts as last when its image URL equals the last row's URL, so an earlier row
        // with that same URL also restores the interval.
        final boolean isLast = last.getValue(R.string.K_IMG).equals(url);
        // once the last image has loaded, switch to the real interval
        params.imageFinished = new Runnable(){
            @Override
            public void run(){
                if(isLast) {
                    flipper.setFlipInterval(realFlipInterval);
                }
            }
        };
        bitmapMgr.loadBitmap(params);
    }

    // index of the dataRow after the active one, wrapping around
    private int getNextIndex() {
        // Reads the next index without changing any state. Example: with 3 rows, index 2 gives 0
        // and index 1 gives 2.
        return activeDataRowIdx == data.size() - 1 ? 0 : activeDataRowIdx + 1;
    }

    /**
     * Uses the same wrap rule as getNextIndex but changes activeDataRowIdx, so after this call the
     * two agree on which row is active.
     */
    private void setActiveIndex(){
        if(activeDataRowIdx < data.size() - 1)
            activeDataRowIdx++;
        else
            activeDataRowIdx = 0;
    }

    private void setActiveImageView(){
        if(activeImageView == imageView1)
            activeImageView = imageView2;
        else if(activeImageView == imageView2)
            activeImageView = imageView3;
        else if(activeImageView == imageView3)
            activeImageView = imageView1;
    }

    @Override
    public void resume() {
        // ignore in-animation starts for a second after resuming
        isResuming = true;
        // Clears the flag after 1000 ms on the handler. Any in-animation start during that second
        // leaves the index and the views as they were.
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                isResuming = false;
            }
        }, 1000);
    }

    @Override
    public void recycle() {
    }

    /**
     * All three simple types use the full transition time and an accelerate-decelerate curve on
     * both the incoming and outgoing views.
     */
    private void setupSimpleAnimations(HomePhotosModel.TransitionType type){
        Interpolator interpolator = new AccelerateDecelerateInterpolator();
        switch(type) {
            case DefaultFade:
                inAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                outAnim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
                break;
            case ShiftLeft:
                inAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
                outAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
                break;
            case ShiftRight:
                inAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
                outAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
                break;
        }
        inAnim.setDuration(transitionDuration);
        inAnim.setInterpolator(interpolator);
        outAnim.setDuration(transitionDuration);
        outAnim.setInterpolator(interpolator);
    }

    private void setupRevealAnimations(HomePhotosModel.TransitionType type){
        switch(type) {
            case RevealFromRight:
                outAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_left_accel);
                break;
            case RevealFromLeft:
                outAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_right_accel);
                break;
            case RevealFromTop:
                outAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_top_accel);
                break;
            case RevealFromBottom:
                outAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_bottom_accel);
                break;
        }
        // The outgoing view slides away on top of the incoming one, which uncovers it.
        outAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        outAnim.setDuration(transitionDuration);
        outAnim.setZAdjustment(Animation.ZORDER_TOP);

        inAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        // With a 3000 ms transition, the fade-in lasts 1500 ms and starts at 750 ms, so it ends at
        // 2250 ms, before the slide finishes.
        long offset = transitionDuration / 2;
        inAnim.setDuration(offset);
        inAnim.setStartOffset(offset / 2);
        inAnim.setZAdjustment(Animation.ZORDER_BOTTOM);
    }

    private void setupMoveAnimations(HomePhotosModel.TransitionType type){
        // Passing false lets each child keep its own interpolator and duration. The set is drawn
        // on top, so the incoming view moves in and fades in over the outgoing one.
        AnimationSet set = new AnimationSet(false);
        set.setZAdjustment(Animation.ZORDER_TOP);
        inAnim = set;
        Animation move = null;
        switch(type) {
            case MoveInFromRight:
                move = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
                break;
            case MoveInFromLeft:
                move = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
                break;
            case MoveInFromTop:
                move = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);
                break;
            case MoveInFromBottom:
                move = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom);
                break;
        }
        move.setInterpolator(new AccelerateDecelerateInterpolator());
        move.setDuration(transitionDuration);
        set.addAnimation(move);

        Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        fadeIn.setDuration(transitionDuration / 2);
        set.addAnimation(fadeIn);

        // the outgoing view fades out with an offset of half the transition
        outAnim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        // Shortens the fade-out by 300 ms once half the transition is at least 500 ms. Example:
        // 3000 gives 1200 ms, starting at 1500 and ending at 2700. 1000 gives 200 ms, ending at
        // 700. 500 keeps 250 ms, ending at 500.
        int dur = transitionDuration / 2;
        if(dur >= 500)
            dur -= 300;
        outAnim.setDuration(dur);
        outAnim.setStartOffset(transitionDuration / 2);
        outAnim.setZAdjustment(Animation.ZORDER_BOTTOM);
    }

    private void setupLaunchAnimations(HomePhotosModel.TransitionType type){
        switch(type) {
            // LaunchOpen and LaunchClose build identical animations: the outgoing view scales
            // linearly over the whole transition and fades out in its second half, under an
            // incoming view that fades in on top.
            case LaunchOpen:
            case LaunchClose:
                AnimationSet set = new AnimationSet(false);
                set.setZAdjustment(Animation.ZORDER_BOTTOM);
                outAnim = set;
                Animation scale = AnimationUtils.loadAnimation(context, R.anim.scale_close);
                scale.setInterpolator(new LinearInterpolator());
                scale.setDuration(transitionDuration);
                set.addAnimation(scale);
                Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
                fadeOut.setDuration(transitionDuration / 2);
                fadeOut.setStartOffset(transitionDuration / 2);
                set.addAnimation(fadeOut);
                inAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                inAnim.setDuration(transitionDuration);
                inAnim.setZAdjustment(Animation.ZORDER_TOP);
                break;
        }
    }

    /**
     * Enum equals compares identity, so these checks need exact constants.
     */
    private static boolean isReveal(HomePhotosModel.TransitionType type){
        return type.equals(HomePhotosModel.TransitionType.RevealFromLeft) ||
               type.equals(HomePhotosModel.TransitionType.RevealFromRight) ||
               type.equals(HomePhotosModel.TransitionType.RevealFromTop) ||
               type.equals(HomePhotosModel.TransitionType.RevealFromBottom);
    }

    private static boolean isSimple(HomePhotosModel.TransitionType type){
        return type.equals(HomePhotosModel.TransitionType.DefaultFade) ||
               type.equals(HomePhotosModel.TransitionType.ShiftLeft) ||
               type.equals(HomePhotosModel.TransitionType.ShiftRight);
    }

    private static boolean isMove(HomePhotosModel.TransitionType type){
        return type.equals(HomePhotosModel.TransitionType.MoveInFromBottom) ||
               type.equals(HomePhotosModel.TransitionType.MoveInFromLeft) ||
               type.equals(HomePhotosModel.TransitionType.MoveInFromRight) ||
               type.equals(HomePhotosModel.TransitionType.MoveInFromTop);
    }

    private static boolean isLaunch(HomePhotosModel.TransitionType type){
        return type.equals(HomePhotosModel.TransitionType.LaunchClose) ||
               type.equals(HomePhotosModel.TransitionType.LaunchOpen);
    }

    /**
     * Matching ignores case. Any other text, such as the "def" that init substitutes, becomes
     * DefaultFade. init never passes null or an empty string here.
     */
    public static HomePhotosModel.TransitionType getTransitionTypeFromString(String attrVal) {
        return attrVal.equalsIgnoreCase("ShiftLeft") ? HomePhotosModel.TransitionType.ShiftLeft
             : attrVal.equalsIgnoreCase("ShiftRight") ? HomePhotosModel.TransitionType.ShiftRight
             : attrVal.equalsIgnoreCase("RevealFromRight") ? HomePhotosModel.TransitionType.RevealFromRight
             : attrVal.equalsIgnoreCase("RevealFromLeft") ? HomePhotosModel.TransitionType.RevealFromLeft
             : attrVal.equalsIgnoreCase("RevealFromTop") ? HomePhotosModel.TransitionType.RevealFromTop
             : attrVal.equalsIgnoreCase("RevealFromBottom") ? HomePhotosModel.TransitionType.RevealFromBottom
             : attrVal.equalsIgnoreCase("MoveInFromBottom") ? HomePhotosModel.TransitionType.MoveInFromBottom
             : attrVal.equalsIgnoreCase("MoveInFromTop") ? HomePhotosModel.TransitionType.MoveInFromTop
             : attrVal.equalsIgnoreCase("MoveInFromLeft") ? HomePhotosModel.TransitionType.MoveInFromLeft
             : attrVal.equalsIgnoreCase("MoveInFromRight") ? HomePhotosModel.TransitionType.MoveInFromRight
             : attrVal.equalsIgnoreCase("LaunchClose") ? HomePhotosModel.TransitionType.LaunchClose
             : attrVal.equalsIgnoreCase("LaunchOpen") ? HomePhotosModel.TransitionType.LaunchOpen
             : HomePhotosModel.TransitionType.DefaultFade;
    }

    /**
     * Image view that drives the slideshow. It is the only place the active index and active view
     * move forward after the first image.
     */
    private class CView extends ImageView{
        public CView(Context context) {
            super(context);
        }

        @Override
        protected void onAnimationStart(){
            // advance the slideshow when the in-animation starts (not while resuming);
            // on Honeycomb and up the very first in-animation start is skipped
            if(getAnimation() == inAnim && !isResuming) {
                if (!initialized && Versions.minHoneycomb()) {
                    initialized = true;
                    super.onAnimationStart();
                    return;
                }
                else {
                    // The order matters: prepareNextView uses the new active view to choose its
                    // target, and getNextIndex uses the new index. Example with 3 rows: index 1 on
                    // imageView2 becomes index 2 on imageView3, and row 0 is then loaded into
                    // imageView1.
                    setActiveIndex();
                    setActiveImageView();
                    prepareNextView(data.get(getNextIndex()));
                }
            }
            // The superclass hook runs on every path, including the skipped first start.
            super.onAnimationStart();
        }
    }
}
