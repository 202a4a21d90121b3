/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome through LocalBroadcastManager. LOAD reads a file through Playlist.PlaylistLoader and
 * rejects it if it is too old. EXPAND applies four string-array resources to the current playlist.
 * SAVE writes the current playlist to a file. The current playlist lives in a static field, so
 * EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist call, and each status change is
 * also persisted to private SharedPreferences so the static helpers can report progress. CANCEL is
 * handled in onStartCommand on the main thread, where it flags the running loader or expander.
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

public class Audio380089_PlaylistManager extends IntentService {

	private static final String SERVICE_NAME = "Audio380089_PlaylistManager";

	/**
	 * Shared by the request actions and the broadcast actions; getActionPrefix appends
	 * "PlaylistManager." so receivers can match the broadcast names.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev759478.app844942.Audio380089.";

	private static final String OUR_PKG = "com.mivorio.dev759478.app844942";

	private static final String PREFS_NAME = OUR_PKG + ".Audio380089.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager." + "action.LOAD";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager." + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager." + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager." + "action.CANCEL";

	private static final String EXTRA_FILENAME = OUR_PKG + ".PlaylistManager." + "extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = OUR_PKG + ".PlaylistManager." + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = OUR_PKG + ".PlaylistManager." + "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = OUR_PKG + ".PlaylistManager." + "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = OUR_PKG + ".PlaylistManager." + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = OUR_PKG + ".PlaylistManager." + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = OUR_PKG + ".PlaylistManager." + "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = OUR_PKG + ".PlaylistManager." + "extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = OUR_PKG + ".PlaylistManager." + "extra.STATUS";

	private static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "PlaylistManager." + "broadcast.PLAYLIST_LOADED";

	private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "PlaylistManager." + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "PlaylistManager." + "broadcast.PLAYLIST_EXPANDED";

	private static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "PlaylistManager." + "broadcast.PLAYLIST_SAVED";

	private static final String ERROR_BROADCAST = ACTION_PREFIX + "PlaylistManager." + "broadcast.ERROR";

	/**
	 * Static, so it outlives the service instance, which stops once its queue drains; later EXPAND
	 * and SAVE requests read it from there.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	public Audio380089_PlaylistManager() {
		super(SERVICE_NAME);
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 disables the staleness check in loadPlaylist; the one-day default in
	 * onHandleIntent applies only to intents that lack this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio380089_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Gets the action prefix used for broadcasting of messages by this service.
	 *
	 * @return The action prefix string.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + "PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is not marked
		// cancelled; the expander is cancelled regardless.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			Playlist playlist = null;
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L); //Default 1 day
			// A missing or empty filename fails with ERROR_LOADING before any loader is created.
			if ((filename != null) && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAge);
			} else {
				//No filename given
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// These checks run after loading finishes, so a cancel that arrives mid-load
			// suppresses both the loaded and not-loaded broadcasts; the expander check also covers
			// an expander left from an earlier EXPAND on this instance.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before broadcasting, so receivers that call
					// getCurrentPlaylist see the new one.
					setCurrentPlaylist(playlist);
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(loadedIntent);
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expanded = null;
			Playlist input = getCurrentPlaylist();
			String id = null;
			boolean save = false;
			String saveFilename = "";
			if (input != null) {
				id = input.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// getStringArray is called on all four ids, so callers must supply each of them.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename is not equal to "", so the save flag is still read, and savePlaylist
			// then rejects the null name with ERROR_SAVING.
			if (!"".equals(saveFilename)) {
				save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			} else {
				save = false;
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, input.id);
				return;
			} else if (input != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander starts from the input's id and path and copies its load,
					// shuffle and repeat modes and its owner class name, so the built playlist
					// keeps them.
					expander = new Playlist.PlaylistExpander(input.id, input.path);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descs = res.getStringArray(descsResId);
						String[] types = res.getStringArray(typesResId);
						expander.loadMode = input.loadMode;
						expander.shuffleMode = input.shuffleMode;
						expander.repeatMode = input.repeatMode;
						expander.ownerClassName = input.ownerClassName;
						expanded = expander.addTracks(files, titles, descs, types).build();
					}
				}
			}
			// A CANCEL handled during addTracks or build flags the expander, and the built result
			// is then discarded without an EXPANDED broadcast.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the input playlist, before the current playlist is
				// replaced by the expanded one.
				AudioService.onPlaylistExpanded(input);
				if (expanded != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expanded);
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcaster.sendBroadcast(expandedIntent);
				}
				// Saving runs after the EXPANDED broadcast, so receivers see the expansion before
				// the SAVED or error broadcast.
				if (save) {
					savePlaylist(expanded, saveFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist or missing filename ends in savePlaylist with ERROR_SAVING
			// and an error broadcast.
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			//Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL can reach a job already
		// running; the CANCEL intent itself is still queued and does nothing in onHandleIntent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				// The load can also leave the loader cancelled or failed without throwing.
				loader.load(this, filename); //Throws a FileNotFoundException when missing
				if (loader.isCancelled() || loader.hasFailed()) {
					//Nothing loaded; a cancel is reported by the caller
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Age is measured from the start of this load back to the timestamp stored with
				// the file, and a negative age counts as stale; e.g. with a max of 86,400,000 ms,
				// a file stamped 25 hours earlier gives 90,000,000 and returns null with STALE.
				long age = start - loader.timestamp;
				if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH); //Loading Complete
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist; //Will be null if no playlist loaded
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist being saved, which is why onDestroy skips
			// cancelling it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				//Broadcast the result
				Intent savedIntent = new Intent();
				savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the playlist or filename is invalid, or when save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first, so a broadcastError right after reports the new value; commit writes
	 * synchronously on the calling thread, so readStatus sees the value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BROADCAST);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the name of the latest status set, e.g. CANCELLED_LOADING or ERROR_SAVING.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * These helpers read the persisted status rather than a service field, so they need no service
	 * instance and return the last value written even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	private static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
