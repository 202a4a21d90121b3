/*
 * Holds a list of AudioItem tracks with a current index and an optional shuffle order, and carries
 * the three ways such a list is made. PlaylistBuilder copies resource arrays straight into tracks;
 * PlaylistExpander does the same but fetches each podcast feed entry and adds its episodes;
 * PlaylistLoader writes a playlist to JSON and reads one back. move is the only place that walks
 * play order: it uses the shuffle order when one matching the track count exists, and the plain
 * index otherwise. The expander and the loader accept a cancel from another thread through
 * volatile fields.
 */
package com.mivorio.dev759478.app844942;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's tracks in play order, with the current track and the play modes. A screen builds it
 * from its four parallel resource arrays (files, titles, descriptions, types) with PlaylistBuilder;
 * where an entry is a podcast feed its playlist manager expands it with PlaylistExpander and keeps
 * it in a JSON file with PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    public enum AdvanceMode { MANUAL }

    private static final String TAG = "Playlist";

    /** Names the playlist across builds, loads and expansions: its builder's path. */
    public final String id;

    /** Such as "Audio380089/playlist_844942_759478_380089". */
    public final String path;

    /** The directory part of path: the folder under assets/ that holds the asset tracks. */
    public final String assetFolder;

    public String ownerClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    /** The playback service's state for this playlist; never null, the screens store its name. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /** When the tracks were expanded from their sources (epoch ms), 0 if never. */
    final long expandedMillis;

    private final List<AudioItem> items;
    /**
     * setCurrentIndex takes any value without checking it; getCurrentItem gives null for one out
     * of range.
     */
    private int currentIndex = -1;
    /** The shuffle order: track indexes in the order they play while shuffled. */
    private final List<Integer> order = new ArrayList<>();

    Playlist(String id, String path, List<AudioItem> items, long expandedMillis) {
        this.id = id;
        this.path = path;
        // Example: the path shown above gives "Audio380089"; a null path or one with no slash
        // gives "".
        this.assetFolder = (path == null || path.lastIndexOf('/') < 0) ? "" : path.substring(0, path.lastIndexOf('/'));
        // The list is kept, not copied; every caller here passes a new list it does not touch
        // again.
        this.items = items;
        this.expandedMillis = expandedMillis;
    }

    /**
     * True when any entry of the arrays is a podcast feed, which only an expansion turns into
     * tracks. Reads the arrays only, no network.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            // types is read at each index of files, so it must be at least as long; an unknown
            // type name makes valueOf throw IllegalArgumentException.
            if (AudioItem.ItemType.valueOf(types[i]) == AudioItem.ItemType.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    public static void logState() {
        Log.d(TAG, "checking the service's playlist against the screen's");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so with duplicate tracks the earliest index is returned.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing and returns -1.
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the previous track (in the shuffle order while shuffled), from the first (or none) round to the last. */
    public void previous() {
        move(-1);
    }

    /**
     * A manual advance (the user's "next") moves to the next track (in the shuffle order while
     * shuffled), from the last round to the first. False when it went round.
     */
    public boolean advance(AdvanceMode mode) {
        return move(1);
    }

    private boolean move(int step) {
        boolean round = false;
        if (!items.isEmpty()) {
            // Shuffle mode counts only with a full shuffle order, so a playlist whose shuffleMode
            // was set directly, without shuffle(), walks in plain order.
            boolean shuffled = (shuffleMode == PlaylistShuffleMode.SHUFFLE) && (order.size() == items.size());
            // position is the current track's place in play order: -1 when no track is current or
            // the track is missing from the shuffle order.
            int position = shuffled ? order.indexOf(currentIndex) : currentIndex;
            // round means the step leaves the play order at either end; a move with no current
            // track never counts as going round.
            round = (position >= 0) && ((position + step < 0) || (position + step >= items.size()));
            // Adding the size first keeps a -1 step non-negative: with 5 tracks, previous from 0
            // gives (0-1+5)%5 = 4 and advance from 4 gives 0. With no current track, advance
            // starts at the first place and previous at the last.
            position = (position < 0) ? (step > 0 ? 0 : items.size() - 1) : (position + step + items.size()) % items.size();
            // Maps the place back to a track: with order [3,0,4,1,2] and track 4 current, place 2
            // becomes place 3, so track 1 plays next.
            currentIndex = shuffled ? order.get(position) : position;
        }
        // An empty list changes nothing and reports no wrap.
        return !round;
    }

    /** Draws a new shuffle order; the tracks keep their places in the list and the current track stays current. */
    public void shuffle() {
        // Rebuilt from scratch each time, so the order holds every index exactly once.
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
    }

    /** The same playlist (same id), possibly another copy of it. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id matches nothing, not even another null id.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** This very object. */
    public boolean isSame(Object other) {
        return other == this;
    }

    /** The same tracks in the same order, and the same shuffle order. */
    public boolean hasSameOrder(Playlist other) {
        // Two playlists that were never shuffled both have an empty order, so only their tracks
        // decide.
        if (other == null || other.size() != size() || !order.equals(other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    private void setModes(String ownerClassName, LoadMode loadMode, PlaylistShuffleMode shuffleMode, RepeatMode repeatMode) {
        this.ownerClassName = ownerClassName;
        this.loadMode = loadMode;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        // Drawing the order here gives a playlist built in shuffle mode a full order before its
        // first move.
        if (shuffleMode == PlaylistShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * Builds a screen's playlist on the calling thread; fromResources adds its entries as they
     * are, without expanding them.
     */
    public static class PlaylistBuilder {
        /**
         * Becomes both the playlist's id and its path.
         */
        public String path;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The four arrays are parallel: each is read at every index of files, so none may be
            // shorter, and the type names must be ItemType constant names.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(AudioItem.ItemType.valueOf(types[i]), files[i], titles[i], descriptions[i]));
            }
            return this;
        }

        public Playlist build() {
            // Copies the list so that later fromResources calls do not change a built playlist; an
            // expandedMillis of 0 marks it as never expanded.
            Playlist playlist = new Playlist(path, path, new ArrayList<>(items), 0L);
            playlist.setModes(ownerClassName, loadMode, shuffleMode, repeatMode);
            return playlist;
        }
    }

    /**
     * Builds an expanded playlist on a worker thread: each podcast feed entry is fetched over HTTP
     * and gives one remote-file track per episode (its title, description and enclosure url); other
     * entries become tracks as they are. cancel() may come from another thread; it stops the fetch
     * and makes build() return null, as does a feed that can't be fetched or read.
     */
    public static class PlaylistExpander {
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String id;
        private final String path;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * The flags and the connection are volatile because cancel and the state queries run on
         * threads other than the one running addTracks.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean failed;
        private volatile boolean cancelled;
        /**
         * The feed connection in flight, published so cancel can disconnect it; null between
         * feeds.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String path) {
            this.id = id;
            this.path = path;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before the first entry, so isPending turns false as soon as the work begins.
            started = true;
            // Stops at the next entry once cancelled or after a feed failed; build then returns
            // null, so a partial list is never used.
            for (int i = 0; (i < files.length) && !cancelled && !failed; i++) {
                AudioItem.ItemType type = AudioItem.ItemType.valueOf(types[i]);
                if (type == AudioItem.ItemType.PODCAST_FEED) {
                    addEpisodes(files[i]);
                } else {
                    items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                }
            }
            return this;
        }

        private void addEpisodes(String feedUrl) {
            HttpURLConnection feed = null;
            try {
                feed = (HttpURLConnection) new URL(feedUrl).openConnection();
                feed.setConnectTimeout(15000);
                feed.setReadTimeout(15000);
                // Publishing the connection before checking the flag closes the gap with cancel,
                // which sets the flag and then reads the connection. Either this check sees the
                // flag, or cancel sees this connection and disconnects it.
                connection = feed;
                if (cancelled) {
                    return;
                }
                // getInputStream makes the request; a disconnect from cancel makes it or the
                // parser's reads throw, and the catch below treats that as cancellation.
                try (InputStream in = feed.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    AudioItem episode = null;
                    // A track is built only between an item's start and end tags, so the channel's
                    // own title and description, read while episode is null, are passed over. A
                    // later title in the same item replaces an earlier one.
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        String name = parser.getName();
                        if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                            episode = new AudioItem(AudioItem.ItemType.REMOTE_FILE, null, null, null);
                        } else if (event == XmlPullParser.START_TAG && episode != null && "title".equals(name)) {
                            episode.title = parser.nextText();
                        } else if (event == XmlPullParser.START_TAG && episode != null && "description".equals(name)) {
                            episode.description = parser.nextText();
                        } else if (event == XmlPullParser.START_TAG && episode != null && "enclosure".equals(name)) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if (event == XmlPullParser.END_TAG && episode != null && "item".equals(name)) {
                            // An item without an enclosure url is dropped.
                            if (episode.uri != null) {
                                items.add(episode);
                            }
                            episode = null;
                        }
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // A cancel disconnects the stream, so an error after it is expected and is neither
                // logged nor counted as a failure.
                if (!cancelled) {
                    Log.w(TAG, "cannot expand the feed " + feedUrl, e);
                    failed = true;
                }
            } finally {
                // Cleared before disconnecting, so a cancel after this point finds no connection
                // to touch.
                connection = null;
                if (feed != null) {
                    feed.disconnect();
                }
            }
        }

        /** Null when cancelled or when a feed could not be expanded. */
        public Playlist build() {
            // Set even when returning null, so isRunning turns false either way.
            finished = true;
            if (cancelled || failed) {
                return null;
            }
            // Stamps the expansion time, which PlaylistLoader keeps across saves.
            Playlist playlist = new Playlist(id, path, new ArrayList<>(items), System.currentTimeMillis());
            playlist.setModes(ownerClassName, loadMode, shuffleMode, repeatMode);
            return playlist;
        }

        public void cancel() {
            // Set before the disconnect, so the exception the disconnect causes finds the flag
            // already set.
            cancelled = true;
            HttpURLConnection feed = connection;
            if (feed != null) {
                feed.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }

    /**
     * Keeps a playlist in a JSON file in the app's private storage. The file holds the time the
     * tracks were expanded, kept across saves, so that a list saved again after loading still ages.
     * Its state may be set to CANCELLED from another thread to stop a load.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Read and written across threads: a canceller sets CANCELLED directly, while load and
         * save move the state through RUNNING to DONE or FAILED.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /** When the loaded tracks were expanded (epoch ms). */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when no such file was saved. A file that is not a playlist
         * leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            // After a cancel the state stays CANCELLED, and the loop below returns after its first
            // chunk.
            setState(LoaderState.RUNNING);
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                for (int n = reader.read(buffer); n != -1; n = reader.read(buffer)) {
                    // Checked between 4096-char chunks, so a cancel returns with the file partly
                    // read and no playlist set.
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    text.append(buffer, 0, n);
                }
            } catch (IOException e) {
                // Covers a missing file from openFileInput as well as read errors; the state
                // becomes FAILED before the rethrow.
                setState(LoaderState.FAILED);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    // A missing or unknown type fails the whole load, while the other fields fall
                    // back to null. This matches save, where put with a null value leaves the key
                    // out.
                    AudioItem item = new AudioItem(AudioItem.ItemType.valueOf(entry.getString("type")),
                            entry.optString("uri", null), entry.optString("title", null), entry.optString("description", null));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    items.add(item);
                }
                // A file without "expanded" fails the load.
                timestamp = json.getLong("expanded");
                // The shuffle order and current index are not stored, so a loaded playlist starts
                // with no current track and walks in plain order until shuffle() is called.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("path", null), items, timestamp);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                loaded.shuffleMode = PlaylistShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Replaced only once every field has parsed; a failed load keeps the previous
                // playlist.
                playlist = loaded;
                setState(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "not a playlist: " + filename, e);
                setState(LoaderState.FAILED);
            }
        }

        /** The playlist that load read. */
        public Playlist getPlaylist(Context context) {
            // Null until a load succeeds, unless the loader was built with a playlist.
            return playlist;
        }

        /**
         * Needs a playlist, either from the constructor or from an earlier load.
         */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri)
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("id", playlist.id).put("path", playlist.path).put("ownerClassName", playlist.ownerClassName)
                        .put("loadMode", playlist.loadMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("expanded", playlist.expandedMillis)
                        .put("items", array);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /** A cancel stays. */
        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
