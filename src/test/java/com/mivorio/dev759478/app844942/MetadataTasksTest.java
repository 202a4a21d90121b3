/*
 * Runs the three metadata tasks under Robolectric and checks what each delivers to a Recorder, in
 * order. Before each test, Host.setUp runs and the AsyncTask executor is replaced so background
 * work runs at once inside execute. The run helper then idles the main looper so the posted result
 * callbacks reach the Recorder. Stream fetches go to the StandInServer on port 8089 or to
 * throwaway local HttpServers. Tag lookups read metadata registered beforehand with
 * ShadowMediaMetadataRetriever.
 */
package com.mivorio.dev759478.app844942;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataTasksTest {

    /** Records what a task delivers, in order. */
    static final class Recorder implements MetadataFetchTask.ResultListener, TrackInfoListener {
        /**
         * Holds three kinds of entry: TrackMetadata from onResult, "uri code" strings from
         * onError, and title/artist/album/year lists from onTrackInfo. Whole sequences can
         * therefore be compared, order included.
         */
        final List<Object> delivered = new ArrayList<>();

        @Override
        public void onResult(TrackMetadata metadata) {
            delivered.add(metadata);
        }

        @Override
        public void onError(String uri, int code) {
            delivered.add(uri + " " + code);
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            // A null TrackInfo is recorded as a plain null entry rather than a list, which is what
            // the unreadable-file case asserts.
            delivered.add(trackInfo == null ? null : Arrays.asList(trackInfo.title, trackInfo.artist, trackInfo.album, trackInfo.year));
        }
    }

    @Before
    public void runTasksInline() throws Exception {
        Host.setUp();
        // With Runnable::run as the executor, doInBackground finishes inside execute(). Delivery
        // is still posted to the main looper, so callers must idle it before reading results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @SafeVarargs
    private static <P> List<Object> run(AsyncTask<P, ?, ?> task, Recorder recorder, P... params) {
        task.execute(params);
        shadowOf(Looper.getMainLooper()).idle();
        return recorder.delivered;
    }

    private static List<Object> fetch(String uri) {
        Recorder recorder = new Recorder();
        return run(new MetadataFetchTask(recorder), recorder, uri);
    }

    @Test
    public void streamTaskDeliversTheSevenValuesOfTheStreamServersStatusPage() throws Exception {
        // The test reads the status page itself and requires its body to hold, comma-separated and
        // in order, current listeners, status, peak, max, unique listeners, bitrate and song
        // title, matching the delivered fields.
        List<Object> delivered = fetch(StandInServer.URL + "stream");
        URLConnection page = new URL(StandInServer.URL + "7.html").openConnection();
        String body;
        try (InputStream in = page.getInputStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(1, delivered.size());
        TrackMetadata m = (TrackMetadata) delivered.get(0);
        assertEquals(1, m.streamStatus);
        assertEquals("Stand-in stream - stream.wav", m.getSongTitle());
        assertTrue(body, body.contains("<body>" + m.currentListeners + "," + m.streamStatus + "," + m.peakListeners + ","
                + m.maxListeners + "," + m.uniqueListeners + "," + m.bitrate + "," + m.getSongTitle() + "</body>"));
    }

    @Test
    public void streamTaskReportsTheUriAndErrorCodeThenTheEmptyMetadata() throws Exception {
        // Port 0 lets the OS choose free ports. noStatusPage registers no context, so every
        // request to it gets a 404.
        HttpServer noStatusPage = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        HttpServer otherPage = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        otherPage.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>Icecast</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        noStatusPage.start();
        otherPage.start();
        int closedPort;
        // The socket is bound and closed at once, which leaves a port with nothing listening, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try {
            String notFound = "http://localhost:" + noStatusPage.getAddress().getPort() + "/;stream.mp3";
            String notStatus = "http://localhost:" + otherPage.getAddress().getPort() + "/live";
            String refused = "http://localhost:" + closedPort + "/live";
            // Every failure delivers onError first and then an empty TrackMetadata. The codes
            // asserted are -3 for a 404 or a string that is not a URL, -1 for a page without the
            // status body, and -2 for a refused connection.
            assertEquals(Arrays.asList(notFound + " -3", TrackMetadata.empty()), fetch(notFound));
            assertEquals(Arrays.asList(notStatus + " -1", TrackMetadata.empty()), fetch(notStatus));
            assertEquals(Arrays.asList(refused + " -2", TrackMetadata.empty()), fetch(refused));
            assertEquals(Arrays.asList("no uri -3", TrackMetadata.empty()), fetch("no uri"));
        } finally {
            noStatusPage.stop(0);
            otherPage.stop(0);
        }
    }

    @Test
    public void tagTasksDeliverTheFilesTagsAndNullWhereThereAreNone() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[64]);
        // A one-element array lets the anonymous subclass below record the close call.
        final boolean[] closed = {false};
        // Closing a real descriptor under Robolectric needs java.io opened to it; the task's close is recorded instead.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // The shadow looks metadata up by data source, so the task must open the asset with this
        // same descriptor, offset 0 and length 64 for these tags to be found.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset song");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String remote = StandInServer.URL + "track1.wav";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote artist");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");
        String unreadable = StandInServer.URL + "missing.wav";
        // Registering an exception makes setting this data source throw, which drives the no-tags
        // path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());

        Recorder recorder = new Recorder();
        // Only title and year were registered, so artist and album come back null. The task must
        // also close the descriptor it was given.
        assertEquals(Arrays.asList(Arrays.asList("Asset song", null, null, "1999")), run(new AssetMetadataTask(recorder), recorder, asset));
        assertTrue(closed[0]);
        recorder = new Recorder();
        assertEquals(Arrays.asList(Arrays.asList(null, "Remote artist", "Remote album", null)), run(new RemoteTrackInfoTask(recorder), recorder, remote));
        recorder = new Recorder();
        // An unreadable source delivers exactly one null, not an error string.
        assertEquals(Arrays.asList((Object) null), run(new RemoteTrackInfoTask(recorder), recorder, unreadable));
    }

    @Test
    public void cancelledTasksDeliverNothing() {
        Recorder recorder = new Recorder();
        MetadataFetchTask stream = new MetadataFetchTask(recorder);
        RemoteTrackInfoTask tags = new RemoteTrackInfoTask(recorder);
        // Because the executor runs inline, the background work is already done here. Cancelling
        // before the looper is idled is what must suppress delivery of the posted results.
        stream.execute(StandInServer.URL + "stream");
        tags.execute(StandInServer.URL + "track1.wav");
        ((CancelableMetadataTask) stream).cancel(true);
        ((CancelableMetadataTask) tags).cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, recorder.delivered.size());
    }
}
