/*
 * Shadows Activity so that showDialog also runs onPrepareDialog for a dialog that already exists
 * before showing it, making a re-shown dialog refresh its contents.
 */
package com.mivorio.dev759478.app844942;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part: Activity's managed dialogs as on Android, where showDialog prepares a dialog
 * on every show. Robolectric's ShadowActivity prepares one only when it creates it, so a dialog
 * shown again kept what it showed before. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            // onPrepareDialog is protected, so it is reached through the reflector. On a first
            // show the dialog is still null, and the superclass creates and prepares it as before.
            reflector(ActivityReflector.class, realActivity).onPrepareDialog(id, dialog, args);
        }
        return super.showDialog(id, args);
    }
}
