/*
 * Opens the home screen or the activity named by -Dscreen, lets pending work settle, and prints
 * the visible texts plus any dialog, toast, started activity or changed default sounds. Each
 * comma-separated -Ddo step is then applied through act, followed by another settle and print. The
 * final activity's decor view is drawn into a bitmap and written as a PNG. act may replace the
 * current activity on rotate, so its return value is carried forward.
 */
package com.mivorio.dev759478.app844942;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: the host's part of running the app. Launches the home screen, or the screen named by
 * -Dscreen (opened from the home screen), under Robolectric, prints the texts it shows and writes
 * its screenshot to -Dscreenshot (target/screenshot.png). The host (stand-in content server, media
 * info, storage) is set up first. -Ddo takes a user's input, comma-separated, each followed by
 * what the screen then shows: tap:ROW, context:ROW:ITEM TITLE, click:VIEW ID, menu:ITEM ID (home
 * is up), dialog:BUTTON (-1 positive, -2 negative), rotate, wait.
 * Run: mvn -q test -Dtest=StartApp [-Dscreen=Audio380089] [-Ddo=tap:0,click:pause]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.setUp();
        // Defaults to HomeActivity. The name is resolved inside this test class's package, so it
        // must be a simple class name.
        String screen = System.getProperty("screen", "HomeActivity");
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        // A player screen is opened from the home screen, and its playlist is loaded or expanded.
        Activity activity = type == HomeActivity.class ? Robolectric.setupActivity(HomeActivity.class) : Host.open(type);
        settle();
        show(activity);
        // An unset -Ddo splits into a single empty string, which is skipped.
        for (String action : System.getProperty("do", "").split(",")) {
            if (!action.isEmpty()) {
                System.out.println("== " + action);
                // A limit of 3 keeps colons inside a context item title, e.g. "context:2:Play:
                // now" gives {"context", "2", "Play: now"}.
                activity = act(activity, action.split(":", 3));
                settle();
                show(activity);
            }
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and drawing relies on the native
        // graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("screenshot", "target/screenshot.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private static Activity act(Activity activity, String[] action) throws Exception {
        switch (action[0]) {
            case "tap":
                row(activity, Integer.parseInt(action[1])).performClick();
                break;
            case "context":
                // The menu is built as a long press would build it. Every item whose title matches
                // is passed to onContextItemSelected.
                ContextMenuBuilder menu = new ContextMenuBuilder(activity);
                row(activity, Integer.parseInt(action[1])).createContextMenu(menu);
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.getTitle().toString().equals(action[2])) {
                        activity.onContextItemSelected(item);
                    }
                }
                break;
            case "click":
                activity.findViewById(id(activity, action[1])).performClick();
                break;
            case "menu":
                // "home" maps to the framework's up item; any other name is looked up as an id.
                shadowOf(activity).clickMenuItem("home".equals(action[1]) ? android.R.id.home : id(activity, action[1]));
                break;
            case "dialog":
                Dialog dialog = ShadowDialog.getLatestDialog();
                int button = Integer.parseInt(action[1]);
                (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(button)
                        : ((android.support.v7.app.AlertDialog) dialog).getButton(button)).performClick();
                break;
            case "rotate":
                // Recreating through Host.screen yields a new activity instance, which is then
                // used for the following steps.
                Host.screen.recreate();
                activity = Host.screen.get();
                break;
            // Unknown actions, "wait" among them, do nothing here; the settle after each step is
            // what lets pending work run.
            default:
                break;
        }
        return activity;
    }

    private static View row(Activity activity, int position) throws Exception {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // Scrolling and settling make sure a view holder exists for the position before it is
        // looked up.
        recycler.scrollToPosition(position);
        settle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int id(Activity activity, String name) {
        // Resolves an id name in the app's package; an unknown name yields 0.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static void settle() throws Exception {
        // Ten rounds of Host.settle let work that schedules further work run through.
        for (int i = 0; i < 10; i++) {
            Host.settle();
        }
    }

    private static void show(Activity activity) {
        System.out.println(texts(activity.getWindow().getDecorView(), new StringBuilder()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog: " + texts(dialog.getWindow().getDecorView(), new StringBuilder()));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
            // Resetting the toasts makes each toast print only once.
            ShadowToast.reset();
        }
        Intent started;
        // Drains every started activity so each one is printed once.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("-- started: " + started);
        }
        String sounds = "";
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            sounds += " " + RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        }
        // The three default sound URIs are printed only when they differ from the last print,
        // which the static field remembers across calls.
        if (!sounds.equals(StartApp.sounds)) {
            System.out.println("-- default ringtone, notification and alarm sounds:" + sounds);
            StartApp.sounds = sounds;
        }
    }

    private static String sounds = "";

    /** The texts the view shows, one after another. */
    private static StringBuilder texts(View view, StringBuilder texts) {
        // A view that is not VISIBLE is skipped together with its children. Non-empty texts are
        // joined with " | " in depth-first order.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.append(texts.length() > 0 ? " | " : "").append(((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts(((ViewGroup) view).getChildAt(i), texts);
                }
            }
        }
        return texts;
    }
}
