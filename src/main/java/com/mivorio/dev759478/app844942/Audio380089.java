/*
 * Drives one playlist screen. It builds or loads a playlist of audio items, shows it in a
 * RecyclerView, and forwards play, pause, seek, skip, shuffle and repeat actions to a bound
 * AudioService, mirroring the service's state in a seek bar, time labels and a title line. onStart
 * binds the playback and cache services and registers four local broadcast receivers, and onStop
 * unbinds and unregisters them all. Expandable playlists are loaded and expanded by
 * Audio380089_PlaylistManager through intents, and the results come back through
 * PlaylistManagerReceiver, which swaps in the new playlist and syncs it into the service. Row
 * context menus put the action in the group id and the row in the item id; setting a sound parks
 * the request in pendingRequestCode and pendingItemId while the WRITE_SETTINGS and storage
 * permission steps run, and a track-info lookup fills the trackInfo fields and survives recreation
 * through the saved state.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio380089 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is its only
     * use in this class.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    private static boolean defaultEnabled = true;

    /**
     * Assigned in onCreate. refreshPlaybackUi, playTrackAt, onClick and the receivers call
     * recyclerView.getAdapter() without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. It starts null and is then built from resource arrays or
     * delivered by the playlist manager's broadcasts. onServiceConnected swaps it for the
     * service's own instance when both are the same playlist, so changes to the index and the
     * player state are then shared with the player.
     */
    private Playlist playlist;
    /**
     * When true, track 0 starts once both a playlist and the service exist. refreshPlaylistAdapter
     * and onServiceConnected clear it after that attempt, and onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Result of Playlist.isExpandable on the resource arrays. It chooses loading through
     * Audio380089_PlaylistManager over building from resources, later decides whether onStop saves
     * and whether onRestart refreshes ads, and is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Records that the refresh spinner was requested while refreshMenuItem did not exist yet.
     * onCreateOptionsMenu applies it once the menu is built, and hideRefreshAction clears it.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh entry in the options menu. It is set when the playlist is expandable and
     * carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queuing another one.
     */
    private Toast toast;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether a service title may overwrite it. It
     * is saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Row taken from the launching intent's AutoPlayTrack extra, -1 for none. It takes priority
     * over autoPlayPending and is reset to -1 after one attempt.
     */
    private int autoPlayTrack;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Resource id of the app name used in the fallback share text. onCreate resolves it only while
     * it is still -1.
     */
    int appLabelRes;
    /**
     * Refresh entry of the options menu. It is null while the menu is not built or after the entry
     * was removed, and showRefreshAction tests it to choose between showing the spinner now and
     * deferring it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Item whose track info is being looked up. It is saved as a parcelable, and after recreation
     * a non-null value makes onCreate load the playlist with a maximum age of zero.
     * clearTrackInfo, showTrackInfo and cancelling the progress dialog reset it.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata lookup, kept so that cancelling the progress dialog or onDestroy can cancel
     * it. showTrackInfo and clearTrackInfo drop the reference when the lookup ends.
     */
    CancelableMetadataTask trackInfoTask;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel. onPrepareDialog fills the info
     * views only while it is set, and it survives recreation through the saved state.
     */
    boolean showingTrackInfo;
    /**
     * The six trackInfo strings feed the info dialog. fillTrackInfo writes all of them and always
     * sets artist, album and year to empty strings, so those sections stay hidden for lookups made
     * here; values restored from the saved state are shown as they are.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its children,
     * and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it from
     * the live view, onPrepareDialog restores it in a posted task, and each new lookup resets it
     * to zero.
     */
    int trackInfoScrollY;
    private CacheEventListener loaderTask;
    /**
     * Sound request parked across the permission steps: 1 ringtone, 2 notification, 3 alarm.
     * Request 3 becomes sound type 4 when passed to setAsSound. Both parked fields go back to -1
     * once the request is carried out or refused.
     */
    private int pendingRequestCode;
    /**
     * Playlist row the parked sound request applies to, read when the permission result arrives.
     */
    private int pendingItemId;
    /**
     * Background colour from the toolbar swatch, applied to the music controls bar.
     */
    private int swatchColor;
    /**
     * Colour for the active controls and their text. applyToolbarTheme sets it from the toolbar
     * theme or from the swatch, replacing the constructor's value.
     */
    private int lightIconColor;
    /**
     * Inactive colour, used for the shuffle and repeat indicators while their mode is off.
     * applyToolbarTheme derives it from lightIconColor, or leaves the two equal when no toolbar
     * theme attribute is found.
     */
    private int darkIconColor;
    /**
     * Uri of a stream to be treated as unreadable. isNewUri rejects it, so onPrepareDialog skips
     * the network fetch for it. It is volatile so that a value written on another thread is
     * visible here, and it is saved under the key LastBad7Html.
     */
    volatile String lastBadUri;
    /**
     * Play and pause buttons, found lazily. When both exist, updatePlayPauseButtons keeps exactly
     * one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Service taken from the binder in onServiceConnected. It is null before the first connection
     * and after onDestroy. onServiceDisconnected leaves it set, so a non-null value does not prove
     * the binding is live.
     */
    private AudioService audioService;
    /**
     * serviceBound is set when the connection arrives and serviceBinding when bindService is
     * called. onStart and playTrackAt test them to avoid binding twice, and onStop clears both
     * after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Connection for AudioService, reused for every bind and for unbindService in onStop.
     */
    private ServiceConnection playerConnection;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart registers
     * a receiver when its field is null, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Feature switches for the context-menu entries and the share action. The constructor sets all
     * five to true, and onCreateItemContextMenu, onContextItemSelected and onCreateOptionsMenu
     * read them.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Process-local broadcast manager taken in onCreate. Every receiver here is registered with
     * it, so only broadcasts sent through LocalBroadcastManager in this process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * onStop nulls the title view and the seek bar, so they are looked up again after a restart;
     * the two time views stay cached.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Blink phase, flipped by the blink runnable on each run.
     */
    private boolean timeVisible;
    /**
     * Created with the looper of the constructing thread. Android constructs activities on the
     * main thread, so tasks posted here run on the UI thread.
     */
    private final Handler handler;
    /**
     * Screen rotation at creation time, read from the default display in onCreate.
     */
    private int displayRotation;
    /**
     * Cache service taken from its binder. cacheServiceBound follows the bind result and the
     * disconnect callback, while this reference stays set.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection;
    /**
     * Background reconciliation of cache state. A new task starts on each cache connection, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Audio type read again from PodcastPreferences in every onStart.
     */
    private AudioType streamMode;
    private BlinkHelper blinkHelper;
    private Runnable progressUpdater;

    /**
     * -1 means "none" for the app label, pending request, pending item, auto-play track and
     * display rotation.
     */
    public Audio380089() {
        this.appLabelRes = -1;
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
        // onStart replaces this with PodcastPreferences.getAudioType on every start.
        this.streamMode = AudioType.STREAM;
        this.toast = null;
        // Both icon colours start from the same constant; applyToolbarTheme replaces them before
        // the controls are tinted.
        this.lightIconColor = -536870913;
        this.darkIconColor = -536870913;
        this.autoPlayTrack = -1;
        // The five feature switches start enabled, and nothing in this class turns them off.
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.timeVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.playerConnection = new ServiceConnection() {
            // Runs on the main thread once the player service is bound. It stores the service,
            // redraws the controls, and then reconciles the playlists: an empty service gets this
            // screen's playlist, the same playlist makes this screen adopt the service's instance,
            // and a different playlist is left playing untouched. Pending auto-play runs next, and
            // the indicators are redrawn from the stored modes.
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // The binder must be a ServiceBinder whose reference yields an AudioService. The
                // reference may give null, which the checks below allow for.
                Audio380089.this.audioService = ((AudioService) ((ServiceBinder) binder).serviceReference.get());
                Audio380089.this.serviceBound = true;
                // This draws before the playlist reconciliation, so a service that was still empty
                // is shown in the no-track state at this point.
                Audio380089.this.refreshPlaybackUi();
                // A track paused on this playlist restarts the time blink, so a returning screen
                // blinks without waiting for a new Paused broadcast.
                if (Audio380089.this.audioService != null && Audio380089.this.isPlaylistActive() && Audio380089.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Audio380089.this.blinkHelper != null) {
                        Audio380089.this.blinkHelper.start();
                    }
                }
                if (Audio380089.this.playlist != null && Audio380089.this.audioService != null) {
                    final Playlist servicePlaylist = Audio380089.this.audioService.getPlaylist();
                    // A service with no playlist, or an empty one, counts as free. It receives
                    // this screen's playlist without starting playback.
                    final boolean serviceHasNoPlaylist = servicePlaylist == null || servicePlaylist.size() == 0;
                    if (serviceHasNoPlaylist) {
                        Audio380089.this.audioService.setPlaylist(Audio380089.this.playlist);
                        Audio380089.this.audioService.playerType = 0;
                        Audio380089.this.audioService.setAutoPlay(false);
                    } else if (Audio380089.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio380089.this.playlist = servicePlaylist;
                        Audio380089.this.audioService.playerType = 0;
                        Audio380089.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio380089.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Auto-play runs here or in refreshPlaylistAdapter, whichever first finds both
                    // the playlist and the service. Clearing the flags keeps a later reconnect
                    // from starting the track again.
                    if (Audio380089.this.autoPlayTrack >= 0) {
                        Audio380089.this.playTrackAt(Audio380089.this.autoPlayTrack);
                        Audio380089.this.autoPlayTrack = -1;
                        Audio380089.this.autoPlayPending = false;
                    } else if (Audio380089.this.autoPlayPending) {
                        Audio380089.this.playTrackAt(0);
                        Audio380089.this.autoPlayPending = false;
                    }
                }
                // The indicators come from the stored preferences rather than from the service, so
                // they match what the menus show.
                Audio380089.this.updateShuffleIndicator(Audio380089.this.getShuffleMode());
                Audio380089.this.updateRepeatIndicator(Audio380089.this.getRepeatMode());
            }

            // Only marks the binding as lost; audioService and serviceBinding keep their values.
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio380089.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            // Runs on each cache connection. It stores the service reference, selects two cache
            // data files and launches a new CacheSyncTask.
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                Audio380089.this.audioCacheService = ((AudioCacheService) ((ServiceBinder) binder).serviceReference.get());
                Audio380089.this.cacheServiceBound = true;
                Audio380089.this.audioCacheService.switchFile("audio_cache.dat");
                Audio380089.this.audioCacheService.preloadFile("Audio380089_cache.dat");
                // doInBackground reads the activity's fields, so activity is set before execute.
                Audio380089.this.cacheSyncTask = new CacheSyncTask();
                Audio380089.this.cacheSyncTask.activity = Audio380089.this;
                Audio380089.this.cacheSyncTask.execute();
            }

            // Marks the cache binding as gone so that onStop does not unbind it again;
            // audioCacheService keeps its last reference.
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio380089.this.cacheServiceBound = false;
                Audio380089.this.loaderTask = null;
            }
        };
        // Blinks the current time while playback is paused
        this.blinkHelper = new BlinkHelper(new Runnable() {
            // Each run shows the view if timeVisible is set and hides it otherwise, then flips the
            // flag. Starting from false, the runs go invisible, visible, invisible and so on.
            // stopTitleBlink forces the view visible without resetting the flag.
            @Override
            public final void run() {
                if (Audio380089.this.currentTimeView != null) {
                    final TextView timeView = Audio380089.this.currentTimeView;
                    int visibility;
                    if (Audio380089.this.timeVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    timeView.setVisibility(visibility);
                    Audio380089.this.timeVisible = !Audio380089.this.timeVisible;
                }
            }
        });
        // One-second poller. It copies the service position into the seek bar and the current-time
        // label, and reposts itself on the seek bar while the service is playing. It stops once
        // playback stops or seekBar is null, which onStop ensures.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio380089.this.audioService != null && Audio380089.this.seekBar != null) {
                    final int position = Audio380089.this.audioService.getCurrentPosition();
                    // A position of -1 shows 0:00 instead of a formatted time.
                    if (position != -1) {
                        Audio380089.this.seekBar.setProgress(position);
                        Audio380089.this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        Audio380089.this.seekBar.setProgress(position);
                        Audio380089.this.setCurrentTimeText("0:00");
                    }
                    if (Audio380089.this.audioService.isPlaying()) {
                        Audio380089.this.seekBar.postDelayed(Audio380089.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item from its title, artist, album, year and web uri, then
     * wraps it in the listening_to string. For example, title Song, artist A, no album and year
     * 1999 give Song (A, 1999); title Song with only album B gives Song (B).
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The bracket appears only when at least one detail exists; a bare title stays as
                // it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A web uri is appended after one space, so title Song becomes Song, a space, then
                // the item's uri.
                if (item.hasWebUri()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                // Without a title the uri alone is used, and an empty uri leaves the text empty.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Text goes through the listening_to format; a null item or empty text gives an empty
        // result, so the callers fall back to the app's name.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * Carries out a parked sound request once storage may be written. It stores the request; if
     * WRITE_EXTERNAL_STORAGE is missing, it either explains first (when the platform asks for a
     * rationale) or requests the permission directly. The request code doubles as the permission
     * request code, so onRequestPermissionsResult can finish the job. With the permission already
     * held it calls setAsSound at once and clears the parked request.
     */
    private void setSoundWithPermission(final int requestCode, final int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK asks for the permission. Cancel or dismissing the dialog drops the parked
                // request, so a stale row is not acted on later.
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // pendingRequestCode still holds requestCode here, so the permission
                            // result arrives under 1, 2 or 3.
                            ActivityCompat.requestPermissions(Audio380089.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio380089.this.pendingRequestCode);
                            return;
                        }
                        Audio380089.this.pendingRequestCode = -1;
                        Audio380089.this.pendingItemId = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio380089.this.pendingRequestCode = -1;
                        Audio380089.this.pendingItemId = -1;
                    }
                });
                return;
            }
            // Reached when no rationale is needed; the answer comes back through
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Request codes map to sound types: 1 to 1 (ringtone), 2 to 2 (notification), 3 to 4
        // (alarm). For example, an alarm request for row 5 calls setAsSound(5, 4), and
        // getSoundTypeName(4) then names the alarm sound.
        switch (requestCode) {
            case 1:
                this.setAsSound(itemId, 1);
                break;
            case 2:
                this.setAsSound(itemId, 2);
                break;
            case 3:
                this.setAsSound(itemId, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Fills the trackInfo fields from an item and optional stream metadata. Metadata counts only
     * when it is non-null and is not the TrackMetadata.empty() instance itself, compared by
     * reference.
     */
    private void fillTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String separator = System.getProperty("line.separator");
            // With a song title, the dialog title is the item title, a blank line and then the
            // song title: item Station with song Tune gives Station, two line separators, Tune.
            // Without a song title it is the item title alone.
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // Builds five lines: online or offline from streamStatus (non-zero means online),
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(this.getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            // Without metadata the stream text is empty, which hides that section in
            // onPrepareDialog.
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description comes straight from the item; null or empty hides that section.
        this.trackInfoDescription = item.description;
    }

    /**
     * Finishes a lookup. The task and the pending item are cleared at once, and the dialog work is
     * posted to the handler, so the progress dialog is swapped for the info dialog on the UI
     * thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than only dismissed, so the next
                    // lookup builds a fresh one.
                    Audio380089.this.removeDialog(3);
                    Audio380089.this.fillTrackInfo(item, metadata);
                    Audio380089.this.trackInfoScrollY = 0;
                    // This must be set before showDialog, because onPrepareDialog fills the views
                    // only while showingTrackInfo is true. The scroll offset is zeroed so that new
                    // info starts at the top.
                    Audio380089.this.showingTrackInfo = true;
                    Audio380089.this.showDialog(2);
                    Audio380089.this.isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator. SEQUENTIAL resets the icon and uses the inactive colour,
     * SHUFFLE keeps the icon and uses the light colour, and any other value resets the icon with
     * the inactive colour. A null mode throws NullPointerException in the switch.
     */
    private void updateShuffleIndicator(final Playlist.PlaylistShuffleMode mode) {
        final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.darkIconColor;
                    break;
                case SHUFFLE:
                    color = this.lightIconColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.darkIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, redraws the indicator and stores the mode under
     * PLAYLIST_MODE. It shows message only when that is not empty; the options menu passes null to
     * stay silent.
     */
    private void setShuffleMode(final Playlist.PlaylistShuffleMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is shuffled only when this screen has no playlist or hasSameOrder
            // reports a different order, so a list already shuffled above is not shuffled again
            // when the service holds the same order.
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value right away,
                // for example in onPrepareOptionsMenu.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the repeat indicator's icon and tint. OFF shows the plain icon in the inactive colour,
     * ONE_TRACK the repeat-one icon in the light colour, and ALL_TRACKS the plain icon; in the
     * ALL_TRACKS case the filter set last, in the light colour, is the one that stays.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.darkIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.lightIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.lightIconColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.darkIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and to this screen's playlist, redraws the indicator,
     * stores the mode under REPEAT_MODE and shows message when it is not empty. The service is
     * updated first, so playback follows the new mode even when this screen has no playlist.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Builds a two-button alert that sends both OK and Cancel to clickListener, so callers branch
     * on which. Back or a touch outside goes to cancelListener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when playback is running and this screen's playlist is the service's, so
     * while another playlist plays this screen offers play. Buttons are found lazily, and missing
     * ones are skipped.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when there is a cache service, the name is not empty and a file exists at the path
     * the cache service gives for that name.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * False for a null url and for the url stored in lastBadUri.
     */
    private boolean isNewUri(final String url) {
        return url != null && !url.equals(this.lastBadUri);
    }

    /**
     * Asks the user to grant WRITE_SETTINGS on the system settings page for this package, parking
     * the request first. The result returns to onActivityResult under request code 50, which
     * resumes the request if canWriteSettings now holds. Cancel or dismissing the dialog drops the
     * request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev759478.app844942"));
                    Audio380089.this.startActivityForResult(intent, 50);
                    return;
                }
                Audio380089.this.pendingRequestCode = -1;
                Audio380089.this.pendingItemId = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio380089.this.pendingRequestCode = -1;
                Audio380089.this.pendingItemId = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's position. If the
     * service holds a different playlist, nothing changes. If it holds the same playlist as
     * another instance, the current index carries over: the service's index when it still points
     * at the service's current item, otherwise the new list's position of that item, found by item
     * and then by uri. The service's player state is copied too.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // Callers assign the new playlist to this.playlist first, so this compares the
                // service's instance with the new one; the identical instance needs no index
                // mapping.
                if (!servicePlaylist.isSame(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, the service index is 3 but its current item now sits at row 5
                    // of the new list: indexOf finds 5, and the new list's current index becomes
                    // 5. If neither lookup finds the item, -1 fails isValidIndex and the index
                    // stays as loaded.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied for any service playlist, so the new list reports the service's current
                // state.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service has no playlist, which then receives the new one
            // directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * Ignores null or empty messages. The toast is created once with empty text and reused
     * afterwards.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Derives the control colours and tints the music controls. An iconColor of -1 means use the
     * text colour of the toolbar theme; any other value becomes the light colour. The inactive
     * colour is then derived from the light one under the same theme.
     */
    private void applyToolbarTheme(final int iconColor) {
        if (iconColor == -1) {
            final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.lightIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.lightIconColor = iconColor;
        }
        this.darkIconColor = this.lightIconColor;
        final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.darkIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), this.lightIconColor);
        }
        // Play, pause, previous, next, the title and both time labels use the light colour. The
        // shuffle and repeat indicators get the inactive colour here; updateShuffleIndicator and
        // updateRepeatIndicator give them their mode colours.
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.lightIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.lightIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.lightIconColor);
        }
        final TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.lightIconColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.lightIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.lightIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.darkIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.darkIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.lightIconColor);
        }
    }

    /**
     * Starts SetRingtoneService for one row after a chain of checks, each failure ending in a long
     * toast: external storage mounted, a playlist present, a valid row with an item, not a live
     * stream, and for ringtones (type 1) a device with telephony. soundType is 1, 2 or 4.
     */
    private void setAsSound(final int itemId, final int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(itemId)) {
                    item = this.playlist.getItem(itemId);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type is refused on a device that reports no phone type;
                    // notification and alarm sounds go ahead.
                    if (!this.canSetRingtoneOnMobile() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist's asset folder and the sound
                    // type as extras.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev759478.app844942.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev759478.app844942.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                    intent.putExtra("com.mivorio.dev759478.app844942.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the total-time label lazily and skips the update when the label is absent.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Plays one row. The screen's playlist moves to index, and if the adapter has an item there
     * and the service exists, the playlist is handed over and a play intent carrying the index is
     * sent. Without the service nothing plays, though the index has already moved.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev759478.app844942.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Forgets the cached title view, so refreshPlaybackUi takes the new title from the
            // service.
            this.trackTitleView = null;
            // With no binding yet, it binds with the same play intent and onServiceConnected
            // redraws; otherwise the redraw happens here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * "Audio".toLowerCase() gives audio, so this returns audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names a sound type for messages: 1 ringtone, 2 notification sound, 4 alarm sound. Anything
     * else, request code 3 included, throws IllegalArgumentException, so callers translate 3 to 4
     * first.
     */
    private String getSoundTypeName(final int soundType) {
        int resId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * statusText is recorded before the view lookup, so the text is kept even when the view is
     * missing.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays. A playlist shell
     * with this screen's path, modes and owner class goes into the manager's static slot before
     * the service starts, and the EXPAND intent carries the array ids and the file name, with
     * saving after expanding. The result returns as PLAYLIST_EXPANDED or ERROR to
     * PlaylistManagerReceiver, which reads the same slot through getCurrentPlaylist.
     */
    private void requestPlaylistExpand() {
        final Intent intent = new Intent("com.mivorio.dev759478.app844942.Audio380089.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio380089_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio380089/playlist_844942_759478_380089";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio380089_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILES_RES_ID", R.array.Audio380089_track_files);
        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio380089_track_titles);
        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio380089_track_descriptions);
        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio380089_track_types);
        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME", "Audio380089_playlist.json");
        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the spinner now or, if the menu is not built yet, once it is.
        this.showRefreshAction();
    }

    /**
     * Shows the current playlist in the list. The adapter is created once, with this activity as
     * the click and context-menu listener, and afterwards only receives the new playlist. The
     * scroll position saved by savePlaylistPosition is restored, and then any pending auto-play
     * runs.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio380089));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean active = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on some other playlist. A pause on this playlist is left
                // alone, yet autoPlayTrack is still cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !active) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Nothing is pending, so the method returns early and leaves the flags untouched.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean active = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !active) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, unlike the per-activity file from getPreferences. The shuffle and
     * repeat modes live here under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev759478.app844942.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. valueOf throws
     * IllegalArgumentException if the stored string is not a constant name. The playlist, then the
     * service, then OFF are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences preferences = this.getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown
     * stored name throws the same exception.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode() {
        final SharedPreferences preferences = this.getAudioPreferences();
        Playlist.PlaylistShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.PlaylistShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex (0 when no row is fully visible), together
     * with the playlist's player-state name and current index, in the per-activity preferences.
     * refreshPlaylistAdapter reads back only listIndex.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, this screen has a playlist, and both are the same
     * playlist. refreshPlaybackUi, updatePlayPauseButtons and AudioServiceReceiver check this
     * first.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From API 23 (M) on, WRITE_SETTINGS needs a user grant; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when no TelephonyManager is available or the device reports a phone type other than
     * NONE.
     */
    private boolean canSetRingtoneOnMobile() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts the progress action view on the refresh item when it exists. Otherwise it records that
     * the spinner should appear once onCreateOptionsMenu finds the item.
     */
    private void showRefreshAction() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.progressWhenReady = startWhenReady;
    }

    /**
     * Removes the spinner and cancels any deferred request for it.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Redraws the playback controls from the service. While this playlist is active, the seek bar
     * is enabled, sized to the duration, positioned, labelled and given a seek listener, and while
     * playing it is polled each second. Otherwise everything resets to 0:00 with the no_track
     * title, blinking stops and the rows redraw.
     */
    private void refreshPlaybackUi() {
        // Looked up again on every call, because onStop nulls it.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title is used only when no title view is cached, no text is set,
                    // or the text is no_track, so a title set by a broadcast is not replaced;
                    // playTrackAt clears the cached view to force this branch.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    final int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Replaced on every refresh. Only moves made by the user seek, and only while this
                // playlist is active; the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio380089.this.audioService != null) {
                            if (Audio380089.this.isPlaylistActive()) {
                                Audio380089.this.audioService.seekTo(progress);
                            }
                            Audio380089.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            // recyclerView is assumed to be set, as it is after onCreate.
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static slot and asks the manager to save it to
     * the playlist file; completion returns as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev759478.app844942.Audio380089.PlaylistManager.action.SAVE", null, this, Audio380089_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME", "Audio380089_playlist.json");
        Audio380089_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops the pause blink and forces the time visible, since the blink may have left it hidden.
     * Without a time view nothing is done.
     */
    void stopTitleBlink() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onPrepareDialog(2) fills the dialog's views from the trackInfo* fields; a new lookup shows
     * them scrolled to the top.
     */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Ends the lookup, so a later save does not store a pending track.
     */
    void clearTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrack = null;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position is
     * played through playTrackAt.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Adds the track info, sound, share, playback and cache entries. The group id selects the action and the item
     * id carries the row position, so onContextItemSelected can recover both. An invalid position
     * adds no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The track info entry (group 6) appears only when the row has an item.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with telephony, matching the check in
            // setAsSound.
            if (this.ringtoneEnabled && this.canSetRingtoneOnMobile()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The playback and cache entries; their handlers in onContextItemSelected check the
            // track and the service themselves.
            contextMenu.add(14, position, 0, R.string.play);
            contextMenu.add(16, position, 0, R.string.pause);
            contextMenu.add(17, position, 0, R.string.stop);
            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
            contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_cached_file);
            contextMenu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio380089_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio380089.activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Resumes a sound request after the write-settings page, request code 50. If writing is now
     * allowed, the parked request re-enters setSoundWithPermission and moves on to the storage
     * permission; otherwise it is dropped. Every code, 50 included, is also passed to super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both parked values must still be set, so a request dropped earlier is not
                // revived.
                if (this.pendingRequestCode != -1 && this.pendingItemId != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingItemId);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons. Play, pause and stop need the service. Prev and next go
     * to the service only while this playlist is active; otherwise they just move the screen's
     * current index and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, OFF, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (this.audioService != null) {
                        // Play always hands this screen's playlist to the service first, replacing
                        // whatever playlist it held, and starts from the current index, or 0
                        // without a playlist.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 0;
                        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int trackIndex;
                        if (this.playlist != null) {
                            trackIndex = this.playlist.getCurrentIndex();
                        }
                        else {
                            trackIndex = 0;
                        }
                        intent.putExtra("com.mivorio.dev759478.app844942.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    break;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case R.id.prev: {
                    if (this.isPlaylistActive()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // Without an active playlist only the screen's index moves; playback is not
                    // touched.
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        break;
                    }
                    break;
                }
                case R.id.next: {
                    if (this.isPlaylistActive()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    if (this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                        break;
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // The toggle reads the stored mode, so the button and the options menu stay in
                    // step.
                    if (this.getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        break;
                    }
                    this.setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    break;
                }
                case R.id.indicator_repeat: {
                    switch (this.getRepeatMode()) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Dispatches row context actions: the group id names the action and the item id is the row. An
     * item id of -1 and unknown groups go to super. Every known group returns true, even when its
     * checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                case 12: {
                    // Download (12) applies only to cacheable items that are not live streams. A
                    // bound cache service is called directly; otherwise a DOWNLOAD intent with
                    // AUTOPLAY false starts the service.
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri);
                                return true;
                            }
                            final Intent intent = new Intent("com.mivorio.dev759478.app844942.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY", false);
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 18: {
                    // Reset position (18): for the current row of the active playlist, the service
                    // seeks to 0 and the cache progress is zeroed; for other rows only the cache
                    // progress is zeroed, which needs the cache service. The rows redraw after a
                    // change.
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete cached file (19) calls the service directly when it is bound, and
                    // otherwise sends a DELETE intent.
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item == null) {
                            break;
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        final Intent intent2 = new Intent("com.mivorio.dev759478.app844942.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent2.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", item.uri);
                        this.startService(intent2);
                        return true;
                    }
                    break;
                }
                case 13: {
                    // Cancel download (13) needs a bound cache service; there is no intent
                    // fallback.
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item == null) {
                            break;
                        }
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                    break;
                }
                case 11: {
                    // Download and play (11) builds a PLAY intent for this row with the playlist
                    // id, the manager prefix, the title and a pending intent that loads the
                    // playlist file. It wraps that in a PendingIntent and hands it to the cache
                    // service to fire after the download.
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Fresh request codes keep these PendingIntents from matching earlier
                            // ones, since the system treats PendingIntents with the same request
                            // code and intents that differ only in extras as one.
                            final int requestId = IdGenerator.next();
                            final Playlist playlist = this.playlist;
                            final String title = item.title;
                            final Intent playIntent = new Intent("com.mivorio.dev759478.app844942.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev759478.app844942.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYLIST_MANAGER_PREFIX", Audio380089_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev759478.app844942.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio380089_PlaylistManager.createLoadIntent(this, "Audio380089_playlist.json");
                            playIntent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent service = PendingIntent.getService(this, requestId, playIntent, 0);
                            // A null PendingIntent ends the action with a toast before any
                            // download starts.
                            if (service == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // With no bound cache service, the same pending intent travels in a
                            // DOWNLOAD intent with AUTOPLAY true.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(item.uri, false, true, service);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev759478.app844942.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev759478.app844942.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev759478.app844942.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                }
                case 16: {
                    // Pause (16) and stop (17) act only on the row that is current in the active
                    // playlist; other rows are ignored.
                    if (this.audioService != null && this.playlist != null) {
                        if (!(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
                            break;
                        }
                        this.audioService.playerType = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null) {
                        if (!(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) {
                            break;
                        }
                        this.audioService.playerType = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                    break;
                }
                // Play (14) and group 15 both start the row through playTrackAt.
                case 14:
                case 15: {
                    this.playTrackAt(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                case 6: {
                    // Track info (6) makes the row's item the pendingTrack and opens progress
                    // dialog 3; onPrepareDialog(3) then starts the lookup.
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.pendingTrack = item;
                            this.showDialog(3);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 4: {
                    // Share (4) sends the text from buildNowPlayingText as a plain-text
                    // ACTION_SEND, or listening_to with the app name when that text is empty.
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String text;
                                if ((text = this.buildNowPlayingText(item)).length() == 0) {
                                    text = this.getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appLabelRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                        break;
                    }
                    break;
                }
                case 3: {
                    // The sound entries (3 alarm, 2 notification, 1 ringtone) go straight to the
                    // storage permission step when WRITE_SETTINGS is already allowed; otherwise
                    // the settings permission is requested first.
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(3, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(2, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                    break;
                }
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(1, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                    break;
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the screen. It inflates the music controls, wires the buttons, sets up the list,
     * restores the saved state and reads the auto-play row. Then it starts the playlist manager,
     * builds the playlist from resources, or, when the manager is already busy, waits for its
     * broadcast. It ends by recording the display rotation and tinting the controls with theme
     * colours.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio380089_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the adapter's content do not change
        // the list's own size, so they do not relayout the list view itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelRes == -1) {
            this.appLabelRes = AppNameResolver.resolve(this);
        }
        // Local flag that is true when the info dialog was showing or a lookup was pending before
        // recreation.
        boolean showingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            this.lastBadUri = bundle.getString("LastBad7Html");
            this.pendingTrack = bundle.getParcelable("GettingTrackInfo");
            // A parked lookup item counts as showing track info for the load below.
            if (this.pendingTrack != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // Row to start once the playlist and the service are both ready; -1 when the extra is
            // absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // Skipped while the manager is still loading or expanding, for example after a rotation
        // during a load; the running job's broadcast then delivers the playlist.
        if (!Audio380089_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio380089_track_types, R.array.Audio380089_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // 86400000 ms is 24 hours; after a recreation that involved track info, the
                // maximum age is 0.
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    maxAge = 86400000L;
                }
                else {
                    maxAge = 0L;
                }
                final Intent loadIntent = new Intent("com.mivorio.dev759478.app844942.Audio380089.PlaylistManager.action.LOAD", null, this, Audio380089_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.FILENAME", "Audio380089_playlist.json");
                loadIntent.putExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(loadIntent);
            }
            else {
                // Lists that cannot be expanded are built straight from the four resource arrays
                // with the stored modes and shown at once.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio380089/playlist_844942_759478_380089";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio380089_track_files, R.array.Audio380089_track_titles, R.array.Audio380089_track_descriptions, R.array.Audio380089_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistAdapter();
            }
        }
        else {
            // A fresh start recomputes expandability; a recreation keeps the restored values.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio380089_track_types, R.array.Audio380089_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio380089_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The volume keys control playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 selects the theme-derived colours; onToolbarSwatchReady may replace them later.
        this.applyToolbarTheme(-1);
    }

    /**
     * Creates the managed dialogs. Id 2 is the track info alert, built once around trackInfoView
     * and refilled by onPrepareDialog; id 3 is an indeterminate progress dialog shown during a
     * lookup. Unknown ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // OK and cancel both clear showingTrackInfo, so a later save records the
                        // dialog as closed.
                        Audio380089.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio380089.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling during a lookup cancels the task, drops the pending item and
                        // removes the dialog, so the next lookup creates a new one.
                        if (Audio380089.this.trackInfoTask != null) {
                            Audio380089.this.trackInfoTask.cancel(true);
                            Audio380089.this.trackInfoTask = null;
                            Audio380089.this.pendingTrack = null;
                            Audio380089.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Inflates the options menu. Share is kept as an always-shown action when enabled and removed
     * otherwise. Refresh is kept only while needRefreshAction is set, and a deferred spinner
     * request is applied then.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the pending item and the service reference; onStop, which
     * runs earlier in the lifecycle, does the unbinding.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh stores the list position and expands the playlist again.
     * Share builds its text from the service's now-playing text and web uri, or from the screen's
     * current item, and falls back to the app name. The repeat entries need a playlist. The
     * shuffle entries leave handled false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.refresh: {
                this.savePlaylistPosition();
                this.requestPlaylistExpand();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                // goto_current_track always answers with the no_current_track toast here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    // The service text counts only when it is not empty and is not the no_track
                    // string.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    // A web uri is appended after a space, or used alone when no text was found.
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText;
                if ((shareText = text).length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appLabelRes));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Saves the list position whenever the screen leaves the foreground, and clears
     * retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }

    /**
     * Refreshes a managed dialog before it shows. For id 2 it fills the info views; for id 3 it
     * starts the lookup that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows track_has_no_title.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream, description) shows its heading,
                // divider line and text only when its text is not empty; otherwise all three are
                // GONE.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore happens only on this path, so without a description
                        // the saved offset is not applied.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio380089.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // The lookup for id 3 depends on the item: live streams fetch stream metadata, assets
            // are read from the app's assets, and anything else goes to RemoteTrackInfoTask with
            // the uri. Each task is stored in trackInfoTask before execute, so a cancel can reach
            // it.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A stream whose uri equals lastBadUri skips the fetch and shows the dialog
                    // at once with TrackMetadata.empty().
                    if (this.isNewUri(track.uri)) {
                        this.pendingTrack = track;
                        final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Audio380089ResultListener(this, track));
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{track.uri});
                        return;
                    }
                    this.showTrackInfo(track, TrackMetadata.empty());
                    return;
                }
                this.pendingTrack = track;
                final TrackInfoListener trackInfoListener = new Audio380089TrackInfoListener(this, track);
                if (track.isAsset()) {
                    final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoListener);
                    this.trackInfoTask = assetMetadataTask;
                    try {
                        final String fileName = track.uri;
                        // A playlist still loading gives no folder, and a missing asset falls back below.
                        final String folder = this.playlist != null ? this.playlist.assetFolder : null;
                        // For example, folder sounds with uri bell.mp3 opens sounds/bell.mp3, and
                        // an empty folder opens bell.mp3.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio380089ShowTrackInfoRunnable(this, track));
                        }
                        return;
                    }
                }
                final RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(trackInfoListener);
                this.trackInfoTask = remoteTrackInfoTask;
                remoteTrackInfoTask.execute(new String[]{track.uri});
                return;
            }
            // With no track to look up, the progress dialog is removed, with a toast, through a
            // posted task rather than from inside this callback.
            if (this.handler != null) {
                this.handler.post(new Audio380089ErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes: shuffle on unless the mode is
     * SEQUENTIAL, and repeat single or all, else off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.shuffle_mode_on;
                if (this.getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }
                final MenuItem item2 = subMenu.findItem(checkedId);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem item4 = subMenu2.findItem(checkedId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a parked sound request after the storage permission answer. When granted, codes 1,
     * 2 and 3 map to sound types 1, 2 and 4; a refusal or an empty result does nothing. The parked
     * request is cleared for every code, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemId, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemId, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemId, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup and dialog state under the same keys that onCreate reads. The scroll offset
     * is taken from the live view only while the info dialog is showing; otherwise no offset is
     * written, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service unless it is already bound or binding, binds the cache service,
     * registers the four receivers and redraws. The START action rides on the bind intent;
     * bindService alone does not deliver it to onStartCommand.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getAudioType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev759478.app844942.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // The bind result is kept, so a failed bind is not unbound in onStop.
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev759478.app844942.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev759478.app844942.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev759478.app844942.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev759478.app844942.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev759478.app844942.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev759478.app844942.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev759478.app844942.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev759478.app844942.Audio380089.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev759478.app844942.Audio380089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev759478.app844942.Audio380089.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev759478.app844942.Audio380089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev759478.app844942.Audio380089.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.mivorio.dev759478.app844942.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter4.addAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.DOWNLOADED");
            intentFilter4.addAction("com.mivorio.dev759478.app844942.AudioCache.broadcast.DELETED");
            intentFilter4.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter4);
        }
        // Until the connection arrives this shows the no-track state, since audioService is still
        // null or held from before.
        this.refreshPlaybackUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is saving or expanding,
     * cancels the cache sync, unbinds both services, unregisters the receivers, drops the cached
     * views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio380089_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A binding still pending, or left after a disconnect, is released too.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A background of -1 leaves the controls bar as it is. The icon colour, -1 included, goes to
     * applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int iconColor) {
        if (backgroundColor != -1) {
            this.swatchColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyToolbarTheme(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts into the controls, but only while this screen's playlist is the
     * service's; otherwise every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio380089.this.isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev759478.app844942.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.STATE");
                intent.getIntExtra("com.mivorio.dev759478.app844942.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button early and resets the position, so the new
                    // track starts at 0:00.
                    case Preparing: {
                        if (Audio380089.this.audioService != null) {
                            Audio380089.this.setTrackTitle(Audio380089.this.audioService.getNowPlayingText());
                        }
                        Audio380089.this.updatePlayPauseButtons(true);
                        Audio380089.this.stopTitleBlink();
                        if (Audio380089.this.seekBar != null) {
                            Audio380089.this.seekBar.setProgress(0);
                        }
                        Audio380089.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio380089.this.seekBar == null) {
                            Audio380089.this.seekBar = (SeekBar) Audio380089.this.findViewById(R.id.seekbar);
                        }
                        if (Audio380089.this.seekBar != null) {
                            Audio380089.this.seekBar.setProgress(0);
                        }
                        Audio380089.this.setCurrentTimeText("0:00");
                        Audio380089.this.updatePlayPauseButtons(false);
                        Audio380089.this.stopTitleBlink();
                        // A stopped service blanks a real title but leaves no_track in place.
                        if (Audio380089.this.statusText != null && !Audio380089.this.statusText.equals(Audio380089.this.getString(R.string.no_track))) {
                            Audio380089.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio380089.this.refreshPlaybackUi();
                        Audio380089.this.updatePlayPauseButtons(true);
                        Audio380089.this.stopTitleBlink();
                        break;
                    }
                    // Paused starts the time blink; Playing and Preparing stop it.
                    case Paused: {
                        Audio380089.this.updatePlayPauseButtons(false);
                        if (Audio380089.this.blinkHelper != null) {
                            Audio380089.this.blinkHelper.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The rows redraw after every state change, so what the adapter shows per row
                // follows playback.
                final RecyclerView.Adapter adapter = Audio380089.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev759478.app844942.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio380089.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev759478.app844942.extra.SEEK_POSITION", 0);
                    Audio380089.this.seekBar.setProgress(position);
                    Audio380089.this.setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.mivorio.dev759478.app844942.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A real text that arrives while the service is
                // stopped and a real title is shown is blanked, matching the Stopped handling.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Audio380089.this.audioService != null && Audio380089.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio380089.this.statusText != null
                            && !Audio380089.this.statusText.equals(Audio380089.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Audio380089.this.getString(R.string.no_track);
                }
                Audio380089.this.setTrackTitle(nowPlaying);
                return;
            }
            // Only the ERROR action reaches this branch, and its message, when present, replaces
            // the title.
            if (!"com.mivorio.dev759478.app844942.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev759478.app844942.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev759478.app844942.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio380089.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
     * with the stored modes, carry the service position over and redraw. The service is handed the
     * new playlist only when it exists and holds no playlist or the screen's old one. LOADED also
     * saves the list back and refreshes the playback state; NOT_LOADED triggers an expand, and an
     * ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev759478.app844942.Audio380089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The test runs against the old playlist, before it is replaced below.
                if (Audio380089.this.audioService == null
                        || Audio380089.this.audioService.getPlaylist() != null && !Audio380089.this.audioService.getPlaylist().isSamePlaylist(Audio380089.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio380089.this.getRepeatMode();
                final Playlist.PlaylistShuffleMode shuffleMode = Audio380089.this.getShuffleMode();
                final Playlist currentPlaylist = Audio380089_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio380089.this.playlist = currentPlaylist;
                    Audio380089.this.playlist.repeatMode = repeatMode;
                    Audio380089.this.playlist.shuffleMode = shuffleMode;
                    Audio380089.this.syncServicePlaylist(Audio380089.this.playlist);
                    Audio380089.this.refreshPlaylistAdapter();
                    Audio380089.this.updateShuffleIndicator(Audio380089.this.getShuffleMode());
                    Audio380089.this.updateRepeatIndicator(Audio380089.this.getRepeatMode());
                    Audio380089.this.savePlaylist();
                    if (updateService) {
                        // updateService stays true only when a service exists, so audioService is
                        // non-null here.
                        Audio380089.this.audioService.setPlaylist(Audio380089.this.playlist);
                        Audio380089.this.audioService.playerType = 0;
                    }
                    Audio380089.this.refreshPlaybackUi();
                    if (Audio380089.this.audioService != null && Audio380089.this.isPlaylistActive() && Audio380089.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio380089.this.blinkHelper != null) {
                        Audio380089.this.blinkHelper.start();
                    }
                }
                return;
            }
            if ("com.mivorio.dev759478.app844942.Audio380089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded leads to a fresh expand from the resource
                // arrays.
                Audio380089.this.requestPlaylistExpand();
                return;
            }
            if ("com.mivorio.dev759478.app844942.Audio380089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio380089.this.audioService == null
                        || Audio380089.this.audioService.getPlaylist() != null && !Audio380089.this.audioService.getPlaylist().isSamePlaylist(Audio380089.this.playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio380089.this.getRepeatMode();
                final Playlist.PlaylistShuffleMode shuffleMode = Audio380089.this.getShuffleMode();
                final Playlist currentPlaylist = Audio380089_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio380089.this.playlist = currentPlaylist;
                    Audio380089.this.playlist.repeatMode = repeatMode;
                    Audio380089.this.playlist.shuffleMode = shuffleMode;
                    Audio380089.this.syncServicePlaylist(Audio380089.this.playlist);
                    Audio380089.this.refreshPlaylistAdapter();
                    Audio380089.this.updateShuffleIndicator(Audio380089.this.getShuffleMode());
                    Audio380089.this.updateRepeatIndicator(Audio380089.this.getRepeatMode());
                    if (updateService) {
                        Audio380089.this.audioService.setPlaylist(Audio380089.this.playlist);
                        Audio380089.this.audioService.playerType = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                Audio380089.this.hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev759478.app844942.Audio380089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev759478.app844942.Audio380089.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev759478.app844942.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on an unknown status name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio380089.this.hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev759478.app844942.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.mivorio.dev759478.app844942.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Background pass that brings the cache records of every playlist row in line with the files
     * and with playback. Pinned entries lose the pin when isCacheEnabled is false or the file is
     * gone. Unpinned DOWNLOADED entries are pinned if the file exists, or reset to NONE. Queued
     * entries download when auto-download is on. With a service, stale PLAYING or STREAMING marks
     * become STOPPED, and the current row gets STREAMING, PLAYING or PAUSED. It returns whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; doInBackground reads the activity's fields
         * through it.
         */
        Audio380089 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean storageAvailable = CachePolicy.isCacheEnabled();
                final boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // Without this playlist in the service, isCurrent is only ever used together
                    // with active, so no row counts as current.
                    final boolean active = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = active ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    // isCancelled is checked before each row, so the cancel in onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isAvailable(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state continue
                            // leaves the mark unchanged.
                            if (active && isCurrent) {
                                CacheItem.CacheState playbackState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(uri, playbackState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the pin and DOWNLOADED reconciliation runs; queued
                    // and playback marks are left untouched.
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.isAvailable(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The rows redraw only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
