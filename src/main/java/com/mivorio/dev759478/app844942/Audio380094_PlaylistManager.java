/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus in both a
 * field and a private SharedPreferences entry, so static helpers such as isLoading can check
 * progress from any context without binding to the service. The static currentPlaylist links the
 * actions: a successful load or expand stores its playlist there before broadcasting, and a later
 * EXPAND or SAVE reads from it. A CANCEL intent is handled in onStartCommand, which flags the
 * running loader or expander and stops the service.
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
 * onHandleIntent runs on a single worker thread, while onStartCommand and onDestroy run on the
 * main thread, so the fields they share are volatile.
 */
public class Audio380094_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance and is readable through getCurrentPlaylist
	 * by code that never starts the service.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the reader during a load and also the writer during a save, because savePlaylist
	 * replaces it; onDestroy uses the status to tell the two apart.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a CANCEL intent and checked by the worker before broadcasting a
	 * load result or starting an expansion.
	 */
	private volatile boolean cancelRequested;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
	 * so it must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private static final String ACTION_PREFIX 
			= "com.mivorio.dev759478.app844942.Audio380094.PlaylistManager.";
	private static final String ACTION_LOAD 
			= ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME 
			= "com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS 
			= "com.mivorio.dev759478.app844942.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. It applies only when a LOAD intent carries no max-age
	 * extra, which createLoadIntent never produces.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 
			24L // hours
		  * 60L // mins
		  * 60L // secs
		  * 1000L; // millisecs
	
	public Audio380094_PlaylistManager() {
		super("Audio380094_PlaylistManager");
	}
	
	/**
	 * Lets receivers rebuild the action and broadcast names, which all start with this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID
			= "com.mivorio.dev759478.app844942.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
			= "com.mivorio.dev759478.app844942.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
			= "com.mivorio.dev759478.app844942.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
			= "com.mivorio.dev759478.app844942.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING 
			= "com.mivorio.dev759478.app844942.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Name of the private preferences file that holds the status under STATUS_PREF_KEY.
	 */
	private static final String STATUS_PREF_TAG 
			= "com.mivorio.dev759478.app844942.Audio380094.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_PLAYLIST_ID
			= "com.mivorio.dev759478.app844942.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS
			= "com.mivorio.dev759478.app844942.PlaylistManager.extra.STATUS";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR_OCCURRED = BROADCAST_PREFIX + "ERROR";

	/**
	 * Builds an explicit LOAD intent for this service, keyed by filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio380094_PlaylistManager.ACTION_LOAD, null, context, 
				Audio380094_PlaylistManager.class);
		intent.putExtra(Audio380094_PlaylistManager.EXTRA_FILENAME, filename);
		// a max age of zero disables the staleness check
		intent.putExtra(
				Audio380094_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set in onCreate, which runs before any intent is handled, so every broadcast helper can
		// rely on it being non-null.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			// The CANCEL intent is still passed to super below, so it is also queued and later
			// reaches onHandleIntent, where it does nothing.
			if (Audio380094_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf here leads to onDestroy, which repeats the cancellation for anything
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// The loader is not cancelled while SAVING, because at that point the field holds the save
		// started by savePlaylist.
		if (status != PlaylistStatus.SAVING 
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Returns the loaded playlist only when the read succeeded and passed the age check; otherwise
	 * it returns null and leaves the reason in status (NOT_FOUND, STALE or ERROR_LOADING).
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before the read, so the time spent loading does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the read was cancelled, status stays LOADING and null is returned; if it
				// flagged an error, status is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a playlist saved 3,600,000 ms ago with the default 86,400,000 ms
					// limit is FRESH, while one dated 5,000 ms in the future gives a negative age
					// and is STALE unless maxAge is zero or less.
					long age = now - loader.timestamp;
					// a saved playlist older than the max age (or from the future) is stale
					if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the service broadcasts, which happens later
						// in onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (Audio380094_PlaylistManager.ACTION_LOAD.equals(action)) {
				// LOADING is persisted before any reading, so isLoading reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio380094_PlaylistManager.EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
						Audio380094_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
						Audio380094_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel can arrive through any of three paths: the flag, the loader state,
					// or the expander. If any of them shows a cancel, the result is discarded and
					// an error broadcast is sent instead.
					if ((!cancelRequested) && 
							(loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// The status extra tells receivers why: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(Audio380094_PlaylistManager.EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(Audio380094_PlaylistManager.EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (Audio380094_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever load, expand or setCurrentPlaylist last stored, so that
				// must have happened first.
				Playlist playlist = Audio380094_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					int filesResId;
					int titlesResId;
					int descriptionsResId;
					int trackTypesResId;
					boolean saveAfterExpanding;
					String saveAfterExpandingFilename;
					Playlist expandedTrackList = null;
					// The id is kept separately so the error broadcasts after expansion can still
					// name the playlist.
					String playlistId = playlist.id;
					// A missing resource-id extra becomes 0 here.
					filesResId = intent.getIntExtra(
							Audio380094_PlaylistManager.EXTRA_FILES_RES_ID, 
							0);
					titlesResId = intent.getIntExtra(
							Audio380094_PlaylistManager.EXTRA_TITLES_RES_ID, 
							0);
					descriptionsResId = intent.getIntExtra(
							Audio380094_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 
							0);
					trackTypesResId = intent.getIntExtra(
							Audio380094_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 
							0);
					saveAfterExpandingFilename = intent.getStringExtra(
							Audio380094_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes the empty-string test; when the save flag is also
					// set, savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = !"".equals(saveAfterExpandingFilename) 
							&& intent.getBooleanExtra(
									Audio380094_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, 
									false);
					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the whole build.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							String[] files;
							String[] titles;
							String[] descriptions;
							String[] trackTypes;
							// Copies id, path, modes and owner class from the source, so the
							// expanded playlist keeps them.
							this.expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.path);
							if (this.expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								this.expander.loadMode = playlist.loadMode;
								this.expander.shuffleMode = playlist.shuffleMode;
								this.expander.repeatMode = playlist.repeatMode;
								this.expander.ownerClassName = playlist.ownerClassName;
								// The files, titles, descriptions and track types arrays are
								// passed together in that order, and build() produces the expanded
								// playlist.
								expandedTrackList = this.expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancelled expander takes precedence over any list it returned.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedTrackList != null) {
						// EXPANDED is set before the broadcast, which also replaces
						// currentPlaylist with the expanded list.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedTrackList != null) {
							broadcastPlaylistExpanded(expandedTrackList);
						}
						// The save runs after the expand broadcast, and its own statuses (SAVING,
						// then SAVED or ERROR_SAVING) overwrite EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedTrackList, saveAfterExpandingFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when no current playlist exists, so there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio380094_PlaylistManager.ACTION_SAVE.equals(action)) {
				// SAVE writes the current playlist; a null playlist or missing filename ends as
				// ERROR_SAVING in savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist, 
						intent.getStringExtra(
								Audio380094_PlaylistManager.EXTRA_FILENAME));
			} else if (Audio380094_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * commit() writes synchronously, so getStatus called right after sees the new value; this runs
	 * off the main thread.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first, so any broadcast sent after this call carries the new status
		// even if the preferences cannot be written.
		this.status = status;
		SharedPreferences.Editor editor;
		SharedPreferences prefs = getSharedPreferences(Audio380094_PlaylistManager.STATUS_PREF_TAG, Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						Audio380094_PlaylistManager.STATUS_PREF_KEY, 
						status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Static so any context can read the status; when no value has been stored yet, the result is
	 * UNKNOWN.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		SharedPreferences prefs = context.getSharedPreferences(
				Audio380094_PlaylistManager.STATUS_PREF_TAG, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio380094_PlaylistManager.STATUS_PREF_KEY)) {
			status = PlaylistStatus
					.valueOf(prefs.getString(
							Audio380094_PlaylistManager.STATUS_PREF_KEY,
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as saving, because an expansion may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);	
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is stored before the broadcast, so receivers that call
			// getCurrentPlaylist see the new playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);	
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status extra comes from the field, so callers always call setStatus before this method
	 * to report the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR_OCCURRED);	
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Both failure paths send an error broadcast with the filename; success ends with SAVED and a
	 * PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field as the writer, which is why onDestroy checks for SAVING
			// before cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// SAVED is set only after save() returns without an IOException.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);	
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other code set the playlist that a later EXPAND or SAVE intent will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
