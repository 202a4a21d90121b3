/*
 * Shows one audio playlist as a list with transport, shuffle and repeat controls, driving playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist is
 * built in onCreate from resources or comes from the Audio380099_PlaylistManager service, which
 * hands it back through a shared static slot and local broadcasts. onStart binds both services and
 * registers the receivers; onStop undoes each step. Row context menus open a track-info dialog fed
 * by metadata tasks, set system sounds after permission steps, share, or manage downloads. Shuffle
 * and repeat modes are stored in preferences and copied to both playlists.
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
import android.content.res.Resources;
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
 * The three interfaces route input here: onClick serves the control buttons found in onCreate,
 * onItemClick receives row taps from PlaylistAdapter, and onCreateItemContextMenu builds the
 * long-press menu whose choices come back through onContextItemSelected.
 */
public class Audio380099 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener
{
    // ----- Constants -----

    private static final long LIST_REFRESH_INTERVAL_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Ids for the old-style showDialog API. A track-info request first shows
     * DIALOG_GETTING_TRACK_INFO, whose onPrepareDialog starts the fetch; showTrackInfo later
     * removes it and shows DIALOG_TRACK_INFO with the gathered fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, answered in onActivityResult. It sits
     * apart from the runtime permission codes, which are the sound types 1 to 3.
     */
    private static final int RC_APPLY_WRITE_SETTINGS = 50;

    // ----- Static Fields -----

    private static boolean sharedFlag = true;
    /**
     * Shared by every instance; isParentReachable is its only caller in this class.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    // ----- Member Fields -----

    private LocalBroadcastManager broadcastManager;
    /**
     * The list the adapter shows. It stays null until the resource build in onCreate or a manager
     * broadcast supplies one, so every use checks for null. onServiceConnected may swap in the
     * service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Content view of the track-info dialog, inflated once in onCreateDialog. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * -1 means "not resolved yet". onCreate fills it from AppNameResolver.
     */
    int appLabelRes = -1;
    /**
     * Vertical scroll of the track-info text. It is saved only while the dialog shows, reset to 0
     * for new info, and reapplied by a posted scrollTo once the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what DIALOG_TRACK_INFO displays. showTrackInfo fills them and
     * instance state carries them across recreation; a null or empty field hides that section of
     * the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. While non-null, showing DIALOG_GETTING_TRACK_INFO starts a
     * fetch for it; it is parceled under "GettingTrackInfo" so a recreated activity fetches again.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata fetch. It is cancelled and cleared in onDestroy and when the progress
     * dialog is cancelled, and cleared once results arrive.
     */
    CancelableMetadataTask metadataTask;
    /**
     * Compared with live-stream uris by isNewUri. A matching uri skips the network fetch. It is
     * saved and restored under "LastBad7Html".
     */
    volatile String lastBadUri;
    /**
     * True while the track-info dialog is up. Both its OK button and its cancel clear it. A
     * restored true makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission step. Both
     * are -1 when nothing waits and are reset together whenever a flow ends, whether granted,
     * denied or cancelled.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Whether the playlist is managed by Audio380099_PlaylistManager rather than built from
     * resources. It decides whether onStop saves the list and onRestart refreshes the ad.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Keeps the refresh entry in the options menu; onCreateOptionsMenu removes it when false.
     */
    private boolean refreshNeeded;
    /**
     * Set when a spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later. It is saved across recreation for the same reason.
     */
    private boolean progressWhenReady;
    private boolean retaining;
    private CacheEventListener pendingLoad;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so after a
     * disconnect or onStop it can still hold the last service. Every use checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection and onStop; audioCacheService itself is the reference the
     * code checks before direct calls.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Reconciliation pass started on each cache connection and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Read from PodcastPreferences on every start.
     */
    private AudioType playerMode = AudioType.STREAM;
    /**
     * One toast reused by showToast, so a new message changes the text of the same toast object.
     */
    private Toast toast = null;
    /**
     * Tints for enabled and disabled control icons. applyToolbarColors recomputes both; until it
     * runs, this starting value is used.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop; bindRequested is
     * true from the bind call until onStop, so a bind still in flight is not repeated.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the row context menu and the share action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    // True while the current time is hidden by the blinker
    private boolean timeHidden = false;
    /**
     * Created while the activity is constructed, on the main thread, so posted runnables run there
     * too. showTrackInfo and the track-info error paths post through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded when the activity is created.
     */
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when none. refreshAdapter or
     * onServiceConnected uses it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // ----- Views -----

    protected RecyclerView recyclerView;
    /**
     * Also read by savePlaylistState for the first fully visible row and by refreshAdapter to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // ----- Methods -----

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the controls and list, restores track-info and refresh state, then either asks
        // the playlist manager to load the saved playlist or builds a fixed one from resources.
        // Playback itself starts later, once onStart has bound the audio service.
        super.onCreate(savedInstanceState);

        // Used to register and unregister all receivers in onStart and onStop, so broadcasts stay
        // inside this app process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        final int toolbarTitleResId = R.string.Audio380099_activity_title;
        setToolbarTitle(toolbarTitleResId);

        final ViewStub controlsStub =
            (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            // The layout must be set before inflate. Once inflated, the stub is replaced in the
            // hierarchy, so a later lookup by its id finds nothing.
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout instead of
            // taking the stub's id.
            controlsStub.setInflatedId(View.NO_ID);
            final View controlsView = controlsStub.inflate();
            // Hides the stub so it takes no space when nothing was inflated.
            if (controlsView == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Buttons are looked up lazily and cached in fields; updatePlayButtons repeats the same
        // null check so either place can be the first to find them.
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        final ImageButton shuffleButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        final ImageButton repeatButton =
            (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain the recycler view; the code below uses it without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The adapter's content changes never alter the list's own size, so RecyclerView can skip
        // relayout of its parent.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved only on the first creation of this instance.
        if (this.appLabelRes == -1)
            this.appLabelRes = AppNameResolver.resolve(this);

        boolean showLastTrackInfo = false;
        // Keys read here mirror those written in onSaveInstanceState; a missing key gives false,
        // null or 0.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            showLastTrackInfo = this.showingTrackInfo;
            this.lastBadUri = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means a fetch was in progress; showLastTrackInfo then forces
            // a fresh playlist load below.
            this.pendingTrack =
                savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null)
                showLastTrackInfo = true;
            this.trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown at once, before the service connects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                setTrackTitle(this.statusText);

            this.progressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get params from intent
        final Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, which leaves autoplay off.
            this.autoPlayTrack =
                intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // When the manager is already loading or expanding, for example across a rotation, no new
        // request is sent; its broadcast will deliver the playlist to the receiver registered in
        // onStart.
        final boolean isExpanding =
            Audio380099_PlaylistManager.isLoadingOrExpanding(this);

        if (!isExpanding)
        {
            // Decides from the track type and file arrays whether the playlist comes from the
            // manager service or is built here from resources.
            this.playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio380099_track_types, R.array.Audio380099_track_files);
            if (this.playlistExpandable)
            {
                this.refreshNeeded = true;

                // 24 * 60 * 60 * 1000 gives 86,400,000 ms, sent as the manager's max-age extra. It
                // becomes 0 when track info was showing or being fetched before recreation.
                long maxAge = LIST_REFRESH_INTERVAL_MILLISECS;
                if (this.showingTrackInfo || showLastTrackInfo)
                    maxAge = 0;

                // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
                // latter leads to expandPlaylist.
                final Intent intentLoad =
                    new Intent("com.mivorio.dev759478.app844942.Audio380099.PlaylistManager.action.LOAD",
                        null, this, Audio380099_PlaylistManager.class);
                intentLoad.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME",
                    "Audio380099_playlist.json");
                intentLoad.putExtra(
                    "com.mivorio.dev759478.app844942.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intentLoad);
            }
            else
            {
                // Builds the fixed playlist synchronously from the resource arrays, so the list is
                // shown without waiting for a service.
                final Playlist.PlaylistBuilder initialBuilder =
                    new Playlist.PlaylistBuilder(this);
                initialBuilder.path = "Audio380099/playlist_844942_759478_380099";
                final Playlist.PlaylistBuilder builder =
                    initialBuilder.fromResources(this, R.array.Audio380099_track_files,
                        R.array.Audio380099_track_titles,
                        R.array.Audio380099_track_descriptions,
                        R.array.Audio380099_track_types);
                // Shuffle and repeat come from saved preferences, so the list opens in the modes
                // the user chose last.
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                // Creates the adapter and scrolls back to the saved row.
                refreshAdapter();
            }
        }
        else
        {
            // Without saved state the expandable flags are computed fresh; with saved state the
            // restored values are kept.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio380099_track_types, R.array.Audio380099_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // Before the menu exists this only records progressWhenReady, which
            // onCreateOptionsMenu acts on.
            if (Audio380099_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Hardware volume keys then change media volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The display can be null, in which case rotation stays -1.
        final Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            this.rotation = d.getRotation();

        // Passing 0xffffffff makes applyToolbarColors take the active tint from the toolbar theme;
        // onToolbarSwatchReady calls it again later with a real color.
        applyToolbarColors(0xffffffff);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores scroll position, player state and current track on every pause, so refreshAdapter
        // can restore the scroll on the next build.
        savePlaylistState();

        this.retaining = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists refresh the ad when the activity returns from being stopped.
        if (this.playlistExpandable)
            AdManager.refresh();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears it
        // again.
        this.retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy()
    {
        // Stops a fetch whose result would otherwise arrive for a destroyed activity.
        if (this.metadataTask != null)
        {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrack = null;

        // The binding was already released in onStop; this drops the last reference.
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(outState);

        // Written only during a fetch, so a restored non-null item always means a fetch should
        // restart.
        if (this.pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);

        outState.putString("LastBad7Html", this.lastBadUri);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is not written and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            final View scrollView =
                this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                    this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast",
            this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
            this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Refreshed on each start, since it may change while the activity is stopped.
        this.playerMode = PodcastPreferences.getAudioType(this);

        // Binds the player only if neither bound nor in flight. onStop resets both flags, so each
        // start binds once. Player type 0 is also what playTrack and onClick use.
        if (!this.serviceBound && !this.bindRequested)
        {
            this.bindRequested = true;

            final Intent intentService =
                new Intent("com.mivorio.dev759478.app844942.audio.action.START", null,
                    this, AudioService.class);
            intentService.putExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);
            bindService(intentService, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start; onStop unbinds it on every stop, which keeps the two calls paired.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        // A null field means the receiver is not registered; onStop unregisters each and sets it
        // back to null, so a restart registers it again exactly once.
        if (this.audioServiceReceiver  == null)
        {
            final IntentFilter playerFilter =
                new IntentFilter("com.mivorio.dev759478.app844942.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev759478.app844942.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev759478.app844942.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev759478.app844942.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev759478.app844942.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, playerFilter);
        }

        // Listens for the two outcomes of SetRingtoneService started by setSystemSound.
        if (this.setRingtoneReceiver == null)
        {
            final IntentFilter setRingtoneFilter =
                new IntentFilter("com.mivorio.dev759478.app844942.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev759478.app844942.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
        }

        // Receives the outcome of load, expand and save requests sent to the playlist manager.
        if (this.playlistManagerReceiver == null)
        {
            final IntentFilter playlistManagerFilter =
                new IntentFilter("com.mivorio.dev759478.app844942.Audio380099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev759478.app844942.Audio380099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev759478.app844942.Audio380099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev759478.app844942.Audio380099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev759478.app844942.Audio380099.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
        }

        if (this.audioCacheServiceReceiver == null)
        {
            final IntentFilter cacheFilter =
                new IntentFilter("com.mivorio.dev759478.app844942.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
        }

        // Before the new connection arrives this works with whatever service reference is still
        // held, or shows the stopped look when there is none.
        updatePlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The expandable playlist is saved on stop unless the manager is busy saving or expanding.
        if (this.playlistExpandable &&
            !Audio380099_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The reconciliation pass touches the cache service, which is unbound just below.
        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A binding still pending, or left after a disconnect, is released too.
        if (this.serviceBound || this.bindRequested)
        {
            // Releases the player binding whether it completed or is still pending.
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // Unbound on every stop to match the bind on every start.
        unbindService(this.cacheConnection);
        this.cacheBound = false;

        // Each receiver is unregistered and nulled so onStart registers it again on the next
        // start.
        if (this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // Dropping these cached views makes the next use look them up again.
        this.titleView = null;
        this.seekBar = null;

        // Also clears progressWhenReady, so a stopped activity does not restart the spinner on its
        // own.
        stopRefreshSpinner();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        // The request code is the sound type passed by requestStorageThenSet. For example,
        // choosing Alarm on row 4 requests code 3 and, once granted, sets row 4 as TYPE_ALARM.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(this.pendingTrackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(this.pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSystemSound(this.pendingTrackIndex,
                        RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);
                break;
        }
        // The pending request is dropped whatever the outcome, so a denied permission leaves
        // nothing waiting.
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode,
        int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // The result code is not read; canWriteSettings checks the permission again on return
            // from the system screen.
            case RC_APPLY_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    // Write access is now granted, so the flow moves on to the storage permission
                    // step with the remembered type and row.
                    if (this.pendingType != -1 && this.pendingTrackIndex != -1)
                        requestStorageThenSet(this.pendingType, this.pendingTrackIndex);
                }
                else
                {
                    this.pendingType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog d;
        switch (id)
        {
            // Built once per dialog id; the inflated view is kept in trackInfoView for
            // onPrepareDialog to fill on each show. OK and cancel both clear showingTrackInfo.
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                d = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Audio380099.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            Audio380099.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            // An indeterminate spinner shown while metadata is fetched. Cancelling it stops the
            // task and removes the dialog, so the next request builds a fresh one.
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (Audio380099.this.metadataTask != null)
                        {
                            Audio380099.this.metadataTask.cancel(true);
                            Audio380099.this.metadataTask = null;
                            Audio380099.this.pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                d = progressDialog;
                break;

            default:
                d = super.onCreateDialog(id);
        }

        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d)
    {
        super.onPrepareDialog(id, d);

        // Runs before every show of a dialog, not just the first, so each show refreshes the
        // contents.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Each section (heading, divider line and text) becomes visible only when its
                // field is non-empty. For example, a year of "" hides the year heading, line and
                // text together.
                if (this.showingTrackInfo == true && this.trackInfoView != null)
                {
                    TextView textView =
                        (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // A missing or empty title shows the track_has_no_title text instead.
                        String s = this.trackInfoTitle;
                        if (s == null || s.length() == 0)
                            s = getString(R.string.track_has_no_title);
                        textView.setText(s);
                    }
                    final View artistHeading =
                        this.trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine =
                        this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null &&
                        this.trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    final View albumHeading =
                        this.trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine =
                        this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    final View yearHeading =
                        this.trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine =
                        this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    final View shoutcastHeading =
                        this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine =
                        this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null &&
                        this.trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    final View descriptionHeading =
                        this.trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine =
                        this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null &&
                        this.trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted because the content is not laid out yet
                                // during prepare; scrolling then would have no effect.
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, Audio380099.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Local copy; the field may be cleared by the paths below while the item is still
                // needed.
                final AudioItem pendingTrack = this.pendingTrack;
                if (pendingTrack != null)
                {
                    // For a live stream, the remote fetch runs only when the uri differs from
                    // lastBadUri. A matching uri goes straight to the info dialog with empty
                    // metadata.
                    if (pendingTrack.type.isLiveStream())
                    {
                        // isNewUri returns false for a null uri, so a stream without a uri also
                        // gets the empty-metadata dialog.
                        if (isNewUri(pendingTrack.uri))
                        {
                            this.pendingTrack = pendingTrack;
                            final MetadataFetchTask.ResultListener listener =
                                new TrackInfoResultListener(this, pendingTrack);

                            // The task is kept in metadataTask so onDestroy or cancelling the
                            // progress dialog can stop it.
                            final MetadataFetchTask streamTask = new MetadataFetchTask(listener);
                            this.metadataTask = streamTask;
                            streamTask.execute(pendingTrack.uri);
                        }
                        else
                            showTrackInfo(pendingTrack, TrackMetadata.empty());
                    }
                    else
                    {
                        this.pendingTrack = pendingTrack;
                        final TrackInfoListener listener =
                            new TrackInfoLoadedListener(this, pendingTrack);

                        // Packaged assets are read from a file descriptor; other items go to
                        // RemoteTrackInfoTask with their uri.
                        if (pendingTrack.isAsset())
                        {
                            final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            this.metadataTask = assetTask;

                            try
                            {
                                String uri = pendingTrack.uri;
                                // Asset uris are relative to the playlist folder, when one is set.
                                // For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                // A playlist still loading gives no folder, and a missing asset falls back below.
                                final String folder = this.playlist != null ? this.playlist.assetFolder : null;
                                if (folder != null && !"".equals(folder))
                                    uri = folder + "/" + uri;
                                // openFd throws IOException when the asset cannot be opened, which
                                // leads to the fallback below.
                                assetTask.execute(getAssets().openFd(uri));
                            }
                            catch (final IOException e)
                            {
                                e.printStackTrace();
                                this.metadataTask = null;
                                this.pendingTrack = null;
                                // Removal is posted rather than done here. onPrepareDialog runs
                                // before the framework shows this very dialog, so it has to be
                                // removed after that show. The info dialog then shows the item's
                                // title and description.
                                if (this.handler != null)
                                {
                                    this.handler.post(new ShowTrackInfoRunnable(this, pendingTrack));
                                }
                            }
                        }
                        else
                        {
                            // The task receives the item's uri; its result reaches
                            // TrackInfoLoadedListener.
                            final RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                            this.metadataTask = fileTask;
                            fileTask.execute(pendingTrack.uri);
                        }
                    }
                }
                else
                {
                    // No pending item, for example after the fetch was already consumed, so the
                    // progress dialog is closed again as soon as it appears, with a toast.
                    if (this.handler != null)
                    {
                        this.handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is shown on the bar with its icon, or removed from the menu entirely.
        if (showShareAction)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
            menu.removeItem(R.id.share);

        // The refresh entry is kept only when refreshNeeded; a spinner asked for before the menu
        // existed starts now.
        if (this.refreshNeeded)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady)
                startRefreshSpinner();
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same layout that onCreate used.
        final LinearLayout adLayout =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Stop is sent as an intent built from the bound service's own stop action and class;
            // without a connected service nothing is sent, yet the item counts as handled.
            case R.id.stop:
                if (this.audioService != null)
                {
                    final Intent intent =
                        new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                final Toast toast =
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes need a playlist; without one the item falls through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Saves the scroll and player state, then asks the manager to rebuild the playlist;
            // expandPlaylist also starts the spinner.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The share text is the service's now-playing text unless it equals the no_track
            // placeholder, plus the item's web uri. For example, title "Song" with a web uri gives
            // the listening_to text followed by a space and the uri.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    final AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else
                {
                    // Without a playing service the playlist's current item is shared instead,
                    // formatted by buildNowPlayingText.
                    final int calculatedCurrentTrack =
                        this.playlist != null ? this.playlist.getCurrentIndex() : -1;
                    if (this.playlist != null && calculatedCurrentTrack != -1)
                    {
                        final AudioItem audioItem = this.playlist.getCurrentItem();
                        shareText = buildNowPlayingText(audioItem);
                    }
                }

                // When nothing else gave text, the share names the app instead.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                        AppNameResolver.getAppName(this, this.appLabelRes));
                }

                final Intent shareIntent =
                    new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the submenu entry that matches the saved shuffle mode before the menu is shown.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                final Playlist.PlaylistShuffleMode mode = getShuffleMode();
                int index = mode == Playlist.PlaylistShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                item = subMenu.findItem(index);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                final Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default, so a mode without its own entry ticks repeat_mode_off.
                int index = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                        break;
                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(index);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio380099_activity_title);
    }

    private static String getEventName()
    {
        // Gives "audio_event".
        return "Audio"
            .toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the "material" key.
        return helper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string-array resource.
        final Resources r = getResources();
        return r.getStringArray(R.array.activity_000_classes);
    }

    // ----- NowPlayingView -----

    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Builds "title (artist, album, year)" with empty parts and the parentheses left out, then
        // appends a web uri. For example, title "T", artist "A" and year "Y" give "T (A, Y)"; no
        // extras give just "T".
        String s = "";
        if (audioItem != null)
        {
            final String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                s = title;

                if (hasArtist || hasAlbum || hasYear)
                {
                    s += " (";
                    if (hasArtist)
                    {
                        s += artist;
                        if (hasAlbum)
                            s += ", " + album;
                        if (hasYear)
                            s += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        s += album;
                        if (hasYear)
                            s += ", " + year;
                    }
                    else if (hasYear)
                    {
                        s += year;
                    }
                    s += ")";
                }
                if (audioItem.hasWebUri())
                {
                    if (s.length() > 0)
                        s += " ";
                    s += audioItem.uri;
                }
            }
            else
            {
                // Without a title, only the uri is used, when present.
                final String stream = audioItem.uri;
                if (stream != null && stream.length() > 0)
                    s = audioItem.uri;
            }
        }

        // An empty result stays empty so callers can fall back to the app name.
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    // ----- Method -----

    private boolean isNewUri(String uri)
    {
        // True only for a non-null uri that differs from lastBadUri; when lastBadUri is null, any
        // non-null uri counts as new.
        boolean isNew = false;
        if (uri != null)
        {
            if (!uri.equals(this.lastBadUri))
                isNew = true;
        }
        return isNew;
    }

    private boolean isCachedFileAvailable(String filename)
    {
        // False unless the cache service is bound and the name is non-empty; otherwise checks that
        // the file exists at the path the service derives for that name.
        return this.audioCacheService != null && filename != null &&
            filename.length() > 0 &&
            new File(this.audioCacheService.getCachePath(filename)).exists();
    }

    private String getSoundTypeName(int type)
    {
        int stringId = 0;
        // Only the three RingtoneManager types have a label; any other value throws
        // IllegalArgumentException.
        switch (type)
        {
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

    private void requestSettingsWritePermission(int ringtoneType, int trackNumber)
    {
        // The type and row are remembered so onActivityResult can resume the flow after the system
        // settings screen returns.
        this.pendingType = ringtoneType;
        this.pendingTrackIndex = trackNumber;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        // Opens this package's page in the system write-settings screen; the
                        // answer comes back under RC_APPLY_WRITE_SETTINGS.
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev759478.app844942"));
                            startActivityForResult(intent,
                                RC_APPLY_WRITE_SETTINGS);
                            break;

                        // Declining or any other button drops the pending request.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    private void requestStorageThenSet(final int type, final int trackIndex)
    {
        // Second step of setting a sound: with write-settings access already in place, external
        // storage permission is checked next.
        this.pendingType = type;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // The system asks for an explanation first, so a confirm dialog precedes the request.
            // The request code is pendingType, 1 to 3, which onRequestPermissionsResult maps back
            // to the sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message =
                    getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio380099.this,
                                        new String[]
                                        {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                // No explanation needed, so the permission is requested at once with the type as
                // request code.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        }
        else
        {
            // Permission already held: types 1, 2 and 3 map to ringtone, notification and alarm,
            // then the pending state is cleared.
            switch (type)
            {
                case 1:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void setSystemSound(int trackIndex, int type)
    {
        // Each check either passes or shows a toast and returns: storage mounted, a playlist, a
        // valid row, not a live stream, and telephony for ringtones. Only then does
        // SetRingtoneService receive the item, the asset folder and the type.
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            final Toast toast =
                Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (this.playlist != null)
        {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(trackIndex))
                audioItem = this.playlist.getItem(trackIndex);

            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    final Toast toast =
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                // A ringtone needs telephony; hasTelephony reports true when no TelephonyManager
                // is available.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    final Toast toast =
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                final Intent intent =
                    new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev759478.app844942.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev759478.app844942.SetRingtoneService.AUDIO_FOLDER",
                    this.playlist.assetFolder);
                intent.putExtra("com.mivorio.dev759478.app844942.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                final Toast toast =
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            final Toast toast =
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void showConfirmDialog(String message,
        final DialogInterface.OnClickListener listener,
        final DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by the which argument; a back
        // press goes to the cancel listener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    void showTrackInfo(final AudioItem pendingTrack, final TrackMetadata metadata)
    {
        // The fields are cleared at once, while the dialog work is posted so it runs after the
        // current callback, such as onPrepareDialog, has returned and the progress dialog has been
        // shown.
        this.metadataTask = null;
        this.pendingTrack = null;
        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutInfo = "";
                    // TrackMetadata.empty() is compared by identity, so only real results build
                    // the stream-status block. For example, item "Radio" with song "X" gives a
                    // title of "Radio", two line separators, then "X".
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        final String lineSeparator = System.getProperty("line.separator");
                        String title = metadata.getSongTitle();
                        String trackTitle = "";
                        if (title.length() > 0)
                            trackTitle =
                                pendingTrack.title + lineSeparator + lineSeparator +
                                    metadata.getSongTitle();
                        else
                            trackTitle = pendingTrack.title;
                        Audio380099.this.trackInfoTitle = trackTitle;

                        // A streamStatus of 0 reads as offline, anything else as online.
                        final String onlineInfo =
                            getString(metadata.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                        final String listeners =
                            getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        final String peakListeners =
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        final String maxListeners =
                            getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        final String bitrate =
                            getString(R.string.metadata_bitrate, metadata.bitrate);

                        shoutInfo = onlineInfo + lineSeparator +
                            listeners + lineSeparator +
                            peakListeners + lineSeparator +
                            maxListeners + lineSeparator +
                            bitrate;
                    }
                    else
                        Audio380099.this.trackInfoTitle = pendingTrack.title;
                    Audio380099.this.trackInfoShoutcast = shoutInfo;

                    // Metadata fetched this way has no artist, album or year, so those sections
                    // are hidden; the description comes from the playlist item.
                    Audio380099.this.trackInfoArtist = "";
                    Audio380099.this.trackInfoAlbum = "";
                    Audio380099.this.trackInfoYear = "";
                    Audio380099.this.trackInfoDescription =
                        pendingTrack.description;

                    // Scroll is reset so the new info opens at its top.
                    Audio380099.this.trackInfoScrollY = 0;
                    Audio380099.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUri(pendingTrack.uri);
                }
            });
        }
    }

    /**
     * The fetch is over: like showTrackInfo, drops the running task and the pending item, so a
     * recreation does not start the lookup again.
     */
    static void clearTrackInfoFields(Audio380099 activity)
    {
        activity.metadataTask = null;
        activity.pendingTrack = null;
    }

    /**
     * New info always opens scrolled to the top, as in showTrackInfo.
     */
    static void updateTrackInfoViews(Audio380099 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Drops the track-info dialog built for earlier info, so the next showDialog builds its views
     * anew from the fields.
     */
    static void refreshTrackInfoDisplay(Audio380099 activity)
    {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    private void setCurrentTimeText(String text)
    {
        // The view is looked up on first use and then cached.
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        if (this.totalTimeView != null)
            this.totalTimeView.setText(text);
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is missing, so saved state keeps the latest
        // text.
        this.statusText = text;
        if (this.titleView == null)
            this.titleView =
                (TextView) findViewById(R.id.track_title);
        if (this.titleView != null)
            this.titleView.setText(text);
    }

    private void updatePlayButtons(boolean isPlaying)
    {
        // The pause button shows only when playing and the service holds this playlist; one of the
        // two buttons is always visible and the other gone.
        final boolean showPauseButton =
            isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null)
        {
            if (showPauseButton)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null)
        {
            if (showPauseButton)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        final ImageView repeatIcon =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            // OFF uses the inactive tint, and both repeat modes use the active tint; ONE_TRACK
            // also swaps in its own icon.
            switch (mode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistShuffleMode mode)
    {
        final ImageButton shuffleIcon =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            // SHUFFLE keeps the current drawable and only changes its tint to active.
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The mode goes to the service and the local playlist, then is stored by enum name under
        // "REPEAT_MODE" for getRepeatMode. commit writes synchronously before returning.
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setShuffleMode(Playlist.PlaylistShuffleMode shuffleMode, String message)
    {
        // Shuffling the local list changes its order at once; the service's list follows below.
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }

        Playlist audioPlaylist = null;
        if (this.audioService != null)
            audioPlaylist = this.audioService.getPlaylist();
        if (audioPlaylist != null)
        {
            // The service's list is shuffled only when its order differs from the local one, so a
            // list already matching the freshly shuffled local order keeps that order.
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE &&
                (this.playlist == null ||
                !audioPlaylist.hasSameOrder(this.playlist)))
                audioPlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name for getShuffleMode to read back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void applyToolbarColors(int accentColor)
    {
        // The value 0xffffffff asks for the theme's text color as the active tint; a theme id of 0
        // leaves the active tint unchanged.
        if (accentColor == 0xffffffff)
        {
            final int toolbarTheme =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                this.activeTint = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
            this.activeTint = accentColor;

        // Without a toolbar theme the inactive tint equals the active one.
        this.inactiveTint = this.activeTint;

        final int toolbarTheme =
            ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            this.inactiveTint = ThemeUtils.getInactiveColor(
                ThemeUtils.getThemedContext(this, toolbarTheme), this.activeTint);
        }

        // Play, pause, prev, next, title and both times get the active tint; shuffle and repeat
        // start inactive until their update methods set their real state.
        final ImageView playIcon =
            (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);

        final ImageView pauseIcon =
            (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);

        final TextView title =
            (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(this.activeTint);

        final TextView caption =
            (TextView) findViewById(R.id.time_current);
        if (caption != null)
            caption.setTextColor(this.activeTint);

        final ImageView prevIcon =
            (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);

        final ImageView nextIcon =
            (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);

        final ImageView shuffleIcon =
            (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);

        final ImageView repeatIcon =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(this.activeTint);
    }

    private void playTrack(int trackIndex)
    {
        // The index is set on the local list first, so the service receives a playlist already
        // pointing at the chosen row.
        if (this.playlist != null)
            this.playlist.setCurrentIndex(trackIndex);
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null
            ? adapter.getItem(trackIndex) : null;

        // The item is taken from the adapter, so a row the adapter lacks starts nothing.
        if (audioItem != null)
        {
            if (this.audioService != null)
            {
                // The whole playlist goes to the service, and the play intent carries the row
                // index; autoplay is turned off before starting.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 0;
                this.audioService.setAutoPlay(false);
                final Intent intent =
                    new Intent(this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev759478.app844942.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // The next title update looks the view up again.
                this.titleView = null;

                // With a service reference but no live binding, as after a disconnect, the play
                // intent is also used to bind again; onServiceConnected then refreshes the UI.
                if (!this.serviceBound)
                {
                    this.bindRequested = true;
                    // bindRequested blocks a second bind from onStart before onServiceConnected
                    // arrives.
                    bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updatePlayerUi();
            }
        }
    }

    private void updatePlayerUi()
    {
        // Looked up on every call, since onStop drops the cached seek bar.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            // The bar is live only when the service holds this playlist; otherwise everything is
            // reset below.
            if (this.audioService != null && isPlayingThisPlaylist())
            {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack())
                {
                    // The bar spans the track's duration. A position of -1 shows as 0 and "0:00".
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is overwritten only when none is shown yet or it shows the
                    // no_track placeholder.
                    if (this.titleView == null || this.statusText == null ||
                        this.statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(this.audioService.getNowPlayingText());

                    final int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    final int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // While playing, progressUpdater polls the position once a second.
                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
                else
                    this.seekBar.setProgress(0);

                // A user drag seeks only when this playlist is the service's; the time label
                // follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && Audio380099.this.audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                Audio380099.this.audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayButtons(this.audioService.isPlaying());
                return;
            }

            // Stopped look: disabled bar, play button, zero times, placeholder title, blinking
            // stopped and rows redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void stopTimeBlink()
    {
        // Stops only when the time view is known; it is then left visible whatever state the
        // blinker left it in.
        if (this.timeBlinker != null)
        {
            if (this.currentTimeView != null)
            {
                this.timeBlinker.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void savePlaylistState()
    {
        if (this.layoutManager != null)
        {
            // The first fully visible row is saved under "listIndex"; when none is fully visible,
            // row 0 is saved.
            int pos =
                this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);
                    if (this.playlist != null)
                    {
                        // Player state and current track are saved only when a playlist exists.
                        editor.putString("playerState",
                            this.playlist.playerState.name());
                        editor.putInt("currentTrack",
                            this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist()
    {
        // The application context keeps the request independent of this activity. The builder is
        // stored as the shared playlist before the service starts, so the manager finds it when it
        // handles the intent.
        final Intent intent =
            new Intent("com.mivorio.dev759478.app844942.Audio380099.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio380099_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        builder.path = "Audio380099/playlist_844942_759478_380099";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio380099_PlaylistManager.setSharedPlaylist(builder.build());
        // Resource ids, not arrays, are sent; the manager reads the arrays itself and saves to the
        // JSON file afterwards.
        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio380099_track_files);
        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio380099_track_titles);
        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio380099_track_descriptions);
        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio380099_track_types);
        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME",
            "Audio380099_playlist.json");
        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);

        startRefreshSpinner();
    }

    private void refreshAdapter()
    {
        if (this.recyclerView == null)
            return;

        // The first call creates the adapter with this activity as its listeners; later calls only
        // swap the playlist.
        if (this.recyclerView.getAdapter() == null)
        {
            final PlaylistAdapter adapter =
                new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_audio380099);
            this.recyclerView.setAdapter(adapter);
        }
        else
        {
            final PlaylistAdapter adapter =
                (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        // Set saved selection
        int listPos = 0;
        // Scrolls back to the row saved by savePlaylistState, or row 0.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            listPos = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listPos);
        }

        boolean isSamePlaylist;
        if (this.playlist != null && this.audioService != null)
        {
            // Autoplay runs only when the service is stopped, or paused on a different playlist,
            // because && binds before ||. Paused on this same playlist does not play, yet the
            // request is consumed either way.
            if (this.autoPlayTrack >= 0)
            {
                isSamePlaylist =
                    this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                    this.audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            }
            else if (this.autoPlayPending)
            {
                isSamePlaylist =
                    this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                    this.audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if (this.audioService != null && newPlaylist != null)
        {
            // The new list's current row is set to match what the service is playing before the
            // service receives it.
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.logState();
                // When the service holds a different object describing the same playlist, the
                // playing item is looked up in the new list; a different playlist returns early
                // and the service keeps its own.
                if (!servicePlaylist.isSame(this.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is used when it still points at its current item;
                    // otherwise the item is searched by identity, then by uri. For example, an
                    // item found only by uri at row 5 selects row 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state before the handover.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
    }

    private Playlist.PlaylistShuffleMode getShuffleMode()
    {
        // The saved name defaults to SEQUENTIAL; valueOf throws for an unknown name and never
        // returns null, so the fallbacks below apply only when no preferences object is returned.
        final SharedPreferences prefs = getPrefs();
        Playlist.PlaylistShuffleMode shuffleMode = null;
        if (prefs != null)
        {
            final String s = prefs.getString("PLAYLIST_MODE",
                Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaylistShuffleMode.valueOf(s);
        }
        if (shuffleMode == null)
        {
            if (this.playlist != null)
                shuffleMode = this.playlist.shuffleMode;
            else
            {
                if (this.audioService != null)
                    shuffleMode = this.audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same pattern as getShuffleMode, with OFF as the default.
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
        {
            final String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }
        if (repeatMode == null)
        {
            if (this.playlist != null)
                repeatMode = this.playlist.repeatMode;
            else
            {
                if (this.audioService != null)
                    repeatMode = this.audioService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private SharedPreferences getPrefs()
    {
        // One private preferences file holds both shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev759478.app844942.AudioActivity", MODE_PRIVATE);
    }

    private void savePlaylist()
    {
        // The shared playlist must be set before startService, since the manager takes the list to
        // save from that slot.
        final Intent intent =
            new Intent("com.mivorio.dev759478.app844942.Audio380099.PlaylistManager.action.SAVE", null,
                this, Audio380099_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME",
            "Audio380099_playlist.json");
        Audio380099_PlaylistManager.setSharedPlaylist(this.playlist);
        startService(intent);
    }

    private void startRefreshSpinner()
    {
        // Without a menu item yet, only the flag is set; onCreateOptionsMenu starts the spinner
        // when the item appears.
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressWhenReady = false;
        }
        else
            this.progressWhenReady = true;
    }

    private void stopRefreshSpinner()
    {
        // Clearing the action view restores the normal refresh icon.
        if (this.refreshMenuItem != null)
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        this.progressWhenReady = false;
    }

    private boolean isPlayingThisPlaylist()
    {
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped.
        return this.audioService != null && this.playlist != null &&
            this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE reports
        // false.
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                // Play hands the playlist to the service and plays its current row, or row 0
                // without a playlist.
                case R.id.play:
                    if (this.audioService != null)
                    {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 0;
                        final Intent intent =
                            new Intent(this.audioService.getPlayAction(),
                                null, this, this.audioService.getClass());
                        int trackIndex = 0;
                        if (this.playlist != null)
                            trackIndex = this.playlist.getCurrentIndex();
                        intent.putExtra("com.mivorio.dev759478.app844942.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (this.audioService != null)
                    {
                        final Intent intent =
                            new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (this.audioService != null)
                    {
                        final Intent intent =
                            new Intent(this.audioService.getStopAction(),
                                null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the service holds this playlist, prev goes to the service; otherwise only
                // the local selection moves and the rows redraw.
                case R.id.prev:
                    if (isPlayingThisPlaylist())
                    {
                        final Intent intent =
                            new Intent(this.audioService.getPreviousAction(),
                                null,  this, this.audioService.getClass());
                        startService(intent);
                    }
                    else if (this.playlist != null)
                    {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        final Toast t =
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        t.show();
                    }
                    break;

                // Same split as prev: the service advances when it holds this list, otherwise the
                // local list advances manually.
                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        final Intent intent =
                            new Intent(this.audioService.getNextAction(),
                                null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    else if (this.playlist != null)
                    {
                        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        final Toast t =
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        t.show();
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
                case R.id.indicator_shuffle:
                    final Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    else
                    {
                        setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
                case R.id.indicator_repeat:
                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu entries use the group id as the action (6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share, 14 play, 16 pause, 17 stop, 18 reset progress, and for a cacheable track 12
     * download, 11 download and play, 13 cancel download, 19 delete file) and the item id as the
     * track position. onContextItemSelected reads them back
     * the same way. The ringtone entry appears only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Rows outside the playlist get no menu.
        if (this.playlist == null || !this.playlist.isValidIndex(position))
            return;

        AudioItem item = this.playlist.getItem(position);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (item != null)
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        if (this.ringtoneEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (this.notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (this.alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (this.shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        menu.add(14, position, 0, R.string.play);
        menu.add(16, position, 0, R.string.pause);
        menu.add(17, position, 0, R.string.stop);
        menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        // Download entries appear only for cacheable items that are not live streams.
        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        // The item id is the row; -1 means the entry did not come from the row menu and goes to
        // the superclass.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // Showing the progress dialog starts the fetch in onPrepareDialog, which reads
            // pendingTrack.
            case 6:     // Track info
                if (this.playlist != null)
                {
                    final AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        this.pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Setting a system sound needs write-settings access first, then storage permission.
            case 1:     // Ringtone
                if (this.ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestStorageThenSet(1, trackIndex);
                    else
                        requestSettingsWritePermission(1, trackIndex);
                }
                return true;
            case 2:     // Notification sound
                if (this.notificationEnabled)
                {
                    if (canWriteSettings())
                        requestStorageThenSet(2, trackIndex);
                    else
                        requestSettingsWritePermission(2, trackIndex);
                }
                return true;
            case 3:     // Alarm sound
                if (this.alarmEnabled)
                {
                    if (canWriteSettings())
                        requestStorageThenSet(3, trackIndex);
                    else
                        requestSettingsWritePermission(3, trackIndex);
                }
                return true;
            // The share text falls back to the app name when the item yields none.
            case 4:     // Share
                if (this.shareEnabled)
                {
                    Intent intent = null;
                    if (this.playlist != null)
                    {
                        final AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                    AppNameResolver.getAppName(this, this.appLabelRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            final Toast t =
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            t.show();
                        }
                    }
                    else
                    {
                        final Toast t =
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        t.show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;

            // Builds a play intent for this row and wraps it in a PendingIntent that the cache
            // service receives with the download. IdGenerator gives each PendingIntent its own
            // request code, so they do not replace one another.
            case 11:    // Download and play
            {
                if (this.playlist != null)
                {
                    final AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        final int requestId = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = audioItem.title;
                        final Intent playIntent =
                            new Intent("com.mivorio.dev759478.app844942.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev759478.app844942.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio380099_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev759478.app844942.extra.TITLE", title);
                        // A PendingIntent for loading this playlist's file travels inside the play
                        // intent as an extra.
                        final Intent loadIntent =
                            Audio380099_PlaylistManager.createLoadIntent(this, "Audio380099_playlist.json");
                        playIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent contentIntent =
                            PendingIntent.getService(this, requestId, playIntent, 0);
                        if (contentIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same
                            // download with its autoplay intent goes as a service intent.
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.downloadFile(audioItem.uri,
                                    false, true, contentIntent);
                            }
                            else
                            {
                                final Intent cacheIntent =
                                    new Intent("com.mivorio.dev759478.app844942.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY_INTENT", contentIntent);
                                startService(cacheIntent);
                            }
                            break;
                        }
                        else
                        {
                            final Toast t =
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            t.show();
                            return true;
                        }
                    }
                }
                return true;
            }

            // Download without autoplay, directly or through a service intent.
            case 12:    // Download
                if (this.playlist != null)
                {
                    final AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        else
                        {
                            // Send intent to service
                            final Intent cacheIntent =
                                new Intent("com.mivorio.dev759478.app844942.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                return true;

            // Cancelling needs the bound cache service; otherwise nothing happens.
            case 13:    // Cancel download
                if (this.playlist != null && this.audioCacheService != null)
                {
                    final AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            case 19:    // Delete file
                if (this.playlist != null)
                {
                    final AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        else
                        {
                            // Send intent to service
                            final Intent cacheIntent =
                                new Intent("com.mivorio.dev759478.app844942.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                return true;

            // Only group 14 is added to the menu; both ids play the row.
            case 14:    // Play
            case 15:
                playTrack(trackIndex);
                break;

            // Stop acts only when this row is the current track of the playlist the service holds.
            case 17:    // Stop
                if (this.audioService != null && this.playlist != null)
                {
                    boolean alreadyHandled = false;
                    final boolean isFromSameList =
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(trackIndex);
                    if (isFromSameList)
                    {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoPlay(false);
                        final Intent stopIntent =
                            new Intent(this.audioService.getStopAction(),
                                null, this, this.audioService.getClass());
                        alreadyHandled = true;
                        startService(stopIntent);
                    }
                    if (alreadyHandled)
                        return true;
                }
                return true;

            case 16:    // Pause
                if (this.audioService != null && this.playlist != null)
                {
                    boolean alreadyHandled = false;
                    final boolean isFromSameList =
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(trackIndex);
                    if (isFromSameList)
                    {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoPlay(false);
                        final Intent pauseIntent =
                            new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        alreadyHandled = true;
                        startService(pauseIntent);
                    }
                    if (alreadyHandled)
                        return true;
                }
                return true;

            // For the row the service is on, playback seeks to 0 and the stored progress is
            // zeroed; for other rows only the stored progress is zeroed, which needs the cache
            // service.
            case 18:    // Reset progress
                if (this.audioService != null && this.playlist != null)
                {
                    boolean handled = false;
                    final boolean isFromSameList =
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(trackIndex);
                    if (isFromSameList)
                    {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null)
                            this.audioCacheService.setProgress(this.playlist.getItemUri(trackIndex), 0);
                        handled = true;
                    }
                    else
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(trackIndex), 0);
                            handled = true;
                        }
                    }
                    if (handled)
                    {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only when a case ends with break: download-and-play with a PendingIntent, and
        // play.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    private boolean canWriteSettings()
    {
        boolean granted = true;

        // Before Android M apps need no runtime grant to write settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            granted = Settings.System.canWrite(this);

        return granted;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor)
    {
        // The value 0xffffffff means no muted color, so the controls background keeps its color.
        if (mutedColor != 0xffffffff)
        {
            this.toolbarColor = mutedColor;

            final LinearLayout controlsLayout =
                (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(this.toolbarColor);
        }

        // The vibrant color becomes the active tint, unless it is 0xffffffff, which falls back to
        // the theme.
        applyToolbarColors(vibrantColor);
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Get binder and save reference to service
            Audio380099.this.audioService =
                (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // Marks the binding complete; onStop then knows to unbind.
            Audio380099.this.serviceBound = true;

            updatePlayerUi();

            if (Audio380099.this.audioService != null)
            {
                // A paused track of this playlist makes the current time blink.
                if ((isPlayingThisPlaylist()) &&
                    Audio380099.this.audioService.getState() ==
                        AudioService.PlaybackState.Paused)
                {
                    if (timeBlinker != null)
                        timeBlinker.start();
                }
            }

            if (Audio380099.this.playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist; a service already holding the same playlist
                // lends its instance, so activity and service share one object.
                if (audioServicePlaylist == null ||
                    audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // A pending autoplay runs now that both service and playlist exist, and is then
                // cleared.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the saved modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag changes; audioService keeps its old reference until onDestroy.
            Audio380099.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection =
            new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Get binder and save reference to service
            Audio380099.this.audioCacheService =
                (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // The cache file is switched, then this playlist's file preloaded, before the
            // reconciliation pass reads entries.
            Audio380099.this.cacheBound = true;

            Audio380099.this.audioCacheService.switchFile("audio_cache.dat");
            Audio380099.this.audioCacheService.preloadFile("Audio380099_cache.dat");
            Audio380099.this.cacheTask = new PlaylistCacheTask();
            Audio380099.this.cacheTask.activity = Audio380099.this;
            Audio380099.this.cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            Audio380099.this.cacheBound = false;
            // A disconnect drops any pending cache load.
            Audio380099.this.pendingLoad = null;
        }
    };

    // Toggles the current time between visible and invisible
    private BlinkHelper timeBlinker = new BlinkHelper(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips visibility and timeHidden together, so the flag matches what is
            // shown.
            if (Audio380099.this.currentTimeView != null)
            {
                if (Audio380099.this.timeHidden)
                    Audio380099.this.currentTimeView.setVisibility(View.VISIBLE);
                else
                    Audio380099.this.currentTimeView.setVisibility(View.INVISIBLE);
                Audio380099.this.timeHidden = !Audio380099.this.timeHidden;
            }
        }
    });

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Reposts itself every second only while the service plays; pausing, a missing
            // service, or the seek bar dropped in onStop ends the loop.
            if (Audio380099.this.audioService != null)
            {
                if (Audio380099.this.seekBar != null)
                {
                    final int position = Audio380099.this.audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        Audio380099.this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        // A position of -1 is passed as is, while the label shows "0:00".
                        Audio380099.this.seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (Audio380099.this.audioService.isPlaying())
                        Audio380099.this.seekBar.postDelayed(Audio380099.this.progressUpdater, 1000L);
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev759478.app844942.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.mivorio.dev759478.app844942.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // playlistEquals is computed against the old playlist, before it is replaced: true
            // when the service holds none or the same playlist.
            if ("com.mivorio.dev759478.app844942.Audio380099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playlistEquals = false;
                if (Audio380099.this.audioService != null)
                {
                    if (Audio380099.this.audioService.getPlaylist() == null ||
                        Audio380099.this.audioService.getPlaylist().isSamePlaylist(Audio380099.this.playlist))
                        playlistEquals = true;
                }
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves the loaded list in the shared slot; the saved modes override
                // its own.
                Playlist newPlaylist = Audio380099_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null)
                {
                    Audio380099.this.playlist = newPlaylist;
                    Audio380099.this.playlist.repeatMode = mode;
                    Audio380099.this.playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(Audio380099.this.playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();
                    // A service that held no playlist or this one gets the new instance.
                    if (playlistEquals)
                    {
                        Audio380099.this.audioService.setPlaylist(Audio380099.this.playlist);
                        Audio380099.this.audioService.playerType = 0;
                    }
                    updatePlayerUi();
                    if (Audio380099.this.audioService != null && isPlayingThisPlaylist() &&
                        Audio380099.this.audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (Audio380099.this.timeBlinker != null)
                            Audio380099.this.timeBlinker.start();
                    }
                }
                return;
            }
            else if ("com.mivorio.dev759478.app844942.Audio380099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be loaded, so the list is rebuilt from resources.
                expandPlaylist();
                return;
            }
            else if ("com.mivorio.dev759478.app844942.Audio380099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as for a loaded list, without saving here; the spinner stops
                // whether or not a list arrived.
                boolean playlistEquals = false;
                if (Audio380099.this.audioService != null)
                {
                    if (Audio380099.this.audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))
                        playlistEquals = true;
                }
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio380099_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null)
                {
                    Audio380099.this.playlist = newPlaylist;
                    Audio380099.this.playlist.repeatMode = mode;
                    Audio380099.this.playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(Audio380099.this.playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistEquals)
                    {
                        Audio380099.this.audioService.setPlaylist(Audio380099.this.playlist);
                        Audio380099.this.audioService.playerType = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev759478.app844942.Audio380099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev759478.app844942.Audio380099.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds an enum name; only ERROR_EXPANDING has an effect,
                // stopping the spinner.
                final String statusName =
                    intent.getStringExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    final PlaylistStatus status =
                        PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_LOADING:

                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_SAVING:

                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another list's
            // playback never changes these controls.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev759478.app844942.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.STATE");
                intent.getIntExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the title and the pause button and zeroes the progress.
                    case Preparing:

                        if (Audio380099.this.audioService != null)
                            setTrackTitle(Audio380099.this.audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (Audio380099.this.seekBar != null)
                            Audio380099.this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (Audio380099.this.timeBlinker != null)
                            Audio380099.this.timeBlinker.start();
                        break;

                    // Playing does a full refresh, which also restarts the progress polling.
                    case Playing:

                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;

                    // Stopped zeroes the bar and clears a real title, leaving the no_track
                    // placeholder as it is.
                    case Stopped:

                        if (Audio380099.this.seekBar == null)
                            Audio380099.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (Audio380099.this.seekBar != null)
                            Audio380099.this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);
                        stopTimeBlink();
                        if (Audio380099.this.statusText != null &&
                            !Audio380099.this.statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // Rows are redrawn after any state change.
                final RecyclerView.Adapter adapter = Audio380099.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev759478.app844942.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position arrives in the intent; a missing extra gives 0.
                if (Audio380099.this.seekBar != null)
                {
                    final int position =
                        intent.getIntExtra("com.mivorio.dev759478.app844942.extra.SEEK_POSITION", 0);
                    Audio380099.this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev759478.app844942.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the placeholder; a real text arriving while the service is
                // stopped and a real title shows becomes "".
                String text =
                    intent.getStringExtra("com.mivorio.dev759478.app844942.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (Audio380099.this.audioService != null &&
                    Audio380099.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                    Audio380099.this.statusText != null &&
                    !Audio380099.this.statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev759478.app844942.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev759478.app844942.broadcast.ERROR".equals(action))
            {
                final String message =
                    intent.getStringExtra("com.mivorio.dev759478.app844942.extra.ERROR_MESSAGE");
                // Error messages are shown in the title line.
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist and the player in the background,
     * returning whether anything changed; onPostExecute then redraws the rows.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio380099 activity;

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (this.activity.playlist != null &&
                this.activity.audioCacheService != null)
            {
                // The cache policies are read once per pass.
                final boolean cacheEnabled = CachePolicy.isCacheEnabled();
                final boolean downloadQueuedOnResume = CachePolicy.isAutoDownloadEnabled();

                if (this.activity.audioService != null)
                {
                    // The selected item is the service's current item only when the service holds
                    // this playlist; otherwise AudioItem.empty() is used.
                    final boolean isSelectedList =
                        this.activity.playlist.isSamePlaylist(
                            this.activity.audioService.getPlaylist());
                    final AudioItem selectedItem =
                        isSelectedList
                            ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, count = this.activity.playlist.size();
                         i < count; i++)
                    {
                        if (isCancelled())
                            break;
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        final String uri = audioItem.uri;
                        final boolean isSelectedFile =
                            audioItem.isSameAs(selectedItem);
                        if (this.activity.audioCacheService.isAvailable(uri))
                        {
                            final CacheItem item =
                                this.activity.audioCacheService.getItem(uri);
                            // A pinned entry is unpinned when caching is off or its file is gone.
                            if (item.pinned)
                            {
                                if (!(cacheEnabled &&
                                    this.activity.isCachedFileAvailable(item.fileName)))
                                {
                                    this.activity.audioCacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                // A downloaded, unpinned entry is pinned when its file exists and
                                // caching is on, otherwise reset to NONE. For example, a deleted
                                // file turns DOWNLOADED into NONE.
                                if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled &&
                                        this.activity.isCachedFileAvailable(item.fileName))
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    else
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                            final CacheItem.CacheState status = item.state;
                            // Queued cacheable items restart their download when auto download is
                            // on.
                            if (downloadQueuedOnResume &&
                                status == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isCacheable() &&
                                    !audioItem.type.isLiveStream())
                                {
                                    this.activity.audioCacheService.download(audioItem.uri);
                                }
                            }
                            else
                            {
                                // A PLAYING or STREAMING mark on any row other than the service's
                                // current item becomes STOPPED.
                                if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isSelectedList || !isSelectedFile)
                                    {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }

                        // The service's current row is marked STREAMING, PLAYING or PAUSED to
                        // match the player.
                        if (isSelectedList && isSelectedFile)
                        {
                            if (this.activity.audioService.isPlaying())
                            {
                                if (this.activity.audioService.isStreaming())
                                {
                                    this.activity.audioCacheService.setStatus(
                                        uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    this.activity.audioCacheService.setStatus(
                                        uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (this.activity.audioService.isPaused())
                            {
                                this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only pinning and downloaded states are reconciled.
                    for (int i = 0, count = this.activity.playlist.size();
                         i < count; i++)
                    {
                        if (isCancelled())
                            break;

                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        final String uri = audioItem.uri;

                        if (!this.activity.audioCacheService.isAvailable(uri))
                            continue;

                        final CacheItem item =
                            this.activity.audioCacheService.getItem(uri);
                        if (item.pinned)
                        {
                            if (!(cacheEnabled &&
                                this.activity.isCachedFileAvailable(item.fileName)))
                            {
                                this.activity.audioCacheService.setPinned(uri, false);
                                changed = true;
                            }
                        }
                        else
                        {
                            if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled &&
                                    this.activity.isCachedFileAvailable(item.fileName))
                                    this.activity.audioCacheService.setPinned(uri, true);
                                else
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null &&
                this.activity.audioCacheService == null)
            {
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            final Boolean refreshedState = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && refreshedState && this.activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter =
                    this.activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
