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

/**
 * Receives clicks from the control buttons through onClick, and row taps and context-menu creation
 * from PlaylistAdapter through onItemClick and onCreateItemContextMenu.
 */
public class Audio380098 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
	private static boolean enableLogging = true;

	/**
	 * Turns service broadcasts into UI updates; the receiver is created and registered in onStart
	 * and unregistered and dropped in onStop, so it never runs while the activity is stopped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The service may be playing some other playlist; then isPlayingPlaylist is false and
			// every broadcast is ignored, so this screen never shows another list's state.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev759478.app844942.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws NullPointerException if the STATE extra is missing and
				// IllegalArgumentException if it names no PlaybackState constant.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);

				switch (newState) {
					// A new track is loading: its title comes straight from the service, and the
					// position display is reset to zero before any POSITION_CHANGED arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						// updateControls reads duration and position from the service again and
						// starts the once-a-second progress runnable if the service reports it is
						// playing.
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// While paused, the current-time label blinks; the Playing, Preparing and
						// Stopped cases all call stopBlinking, which leaves the label visible.
						startBlinking();
						break;

					case Stopped:
						// onStop sets seekBar to null, so it is looked up again here before it is
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopBlinking();

						// Clear the title of a track that has stopped
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				// Rows are redrawn after every state change so each row can show its new playback
				// state; recyclerView is assigned in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev759478.app844942.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum, which
					// updateControls sets from audioService.getDuration, and TimeFormat turns it
					// into the label text.
					int seekPos = intent.getIntExtra("com.mivorio.dev759478.app844942.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormat.format(seekPos));
				}
			}
			else if ("com.mivorio.dev759478.app844942.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string; a real text is blanked
				// instead when the service is stopped and the label is not already showing
				// no_track, which matches the Stopped case above.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev759478.app844942.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev759478.app844942.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// The service's error message replaces the track title in the controls area,
					// and statusText keeps it across recreation.
					Audio380098.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the results of the LOAD, EXPAND and SAVE requests that this activity sends to
	 * Audio380098_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev759478.app844942.Audio380098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when the service has no
				// playlist or holds the same playlist as the old one, so the service follows the
				// reload only if it was idle or playing this list.
				boolean needReplacePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// The modes are read from preferences before the switch, so a loaded playlist
				// cannot override the user's choice; they are written onto the new playlist right
				// after.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaylistShuffleMode shuffle = getShuffleMode();

				// The manager passes its result through a static slot rather than through the
				// intent, so the playlist object is read from getCurrentPlaylist.
				Playlist loadedPlaylist = Audio380098_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// Carries the service's current track and player state into the new playlist
					// and hands the playlist to the service when the two are the same list.
					mergeServicePlaylist();

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is written back through a SAVE request; the EXPAND
					// branch below skips this because startPlaylistManager already asks for
					// SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (needReplacePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateControls();
					// If this list was paused before the reload, the blinking current-time label
					// is started again for the new controls state.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev759478.app844942.Audio380098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No playlist came out of the LOAD request, so the list is rebuilt from the
				// resource arrays through an EXPAND request, which also shows the refresh spinner.
				startPlaylistManager();
			}
			else if ("com.mivorio.dev759478.app844942.Audio380098.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needReplacePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaylistShuffleMode shuffle = getShuffleMode();

				Playlist expandedPlaylist = Audio380098_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					mergeServicePlaylist();

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (needReplacePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// The spinner is hidden whether or not the manager returned a playlist, so a null
				// result does not leave it spinning.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev759478.app844942.Audio380098.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev759478.app844942.Audio380098.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException if the STATUS extra names no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							// Only the expand request shows the refresh spinner, so only
							// ERROR_EXPANDING has to hide it.
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev759478.app844942.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.mivorio.dev759478.app844942.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * One helper shared by every instance of this activity; isParentReachable passes it this
	 * activity and a style name.
	 */
	private static MivorioActivity.ActivityHelper shared = new MivorioActivity.ActivityHelper();

	// Settings
	private boolean canSetRingtone = true;
	private boolean canSetNotificationSound = true;
	private boolean canSetAlarmSound = true;
	private boolean canShare = true;

	// Menu Items
	private boolean showShareMenu = true;

	/**
	 * Obtained in onCreate; every receiver is registered with this local manager, so only
	 * broadcasts sent inside the app reach them.
	 */
	private LocalBroadcastManager broadcastManager;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Whether the options menu keeps its refresh item; it is set when the playlist is expandable
	 * and is kept across recreation.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	/**
	 * -1 means not yet resolved; onCreate resolves it once through AppNameResolver, and the share
	 * text uses it as a fallback.
	 */
	int appLabelRes = -1;
	// volatile allows cross-thread communication
	volatile String lastBadUri;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheEventListener cacheEventListener;

	private boolean playlistExpandable;
	/**
	 * When set and no particular track was requested, track 0 starts as soon as both the service
	 * and the playlist are present.
	 */
	private boolean autoPlayPending;

	/**
	 * Mirrors the last text passed to setTrackTitle; it is saved in onSaveInstanceState and put
	 * back on the label in onCreate.
	 */
	private String statusText;

	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) and the track index waiting for a
	 * permission answer; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private AudioType streamType = AudioType.STREAM;
	private Toast toast = null;

	/**
	 * Defaults until applyThemeColor replaces them; active tints the buttons and texts, inactive
	 * tints the shuffle and repeat indicators when their mode is off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * A private preferences file that holds only REPEAT_MODE and PLAYLIST_MODE; the list scroll
	 * index and player state go to getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev759478.app844942.AudioActivity", Context.MODE_PRIVATE);
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The stored name is turned back into an enum, defaulting to OFF; the playlist and service
	 * fallbacks below run only when the value stays null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeat = null;

		if (prefs != null) {
			repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeat == null) {
			// Try to get from existing playlist
			if (playlist != null) {
				repeat = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			}
			else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}

		return repeat;
	}

	/**
	 * The new mode goes to the service, to the activity's playlist, to the indicator and to
	 * preferences, in that order, so all of them agree before the toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIndicator(newMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				// commit writes to disk on this thread before returning, so the next getRepeatMode
				// call reads the new value.
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK shows the repeat-one icon
	 * in the active color, and ALL_TRACKS shows the plain icon in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatView != null) {

			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// A view keeps only one color filter, so this call replaces the one set just
					// above and the active color is what shows.
					repeatView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Works like getRepeatMode, using the key PLAYLIST_MODE and the default SEQUENTIAL.
	 */
	private Playlist.PlaylistShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.PlaylistShuffleMode mode = null;

		if (prefs != null) {
			mode = Playlist.PlaylistShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			// Try to get from existing playlist
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Turning shuffle on reorders the activity's playlist at once; turning it off only changes the
	 * mode field and leaves the present order in place.
	 */
	private void setShuffleMode(Playlist.PlaylistShuffleMode newMode, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			// The service copy is reshuffled only when an activity playlist exists and its order
			// differs from the service's, so a playlist the service shares after adoption is not
			// reordered twice.
			if (newMode == Playlist.PlaylistShuffleMode.SHUFFLE && !(playlist != null ? servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(newMode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * SHUFFLE only recolors the indicator and keeps whatever drawable it has, while SEQUENTIAL and
	 * other values reset the icon and use the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistShuffleMode mode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleView != null) {

			switch (mode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Once the service is bound, the activity and the service settle on one playlist object, and
	 * any auto-play request from the launch intent is carried out.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder must be a ServiceBinder; the service is read through its serviceReference
			// and may come back null, which the later checks allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateControls();

			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// The service already plays this same list, so its object is adopted and the
					// adapter is pointed at it; from then on index and state changes are seen on
					// both sides.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopt the playlist the service is already using
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service has no playlist or an empty one, so it gets this activity's
					// list; a different non-empty list in the service is left alone.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}

				// autoPlayTrack comes from the AutoPlayTrack extra of the launch intent and is
				// cleared after one use, so a rebind does not start the track again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the audioService reference stays set until onDestroy.
			serviceBound = false;
		}
	};

	private AudioService audioService;

	/**
	 * Binding the cache service selects its files and then starts a CacheSyncTask, which needs
	 * audioCacheService to be set first.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.preloadFile("Audio380098_cache.dat");

			// A new sync task starts on every connection; onStop cancels the current one.
			cacheTask = new CacheSyncTask();
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheEventListener = null;
		}
	};

	private boolean blinkVisible = false;
	/**
	 * Each tick shows or hides the current-time label and flips blinkVisible; stopBlinking stops
	 * the timer and leaves the label visible.
	 */
	private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Before onCreateOptionsMenu has run there is no menu item, so the request is stored in
	 * startProgressWhenReady and carried out once the menu exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	// Action Views
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;

	/**
	 * The deferred flag is cleared too, so a request made before the menu existed does not bring
	 * the spinner back later.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Asks Audio380098_PlaylistManager to rebuild the list from the resource arrays; the result
	 * comes back as PLAYLIST_EXPANDED or ERROR, both of which hide the spinner shown at the end.
	 */
	private void startPlaylistManager() {
		Intent pmIntent = new Intent("com.mivorio.dev759478.app844942.Audio380098.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio380098_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio380098/playlist_844942_759478_380098";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		// The built playlist is placed in the manager's static slot before the service starts, so
		// the manager has it when it handles the EXPAND intent.
		Audio380098_PlaylistManager.setCurrentPlaylist(builder.build());

		pmIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILES_RES_ID", R.array.Audio380098_track_files);
		pmIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio380098_track_titles);
		pmIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio380098_track_descriptions);
		pmIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio380098_track_types);
		pmIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME", "Audio380098_playlist.json");
		// The expanded list is saved by the manager itself, which is why the PLAYLIST_EXPANDED
		// branch does not call savePlaylist.
		pmIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(pmIntent);

		showRefreshProgress();
	}

	/**
	 * Share is shown on the toolbar when showShareMenu is set and removed otherwise; refresh is
	 * kept only when needRefreshAction is set, and a spinner requested earlier is shown here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenu) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the base class's three-argument overload with the inflater, not
		// Activity.onCreateOptionsMenu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens; SEQUENTIAL
	 * checks shuffle off, and any other shuffle mode checks shuffle on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu submenu;

		int itemId;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				itemId = getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedItem = submenu.findItem(itemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				itemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					// default sits with OFF, so any repeat mode other than the three listed checks
					// the off entry.
					default:
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem selectedItem = submenu.findItem(itemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Entries that set consumed return true; the rest, the shuffle entries included, are also
	 * offered to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				{
					// The scroll position and player state are saved before the list is rebuilt,
					// so refreshAdapter can scroll back to the same row.
					savePlaybackState();

					startPlaylistManager();
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					consumed = true;
				}
				break;

			case R.id.goto_current_track:
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					consumed = true;
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;

			case R.id.share:
				{
					Intent shareIntent;
					String shareText = "";

					// The share text prefers the service's now-playing title plus a web URI of its
					// current item, then the activity's current item, then the app name.
					if (audioService != null && audioService.hasTrack()) {
						String trackTitle = audioService.getNowPlayingText();
						if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, trackTitle);
						}

						AudioItem streamItem = audioService.getCurrentItem();
						if (streamItem != null && streamItem.hasWebUri()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}

							shareText += streamItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1) {
						// describeItem already wraps its text in the listening_to string, and
						// returns an empty string when there is nothing to describe.
						shareText = describeItem(playlist.getCurrentItem());
					}

					if (shareText.length() == 0) {
						shareText = getString(R.string.listening_to, AppNameResolver.getAppName(Audio380098.this, appLabelRes));
					}

					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(shareIntent);
					consumed = true;
				}
				break;

			case R.id.stop:
				{
					if (audioService != null) {
						// The stop intent is aimed at the service's own class and action, so it
						// works for whatever service instance is bound.
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					consumed = true;
				}
				break;

			default:
				break;
		}

		if (!consumed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		} else {
			return true;
		}
	}


	@Override
	protected boolean isParentReachable() {
		return shared.isParentReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio380098_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A vibrant swatch of -1 leaves the controls background alone; the other swatch is passed on,
	 * and -1 there makes applyThemeColor derive its color from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantSwatchColor, int swatchColor) {
		if (vibrantSwatchColor != -1) {
			toolbarSwatchColor = vibrantSwatchColor;

			LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlLayout != null) {
				musicControlLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyThemeColor(swatchColor);
	}

	/**
	 * Only the parameter, a local copy, changes.
	 */
	private void applyThemeColor(int themeColor) {
		// -1 means: derive the color from the toolbar theme
		if (themeColor == -1) {
			int colorSet = ThemeUtils.resolveResourceId(Audio380098.this, R.attr.toolbar_theme);
			if (colorSet != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio380098.this, colorSet));
				activeColor = themeColor;
			}
		}
		else {
			activeColor = themeColor;
		}

		int colorSet = ThemeUtils.resolveResourceId(Audio380098.this, R.attr.toolbar_theme);
		inactiveColor = activeColor;
		if (colorSet != 0) {
			// When the toolbar theme resolves, the inactive color is derived from the active one
			// through ThemeUtils.getInactiveColor; otherwise the indicators share the active
			// color.
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio380098.this, colorSet), activeColor);
		}

		// Play/Pause
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Track Title (text)
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}

		// Current Time (text)
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}

		// Prev/Next - ImageViews
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle/Repeat (indicators) - ImageViews
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		// Both indicators get the inactive color here whatever their mode; the next
		// updateShuffleIndicator or updateRepeatIndicator call recolors them by mode.
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Total Time label (text)
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Each context entry is added with the track position as its item id and the action as its
	 * group id, so the id gives the row and the group gives the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// The ringtone, notification and alarm entries share one chain: the system
			// write-settings permission comes first (from Android 6.0), then the storage
			// permission, then setAsSound.
			case 1:
				// Ringtone
				{
					if (canSetRingtone) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, position);
						}
						else {
							requestSettingsPermission(1, position);
						}
					}
				}
				return true;

			case 2:
				// Notification
				{
					if (canSetNotificationSound) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, position);
						}
						else {
							requestSettingsPermission(2, position);
						}
					}
				}
				return true;

			case 3:
				// Alarm
				{
					if (canSetAlarmSound) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, position);
						}
						else {
							requestSettingsPermission(3, position);
						}
					}
				}
				return true;

			case 4:
				// Share
				{
					if (canShare) {
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);

							if (audioItem != null) {
								String shareText = describeItem(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppNameResolver.getAppName(Audio380098.this, appLabelRes));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(Audio380098.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
							return true;
						}
					}
				}
				// The share case returns true whether or not an intent was started, so super never
				// sees it.
				return true;

			case 6:
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							boolean isStream = audioItem.type.isLiveStream();
							pendingTrackInfoItem = audioItem;
							// showDialog leads to onPrepareDialog, which starts the metadata
							// lookup for pendingTrackInfoItem.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
				return true;

			// Starts a download whose completion fires a pending play intent; live streams and
			// uncacheable items are skipped and fall through to return true.
			case 11:
				// Stream & Cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator, because
						// PendingIntents that differ only in extras would otherwise be treated as
						// the same one.
						int requestCode = IdGenerator.next();

						Playlist playlistToPlay = playlist;
						String trackTitle = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev759478.app844942.audio.action.PLAY", null, Audio380098.this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev759478.app844942.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);

						if (playlistToPlay != null) {
							// Send Playlist ID so we don't have to send the entire playlist around
							playIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYLIST_ID", playlistToPlay.id);
						}

						playIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYLIST_MANAGER_PREFIX", Audio380098_PlaylistManager.getActionPrefix());

						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev759478.app844942.extra.TITLE", trackTitle);
						}

						Intent loadIntent = Audio380098_PlaylistManager.createLoadIntent(Audio380098.this, "Audio380098_playlist.json");
						// A pending LOAD intent goes along too, so the player side can reload this
						// playlist from its JSON file when only the id is known.
						playIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio380098.this, IdGenerator.next(), loadIntent, 0));

						PendingIntent autoPlayIntent = PendingIntent.getService(Audio380098.this, requestCode, playIntent, 0);
						if (autoPlayIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent, which starts the service.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev759478.app844942.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(Audio380098.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;

			case 12:
				// Cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev759478.app844942.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY", false);
							startService(intent);
						}

						return true;
					}
				}
				break;

			case 13:
				// Cancel Download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);

						return true;
					}
				}
				break;

			// Play Now and Cached Play both start the track through playTrackAt.
			case 14:
				// Play Now
			case 15:
				// Cached Play
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause Playback
				{
					if (audioService != null && playlist != null) {
						// Pause, stop and reset act on the service only when it plays this list
						// and the chosen row is its current track.
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

						if (isCurrent) {
							audioService.playerType = 0;
							audioService.setAutoPlay(false);

							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);

							return true;
						}
					}
				}
				break;

			case 17:
				// Stop Playback
				{
					if (audioService != null && playlist != null) {
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

						if (isCurrent) {
							audioService.playerType = 0;
							audioService.setAutoPlay(false);

							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);

							return true;
						}
					}
				}
				break;

			// For the current track this seeks to the start and zeroes the stored progress; for
			// any other track only the stored progress is zeroed, and only when the cache service
			// is bound.
			case 18:
				// Stop Playback and Erase
				{
					if (audioService != null && playlist != null) {
						boolean needUpdate = false;

						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

						if (isCurrent) {
							audioService.playerType = 0;
							audioService.setAutoPlay(false);

							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(position), 0);
							}

							needUpdate = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
							needUpdate = true;
						}

						if (needUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
				}
				break;

			// Deletes the cached copy through the bound service when present, otherwise through a
			// DELETE intent that starts it.
			case 19:
				// Expire cached copy
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);

							return true;
						}
						else {
							Intent intent = new Intent("com.mivorio.dev759478.app844942.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", audioItem.uri);
							startService(intent);

							return true;
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Cases that break out of the switch also count as handled.
		return true;
	}

	boolean showingTrackInfo;
	/**
	 * Called by the lookup tasks and listeners when metadata is ready; the dialog work is posted
	 * to uiHandler, which was created with the activity on the main thread.
	 */
	void showTrackInfo(final AudioItem forItem, final TrackMetadata metadata) {
		// The lookup is over, so the pending item is cleared and neither onSaveInstanceState nor a
		// restored dialog starts it again.
		metadataTask = null;
		pendingTrackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String title;
					String shoutcast;
					String line = System.getProperty("line.separator");
					// The check against TrackMetadata.empty() is an identity comparison, so only
					// that exact object counts as having no metadata.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						if (metadata.getSongTitle().length() > 0) {
							// When the stream reports a song title, it is shown after the track
							// title with a blank line between them.
							title = forItem.title + line + line + metadata.getSongTitle();
						} else {
							title = forItem.title;
						}

						// A non-zero streamStatus selects the online text; listener counts and
						// bitrate follow, one per line.
						shoutcast = getString((metadata.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + line +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + line +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						title = forItem.title;
						shoutcast = "";
					}

					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;

					// These sources supply no artist, album or year, so those three sections are
					// hidden by onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = forItem.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewSource(forItem.uri);
				}
			});
		}
	}

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// The lookup behind the progress dialog has ended, as at the start of showTrackInfo, so no
	// pending item is saved or looked up again.
	void clearTrackInfoLookup() {
		metadataTask = null;
		pendingTrackInfoItem = null;
	}

	// A new track info opens at the top, as in showTrackInfo.
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Managed dialogs: the track-info view is kept in trackInfoView so onPrepareDialog can fill it
	 * each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		android.support.v7.app.AlertDialog.Builder builder;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear showingTrackInfo, so
								// onSaveInstanceState no longer asks for the dialog to be
								// restored.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				dialog = builder.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				dialog = new ProgressDialog(this);

				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running lookup, so its callback
						// does not open the info dialog afterwards.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown, including after recreation, so the lookup for a
	 * restored pendingTrackInfoItem starts again here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				if (pendingTrackInfoItem != null) {
					final AudioItem item = pendingTrackInfoItem;
					boolean isStream = item.type.isLiveStream();

					// For a live stream, the fetch runs only when the URI differs from
					// lastBadUri; otherwise the dialog gets empty metadata at once.
					if (isStream) {
						if (isNewSource(item.uri)) {
							pendingTrackInfoItem = item;
							Audio380098ResultListener callback = new Audio380098ResultListener(Audio380098.this, item);
							MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
							metadataTask = fetchTask;
							fetchTask.execute(new String[] {item.uri});
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else {
						pendingTrackInfoItem = item;

						Audio380098TrackInfoListener callback = new Audio380098TrackInfoListener(Audio380098.this, item);

						// Assets are read through an AssetFileDescriptor opened on the main thread
						// and passed to the task; other sources are fetched by URI in
						// RemoteTrackInfoTask.
						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(callback);
							metadataTask = assetTask;
							try {
								String assetName = item.uri;
								// A playlist still loading gives no folder, and a missing asset falls back below.
								String directory = playlist != null ? playlist.assetFolder : null;
								if (directory != null && !"".equals(directory)) {
									// For example, a folder of sounds and an item named a.mp3 give
									// the asset name sounds/a.mp3.
									assetName = directory + "/" + assetName;
								}

								assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
							}
							catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingTrackInfoItem = null;

								if (uiHandler != null) {
									uiHandler.post(new Audio380098ShowTrackInfoRunnable(Audio380098.this, item));
								}
							}
						}
						else {
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
							metadataTask = remoteTask;
							remoteTask.execute(new String[] {item.uri});
						}
					}
				}
				else {
					// The progress dialog was shown with no item to look up, so
					// Audio380098ErrorRunnable is posted instead.
					if (uiHandler != null) {
						uiHandler.post(new Audio380098ErrorRunnable(Audio380098.this));
					}
				}
				break;

			case DIALOG_TRACK_INFO:
				// Each section's heading, divider and text are shown only when its value is
				// non-empty and hidden with GONE otherwise, so empty sections leave no gap.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (titleText != null) {
						String newTitle;

						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							newTitle = trackInfoTitle;
						}
						else {
							newTitle = getString(R.string.track_has_no_title);
						}

						titleText.setText(newTitle);
					}

					View heading;
					View line;
					TextView text;

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null) {
								// The scroll is posted so it runs after layout has measured the
								// description; an earlier scrollTo would be limited by the old
								// height.
								scrollview.post(new Runnable() {
									@Override
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
		}
	}

	/**
	 * The group ids used here are the ones onContextItemSelected switches on, and the position
	 * becomes each entry's item id.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}

		if (playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices with a phone radio, as checked by
			// isPhoneCapable.
			if (canSetRingtone && isPhoneCapable()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (canSetNotificationSound) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarmSound) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (canShare) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}

			// The playback and cache entries; their handlers in onContextItemSelected check the
			// track and the services themselves.
			menu.add(14, position, Menu.NONE, R.string.play);
			menu.add(16, position, Menu.NONE, R.string.pause);
			menu.add(17, position, Menu.NONE, R.string.stop);
			menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
			menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
			menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
			menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_cached_file);
			menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset_position);
		}
	}

	/**
	 * A null URI counts as not new; lastBadUri is restored in onCreate, so the check holds across
	 * recreation.
	 */
	private boolean isNewSource(String uri) {
		return (uri != null && !uri.equals(lastBadUri));
	}

	/**
	 * The item whose metadata is being looked up; it is saved as a parcelable so the lookup
	 * restarts after recreation.
	 */
	AudioItem pendingTrackInfoItem;

	CancelableMetadataTask metadataTask;
	private final Handler uiHandler = new Handler();

	private boolean serviceBound = false;
	/**
	 * Set when bindService is issued and cleared in onStop, so onStart does not bind a second time
	 * while a connection is pending.
	 */
	private boolean serviceBinding = false;

	private int toolbarSwatchColor;

	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
	 * current index in the activity's own preferences; refreshAdapter reads listIndex back.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleIndex == RecyclerView.NO_POSITION) {
				visibleIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", visibleIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The info dialog's scroll offset is read from the live view only while the dialog is shown;
	 * otherwise the last stored value is kept and not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadUri);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Expandable playlists refresh their ads each time the activity comes back from being stopped.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * True only when the service is bound and holds the same playlist as this activity, as judged
	 * by isSamePlaylist.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Keeps the service and the newly loaded playlist in step with each other
	private void mergeServicePlaylist() {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.logState();

				// When the two are the same, no index work is needed; when they are different
				// playlists, the method returns without giving the service the new list.
				if (!servicePlaylist.isSame(playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service's stored index is kept only if the item at that index is the
					// item it is playing; otherwise the playing item is found in the new list,
					// first by object and then by URI.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// For example, if the service plays a track that sat at index 2 and
							// the reloaded list has it at index 3, the new list's current index
							// becomes 3.
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}

				// The service's player state is copied so the rows show it, and the new playlist
				// then replaces the one in the service.
				playlist.playerState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls back to the
	 * saved row and runs any pending auto-play.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio380098));
		} else {
			PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (recyclerAdapter != null) {
				recyclerAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int visibleIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(visibleIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play runs only when the service is stopped, or paused on another list, so a
				// track already playing or paused here is not restarted.
				boolean needPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
				if (needPlay) {
					playTrackAt(autoPlayTrack);
				}
				// The requested track is cleared whether or not it was played, so it is used at
				// most once.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean needPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
				if (needPlay) {
					playTrackAt(0);
				}
			} else {
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Before Android 6.0 there is no separate write-settings permission, so the check passes.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * The storage permission is asked with the same code 1, 2 or 3, so onRequestPermissionsResult
	 * knows which sound type to set; when already granted, the sound is set at once.
	 */
	private void requestRingtonePermission(final int requestCode, final int track) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = track;

		if (ContextCompat.checkSelfPermission(Audio380098.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says an explanation is due, the app's own dialog comes first, and
			// only OK goes on to the system request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio380098.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio380098.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEUTRAL:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(Audio380098.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			switch (requestCode) {
				case 1:
					setAsSound(track, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(track, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Opens the system write-settings screen for this app with request code 50; onActivityResult
	 * checks the answer and resumes the chain.
	 */
	private void requestSettingsPermission(final int requestCode, final int track) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = track;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev759478.app844942"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEUTRAL:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				// With permission now granted and a request still pending, the chain moves on to
				// the storage step; otherwise the pending request is dropped.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is checked, because each request asks for one permission; the
		// pending request is cleared afterwards in every case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Binds the audio and cache services, registers the four receivers and refreshes the controls;
	 * each step is guarded so a repeated onStart does not bind or register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getAudioType(this);

		Intent intent;

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			intent = new Intent("com.mivorio.dev759478.app844942.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// cacheBound is set from bindService's return value, so it is true from the moment the
			// bind is accepted, before onServiceConnected runs.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev759478.app844942.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev759478.app844942.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev759478.app844942.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev759478.app844942.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev759478.app844942.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev759478.app844942.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev759478.app844942.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev759478.app844942.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.DELETED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev759478.app844942.Audio380098.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev759478.app844942.Audio380098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev759478.app844942.Audio380098.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev759478.app844942.Audio380098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev759478.app844942.Audio380098.PlaylistManager.broadcast.ERROR");

			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		updateControls();
	}

	/**
	 * Does nothing until currentTimeView is known, which setCurrentTimeText sets up.
	 */
	void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Blinks the current time while playback is paused
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while there is playback and the service
	 * plays this list.
	 */
	private void updatePlayPauseButtons(boolean isMediaPlayback) {
		boolean playing = isMediaPlayback && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Moves the seek bar once a second; it posts itself again only while the service reports
	 * playing, so it ends on its own after a pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int curPos = audioService.getCurrentPosition();
				if (curPos != -1) {
					seekBar.setProgress(curPos);
					setCurrentTimeText(TimeFormat.format(curPos));
				}
				else {
					seekBar.setProgress(curPos);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {  // Check that service is still playing music
					int delay = 1000;

					seekBar.postDelayed(progressRunnable, delay);
				}
			}
		}
	};

	/**
	 * Looks the seek bar up again on each call; when the service plays this list it sets range,
	 * position, times and the drag listener, and otherwise it resets everything to the no_track
	 * state.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when there is no label yet, no title yet or the
					// no_track text, so an error message or a blanked title is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPos = audioService.getCurrentPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormat.format(seekPos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}

					// The first progress update is scheduled one second ahead; progressRunnable
					// then keeps itself going.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
						// fromUser tells a drag apart from the setProgress calls made by the
						// receiver and the runnable, so only drags seek the service.
						if (fromUser && audioService != null) {
							boolean canControlService = isPlayingPlaylist();
							if (canControlService) {
								audioService.seekTo(pos);
							}

							setCurrentTimeText(TimeFormat.format(pos));
						}
					}
				};
				seekBar.setOnSeekBarChangeListener(listener);

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The text is kept in statusText even when the label cannot be found, so it can still be saved
	 * and shown later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The playlist goes through the manager's static slot first, then the SAVE intent makes the
	 * manager write it to the JSON file.
	 */
	private void savePlaylist() {
		Intent pmIntent = new Intent("com.mivorio.dev759478.app844942.Audio380098.PlaylistManager.action.SAVE", null, this, Audio380098_PlaylistManager.class);
		pmIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME", "Audio380098_playlist.json");
		Audio380098_PlaylistManager.setCurrentPlaylist(playlist);
		startService(pmIntent);
	}

	// Analytics event name for this activity type
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * For example, title Intro with artist Band and album Live gives Intro (Band, Live), and album
	 * Live alone gives Intro (Live); a web URI follows after a space.
	 */
	private String describeItem(AudioItem item) {
		String description = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				description = item.title;
				String author = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasAuthor = (author != null && author.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAuthor || hasAlbum || hasYear) {
					description += " (";
					if (hasAuthor) {
						description += author;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasAlbum) {
						description += album;
						if (hasYear) {
							description += ", " + year;
						}
					} else {
						description += year;
					}

					description += ")";
				}

				if (item.hasWebUri()) {
					description = (description.length() > 0 ? description + " " : description) + item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				description = item.uri;
			}
		}

		// A non-empty description is wrapped in the listening_to string.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * A missing telephony manager counts as phone-capable; otherwise a phone type other than NONE
	 * is needed.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (telMgr == null) {
			return true;
		}

		return (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index; live streams are refused, and
	 * the ringtone type also needs a phone radio.
	 */
	private void setAsSound(int trackNum, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(trackNum)) {
					item = playlist.getItem(trackNum);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else {
						boolean setRingtone = isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE;
						if (setRingtone) {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							// The item and the asset folder go to SetRingtoneService, which does
							// the work; its results arrive as broadcasts handled by
							// SetRingtoneReceiver.
							ringtoneIntent.putExtra("com.mivorio.dev759478.app844942.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.mivorio.dev759478.app844942.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							ringtoneIntent.putExtra("com.mivorio.dev759478.app844942.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int ringtoneType) {
		int soundTypeStringRes = R.string.ringtone;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeStringRes = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				soundTypeStringRes = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				soundTypeStringRes = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(soundTypeStringRes);
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the current index, gives the playlist to the service and sends a play intent; with no
	 * adapter item or no service, only the index changes.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem theItem = recyclerAdapter != null ? recyclerAdapter.getItem(position) : null;

		if (theItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev759478.app844942.extra.TRACK_INDEX", position);

			startService(i);

			// Dropping the cached label makes setTrackTitle look it up again on its next call.
			trackTitleView = null;

			// When the service is not bound yet, it is bound with the same intent and the controls
			// are updated later in onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}

			updateControls();
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is still busy, cancels the cache sync,
	 * releases both bindings and all receivers, and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio380098_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A binding still pending, or left after a disconnect, is released too.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	private CacheSyncTask cacheTask;

	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the cache
	 * service's path exists.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Runs on a background thread and reads the activity's fields directly; it returns Boolean
		 * true when any cache state changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (playlist != null && audioCacheService != null) {
				boolean cacheEnabled = CachePolicy.isCacheEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// For a list the service is not playing, AudioItem.empty() stands in for the
					// current item, so isSameAs compares against it and not against null.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentItem);

							if (audioCacheService.isAvailable(uri)) {
								CacheItem cached = audioCacheService.getItem(uri);
								// A pinned entry stays pinned only while caching is on and its
								// file exists; a DOWNLOADED entry becomes pinned when its file is
								// present and goes back to NONE otherwise.
								if (cached.pinned) {
									if (!(cacheEnabled && isCachedFileAvailable(cached.fileName))) {
										audioCacheService.setPinned(uri, false);
										changed = true;
									}
								}
								else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && isCachedFileAvailable(cached.fileName)) {
										audioCacheService.setPinned(uri, true);
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cached.state;
								// Queued items start downloading when auto-download is on; a
								// PLAYING or STREAMING state left on a track that is not current
								// becomes STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && !track.type.isLiveStream()) {
										audioCacheService.download(track.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (isCurrentPlaylist && isCurrentTrack) {
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									newState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else if (audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								}
								else {
									continue;
								}

								audioCacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service, only the pinned and downloaded states are checked
					// against the files and the cache setting.
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (audioCacheService.isAvailable(uri)) {
								CacheItem cached = audioCacheService.getItem(uri);
								if (cached.pinned) {
									if (cacheEnabled && isCachedFileAvailable(cached.fileName)) {
										continue;
									}
									audioCacheService.setPinned(uri, false);
								}
								else {
									if (cached.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && isCachedFileAvailable(cached.fileName)) {
										audioCacheService.setPinned(uri, true);
									}
									else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Rows are redrawn only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Cancels any running metadata lookup and drops the service reference before the activity goes
	 * away.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Prev and next go to the service only while it plays this list; otherwise they move the local
	 * current index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The play intent carries the playlist's current index, or 0 when there is no
					// playlist.
					playIntent.putExtra("com.mivorio.dev759478.app844942.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.prev:
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio380098.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio380098.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				Playlist.RepeatMode repeat = getRepeatMode();

				// Each tap moves the mode one step: OFF to ONE_TRACK to ALL_TRACKS and back to
				// OFF.
				switch (repeat) {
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
				break;

			default:
				break;
		}
	}

	/**
	 * A single Toast is reused, so quick repeated taps replace its text instead of queueing
	 * several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets up controls and the list, restores saved state, reads the auto-play extra, then picks
	 * the playlist source: wait for a busy manager, send LOAD for expandable lists, or build from
	 * the resource arrays at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// This local value also becomes true when a lookup was pending, and it decides the max age
		// below.
		boolean showingTrackInfo = false;

		setToolbarTitle(R.string.Audio380098_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated controls keep the id from their own layout instead of
			// taking the stub's.
			stub.setInflatedId(View.NO_ID);
			View inflatedStub = stub.inflate();

			if (inflatedStub == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The RecyclerView is expected in the layout; it is used here without a null check.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelRes == -1) {
			appLabelRes = AppNameResolver.resolve(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			lastBadUri = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				showingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (Audio380098_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// Only a fresh start works out expandability here; a recreated activity keeps the
				// values restored from the bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio380098_track_types, R.array.Audio380098_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio380098_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio380098_track_types, R.array.Audio380098_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAgeMillis;
				// A restore with the info dialog open or a lookup pending uses a max age of 0;
				// otherwise it is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				if (showingTrackInfo) {
					maxAgeMillis = 0;
				}
				else {
					// Set the playlist to expire every 24 hours
					maxAgeMillis = 24 * 60 * 60 * 1000;
				}

				Intent pmIntent = new Intent("com.mivorio.dev759478.app844942.Audio380098.PlaylistManager.action.LOAD", null, this, Audio380098_PlaylistManager.class);
				pmIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME", "Audio380098_playlist.json");
				pmIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

				startService(pmIntent);
			}
			else {
				// A list that is not expandable is built straight from the four resource arrays
				// and shown at once, with no manager round trip.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio380098/playlist_844942_759478_380098";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio380098_track_files, R.array.Audio380098_track_titles, R.array.Audio380098_track_descriptions, R.array.Audio380098_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();

				playlist = trackBuilder.build();
				refreshAdapter();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adContainer);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColor to take its colors from the toolbar theme; onToolbarSwatchReady
		// may override them later.
		applyThemeColor(-1);
	}

	/**
	 * Reloads the content ad into the same container when the base class signals a delayed ad
	 * load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adContainer);
	}
}
