/*
 * Turns the application's label into text. resolve captures the label's resource id once.
 * getAppName then reads that string resource, or, when the id is 0, asks the package manager's
 * loadLabel, which also covers a label that is not a resource.
 */
package com.mivorio.dev759478.app844942;

import android.content.Context;

/**
 * The app's name, which the share text falls back to. A screen resolves the id of the app's label
 * once and keeps it; the name is read from it when needed.
 */
public final class AppNameResolver {

    private AppNameResolver() {
    }

    /**
     * The resource id of the app's label (0 if the label is not a resource).
     */
    public static int resolve(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int labelRes) {
        return labelRes != 0 ? context.getString(labelRes)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
