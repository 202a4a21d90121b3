/*
 * Resolves colours for icons from themes. resolveResourceId finds a theme referenced by an
 * attribute, getThemedContext applies it, getTextColor gives the active colour there, and
 * getInactiveColor dims that colour with the same context's disabled alpha. resolveColor is the
 * shared lookup for a single colour attribute.
 */
package com.mivorio.dev759478.app844942;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the screens' icon colours: the toolbar theme's active and inactive colours,
 * and colours of the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource (such as a theme) the theme attribute refers to; 0 if it does not resolve.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a chain of attribute references is followed to the final
        // resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context styled with the theme (or theme overlay) themeRes on top of its own theme.
     */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The active colour of a themed context: its primary text colour.
     */
    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The inactive variant of an active colour: dimmed by the themed context's disabled alpha.
     */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // With no disabledAlpha in the theme, the factor is 1 and the colour comes back unchanged.
        float disabledAlpha = values.getFloat(0, 1f);
        values.recycle();
        // activeColor >>> 24 is the alpha byte read unsigned. An opaque colour (255) with
        // disabledAlpha 0.5 gets alpha round(127.5) = 128, while its RGB stays the same.
        return ColorUtils.setAlphaComponent(activeColor, Math.round((activeColor >>> 24) * disabledAlpha));
    }

    /**
     * The colour the theme attribute gives (a colour state list's default colour); 0 if none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        // getColor returns a colour state list's default colour; 0 (transparent) when the
        // attribute is unset.
        int color = values.getColor(0, 0);
        // The TypedArray goes back to the system here and must not be read afterwards.
        values.recycle();
        return color;
    }
}
