/*
 * Shows one playlist of audio tracks in a list, with play, pause, previous, next, shuffle and
 * repeat controls and a seek bar, and mirrors the state of a bound AudioService into those views.
 * The activity also binds AudioCacheService for download and pin state, and listens to local
 * broadcasts from both services and from Audio380095_PlaylistManager. The playlist is either built
 * from resource arrays in onCreate or loaded and expanded by the playlist manager service, which
 * hands it over through its static setLoadedPlaylist/getLoadedPlaylist pair and then a broadcast.
 * Row context menus can set a track as a ringtone, alarm or notification sound through a two-step
 * permission chain, share it, open a track info dialog filled by background tasks, or drive cache
 * operations. Shuffle and repeat modes live in a named preferences file and are read back before
 * each use. onStart binds and registers everything, and onStop saves the playlist, unbinds and
 * unregisters in the reverse role.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the transport buttons, and it is also the item click
 * and context-menu listener passed to the PlaylistAdapter that refreshPlaylistAdapter creates.
 */
public class Audio380095 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one helper; it is only consulted by
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper appHelper = new MivorioActivity.ActivityHelper();
	/**
	 * Minus one means not resolved yet; onCreate fills it once through AppNameResolver.resolve,
	 * and the share paths pass it to getAppName for their fallback text.
	 */
	int appLabelRes = -1;
	/**
	 * Together with pendingPosition, this carries a set-as-sound request across the write-settings
	 * screen and the storage permission prompt; minus one in both means nothing is pending, and
	 * every finish or cancel path puts both back to minus one.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	/**
	 * Set only when playbackConnection connects and cleared in onDestroy, so nearly every use
	 * checks for null because the binding may still be pending.
	 */
	private AudioService audioService;
	/**
	 * Non-null only after cacheConnection connects; the download and delete menu actions fall back
	 * to sending intents to AudioCacheService when it is null.
	 */
	private AudioCacheService cacheService;
	private AudioType playerType = AudioType.STREAM;
	/**
	 * Obtained in onCreate, which runs before onStart registers the receivers with it and before
	 * onStop unregisters them.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new sync task starts on every cache service connection, and onStop cancels it so it stops
	 * reading this activity's fields.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing another toast behind it.
	 */
	private Toast toast = null;
	/**
	 * Starting colours only; applyThemeColors replaces both from the toolbar theme or from a
	 * swatch colour before the icons are tinted.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int toolbarColor;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * The activity's playlist; it is replaced by the service's own instance when
	 * onServiceConnected finds they match, and by the manager's loaded instance when a load or
	 * expand broadcast arrives.
	 */
	private Playlist playlist;
	/**
	 * serviceBinding is set before bindService returns a connection, so onStart does not bind a
	 * second time while the first bind is still pending; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Holds the boolean returned by bindService in onStart and is set again when the connection
	 * arrives; onStop unbinds only when it is true.
	 */
	private boolean cacheBound;
	private CacheEventListener pendingLoader;
	private AudioServiceReceiver audioServiceReceiver;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The text last passed to setTrackTitle, kept even when the view is missing; several paths
	 * compare it with the no_track string before deciding whether to overwrite the title.
	 */
	private String statusText;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Feature switches for the context menu and share option; each is read before adding or
	 * handling its menu entry.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * True when the playlist comes from the manager service rather than fixed resources; it
	 * decides whether onStop saves the playlist and whether onRestart refreshes ads.
	 */
	private boolean playlistExpandable;
	private boolean retainingConfig;
	/**
	 * True while the track info dialog is on screen; it is saved across recreation so
	 * onPrepareDialog can refill the dialog, and it makes onCreate request a playlist load with a
	 * max age of zero.
	 */
	boolean showingTrackInfo;
	/**
	 * Null when the options menu has not been created yet or the refresh entry was removed;
	 * startRefreshSpinner then records the request in progressSpinning instead.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressSpinning;
	/**
	 * Whether the refresh entry stays in the options menu; onCreate sets it only for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	private boolean blinkVisible = false;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the current-time label between visible and invisible, so the elapsed time
	 * blinks while playback is paused; stopBlinking stops the timer and leaves the label visible.
	 */
	private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() { @Override public void run() {
		if (currentTimeView != null) {
			int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
			currentTimeView.setVisibility(visibility);
			blinkVisible = ! blinkVisible;
		}
	} });
	/**
	 * Polls the service for its position once a second while it plays, reposting itself on the
	 * seek bar, and shows 0:00 when the service reports minus one.
	 */
	private Runnable progressUpdater = new Runnable() { @Override public void run() {
		if (audioService != null) {
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				// Reposting only while the service plays ends the loop by itself once playback
				// pauses or stops; refreshPlaybackUi posts it again when playback resumes.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	} };
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra; minus one means none, and
	 * it is set back to minus one once played so a later refresh does not play it again.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;
	/**
	 * The track whose details are being fetched for the info dialog; it is saved in the instance
	 * state so the fetch can be started again after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * Builds the share text as title followed by a bracketed artist, album and year list of the
	 * non-empty parts, adds the uri for web tracks, and uses the uri alone when the title is
	 * empty. For example title Song, empty artist, album A and year 1999 gives Song (A, 1999),
	 * which is then placed inside the listening_to string.
	 */
	private String formatTrackLabel(AudioItem item) {
		String trackLabel = "";
		if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
			String label = item.title;
			boolean hasArtist = (item.artist != null) ? (item.artist.length() > 0) ? true : false : false;
			boolean hasAlbum = (item.album != null) ? (item.album.length() > 0) ? true : false : false;
			boolean hasYear = (item.year != null) ? (item.year.length() > 0) ? true : false : false;
			// The bracketed group is added only when at least one of the three parts is non-empty,
			// always in artist, album, year order and separated by a comma and a space.
			if (hasArtist || hasAlbum || hasYear) {
				label += " (";
				if (hasArtist) {
					label += item.artist;
					if (hasAlbum) {
						label += ", " + item.album;
					}
					if (hasYear) {
						label += ", " + item.year;
					}
				} else if (hasAlbum) {
					label += item.album;
					if (hasYear) {
						label += ", " + item.year;
					}
				} else if (hasYear) {
					label += item.year;
				}
				label += ")";
			}
			// For a track with a web uri the uri follows a space, so the shared text carries a
			// link the receiver can open.
			if (item.hasWebUri()) {
				if (label.length() > 0) {
					label += " ";
				}
				label += item.uri;
			}
			trackLabel = label;
		} else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
			trackLabel = item.uri;
		}
		// An empty label yields an empty string rather than a listening_to text around nothing, so
		// callers can test for length zero and supply their own fallback such as the app name.
		return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
	}
	
	/**
	 * Makes sure external storage writing is allowed before setTrackAsSound runs. If it is already
	 * granted, the request code picks the sound type at once; otherwise a rationale dialog or the
	 * system prompt follows, and onRequestPermissionsResult finishes the job with pendingPosition.
	 */
	private void requestSetSoundPermission(int requestCode, int position) {
		// Stored first so the dialog callbacks and onRequestPermissionsResult can finish the
		// request.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			// Android reports true here after the user has refused once without choosing never ask
			// again, so the confirm dialog explains the need before the system prompt appears.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The stored code is reused so the result arrives in
							// onRequestPermissionsResult under the same request code as the menu
							// action.
							ActivityCompat.requestPermissions(Audio380095.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// The Cancel button, or any other button value, abandons the request
							// and clears both pending values.
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;
					}
				}}, new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingPosition = -1;
				}});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Already granted, so the request code maps straight to a RingtoneManager type; an
			// unknown code does nothing but still clears the pending values below.
			switch (requestCode) {
				case REQUEST_RINGTONE:
					setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case REQUEST_ALARM:
					setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
					
				case REQUEST_NOTIFICATION:
					setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}
	
	/**
	 * Compared by isNewUri, so a live stream whose uri equals it opens the info dialog without a
	 * fetch; it is kept across recreation. volatile makes a write from another thread visible to
	 * the main thread.
	 */
	volatile String lastBadUri;
	/**
	 * The running fetch for the info dialog; cancelling the progress dialog and onDestroy both
	 * cancel it through this reference.
	 */
	CancelableMetadataTask trackInfoTask;
	/**
	 * The texts shown in the track info dialog; showTrackInfo fills them, onPrepareDialog reads
	 * them, and they are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Inflated once in onCreateDialog and refilled by onPrepareDialog each time the dialog is
	 * shown.
	 */
	View trackInfoView;
	/**
	 * Scroll offset of the dialog's scroll view; onSaveInstanceState reads it from the view and
	 * onPrepareDialog applies it again after the description text is set.
	 */
	int trackInfoScrollY;

	/**
	 * Receives fetched metadata, or an empty result, clears the task and item at once, then on the
	 * handler builds the title and server statistics text and opens DIALOG_TRACK_INFO, whose
	 * onPrepareDialog copies these fields into the views.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// Posted to the handler, which was created on the activity's main thread, so removing
			// and showing dialogs happens there even when the caller runs elsewhere.
			handler.post(new Runnable() { @Override public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				// An empty result is recognised by identity with TrackMetadata.empty(); the dialog
				// then shows only the item's title, and the empty statistics text hides that
				// section.
				if ((metadata == null) || (metadata == TrackMetadata.empty())) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				} else {
					String lineSeparator = System.getProperty("line.separator");
					String title = metadata.getSongTitle();
					// The stream's current song title follows a blank line. For example item title
					// Radio X and song title Tune give Radio X, an empty line, then Tune; an empty
					// song title leaves just Radio X.
					trackInfoTitle = (title.length() > 0) ? item.title + lineSeparator + lineSeparator + title : item.title;

					// Status reads online when streamStatus is non-zero; the five statistic lines
					// are joined with the system line separator, the last one without a trailing
					// separator.
					String status = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
					String current = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
					String peak = getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator;
					String maximum = getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator;
					String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
					trackInfoShoutcast = status + current + peak + maximum + bitrate;
				}

				// Artist, album and year are always blank on this path, so their rows stay hidden;
				// only the item's description fills the last section.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;

				// The scroll offset is reset so a newly opened dialog starts at the top, unlike a
				// dialog restored after recreation.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewUri(item.uri);
			}});
		}
	}

	// The steps of showTrackInfo that Audio380095TrackInfoListener and
	// Audio380095ShowTrackInfoRunnable take one by one.
	void resetTrackInfoScroll() {
		// Used by the listener classes so a new dialog starts at the top, as showTrackInfo does
		// for itself.
		trackInfoScrollY = 0;
	}

	void clearTrackInfoTask() {
		// Drops the running task and item, as the first two steps of showTrackInfo do, so a cancel
		// or save does not restart the finished fetch.
		trackInfoTask = null;
		trackInfoItem = null;
	}
	
	/**
	 * SHUFFLE only tints the current drawable with the active colour; SEQUENTIAL and any other
	 * mode put back the shuffle drawable and tint it with the inactive colour.
	 */
	private void updateShuffleIcon(Playlist.PlaylistShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case SEQUENTIAL:
					Drawable shuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleView.setImageDrawable(shuffleIcon);
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					Drawable defaultShuffleIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleView.setImageDrawable(defaultShuffleIcon);
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to the local playlist and to the service's playlist, shuffling both when
	 * switching to SHUFFLE, then updates the icon, stores the mode and shows the message if any.
	 */
	private void setShuffleMode(Playlist.PlaylistShuffleMode shuffleMode, String message) {
		boolean sameAsActivePlaylist = false;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist activePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when hasSameOrder says its order differs
				// from the local list just shuffled; when onServiceConnected has made both
				// references the same object, this keeps it from being shuffled a second time.
				sameAsActivePlaylist = (playlist != null) ? activePlaylist.hasSameOrder(playlist) : false;
				if (!sameAsActivePlaylist) {
					activePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		// Stored as the enum name under PREF_PLAYLIST_MODE, which getShuffleMode turns back with
		// valueOf; commit writes the file before returning.
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		// The options menu passes null, so choosing a mode there changes it without a toast, while
		// the toolbar button passes a message.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	/**
	 * OFF uses the plain repeat drawable with the inactive colour, ONE_TRACK the repeat-one
	 * drawable with the active colour, and ALL_TRACKS the plain drawable with the active colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
				case OFF:
					Drawable repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatView.setImageDrawable(repeatIcon);
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ONE_TRACK:
					Drawable repeatOneIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatView.setImageDrawable(repeatOneIcon);
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ALL_TRACKS:
					Drawable repeatAllIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatView.setImageDrawable(repeatAllIcon);
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					Drawable allIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatView.setImageDrawable(allIcon);
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service receives the mode through its setter while the local playlist's field is set
	 * directly, and the mode is then stored under PREF_REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The same click listener serves OK and Cancel, so each caller switches on the button value;
	 * dismissing with back or a touch outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	/**
	 * Exactly one of the two buttons is visible: pause only while the service is playing this
	 * activity's playlist, play in every other case; both views are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPlayPause = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlayPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlayPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * False for a null url or one equal to lastBadUri; while lastBadUri is null any non-null url
	 * counts as new.
	 */
	private boolean isNewUri (String url) {
		return (url != null) && (! url.equals(lastBadUri));
	}
	
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * Asks the user to open the system screen that grants permission to change system settings for
	 * this package. On OK the screen is started for WRITE_SETTINGS_REQUEST, and onActivityResult
	 * continues with the stored request code and position.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev759478.app844942"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		});
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * A swatch of minus one means none is available, so the active colour comes from the toolbar
	 * theme's text colour; if that theme attribute does not resolve either, the previous active
	 * colour stays. The inactive colour is derived from the active one through the same theme.
	 */
	private void applyThemeColors(int swatchRgb) {
		if (swatchRgb == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = swatchRgb;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}
		// Transport buttons, the title and both time labels take the active colour, while the
		// shuffle and repeat icons take the inactive one until updateShuffleIcon and
		// updateRepeatIcon retint them for the current mode.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackView = (TextView)findViewById(R.id.track_title);
		if (trackView != null) {
			trackView.setTextColor(activeColor);
		}
		// These lookups use locals, so the cached view fields are left as they were.
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the track is not a live stream, and for a ringtone that the device has telephony; each
	 * failure shows a long toast and returns. On success the item, asset folder and type go to
	 * SetRingtoneService.
	 */
	private void setTrackAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
	    if (! Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	    	return;
	    }
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
	    serviceIntent.putExtra("com.mivorio.dev759478.app844942.SetRingtoneService.AUDIO_ITEM", item);
	    serviceIntent.putExtra("com.mivorio.dev759478.app844942.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
		serviceIntent.putExtra("com.mivorio.dev759478.app844942.SetRingtoneService.RINGTONE_TYPE", type);
		startService(serviceIntent);
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Makes the chosen row current, pushes the playlist to the service and sends the play intent
	 * with the track index through startService, so playback does not depend only on the binding.
	 * Nothing is sent when the adapter has no item at that position or the service is not bound
	 * yet.
	 */
	private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter, so the adapter must already be set, which
        // refreshPlaylistAdapter does; recyclerView itself is set in onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev759478.app844942.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Dropping the cached view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // When not bound yet, the bind's connection callback refreshes the views;
                // otherwise they are refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value; the callers here only pass the three handled types.
	 */
	private String getSoundTypeName(int type) {
		int typeName = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = R.string.ringtone;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_ALARM:
				typeName = R.string.alarm_sound;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeName);
	}

	/**
	 * statusText is updated even when the title view cannot be found, so saved state and later
	 * comparisons still see the newest text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds an empty playlist with this screen's path, modes and owner class, hands it to the
	 * manager through its static setter, and sends EXPAND with the ids of the four resource arrays
	 * and the playlist file name. The result comes back as PLAYLIST_EXPANDED or an ERROR
	 * broadcast, both of which stop the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev759478.app844942.Audio380095.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio380095_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = "Audio380095/playlist_844942_759478_380095";
		playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();
		Playlist loadedPlaylist = playlistBuilder.build();
		Audio380095_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
		intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILES_RES_ID", R.array.Audio380095_track_files);
		intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio380095_track_titles);
		intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio380095_track_descriptions);
		intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio380095_track_types);
		intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME", "Audio380095_playlist.json");
		intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}
	
	/**
	 * Creates the adapter on the first call and otherwise points the existing one at the current
	 * playlist, scrolls to the saved first row, and then handles any pending auto-play request.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio380095);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		// getPreferences is this activity's own file, separate from the named file used for the
		// modes; savePlaybackState writes PREF_LIST_INDEX into it.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			boolean audioServiceIsOurs;
			// An explicit track from the intent wins over autoPlayFirst and is consumed even when
			// the service is left alone.
			if (autoPlayTrack >= 0) {
				audioServiceIsOurs = playlist.isSamePlaylist(audioService.getPlaylist());
				// The service is taken over only when it is stopped, or paused on a different
				// playlist; for example a pause on another screen's list is replaced, while a
				// pause on this list is kept so the user can resume it.
				if (audioService.isStopped() || (audioService.isPaused() && (! audioServiceIsOurs))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				audioServiceIsOurs = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (! audioServiceIsOurs))) {
					playTrack(0);
				}
			} else {
				// Nothing is pending, so the early return skips clearing autoPlayFirst, which is
				// already false here.
				return;
			}
			autoPlayFirst = false;
		}
	}
	
	/**
	 * A preferences file named by string, unlike the activity-scoped getPreferences, so any code
	 * in the app opening the same name reads the same shuffle and repeat values.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev759478.app844942.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads the stored name with OFF as the default and converts it with valueOf, which throws
	 * IllegalArgumentException for a name that is not a RepeatMode. The playlist or service
	 * fallback is reached only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String repeatModeString = preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		if (repeatMode == null) {
			repeatMode = (playlist != null) ? playlist.repeatMode : ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
		}
		return repeatMode;
	}
	
	/**
	 * Same scheme as getRepeatMode with SEQUENTIAL as the default stored name, falling back to the
	 * playlist or the service only when preferences are unavailable.
	 */
	private Playlist.PlaylistShuffleMode getShuffleMode() {
		Playlist.PlaylistShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String shuffleModeString = preferences.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.PlaylistShuffleMode.valueOf(shuffleModeString);
		}
		if (shuffleMode == null) {
			shuffleMode = (playlist != null) ? playlist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : Playlist.PlaylistShuffleMode.SEQUENTIAL);
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or zero when none is fully visible, together with the
	 * playlist's player state and current index; nothing is written before the layout manager
	 * exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, firstVisibleItem);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist that isSamePlaylist matches to this one, in any
	 * playback state; callers pair it with isPlaying or getState when the state matters.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * On connection the service is taken from the binder, the views are refreshed, and the time
	 * label starts blinking if this playlist is paused. The playlists are then reconciled: an
	 * empty service playlist receives ours, a matching one replaces ours so both sides share one
	 * object, and a different one is left playing.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() { @Override public void onServiceConnected(ComponentName className, IBinder service) {
		ServiceBinder binder = (ServiceBinder)service;
		audioService = (AudioService)binder.serviceReference.get();
		serviceBound = true;
		refreshPlaybackUi();
		if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
			if (blinkTimer != null) {
				blinkTimer.start();
			}
		}
		if ((playlist != null) && (audioService != null)) {
			Playlist activePlaylist = audioService.getPlaylist();
			if ((activePlaylist == null) || (activePlaylist.size() == 0)) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoPlay(false);
			} else if (playlist.isSamePlaylist(activePlaylist)) {
				// Adopting the service's instance means index changes the service makes show in
				// this list, so the adapter is pointed at that same object.
				playlist = activePlaylist;
				audioService.playerType = 0;
				audioService.setAutoPlay(false);
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			// A pending auto-play request waits for the connection, because playTrack does nothing
			// without a service; both requests are cleared once played.
			if (autoPlayTrack >= 0) {
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
                autoPlayFirst = false;
			} else if (autoPlayFirst) {
                playTrack(0);
                autoPlayFirst = false;
            }
		}
		// Icons are set from the stored modes, not from the adopted playlist's fields.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override public void onServiceDisconnected(ComponentName arg0) {
		// Only the flag changes; audioService keeps its last reference until onDestroy clears it.
		serviceBound = false;
	} };

	/**
	 * On connection the cache service switches to its shared data file, preloads this screen's
	 * cache file, and starts a CacheSyncTask that compares every track's cache entry with the
	 * files on disk and with playback.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() { @Override public void onServiceConnected(ComponentName className, IBinder service) {
		ServiceBinder binder = (ServiceBinder)service;
		cacheService = (AudioCacheService)binder.serviceReference.get();
		cacheBound = true;
		cacheService.switchFile("audio_cache.dat");
		cacheService.preloadFile("Audio380095_cache.dat");
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = Audio380095.this;
		cacheSyncTask.execute();
	}

	@Override public void onServiceDisconnected(ComponentName arg0) {
		cacheBound = false;
		pendingLoader = null;
	} };

	/**
	 * Every broadcast is ignored while the service is not on this playlist, so playback started
	 * from another screen does not change these views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev759478.app844942.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.STATE");
				intent.getIntExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// Paused shows the play button and makes the elapsed time blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					// Playing runs the full refresh, which sets the seek bar's maximum and
					// restarts the once-a-second position updater.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Preparing takes the title from the service, shows the pause button and
					// resets the position display to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// onStop clears the cached seek bar, so it is looked up again here; the title
					// is blanked unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
	                    if (seekBar != null) {
	                        seekBar.setProgress(0);
	                    }
	                    setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					
					default:
						break;
				}
				// The list is redrawn after every state change so each row can reflect which track
				// is playing.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev759478.app844942.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as zero, which also resets the time label to
					// 0:00.
					int position = intent.getIntExtra("com.mivorio.dev759478.app844942.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev759478.app844942.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while the service is stopped, any other text is
				// blanked instead, unless the title already shows no_track.
				if ((title == null) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
					title = "";
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev759478.app844942.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do when the track changes
			} else if ("com.mivorio.dev759478.app844942.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a broadcast without a message leaves
				// the title as it was.
				String error = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! "com.mivorio.dev759478.app844942.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev759478.app844942.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * LOADED adopts the manager's playlist, applies the stored modes, reconciles it with the
	 * service, rebinds the list and saves it; NOT_LOADED falls back to expanding; EXPANDED does
	 * the same adoption without saving and stops the spinner; ERROR stops the spinner only for an
	 * expansion failure.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String statusName;
			String action = intent.getAction();
			if ("com.mivorio.dev759478.app844942.Audio380095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced, so it compares against the old list;
				// a service holding no playlist at all also counts as playing ours.
				boolean playlistIsPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio380095_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before the adapter is refreshed, so the new list
					// already has the service's current track selected when it is drawn.
					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The freshly loaded list is written back through the manager using the same
					// file name.
					savePlaylist();
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshPlaybackUi();
					if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev759478.app844942.Audio380095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev759478.app844942.Audio380095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio380095_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// The spinner stops even when the manager has no loaded playlist to hand over.
				stopRefreshSpinner();
			} else if ("com.mivorio.dev759478.app844942.Audio380095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do once the playlist is saved
			} else if ("com.mivorio.dev759478.app844942.Audio380095.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf turns the status name into a PlaylistStatus; only ERROR_EXPANDING
				// changes anything here.
				statusName = intent.getStringExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
							
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * With a menu item present, the refresh entry is swapped for a progress view; otherwise
	 * progressSpinning records the request so onCreateOptionsMenu can start it once the menu
	 * exists.
	 */
	private void startRefreshSpinner() {
		boolean needStart = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		} else {
			needStart = true;
		}
		progressSpinning = needStart;
	}
	
	/**
	 * Puts the plain refresh entry back and clears the deferred request.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressSpinning = false;
	}

	/**
	 * The seek bar is looked up again and enabled only when the service holds this playlist. With
	 * a track loaded it gets the duration as maximum, the current position and both time labels,
	 * and the updater restarts if playing; without one the bar is set to zero. A service on
	 * another playlist resets every view to the idle state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean enabled = (audioService != null) && isPlaylistPlaying();
			seekBar.setEnabled(enabled);
			if (enabled) {
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view is not cached, no text was set, or
					// it still shows no_track, so an error message or a newer text stays.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String currentTime;
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					int duration = audioService.getDuration();
					// The service reports minus one for an unknown duration, which is shown as
					// 0:00.
					String totalTime = (duration != -1) ? TimeFormat.format(duration) : "0:00";
					setTotalTime(totalTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on every refresh; only user drags seek, and only
				// while this playlist is in the service, but the time label follows the drag
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Idle state: the bar is disabled at zero, the play button shows, both times read
				// 0:00, the title reads no_track and blinking stops.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static String getAnalyticsEventName() {
		// Lowercasing the joined text Audio_event gives audio_event.
		return ("Audio" + "_event").toLowerCase();
	}

	/**
	 * Hands the current playlist to the manager through its static setter and asks it to save to
	 * the same file that LOAD reads; the reply arrives as PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev759478.app844942.Audio380095.PlaylistManager.action.SAVE", null, Audio380095.this, Audio380095_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME", "Audio380095_playlist.json");
		Audio380095_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	void stopBlinking() {
		// Needs the cached time view; forcing it visible keeps it from staying hidden if the timer
		// stopped halfway through a blink.
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play pushes this playlist to the service and starts at its current index, or zero without a
	 * playlist; pause and stop go to the service. Previous and next go to the service only when it
	 * plays this list, otherwise they just move the local index and redraw. Shuffle toggles, and
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		Intent serviceIntent;
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.mivorio.dev759478.app844942.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				Audio380095.this.getAnalyticsEventName();
				Audio380095.this.getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlaylistPlaying()) {
				serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The toggle reads the stored mode rather than the playlist field, so it matches what
			// the icon and the options menu show.
			Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
				String message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, message);
			} else {
				String message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, message);
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					String message = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					break;

				case ONE_TRACK:
					String message1 = getString(R.string.repeating_all_songs);
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message1);
					break;

				case ALL_TRACKS:
					String message2 = getString(R.string.repeat_is_off);
					setRepeatMode(Playlist.RepeatMode.OFF, message2);
					break;

				default:
					break;
			}
		}
	}

	@Override public void onItemClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry's item id carries the row position and its group id the action, and
	 * onContextItemSelected reads both back. The track info entry is added only when the row has
	 * an item, and the ringtone entry only on a device with telephony.
	 */
	@Override public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || (! playlist.isValidIndex(position))) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		boolean phone = hasTelephony();
		if (ringtoneEnabled && phone) {
			menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
		// Playback and cache entries; onContextItemSelected checks the track for each.
		menu.add(MENU_GROUP_CACHE_PLAY, position, 0, R.string.play);
		menu.add(MENU_GROUP_CACHE_PAUSE, position, 0, R.string.pause);
		menu.add(MENU_GROUP_CACHE_STOP, position, 0, R.string.stop);
		menu.add(MENU_GROUP_CACHE_RESET, position, 0, R.string.audio_context_menu_reset_position);
		menu.add(MENU_GROUP_CACHE_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
		menu.add(MENU_GROUP_CACHE_PIN, position, 0, R.string.audio_context_menu_download_and_play);
		menu.add(MENU_GROUP_CACHE_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
		menu.add(MENU_GROUP_CACHE_REMOVE, position, 0, R.string.audio_context_menu_delete_cached_file);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio380095_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the material key.
		return appHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Called on return from the write-settings screen; if writing is now allowed, the stored
	 * request continues to the storage permission step, otherwise it is dropped. Every result also
	 * goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matches the request code passed to startActivityForResult for the write-settings screen.
		if (requestCode == Audio380095.WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
					requestSetSoundPermission(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The item id is the row position, and minus one is passed to the superclass. Sound entries
	 * need the write-settings permission first and then storage access. Track info only stores the
	 * item and opens the progress dialog, and onPrepareDialog starts the fetch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case MENU_GROUP_TRACK_INFO:
				AudioItem track = null;
				if (playlist != null) {
					track = playlist.getItem(position);
					if (track != null) {
						track.type.isLiveStream();
						trackInfoItem = track;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
					
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSetSoundPermission(REQUEST_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE, position);
					}
				}
				break;
					
			case MENU_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSetSoundPermission(REQUEST_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION, position);
					}
				}
				break;
				
			case MENU_GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSetSoundPermission(REQUEST_ALARM, position);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM, position);
					}
				}
				break;
				
			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						track = playlist.getItem(position);
						if (track != null) {
							// The subject comes from formatTrackLabel, and when that is empty the
							// app name is placed inside the listening_to string instead.
							String subject = formatTrackLabel(track);
							if (subject.length() == 0) {
								String appName = AppNameResolver.getAppName(this, appLabelRes);
								subject = getString(R.string.listening_to, appName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
				
			case MENU_GROUP_CACHE_PLAY:
			// Both groups start normal playback of the chosen row.
			case MENU_GROUP_CACHE_STREAM:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
				
			// Download then play: the play intent carries the track index, playlist id, manager
			// action prefix, title and a PendingIntent that reloads the playlist file. It is
			// wrapped in a PendingIntent with a fresh request code from IdGenerator, so an earlier
			// one for another track is not matched and reused. The cache service gets it directly,
			// or through a DOWNLOAD intent with AUTOPLAY set.
			case MENU_GROUP_CACHE_PIN:
				if (playlist != null) {
					track = playlist.getItem(position);
					if ((track != null) && track.isCacheable() && (! track.type.isLiveStream())) {
						int cacheId = IdGenerator.next();
						Playlist trackPlaylist = playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.mivorio.dev759478.app844942.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev759478.app844942.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);
						if (trackPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYLIST_ID", trackPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYLIST_MANAGER_PREFIX", Audio380095_PlaylistManager.getActionPrefix());
						if ((title != null) && (! title.isEmpty())) {
							playIntent.putExtra("com.mivorio.dev759478.app844942.extra.TITLE", title);
						}
						Intent loadIntent = Audio380095_PlaylistManager.createLoadIntent(this, "Audio380095_playlist.json");
						playIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent cacheIntent = PendingIntent.getService(this, cacheId, playIntent, 0);
						// A null PendingIntent ends this action with a toast and breaks out of the
						// switch before any download starts.
						if (cacheIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							break;
						}
						if (cacheService != null) {
							cacheService.downloadFile(track.uri, false, true, cacheIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev759478.app844942.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY_INTENT", cacheIntent);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
				
			// Only cacheable tracks that are not live streams are downloaded, through the bound
			// service or a DOWNLOAD intent with AUTOPLAY false.
			case MENU_GROUP_CACHE_DOWNLOAD:
				if (playlist != null) {
					track = playlist.getItem(position);
					if ((track != null) && track.isCacheable() && (! track.type.isLiveStream())) {
						if (cacheService != null) {
							cacheService.download(track.uri);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev759478.app844942.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case MENU_GROUP_CACHE_CANCEL:
				// Cancelling needs the bound cache service; unlike download and delete, there is
				// no intent fallback.
				if ((playlist != null) && (cacheService != null)) {
					track = playlist.getItem(position);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
					}
				}
				break;
				
			case MENU_GROUP_CACHE_PAUSE:
				// Pause and stop act only when the chosen row is the current track of this
				// playlist inside the service, so a row menu cannot pause some other track.
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case MENU_GROUP_CACHE_STOP:
				if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// For the current track in the service, playback seeks to zero and the stored progress
			// is cleared as well; for any other track only the stored progress is cleared, which
			// needs the cache service. The list is redrawn only if something was reset.
			case MENU_GROUP_CACHE_RESET:
				if ((audioService != null) && (playlist != null)) {
					boolean reset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(position), 0);
						}
						reset = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(position), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			// Removing a cached file goes through the bound service, or through a DELETE intent
			// when it is not bound.
			case MENU_GROUP_CACHE_REMOVE:
				if (playlist != null) {
					track = playlist.getItem(position);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(track.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev759478.app844942.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports true, even when its checks meant nothing was done.
		return true;
	}

	/**
	 * Inflates the music controls, wires the buttons, sets up the list and restores saved state
	 * before reading the auto-play extra. It then obtains a playlist: if the manager is not
	 * already loading, an expandable playlist is requested with LOAD and a fixed one is built from
	 * resources right away; if a load is running, only the flags and the spinner are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean gettingTrackInfo = false;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio380095_activity_title);
		ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the ViewStub.
			musicStub.setInflatedId(View.NO_ID);
			View musicView = musicStub.inflate();
			if (musicView == null) {
				musicStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelRes == -1) {
			appLabelRes = AppNameResolver.resolve(this);
		}
		// Restores the dialog texts, the title and the refresh flags from a recreated activity;
		// gettingTrackInfo notes that a fetch was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadUri = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			gettingTrackInfo = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressSpinning = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_HAS_EXPANDABLE_PLAYLIST);
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Minus one, the default, means no track was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		if (! Audio380095_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio380095_track_types, R.array.Audio380095_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Zero when the info dialog was showing or being fetched, otherwise one day: 24
				// times 60 times 60 times 1000 gives 86,400,000 milliseconds, sent as
				// MAX_AGE_MILLISECS.
				long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : 24 * 60 * 60 * 1000L;
				Intent loadIntent = new Intent("com.mivorio.dev759478.app844942.Audio380095.PlaylistManager.action.LOAD", null, Audio380095.this, Audio380095_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME", "Audio380095_playlist.json");
				loadIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			} else {
				// A fixed playlist is built at once from the four resource arrays;
				// refreshPlaylistAdapter binds it, and any auto-play waits until the service
				// connects.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio380095/" + "playlist_844942_759478_380095";
				Playlist.PlaylistBuilder builder2 = builder.fromResources(this, R.array.Audio380095_track_files, R.array.Audio380095_track_titles, R.array.Audio380095_track_descriptions, R.array.Audio380095_track_types);
				builder2.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder2.shuffleMode = getShuffleMode();
				builder2.repeatMode = getRepeatMode();
				builder2.ownerClassName = getClass().getName();
				playlist = builder2.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Without saved state the expandable and refresh flags are recomputed; with it, the
			// restored values stand.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio380095_track_types, R.array.Audio380095_track_files);
			}
			if (Audio380095_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display currentDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (currentDisplay != null) {
			displayRotation = currentDisplay.getRotation();
		}
		// Minus one tells applyThemeColors that no swatch colour is known yet, so the toolbar
		// theme decides.
		applyThemeColors(-1);
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no write-settings permission to check, so writing counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only a reported phone type of NONE means
		// no telephony.
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE); 
	}
	
	/**
	 * The info dialog uses the view kept in trackInfoView, and OK or cancel clears
	 * showingTrackInfo. Cancelling the progress dialog cancels the fetch and removes the managed
	 * dialog, so the next showDialog builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
						} })
						.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
						} })
						.create();
						
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}});
				return dialog;

			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * The share entry is pinned to the action bar when enabled and removed otherwise; the refresh
	 * entry is kept only when needRefresh is set, and a deferred spinner request is started once
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Refresh saves the scroll position and expands the playlist again. Share builds its text from
	 * the service's now-playing text plus the uri for web tracks, otherwise from the playlist's
	 * current item, and finally from the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
				
			case R.id.share:
				String trackLabel = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String name = audioService.getNowPlayingText();
					if ((name != null) && (name.length() > 0) && (! name.equals(getString(R.string.no_track)))) {
						trackLabel = getString(R.string.listening_to, name);
					}
					AudioItem track = audioService.getCurrentItem();
					boolean isStream = (track != null) ? track.hasWebUri() : false;
					if (isStream && (track != null)) {
						String dataUri = track.uri;
						if (trackLabel.length() > 0) {
							trackLabel += " ";
						}
						trackLabel += dataUri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem track = playlist.getCurrentItem();
					trackLabel = formatTrackLabel(track);
				}
				// Last resort: the app's name inside the listening-to string.
				if (trackLabel.length() == 0) {
					String appName = AppNameResolver.getAppName(this, appLabelRes);
					trackLabel = getString(R.string.listening_to, appName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
				startActivity(shareIntent);
				handled = true;
				break;
				
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
				
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			case R.id.shuffle_mode_off:
				// The shuffle entries leave handled false, so after changing the mode the item
				// also goes to the superclass.
				setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
		}
		// Returns true when handled here, otherwise whatever the superclass returns.
		return handled ? true : super.onOptionsItemSelected(item) ? true : false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause so the list position and current track survive the activity being
		// stopped.
		savePlaybackState();
		retainingConfig = false;
	}

	// Keeps the service's playlist position in line with a freshly loaded playlist.
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// Only a service playlist that is a different object but matches by isSamePlaylist is
		// searched; a non-matching one returns early and is left untouched. The active index is
		// kept while its item still equals the service's current item; otherwise the current item
		// is looked up in the new list, first as an item and then by uri, and applied if valid.
		// For example a service index of minus one with its current item's uri at row 2 of the new
		// list makes row 2 current.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.logState();
				if (! activePlaylist.isSame(playlist)) {
					if (! activePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = activePlaylist.getCurrentIndex();
					if ((index == -1) || (! AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem()))) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = newPlaylist.indexOf(currentTrack);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before it replaces the service's
				// playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}
	
	/**
	 * For track info, the title falls back to track_has_no_title and each section's heading,
	 * divider and text are shown only when its text is non-empty. For the progress dialog, the
	 * fetch task is chosen by the kind of track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && (trackInfoView != null)) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleView.setText(title);
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the new description is laid
								// out; ScrollView clamps scrollTo to its content size, so
								// scrolling earlier could stop short.
								scrollView.post(new Runnable() {
									@Override public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				return;
				
			case DIALOG_GETTING_TRACK_INFO:
				// The item is read once into a final local so the tasks and runnables keep the
				// same track even if the field is cleared.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					// A live stream is fetched only when its uri is not the one stored as
					// lastBadUri. Otherwise the dialog opens with empty metadata and no fetch is
					// made.
					if (item.type.isLiveStream()) {
						if (isNewUri(item.uri)) {
							trackInfoItem = item;
							Audio380095ResultListener listener = new Audio380095ResultListener(this, item);
							MetadataFetchTask task = new MetadataFetchTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						// Stored tracks use a listener that fills artist, album and year, with an
						// asset task for packaged files and a remote task otherwise.
						trackInfoItem = item;
						Audio380095TrackInfoListener listener = new Audio380095TrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(listener);
							trackInfoTask = task;
							try {
								AssetFileDescriptor afd = null;
								String uri = item.uri;
								// A playlist still loading gives no folder, and a missing asset falls back below.
								String folder = playlist != null ? playlist.assetFolder : null;
								// For example folder music and uri a.mp3 give music/a.mp3; a null
								// or empty folder leaves the uri unchanged.
								String fileName = ((folder == null) || "".equals(folder)) ? uri : folder + "/" + uri;
								AssetManager assetManager = getAssets();
								afd = assetManager.openFd(fileName);
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									// The dialog then opens with just the item's own data, posted
									// so it runs after this preparation finishes.
									handler.post(new Audio380095ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else if (handler != null) {
					// With no item to fetch, for example after a restore that saved none, an error
					// runnable is posted instead.
					handler.post(new Audio380095ErrorRunnable(this));
				}
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes, since the checked states are not
	 * kept by the menu itself.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
				shuffleItem = shuffleSubMenu.findItem(shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Starts from OFF, so an unexpected mode still checks the off entry.
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
						
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
						
					default:
						break;
				}
				MenuItem subMenuItem = repeatSubMenu.findItem(itemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Uses the pendingPosition stored before the prompt; when the user cancels, the result array
	 * is empty and nothing is set. Unknown codes go to the superclass, and the pending values are
	 * cleared for every code.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case REQUEST_ALARM:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			case REQUEST_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are refreshed on restart only for a screen whose playlist is expandable.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause sets it
		// back to false.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The scroll offset is taken from the dialog view only while the dialog is showing; otherwise
	 * the key is not written and a restore reads zero.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstance) {
		super.onSaveInstanceState(savedInstance);
		if (trackInfoItem != null) {
			savedInstance.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		savedInstance.putString(STATE_LAST_BAD_HTML, lastBadUri);
		savedInstance.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstance.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstance.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstance.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstance.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstance.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstance.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstance.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstance.putBoolean(STATE_START_PROGRESS_WHEN_READY, progressSpinning);
		savedInstance.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
		savedInstance.putBoolean(STATE_HAS_EXPANDABLE_PLAYLIST, playlistExpandable);
		savedInstance.putString(STATE_STATUS_TEXT, statusText);
	}
	
	/**
	 * Binds the playback service with a START action unless a bind is already done or pending,
	 * binds the cache service, registers the four local receivers once each, and refreshes the
	 * views, which show the idle state until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getAudioType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev759478.app844942.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService returns false when the service cannot be bound, so the flag stays false
			// and the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev759478.app844942.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev759478.app844942.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev759478.app844942.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev759478.app844942.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev759478.app844942.broadcast.ERROR");
			// Local broadcasts only reach receivers registered through the same
			// LocalBroadcastManager, here the one made in onCreate.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev759478.app844942.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev759478.app844942.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev759478.app844942.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.DELETED");
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev759478.app844942.Audio380095.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev759478.app844942.Audio380095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev759478.app844942.Audio380095.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev759478.app844942.Audio380095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev759478.app844942.Audio380095.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		refreshPlaybackUi();
	}
	
	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving, cancels the cache
		// sync, unbinds both services, and unregisters all receivers so none outlives the visible
		// screen.
		super.onStop();
		if (playlistExpandable) {
			if (! Audio380095_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A binding still pending, or left after a disconnect, is released too.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so the next start looks them up again, and the spinner is
		// stopped since its menu view will be rebuilt.
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarRgb, int contentRgb) {
		// Minus one leaves the controls' background unchanged; the content colour goes to
		// applyThemeColors, where minus one again means use the theme.
		if (toolbarRgb != -1) {
			toolbarColor = toolbarRgb;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(contentRgb);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Ids for the managed dialogs opened by showDialog and built in onCreateDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Bundle keys for the instance state written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_HAS_EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";
	/**
	 * Keys in the preference files; the first three go to the activity-scoped file, the two mode
	 * keys to the named file.
	 */
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Context menu group ids that tell onContextItemSelected which action a row entry stands for,
	 * while the item id carries the row.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_PIN = 11;
	private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
	private static final int MENU_GROUP_CACHE_CANCEL = 13;
	private static final int MENU_GROUP_CACHE_PLAY = 14;
	private static final int MENU_GROUP_CACHE_STREAM = 15;
	private static final int MENU_GROUP_CACHE_PAUSE = 16;
	private static final int MENU_GROUP_CACHE_STOP = 17;
	private static final int MENU_GROUP_CACHE_RESET = 18;
	private static final int MENU_GROUP_CACHE_REMOVE = 19;
	/**
	 * The three sound request codes also serve as storage permission request codes;
	 * WRITE_SETTINGS_REQUEST differs from them so onActivityResult can tell its result apart.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Walks the playlist on a worker thread, reconciling each track's cache entry with the file on
	 * disk and with what the service is playing, and returns whether any entry changed;
	 * onPostExecute then redraws the list. It reads the activity's fields directly from that
	 * thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio380095 activity;
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			// Needs both a playlist and a bound cache service; otherwise it returns false without
			// changing anything.
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean cacheEnabled = CachePolicy.isCacheEnabled();
				boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service is not on this list, the active track is an empty item, so
					// no track matches and every playing entry is marked stopped.
					boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem activeTrack = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// isCancelled is checked on every step, so the cancel in onStop ends the walk
					// early.
					for (int i = 0; (i < trackCount) && (! isCancelled()); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track == null) {
							continue;
						}
						String audioUri = track.uri;
						boolean trackMatch = track.isSameAs(activeTrack);
						if (activity.cacheService.isAvailable(audioUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(audioUri);
							// A pinned entry loses its pin when caching is disabled or its file
							// name is empty or the file no longer exists.
							if (cacheItem.pinned) {
								boolean isFileValid = false;
								if (cacheEnabled) {
									isFileValid = (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
								}
								if (! isFileValid) {
									activity.cacheService.setPinned(audioUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isFileValid = false;
								if (cacheEnabled) {
									isFileValid = (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
								}
								if (isFileValid) {
									activity.cacheService.setPinned(audioUri, true);
								} else {
									activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							// The state comes from the entry read at the start of this step,
							// before the updates above.
							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto download on, a queued cacheable track that is not a live
							// stream is downloaded now.
							if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
								if (track.isCacheable() && (! track.type.isLiveStream())) {
									activity.cacheService.download(track.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
								if ((! playlistActive) || (! trackMatch)) {
									activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The service's current track gets STREAMING or PLAYING while it plays and
						// PAUSED while paused; in any other state its entry is left as it is.
						if (playlistActive && trackMatch) {
							boolean streaming;
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying()) {
								streaming = activity.audioService.isStreaming();
								newState = streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setStatus(audioUri, newState);
							changed = true;
						}
					}
				} else {
					// Without a playback service only the file checks run, and no playing state is
					// changed.
					int trackCount = activity.playlist.size();
					for (int i = 0; (i < trackCount) && (! isCancelled()); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track == null) {
							continue;
						}
						String audioUri = track.uri;
						if (activity.cacheService.isAvailable(audioUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(audioUri);
							if (cacheItem.pinned) {
								boolean isFileValid = false;
								if (cacheEnabled) {
									isFileValid = (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
								}
								if (! isFileValid) {
									activity.cacheService.setPinned(audioUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isFileValid = false;
								if (cacheEnabled) {
									isFileValid = (activity.cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
								}
								if (isFileValid) {
									activity.cacheService.setPinned(audioUri, true);
								} else {
									activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if ((! isCancelled()) && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
