/*
 * Runs playlist load, expand and save requests one at a time, in arrival order, on the service's
 * worker thread, and reports each outcome through local broadcasts. A load reads a named file
 * through a loader, checks its age and, on success, publishes the result as the static current
 * playlist. An expand builds a larger playlist from that current one plus string-array resources,
 * and may then save it; a save writes the current playlist to a file. Every status change goes
 * both to an instance field and to private shared preferences, which the static query helpers
 * read. A cancel intent takes effect as soon as it is delivered, by flagging the running loader
 * and expander through volatile fields.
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
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Status is mirrored into shared preferences so the static isLoading, isSaving and isExpanding
 * helpers can read it from any ContextWrapper without an instance.
 */
public class Audio380097_PlaylistManager extends IntentService {

	/**
	 * Common prefix of every action and broadcast name below; getActionPrefix also returns it.
	 */
	private static final String PLAYLIST_ACTION_PREFIX = "com.mivorio.dev759478.app844942.Audio380097.PlaylistManager.";
	// Intent actions
	private static final String ACTION_LOAD = PLAYLIST_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PLAYLIST_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PLAYLIST_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PLAYLIST_ACTION_PREFIX + "action.CANCEL";
	// Broadcasts
	static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PLAYLIST_ACTION_PREFIX + "broadcast.ERROR";
	// Intent extras
	static final String EXTRA_FILENAME = "com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev759478.app844942.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev759478.app844942.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev759478.app844942.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev759478.app844942.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev759478.app844942.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev759478.app844942.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev759478.app844942.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev759478.app844942.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Preferences
	private static final String PREFERENCES_NAME = "com.mivorio.dev759478.app844942.Audio380097.PlaylistManager";
	private static final String PREFERENCES_KEY_STATUS = "STATUS";

	/**
	 * Holds the last value given to setStatus; the broadcast helpers put its name into the status
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it carries over from one service instance to the next within the process.
	 * Successful loads, successful expansions and setCurrentPlaylist set it; expand and save
	 * requests read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Created by the worker thread and cancelled from onStartCommand or onDestroy on the main
	 * thread, hence volatile like loader.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	private LocalBroadcastManager localBroadcastManager;
	
	public Audio380097_PlaylistManager() {
		super("Audio380097_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which makes loadPlaylist skip its staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = 
			new Intent(
				ACTION_LOAD, null, context, Audio380097_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Playlist never expires
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, missing or hits an IOException. On
	 * cancel the status is left as the caller set it (LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		try {
			// The reference time is read before loading, so the time spent reading the file does
			// not count toward the age.
			long now = System.currentTimeMillis();

			loader.load(this, filename);
			
			// A cancelled load returns null without changing the status; onHandleIntent then sees
			// loader.isCancelled and reports CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}

			long playlist_age = now - loader.timestamp;
			
			// With the one-day default of 86400000, a file stamped 90000000 ms ago is STALE, and
			// so is one stamped in the future, since its age is negative. A max age of 0 or less
			// skips the check.
			if (maxAgeMillis > 0
				&& (playlist_age < 0 || playlist_age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
			}
			
			playlist = loader.getPlaylist(this);

			setStatus(PlaylistStatus.FRESH);

			// AudioService is told before the loaded broadcast goes out, because onHandleIntent
			// broadcasts only after this method returns.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	public static String getActionPrefix() {
		return PLAYLIST_ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio380097_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException during the save all fall
		// through to ERROR_SAVING and an error broadcast.
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent playlist_saved_intent = new Intent();
					playlist_saved_intent.setAction(Audio380097_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					playlist_saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
					playlist_saved_intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(playlist_saved_intent);
					// Returning here keeps a successful save out of the shared error path below.
					return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call from another component right afterwards
	 * sees the new value. The enum name is stored so that getStatus can rebuild it with valueOf.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences =
			getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences == null) {
			return;
		}

		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}

		editor.putString(PREFERENCES_KEY_STATUS, status.name());
		editor.commit();
	}

	/**
	 * The status extra is taken from the current status, so callers set the error status first;
	 * every call site does this.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent error_intent = new Intent();
		error_intent.setAction(Audio380097_PlaylistManager.BROADCAST_ERROR);
		error_intent.addCategory(Intent.CATEGORY_DEFAULT);
		error_intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error_intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			error_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		localBroadcastManager.sendBroadcast(error_intent);
	}

	/**
	 * Reads the persisted status, so the answer does not depend on a live service instance.
	 */
	static boolean isExpanding(ContextWrapper context_wrapper) {
		return (Audio380097_PlaylistManager.getStatus(context_wrapper) == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here, and as saving in isSaving too.
	 */
	static boolean isLoading(ContextWrapper context_wrapper) {
		PlaylistStatus playlist_status =
			getStatus(context_wrapper);
		return (playlist_status == PlaylistStatus.LOADING
				|| playlist_status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context_wrapper) {
		PlaylistStatus playlist_status =
			getStatus(context_wrapper);
		return (playlist_status == PlaylistStatus.SAVING
				|| playlist_status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when the key has never been written.
	 */
	private static PlaylistStatus getStatus(
			ContextWrapper context_wrapper) {
		PlaylistStatus playlist_status =
			PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
			context_wrapper.getSharedPreferences(Audio380097_PlaylistManager.PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null
			&& preferences.contains(PREFERENCES_KEY_STATUS)) {
			playlist_status =
				PlaylistStatus.valueOf(preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlist_status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because the broadcast helpers call it from the worker thread.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is not marked cancelled, so a save in progress is left to
		// finish. A pending or running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state =
				Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is set before the filename is validated, so isLoading is true from the start
			// of the request.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			long maxAgeMillis =
				intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
			if (filename == null
				|| "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// The cancellation check comes before the result, so a load cancelled late is reported
			// as CANCELLED_LOADING even if a playlist came back.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
				return;
			}
			// The status extra here is whatever loadPlaylist left: STALE, NOT_FOUND or
			// ERROR_LOADING.
			broadcastPlaylistNotLoaded(filename);
			return;
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist current_playlist = 
				currentPlaylist;
			// Expansion needs a current playlist from an earlier load, expansion or
			// setCurrentPlaylist call.
			if (current_playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String current_playlist_id =
				current_playlist.id;
			// Any missing resource id extra reads as 0.
			int files_res_id =
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titles_res_id =
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptions_res_id =
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int track_types_res_id =
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename =
				intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test. If the flag is also set, savePlaylist
			// then reports ERROR_SAVING after the expansion succeeds.
			boolean save_after_expanding =
				!"".equals(filename)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Resources resources = null;
			Playlist expanded_playlist = null;
			// Checked before any resources are read, so a cancel that arrived while this intent
			// was queued skips the whole expansion.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current_playlist.id);
				return;
			} else if (current_playlist != null
				&& (resources = getResources()) != null) {
					expander = 
						new Playlist.PlaylistExpander(
								current_playlist.id,
								current_playlist.path);
					if (expander != null) {
						String[] files =
								resources.getStringArray(files_res_id);
						String[] titles =
									resources.getStringArray(titles_res_id);
						String[] descriptions =
									resources.getStringArray(descriptions_res_id);
						String[] track_types =
							resources.getStringArray(track_types_res_id);
						// The expander only takes id and path, so the modes and owner class are
						// copied across by hand.
						expander.loadMode = 
							current_playlist.loadMode;
						expander.shuffleMode = 
							current_playlist.shuffleMode;
						expander.repeatMode = 
							current_playlist.repeatMode;
						expander.ownerClassName = 
							current_playlist.ownerClassName;
						expanded_playlist = 
									expander.addTracks(files, titles, descriptions, track_types).build();
					}
			}

			// A cancel that lands during addTracks or build wins over any playlist build returned.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current_playlist_id);
				return;
			}

			// The order is: the status becomes EXPANDED, AudioService is notified, then the
			// broadcast replaces currentPlaylist with the expanded one. An optional save then
			// moves the status on to SAVING and then SAVED or ERROR_SAVING.
			if (expanded_playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(current_playlist);
				broadcastPlaylistExpanded(expanded_playlist);
				if (save_after_expanding) {
					savePlaylist(expanded_playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, current_playlist_id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds at this point, which is the result of the last
			// successful load or expansion unless setCurrentPlaylist replaced it.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel reaches the job the worker is running now instead
		// of waiting behind it in the queue. The cancel intent is still passed to super, and
		// onHandleIntent ignores it when it arrives.
		if (intent != null
				&& Audio380097_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop; onDestroy then repeats the cancellation for anything still
			// pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent playlist_not_loaded_intent = new Intent();
		playlist_not_loaded_intent.setAction(Audio380097_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		playlist_not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status loadPlaylist left, so receivers can tell a stale file from a missing
		// or unreadable one.
		playlist_not_loaded_intent.putExtra(EXTRA_STATUS, status.name());
		playlist_not_loaded_intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(playlist_not_loaded_intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent playlist_loaded_intent = new Intent();
		playlist_loaded_intent.setAction(Audio380097_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		playlist_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before the broadcast is sent, so receivers that call
		// getCurrentPlaylist get the newly loaded playlist.
		currentPlaylist = playlist;
		playlist_loaded_intent.putExtra(EXTRA_FILENAME, filename);
		playlist_loaded_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(playlist_loaded_intent);
	}

	private void broadcastPlaylistExpanded(Playlist expanded_playlist) {
		if (expanded_playlist == null) {
			return;
		}
		Intent playlist_expanded_intent = new Intent();
		playlist_expanded_intent.setAction(Audio380097_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		playlist_expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with loading, the expanded playlist becomes current before receivers hear about it,
		// so a later save request writes the expanded version.
		currentPlaylist = expanded_playlist;
		playlist_expanded_intent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
		localBroadcastManager.sendBroadcast(playlist_expanded_intent);
	}
}
