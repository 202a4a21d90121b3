/*
 * Handles each request on IntentService's worker thread, one intent at a time. onHandleIntent
 * reads the item, asset folder and sound type from the extras. copy(AudioItem, ...) places the
 * file and returns its MediaStore uri, which then becomes the default for that type. open picks
 * the source stream by the item's kind, and the stream copy moves the bytes. Any IOException or
 * RuntimeException along the way swaps the RINGTONE_SET result for an ERROR broadcast, so every
 * intent ends in exactly one broadcast.
 */
package com.mivorio.dev759478.app844942;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (a packaged asset, a
 * cached file or a remote file) to that sound's folder on external storage, registers the copy in
 * MediaStore as that kind of sound and sets it through RingtoneManager. Broadcasts RINGTONE_SET,
 * or ERROR with the reason. The screens have checked storage and permissions before starting it.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    /**
     * Prefix of the extra names and result actions; senders and receivers must use the same
     * prefix.
     */
    private static final String P = "com.mivorio.dev759478.app844942.SetRingtoneService.";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // A missing type extra means the ringtone.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(P + "RINGTONE_SET");
        try {
            if ((item == null) || (item.uri == null)) {
                // Thrown so that a missing track takes the same path to the ERROR broadcast as a
                // failed copy.
                throw new IOException("no track given");
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(item, folder, type));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot set the sound", e);
            // The error text is the exception's toString, including its class name. Note that this
            // extra's key does not use the P prefix.
            result = new Intent(P + "ERROR").putExtra("com.mivorio.dev759478.app844942.extra.ERROR_MESSAGE", e.toString());
        }
        // Local broadcast: only receivers in this process get the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into Ringtones/, Notifications/ or Alarms/ and registers it there. From
     * Android 10 MediaStore makes the file and the copy is written through it; before, the file is
     * written and then registered by its path, replacing an earlier entry for that path.
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, including an unknown value, goes to the
        // Ringtones folder.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the source's file name: a uri ending "/music/track1.wav" gives
        // "track1.wav".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        // An empty or null title falls back to the file name, so the entry always has a title.
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) && (item.title.length() > 0) ? item.title : name);
        // The MIME type is guessed from the name's extension and may be null when the extension is
        // unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // For the three known types exactly one of these flags is true, and the entry is never
        // marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            // IS_PENDING 1 hides the new entry from other apps until the bytes are written; it is
            // cleared further down, after the copy succeeds.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = insert(resolver, table, values);
            try (InputStream in = open(item, folder); OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            } catch (IOException e) {
                // A failed copy removes the half-made entry before the exception goes on to the
                // ERROR broadcast.
                resolver.delete(uri, null, null);
                throw e;
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs runs only when the folder is missing; either way, a folder that still does not
        // exist stops the copy.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, name);
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getPath()});
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        // The path is registered only after the file is fully written, so the entry never points
        // at a partial file.
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        return insert(resolver, table, values);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset names are relative to the folder extra: folder "audio" and uri "track1.wav"
            // open "audio/track1.wav". A null or empty folder opens the uri as given.
            return getAssets().open((folder != null) && (folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        }
        if (item.hasWebUri()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // Both connecting and each read give up after 15 s. The SocketTimeoutException this
            // raises is an IOException, so a stalled server ends in the ERROR broadcast.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            return connection.getInputStream();
        }
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // The loop reads until read returns -1 and writes only the n bytes each read gave, since
        // the last chunk is usually partial. Neither stream is closed here; the callers'
        // try-with-resources blocks close them.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }

    private static Uri insert(ContentResolver resolver, Uri table, ContentValues values) throws IOException {
        // insert can return null; turning that into an IOException makes callers report it as an
        // ERROR.
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("MediaStore did not take " + values);
        }
        return uri;
    }
}
