/*
 * Shows one playlist of audio tracks in a RecyclerView and drives a bound AudioService for
 * playback and a bound AudioCacheService for downloaded copies of the tracks. onStart binds both
 * services and registers local broadcast receivers, and onStop undoes all of it. Broadcasts about
 * playback state, position, title and errors update the seek bar, the time labels, the play and
 * pause buttons and the blinking time shown while paused. The playlist is built directly from
 * resource arrays, or for expandable lists it comes from Audio380097_PlaylistManager, which loads,
 * expands and saves it and replies by broadcast; each result goes through syncServicePlaylist and
 * setupAdapter. Shuffle and repeat modes are kept in shared preferences and copied onto both the
 * activity's playlist and the service's playlist. A per-row context menu plays, pauses, caches,
 * shares, shows track info, or sets a track as ringtone, notification or alarm sound after
 * settings and storage permission checks.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio380097 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    //region Member variables
    private static boolean sEnabled = true;
    /**
     * One helper shared by every instance of this activity; in this class only isParentReachable
     * uses it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private boolean configRetained;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only while that receiver is registered, from onStart to
     * onStop; onStart checks for null so it never registers the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * A new task is made each time the cache service connects; onStop cancels it and clears this
     * field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated when the track info dialog (id 2) is created; onPrepareDialog fills its rows and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved in instance state, set back to
     * 0 whenever new info is shown, and reapplied after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * The track info fields hold what the info dialog shows. fillTrackInfo sets them, they survive
     * recreation through instance state, and onPrepareDialog hides every row whose field is null
     * or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose track info is being fetched. It is saved as "GettingTrackInfo" so a recreated
     * activity can restart the lookup, and it is cleared once info is shown or the lookup is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup; onDestroy and the progress dialog's cancel listener cancel it.
     */
    CancelableMetadataTask metadataTask;
    /**
     * isNewSource compares live stream URIs against this value to skip a fetch, and instance state
     * carries it across recreation; volatile makes a write from another thread visible to the main
     * thread.
     */
    volatile String lastBadUri;

    // True if the playlist contains expandable items
    private boolean playlistExpandable;
    /**
     * When true and the service is bound, setupAdapter or the service connection starts track 0
     * and then clears the flag; onCreate sets it to false.
     */
    private boolean refreshPending;

    // The views and layout
    protected RecyclerView recyclerView;
    /**
     * Used by saveListState to record the first fully visible row and by setupAdapter to scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;

    // The playlist currently loaded in the UI
    private Playlist currentPlaylist;

    /**
     * The refresh action item, or null before the menu exists or when the refresh action was
     * removed; the refresh animation swaps its action view.
     */
    private MenuItem refreshItem;

    // True if the refresh animation should start once the menu item exists
    private boolean progressWhenReady;

    // True if the refresh action is shown in the options menu
    private boolean needRefreshAction;

    /**
     * -1 means not resolved yet. onCreate resolves it once, and the share paths use it for the
     * fallback text built from the app name.
     */
    int appLabelRes = -1;

    private AudioType playerType = AudioType.STREAM;
    private String statusText;
    /**
     * Set when the cache service connects; the context menu cache actions fall back to starting
     * the service with an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheEventListener cacheEventListener;
    /**
     * Set when the player service connects and cleared in onDestroy; nearly every method checks it
     * for null before calling the service.
     */
    private AudioService audioService;
    //endregion

    //region Play state
    private SeekBar seekBar;
    /**
     * The view fields are looked up on first use and cached. onStop and playTrack clear titleView,
     * and onStop clears seekBar, so the next use finds the view again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused, so a new message replaces the text of the one still on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Defaults until applyThemeColor runs; primaryColor tints active controls and the text,
     * secondaryColor the inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true when the player connection completes. serviceBinding is set as soon
     * as a bind is requested, so onStart does not bind twice, and onStop unbinds when either flag
     * is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Toolbar swatch color, copied onto the background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * True while the track info dialog is meant to be visible. It is saved in instance state,
     * decides whether onPrepareDialog fills the dialog, and sets the playlist refresh age in
     * onCreate.
     */
    boolean showingTrackInfo;
    //endregion

    //region Context menu
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SHOW_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE = 11;
    private static final int CONTEXT_MENU_GROUP_BUFFER = 12;
    private static final int CONTEXT_MENU_GROUP_STOP_BUFFERING = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_WHEN_PAUSED = 18;
    private static final int CONTEXT_MENU_GROUP_UNCACHE = 19;

    /**
     * Each flag gates both adding its context menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    //endregion

    //region Settings
    private boolean shareMenuEnabled = true;
    //endregion

    //region Behavior
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the main thread
     * after the current callback, such as onPrepareDialog, has returned.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. setupAdapter or
     * the service connection uses it once and then sets it back to -1.
     */
    private int autoPlayTrack = -1;

    // Permission callback info
    private int pendingRequestCode = -1;
    /**
     * The sound action and row waiting on a permission answer, -1 for none. Every outcome of the
     * dialogs and permission callbacks sets both back to -1.
     */
    private int pendingItemIndex = -1;
    //endregion

    //region Broadcast receivers
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        /**
         * Handles playback broadcasts from the audio service. It acts only while the service holds
         * this activity's playlist, so broadcasts about another list do not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore broadcasts unless this playlist is the one in the service
            if (!isCurrentPlaylistActive()) {
                return;
            }

            // The state extra must be the name of a PlaybackState constant; Enum.valueOf throws
            // for null or for any other string.
            if ("com.mivorio.dev759478.app844942.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.STATE");
                intent.getIntExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing: shows the service's title, shows the pause button, stops any
                    // blinking and puts the progress back to zero for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPause(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Stopped: onStop clears seekBar, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPause(false);
                        resetBlink();

                        // Blanks the title unless it already shows the no-track placeholder, so
                        // the placeholder stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing: updatePlayerControls reloads the duration and position and starts
                    // the once-per-second progress updates.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPause(true);
                        resetBlink();
                        break;

                    // Paused: the blink timer starts toggling the current time label.
                    case Paused:
                        updatePlayPause(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows show per-track playback state, so every row is redrawn after any state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev759478.app844942.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra is in the same units as the seek bar's maximum, which
                // updatePlayerControls sets from the service's duration, and it goes through the
                // same formatter as the time label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev759478.app844942.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev759478.app844942.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the placeholder. A stopped service with a
                // non-placeholder title shows an empty title, as the Stopped branch does; for
                // example a late title broadcast after a stop does not bring the old title back.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev759478.app844942.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev759478.app844942.broadcast.ERROR".equals(action)) {
                // Playback errors replace the title line; a missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev759478.app844942.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev759478.app844942.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev759478.app844942.Audio380097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playing;
                // Decided before currentPlaylist is replaced: true when the service has no
                // playlist or holds the playlist shown before this load, so the loaded copy takes
                // its place in the service.
                if (audioService == null) {
                    playing = false;
                } else {
                    Playlist serviceList = audioService.getPlaylist();
                    playing = (serviceList == null || serviceList.isSamePlaylist(currentPlaylist));
                }

                // The stored modes are read first and written onto the loaded list, so the choices
                // in preferences override whatever the saved file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                // The manager exposes its result through a static current playlist instead of the
                // broadcast extras.
                Playlist loadedList = Audio380097_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    currentPlaylist = loadedList;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Associate the playlist with the service
                    syncServicePlaylist(currentPlaylist);

                    // Shows the new list, which may also auto-play a pending track, then refreshes
                    // both indicators.
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the list back through the manager, now carrying the current modes.
                    savePlaylist();

                    // playing can only be true when audioService is non-null, so this call cannot
                    // reach a null service.
                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 0;
                    }

                    updatePlayerControls();

                    // Set the blinker now
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A paused service gets the blinking time at once, without waiting for the
                        // next state broadcast.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev759478.app844942.Audio380097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is expanded from the resource arrays
                // instead; that also starts the refresh animation.
                startPlaylistExpand();
            } else if ("com.mivorio.dev759478.app844942.Audio380097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a loaded list. Saving is not started here because
                // startPlaylistExpand asks the manager to save after expanding.
                boolean playing;
                if (audioService == null) {
                    playing = false;
                } else {
                    Playlist serviceList = audioService.getPlaylist();
                    playing = (serviceList == null || serviceList.isSamePlaylist(currentPlaylist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio380097_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    currentPlaylist = loadedList;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Associate the playlist with the service
                    syncServicePlaylist(currentPlaylist);

                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 0;
                    }
                }

                // The refresh animation stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev759478.app844942.Audio380097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev759478.app844942.Audio380097.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only an expanding error
                // changes the UI, by stopping the refresh animation.
                String statusStr = intent.getStringExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }
    //endregion

    //region Service connections
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs when the player service binds; it also covers the binds that playTrack requests.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is this app's ServiceBinder, and the service comes from the reference it
            // holds; the null checks below cover a reference that yields no service.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;

            // Set up the initial UI on startup
            updatePlayerControls();

            // Set blinker if paused
            if (audioService != null && isCurrentPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Determine whether to hand our playlist to the service or share the service's one
            if (currentPlaylist != null) {
                // Three cases: an empty service gets this playlist, a service holding the same
                // playlist lends its instance so both share state, and a service busy with another
                // playlist is left alone.
                if (audioService != null) {
                    boolean isEmpty = false;
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.size() == 0) {
                        isEmpty = true;
                    }

                    if (isEmpty) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 0;
                        // Hands over the playlist without starting playback; only the auto-play
                        // checks below may start a track.
                        audioService.setAutoPlay(false);
                    } else if (currentPlaylist.isSamePlaylist(serviceList)) {
                        // Use the service's instance of the same playlist so we share playback state
                        currentPlaylist = serviceList;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the shared instance so rows reflect the
                        // service's own state.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }

                    // setupAdapter skips auto-play while the service is null, so a pending track
                    // or refresh is started here once the service exists.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            // The indicators are refreshed after binding because the mode getters can fall back to
            // the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Same binder pattern as the player connection; after it, cacheBound is true even if
            // bindService's return value left it false.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;
            // Both cache file names are passed to the service before the sync task reads cache
            // entries.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio380097_cache.dat");
            // The task reads everything through its activity field, so the field is set before
            // execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio380097.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheEventListener = null;
        }
    };
    //endregion

    //region Helper classes
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the current time label. timeVisible starts false, so the first tick
            // hides the label, the second shows it, and so on.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reconciles the cache entry of each playlist track with the cache policy and the player's
     * state on a background thread, and reports whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        /**
         * Set by the creator before execute; doInBackground and onPostExecute read the playlist,
         * both services and the list view through it.
         */
        Audio380097 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // Becomes true when any cache entry is updated, so onPostExecute knows to redraw the
            // rows.
            boolean changed = false;
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                // keep says whether downloaded files may stay cached; resumeQueued says whether
                // queued downloads are restarted.
                boolean keep = CachePolicy.isCacheEnabled();
                boolean resumeQueued = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // curItem is the service's current track only when the service holds this
                    // playlist; otherwise it is the AudioItem.empty() placeholder, against which
                    // isCurrent is decided.
                    boolean isCurrentList = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem curItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.currentPlaylist.size();
                    // The loop also ends early once the task is cancelled, which onStop does.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(curItem);
                            if (activity.audioCacheService.isAvailable(url)) {
                                // Only tracks the cache service knows about get their pin and
                                // state checked.
                                CacheItem ci = activity.audioCacheService.getItem(url);
                                // Unpin items from the cache
                                if (ci.pinned) {
                                    // Keep audio files if the flag is set and the file is still around
                                    boolean valid = keep &&
                                            activity.audioCacheService != null &&
                                            ci.fileName != null &&
                                            ci.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(ci.fileName)).exists();
                                    // A pinned entry stays pinned only while keeping is allowed
                                    // and its named file still exists in the cache path; otherwise
                                    // it is unpinned.
                                    if (!valid) {
                                        activity.audioCacheService.setPinned(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unpinned downloaded entry is pinned when its file is
                                    // still valid and reset to NONE when it is not; both count as
                                    // a change.
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean valid = keep &&
                                                activity.audioCacheService != null &&
                                                ci.fileName != null &&
                                                ci.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getCachePath(ci.fileName)).exists();
                                        if (valid) {
                                            activity.audioCacheService.setPinned(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Restart queued items
                                CacheItem.CacheState state = ci.state;
                                // state comes from ci, the entry fetched at the start of this
                                // iteration. Queued tracks restart only when automatic download is
                                // on, the track is cacheable and it is not a live stream.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING entry is reset to STOPPED unless it
                                    // is the track the service is playing from this list, since
                                    // nothing else can be playing it.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        // Do not reset if the item is the currently playing item in the current playlist
                                        if (!isCurrentList || !isCurrent) {
                                            // Reset possibly stuck items
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // Runs whether or not the cache knew the track: the current track of
                            // the active list gets STREAMING, PLAYING or PAUSED from the service,
                            // and any other service state leaves it as is.
                            if (isCurrentList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Unpin items from the cache
                    int len = activity.currentPlaylist.size();
                    // Without a player service only the pin rules run; each track that reaches the
                    // end of this block counts as changed, and the continue statements skip valid
                    // pinned entries and entries that were not downloaded.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isAvailable(url)) {
                                CacheItem ci = activity.audioCacheService.getItem(url);
                                if (ci.pinned) {
                                    boolean valid = keep &&
                                            activity.audioCacheService != null &&
                                            ci.fileName != null &&
                                            ci.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getCachePath(ci.fileName)).exists();
                                    if (valid) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(url, false);
                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean valid = keep &&
                                                activity.audioCacheService != null &&
                                                ci.fileName != null &&
                                                ci.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getCachePath(ci.fileName)).exists();
                                        if (valid) {
                                            activity.audioCacheService.setPinned(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Runs on the main thread; a cancelled task or a run with no changes leaves the rows
         * alone.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            // If the contents of the cache changed, notify the adapter
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    //endregion

    //region General UI methods
    private String buildNowPlayingText(AudioItem item)
    {
        // Builds share text from a track. With a title it gives the title, then album, artist and
        // year that are present in brackets, then a web URI; for example title "Song", album
        // "Live" and year "1999" give "Song (Live, 1999)". Without a title it uses the URI, and
        // any non-empty text is wrapped in the listening_to string.
        String trackInfoText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                trackInfoText = title;
                // The bracket is added only when one of album, artist or year exists, and the
                // entries are joined by ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfoText = title + " (";
                    if (hasAlbum) {
                        trackInfoText += album;
                        if (hasArtist) {
                            trackInfoText += ", " + artist;
                        }

                        if (hasYear) {
                            trackInfoText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackInfoText += artist;
                            if (hasYear) {
                                trackInfoText += ", " + year;
                            }
                        } else if (hasYear) {
                            trackInfoText += year;
                        }
                    }

                    trackInfoText += ")";
                }

                // A web URI is appended after a space, even when album info was added.
                if (item.hasWebUri()) {
                    if (trackInfoText.length() > 0) {
                        trackInfoText += " ";
                    }

                    trackInfoText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackInfoText = item.uri;
                }
            }
        }

        // An empty result returns "" rather than the wrapped string, so callers can test for
        // length 0 and use their own fallback.
        return trackInfoText.length() > 0 ? getString(R.string.listening_to, trackInfoText) : "";
    }

    private void applySoundOrRequest(int requestCode, int itemIndex)
    {
        // The request is remembered first so the rationale dialog and permission callbacks can
        // finish it later.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog explains the need and its OK
            // button requests the permission; otherwise the request goes straight to the system
            // with requestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, which is one of the sound group
                                        // constants, so onRequestPermissionsResult can tell which
                                        // sound type was chosen.
                                        ActivityCompat.requestPermissions(Audio380097.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling drops the pending request.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // With the storage permission already granted, the group constant maps to the
            // RingtoneManager type and the sound is set at once.
            switch (requestCode) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_SHOW_NOTIFICATION:
                    setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    setSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request is finished, so the pending values return to -1.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void setSound(int itemIndex, int type)
    {
        // Sets a track as a system sound through SetRingtoneService. It refuses with a toast when
        // external storage is not mounted, there is no playlist, the index is invalid, the track
        // is a live stream, or a ringtone is asked for on a device without a phone.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                // isValidIndex guards getItem, so a stale row position gives the
                // could-not-get-item toast.
                AudioItem item = currentPlaylist.isValidIndex(itemIndex) ? currentPlaylist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the track, the playlist's asset folder and the
                        // RingtoneManager type as extras; its result comes back as a local
                        // broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev759478.app844942.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev759478.app844942.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.assetFolder);
                        intent.putExtra("com.mivorio.dev759478.app844942.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeName throws for types other than the three RingtoneManager constants,
            // and only those are passed in here.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void applyThemeColor(int primary)
    {
        // -1 means no color was chosen, so the toolbar theme's text color is used; when the theme
        // attribute does not resolve, primaryColor keeps its previous value.
        if (primary == -1) {
            // Use the themed text color if we haven't selected one
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }

        // The inactive color is derived from primaryColor through the toolbar theme; without that
        // theme it equals the primary color.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        // Each control may be missing from the inflated layout, so every lookup is checked before
        // tinting.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get the inactive color here; the indicator update methods tint them again
        // by mode afterwards.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    void resetBlink()
    {
        // Stops the blink and forces the time label visible, but only once the label has been
        // found; before that nothing happens.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePlayPause(boolean isPlaying)
    {
        // The pause button shows only when the service is playing this activity's playlist; for
        // example playback of another list leaves the play button visible. Exactly one of the two
        // buttons is shown.
        boolean play = isPlaying && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(!play ? View.VISIBLE : View.GONE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(!play ? View.GONE : View.VISIBLE);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
        // ALL_TRACKS the plain icon, both in the active color; any other value shows the inactive
        // icon and returns early.
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // The mode's color is applied last, over any filter set in the switch.
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode shuffleMode)
    {
        // Same scheme as the repeat indicator; SHUFFLE keeps whatever icon is already set and only
        // changes the tint.
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                // Invalid shuffle mode
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata result)
    {
        String shoutcastText;
        // Reference comparison with TrackMetadata.empty(); a known result adds the stream title
        // and a listener summary. For example, title "Radio" with stream title "Song" becomes
        // "Radio", two line breaks, then "Song".
        if (result != null && result != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            trackTitle = result.getSongTitle().length() > 0 ? item.title + newLine + newLine + result.getSongTitle() : item.title;

            // The listener summary is five lines joined by the line separator: online or offline
            // from streamStatus being non-zero, current and unique listeners, peak, maximum, and
            // bitrate.
            shoutcastText = getString(result.streamStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    newLine +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                    newLine +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    newLine +
                    getString(R.string.metadata_max_listeners, result.maxListeners) +
                    newLine +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            // Without metadata only the item's title is shown and the stream section stays empty,
            // which hides it.
            trackTitle = item.title;
            shoutcastText = "";
        }

        trackShoutcast = shoutcastText;
        // Artist, album and year are cleared every time, so their rows are hidden in the dialog.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata result)
    {
        // The lookup is done, so clearing these stops onSaveInstanceState from saving an item to
        // fetch again.
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog switch is posted to the main thread, so it also runs after
            // onPrepareDialog of the progress dialog has returned when that method calls here
            // directly.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never appear together.
                    removeDialog(3); // GettingTrackInfo
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog fills the dialog
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewSource(item.uri);
                }
            });
        }
    }

    // The track info dialog opens scrolled to its top
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    // The lookup is over, so onSaveInstanceState no longer saves its item
    void clearTrackInfoLookup()
    {
        metadataTask = null;
        pendingItem = null;
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing; otherwise the shared Toast gets the new text.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT );
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time)
    {
        // The label is found on first use and cached; a layout without it makes this a no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is stored even when the view is missing; the placeholder checks and saved
        // instance state read it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private String getSoundTypeName(int type)
    {
        // Maps a RingtoneManager type to its display name and throws IllegalArgumentException for
        // any other value.
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    private void updatePlayerControls()
    {
        // The seek bar is looked up on every call. When no service exists or it plays another
        // list, all controls are reset to the idle state; otherwise they are loaded from the
        // service's duration, position and title.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                // The rows are redrawn so none of them still shows a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Without a track the seek bar is enabled but stays at zero, and the time labels
                // keep their old text.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Refresh the title if empty
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 means the position is unknown and is shown as zero; for example 65000
                    // would go through TimeFormat, while -1 gives "0:00".
                    int currentTime = audioService.getCurrentPosition();
                    String time;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        time = TimeFormat.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);
                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the self-repeating progress updates only while playing; each run
                        // of progressUpdater schedules the next one.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Dragging seeks the service only while
                // this list is active, but the time label follows the drag in both cases.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isCurrentPlaylistActive()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                updatePlayPause(audioService.isPlaying());
            }
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void playTrack(int position)
    {
        // The chosen index is set on the playlist before the service gets it, so the service
        // starts from that track.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        // The item is taken from the adapter; without an adapter or item, or without a bound
        // service, nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(position);
        } else {
            item = null;
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                // The play intent uses the service's own action and class and carries the track
                // index as an extra.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev759478.app844942.extra.TRACK_INDEX", position);
                startService(serviceIntent);

                // Cleared so the next title update looks the title view up again.
                titleView = null;

                // Not bound so connect
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }

    }

    private static String getEventName()
    {
        // Returns "audio_event", the lower-cased type name with the "_event" suffix; callers
        // discard the value.
        return "Audio".toLowerCase() + "_event";
    }

    // Point the service at the given playlist, keeping the current track when the service is already playing it
    private void syncServicePlaylist(Playlist playlist)
    {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            // A service without a playlist skips the index checks and just receives the given one.
            if (serviceList != null) {
                Playlist.logState();
                // Compares against the currentPlaylist field, which is what callers pass. A
                // service holding an unrelated playlist returns here before setPlaylist, so the
                // service keeps its own list.
                if (!serviceList.isSame(currentPlaylist)) {
                    if (!serviceList.isSamePlaylist(playlist)) {
                        return;
                    }

                    // The service list's index is kept when it points at the service's current
                    // item; otherwise that item is searched in the new list, first as an item and
                    // then by URI. For example, a service on track 4 whose list index still says 2
                    // gets index 4 if that track is found.
                    int curTrack = serviceList.getCurrentIndex();
                    if (curTrack == -1 || !AudioItem.areSame(serviceList.getItem(curTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            curTrack = playlist.indexOf(item);
                            if (curTrack == -1) {
                                curTrack = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            curTrack = -1;
                        }
                    }

                    // An index that was not found stays unapplied, so the new list keeps its own
                    // current index.
                    if (playlist.isValidIndex(curTrack)) {
                        playlist.setCurrentIndex(curTrack);
                    }
                }

                // The new list copies the service's playback state before it replaces the
                // service's list.
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
        }
    }
    //endregion

    //region URL manipulation
    // Return true if the source is not the same as the last one that didn't return any metadata
    private boolean isNewSource(String source)
    {
        // A null source is never new, so lookups skip it.
        return (source != null && !source.equals(lastBadUri));
    }
    //endregion

    //region Shared preferences
    private SharedPreferences getAppPrefs()
    {
        // The activity's modes are stored in one private preferences file by name, under the keys
        // "REPEAT_MODE" and "PLAYLIST_MODE".
        return getSharedPreferences("com.mivorio.dev759478.app844942.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored name, OFF by default, wins. The fallback to the playlist, the service or OFF
        // runs only when no preferences object is returned, and a stored name that matches no
        // constant makes valueOf throw.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.PlaylistShuffleMode getShuffleMode()
    {
        // Same lookup as the repeat mode, with SEQUENTIAL as the default and the final fallback.
        Playlist.PlaylistShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaylistShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void setShuffleMode(Playlist.PlaylistShuffleMode shuffleMode, String toastText)
    {
        // Switching to SHUFFLE shuffles the activity's list; the service's list is shuffled too
        // only when hasSameOrder reports a different order, so a service holding the same instance
        // is not shuffled twice.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist list = audioService != null ? audioService.getPlaylist() : null;
        if (list != null) {
            list.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                boolean needsShuffle = true;
                if (currentPlaylist != null) {
                    needsShuffle = !list.hasSameOrder(currentPlaylist);
                }

                if (needsShuffle) {
                    list.shuffle();
                }
            }
        }

        // The indicator, the stored preference and the optional toast follow, in that order.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode reads the new value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // The service gets the mode through its setter, the activity's list through its field, and
        // the choice is stored for later sessions.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void saveListState()
    {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, as in an empty list, and is stored as 0.
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }
            // getPreferences is this activity's own file, separate from getAppPrefs; setupAdapter
            // reads listIndex back from it.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
                    if (currentPlaylist != null) {
                        // The playlist's player state name and current index are stored together
                        // with the scroll position.
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    //endregion

    //region Property accessors
    private boolean isCurrentPlaylistActive()
    {
        // True only when both service and playlist exist and the service holds the same playlist;
        // every playback control uses this check.
        if (audioService != null && currentPlaylist != null) {
            if (!currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
                return false;
            }
            return true;
        }
        return false;
    }
    //endregion

    //region Utility methods
    private boolean canWriteSettings()
    {
        boolean permission;
        // Before API 23 writing system settings needs no runtime approval; from API 23 the user
        // must allow it in system settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permission = true;
        } else {
            permission = Settings.System.canWrite(this);
        }

        return permission;
    }

    private boolean hasTelephony()
    {
        // A missing telephony manager counts as a phone; only PHONE_TYPE_NONE counts as a device
        // without one.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean phone;
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            phone = true;
        } else {
            phone = false;
        }

        return phone;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonClickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener that tells them apart by the which argument; dismissing
        // the dialog calls the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    //endregion

    //region Runnables
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Stops quietly when the service or seek bar is gone, for example after onStop;
            // otherwise it shows the position and reschedules itself every second while the
            // service plays.
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int currentTime = audioService.getCurrentPosition();
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                setCurrentTime(TimeFormat.format(currentTime));
            } else {
                // An unknown position of -1 is passed to the seek bar as is, while the label shows
                // "0:00".
                seekBar.setProgress(currentTime);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    //endregion

    //region Menu management
    private void startRefreshAnimation()
    {
        // With the menu item present the progress layout replaces its icon; otherwise the request
        // is remembered and onCreateOptionsMenu starts it once the item exists.
        boolean progress;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progress = false;
        } else {
            progress = true;
        }

        progressWhenReady = progress;
    }

    private void stopRefreshAnimation()
    {
        // Restores the plain icon and drops any request still waiting for the menu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressWhenReady = false;
    }
    //endregion

    //region Activity methods
    private void setupAdapter()
    {
        // Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to
        // the row saved by saveListState.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio380097));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPos);
            }
        }

        // Start playing the current file
        if (currentPlaylist != null) {
            if (audioService != null) {
                // A pending track starts only when the service is stopped, or paused on another
                // list; for example a service paused on this list is not restarted. autoPlayTrack
                // is used up either way.
                if (autoPlayTrack >= 0) {
                    boolean playing = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (refreshPending) {
                    boolean playing = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                        playTrack(0);
                    }
                } else {
                    // With nothing pending there is no flag to clear.
                    return;
                }

                // Reached only when the service exists; without it the pending values stay for
                // onServiceConnected.
                refreshPending = false;
            }
        }
    }

    private void startPlaylistExpand()
    {
        // Asks the manager to build the playlist from the resource arrays and save it as JSON
        // afterwards; the result comes back as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev759478.app844942.Audio380097.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio380097_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio380097/playlist_844942_759478_380097";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The empty playlist, with its path, modes and owner class, is published before the
        // service starts, so the manager can fill it.
        Audio380097_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILES_RES_ID", R.array.Audio380097_track_files);
        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio380097_track_titles);
        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio380097_track_descriptions);
        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio380097_track_types);
        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME", "Audio380097_playlist.json");
        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation runs until the expanded or error broadcast stops it.
        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        // The manager reads the playlist to save from its static current playlist, so it is set
        // before startService.
        Intent intent = new Intent("com.mivorio.dev759478.app844942.Audio380097.PlaylistManager.action.SAVE", null, this, Audio380097_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME", "Audio380097_playlist.json");
        Audio380097_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio380097_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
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

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent activity can be reached is left to the shared helper.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary)
    {
        // -1 means no primary swatch, so the controls bar keeps its background.
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        // The secondary swatch becomes the controls' main color; -1 makes applyThemeColor use the
        // theme's text color.
        applyThemeColor(secondary);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters: the controls are inflated before their buttons are wired, and the list
        // view exists before any playlist is shown.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio380097_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout replaces the stub, and the null-check drops the stub when
            // nothing was inflated.
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ID given in the inflated controls' own layout.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated, because they live in the inflated
        // layout.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list view is required; it is used without null checks in several places.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppNameResolver.resolve(this);
        }

        boolean restoringTrackInfo;
        // Restoring: the info dialog counts as being restored when it was showing or a lookup was
        // pending.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An auto-play request from the launching intent is kept until the service and
            // playlist are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // Load the playlist unless the playlist manager is already working on it
        if (!Audio380097_PlaylistManager.isLoading(this)) {
            // Whether the list is expandable is decided from the track types and files arrays; an
            // expandable list is loaded through the manager and gets a refresh action.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio380097_track_types,
                            R.array.Audio380097_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // One day in milliseconds, or 0 while track info is being restored
                long maxRefreshAgeMillis = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;

                // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts
                // an expansion.
                Intent serviceIntent = new Intent("com.mivorio.dev759478.app844942.Audio380097.PlaylistManager.action.LOAD", null, this, Audio380097_PlaylistManager.class);
                serviceIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME", "Audio380097_playlist.json");
                serviceIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.MAX_AGE_MILLISECS", maxRefreshAgeMillis);
                startService(serviceIntent);
            } else {
                // A list that is not expandable is built now from the four resource arrays and
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio380097/playlist_844942_759478_380097";
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this,
                        R.array.Audio380097_track_files,
                        R.array.Audio380097_track_titles,
                        R.array.Audio380097_track_descriptions,
                        R.array.Audio380097_track_types);
                loadedBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                currentPlaylist = loadedBuilder.build();
                setupAdapter();
            }
        } else {
            // While the manager is busy, only a fresh start computes these flags; a recreated
            // activity keeps the values it restored.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio380097_track_types,
                                R.array.Audio380097_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion already running keeps its refresh animation across recreation.
            if (Audio380097_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies the toolbar theme's text color until a swatch arrives.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys here match the ones read in onCreate.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the dialog is showing; otherwise onCreate restores
        // 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        // The player service is bound only when neither bound nor binding; the cache service is
        // bound when not bound, with the flag set from bindService's result.
        super.onStart();
        playerType = PodcastPreferences.getAudioType(this);
        if (!serviceBound) {
            if (serviceBinding == false) {
                serviceBinding = true;
                Intent serviceIntent = new Intent("com.mivorio.dev759478.app844942.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Every receiver is registered with the local broadcast manager only; onStop unregisters
        // each one and nulls its field.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev759478.app844942.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev759478.app844942.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev759478.app844942.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev759478.app844942.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev759478.app844942.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev759478.app844942.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev759478.app844942.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev759478.app844942.Audio380097.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev759478.app844942.Audio380097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev759478.app844942.Audio380097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev759478.app844942.Audio380097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev759478.app844942.Audio380097.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev759478.app844942.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Before the service connects this shows the idle controls.
        updatePlayerControls();
    }

    @Override
    protected void onDestroy()
    {
        // Cancel the task that gets metadata
        if (metadataTask != null) {
            // Cancelling with true also interrupts a lookup already running.
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        // Dropping the service reference makes late callbacks see no service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Saves the scroll position and player state each time the activity leaves the foreground.
        super.onPause();

        // Save our last good position
        saveListState();

        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists refresh the ad when the activity comes back.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved unless the manager is already saving it.
        if (playlistExpandable && !Audio380097_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling stops the cache loop at its next check and skips onPostExecute's redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding still pending, or left after a disconnect, is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are unregistered so no broadcast reaches the activity while it is stopped;
        // onStart registers new ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The cached views are dropped so they are looked up again after the next onStart.
        titleView = null;
        seekBar = null;

        // Turn off the action bar progress indicator
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // A false result passes the item on to the superclass.
        boolean result;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                // Going to the current track only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh: {
                // Refresh saves the scroll position and expands the playlist again from the
                // resource arrays.
                saveListState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            // The repeat submenu items need a playlist; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.share: {
                String trackInfoText = "";

                // Share the sound that is playing, otherwise the current track of the playlist
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder title is left out, so only a real title is shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackInfoText = getString(R.string.listening_to, title);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasWebUri()) {
                        if (trackInfoText.length() > 0) {
                            trackInfoText += " ";
                        }
                        trackInfoText += playingItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    trackInfoText = buildNowPlayingText(currentPlaylist.getCurrentItem());
                }

                // When nothing could be described, the app name is shared instead.
                if (trackInfoText.length() == 0) {
                    trackInfoText = getString(R.string.listening_to,
                            AppNameResolver.getAppName(this, appLabelRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfoText);
                startActivity(sendIntent);
                result = true;
                break;
            }

            // The shuffle items change the mode but keep result false, so the item is also passed
            // to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                result = false;
                break;

            // Stop goes through an intent with the service's own stop action.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }

        if (!result) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Marks the submenu item of the stored shuffle mode as checked each time the menu is
        // shown.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // Any mode other than single track or all tracks checks the off item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem selectedItem = subMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share is shown as an action with its icon when enabled; refresh is kept only for
        // expandable playlists and removed otherwise.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The menu item now exists, so a refresh started earlier can show its animation.
            refreshItem = menu.findItem(R.id.refresh);

            // A refresh may have happened just before it was created, so honor it
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onClick(View view)
    {
        // Play, pause and stop use the service's own actions; previous and next go to the service
        // only while this list is active, and otherwise just move the list's index.
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, index 0 is sent.
                int trackIndex = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                startIntent.putExtra("com.mivorio.dev759478.app844942.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistActive()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (currentPlaylist != null) {
                // Moving locally changes only the highlighted row; nothing plays.
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (currentPlaylist != null) {
                currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
            // mode.
            if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
    //endregion

    //region onBackPressed
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    //endregion

    //region PlaylistItem management
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row no longer in the list, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    //endregion

    //region Context menu management
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry carries the row position as its item id and the action as its group id;
        // onContextItemSelected reads both back.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHOW_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Playback and cache entries; onContextItemSelected checks the track for each.
            menu.add(CONTEXT_MENU_GROUP_PLAY, position, Menu.NONE, R.string.play);
            menu.add(CONTEXT_MENU_GROUP_PAUSE, position, Menu.NONE, R.string.pause);
            menu.add(CONTEXT_MENU_GROUP_STOP, position, Menu.NONE, R.string.stop);
            menu.add(CONTEXT_MENU_GROUP_RESET_WHEN_PAUSED, position, Menu.NONE, R.string.audio_context_menu_reset_position);
            menu.add(CONTEXT_MENU_GROUP_BUFFER, position, Menu.NONE, R.string.audio_context_menu_download);
            menu.add(CONTEXT_MENU_GROUP_CACHE, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(CONTEXT_MENU_GROUP_STOP_BUFFERING, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            menu.add(CONTEXT_MENU_GROUP_UNCACHE, position, Menu.NONE, R.string.audio_context_menu_delete_cached_file);

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position; -1 and unknown groups go to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;

        switch (item.getGroupId()) {
            // Storing the item and showing the progress dialog starts the lookup, because
            // onPrepareDialog for id 3 does the fetch.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3); // GettingTrackInfo
                    }
                }
                break;

            // Each sound entry first needs permission to write system settings and then the
            // storage check in applySoundOrRequest.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundOrRequest(CONTEXT_MENU_GROUP_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_SHOW_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundOrRequest(CONTEXT_MENU_GROUP_SHOW_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_SHOW_NOTIFICATION, position);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundOrRequest(CONTEXT_MENU_GROUP_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, position);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    intent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            String infoText = buildNowPlayingText(audioItem);
                            if (infoText.length() == 0) {
                                infoText = getString(R.string.listening_to,
                                        AppNameResolver.getAppName(this, appLabelRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, infoText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download-and-play: a PendingIntent for playing this track is handed to the cache
            // service, which uses it once the file is ready.
            case CONTEXT_MENU_GROUP_CACHE:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so one
                        // request does not replace another with the same intent.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        // The play intent names the track, the playlist id and the manager prefix,
                        // and carries a nested PendingIntent that reloads the playlist from its
                        // JSON file.
                        Intent serviceIntent = new Intent("com.mivorio.dev759478.app844942.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev759478.app844942.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            serviceIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYLIST_ID", playlist.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYLIST_MANAGER_PREFIX", Audio380097_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev759478.app844942.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio380097_PlaylistManager.createLoadIntent(this, "Audio380097_playlist.json");
                        serviceIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // A bound cache service is called directly; otherwise the download
                                // starts through an intent with the same URI and auto-play intent.
                                audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev759478.app844942.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with auto-play off, under the same cacheable and not-live checks.
            case CONTEXT_MENU_GROUP_BUFFER:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev759478.app844942.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service.
            case CONTEXT_MENU_GROUP_STOP_BUFFERING:
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_RESUME:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause, stop and reset act on the service only when this row is the current track of
            // the service's playlist.
            case CONTEXT_MENU_GROUP_PAUSE:
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Resetting the current track also seeks the service to 0; for any other row only the
            // cached progress goes back to 0. The rows are redrawn when something changed.
            case CONTEXT_MENU_GROUP_RESET_WHEN_PAUSED:
                if (audioService != null && currentPlaylist != null) {
                    boolean changed;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(currentPlaylist.getItemUri(position), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deleting a cached file uses the bound service, or a DELETE intent to the cache
            // service.
            case CONTEXT_MENU_GROUP_UNCACHE:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev759478.app844942.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }
    //endregion

    //region Dialog management
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Id 2 is the track info dialog and id 3 the progress dialog of a lookup; any other id
        // goes to the superclass.
        Dialog dlg;
        switch (id) {
            case 2: // TrackInfo
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancelling clear the flag, so the dialog
                                // is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case 3: // Getting track info
                // Cancelling the progress dialog stops the lookup and removes the dialog, so it is
                // created again next time.
                dlg = new ProgressDialog(this);
                ((ProgressDialog)dlg).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dlg).setIndeterminate(true);
                ((ProgressDialog)dlg).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3); // GettingTrackInfo
                        }
                    }
                });
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        // Id 2 fills the info rows from the track info fields; id 3 starts the lookup for
        // pendingItem.
        super.onPrepareDialog(id, dlg);
        switch (id) {
            case 2: // Track info
                // Nothing is filled while the dialog is not meant to be showing or its view does
                // not exist.
                if (!showingTrackInfo || trackInfoView == null) {
                } else {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the no-title text.
                        titleText.setText(trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Each section of heading, divider line and text is shown only when its field
                    // has text and hidden otherwise; album, year, stream and description below
                    // follow the same pattern.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied after layout by posting to the
                            // scroll view, and only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case 3: { // Getting track info
                // Live streams fetch stream metadata, assets read the tagged file from the APK,
                // and any other track is fetched remotely; all three report through callbacks.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Skip fetching from a source that last returned nothing
                        if (isNewSource(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask.ResultListener streamCallback = new Audio380097ResultListener(this, item);

                            MetadataFetchTask streamTask = new MetadataFetchTask(streamCallback);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            break;
                        }

                        // A live stream whose URI last returned nothing shows the plain title
                        // without fetching again.
                        showTrackInfo(item, TrackMetadata.empty());
                        break;
                    }

                    // pendingItem is set again so onSaveInstanceState keeps it while the lookup
                    // runs.
                    pendingItem = item;
                    TrackInfoListener fileCallback = new Audio380097TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(fileCallback);
                        metadataTask = assetTask;

                        try {
                            String audioFile = item.uri;
                            // A playlist still loading gives no folder, and a missing asset falls back below.
                            String folder = currentPlaylist != null ? currentPlaylist.assetFolder : null;
                            // The asset path is the playlist's folder joined with the file name,
                            // for example folder "sounds" and file "a.mp3" give "sounds/a.mp3";
                            // with no folder the file name alone is used.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + audioFile : audioFile;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio380097ShowTrackInfoRunnable(this, item));
                            }
                        }
                        break;
                    }

                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(fileCallback);
                    metadataTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                } else {
                    // Without an item the progress dialog is removed and a toast explains, posted
                    // so it runs after this callback.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3); // GettingTrackInfo
                                Toast.makeText(Audio380097.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }
    //endregion

    //region Permission callbacks
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
    {
        // The request is remembered, and OK opens the system page for letting this package write
        // settings; request code 50 brings the answer back to onActivityResult.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev759478.app844942"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling drops the pending request.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the write settings page. If writing is now allowed, the stored request
        // continues to the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    applySoundOrRequest(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request codes are the sound group constants; a granted first result sets that sound
        // for the stored row, and the pending values are cleared in every case.
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_GROUP_SHOW_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
    //endregion
}
