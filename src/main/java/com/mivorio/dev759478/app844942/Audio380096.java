/*
 * Runs one playlist screen. On create it asks the manager service to load the saved playlist; a
 * PLAYLIST_NOT_LOADED reply or the refresh item triggers an expand, and onStop saves. The playlist
 * that arrives by broadcast is handed to the bound AudioService only when the service already
 * plays a copy of it. Buttons and row taps send intents to the service, and its broadcasts drive
 * the title, buttons and blink. Track info runs context menu, then dialog 3, then a lookup task
 * started in onPrepareDialog, then a callback that fills the trackInfo fields and opens dialog 2.
 */
package com.mivorio.dev759478.app844942;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Plays one playlist through AudioService and shows a track's info. The playlist is loaded, and
 * expanded from the resource arrays, by Audio380096_PlaylistManager. Audio380110 is the same
 * screen with its own resources, manager and track-info helpers.
 */
public class Audio380096 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Prefix shared by the service's actions, extras and broadcasts, and by the manager's extras
     * below.
     */
    private static final String P = "com.mivorio.dev759478.app844942.";
    /**
     * Each manager extra is this prefix plus a key, such as EXTRA + "FILENAME".
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Static, so one helper is shared by every instance of this screen and of its subclasses.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * The screen's name, such as "Audio380096": its playlist is saved as NAME_playlist.json and its
     * assets are in the folder NAME.
     */
    private final String name;
    /**
     * String resource used for both the toolbar title and the analytics title.
     */
    private final int titleRes;
    /**
     * Row layout handed to the PlaylistAdapter.
     */
    private final int rowLayoutRes;
    /** The files, titles, descriptions and types arrays, in that order. */
    private final int[] trackArrays;
    /**
     * Service class that receives the LOAD, EXPAND and SAVE intents; every manager request is an
     * explicit intent to it.
     */
    private final Class<?> manager;

    private RecyclerView recyclerView;
    /**
     * Null until the manager reports a loaded or expanded playlist; the play, tap, menu and info
     * paths all check for null.
     */
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * Asks onCreateOptionsMenu to start the refresh progress once the refresh item exists.
     */
    private boolean progressWhenReady;
    /**
     * Track whose info dialog 3 is fetching. It is set before showDialog(3), read by
     * onPrepareDialog, and saved as GettingTrackInfo.
     */
    AudioItem pendingTrack;
    /**
     * The lookup in flight, or null; dialog 3's cancel handler and onDestroy cancel the task
     * through this field.
     */
    CancelableMetadataTask trackInfoTask;
    /**
     * True while dialog 2 is meant to be up. Its OK and cancel handlers reset it, and
     * onPrepareDialog(2) refills the views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The six trackInfo strings are the text of dialog 2's sections. They are kept in fields and
     * in the saved state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Dialog 2's content, set when onCreateDialog(2) inflates it; until then updateTrackInfoViews
     * does nothing.
     */
    private View trackInfoView;
    /**
     * Live-stream uri whose metadata fetch is skipped. It survives recreation as LastBad7Html.
     */
    volatile String lastBadUri;
    private View playButton;
    private View pauseButton;
    private TextView trackTitleView;
    /**
     * Visibility that the next blink step applies; it flips on every step.
     */
    private boolean titleVisible;
    /**
     * Set when the binding connects. It is null before that, after a disconnect and after
     * onDestroy, so every use checks it.
     */
    private AudioService audioService;
    /**
     * Holds the result of bindService, so onStop unbinds only a binding that was actually made.
     */
    private boolean serviceBound;
    private LocalBroadcastManager broadcastManager;
    private final AudioServiceReceiver audioServiceReceiver = new AudioServiceReceiver();
    private final PlaylistManagerReceiver playlistManagerReceiver = new PlaylistManagerReceiver();
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on
     * that thread.
     */
    private final Handler handler = new Handler();

    /**
     * The no-argument constructor the framework uses; it fills in this screen's own name,
     * resources and manager.
     */
    public Audio380096() {
        this("Audio380096", R.string.Audio380096_activity_title, R.layout.audio_list_row_audio380096,
                new int[] {R.array.Audio380096_track_files, R.array.Audio380096_track_titles, R.array.Audio380096_track_descriptions, R.array.Audio380096_track_types},
                Audio380096_PlaylistManager.class);
    }

    /**
     * Lets a subclass reuse the whole screen with its own name, resources and manager class.
     */
    Audio380096(String name, int titleRes, int rowLayoutRes, int[] trackArrays, Class<?> manager) {
        this.name = name;
        this.titleRes = titleRes;
        this.rowLayoutRes = rowLayoutRes;
        this.trackArrays = trackArrays;
        this.manager = manager;
    }

    /**
     * This method and the next three reach the manager's static state. A screen with another
     * manager must override all four together, because requests go to the manager field while
     * these read Audio380096_PlaylistManager.
     */
    String getManagerPrefix() {
        return Audio380096_PlaylistManager.getActionPrefix();
    }

    Playlist getManagerPlaylist() {
        return Audio380096_PlaylistManager.getCurrentPlaylist();
    }

    void setManagerPlaylist(Playlist managerPlaylist) {
        Audio380096_PlaylistManager.setCurrentPlaylist(managerPlaylist);
    }

    boolean isManagerSaving() {
        return Audio380096_PlaylistManager.isSaving(this);
    }

    /**
     * Factories for the lookup callbacks used by onPrepareDialog; overriding them swaps the
     * callback classes without touching the dispatch.
     */
    MetadataFetchTask.ResultListener createResultListener(AudioItem track) {
        return new ResultListener(track);
    }

    TrackInfoListener createTrackInfoListener(AudioItem track) {
        return new InfoListener(track);
    }

    Runnable createShowTrackInfoRunnable(AudioItem track) {
        return new ShowInfoRunnable(track);
    }

    Runnable createErrorRunnable() {
        return new ErrorRunnable();
    }

    /**
     * Blinks the title while playback is paused.
     */
    private final BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Shows the title when titleVisible is true, then flips the flag, so successive steps
            // alternate visible and invisible.
            trackTitleView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
            titleVisible = !titleVisible;
        }
    });

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. If the playlist arrived before the
            // connection it is handed over here; otherwise PlaylistManagerReceiver does it later.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (playlist != null) {
                syncServicePlaylist(playlist);
            }
            refreshPlaybackUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service is lost, not on unbind; serviceBound stays true, so onStop
            // still unbinds.
            audioService = null;
        }
    };

    /**
     * Called with a live stream's fetched metadata. The lookup ends at once; the dialogs change on
     * the main thread, after the caller (possibly onPrepareDialog(3)) has returned.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Cleared at once, before the posted step, so a cancel of dialog 3 in between finds no
        // task and does nothing.
        clearTrackInfo();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removed rather than dismissed, so the dialog is not restored after recreation
                // and is built fresh next time.
                removeDialog(3);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // The metadata is compared by identity with TrackMetadata.empty(), the "no data" result.
                if (metadata != TrackMetadata.empty()) {
                    String separator = System.getProperty("line.separator");
                    // A non-empty song title is appended after a blank line: title "Radio" and
                    // song "Tune" give "Radio", an empty line, then "Tune".
                    if (metadata.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                    }
                    // Builds five lines: online or offline by streamStatus (any non-zero value
                    // counts as online), current and unique listeners, peak, maximum, and bitrate.
                    trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                // A live stream never fills artist, album or year.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                updateTrackInfoViews();
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * Ends the track-info lookup: no task runs and no track waits for its info any more.
     */
    void clearTrackInfo() {
        // Only drops the references. A caller that needs the task stopped cancels it first, as
        // dialog 3's cancel handler and onDestroy do.
        trackInfoTask = null;
        pendingTrack = null;
    }

    /**
     * Fills dialog 2's views from the trackInfo* fields, scrolled to the top. A section whose text
     * is empty is hidden.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            TextView titleView = trackInfoView.findViewById(R.id.title_text);
            // A null or empty title shows the no-title string instead.
            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // Scrolls back to the top, so a dialog reused for another track does not open where
            // the last one was scrolled.
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    /**
     * Heading, divider line and text share one visibility: null or empty text hides all three.
     */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Leaves the title visible, so stopping mid-blink never leaves it hidden.
     */
    void stopTitleBlink() {
        blinkHelper.stop();
        // A blink step may have left the title invisible.
        trackTitleView.setVisibility(View.VISIBLE);
    }

    /**
     * False for a null url and for the url stored in lastBadUri.
     */
    private boolean isNewUri(String url) {
        return url != null && !url.equals(lastBadUri);
    }

    private boolean isPlaylistActive() {
        // Uses isSamePlaylist rather than identity, so a reloaded copy of the playlist the service
        // plays still counts as active.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A new copy of the playlist the service plays goes to the service, on the track it is on.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist.isSamePlaylist(audioService.getPlaylist())) {
            AudioItem item = audioService.getCurrentItem();
            // The new copy's current index follows the service's current item, matched by uri, so
            // the track in play keeps its place.
            if (item != null) {
                newPlaylist.setCurrentIndex(newPlaylist.indexOfUri(item.uri));
            }
            // The service's player state is carried over before the copy replaces its playlist.
            newPlaylist.playerState = audioService.getState();
            audioService.setPlaylist(newPlaylist);
        }
    }

    /**
     * Syncs the title and buttons with the service. When it does not hold this playlist, the
     * controls look idle even if other audio is playing.
     */
    private void refreshPlaybackUi() {
        boolean active = isPlaylistActive();
        // An inactive playlist or an empty now-playing text shows the no-track string.
        String text = active ? audioService.getNowPlayingText() : "";
        setTrackTitle(text.length() > 0 ? text : getString(R.string.no_track));
        updatePlayPauseButtons(active && audioService.isPlaying());
        // Only a paused, active playlist blinks; anything else stops the blink with the title
        // visible.
        if (active && audioService.isPaused()) {
            blinkHelper.start();
        } else {
            stopTitleBlink();
        }
    }

    private void setTrackTitle(String title) {
        trackTitleView.setText(title);
    }

    /**
     * Exactly one of play and pause shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * The manager builds the playlist anew from the resource arrays, expanding the podcast feed,
     * and saves it.
     */
    private void requestPlaylistExpand() {
        // The action is the manager prefix plus action.EXPAND, sent explicitly to the manager
        // class.
        Intent intent = new Intent(getManagerPrefix() + "action.EXPAND", null, this, manager);
        // A fresh playlist goes into the manager's static holder before the intent is sent. It is
        // owned by this class, or by the subclass's name when subclassed.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Such as "Audio380096/playlist_844942_759478_380096".
        builder.path = name + "/playlist_844942_759478_" + name.substring("Audio".length());
        builder.ownerClassName = getClass().getName();
        setManagerPlaylist(builder.build());
        // Resource ids of the four arrays, in the order kept in trackArrays.
        intent.putExtra(EXTRA + "FILES_RES_ID", trackArrays[0]);
        intent.putExtra(EXTRA + "TITLES_RES_ID", trackArrays[1]);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", trackArrays[2]);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackArrays[3]);
        intent.putExtra(EXTRA + "FILENAME", name + "_playlist.json");
        // Asks the manager to save the expanded result to the same file that LOAD reads.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh item spins until PLAYLIST_EXPANDED or an ERROR_EXPANDING error hides it.
        showRefreshAction();
    }

    /**
     * The playlist is passed to the manager through its static holder rather than the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(getManagerPrefix() + "action.SAVE", null, this, manager);
        intent.putExtra(EXTRA + "FILENAME", name + "_playlist.json");
        // Set right before startService so the manager sees the playlist for this save.
        setManagerPlaylist(playlist);
        startService(intent);
    }

    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        // If the menu is not built yet, the request is remembered and onCreateOptionsMenu applies
        // it.
        progressWhenReady = refreshMenuItem == null;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        // Clearing the flag stops a later menu build from showing progress that has already ended.
        progressWhenReady = false;
    }

    @Override
    public void onItemClick(int index) {
        // Ignored until the service is bound and the playlist loaded, and ignored for an index
        // outside the playlist.
        if (playlist != null && audioService != null && playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            // A tapped row makes this playlist the service's playlist, even if another was
            // playing, and sends play with the tapped index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass()).putExtra(P + "extra.TRACK_INDEX", index));
        }
    }

    /**
     * The group id selects the action and the item id carries the row position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // No item, as before the playlist arrives, means no menu entry.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleRes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities' class names come from a shared resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onClick(View view) {
        // Every control is ignored until the service is bound and a playlist is loaded.
        if (audioService == null || playlist == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                // Play hands over this playlist and starts at its current index, whatever the
                // service was playing.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                startService(new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                        .putExtra(P + "extra.TRACK_INDEX", playlist.getCurrentIndex()).putExtra(P + "extra.PLAYER_TYPE", 0));
                break;
            case R.id.pause:
                // Pause is sent without the active-playlist check that previous and next make.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;
            case R.id.prev:
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.next:
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Group 6 stores the track and opens progress dialog 3, whose onPrepareDialog starts the
     * lookup.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() != 6) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (item != null) {
            pendingTrack = item;
            showDialog(3);
        }
        // Returns true for group 6 even when the position has no item, so the selection is
        // consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(titleRes);
        ViewStub viewStub = findViewById(R.id.music_controls);
        viewStub.setLayoutResource(R.layout.music_controls);
        // With NO_ID the inflated root keeps the id from its own layout instead of taking the
        // stub's.
        viewStub.setInflatedId(View.NO_ID);
        viewStub.inflate();
        // The shared controls' shuffle, repeat and seek views have nothing behind them on this screen.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar, R.id.time_current, R.id.time_total}) {
            findViewById(id).setVisibility(View.GONE);
        }
        playButton = findViewById(R.id.play);
        pauseButton = findViewById(R.id.pause);
        trackTitleView = findViewById(R.id.track_title);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        findViewById(R.id.prev).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, rowLayoutRes));
        // A restored bundle brings back the info state. A dialog 3 that was up is prepared again
        // after restore, which starts a new lookup for the restored pendingTrack.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadUri = bundle.getString("LastBad7Html");
            pendingTrack = bundle.getParcelable("GettingTrackInfo");
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
        }
        // Asks the manager to load this screen's saved playlist; the answer arrives as a broadcast
        // to PlaylistManagerReceiver once it is registered in onStart.
        Intent loadIntent = new Intent(getManagerPrefix() + "action.LOAD", null, this, manager);
        loadIntent.putExtra(EXTRA + "FILENAME", name + "_playlist.json");
        // 86400000 ms is 24 hours. While track info shows or is being got, the saved playlist is
        // taken whatever its age.
        loadIntent.putExtra(EXTRA + "MAX_AGE_MILLISECS", showingTrackInfo || pendingTrack != null ? 0L : 86400000L);
        startService(loadIntent);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 shows progress while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a closed dialog is neither
                                // refilled nor counted as showing in the saved state.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a cancel while a task runs does more than close the dialog: it
                        // cancels the task with interrupt, ends the lookup, and removes dialog 3
                        // so it is not kept or restored.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            clearTrackInfo();
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        // The shared menu's share, go-to-track, shuffle and repeat items are dropped on this
        // screen.
        menu.removeItem(R.id.share);
        menu.removeItem(R.id.goto_current_track);
        menu.removeItem(R.id.shuffle_mode);
        menu.removeItem(R.id.repeat_mode);
        // Kept so refresh progress can be set on it later.
        refreshMenuItem = menu.findItem(R.id.refresh);
        // Applies a progress request made before the menu existed.
        if (progressWhenReady) {
            showRefreshAction();
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The task is cancelled so its callback does not open a dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        clearTrackInfo();
        // The blink stops with the activity, so its runnable no longer changes the title view.
        blinkHelper.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                requestPlaylistExpand();
                return true;
            case R.id.stop:
                // Stop is sent whenever the service is bound, even if it is playing another
                // playlist.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Preparing dialog 3 starts the lookup of pendingTrack: a live stream's server status, or the
     * tags of an asset or of a file at its uri. Without the track and its playlist (as after a
     * recreation, before the playlist is back) the lookup fails.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        } else if (id == 3) {
            AudioItem track = pendingTrack;
            // With no track or no playlist the error is posted, so dialog 3 is removed only after
            // this prepare returns.
            if (track == null || playlist == null) {
                clearTrackInfo();
                handler.post(createErrorRunnable());
            } else if (track.type.isLiveStream()) {
                // A stream whose uri equals lastBadUri skips the fetch.
                if (isNewUri(track.uri)) {
                    // The fetch is stored as the running task so that cancelling dialog 3 can stop
                    // it.
                    MetadataFetchTask metadataFetchTask = new MetadataFetchTask(createResultListener(track));
                    trackInfoTask = metadataFetchTask;
                    metadataFetchTask.execute(track.uri);
                } else {
                    // The skipped fetch still opens dialog 2, with the item's own title and
                    // description and no server status.
                    showTrackInfo(track, TrackMetadata.empty());
                }
            } else if (track.isAsset()) {
                AssetMetadataTask assetMetadataTask = new AssetMetadataTask(createTrackInfoListener(track));
                // Builds the asset path: folder "Audio380096" and uri "a.mp3" give
                // "Audio380096/a.mp3", and an empty folder leaves the uri as it is.
                String folder = playlist.assetFolder;
                try {
                    AssetFileDescriptor asset = getAssets().openFd(folder.length() > 0 ? folder + "/" + track.uri : track.uri);
                    // The task is stored only after the asset opens; on IOException no task runs
                    // and item-only info is posted instead.
                    trackInfoTask = assetMetadataTask;
                    assetMetadataTask.execute(asset);
                } catch (IOException e) {
                    handler.post(createShowTrackInfoRunnable(track));
                }
            } else {
                // Any other track has its tags read from its uri.
                RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(createTrackInfoListener(track));
                trackInfoTask = remoteTrackInfoTask;
                remoteTrackInfoTask.execute(track.uri);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Left out when no lookup is waiting, so onCreate reads back null.
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastBadUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds only once per start; BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound) {
            Intent intent = new Intent(P + "audio.action.START", null, this, AudioService.class);
            intent.putExtra(P + "extra.PLAYER_TYPE", 0);
            serviceBound = bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        IntentFilter serviceFilter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        serviceFilter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        serviceFilter.addAction(P + "broadcast.ERROR");
        serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers are registered here and unregistered in onStop, so broadcasts sent between a
        // stop and a start are missed; refreshPlaybackUi below catches up.
        broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
        String broadcast = getManagerPrefix() + "broadcast.";
        IntentFilter managerFilter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        managerFilter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        managerFilter.addAction(broadcast + "PLAYLIST_SAVED");
        managerFilter.addAction(broadcast + "PLAYLIST_EXPANDED");
        managerFilter.addAction(broadcast + "ERROR");
        managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
        // Until the binding connects, audioService is null and the controls look idle.
        refreshPlaybackUi();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!isManagerSaving()) {
            savePlaylist();
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
        }
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        broadcastManager.unregisterReceiver(playlistManagerReceiver);
    }

    /**
     * A background colour of -1 means there is none, and the control bar background is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(backgroundColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reacts to service broadcasts only while the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ((P + "broadcast.STATE_CHANGED").equals(action)) {
                // valueOf throws when the state extra is missing or unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra(P + "extra.STATE"));
                // Preparing counts as playing, so pause shows while a track is loading.
                updatePlayPauseButtons(state == AudioService.PlaybackState.Preparing || state == AudioService.PlaybackState.Playing);
                if (state == AudioService.PlaybackState.Paused) {
                    blinkHelper.start();
                } else {
                    stopTitleBlink();
                }
                // Rows are rebound so they reflect the new state.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ((P + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string.
                setTrackTitle(text != null && text.length() > 0 ? text : getString(R.string.no_track));
            } else if ((P + "broadcast.ERROR").equals(action)) {
                String message = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // An error message takes the title's place until the next text change.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Shows the playlist the manager has loaded or expanded; one it could not load is expanded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = getManagerPrefix() + "broadcast.";
            String action = intent.getAction();
            // Loaded and expanded playlists are shown the same way, but only an expand hides the
            // refresh progress, so this flag records which one arrived.
            boolean expanded = (broadcast + "PLAYLIST_EXPANDED").equals(action);
            if (expanded || (broadcast + "PLAYLIST_LOADED").equals(action)) {
                Playlist currentPlaylist = getManagerPlaylist();
                // The manager's playlist may be null; then nothing is shown, though an expand
                // still ends the progress.
                if (currentPlaylist != null) {
                    // The service gets the new copy before the screen switches to it.
                    syncServicePlaylist(currentPlaylist);
                    playlist = currentPlaylist;
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                    refreshPlaybackUi();
                }
                if (expanded) {
                    hideRefreshAction();
                }
            } else if ((broadcast + "PLAYLIST_NOT_LOADED").equals(action)) {
                // A playlist that could not be loaded is built anew from the resource arrays.
                requestPlaylistExpand();
            } else if ((broadcast + "ERROR").equals(action)
                    && PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
                // Among errors, only ERROR_EXPANDING hides the refresh progress; the others are
                // ignored.
                hideRefreshAction();
            }
        }
    }

    /**
     * Shows a live stream's fetched metadata. Only ERROR_NO_STATUS_PAGE and ERROR_HTTP store the
     * uri; any other code leaves lastBadUri unchanged.
     */
    final class ResultListener implements MetadataFetchTask.ResultListener {
        final AudioItem item;

        ResultListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onError(String uri, int code) {
            switch (code) {
                case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
                case MetadataFetchTask.ERROR_HTTP:
                    // From then on, onPrepareDialog skips the fetch for this uri and shows the
                    // item's own info.
                    lastBadUri = uri;
                    break;
                default:
                    break;
            }
        }

        @Override
        public final void onResult(TrackMetadata metadata) {
            showTrackInfo(item, metadata);
        }
    }

    /**
     * Shows the tags read from an asset or from a file at its uri.
     */
    final class InfoListener implements TrackInfoListener {
        final AudioItem item;

        InfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown. Title and description always come
            // from the item, even when trackInfo is null.
            removeDialog(3);
            stopTitleBlink();
            trackInfoTitle = item.title;
            if (trackInfo != null) {
                trackInfoArtist = trackInfo.artist;
                trackInfoAlbum = trackInfo.album;
                trackInfoYear = trackInfo.year;
            } else {
                // A null result still opens dialog 2, with artist, album and year left blank.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
            }
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            updateTrackInfoViews();
            showingTrackInfo = true;
            // Ends the lookup after the fields are set, unlike ShowInfoRunnable, which ends it
            // first; either way no task remains once dialog 2 opens.
            clearTrackInfo();
            showDialog(2);
        }
    }

    /**
     * Shows the item's own title and description when its asset cannot be opened.
     */
    final class ShowInfoRunnable implements Runnable {
        final AudioItem item;

        ShowInfoRunnable(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void run() {
            removeDialog(3);
            stopTitleBlink();
            clearTrackInfo();
            trackInfoTitle = item.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            updateTrackInfoViews();
            showingTrackInfo = true;
            showDialog(2);
        }
    }

    /**
     * The lookup could not start: closes dialog 3 without opening dialog 2, with a toast.
     */
    final class ErrorRunnable implements Runnable {
        @Override
        public final void run() {
            removeDialog(3);
            Toast.makeText(Audio380096.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
