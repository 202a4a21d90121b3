/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onStartCommand sees every incoming
 * intent before it is queued, so a cancel request can flag the loader or expander that the worker
 * thread is using. onHandleIntent then dispatches on the action. Progress is kept as a
 * PlaylistStatus, both in a volatile field and in private SharedPreferences, which is what the
 * static isLoading, isSaving and isExpanding queries read. The last loaded or expanded Playlist
 * sits in a static field that expand and save take as their input, so without a prior load or
 * setLoadedPlaylist they end in ERROR_EXPANDING or ERROR_SAVING.
 */
package com.mivorio.dev759478.app844942;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev759478.app844942.Playlist.PlaylistExpander;
import com.mivorio.dev759478.app844942.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio380095_PlaylistManager extends IntentService {
    /**
     * Request actions, matched in onHandleIntent and onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev759478.app844942.Audio380095.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev759478.app844942.Audio380095.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev759478.app844942.Audio380095.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev759478.app844942.Audio380095.PlaylistManager.action.CANCEL";
    /**
     * Result actions, sent only through LocalBroadcastManager, so only receivers inside this
     * process get them.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev759478.app844942.Audio380095.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev759478.app844942.Audio380095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev759478.app844942.Audio380095.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev759478.app844942.Audio380095.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev759478.app844942.Audio380095.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys shared by request intents and result broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev759478.app844942.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev759478.app844942.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev759478.app844942.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev759478.app844942.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev759478.app844942.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev759478.app844942.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev759478.app844942.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev759478.app844942.PlaylistManager.extra.STATUS";

    /**
     * Key under which the status enum name is stored in the service's private preferences.
     */
    private static final String STATUS = "STATUS";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because onStartCommand on the main thread writes its state to cancel it while
     * onHandleIntent uses it on the worker thread.
     */
    private volatile PlaylistLoader playlistLoader;

    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; a later expand or save intent reads it from here.
     */
    private static Playlist loadedPlaylist;

    private volatile PlaylistExpander playlistExpander;

    /**
     * Set by a cancel intent and not cleared anywhere here, so it stays true for every later
     * intent this instance handles.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the stored preference and is read by onDestroy and broadcastError without touching
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio380095_PlaylistManager() {
        super("Audio380095_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file at any age; the 24-hour default in
     * onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio380095_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null, with the reason left in status, when the load fails, is cancelled, finds no
     * file or finds a stale one. A cancel without failure leaves status at LOADING, so the
     * caller's cancel check sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so the age is measured from when loading started.
                long timeNow = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // Example: a max age of 86,400,000 ms and a timestamp 90,000,000 ms before timeNow
                // gives fileAge 90,000,000, above the limit, so status becomes STALE and null is
                // returned. With a positive limit, a negative age (a timestamp after timeNow) is
                // also treated as stale.
                long fileAge = timeNow - playlistLoader.timestamp;
                // A max age of zero or less accepts a file of any age.
                if ((maxAgeMillis <= 0L) || ((fileAge >= 0L) && (fileAge <= maxAgeMillis))) {
                    result = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * The action and broadcast constants above begin with this prefix; the extra keys do not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev759478.app844942.Audio380095.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. On success the early return keeps the error steps from running; an IOException
     * falls through to them.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the field first, then persists the name with commit, which writes synchronously on
     * the worker thread, so the static queries see the new state as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev759478.app844942.Audio380095.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the error status first. Filename and playlist
     * id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads preferences instead of the field, so it works from any context even when no service
     * instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == getStatus(context));
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand job can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored values come only from
     * status.name(), so valueOf gets a real constant name.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev759478.app844942.Audio380095.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any intent is handled, since every result path broadcasts through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; a pending or running load is marked cancelled.
        if (PlaylistStatus.SAVING != status) {
            if ((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, used only when the extra is missing.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist loadedPlaylist = null;
                // A missing or empty filename fails at once with ERROR_LOADING and no load is
                // attempted.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loading and outranks the result: even a loaded
                // playlist is dropped and reported as CANCELLED_LOADING.
                if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if(loadedPlaylist != null) {
                    if(loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so receivers that call
                        // getLoadedPlaylist get this playlist.
                        Audio380095_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    // Carries the status so receivers can tell a STALE file from NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Uses the playlist from the last load or expand as the base to expand.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist = Audio380095_PlaylistManager.getLoadedPlaylist();
                String loadedPlaylistId = null;
                Playlist expandedPlaylist = null;
                if (loadedPlaylist != null) {
                    loadedPlaylistId = loadedPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the extra is true and the filename is not the
                    // empty string.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts ends the job without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if(loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the loaded playlist's id and path; the four
                            // string arrays supply the tracks to add.
                            playlistExpander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.path);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesArrayId);
                                String[] titles = resources.getStringArray(titlesArrayId);
                                String[] descriptions = resources.getStringArray(descsArrayId);
                                String[] trackTypes = resources.getStringArray(typesArrayId);
                                // Copies the modes and owner class so the expanded playlist
                                // keeps the loaded one's settings.
                                playlistExpander.repeatMode = loadedPlaylist.repeatMode;
                                playlistExpander.loadMode = loadedPlaylist.loadMode;
                                playlistExpander.shuffleMode = loadedPlaylist.shuffleMode;
                                playlistExpander.ownerClassName = loadedPlaylist.ownerClassName;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // As with loading, a cancelled expander outranks any built result.
                    if (((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the stored one before the broadcast,
                            // so a later save or expand uses it.
                            Audio380095_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast; savePlaylist then moves status to
                        // SAVING and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    // No stored playlist, so the id stays null and the error broadcast carries no
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here so a request with bad arguments still shows SAVING until savePlaylist
                // records ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio380095_PlaylistManager.getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach work already
     * running on the worker thread. The cancel intent itself is still passed to super and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if(playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels the loader and expander
                // again unless a save is in progress.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
