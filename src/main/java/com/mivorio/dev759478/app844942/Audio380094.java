/*
 * Plays one fixed playlist through a bound audio service and shows its transport controls, seek
 * bar, time labels, track title and a list of tracks with per-track context actions such as
 * setting a ringtone, sharing, caching a download and showing track info. The playlist comes from
 * one of two places. It is either built straight from resource arrays, or produced by a playlist
 * manager service that loads or expands it and announces the result by local broadcast, after
 * which syncPlaylistWithService hands it to the audio service. onStart binds the audio and cache
 * services and registers four local receivers, and onStop releases all of them, so every
 * service-dependent path checks the service field for null. Playback state reaches the screen
 * through AudioServiceReceiver broadcasts and through progressUpdater, which polls the service
 * once a second while it plays. Shuffle and repeat modes are saved in a private preferences file
 * and copied onto both the activity's list and the service's list.
 */
package com.mivorio.dev759478.app844942;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as both callbacks of PlaylistAdapter,
 * which is why refreshPlaylistView passes this activity three times when it builds the adapter.
 */
public class Audio380094 extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ItemContextListener
{
    /**
     * Background colour for the music controls bar, taken from onToolbarSwatchReady when it
     * reports a colour other than -1.
     */
    private int toolbarColor;

    private static boolean loggingEnabled = true;

    /**
     * String resource id for the app name, with -1 meaning not yet resolved. onCreate fills it
     * from AppNameResolver, and both share paths use it for their fallback "listening to" text
     * when no track text exists.
     */
    int appLabelRes = -1;

    /**
     * One checker is shared by every instance of this activity. isParentReachable passes it this
     * activity together with the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Holds a ringtone request across the permission dialogs and the system settings screen, with
     * -1 meaning none. The codes 1, 2 and 3 (ringtone, notification, alarm) match the context menu
     * group ids and also serve as the runtime permission request codes, so
     * onRequestPermissionsResult can map a result back to its action.
     */
    private int pendingAction = -1;
    /**
     * Index of the track that pendingAction applies to. It is cleared to -1 together with
     * pendingAction on every completion, denial and cancel path.
     */
    private int pendingIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private AudioType audioType = AudioType.STREAM;

    /**
     * Created lazily and then reused, so each new message replaces the text of the same toast
     * instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are dropped without showing anything, which is what lets the menu
     * paths pass a null message to setShuffleMode and setRepeatMode.
     */
    private void showToast(String message)
    {
        if ( (message != null) && (message.length() > 0) )
        {
            if ( toast == null )
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null )
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Lowercases the prefix and appends the suffix, giving "audio_event".
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starting colour, kept until applyTheme runs. themeColor tints the play, pause, prev and next
     * buttons and the title and time labels.
     */
    private int themeColor = 0xDFFFFFFF;
    /**
     * Colour used for the shuffle and repeat indicators when their mode is off. applyTheme derives
     * it from themeColor.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Holds the last text passed to setTrackTitle, even while the title view is missing. Several
     * paths compare it with the no_track string, and it is saved in the instance state so it
     * survives recreation.
     */
    private String statusText;

    /**
     * A URL counts as new when it is non-null and differs from lastBadUri. While lastBadUri is
     * null, every non-null URL is new. If "u" is the current lastBadUri, then "u" is not new and
     * "v" is.
     */
    private boolean isNewUri(String theUrl)
    {
        return ( (theUrl != null) && !theUrl.equals(lastBadUri) );
    }

    /**
     * Set to the result of bindService in onStart and set true again on connect. While it is true,
     * onStart does not bind again and onStop unbinds.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Set only in onServiceConnected. It stays assigned after a disconnect and is cleared in
     * onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop. Together with serviceBound it keeps
     * onStart and playTrackAt from issuing a second bind while one is pending.
     */
    private boolean serviceBinding = false;

    /**
     * Each receiver field is non-null exactly while it is registered with localBroadcastManager.
     * onStart creates and registers it, and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * These flags gate their context menu entries, and onContextItemSelected checks them again
     * before acting. All of them start true here.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Reconciles the cache against the playlist. It is started when the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Looks the view up on first use and caches it. When the layout lacks the view, the call does
     * nothing.
     */
    private void setTotalTimeText(String totalTimeText)
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTimeText(String currentTimeText)
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Counts as playing this list whenever the service holds the same playlist, whatever its
     * playback state, so a paused or stopped service on this list also returns true. Returns false
     * when either side is missing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) &&
               (playlist != null) &&
                (
                playlist.isSamePlaylist(audioService.getPlaylist())
                );
    }

    /**
     * Static and given the activity explicitly because CacheSyncTask calls it from its background
     * thread. It returns true only when the cache service is bound, the name is non-empty and the
     * file at the service's cache path exists on disk.
     */
    private static boolean isCacheFileReady(Audio380094 activity, String cacheName)
    {
        return ( (activity.audioCacheService != null) &&
                            (cacheName != null) &&
                            (cacheName.length() > 0) &&
                            (new File(activity.audioCacheService.getCachePath(cacheName)).exists()) );
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause is shown only when showPause is true
     * and the service holds this list. For example, showPause true while the service plays another
     * list still shows play.
     */
    private void updatePlayControls(boolean showPause)
    {
        boolean isPlaying = (showPause && isPlayingThisPlaylist());
        if ( playButton == null )
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            if ( isPlaying )
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null )
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            if ( isPlaying )
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Toggles the current time label on and off while playback is paused.
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
    {
        // Applies blinkVisible and then flips it. Because the field starts false, the first tick
        // hides the label, the second shows it, and so on. Without a looked-up view, the tick
        // changes nothing and the flag keeps its value.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The visibility the next blink tick will apply. stopBlink does not reset it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the no-argument constructor during construction, so it posts to the looper of
     * the thread that builds the activity. showTrackInfo and onPrepareDialog post their dialog
     * work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Stops the toggling and forces the label visible, so a pause that ends on a hidden tick does
     * not leave the time missing. It does nothing if the time view has not been looked up yet.
     */
    void stopBlink()
    {
        if ( (blinkHelper != null) && (currentTimeView != null) )
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static void startBlink(Audio380094 activity)
    {
        if (activity.blinkHelper != null)
        {
            activity.blinkHelper.start();
        }
    }

    /**
     * Looks up the seek bar if needed, then zeroes the bar and the current time label. The label
     * is set even when the layout has no seek bar.
     */
    private static void resetProgress(Audio380094 activity)
    {
        if (activity.seekBar == null)
        {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null)
        {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTimeText("0:00");
    }

    /**
     * Reads both modes through the preference-backed getters, so the indicators show the saved
     * modes rather than whatever the current list carries.
     */
    private static void updateModeIndicators(Audio380094 activity)
    {
        activity.updateShuffleIndicator(activity.getShuffleMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    private static boolean refreshOnPlayingEnabled()
    {
        return true;
    }

    private static boolean debugLoggingEnabled()
    {
        return false;
    }

    private static boolean nowPlayingUpdatesEnabled()
    {
        return true;
    }

    /**
     * Returns false, so every setAutoPlay(shouldAutoStart()) call turns auto-play off on the
     * service.
     */
    private static boolean shouldAutoStart()
    {
        return false;
    }

    static String getTimeText(int position)
    {
        return TimeFormat.format(position);
    }

    /**
     * Maps a RingtoneManager type to its display label, for use in the error toasts of
     * startSetRingtoneService. Any type other than the three shown throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int resId;
        switch ( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    /**
     * Stores the text in statusText before touching the view, so comparisons and saved state see
     * the text even when the title view is absent.
     */
    private void setTrackTitle(String titleToDisplay)
    {
        statusText = titleToDisplay;
        if ( titleView == null )
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if ( titleView != null )
        {
            titleView.setText(titleToDisplay);
        }
    }

    /**
     * Null until onCreate builds it or a PlaylistManagerReceiver broadcast delivers it.
     * onServiceConnected may replace it with the service's own object when both describe the same
     * list.
     */
    private Playlist playlist;
    private CacheEventListener pendingTask;

    /**
     * True while the track info dialog is meant to be shown. It is set just before showDialog and
     * cleared by the dialog's OK button and by cancel. onPrepareDialog fills the views only while
     * it is set.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is pending. It is saved as a parcelable in
     * onSaveInstanceState and read back in onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    CancelableMetadataTask trackInfoTask;
    /**
     * Declared volatile, so a write from another thread is seen by isNewUri on the main thread.
     */
    volatile String lastBadUri;
    private View trackInfoView;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need the playlist manager.
     * It decides between the load path and the direct build in onCreate, and decides whether
     * onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays once the service and playlist are both present. onCreate
     * sets it false, and each consumer sets it false again after acting.
     */
    private boolean autoPlayFirst;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner request made before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner when it sees the flag, and stopRefreshAnimation
     * clears it.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu. It is set for expandable lists
     * and restored from saved state.
     */
    private boolean needRefresh;

    private String formatNowPlaying(AudioItem theAudioItem)
    {
        // Builds "title (artist, album, year) url", skipping missing parts. For example, title
        // "Song", artist "Band", year "1999" and url "u" give "Song (Band, 1999) u". Without a
        // title only the URL is used. With neither, the result is empty.
        String trackDisplayText = "";
        if ((theAudioItem != null) && (theAudioItem.title != null) && (theAudioItem.title.length() > 0))
        {
            String theTitle = theAudioItem.title;
            String theArtist = theAudioItem.artist;
            String theAlbum = theAudioItem.album;
            String theYear = theAudioItem.year;

            boolean hasArtist = ((theArtist != null) && (theArtist.length() > 0));
            boolean hasAlbum = ((theAlbum != null) && (theAlbum.length() > 0));
            boolean hasYear = ((theYear != null) && (theYear.length() > 0));

            trackDisplayText = theTitle;
            if (hasArtist || hasAlbum || hasYear)
            {
                trackDisplayText += " (";
                // Separators go only between parts that exist. For example, album "A" and year
                // "1999" without an artist give " (A, 1999)", and a lone year gives " (1999)".
                if (hasArtist)
                {
                    trackDisplayText += theArtist;
                    if (hasAlbum)
                    {
                        trackDisplayText += ", " + theAlbum;
                    }
                    if (hasYear)
                    {
                        trackDisplayText += ", " + theYear;
                    }
                }
                else if (hasAlbum)
                {
                    trackDisplayText += theAlbum;
                    if (hasYear)
                    {
                        trackDisplayText += ", " + theYear;
                    }
                }
                else if (hasYear)
                {
                    trackDisplayText += theYear;
                }
                trackDisplayText += ")";
            }
            // The URI is appended only when hasWebUri reports a web address, so other URIs do not
            // appear after a titled track.
            if (theAudioItem.hasWebUri())
            {
                if (trackDisplayText.length() > 0)
                {
                    trackDisplayText += " ";
                }
                trackDisplayText += theAudioItem.uri;
            }
        }
        else if ((theAudioItem != null) && (theAudioItem.uri != null) && (theAudioItem.uri.length() > 0))
        {
            trackDisplayText = theAudioItem.uri;
        }
        // A non-empty result is wrapped in the listening_to format string. An empty string tells
        // the callers to use their own fallback.
        return trackDisplayText.length() > 0 ? getString(R.string.listening_to, trackDisplayText) : "";
    }

    /**
     * Stores the request before checking, because the rationale dialog and the permission result
     * both complete it later from the fields. When storage access is already granted, the service
     * starts at once for codes 1, 2 or 3, and the pending fields are cleared for any code.
     */
    private void setRingtoneWithPermission(int action, int index)
    {
        pendingAction = action;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The request code is read from pendingAction at the moment OK is
                                // pressed, so onRequestPermissionsResult receives the same 1, 2 or
                                // 3 that started the request.
                                ActivityCompat.requestPermissions(Audio380094.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingAction = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface theDialog)
                    {
                        pendingAction = -1;
                        pendingIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            }
            else
            {
                // No rationale is needed, so the request is sent directly and its action doubles
                // as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        }
        else
        {
            switch (action)
            {
                case 1:
                {
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingAction = -1;
            pendingIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by its button argument.
     * Dismissing the dialog without a button goes to the cancel listener instead.
     */
    private void showPermissionDialog(String theMessage, DialogInterface.OnClickListener theClickListener, DialogInterface.OnCancelListener theCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(theMessage)
                .setPositiveButton(android.R.string.ok, theClickListener)
                .setNegativeButton(android.R.string.cancel, theClickListener)
                .setOnCancelListener(theCancelListener)
                .create()
                .show();
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the method returns true
     * there. From API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Sends the user to the system write-settings screen for this app with request code 50.
     * onActivityResult then re-checks canWrite and continues through setRingtoneWithPermission.
     * For example, action 2 at index 5 goes through OK, the settings screen and back, then calls
     * setRingtoneWithPermission(2, 5), which still checks storage permission before starting the
     * notification-sound service.
     */
    private void requestWriteSettingsPermission(int action, int index)
    {
        pendingAction = action;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI selects this app's own entry on the settings screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev759478.app844942"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingAction = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingAction = -1;
                pendingIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Request codes 1 to 3 are the ringtone actions from setRingtoneWithPermission. An empty
     * grantResults array, as delivered for an interrupted request, counts as a denial. The pending
     * fields are cleared afterwards on every path, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtoneService(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingAction = -1;
        pendingIndex = -1;
    }

    /**
     * Only code 50, the return from the write-settings screen, is handled here. The request is
     * resumed only if the grant now exists and both pending values are still set. A denial drops
     * the request. Every code is also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if ((pendingAction != -1) && (pendingIndex != -1))
                    {
                        setRingtoneWithPermission(pendingAction, pendingIndex);
                    }
                }
                else
                {
                    pendingAction = -1;
                    pendingIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * A missing TelephonyManager is treated as a phone, so the method returns true. Only a device
     * reporting PHONE_TYPE_NONE returns false, which hides the ringtone entry and makes
     * startSetRingtoneService refuse ringtones.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Puts a progress view into the refresh action when the menu item already exists. Otherwise it
     * sets progressWhenReady so onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void startRefreshAnimation()
    {
        boolean deferAnimation = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            deferAnimation = false;
        }
        progressWhenReady = deferAnimation;
    }

    /**
     * Also clears the deferred request, so a menu created later does not start a spinner for work
     * that has already finished.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * The current index is set on the list first. The item is then taken from the adapter rather
     * than the list. Without an adapter item or a bound service object, nothing is sent to the
     * service.
     */
    private void playTrackAt(int theIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(theIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem itemToPlay = (adapter != null) ? adapter.getItem(theIndex) : null;
        if (itemToPlay != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                // Before every explicit play request, playerType is reset to 0 and auto-start is
                // turned off. The chosen track travels in the TRACK_INDEX extra.
                audioService.playerType = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                         audioService.getPlayAction(),
                         null,
                         this,
                         audioService.getClass());

                intent.putExtra("com.mivorio.dev759478.app844942.extra.TRACK_INDEX", theIndex);
                startService(intent);

                // Dropping the cached title view makes the next setTrackTitle look the view up
                // again.
                titleView = null;
                // When the service is not yet bound, the play intent is also used to bind.
                // onServiceConnected then calls refreshUi, which is why the early return skips it
                // here.
                if (!serviceBound)
                {
                   serviceBinding = true;
                   bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                   return;
                }
                refreshUi();
            }
        }
    }

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, with -1 meaning none.
     * onServiceConnected or refreshPlaylistView consumes it and resets it to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Display rotation captured in onCreate. It keeps -1 when no display is returned.
     */
    private int rotation = -1;

    /**
     * A named private file that holds only the shuffle and repeat modes. It is separate from
     * getPreferences, the activity's own file, which stores the list scroll position and player
     * state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev759478.app844942.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Because getString is given the OFF name as its default, savedMode is null only when prefs
     * itself is null. A fresh install therefore reads OFF rather than the playlist's mode. A
     * stored name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode savedMode = (prefs != null) ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
        if (savedMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            savedMode = Playlist.RepeatMode.OFF;
        }
        return savedMode;
    }

    /**
     * Follows the same pattern as getRepeatMode, with SEQUENTIAL as the default name stored or
     * assumed.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistShuffleMode savedMode = (prefs != null) ?
                Playlist.PlaylistShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name())) :
                null;
        if (savedMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            savedMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
        }
        return savedMode;
    }

    /**
     * Metadata counts only when it is a different object from TrackMetadata.empty(), since the
     * comparison is by reference. For example, item title "Radio" with stream song "Tune" gives
     * "Radio", two line separators and then "Tune". A non-zero streamStatus reads as online.
     * Artist, album and year are always emptied, so those dialog sections stay hidden.
     */
    private static void fillTrackInfo(Audio380094 activity, AudioItem theInfo, TrackMetadata theMetadata)
    {
        String shoutcastText;
        if ((theMetadata != null) && (theMetadata != TrackMetadata.empty()))
        {
            String newline = System.getProperty("line.separator");
            activity.trackInfoTitle = (theMetadata.getSongTitle().length() > 0) ?
                    theInfo.title + newline + newline + theMetadata.getSongTitle() : theInfo.title;
            shoutcastText = new StringBuilder()
                    .append(activity.getString((theMetadata.streamStatus != 0) ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(activity.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(theMetadata.currentListeners), Integer.valueOf(theMetadata.uniqueListeners))).append(newline)
                    .append(activity.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(theMetadata.peakListeners))).append(newline)
                    .append(activity.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(theMetadata.maxListeners))).append(newline)
                    .append(activity.getString(R.string.metadata_bitrate,
                            Integer.valueOf(theMetadata.bitrate))).toString();
        }
        else
        {
            activity.trackInfoTitle = theInfo.title;
            shoutcastText = "";
        }
        activity.trackInfoShoutcast = shoutcastText;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = theInfo.description;
    }

    /**
     * The pending task and item are cleared at once, so a cancel that arrives afterwards no longer
     * finds a fetch to stop. The dialog calls are then posted to the handler's thread.
     */
    void showTrackInfo(final AudioItem theInfo, final TrackMetadata theMetadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog dismisses the progress dialog and discards its instance, so the
                    // next showDialog for it creates a new one and onPrepareDialog starts a fresh
                    // fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(Audio380094.this, theInfo, theMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUri(theInfo.uri);
                }
            });
        }
    }

    // Drops the finished request, as showTrackInfo does first.
    void clearTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // The fields reach the dialog's views in onPrepareDialog. Each newly shown dialog starts at
    // the top; only a restore keeps a saved offset.
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;


    /**
     * Builds each managed dialog once, with onPrepareDialog filling it on every show. The info
     * dialog's inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch ( id )
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);

                int layoutID = R.layout.audio_track_info;
                // Replaced each time the dialog is created, so onPrepareDialog always finds the
                // views of the current dialog.
                this.trackInfoView = factory.inflate(layoutID, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface theDialog, int theButton)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface theDialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                // An indeterminate progress dialog for the fetch. Cancelling it while a task runs
                // cancels the task, clears the pending state and removes the dialog.
                ProgressDialog dialg = new ProgressDialog(this);
                dialg.setMessage(getString(R.string.getting_track_info));
                dialg.setIndeterminate(true);
                dialg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface theDialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            Audio380094.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = dialg;
                break;
            }
            default:
            {
                return super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, including restored dialogs, so the text is rebuilt from the fields
     * each time. Each of the artist, album, year, stream and description sections shows its
     * heading, divider and text only when its field is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        TextView textView;
        View headerView;
        View lineView;
        super.onPrepareDialog(id, dialog);

        switch ( id )
        {
            case DIALOG_TRACK_INFO:
            {
                // When the flag is off, the views keep whatever text they last had.
                if ( (showingTrackInfo) && (trackInfoView != null) )
                {
                    final ScrollView scrollView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if ( textView != null )
                    {
                        // An empty or null title shows the track_has_no_title text instead.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posting delays the scroll until the queued layout has run, when
                                // the description has its height. The offset is restored only when
                                // a description is shown.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headerView != null)
                        {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Chooses the fetch by item type. A live stream uses MetadataFetchTask on its URL,
                // an asset uses AssetMetadataTask on a file descriptor, and anything else uses
                // RemoteTrackInfoTask. In every case the task is stored in trackInfoTask so it can
                // be cancelled.
                final AudioItem item = this.trackInfoItem;
                // With no item, this dialog is removed with a toast and no fetch starts.
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Audio380094ErrorRunnable(this));
                    }
                    break;
                }
                if (item.type.isLiveStream())
                {
                    String getTrackInfoUrl = item.uri;

                    // A stream URL equal to lastBadUri skips the network fetch and shows empty
                    // metadata at once.
                    if (isNewUri(getTrackInfoUrl))
                    {
                        // Re-stored so onSaveInstanceState saves the pending item while the fetch
                        // runs.
                        this.trackInfoItem = item;
                        MetadataFetchTask.ResultListener metadataFetchListener =
                                new Audio380094ResultListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(metadataFetchListener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{getTrackInfoUrl});
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    String getTrackInfoUrl = item.uri;

                    this.trackInfoItem = item;
                    TrackInfoListener trackInfoListener =
                            new Audio380094TrackInfoListener(this, item);
                    if (item.isAsset())
                    {
                        AssetMetadataTask fetchTask = new AssetMetadataTask(trackInfoListener);
                        trackInfoTask = fetchTask;
                        try
                        {
                            String path = getTrackInfoUrl;
                            // Asset paths are relative to the list's folder when it has one:
                            // folder "tracks" and url "a.mp3" give "tracks/a.mp3". A playlist still
                            // loading gives no folder, and a missing asset falls back below.
                            String targetFolder = playlist != null ? playlist.assetFolder : null;
                            if ( !TextUtils.isEmpty(targetFolder) )
                            {
                                path = targetFolder + "/" + path;
                            }
                            // openFd throws IOException when the path cannot be opened, and the
                            // catch below handles that case.
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
                            fetchTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                        }
                        catch (IOException ioex)
                        {
                            // A missing asset clears the pending fetch but still opens the dialog
                            // with the item's own title and description, through
                            // Audio380094ShowTrackInfoRunnable.
                            ioex.printStackTrace();

                            trackInfoTask = null;
                            this.trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio380094ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Any item that is neither a live stream nor an asset is fetched by URL.
                        RemoteTrackInfoTask fetchTask = new RemoteTrackInfoTask(trackInfoListener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{getTrackInfoUrl});
                    }
                }
                break;
            }
        }
    }


    /**
     * Views are looked up lazily and cached. onStop and playTrackAt drop some of them so the next
     * use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;


    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Takes the service object out of the binder's reference, then marks it bound and
            // redraws.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;
            refreshUi();
            debugLoggingEnabled();

            // If the service is already paused on this list, the time label starts blinking at
            // once rather than waiting for a state broadcast.
            if ( (audioService != null) && isPlayingThisPlaylist() &&
                 (audioService.getState() == AudioService.PlaybackState.Paused) )
            {
                startBlink(Audio380094.this);
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list that is missing or empty is replaced by the activity's list. A
                // non-empty service list is adopted only when it is the same playlist. A different
                // non-empty list is left alone.
                if ( (servicePlaylist != null) &&
                     (servicePlaylist.size() != 0) )
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // The activity switches to the service's object, so later index and mode
                        // changes on either side act on one shared list. The adapter switches to
                        // it as well.
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(shouldAutoStart());
                        shouldAutoStart();

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(shouldAutoStart());
                }
                shouldAutoStart();

                // A pending track from the launch intent takes priority over autoPlayFirst, and
                // both are cleared after one of them is used.
                if (pendingAutoPlayTrack >= 0)
                {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;

                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            updateModeIndicators(Audio380094.this);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only serviceBound is cleared here. serviceBinding keeps its value until onStop.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is given two file names in turn, switchFile then preloadFile,
     * before the reconciliation task starts.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio380094_cache.dat");
            shouldAutoStart();

            // A new task is created for each connection and given the activity before execute,
            // because doInBackground reads everything through that field.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio380094.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingTask = null;
            shouldAutoStart();
        }
    };

    /**
     * Runs on a background thread. It walks the playlist to bring pinned flags and cache states in
     * line with the cache settings, the files on disk and the service's playback. It reports
     * through a Boolean whether anything changed, so onPostExecute can redraw the list. The
     * activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio380094 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;

            if ( (currentPlaylist != null) && (activity.audioCacheService != null) )
            {
                // The cache settings are read once per run.
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean queueEnabled = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // When the service holds another list, currentItem is the empty item and the
                    // current-item branches are skipped, because they require syncCurrentItem.
                    boolean syncCurrentItem = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (syncCurrentItem) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int loop = 0; (loop < size) && !isCancelled(); loop++)
                    {
                        AudioItem item = activity.playlist.getItem(loop);
                        if (item != null)
                        {
                            String itemUrl = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isAvailable(itemUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);

                                // A pinned entry is unpinned when caching is off or its file is
                                // gone. An unpinned DOWNLOADED entry is pinned when the file is
                                // present and caching is on, and reset to NONE otherwise. For
                                // example, caching off with a DOWNLOADED entry gives NONE.
                                if (cacheItem.pinned)
                                {
                                    if (!cacheEnabled || !isCacheFileReady(activity, cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setPinned(itemUrl, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && isCacheFileReady(activity,
                                            cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setPinned(itemUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries start downloading only when auto-download is on
                                // and the item is cacheable and not a live stream. PLAYING or
                                // STREAMING entries that are not the service's current item are
                                // set back to STOPPED.
                                if (queueEnabled && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ( ((state == CacheItem.CacheState.PLAYING) ||
                                           (state == CacheItem.CacheState.STREAMING) ) &&
                                          (!syncCurrentItem || !isCurrentItem) )
                                {
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current item's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. Other service states leave the
                            // status as it is.
                            if (syncCurrentItem && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only pin reconciliation runs. Each continue
                    // leaves an entry that needs no change out of cacheChanged. For example, a
                    // pinned entry whose file exists with caching on is skipped.
                    int size = activity.playlist.size();
                    for (int loop = 0; (loop < size) && !isCancelled(); loop++)
                    {
                        AudioItem item = activity.playlist.getItem(loop);
                        if (item != null)
                        {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.isAvailable(itemUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);

                                if (cacheItem.pinned)
                                {
                                    if (cacheEnabled && isCacheFileReady(activity,
                                            cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(itemUrl, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheEnabled && isCacheFileReady(activity,
                                            cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setPinned(itemUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(itemUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                }

                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed so the untyped AsyncTask can pass the flag to onPostExecute.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the run changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object theResult)
        {
            Boolean cacheChanged = (Boolean) (theResult);

            if ( (!isCancelled()) && cacheChanged &&
                 (activity.playlistView != null) )
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Copies the service's position into the seek bar and the time label. It re-posts itself after
     * 1000 ms only while the service plays, so it stops on its own after a pause or stop. A
     * position of -1 shows "0:00". It does nothing while the seek bar is missing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(getTimeText(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                debugLoggingEnabled();
            }
        }
    };

    /**
     * Pause and stop send the service its own action intents. Play hands the activity's list to
     * the service and starts at the list's current index. Prev and next go to the service when it
     * holds this list, and otherwise move only the local index and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            switch (id)
            {
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;

                        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // With no list, index 0 is sent. For example, two next presses while the
                        // service holds another list move the local index to 2, and play then
                        // starts track 2.
                        startIntent.putExtra("com.mivorio.dev759478.app844942.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);

                        startIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);

                        startService(startIntent);

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case R.id.prev:
                {
                    if (isPlayingThisPlaylist())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next:
                {
                    if (isPlayingThisPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.indicator_shuffle:
                {
                    // The shuffle button toggles between the two modes and the repeat button
                    // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each change saves the
                    // mode and shows a toast.
                    if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    private void expandPlaylist()
    {
        Intent startIntent = new Intent(
                "com.mivorio.dev759478.app844942.Audio380094.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio380094_PlaylistManager.class);

        // The list handed to the manager is built without fromResources. The track arrays reach the
        // manager only as the resource ids in the extras below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // onCreate uses the same path and ownerClassName. Keep both builds identical, so a
        // reload and an expansion describe one list.
        builder.path = "Audio380094/playlist_844942_759478_380094";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist newContent = builder.build();
        // The manager takes the list from a static slot, so the slot is set before startService.
        // The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast in PlaylistManagerReceiver.
        Audio380094_PlaylistManager.setCurrentPlaylist(newContent);

        final int filesArrayResId = R.array.Audio380094_track_files;
        final int titlesArrayResId = R.array.Audio380094_track_titles;
        final int descriptionsArrayResId = R.array.Audio380094_track_descriptions;
        final int typesArrayResId = R.array.Audio380094_track_types;

        startIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILES_RES_ID", filesArrayResId);
        startIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.TITLES_RES_ID", titlesArrayResId);
        startIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsArrayResId);
        startIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesArrayResId);
        startIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME", "Audio380094_playlist.json");
        // Asks the manager to also write the expanded list to the file named in FILENAME.
        startIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(startIntent);

        // The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its list. It then scrolls to the
     * listIndex that savePlaybackState stored, which defaults to 0, and finally settles any
     * pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
        {
            return;
        }

        if (playlistView.getAdapter() == null)
        {
            PlaylistAdapter listAdapter = new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio380094);
            playlistView.setAdapter(listAdapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null)
        {
            if (audioService != null)
            {
                // A requested track starts only when the service is stopped, or is paused on
                // some other list. The request is consumed either way.
                if (pendingAutoPlayTrack >= 0)
                {
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                    {
                        playTrackAt(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                }
                else
                {
                    // With nothing pending and autoPlayFirst already false, the method returns
                    // without any playback change.
                    if (!autoPlayFirst)
                    {
                        return;
                    }
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                    {
                        playTrackAt(0);
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Like expandPlaylist, it sets the static slot before starting the manager, which writes that
     * list to the named file.
     */
    private void savePlaylist()
    {
        Intent startIntent = new Intent("com.mivorio.dev759478.app844942.Audio380094.PlaylistManager.action.SAVE", null, this,
                Audio380094_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME", "Audio380094_playlist.json");

        Audio380094_PlaylistManager.setCurrentPlaylist(playlist);

        startService(startIntent);
    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible, together with
     * the list's player state and current index, in the activity's own preferences. commit writes
     * synchronously. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (this.layoutManager != null)
        {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            shouldAutoStart();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev759478.app844942.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev759478.app844942.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the manager's broadcasts. A loaded or expanded list replaces the activity's list,
     * takes the saved modes and is synced with the service. NOT_LOADED starts an expansion.
     * Expansion outcomes stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev759478.app844942.Audio380094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the list is replaced, so it compares the service's list with the
                // previous activity list. A service holding no list counts as the same, and a
                // missing service counts as not the same.
                boolean isSamePlaylist = ( (audioService != null) && ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist)) );

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio380094_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    // The saved modes override the modes stored with the loaded list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio380094.syncPlaylistWithService(Audio380094.this, playlist);

                    refreshPlaylistView();
                    updateModeIndicators(Audio380094.this);

                    // Only a loaded list is written back here. An expanded list is saved by the
                    // manager through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshOnPlayingEnabled();
                    refreshUi();
                    debugLoggingEnabled();

                    if ( (audioService != null) && isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused) )
                    {
                        startBlink(Audio380094.this);
                    }
                    shouldAutoStart();
                }
            }
            else if ("com.mivorio.dev759478.app844942.Audio380094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A list the manager could not load is rebuilt by expansion, which ends in
                // PLAYLIST_EXPANDED or an error.
                expandPlaylist();
            }
            else if ("com.mivorio.dev759478.app844942.Audio380094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isSamePlaylist = ( (audioService != null) && ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist)) );

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio380094_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio380094.syncPlaylistWithService(Audio380094.this, playlist);

                    refreshPlaylistView();

                    updateModeIndicators(Audio380094.this);

                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    shouldAutoStart();
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev759478.app844942.Audio380094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev759478.app844942.Audio380094.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorName = intent.getStringExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.STATUS");
                if (errorName != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant.
                    PlaylistStatus errorCode = PlaylistStatus.valueOf(errorName);
                    switch (errorCode)
                    {
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Every service broadcast is ignored unless the service holds this list. State changes set the
     * controls, blinking and title, and then redraw the rows so their status follows the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev759478.app844942.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackStateName = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.STATE");
                intent.getIntExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause and a zeroed position, before playback
                        // actually starts.
                        updatePlayControls(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        refreshOnPlayingEnabled();
                        // refreshUi also re-posts progressUpdater, which resumes the once-a-second
                        // position updates.
                        refreshUi();
                        updatePlayControls(true);
                        stopBlink();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayControls(false);
                        startBlink(Audio380094.this);
                        break;
                    }
                    case Stopped:
                    {
                        resetProgress(Audio380094.this);
                        updatePlayControls(false);
                        stopBlink();

                        // The title is blanked only when it is not already the no_track text, so
                        // that text stays visible after a stop.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev759478.app844942.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra reads as position 0.
                    int position = intent.getIntExtra("com.mivorio.dev759478.app844942.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(getTimeText(position));
                }
                else
                {
                    debugLoggingEnabled();
                }
            }
            else if ("com.mivorio.dev759478.app844942.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                nowPlayingUpdatesEnabled();

                String nowPlaying = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text arriving while the service is stopped
                // and the title is not no_track blanks the title instead.
                if ( (nowPlaying == null) || (nowPlaying.length() == 0) )
                {
                    nowPlaying = getString(R.string.no_track);
                }

                else if ( (audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                          ((statusText != null) && !statusText.equals(getString(R.string.no_track))) )
                {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev759478.app844942.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev759478.app844942.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * The seek bar is looked up fresh each time. When the service holds this list, the bar is
     * enabled and sized to the duration, the position and both times are shown, and polling starts
     * if playing. Otherwise everything resets to an idle state with the no_track title. A duration
     * of -1 shows "0:00" as the total.
     */
    private void refreshUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ( (audioService != null) && isPlayingThisPlaylist() )
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title has
                    // been set yet or it still reads no_track.
                    if ( (titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)) )
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeText;
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = getTimeText(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    timeText = (duration != -1) ? getTimeText(duration) : "0:00";
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only changes made by the user seek, and only while the service still
                        // holds this list. The time label follows the drag either way.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(getTimeText(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayControls(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Hands the playlist to the service, keeping the service's current track selected when both lists match.
    static void syncPlaylistWithService(Audio380094 activity, Playlist newPlaylist)
    {
        if ( (activity.audioService != null) && (newPlaylist != null) )
        {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.logState();
                // isSame is checked against the activity's list, not newPlaylist. Both receivers
                // call this right after assigning loadedList to playlist, so there the two are the
                // same object.
                if (!servicePlaylist.isSame(activity.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Starts with the service list's current index. If that index is -1 or points
                    // at a different item than the service's current item, newPlaylist is searched
                    // by item and then by URI. For example, a current item that now sits at
                    // position 5 gives 5.
                    int matchingIndex = servicePlaylist.getCurrentIndex();
                    if ((matchingIndex == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(matchingIndex),
                                activity.audioService.getCurrentItem()))
                    {
                        AudioItem currentServiceItem = activity.audioService.getCurrentItem();
                        if (currentServiceItem != null)
                        {
                            matchingIndex = newPlaylist.indexOf(currentServiceItem);
                            if (matchingIndex == -1)
                            {
                                matchingIndex = newPlaylist.indexOfUri(currentServiceItem.uri);
                            }
                        }
                        else
                        {
                            matchingIndex = -1;
                        }
                    }

                    // An index newPlaylist cannot hold, such as -1, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(matchingIndex))
                    {
                        newPlaylist.setCurrentIndex(matchingIndex);
                    }
                }

                // The list takes the live state of the service, for example Paused.
                // savePlaybackState later writes playerState.name() from this list.
                newPlaylist.playerState = activity.audioService.getState();
            }

            // Also reached when the service holds no list at all. The service always ends on
            // newPlaylist, with playerType reset to 0.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.playerType = 0;
        }
    }

    /**
     * A colour of -1 means no colour was given, and the text colour of the toolbar theme is used
     * instead. If that theme attribute is missing, themeColor keeps its previous value. iconColor
     * becomes the theme's inactive variant of themeColor, or themeColor itself when there is no
     * toolbar theme.
     */
    private void applyTheme(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                themeColor = primaryColor;
            }
        }
        else
        {
            themeColor = primaryColor;
        }
        iconColor = themeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), themeColor);
        }

        ImageView theImage = (ImageView) findViewById(R.id.play);
        if (theImage != null)
        {
            theImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        theImage = (ImageView) findViewById(R.id.pause);
        if (theImage != null)
        {
            theImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView theText = (TextView) findViewById(R.id.track_title);
        if (theText != null)
        {
            theText.setTextColor(themeColor);
        }
        theText = (TextView) findViewById(R.id.time_current);
        if (theText != null)
        {
            theText.setTextColor(themeColor);
        }
        theImage = (ImageView) findViewById(R.id.prev);
        if (theImage != null)
        {
            theImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        theImage = (ImageView) findViewById(R.id.next);
        if (theImage != null)
        {
            theImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        theImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (theImage != null)
        {
            theImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        theImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (theImage != null)
        {
            theImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        theText = (TextView) findViewById(R.id.time_total);
        if (theText != null)
        {
            theText.setTextColor(themeColor);
        }
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu is shown, so the
     * checks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        int id;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu source = shuffleItem.getSubMenu();
            if (source != null)
            {
                id = (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = source.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu source = repeatItem.getSubMenu();
            if (source != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                MenuItem item = source.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the inactive colour and SHUFFLE uses themeColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                }
                case SHUFFLE:
                {
                    color = themeColor;
                    break;
                }
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon in the inactive colour. ONE_TRACK switches to the
     * single-track icon, and ALL_TRACKS to the plain icon, both in themeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                }
                case ONE_TRACK:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;
                }
                default:
                {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity's list and on the service's list. The service's list is
     * shuffled only when its order differs from the activity's. When both fields hold the same
     * object, as after onServiceConnected adopts the service list, the local shuffle already makes
     * the orders equal, so the list is shuffled once. The mode is then saved to preferences.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String showMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.PlaylistShuffleMode.SHUFFLE) &&
                ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (!TextUtils.isEmpty(showMessage))
        {
            showToast(showMessage);
        }
    }

    /**
     * The service receives the mode through its setter and the activity's list through its field,
     * then the mode is saved. The options menu passes a null message, so those changes show no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (!TextUtils.isEmpty(showMessage))
        {
            showToast(showMessage);
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving it, cancels the cache task,
     * unbinds both services, unregisters all four receivers and drops cached views. Every step is
     * guarded, so stopping twice does no harm.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio380094_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            // A binding still pending, or left after a disconnect, is released too. serviceBinding
            // is reset along with serviceBound, so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The item id carries the track index and the group id carries the action, as set in
     * onCreateItemContextMenu. The ringtone actions pass the write-settings check before the
     * storage-permission check. The cache actions use the bound cache service when it is present
     * and otherwise start it with an intent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        int actionId = item.getGroupId();
        switch (actionId)
        {
            case 3: // alarm sound
            {
                // The alarm flow is the same as for ringtone and notification, using code 3.
                if (showAlarmMenu)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            }
            case 19: // delete cached file
            {
                AudioItem theItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((theItem != null))
                {
                    if (audioCacheService != null)
                    {
                        // With the service bound, the cached file is deleted directly. Otherwise a
                        // DELETE intent with the track URI starts the service.
                        audioCacheService.deleteCachedFile(theItem.uri);
                    }
                    else
                    {
                        Intent cacheIntent =
                                new Intent("com.mivorio.dev759478.app844942.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", theItem.uri);
                        startService(cacheIntent);
                    }
                }
                break;
            }
            case 13: // cancel cache download
            {
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem theItem = playlist.getItem(trackIndex);
                    if (theItem != null)
                    {
                        audioCacheService.cancelDownload(theItem.uri);
                    }
                }
                break;
            }
            case 12: // download to cache
            {
                AudioItem theItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                // Live streams and items that are not cacheable are ignored for both download
                // actions.
                if ((theItem != null) && theItem.isCacheable() && !theItem.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(theItem.uri);
                    }
                    else
                    {
                        Intent cacheIntent =
                                new Intent("com.mivorio.dev759478.app844942.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", theItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
                break;
            }
            case 11: // download to cache, then play
            {
                AudioItem theItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((theItem != null) && theItem.isCacheable() && !theItem.type.isLiveStream())
                {
                    // Each PendingIntent gets a fresh code from IdGenerator.next(). With flag 0,
                    // reusing a code for an intent that differs only in extras would return the
                    // earlier PendingIntent with its old extras, for example the previous track
                    // index.
                    int requestCode = IdGenerator.next();
                    Playlist thePlaylist = this.playlist;
                    String title = theItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev759478.app844942.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev759478.app844942.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);
                    if (thePlaylist != null)
                    {
                        playIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYLIST_ID", thePlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio380094_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty())
                    {
                        playIntent.putExtra("com.mivorio.dev759478.app844942.extra.TITLE", title);
                    }
                    // The play intent carries a second PendingIntent that loads this screen's
                    // playlist file, so the service can rebuild the list when the download
                    // finishes.
                    Intent loadIntent = Audio380094_PlaylistManager.createLoadIntent(this, "Audio380094_playlist.json");
                    playIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // Without a PendingIntent nothing can start playback after the download, so
                    // the user sees an error and no download starts.
                    if (autoplayIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (audioCacheService != null)
                    {
                        audioCacheService.downloadFile(theItem.uri, false, true, autoplayIntent);
                    }
                    else
                    {
                        Intent cacheIntent =
                                new Intent("com.mivorio.dev759478.app844942.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", theItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(cacheIntent);
                    }

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case 6: // track info
            {
                if (playlist != null)
                {
                    AudioItem theItem = playlist.getItem(trackIndex);
                    if (theItem != null)
                    {
                        theItem.type.isLiveStream();
                        // The item is stored before showDialog, because onPrepareDialog reads it
                        // to choose and start the fetch.
                        this.trackInfoItem = theItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 1: // ringtone
            {
                if (showRingtoneMenu)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            }
            case 2: // notification sound
            {
                if (showNotificationMenu)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            }
            case 4: // share
            {
                if (showShareMenu)
                {
                    Intent shareIntent = null;
                    if ( playlist != null )
                    {
                        AudioItem theItem = playlist.getItem(trackIndex);
                        if ( theItem != null )
                        {
                            // Sharing a track with neither title nor URI falls back to "listening
                            // to" followed by the app name.
                            String nowPlayingText = formatNowPlaying(theItem);
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appLabelRes));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case 14:
            case 15: // play
            {
                // Plays the chosen track and, if needed, binds the service, exactly as a row click
                // does.
                playTrackAt(trackIndex);

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 17: // stop
            {
                // Stop, pause and reset act on the service only when it holds this list and the
                // chosen track is the current one. Otherwise stop and pause do nothing.
                if ( (audioService != null) && (playlist != null) &&
                     playlist.isSamePlaylist(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(trackIndex) )
                {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            }
            case 16: // pause
            {
                if ( (audioService != null) && (playlist != null) &&
                     playlist.isSamePlaylist(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(trackIndex) )
                {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            }
            case 18: // reset playback position
            {
                if ( (audioService != null) && (playlist != null) )
                {
                    boolean handled = false;
                    // For the current track, playback seeks to 0 and the stored cache progress is
                    // cleared too. For any other track, only the cache progress is cleared, which
                    // needs the cache service. The rows are redrawn only when something was reset.
                    if ( playlist.isSamePlaylist(audioService.getPlaylist()) &&
                         playlist.isCurrentIndex(trackIndex) )
                    {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        handled = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);

                        handled = true;
                    }
                    if (handled)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * A position the list cannot hold adds no entries at all. The track info entry needs an item
     * at that position. The ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu theMenu, int thePosition)
    {
        if ( (playlist != null) && playlist.isValidIndex(thePosition) )
        {
            AudioItem item = playlist.getItem(thePosition);
            if (item != null)
            {
                theMenu.setHeaderTitle(item.title);
                theMenu.add(6, thePosition, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                theMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasPhoneService())
            {
                theMenu.add(1, thePosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu)
            {
                theMenu.add(2, thePosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu)
            {
                theMenu.add(3, thePosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu)
            {
                theMenu.add(4, thePosition, 0, R.string.audio_context_menu_share);
            }

            // Playback and cache entries; onContextItemSelected checks the track for each.
            theMenu.add(14, thePosition, 0, R.string.play);
            theMenu.add(16, thePosition, 0, R.string.pause);
            theMenu.add(17, thePosition, 0, R.string.stop);
            theMenu.add(18, thePosition, 0, R.string.audio_context_menu_reset_position);
            theMenu.add(12, thePosition, 0, R.string.audio_context_menu_download);
            theMenu.add(11, thePosition, 0, R.string.audio_context_menu_download_and_play);
            theMenu.add(13, thePosition, 0, R.string.audio_context_menu_cancel_download);
            theMenu.add(19, thePosition, 0, R.string.audio_context_menu_delete_cached_file);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int thePosition)
    {
        if (thePosition < 0)
        {
            return;
        }

        playTrackAt(thePosition);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Checked in order: external storage must be mounted, the list and item must exist, live
     * streams are refused, and ringtones need phone service. Only then does SetRingtoneService
     * receive the item, the asset folder and the type.
     */
    private void startSetRingtoneService(int index, int type)
    {
        String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState))
        {
            Playlist currentPlaylist = this.playlist;
            if (currentPlaylist != null)
            {
                AudioItem audioItem = (currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null);
                if (audioItem != null)
                {
                    Intent intent;
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if ( !hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE) )
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev759478.app844942.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev759478.app844942.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.assetFolder);
                        intent.putExtra("com.mivorio.dev759478.app844942.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pins the share action to the bar with its icon, or removes it. The refresh entry stays only
     * when needRefresh is set, and a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Refresh saves the scroll and player state before expanding. Share prefers the service's
     * now-playing text plus a web URI, then the list's current item, then the app name. Repeat
     * entries need a playlist. The shuffle entries leave handled false, so super is asked as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.share:
            {
                String message = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    boolean hasTitle = ( (trackTitle != null) && (trackTitle.length() > 0) &&
                                         !trackTitle.equals(getString(R.string.no_track)) );
                    if (hasTitle)
                    {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasWebUri())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    message = formatNowPlaying(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppNameResolver.getAppName(this, appLabelRes));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                handled = true;
                break;
            }

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                break;
        }
        if (handled || super.onOptionsItemSelected(item))
        {
            return true;
        }
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio380094_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Sets up the controls and list, restores the saved dialog and status state, reads any
     * auto-play track and then picks the playlist source. If the manager is not loading, an
     * expandable list gets a LOAD request and any other list is built from the resource arrays. If
     * the manager is already loading, only the flags and spinner are set, and the result arrives
     * by broadcast.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio380094_activity_title);


        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);

            // With NO_ID, the inflated view keeps the id defined in its own layout.
            stub.setInflatedId(View.NO_ID);

            View inflatedView = stub.inflate();

            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }


        if (playButton == null)
        {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(layoutManager);

        if (this.appLabelRes == -1)
        {
            this.appLabelRes = AppNameResolver.resolve(this);
        }
        boolean restoringTrackInfo;
        if (savedState != null)
        {
            restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // Restores the URL that isNewUri compares against, so a stream that already returned
            // nothing is not fetched again.
            this.lastBadUri = savedState.getString("LastBad7Html");
            // A pending fetch saved with the state marks the track info as being restored, even
            // when its dialog was not yet showing.
            this.trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            if (this.statusText != null)
            {
                this.setTrackTitle(statusText);
            }
            this.progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null)
        {
            this.pendingAutoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        if ( !Audio380094_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio380094_track_types,
                R.array.Audio380094_track_files);
            if (this.playlistExpandable)
            {
                this.needRefresh = true;
                // The age limit is 86400000 ms, which is 24 hours. It is 0 when a track info
                // dialog is showing or being restored.
                long maxLoadAge = (!showingTrackInfo && !restoringTrackInfo) ?
                    86400000L : 0L;

                Intent startIntent = new Intent(
                        "com.mivorio.dev759478.app844942.Audio380094.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio380094_PlaylistManager.class);

                startIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME", "Audio380094_playlist.json");
                startIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAge);

                startService(startIntent);
            }
            else
            {
                // A non-expandable list is built straight from the resource arrays, with the same
                // path and ownerClassName as expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio380094/playlist_844942_759478_380094";
                builder = builder.fromResources(
                    this,
                    R.array.Audio380094_track_files,
                    R.array.Audio380094_track_titles,
                    R.array.Audio380094_track_descriptions,
                    R.array.Audio380094_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();

                this.playlist = builder.build();


                refreshPlaylistView();
            }
        }
        else
        {
            if (savedState == null)
            {
                // Only on a fresh start does the activity compute the expandable flag itself.
                // After recreation it keeps the values restored from the bundle.
                this.needRefresh
                        = this.playlistExpandable
                        = Playlist.isExpandable(
                            this,
                            R.array.Audio380094_track_types,
                            R.array.Audio380094_track_files);
            }

            if (Audio380094_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        applyTheme(-1);
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists refresh the ad when the activity restarts.
        if (playlistExpandable)
        {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Binds the audio service with a START intent that carries player type 0. BIND_AUTO_CREATE
     * creates the service if it is not running. Each receiver is registered only if its field is
     * null, so repeated starts do not register twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        audioType = PodcastPreferences.getAudioType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent startIntent = new Intent (
                     "com.mivorio.dev759478.app844942.audio.action.START",
                     null,
                     this,
                     AudioService.class);
            startIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);

            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // Records whether the bind request was accepted, before the connection itself arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter musicFilter = new IntentFilter("com.mivorio.dev759478.app844942.broadcast.STATE_CHANGED");
            musicFilter.addAction("com.mivorio.dev759478.app844942.broadcast.NOW_PLAYING_TEXT_CHANGED");
            musicFilter.addAction("com.mivorio.dev759478.app844942.broadcast.POSITION_CHANGED");
            musicFilter.addAction("com.mivorio.dev759478.app844942.broadcast.TRACK_CHANGED");
            musicFilter.addAction("com.mivorio.dev759478.app844942.broadcast.ERROR");
            musicFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, musicFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter (
                "com.mivorio.dev759478.app844942.SetRingtoneService.RINGTONE_SET"
            );
            setRingtoneFilter.addAction("com.mivorio.dev759478.app844942.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev759478.app844942.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter (
                "com.mivorio.dev759478.app844942.Audio380094.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            playlistFilter.addAction("com.mivorio.dev759478.app844942.Audio380094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev759478.app844942.Audio380094.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev759478.app844942.Audio380094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev759478.app844942.Audio380094.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }


        // On a first start the service has not connected yet, so this draws the idle state until
        // onServiceConnected redraws.
        refreshUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * A background colour of -1 means no colour, and the controls bar keeps its current
     * background. The text colour goes to applyTheme, where -1 means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bkColor, int textColor)
    {
        if (bkColor != -1)
        {
            toolbarColor = bkColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Saving here, rather than in onStop, stores the scroll and player state every time the screen
     * loses focus.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * The dialog's scroll offset is read from the live view only while the dialog shows. Otherwise
     * no offset is stored and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);
        if (this.trackInfoItem != null)
        {
            savedState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // lastBadUri is carried over. After recreation, a stream URL equal to it again skips the
        // network fetch and shows empty metadata.
        savedState.putString("LastBad7Html", lastBadUri);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefresh);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks this instance as carried across a configuration change until the next onPause
        // clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Cancels any running track info fetch and drops the pending item and the service reference
     * before the framework teardown.
     */
    @Override
    protected void onDestroy()
    {
        if (this.trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Uses the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }
}
