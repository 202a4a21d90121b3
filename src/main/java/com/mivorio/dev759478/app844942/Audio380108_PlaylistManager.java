/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with getPrefix(). Progress is
 * kept in a PlaylistStatus. setStatus writes it both to a field and to SharedPreferences, so the
 * static isLoading, isSaving and isExpanding checks can read it from any context without a service
 * instance. LOAD stores its result in the static currentPlaylist, which EXPAND and SAVE then read,
 * so one of those must run after a load or a setCurrentPlaylist call. A CANCEL intent is caught in
 * onStartCommand on the main thread and flags the running loader or expander.
 */
package com.mivorio.dev759478.app844942;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio380108_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread and read from the main thread in onDestroy, hence volatile;
     * broadcastError copies its name into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and checked by the worker during LOAD and EXPAND;
     * no method here sets it back to false, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * These two hold the job in progress so onStartCommand and onDestroy, on the main thread, can
     * cancel it; each load, save or expand replaces the previous object.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Shared across instances: LOAD and EXPAND replace it on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    public Audio380108_PlaylistManager() {
        super("Audio380108_PlaylistManager");
    }

    /**
     * Base for every action and broadcast name, for example getPrefix() + "action.LOAD".
     */
    public static String getPrefix() {
        return "com.mivorio.dev759478.app844942.Audio380108.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio380108_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Status is read from SharedPreferences rather than from the instance field, so these checks
     * work from any context even when no service instance exists.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True for EXPANDING as well as for SAVING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev759478.app844942.Audio380108.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
     * however old it is; leaving the extra out would apply the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio380108_PlaylistManager.getPrefix() + "action.LOAD", null, context, Audio380108_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers registered in this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so a save in progress is not flagged as cancelled;
        // any other pending or running loader or expander is cancelled because the service is
        // going away.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
     * of waiting behind the job it is meant to stop; every intent, CANCEL included, is still
     * passed to super and so reaches onHandleIntent later.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio380108_PlaylistManager.getPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called on the worker thread one intent at a time, so LOAD, EXPAND and SAVE never overlap
     * within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audio380108_PlaylistManager.getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours and applies when the extra is absent; createLoadIntent
                // passes 0 to disable the check.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is tested before the result, since a cancelled loader yields
                    // null and would otherwise be reported as not loaded with status still
                    // LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction(Audio380108_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intentNotLoaded.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.STATUS", status.name());
                        intentNotLoaded.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intentNotLoaded);
                    } else if (playlist != null) {
                        Intent intentLoaded = new Intent();
                        intentLoaded.setAction(Audio380108_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
                        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        intentLoaded.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME", filename);
                        intentLoaded.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intentLoaded);
                    }
                }
            } else if ((Audio380108_PlaylistManager.getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so the whole expansion works on one object even if setCurrentPlaylist
                // is called meanwhile.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlistToExpand.id;
                    // All four array ids must be supplied; 0 is the default when an extra is
                    // missing and names no resource.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off, but a null one passes this test: a true
                    // flag with no FILENAME extra gives saveAfterExpanding true, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;
                    // Returns early, so the result checks below are never reached.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        playlist = null;
                        return;
                    } else if (playlistToExpand == null) {
                        playlist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            playlist = null;
                        } else {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.path);
                            if (expander == null) {
                                playlist = null;
                            } else {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Carries the source playlist's modes and owner over so the built
                                // playlist keeps them.
                                expander.loadMode = playlistToExpand.loadMode;
                                expander.shuffleMode = playlistToExpand.shuffleMode;
                                expander.repeatMode = playlistToExpand.repeatMode;
                                expander.ownerClassName = playlistToExpand.ownerClassName;

                                playlist = expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            }
                        }
                    }
                    // An expander cancelled mid-build is reported as CANCELLED_EXPANDING whatever
                    // build() returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the playlist that was expanded, while
                        // currentPlaylist becomes the newly built one.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        Intent intentExpanded = new Intent();
                        intentExpanded.setAction(Audio380108_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intentExpanded.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(intentExpanded);
                        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if ((Audio380108_PlaylistManager.getPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else {
                // CANCEL was already handled in onStartCommand; here it does no work.
                if ((Audio380108_PlaylistManager.getPrefix() + "action.CANCEL").equals(action)) {
                }
            }
        }
    }

    /**
     * Returns null on cancellation, failure, a stale file or a missing file, and records the
     * reason in status for each case except cancellation, which leaves LOADING for onHandleIntent
     * to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            // The FileNotFoundException catch must come before the IOException one because it is a
            // subclass; the other order would not compile.
            try {
                // Taken before load so the age is measured from when the request started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or loading failed
                    playlist = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long fileAge = now - loader.timestamp;
                    // fileAge is now minus the loader's timestamp; with the one-day default, a
                    // file stamped two days ago gives 172800000 > 86400000 and is STALE, a future
                    // timestamp makes fileAge negative and is also STALE, and a max age of 0 skips
                    // the check.
                    if (maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reports failure with ERROR_SAVING and an error broadcast; on success it sets SAVED and sends
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader with the saving one means onDestroy, seeing status SAVING, will not
            // cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intentSaved = new Intent();
                    intentSaved.setAction(Audio380108_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
                    intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    intentSaved.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intentSaved);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that follows
     * and getStatus callers see it once they receive that broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev759478.app844942.Audio380108.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * STATUS is copied from the status field, so setStatus must run before this call for the
     * broadcast to carry the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio380108_PlaylistManager.getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
