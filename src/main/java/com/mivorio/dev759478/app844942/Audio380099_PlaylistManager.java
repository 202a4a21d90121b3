/*
 * Runs playlist load, expand and save requests one intent at a time on an IntentService worker
 * thread and reports each outcome as a local broadcast. Each status change is kept in a field and
 * also committed to private SharedPreferences, so the static status queries can read it from any
 * ContextWrapper without a service instance. A loaded or expanded playlist goes into the static
 * sharedPlaylist, which later EXPAND and SAVE intents take as their input, so those only work
 * after a load succeeds or setSharedPlaylist is called. CANCEL intents are acted on in
 * onStartCommand, which runs on the main thread while the worker may still be busy.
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

public class Audio380099_PlaylistManager extends IntentService {
	
	/**
	 * Prefix for every action and broadcast name, e.g. ACTION_LOAD is this plus "action.LOAD";
	 * getActionPrefix exposes it to other classes.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev759478.app844942.Audio380099.PlaylistManager.";
	
	/**
	 * Preferences file and key where setStatus stores the status enum's name() and readStatus
	 * reads it back.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev759478.app844942.Audio380099.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	private static final String CLASS_PREFIX = "com.mivorio.dev759478.app844942.";
	/**
	 * Passed to the IntentService constructor, which uses it to name the worker thread.
	 */
	private static final String CLASS_NAME = Audio380099_PlaylistManager.class.getSimpleName();
	/**
	 * Extra keys use the fixed "PlaylistManager" name rather than this class's own name, e.g.
	 * EXTRA_FILENAME is "com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME".
	 */
	private static final String CANON_CLASS_NAME = CLASS_PREFIX + "PlaylistManager";
	
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
		
	public static final String EXTRA_FILENAME = CANON_CLASS_NAME + '.' + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = CANON_CLASS_NAME + '.' + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = CANON_CLASS_NAME + '.' + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = CANON_CLASS_NAME + '.' + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = CANON_CLASS_NAME + '.' + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = CANON_CLASS_NAME + '.' + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = CANON_CLASS_NAME + '.' + "extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_STATUS = CANON_CLASS_NAME + '.' + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = CANON_CLASS_NAME + '.' + "extra.PLAYLIST_ID";
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile; once set it stays true for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save, so onDestroy and onStartCommand act on whichever loader
	 * is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the last value passed to setStatus; broadcasts carry its name() in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives each service instance; stays null until a load or expand succeeds or
	 * setSharedPlaylist is called.
	 */
	private static Playlist sharedPlaylist;
	
	public Audio380099_PlaylistManager() {
		super(CLASS_NAME);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Reads the stored status rather than the field, so a caller without the service instance sees
	 * the last committed value.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is accepted however old;
	 * an intent without this extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio380099_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; valueOf would throw on a stored string that is not a
	 * constant name, but setStatus only ever writes name().
	 */
	private static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so receivers must register with
		// LocalBroadcastManager in the same process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) 
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Handled here rather than in onHandleIntent so cancellation reaches a running load or
		// expand instead of waiting in the queue behind it; the intent is still queued by super
		// and ignored there.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default is 86400000 ms, one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation from any source wins even if a playlist came back, giving
					// CANCELLED_LOADING and an error broadcast carrying the file name.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers calling getSharedPlaylist get the
							// playlist this broadcast announces.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}						
					} else {
						// The status sent here is whichever of STALE, NOT_FOUND or ERROR_LOADING
						// loadPlaylist set.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
								
				final Playlist fromPlaylist = sharedPlaylist;
				if (fromPlaylist != null) {
					final String fromPlaylistId = fromPlaylist.id;
					
					// A missing id defaults to 0, which is never a valid resource id, so
					// getStringArray below would throw; callers must supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					playlist = null;
					// Checked before any expander exists, so a cancel that came before this intent
					// stops it early.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromPlaylist.id);
						return;
					} else if (fromPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.path);
							if (expander != null) {
								final String[] fileNames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander exp = expander;
								// The modes and owner class carry over so the expanded playlist
								// keeps the source's settings.
								exp.loadMode = fromPlaylist.loadMode;
								exp.repeatMode = fromPlaylist.repeatMode;
								exp.shuffleMode = fromPlaylist.shuffleMode;
								exp.ownerClassName = fromPlaylist.ownerClassName;
								playlist = exp.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// expander.cancel() may be called from the main thread during the build, so a
					// cancel wins even when build() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(fromPlaylist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}						
						// Runs on the same worker thread after the broadcast, so SAVED or
						// ERROR_SAVING then replaces EXPANDED as the status.
						if (saveAfterExpanding)
							savePlaylist(playlist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, fromPlaylistId);
					}
				}  else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever sharedPlaylist holds when this intent is handled; if it is null,
				// savePlaylist reports ERROR_SAVING.
				playlist = sharedPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
			
		}

	}

	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and the file is fresh
	 * enough; on cancel it returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load(), so the time spent loading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					
					// Example: max age 86400000 and a timestamp 90000000 ms old gives age
					// 90000000, which is over the limit, so STALE and null; a future timestamp
					// gives a negative age and is also stale.
					if ((maxAgeMillisecs > 0L) && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(result);
					}			
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}						
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Fails on a null playlist, a null or empty name, or an IOException, each ending in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		boolean success = false;
		
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the current loader, which is why onDestroy checks for SAVING before
			// cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, fileName);
				success = true;
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			} catch (final IOException e) {
				e.printStackTrace();
			}
		} 
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * EXTRA_STATUS is taken from the current status, so callers must call setStatus before this.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}
}
