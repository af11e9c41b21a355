/*
 * Builds the app's themed drawables and color state lists on demand. Nearly every method reads the
 * current colors through ConfigurationManager.getConfig(context) and turns them into
 * GradientDrawable, LayerDrawable, ShapeDrawable, BitmapDrawable or StateListDrawable objects that
 * views use as backgrounds, icons and text colors. The one piece of shared state is the static
 * context, taken from AppContext.get() when the class is initialized. Colors are read at call
 * time, so a drawable shows the configuration current when it was built and does not follow later
 * changes. Helpers such as getHsvChange, getColoredBitmap and getListBackgroundSelected feed the
 * state-list builders, which register their specific state entries before the empty catch-all
 * state. Many methods that load resources catch Exception and OutOfMemoryError, log them, call
 * Utils.finishActivity() when memory runs out, and return null, so callers must handle a null
 * drawable.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.view.WindowManager;

import com.actionbarsherlock.R;
import com.zalralor.models.DataRow;

/**
 * This is the theme manager class used to format all the drawables in the app.
 * This includes gradient, color and strokes
 *
 */
public class ThemeManager {

    /**
     * Log tag for every Logger.loge call here; getName() gives the fully qualified class name.
     */
    public static final String TAG = ThemeManager.class.getName();
    /**
     * Full opacity on the 0–255 alpha scale; getNavigationBackground and getListBackgroundSelected
     * apply a requested alpha only when it is below this value.
     */
    public static final int NO_ALPHA = 255;
    public static final int FULL_TRANSPARENT_ALPHA = 0;
    /**
     * 170 of 255, roughly two-thirds opaque.
     */
    public static final int LIST_BG_ALPHA = 170;

    public static final int BUBBLE_TYPE_ADD_COMMENT = 0;
    public static final int BUBBLE_TYPE_NUMBER_OF_COMMENTS = 1;

    /**
     * Captured once at class initialization, and nearly every configuration and resource lookup
     * below goes through it. If AppContext.get() returned null at that moment the field stays
     * null; only getMediaPlayerHandleBackground and getTabLayoutBackground check for that before
     * using it.
     */
    private static Context context = AppContext.get() ;

    /**
     * Groups the themed pieces for standard buttons: text colors, the rounded matte background and
     * the close button, each rebuilt from the configuration on every call.
     */
    public static class Button {

        /**
         * Both the pressed entry and the catch-all entry carry the configured button text color,
         * so the text keeps one color whatever the state.
         */
        public static ColorStateList textColor() {
            return new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_pressed},
                            new int[]{}
                    },
                    new int[]{
                        ConfigurationManager.getConfig(context).getButtonTextColor(),
                        ConfigurationManager.getConfig(context).getButtonTextColor()
                    }
            );
        }

        /**
         * Builds a two-state button face: the configured button color when idle and the list info
         * color when pressed or selected, each a rounded rectangle under the button_overlay_matte
         * resource.
         */
        public static StateListDrawable background() {
            // This one overlay instance is placed in both the normal and the pressed layer stacks.
            Drawable buttonFinish = context.getResources().getDrawable(R.drawable.button_overlay_matte);

            GradientDrawable buttonColor = new GradientDrawable();
            buttonColor.setColor(ConfigurationManager.getConfig(context).getButtonColor());
            buttonColor.setShape(GradientDrawable.RECTANGLE);
            // Corner radius is in pixels, so the rounding does not scale with screen density.
            buttonColor.setCornerRadius(7);
            Drawable[] buttonDrawablesNormal = new Drawable[]{buttonColor, buttonFinish};
            LayerDrawable layeredNormal = new LayerDrawable(buttonDrawablesNormal);
            // Insets only the color layer (index 0) by 2 px left, 0 top, 2 px right and 3 px
            // bottom, so the overlay extends past the colored shape on those sides.
            layeredNormal.setLayerInset(0, 2, 0, 2, 3);

            GradientDrawable buttonColorPress = new GradientDrawable();
            buttonColorPress.setShape(GradientDrawable.RECTANGLE);
            buttonColorPress.setColor(ConfigurationManager.getConfig(context).getListColorTextInfo());
            buttonColorPress.setCornerRadius(7);
            Drawable[] buttonDrawablesPressed = new Drawable[]{buttonColorPress,buttonFinish};
            LayerDrawable layeredPressed = new LayerDrawable(buttonDrawablesPressed);
            layeredPressed.setLayerInset(0, 2, 0, 2, 3);

            // StateListDrawable uses the first entry whose state set matches, so pressed and
            // selected are checked before active, and the empty set, which matches every state,
            // must stay last or it would hide the others.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_pressed}, layeredPressed);
            states.addState(new int[] {android.R.attr.state_selected}, layeredPressed);
            states.addState(new int[] {android.R.attr.state_active}, layeredNormal);
            states.addState(new int[] {}, layeredNormal);
            return states;
        }

        /**
         * Same pressed/normal layering as background(), but the color layer is a tinted copy of
         * the close_button_color mask: navigation tab color normally, list info color when pressed
         * or selected. Returns null if loading fails.
         */
        public static StateListDrawable closeButton() {
            try {
                Drawable buttonFinish = context.getResources().getDrawable(R.drawable.close_button_overlay);

                BitmapDrawable buttonColor = getColoredBitmap(R.drawable.close_button_color,
                        ConfigurationManager.getConfig(context).getNavigationTabColor());
                Drawable[] buttonDrawablesNormal = new Drawable[]{buttonColor, buttonFinish};
                LayerDrawable layeredNormal = new LayerDrawable(buttonDrawablesNormal);

                BitmapDrawable buttonColorPress = getColoredBitmap(R.drawable.close_button_color,
                        ConfigurationManager.getConfig(context).getListColorTextInfo());
                Drawable[] buttonDrawablesPressed = new Drawable[]{buttonColorPress,buttonFinish};
                LayerDrawable layeredPressed = new LayerDrawable(buttonDrawablesPressed);

                StateListDrawable states = new StateListDrawable();
                states.addState(new int[] {android.R.attr.state_pressed}, layeredPressed);
                states.addState(new int[] {android.R.attr.state_active}, layeredNormal);
                states.addState(new int[] {android.R.attr.state_selected}, layeredPressed);
                states.addState(new int[] {}, layeredNormal);
                return states;
            } catch (Exception e) {
                Logger.loge(TAG, e.toString());
            } catch (OutOfMemoryError e2) {
                Logger.loge(TAG, "- OutOfMemory - " + e2.toString());
                Utils.finishActivity();
            }
            return null;
        }
    }

    /**
     * Placeholder frame: transparent fill with a gray dashed outline 3 px wide with 7 px dashes
     * and 5 px gaps, and an intrinsic size of 200 x 275 px that wrap_content layouts pick up.
     */
    public static GradientDrawable getDefaultImage() {
        GradientDrawable defaultDrawable = new GradientDrawable();
        defaultDrawable.setColor(Color.TRANSPARENT);
        defaultDrawable.setShape(GradientDrawable.RECTANGLE);
        defaultDrawable.setSize(200, 275);
        defaultDrawable.setCornerRadius(7);
        defaultDrawable.setStroke(3, Color.GRAY, 7, 5);
        return defaultDrawable;
    }

    /**
     * Chevron whose image depends on state: the white image when pressed or active, the shadowed
     * one when selected or in any other state.
     */
    public static StateListDrawable getArrowRight() {
        try {
            StateListDrawable drawable = new StateListDrawable();
            Drawable white = context.getResources().getDrawable(R.drawable.arrow_right_white2x);
            Drawable shadowed = context.getResources().getDrawable(R.drawable.arrow_right_shadowed2x);

            // Pressed is listed first, so a view that is both pressed and selected shows the white
            // image.
            drawable.addState(new int[] {android.R.attr.state_pressed}, white);
            drawable.addState(new int[] {android.R.attr.state_selected}, shadowed);
            drawable.addState(new int[] {android.R.attr.state_active}, white);
            drawable.addState(new int[] {}, shadowed);

            return drawable;
        } catch (Exception e) {
            Logger.loge(TAG, e.toString());
        } catch (OutOfMemoryError e2) {
            Logger.loge(TAG, "- OutOfMemory - " + e2.toString());
            Utils.finishActivity();
        }
        return null;

    }

    /**
     * Wraps the resource imageId so that, when pressed or selected, it is drawn over a solid fill
     * of the list info color; other states show the bare icon. The same icon instance sits in the
     * layered and the plain entries.
     */
    public static StateListDrawable getActionBarIcon(int imageId) {
        try {
            StateListDrawable drawable = new StateListDrawable();
            Drawable icon = context.getResources().getDrawable(imageId);
            Drawable[] drawables = new Drawable[] {
                    new ColorDrawable(ConfigurationManager.getConfig(context).getListColorTextInfo()),
                    icon};
            LayerDrawable selectedDrawable = new LayerDrawable(drawables);

            drawable.addState(new int[] {android.R.attr.state_pressed}, selectedDrawable);
            drawable.addState(new int[] {android.R.attr.state_selected}, selectedDrawable);
            drawable.addState(new int[] {android.R.attr.state_active}, icon);
            drawable.addState(new int[] {}, icon);

            return drawable;
        } catch (Exception e) {
            Logger.loge(TAG, e.toString());
        } catch (OutOfMemoryError e2) {
            Logger.loge(TAG, "- OutOfMemory - " + e2.toString());
            Utils.finishActivity();
        }
        return null;

    }

    /**
     * Loads transparent_title_bg and lowers it to alpha 140 of 255, about 55% opaque. The cast
     * requires a bitmap resource; any other drawable type throws ClassCastException, which is
     * caught and yields null.
     */
    public static BitmapDrawable getTransparentTitleBackground() {
        try {
            BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.transparent_title_bg);
            bd.setAlpha(140);
            return bd;
        } catch (Exception e) {
            Logger.loge(TAG, e.toString());
        } catch (OutOfMemoryError e2) {
            Logger.loge(TAG, "- OutOfMemory - " + e2.toString());
            Utils.finishActivity();
        }
        return null;
    }

    /**
     * Two layers: the navigation tab color at alpha 165 underneath and the section_header_bg
     * bitmap at alpha 150 on top, so the tint shows through the bitmap.
     */
    public static Drawable getSectionHeaderBackground() {
        try {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.section_header_bg);
            bitmapDrawable.setAlpha(150);

            ColorDrawable colorDrawable = new ColorDrawable(ConfigurationManager.getConfig(context).getNavigationTabColor());
            colorDrawable.setAlpha(165);

            return new LayerDrawable(new Drawable[]{colorDrawable, bitmapDrawable});
        } catch (Exception e) {
            Logger.loge(TAG, e.toString());
        } catch (OutOfMemoryError e2) {
            Logger.loge(TAG, "- OutOfMemory - " + e2.toString());
            Utils.finishActivity();
        }
        return null;
    }

    /**
     * Rounded card fill in the configured odd-row list color, 10 px radius, at alpha 230 (about
     * 90% opaque).
     */
    public static GradientDrawable getDefaultRoundedBackground() {
        GradientDrawable mDrawable = new GradientDrawable();
        mDrawable.setShape(GradientDrawable.RECTANGLE);
        mDrawable.setCornerRadius(10);
        mDrawable.setColor(ConfigurationManager.getConfig(context).getListColorOdd());
        mDrawable.setAlpha(230);
        return mDrawable;
    }

    /**
     * Top-to-bottom gradient from startColor to a version of it changed by
     * GraphicsHelper.changeLightness. With gradientHsvChange null both stops are startColor,
     * giving a flat fill. cornerRadius is unboxed and must not be null; borderColor adds a 1 px
     * outline only when non-null.
     */
    public static GradientDrawable getRoundedBackgroundWithColorAndBorder(int startColor, Integer borderColor, Float cornerRadius, Float gradientHsvChange) {
        int endColor;
        if (gradientHsvChange != null) {
            endColor = GraphicsHelper.changeLightness(startColor, gradientHsvChange);
        } else {
            endColor = startColor;
        }
        GradientDrawable mDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{startColor, endColor});
        mDrawable.setShape(GradientDrawable.RECTANGLE);
        mDrawable.setCornerRadius(cornerRadius);
        if (borderColor != null) {
            mDrawable.setStroke(1, borderColor);
        }
        return mDrawable;
    }

    /**
     * General rounded rectangle: vertical gradient from startColor to endColor with the given
     * corner radius and stroke, and an alpha applied to the whole drawable through setAlpha. A
     * strokeWidth of 0 with a transparent strokeColor, as ListBubble passes, gives a shape with no
     * outline.
     */
    public static GradientDrawable getDrawableWithRoundCorners(
            int startColor,
            int endColor,
            float cornerRadius,
            int strokeColor,
            int strokeWidth,
            int alpha) {
        GradientDrawable mDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{startColor, endColor});
        mDrawable.setShape(GradientDrawable.RECTANGLE);
        mDrawable.setGradientRadius((float)(60 * Math.sqrt(2)));
        mDrawable.setCornerRadius(cornerRadius);
        mDrawable.setStroke(strokeWidth, strokeColor);
        mDrawable.setAlpha(alpha);
        return mDrawable;
    }

    /**
     * Like getDrawableWithRoundCorners, but transparancy is written into the alpha of each
     * gradient color rather than set on the drawable, so strokeColor keeps its own alpha and the
     * outline is not faded with the fill.
     */
    public static GradientDrawable getTransparentDrawableWithRoundCorners(
            int startColor,
            int endColor,
            float cornerRadius,
            int strokeColor,
            int strokeWidth,
            int transparancy) {

        // Both stops go through GraphicsHelper.changeAlpha with the same transparancy value, so
        // top and bottom fade alike.
        int lstartColor = GraphicsHelper.changeAlpha(startColor, transparancy);
        int lendColor = GraphicsHelper.changeAlpha(endColor, transparancy);

        GradientDrawable mDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{lstartColor, lendColor});
        mDrawable.setShape(GradientDrawable.RECTANGLE);
        mDrawable.setGradientRadius((float)(60 * Math.sqrt(2)));
        mDrawable.setCornerRadius(cornerRadius);
        mDrawable.setStroke(strokeWidth, strokeColor);
        return mDrawable;
    }

    /**
     * Rounded 15 px base in the list body text color at alpha 40 of 255 (about 16% opaque), with
     * the mediabox resource drawn over it; returns null if loading fails.
     */
    public static LayerDrawable getMediaBoxBackground() {
        try {
            GradientDrawable mediaBoxBase = new GradientDrawable();
            // Hand off the main list text body color to the mediabox background overlay
            mediaBoxBase.setColor(ConfigurationManager.getConfig(context).getListColorTextBody());
            mediaBoxBase.setShape(GradientDrawable.RECTANGLE);
            mediaBoxBase.setCornerRadius(15);
            mediaBoxBase.setAlpha(40);

            Drawable mediaBoxPatchDrawable = context.getResources().getDrawable(R.drawable.mediabox);
            // Two layers: the tinted base and the mediabox overlay
            Drawable[] drawables = new Drawable[]{mediaBoxBase, mediaBoxPatchDrawable};
            return new LayerDrawable(drawables);
        } catch (Exception e) {
            Logger.loge(TAG, e.toString());
        } catch (OutOfMemoryError e2) {
            Logger.loge(TAG, "- OutOfMemory - " + e2.toString());
            Utils.finishActivity();
        }
        return null;

    }

    /**
     * Returns the calendar_box_overlay2x resource as the only layer of a LayerDrawable, or null if
     * loading fails.
     */
    public static LayerDrawable getCalendarBoxBackground() {
        try {
            Drawable calendarBoxPatchOverlay = context.getResources().getDrawable(R.drawable.calendar_box_overlay2x);
            // Only add one layer overlay to calendar area
            Drawable[] drawables = new Drawable[]{calendarBoxPatchOverlay};
            return new LayerDrawable(drawables);
        } catch (Exception e) {
            Logger.loge(TAG, e.toString());
        } catch (OutOfMemoryError e2) {
            Logger.loge(TAG, "- OutOfMemory - " + e2.toString());
            Utils.finishActivity();
        }
        return null;

    }

    /**
     * Faint fill in the list body text color at alpha 40 for the calendar area; only the bottom
     * corners are rounded.
     */
    public static GradientDrawable getCalendarBoxBackgroundColor() {
        // Add color to background
        GradientDrawable calendarBoxBase = new GradientDrawable();
        calendarBoxBase.setColor(ConfigurationManager.getConfig(context).getListColorTextBody());
        calendarBoxBase.setShape(GradientDrawable.RECTANGLE);
        // setCornerRadii takes x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left, so zeros in the first four slots leave the top corners square and 15 px
        // rounds the bottom two.
        calendarBoxBase.setCornerRadii(new float[] { 0, 0, 0, 0, 15, 15, 15, 15 });
        calendarBoxBase.setAlpha(40);
        return calendarBoxBase;
    }

    /**
     * One piece of a stacked box: top == true rounds the upper corners by 15 px, false rounds the
     * lower ones. Fill is the list body text color at alpha 40.
     */
    public static GradientDrawable getTwoToneBoxBackgroundColor(boolean top) {
        // Add color to background
        GradientDrawable boxBase = new GradientDrawable();
        boxBase.setColor(ConfigurationManager.getConfig(context).getListColorTextBody());
        boxBase.setShape(GradientDrawable.RECTANGLE);
        if (top) {
            boxBase.setCornerRadii(new float[]{15, 15, 15, 15, 0, 0, 0, 0});
        } else {
            boxBase.setCornerRadii(new float[]{0, 0, 0, 0, 15, 15, 15, 15});
        }
        boxBase.setAlpha(40);
        return boxBase;
    }

    /**
     * Speech-bubble button: the comment_bubble_color mask tinted with the button color normally
     * and with the list info color when pressed or selected, each under the shared
     * comment_bubble_overlay gloss. Returns null on failure.
     */
    public static StateListDrawable getCommentBubbleDrawable() {
        try {
            BitmapDrawable bubbleGloss = (BitmapDrawable) context.getResources().getDrawable(R.drawable.comment_bubble_overlay);
            // Add bitmap drawables for normal state
            BitmapDrawable colorBitmapDrawable = getColoredBitmap(R.drawable.comment_bubble_color,
                    ConfigurationManager.getConfig(context).getButtonColor());
            Drawable[] normalStateDrawables = new Drawable[]{colorBitmapDrawable, bubbleGloss};
            LayerDrawable layeredNormal = new LayerDrawable(normalStateDrawables);

            // Add bitmap drawables for pressed state
            BitmapDrawable pressedBitmapDrawable = getColoredBitmap(R.drawable.comment_bubble_color,
                    ConfigurationManager.getConfig(context).getListColorTextInfo());
            Drawable[] pressedStateDrawables = new Drawable[]{pressedBitmapDrawable, bubbleGloss};
            LayerDrawable layeredPressed = new LayerDrawable(pressedStateDrawables);

            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_pressed}, layeredPressed);
            // Active is registered before selected here, so a view that is both active and
            // selected shows the normal face.
            states.addState(new int[] {android.R.attr.state_active}, layeredNormal);
            states.addState(new int[] {android.R.attr.state_selected}, layeredPressed);
            states.addState(new int[] {}, layeredNormal);
            return states;
        } catch (Exception e) {
            Logger.loge(TAG, e.toString());
        } catch (OutOfMemoryError e2) {
            Logger.loge(TAG, "- OutOfMemory - " + e2.toString());
            Utils.finishActivity();
        }
        return null;
    }

    /**
     * Chooses the tint, list info color when useAltColor is true and list title color otherwise,
     * then delegates to getColoredBitmap(int, int). Only Exception is caught here; running out of
     * memory is handled inside the delegate.
     */
    public static BitmapDrawable getColoredBitmap(int id, boolean useAltColor) {
        try {
            int color;
            if (useAltColor) {
                color = ConfigurationManager.getConfig(context).getListColorTextInfo();
            } else {
                color = ConfigurationManager.getConfig(context).getListColorTextTitle();
            }
            return getColoredBitmap(id, color);
        } catch (Exception e) {
            Logger.loge(TAG, e.toString());
        }
        return null;
    }

    /**
     * Recolors a resource by keeping only its alpha mask and painting that mask with color, so
     * every visible pixel takes the new color while its transparency is kept. Returns null if
     * decoding fails or throws.
     */
    public static BitmapDrawable getColoredBitmap(int id, int color) {
        try {
            // decodeResource returns null for a resource it cannot decode; the next call then
            // throws NullPointerException, which the catch below turns into a null result.
            Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), id);
            // Marks the bitmap at 160 dpi, the baseline density.
            iconBitmap.setDensity(160);
            // extractAlpha gives a new ALPHA_8 bitmap holding only transparency, and the variable
            // now refers to that mask.
            iconBitmap = iconBitmap.extractAlpha();
            Paint paint = new Paint();
            paint.setColor(color);
            // The mask is copied into a mutable ARGB_8888 bitmap so a Canvas can draw into it and
            // it can hold color, which ALPHA_8 cannot.
            Bitmap temp = iconBitmap.copy(Bitmap.Config.ARGB_8888, true);

            Canvas tempcanvas = new Canvas(temp);
            // Drawing an alpha-only bitmap takes its pixel color from the paint, so the mask is
            // filled with color where it is opaque.
            tempcanvas.drawBitmap(iconBitmap, 0, 0, paint);
            BitmapDrawable iconColor = new BitmapDrawable(temp);
            // Only temp is held by the returned drawable, so the mask bitmap's pixels are freed
            // here.
            iconBitmap.recycle();
            return iconColor;
        } catch (Exception e) {
            Logger.loge(TAG, e.toString());
        } catch (OutOfMemoryError e2) {
            Logger.loge(TAG, "- OutOfMemory - " + e2.toString());
            Utils.finishActivity();
        }
        return null;
    }

    /**
     * Readable flags for the withStroke and stroke parameters.
     */
    public static final boolean LIST_WITH_STROKE = true;
    public static final boolean LIST_NO_STROKE = false;

    /**
     * Compared with index % 2 to pick row colors.
     */
    public static final int LIST_EVEN = 0;
    public static final int LIST_ODD = 1;
    public static final int NO_GRADIENT = -1;

    /**
     * Flat row fill chosen by parity: index % 2 == 0 gives the configured odd-row color and any
     * other remainder the even-row color. For example index 4 gives getListColorOdd, index 5
     * getListColorEven, and index -1, whose remainder in Java is -1, also gets the even-row color.
     */
    public static GradientDrawable getListBackground(int index, boolean withStroke) {
        int listColor = ConfigurationManager.getConfig(context).getListColorEven();
        if (index % 2 == LIST_EVEN) {
            listColor = ConfigurationManager.getConfig(context).getListColorOdd();
        }
        GradientDrawable mDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{listColor, listColor});
        mDrawable.setShape(GradientDrawable.RECTANGLE);
        if (withStroke) {
            // The 1 px outline is the odd-row color shifted by +3 in HSV value through
            // getHsvChange, whichever color the row itself uses.
            mDrawable.setStroke(1, getHsvChange(ConfigurationManager.getConfig(context).getListColorOdd(), 3));
        }
        return mDrawable;
    }

    /**
     * Row title text: white while pressed, the configured title color otherwise.
     */
    public static ColorStateList getListTextColorTitle() {
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{
                        Color.WHITE,
                        ConfigurationManager.getConfig(context).getListColorTextTitle()
                }
        );

    }

    /**
     * Same pressed-white pattern, for row body text.
     */
    public static ColorStateList getListTextColorBody() {
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{
                        Color.WHITE,
                        ConfigurationManager.getConfig(context).getListColorTextBody()
                }
        );

    }

    /**
     * Same pressed-white pattern, for row info text.
     */
    public static ColorStateList getListTextColorInfo() {
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                },
                new int[]{
                        Color.WHITE,
                        ConfigurationManager.getConfig(context).getListColorTextInfo()
                }
        );

    }

    public static int getInfoColor() {
        return ConfigurationManager.getConfig(context).getListColorTextInfo();
    }

    public static int getTitleColor() {
        return ConfigurationManager.getConfig(context).getListColorTextTitle();
    }

    public static int getBodyColor() {
        return ConfigurationManager.getConfig(context).getListColorTextBody();
    }

    /**
     * Fixed white, not read from the configuration.
     */
    public static int getDefaultColor() {
        return Color.WHITE;
    }

    /**
     * Row background that reacts to state. With selectionHighlight, pressed and selected show the
     * configured highlight color. In both branches active shows the background of position + 1,
     * the opposite parity, and the catch-all shows the row's own background; for example position
     * 2 with alpha 170 uses the even color normally and the odd color when active, each faded to
     * 170 if the configured color was opaque.
     */
    public static StateListDrawable getListColorStates(int position, int alpha, boolean selectionHighlight) {
        StateListDrawable drawable = new StateListDrawable();
        if (selectionHighlight) {
            // A single highlight instance serves both the pressed and the selected entries.
            ColorDrawable highlight = getHighlightDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed}, highlight);
            drawable.addState(new int[]{android.R.attr.state_active}, getListBackgroundSelected(position+1, alpha));
            drawable.addState(new int[]{android.R.attr.state_selected}, highlight);
            drawable.addState(new int[]{}, getListBackgroundSelected(position, alpha));
        } else {
            drawable.addState(new int[]{android.R.attr.state_active}, getListBackgroundSelected(position+1, alpha));
            drawable.addState(new int[]{}, getListBackgroundSelected(position, alpha));
        }
        return drawable;
    }

    /**
     * Overload without alpha: same state layout, using getListBackgroundSelected(int), which
     * returns the configured colors with their alpha unchanged.
     */
    public static StateListDrawable getListColorStates(int position, boolean selectionHighlight) {
        StateListDrawable drawable = new StateListDrawable();
        if (selectionHighlight) {
            ColorDrawable highlight = getHighlightDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed}, highlight);
            drawable.addState(new int[]{android.R.attr.state_active}, getListBackgroundSelected(position+1));
            drawable.addState(new int[]{android.R.attr.state_selected}, highlight);
            drawable.addState(new int[]{}, getListBackgroundSelected(position));
        } else {
            drawable.addState(new int[]{android.R.attr.state_active}, getListBackgroundSelected(position+1));
            drawable.addState(new int[]{}, getListBackgroundSelected(position));
        }
        return drawable;
    }

    /**
     * Both entries have empty state sets; ColorStateList resolves a state by the first matching
     * entry, so lookups return the list group text color.
     */
    public static ColorStateList getListGroupTextColor() {
        int[][] states = new int[][]{new int[0], new int[0]};
        int[] colors = new int[] {
                ConfigurationManager.getConfig(context).getListGroupTextColor(),
                ConfigurationManager.getConfig(context).getListGroupColor()
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Horizontal list separator 2 px high: a base in the odd-row color, a black line at alpha 75
     * over it, and a white line at alpha 75 on top.
     */
    public static LayerDrawable getDivider() {
        // ----- Divider Line ColorDrawable to simulate background ------
        GradientDrawable baseDrawable = new GradientDrawable();
        baseDrawable.setColor(ConfigurationManager.getConfig(context).getListColorOdd());
        baseDrawable.setShape(GradientDrawable.RECTANGLE);
        // Intrinsic 100 x 2 px. The LayerDrawable's intrinsic height is the largest layer height
        // plus its insets, which is 2 px from the base and also from the white line's 1 px height
        // plus its 1 px top inset.
        baseDrawable.setSize(100, 2);
        GradientDrawable blackLine = new GradientDrawable();
        blackLine.setColor(Color.BLACK);
        blackLine.setShape(GradientDrawable.RECTANGLE);
        blackLine.setSize(100, 1);
        blackLine.setAlpha(75);

        GradientDrawable whiteLine = new GradientDrawable();
        whiteLine.setColor(Color.WHITE);
        whiteLine.setShape(GradientDrawable.RECTANGLE);
        whiteLine.setSize(100, 1);
        whiteLine.setAlpha(75);

        // Add 3 layers onto the Listview seperator. One base layer, one shadow and one highlight
        Drawable[] drawables = new Drawable[]{baseDrawable, blackLine, whiteLine};
        LayerDrawable listSeparator = new LayerDrawable(drawables);
        // Set inset around the highlight to give the effect of a shadow to the divider, starting
        // at 1 pixel below the top of the base layer.
        listSeparator.setLayerInset(2, 0, 1, 0, 0);
        // ----- End divider line -----

        return listSeparator;
    }

    /**
     * Single 1 px white line at alpha 115 (about 45% opaque), for a highlight edge.
     */
    public static GradientDrawable getWhiteHighlightLine() {
        GradientDrawable hightlight = new GradientDrawable();
        hightlight.setColor(Color.WHITE);
        hightlight.setShape(GradientDrawable.RECTANGLE);
        hightlight.setSize(100, 1);
        hightlight.setAlpha(115);
        return hightlight;
    }

    public static ColorDrawable getWindowBackground() {
        int color = ConfigurationManager.getConfig(context).getWindowBackground();
        return new ColorDrawable(color);
    }

    /**
     * Solid configured highlight color; getListColorStates uses it for pressed and selected rows.
     */
    public static ColorDrawable getHighlightDrawable() {
        int color = ConfigurationManager.getConfig(context).getHighlightColor();
        return new ColorDrawable(color);
    }


    /**
     * Flat navigation tile: the tab color darkened by 0.3 in HSV value, with a 1 px border.
     * Example: a tab color with value 0.9 becomes value 0.6 with the same hue and saturation.
     */
    public static GradientDrawable getNavigationBarTilePlain() {
        int color = getHsvChange(ConfigurationManager.getConfig(context).getNavigationTabColor(), (float)-0.3);
        GradientDrawable mDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{color,color});
        mDrawable.setShape(GradientDrawable.RECTANGLE);
        // 0xFF111111 is an opaque near-black.
        mDrawable.setStroke(1, 0xFF111111);

        return mDrawable;
    }

    /**
     * Defaults: fully opaque and outlined.
     */
    public static GradientDrawable getNavigationBackground(boolean isPressed) {
        return getNavigationBackground(isPressed, NO_ALPHA, LIST_WITH_STROKE);
    }

    /**
     * Outlined, with the given alpha.
     */
    public static GradientDrawable getNavigationBackground(boolean isPressed, int alpha) {
        return getNavigationBackground(isPressed, alpha, LIST_WITH_STROKE);
    }

    /**
     * Vertical gradient derived from the navigation tab color. The base is darkened by 0.2 in HSV
     * value; the normal face runs from that dark color at the bottom to 0.1 lighter at the top,
     * and the pressed face from 0.1 lighter to a further 0.2 lighter. Example with value 0.8:
     * normal 0.6 to 0.7, pressed 0.7 to 0.9.
     */
    public static GradientDrawable getNavigationBackground(boolean isPressed, int alpha, boolean stroke) {
        int navColor = ConfigurationManager.getConfig(context).getNavigationTabColor();
        // Alpha is set on the base color first; getHsvChange passes the alpha of its input on to
        // its result, so all four derived stops carry it.
        if (alpha < NO_ALPHA) {
            navColor = GraphicsHelper.changeAlpha(navColor, alpha);
        }
        int darkColor = getHsvChange(navColor, -0.2f);
        int darkColorGrad = getHsvChange(darkColor, 0.1f);
        // Computed the same way as darkColorGrad, so the pressed face starts at the color where
        // the normal face ends.
        int lightColor = getHsvChange(darkColor, 0.1f);
        int lightColorGrad = getHsvChange(lightColor, 0.2f);

        GradientDrawable mDrawable;
        if (!isPressed) {
            // BOTTOM_TOP puts the first color at the bottom edge.
            mDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[]{darkColor, darkColorGrad});
        } else {
            mDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[]{lightColor, lightColorGrad});
        }

        // The outline is the list info color, 1 px wide, and is added only when stroke is true.
        if (stroke) {
            mDrawable.setGradientRadius((float) 0.8);
            mDrawable.setStroke(1, ConfigurationManager.getConfig(context).getListColorTextInfo());
        }
        return mDrawable;
    }

    /**
     * Resolves to the navigation tab text color in every state.
     */
    public static ColorStateList getNavigationTextColor() {
        int[][] states = new int[][]{new int[0], new int[0]};
        int[] colors = new int[] {
                ConfigurationManager.getConfig(context).getNavigationTabTextColor(),
                ConfigurationManager.getConfig(context).getNavigationTabTextColor()
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Flat tab fill: the configured tab background when pressed, the inactive tab color otherwise;
     * isRoundedCorners rounds only the top two corners by 7 px.
     */
    public static GradientDrawable getTabBackground(boolean isPressed, boolean isRoundedCorners) {
        GradientDrawable mDrawable;
        if (isPressed) {
            // get pressed color
            int color = ConfigurationManager.getConfig(context).getTabBackground();
            mDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{color, color});
        } else {
            // get not pressed color
            int color = ConfigurationManager.getConfig(context).getTabBackgroundIntactive();
            mDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{color, color});
        }
        mDrawable.setShape(GradientDrawable.RECTANGLE);
        if (isRoundedCorners) {
            mDrawable.setCornerRadii(new float[] {7, 7, 7, 7, 0, 0, 0, 0});
        }
        return mDrawable;
    }

    /**
     * Fill is always the window background; the pressed tab adds a 2 px outline in the list
     * separator color and 5 px corner rounding, so the selection shows only as a frame.
     */
    public static GradientDrawable getGalleryTabBackground(boolean isPressed) {
        int colorActive = ConfigurationManager.getConfig(context).getListSeparatorColor();
        int colorInactive = ConfigurationManager.getConfig(context).getWindowBackground();
        GradientDrawable mDrawable  = new GradientDrawable();
        mDrawable.setShape(GradientDrawable.RECTANGLE);
        mDrawable.setColor(colorInactive);
        if (isPressed) {
            mDrawable.setCornerRadius(5);
            mDrawable.setStroke(2, colorActive);
        }
        return mDrawable;
    }

    /**
     * Flat row fill by parity: an index with a nonzero remainder gives the odd-row color and an
     * even index the even-row color; for example index 3 gives getListColorOdd and index 4
     * getListColorEven.
     */
    public static GradientDrawable getListBackgroundSelected(int index) {
        int colorOdd = ConfigurationManager.getConfig(context).getListColorOdd();
        int colorEven = ConfigurationManager.getConfig(context).getListColorEven();
        int color = colorEven;
        if (index % 2 != LIST_EVEN) {
            color = colorOdd;
        }
        GradientDrawable mDrawable = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{color, color});
        mDrawable.setShape(GradientDrawable.RECTANGLE);
        return mDrawable;
    }

    /**
     * Same parity choice as getListBackgroundSelected(int), plus alpha. The requested alpha
     * replaces the color's alpha only when it is below 255 and the configured color is fully
     * opaque, so a color configured as translucent keeps its own alpha. Example: index 1 with
     * alpha 170 and an opaque odd color gives the odd color at alpha 170; with a configured alpha
     * of 200 the color comes back unchanged.
     */
    public static GradientDrawable getListBackgroundSelected(int index, int alpha) {
        int colorEven = ConfigurationManager.getConfig(context).getListColorEven();
        int colorOdd = ConfigurationManager.getConfig(context).getListColorOdd();
        int colorEvenAlpha = GraphicsHelper.getAlpha(colorEven);
        int colorOddAlpha = GraphicsHelper.getAlpha(colorOdd);
        int color;
        if (index % 2 != LIST_EVEN) {
            color = colorOdd;
            if (alpha < NO_ALPHA && colorOddAlpha == NO_ALPHA) {
                color = GraphicsHelper.changeAlpha(colorOdd, alpha);
            }
        } else {
            color = colorEven;
            if (alpha < NO_ALPHA && colorEvenAlpha == NO_ALPHA) {
                color = GraphicsHelper.changeAlpha(colorEven, alpha);
            }
        }
        GradientDrawable mDrawable = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{color, color});
        mDrawable.setShape(GradientDrawable.RECTANGLE);
        return mDrawable;
    }

    /**
     * Loads mp_playnub2x at alpha 170, returning null if the context is null or loading fails.
     */
    public static BitmapDrawable getMediaPlayerHandleBackground() {
        try {
            if (context == null) {
                return null;
            }
            BitmapDrawable mpHandle = (BitmapDrawable) context.getResources().getDrawable(R.drawable.mp_playnub2x);
            mpHandle.setAlpha(170);
            return mpHandle;
        } catch (Exception e) {
            Logger.loge(TAG, e.toString());
        } catch (OutOfMemoryError e2) {
            Logger.loge(TAG, "- OutOfMemory - " + e2.toString());
            Utils.finishActivity();
        }
        return null;
    }

    // Arrow-shaped button background tinted from the launcher footer color
    public static ShapeDrawable getProMediaPlayerButtonBackground() {
        // The launcher data's footer_rgba integer is the color source for this and the other media
        // player shapes.
        DataRow data = ConfigurationManager.getConfig(context).getLauncherData();
        Path path = new Path();
        path.moveTo(0, 0);
        // The second moveTo sets the start at (35, 0); the outline then runs to the tip at (48,
        // 21), back to (35, 42), along the bottom to (0, 42), up to (0, 0), and close() joins it
        // to (35, 0), forming a right-pointing arrow.
        path.moveTo(35, 0);
        path.lineTo(48, 21);
        path.lineTo(35, 42);
        path.lineTo(0, 42);
        path.lineTo(0, 0);
        path.close();
        // PathShape scales the 50 x 42 coordinate box to the drawable's bounds, so the tip at x 48
        // sits just short of the right edge at any size.
        ShapeDrawable shape = new ShapeDrawable(new PathShape(path, 50, 42));
        // Top color is the footer color brightened by 0.3 and the gradient fades back down by 0.3;
        // for example a footer value of 0.5 gives 0.8 at y 0 and 0.5 at y 50.
        int color = getHsvChange(data.getInt("footer_rgba"), 0.3f);
        // The gradient runs vertically from y 0 to y 50 in shape coordinates, past the 42-unit
        // height, so the bottom edge stops short of the darker stop; MIRROR only applies beyond y
        // 50.
        LinearGradient gradient = new LinearGradient(25, 0, 25, 50, new int[]{color,
                getHsvChange(color, -0.3f)}, null, Shader.TileMode.MIRROR);
        // With a shader set the paint draws the gradient, while the color set first still supplies
        // the paint's alpha.
        shape.getPaint().setColor(color);
        shape.getPaint().setShader(gradient);
        return shape;
    }

    // Screen-wide strip with a repeating pattern tinted from the launcher footer color
    public static ShapeDrawable getProMediaPlayerTexturedBackground() {
        // A strip the full display width and 35 units high, filled with a repeating 4 x 4 tile
        // from makeBitmap in the footer color darkened by 0.1; returns null on failure.
        try {
            WindowManager winMan = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // The display width in pixels is read at call time, so the shape is sized for the
            // orientation current when it is built.
            int width = winMan.getDefaultDisplay().getWidth();
            // Calculate the color based on provided perameters
            int color = getHsvChange(ConfigurationManager.getConfig(context).getLauncherData().getInt("footer_rgba"), -0.1f);
            // Make the bitmap image to be used as the shapes background pattern
            Bitmap bitmap = makeBitmap(color);
            //  Assign bitmap as the pattern image for the pro black media button
            Shader mShader1 = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            // Set the dimensions of the shape and create it
            Path path = new Path();
            // The second moveTo sets the start at (width, 0); the path then traces the right edge,
            // the bottom, and the left edge, and close() joins it back along the top.
            path.moveTo(0, 0);
            path.moveTo(width, 0);
            path.lineTo(width, 35);
            path.lineTo(0, 35);
            path.lineTo(0, 0);
            path.close();
            // The coordinate box matches the path, so the rectangle fills the drawable's bounds.
            ShapeDrawable shape = new ShapeDrawable(new PathShape(path, width, 35));
            // Apply the color and pattern to the final shape
            shape.getPaint().setColor(color);
            // The BitmapShader tiles the pattern across the shape in place of the flat color.
            shape.getPaint().setShader(mShader1);

            return shape;
        } catch (Exception e) {
            Logger.loge(TAG, e.toString());
        } catch (OutOfMemoryError e2) {
            Logger.loge(TAG, "- OutOfMemory - " + e2.toString());
            Utils.finishActivity();
        }
        return null;
    }

    // Rectangular button background tinted from the launcher footer color
    public static ShapeDrawable getProMediaPlayerButtonBackgroundPlain() {
        // Rectangular counterpart of getProMediaPlayerButtonBackground: a 45 x 35 box with the
        // same footer-derived gradient.
        DataRow data = ConfigurationManager.getConfig(context).getLauncherData();
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(45, 0);
        path.lineTo(45, 35);
        path.lineTo(0,35);
        path.lineTo(0,0);
        path.close();
        ShapeDrawable shape = new ShapeDrawable(new PathShape(path, 45, 35));
        int color = getHsvChange(data.getInt("footer_rgba"), 0.3f);
        // As in the arrow version the gradient spans y 0 to 50, beyond this shape's 35-unit
        // height, so even less of the darker end shows.
        LinearGradient gradient = new LinearGradient(25, 0, 25, 50, new int[]{color,
                getHsvChange(color, -0.3f)}, null, Shader.TileMode.MIRROR);
        shape.getPaint().setColor(color);
        shape.getPaint().setShader(gradient);
        return shape;
    }

    public static int getPlayerMainLabelColor() {
        return ConfigurationManager.getConfig(context).getPlayerMainLabelColor();
    }

    public static int getPlayerTimeLabelColor() {
        return ConfigurationManager.getConfig(context).getPlayerTimeLabelColor();
    }

    public static int getPlayerProgressColor() {
        return ConfigurationManager.getConfig(context).getPlayerProgressColor();
    }

    /**
     * Outlined by default.
     */
    public static StateListDrawable getNavigationColorStates(int alpha) {
        return getNavigationColorStates(alpha, true);
    }

    /**
     * Pressed, active and selected all use the lighter pressed face and other states the normal
     * face; each entry gets its own freshly built GradientDrawable.
     */
    public static StateListDrawable getNavigationColorStates(int alpha, boolean stroke) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, getNavigationBackground(true, alpha, stroke));
        drawable.addState(new int[]{android.R.attr.state_active}, getNavigationBackground(true, alpha, stroke));
        drawable.addState(new int[]{android.R.attr.state_selected}, getNavigationBackground(true, alpha, stroke));
        drawable.addState(new int[]{}, getNavigationBackground(false, alpha, stroke));
        return drawable;
    }

    /**
     * Rounded 10 px panel in the window background color.
     */
    public static GradientDrawable getProgressViewBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ConfigurationManager.getConfig(context).getWindowBackground());
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(10);
        return drawable;
    }

    /**
     * Fully transparent flat rectangle.
     */
    public static GradientDrawable getTransparentDrawable() {
        int color = Color.TRANSPARENT;
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{color, color});
        drawable.setShape(GradientDrawable.RECTANGLE);
        return drawable;
    }

    /**
     * Flat fill of color drawn at alpha 190 of 255, about 75% opaque.
     */
    public static GradientDrawable getSemiTransparentDrawable(int color) {
        GradientDrawable semiTransparentDrawable = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{color, color});
        semiTransparentDrawable.setAlpha(190);
        semiTransparentDrawable.setShape(GradientDrawable.RECTANGLE);

        return semiTransparentDrawable;
    }

    /**
     * Shifts a color's brightness by adding change to the HSV value component, keeping hue and
     * saturation. Example: a color with value 0.5 and change -0.2 comes out at value 0.3.
     * Color.HSVToColor returns an opaque color, so the input alpha A is passed along with it to
     * GraphicsHelper.changeAlpha.
     */
    public static int getHsvChange(int startColor, float change) {
        int R = Color.red(startColor);
        int G = Color.green(startColor);
        int B = Color.blue(startColor);
        int A = Color.alpha(startColor);
        float[] hsv = new float[3];

        // RGBToHSV fills hsv with hue in 0–360 and saturation and value in 0–1, which sets the
        // scale of change.
        Color.RGBToHSV(R, G, B, hsv);
        hsv[2] = (change + hsv[2]);
        int preAlpha = Color.HSVToColor(hsv);
        return GraphicsHelper.changeAlpha(preAlpha, A);
    }

    /**
     * Builds the 4 x 4 tile for the textured strip: filled with color, with the pixels at (0, 0)
     * and (2, 2) brightened by 0.05, so repeating the tile gives a fine diagonal dot pattern.
     */
    private static Bitmap makeBitmap(int color) {
        try {
            int color2 = getHsvChange(color, 0.05f);

            // RGB_565 has no alpha channel, so any translucency in color is lost in the tile.
            Bitmap bm = Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565);
            Canvas c = new Canvas(bm);
            // drawColor fills all 16 pixels before the two accent points are set.
            c.drawColor(color);
            Paint p = new Paint();
            p.setColor(color2);
            c.drawPoint(0, 0, p);
            c.drawPoint(2, 2, p);
            return bm;
        } catch (Exception e) {
            Logger.loge(TAG, e.toString());
        } catch (OutOfMemoryError e2) {
            Logger.loge(TAG, "- OutOfMemory - " + e2.toString());
            Utils.finishActivity();
        }
        return null;
    }

    /**
     * Navigation tab color under the tab_background_active resource; returns null when the
     * configuration or context is null or loading fails.
     */
    public static LayerDrawable getTabLayoutBackground(boolean isPressed) {
        try {
            if (ConfigurationManager.getConfig(context) == null || context == null) {
                return null;
            }
            ColorDrawable tabBackgroundColor = new ColorDrawable(
                    ConfigurationManager.getConfig(context).getNavigationTabColor());
            Drawable tabBackgroundBitmap;
            if (isPressed) {
                tabBackgroundBitmap = context.getResources().getDrawable(R.drawable.tab_background_active);
            } else {
                tabBackgroundBitmap = context.getResources().getDrawable(R.drawable.tab_background_active);
            }
            // add bitmap drawables to background
            Drawable[] drawables = new Drawable[]{tabBackgroundColor, tabBackgroundBitmap};
            return new LayerDrawable(drawables);
        } catch (Exception e) {
            Logger.loge(TAG, e.toString());
        } catch (OutOfMemoryError e2) {
            Logger.loge(TAG, "- OutOfMemory - " + e2.toString());
            Utils.finishActivity();
        }
        return null;
    }

    /**
     * Only a pressed tab gets a background: the navigation tab color with 10 px rounded top
     * corners under the tab_overlay gloss. When not pressed, or on failure, the result is null.
     */
    public static LayerDrawable getGlossyTabBackground(boolean isPressed) {
        LayerDrawable tabLayered = null;
        if (isPressed) {
            try {
                // Add color to tab background
                int color = ConfigurationManager.getConfig(context).getNavigationTabColor();
                GradientDrawable tabColor = new GradientDrawable();
                tabColor.setColor(color);
                tabColor.setShape(GradientDrawable.RECTANGLE);
                // Top two corners round by 10 px; the bottom corners stay square.
                tabColor.setCornerRadii(new float[]{10, 10, 10, 10, 0, 0, 0, 0});
                // Add tab gloss overlay
                Drawable tabGloss = context.getResources().getDrawable(R.drawable.tab_overlay);
                // Add to the box area 2 drawables, the layered overlay and the base color
                Drawable[] tabDrawables = new Drawable[]{tabColor, tabGloss};
                tabLayered = new LayerDrawable(tabDrawables);
            } catch (Exception e) {
                Logger.loge(TAG, e.toString());
            } catch (OutOfMemoryError e2) {
                Logger.loge(TAG, "- OutOfMemory - " + e2.toString());
                Utils.finishActivity();
            }
        }
        return tabLayered;
    }

    /**
     * Vertical separator 2 x 10 px: the odd-row color at alpha 170, then a black stripe and a
     * white stripe, each at alpha 80.
     */
    public static LayerDrawable getVerticalDivider() {
        GradientDrawable baseDrawable = new GradientDrawable();
        baseDrawable.setColor(ConfigurationManager.getConfig(context).getListColorOdd());
        baseDrawable.setShape(GradientDrawable.RECTANGLE);
        baseDrawable.setSize(2, 10);
        baseDrawable.setAlpha(170);

        Path path = new Path();
        RectF rect = new RectF(0, 0, 2, 10);
        path.addRect(rect, Path.Direction.CW);
        // The black path fills its whole 2 x 10 box, so after scaling it covers the full bounds.
        ShapeDrawable listSeparatorTop = new ShapeDrawable(new PathShape(path, 2, 10));
        listSeparatorTop.getPaint().setColor(Color.BLACK);
        // setColor also sets the paint's alpha from the color, so setAlpha must come after it or
        // the 80 would be overwritten.
        listSeparatorTop.getPaint().setAlpha(80);

        Path path1 = new Path();
        RectF rect1 = new RectF(2, 0, 4, 10);
        path1.addRect(rect1, Path.Direction.CW);
        // This path covers x 2 to 4 of a 4-wide box, so once scaled it covers only the right half
        // of the bounds, leaving the black stripe visible on the left.
        ShapeDrawable listSeparatorBottom = new ShapeDrawable(new PathShape(path1, 4, 10));
        listSeparatorBottom.getPaint().setColor(Color.WHITE);
        listSeparatorBottom.getPaint().setAlpha(80);
        // Add 3 layers onto the Listview seperator. One layer for top, one layer for bottom
        // and one layer for base color
        Drawable[] drawables = new Drawable[]{baseDrawable, listSeparatorTop, listSeparatorBottom};
        return new LayerDrawable(drawables);
    }

    /**
     * Action bar fill in the configured base color. Below Honeycomb (API 11) it layers the
     * action_bar_gloss resource at alpha 170 over the color; from Honeycomb on it is a plain
     * color. transparency drops the result to alpha 170.
     */
    public static Drawable getActionBarBackground(boolean transparency) {
        int color = ConfigurationManager.getConfig(context).getActionBarBaseColor();
        Drawable drawable;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            GradientDrawable bgColor = new GradientDrawable();
            bgColor.setColor(color);
            bgColor.setShape(GradientDrawable.RECTANGLE);

            Drawable bgGloss = context.getResources().getDrawable(R.drawable.action_bar_gloss);
            bgGloss.setAlpha(170);

            Drawable[] drawables = new Drawable[]{bgColor, bgGloss};
            LayerDrawable layered = new LayerDrawable(drawables);
            if (transparency) {
                // LayerDrawable.setAlpha passes the alpha to each layer, so the color layer also
                // becomes 170 and the gloss stays at 170.
                layered.setAlpha(170);
            }
            drawable = layered;
        } else {
            ColorDrawable cDrawable = new ColorDrawable(color);
            if (transparency) {
                cDrawable.setAlpha(170);
            }
            drawable = cDrawable;
        }

        return drawable;
    }

    /**
     * Modal frame stacked bottom to top: action_modal_shadow, the action_modal_color mask tinted
     * with the navigation tab color, the test_ios_overlay gradient and action_modal_highlight.
     * Resources come straight from AppContext.get() rather than the static context.
     */
    public static LayerDrawable makeActionModalFrame() {
        ConfigurationManager confMan = ConfigurationManager.getConfig(context);
        Resources rez = AppContext.get().getResources();

        // The casts require bitmap resources, and with no catch in this method any failure
        // propagates to the caller.
        BitmapDrawable shadow = (BitmapDrawable)rez.getDrawable(R.drawable.action_modal_shadow);

        BitmapDrawable color = getColoredBitmap(R.drawable.action_modal_color,
                confMan.getNavigationTabColor());

        BitmapDrawable gradient = (BitmapDrawable)rez.getDrawable(R.drawable.test_ios_overlay);

        BitmapDrawable highlight = (BitmapDrawable)rez.getDrawable(R.drawable.action_modal_highlight);

        LayerDrawable layered = new LayerDrawable(new Drawable[] { shadow, color, gradient, highlight });

        // Setting 255 on the LayerDrawable passes full opacity to every layer.
        layered.setAlpha(255);

        return layered;
    }

    public static final boolean STATE_PRESSED = true;
    public static final boolean STATE_NORMAL = false;

    public static final boolean STATE_ENABLED = true;
    public static final boolean STATE_DISABLED = false;

    public static final int TAB_ACTIVE = 0;
    public static final int TAB_INACTIVE = 1;

    /**
     * Speech-bubble pieces for list rows: fixed title and body text colors, a rounded body and a
     * triangular pointer, where pressed and selected switch to the list info color.
     */
    public static class ListBubble {

        /**
         * Pointer size in PathShape units; the drawable scales it to its bounds.
         */
        public static final int ARROW_WIDTH = 15;
        public static final int ARROW_HEIGHT = 30;

        /**
         * Built on first call and reused; its colors are constants, so the cached list never needs
         * rebuilding.
         */
        private static ColorStateList listBubbleTextColorTitle;

        /**
         * Title text is white when pressed and dark gray otherwise.
         */
        public static ColorStateList textColorTitle() {
            if (listBubbleTextColorTitle == null) {
                listBubbleTextColorTitle = new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_pressed},
                                new int[]{}
                        },
                        new int[]{
                                Color.WHITE,
                                Color.DKGRAY
                        }
                );
            }
            return listBubbleTextColorTitle;
        }

        private static ColorStateList listBubbleTextColorBody;

        /**
         * Same lazy cache for body text: white when pressed, black otherwise.
         */
        public static ColorStateList textColorBody() {
            if (listBubbleTextColorBody == null) {
                listBubbleTextColorBody = new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_pressed},
                                new int[]{}
                        },
                        new int[]{
                                Color.WHITE,
                                Color.BLACK
                        }
                );
            }
            return listBubbleTextColorBody;
        }

        /**
         * Bubble body with 12 px corners: light gray when whiteBackground is true, white
         * otherwise, and the list info color when pressed or selected. Stroke width 0 with a
         * transparent color gives no outline.
         */
        public static StateListDrawable backgroundColorStates(boolean whiteBackground) {

            StateListDrawable bubble = new StateListDrawable();

            GradientDrawable regularBubble;
            if (whiteBackground) {
                regularBubble = getDrawableWithRoundCorners(
                        Color.LTGRAY,
                        Color.LTGRAY,
                        12,
                        0x00000000,
                        0,
                        NO_ALPHA);

            } else {
                regularBubble = getDrawableWithRoundCorners(
                        Color.WHITE,
                        Color.WHITE,
                        12,
                        0x00000000,
                        0,
                        NO_ALPHA);

            }
            // The info color is read on each call, unlike the cached text colors.
            int info = ConfigurationManager.getConfig(context).getListColorTextInfo();
            GradientDrawable selectedBubble = getDrawableWithRoundCorners(
                    info,
                    info,
                    12,
                    info,
                    0,
                    NO_ALPHA);

            bubble.addState(new int[] {android.R.attr.state_pressed}, selectedBubble);
            bubble.addState(new int[] {android.R.attr.state_active}, regularBubble);
            bubble.addState(new int[] {android.R.attr.state_selected}, selectedBubble);
            bubble.addState(new int[] {}, regularBubble);

            return bubble;
        }

        /**
         * Triangle 15 wide and 30 tall in the same colors as backgroundColorStates. Pointing
         * right, the tip is at (15, 15) on the right edge; pointing left, the tip is at (0, 15)
         * with the flat side on the right.
         */
        public static StateListDrawable arrowColorStates(boolean pointRight, boolean whiteBackground) {

            Path path = new Path();
            if (pointRight) {
                path.moveTo(0, 0);
                // ARROW_HEIGHT / 2 is integer division: 30 / 2 = 15.
                path.lineTo(ARROW_WIDTH, ARROW_HEIGHT/2);
                path.lineTo(0, ARROW_HEIGHT);
                path.lineTo(0, 0);
                path.close();
            } else {
                path.moveTo(ARROW_WIDTH, 0);
                path.lineTo(ARROW_WIDTH, ARROW_HEIGHT);
                path.lineTo(0, ARROW_HEIGHT/2);
                path.lineTo(ARROW_WIDTH, 0);
                path.close();
            }
            // Both state shapes share the one path object, but each ShapeDrawable has its own
            // paint, so their colors differ.
            ShapeDrawable regular = new ShapeDrawable(new PathShape(path, ARROW_WIDTH, ARROW_HEIGHT));
            if (whiteBackground) {
                regular.getPaint().setColor(Color.LTGRAY);
            } else {
                regular.getPaint().setColor(Color.WHITE);
            }

            ShapeDrawable selected = new ShapeDrawable(new PathShape(path, ARROW_WIDTH, ARROW_HEIGHT));
            selected.getPaint().setColor(ConfigurationManager.getConfig(context).getListColorTextInfo());

            StateListDrawable arrow = new StateListDrawable();
            arrow.addState(new int[] {android.R.attr.state_pressed}, selected);
            arrow.addState(new int[] {android.R.attr.state_active}, regular);
            arrow.addState(new int[] {android.R.attr.state_selected}, selected);
            arrow.addState(new int[] {}, regular);

            return arrow;
        }
    }
}
