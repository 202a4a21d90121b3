/*
 * Runs playlist load, expand and save requests as a queued background service and reports each
 * outcome through local broadcasts. A load reads a file through a Playlist.PlaylistLoader, checks
 * its age and stores the result in the static loadedPlaylist. An expand builds a larger playlist
 * from four resource string arrays and replaces loadedPlaylist. A save writes loadedPlaylist, or a
 * just-expanded playlist, to a file. A cancel intent is acted on at once on the calling thread by
 * flagging the running loader and expander, which the worker thread checks after each step.
 * Callers must load, or call setLoadedPlaylist, before an expand or save has a playlist to work
 * on.
 */
package com.mivorio.dev759478.app844942;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time on a worker thread. The status is mirrored to
 * SharedPreferences so the static isLoadingOrExpanding, isSavingOrExpanding and isExpanding
 * queries can read it without a service instance.
 */
public class Audio380110_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds the single STATUS key written by setStatus and read by
     * getStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev759478.app844942.Audio380110.PlaylistManager";
    /**
     * Every ACTION_ and BROADCAST_ value starts with the string from getActionPrefix; the EXTRA_
     * keys use a different prefix without the Audio380110 segment.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev759478.app844942.Audio380110.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev759478.app844942.Audio380110.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev759478.app844942.Audio380110.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev759478.app844942.Audio380110.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev759478.app844942.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev759478.app844942.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev759478.app844942.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev759478.app844942.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev759478.app844942.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev759478.app844942.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_ERROR = "com.mivorio.dev759478.app844942.Audio380110.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev759478.app844942.Audio380110.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev759478.app844942.Audio380110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev759478.app844942.Audio380110.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev759478.app844942.Audio380110.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_STATUS = "com.mivorio.dev759478.app844942.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev759478.app844942.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it outlives any one service instance: load and expand set it, save and expand
     * read it, and other classes reach it through the static accessors.
     */
    private static Playlist loadedPlaylist;
    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read on the main
     * thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared in this code, so after a cancel every later
     * load or expand handled by the same instance reports as cancelled.
     */
    private volatile boolean cancelled;

    public Audio380110_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio380110_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio380110_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero turns off the staleness check in loadPlaylist, so a load from this
        // intent never ends STALE; an intent without this extra gets the one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name; without a stored key the result is UNKNOWN, which none of the three queries
            // count as busy.
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Receivers can match this prefix against broadcast actions; it is also the start of each
     * ACTION_ string.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev759478.app844942.Audio380110.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio380110_PlaylistManager.loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return Audio380110_PlaylistManager.loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running so the file write is not cut short; a loading
        // one is flagged so that loadPlaylist sees isCancelled afterwards.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;

        // Cancel is handled here on the main thread because onHandleIntent runs queued intents one
        // at a time, so a cancel queued behind a long load would arrive only after that load
        // ended. The intent is still passed to super and reaches onHandleIntent, where it does
        // nothing.
        if (intent != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf without a start ID stops the service even if other intents are still
            // queued.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            // Get the playlist filename from the intent.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is 24 hours; this default applies only when the extra is absent.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);

                // loadPlaylist returns null on cancel without changing status, so the cancel is
                // turned into CANCELLED_LOADING here. The check runs before the null test, so a
                // playlist that loaded just as the cancel arrived is still dropped.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Playlist was loaded successfully or is non-stale,
                    // so broadcast an "Playlist loaded" event.
                    if (playlist != null) {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is replaced only on success; a failed or stale load keeps
                        // the earlier one.
                        loadedPlaylist = playlist;
                        statusIntent.putExtra(EXTRA_FILENAME, filename);
                        statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                } else {
                    // Playlist file wasn't found, or playlist is stale,
                    // so broadcast a "Playlist not loaded" event.
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers tell NOT_FOUND, STALE and ERROR_LOADING apart by this status.
                    statusIntent.putExtra(EXTRA_STATUS, status.name());
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(statusIntent);
                }
            } else {
                // A null or empty filename skips loading entirely; with a null filename the error
                // broadcast has no filename extra.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Reads the playlist set by an earlier load, expand or setLoadedPlaylist.
            Playlist playlistToExpand = loadedPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so the final broadcasts can name the playlist even when expansion fails.
            String playlistId = playlistToExpand.id;

            // Get the resource IDs and the playlist filename from the intent.
            int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: filename "" gives false regardless of the flag; a null filename passes this
            // test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding =
                    !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;

            // The flag set by a cancel intent is checked before any work, so no expander is
            // created.
            if (cancelled) {
                // The service is cancelled, so don't expand the playlist
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else {
                if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Expand the playlist
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.path);
                        if (expander != null) {
                            // Missing resource ID extras default to 0, which is not a valid
                            // resource ID, so getStringArray would throw
                            // Resources.NotFoundException.
                            String[] filenames = resources.getStringArray(filesArrayResId);
                            String[] titles = resources.getStringArray(titlesArrayResId);
                            String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                            String[] types = resources.getStringArray(trackTypesArrayResId);

                            // A local copy of the volatile field ensures the settings and addTracks()
                            // apply to the same object even if the field is replaced by a later
                            // intent.
                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.loadMode = playlistToExpand.loadMode;
                            currentExpander.shuffleMode = playlistToExpand.shuffleMode;
                            currentExpander.repeatMode = playlistToExpand.repeatMode;
                            currentExpander.ownerClassName = playlistToExpand.ownerClassName;
                            expandedPlaylist = currentExpander.addTracks(filenames, titles, descriptions, types).build();
                        }
                    }
                }
            }

            // The expander can be cancelled from the main thread while addTracks runs; that
            // outcome wins over a built playlist.
            if (expander != null && expander.isCancelled()) {
                // The current expansion has been cancelled, so return
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                // The playlist has been successfully expanded
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the broadcast is sent, and it receives the playlist
                // as it was before expansion.
                AudioService.onPlaylistExpanded(playlistToExpand);

                if (expandedPlaylist != null) {
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces loadedPlaylist, so a later save request
                    // writes it.
                    loadedPlaylist = expandedPlaylist;
                    statusIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(statusIntent);
                }

                if (saveAfterExpanding) {
                    // Save the expanded playlist to a file if requested
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                // The playlist was not expanded successfully
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Get the playlist filename from the intent.
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saves whatever loadedPlaylist holds now; a null playlist or filename ends in
            // ERROR_SAVING inside savePlaylist.
            savePlaylist(loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled and is fresh. Every null
     * return leaves a status that says why, except a cancel, which leaves LOADING for the caller
     * to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Try to load the playlist
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the time spent reading does not count
                // toward the playlist's age.
                long nowMillis = System.currentTimeMillis();

                loader.load(this, filename);

                // A failed load reaches the "not loaded" broadcast with ERROR_LOADING as its
                // status; a cancel is reported by the caller.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Playlist file found
                // Check whether the playlist is stale
                long playlistAge = nowMillis - loader.timestamp;
                // Example: maxAge 86400000 and a timestamp 90000000 ms before now give an age of
                // 90000000, which is stale. A timestamp after now gives a negative age, also
                // stale. A maxAge of 0 or less skips the check.
                if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
                    // Playlist file is stale,
                    // so set the status to indicate that the playlist is stale
                    setStatus(PlaylistStatus.STALE);

                    // Return null to indicate no playlist was loaded
                    return null;
                }

                // Convert the loaded data to a Playlist
                Playlist playlist = loader.getPlaylist(this);

                // The playlist was loaded successfully
                setStatus(PlaylistStatus.FRESH);

                // AudioService is notified before the caller broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            } catch (FileNotFoundException notFound) {
                // Playlist file not found, so set the status to indicate that the playlist was not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // An I/O error occurred, so set the status to indicate that an error occurred loading the playlist
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Writes through a PlaylistLoader that wraps the playlist. Reusing the loader field lets
     * onDestroy and a cancel intent see it, and the SAVING status keeps onDestroy from cancelling
     * it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);

                // The playlist was saved successfully
                setStatus(PlaylistStatus.SAVED);

                Intent statusIntent = new Intent();
                statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(statusIntent);

                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Reached only when save throws IOException, after which the error broadcast carries
        // ERROR_SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns the static status queries in other
     * components read the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is copied from the current status, so callers set the error status first;
     * the filename and playlist ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Audio380110_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(Audio380110_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
