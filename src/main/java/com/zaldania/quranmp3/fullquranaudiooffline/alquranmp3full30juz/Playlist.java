package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, the current track and the play order. Items keep the order of the
 * resource arrays (the list rows); shuffle only changes the order in which next and previous move.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why the playlist moves on: the user asked (MANUAL) or the track played to its end
     * (TRACK_ENDED). Only TRACK_ENDED repeats a track under ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * How the playlist was made. AUTOMATIC: built from the screen's resource arrays.
     */
    public enum PlaylistSource { AUTOMATIC }

    private static Random random;

    /** Asset folder of the screen, for example "Audio305431/playlist_788346_504518_305431". */
    public String id;
    public String title;
    public String description;
    /** Prefix for track files that are not full URLs, or null. */
    public String baseUrl;
    /** Folder the ASSET tracks are opened from. */
    public String folder;
    /** Type for tracks whose type entry is empty, or null. */
    public AudioItem.AudioItemSource trackType;
    public PlaylistSource source;
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** Play order under SHUFFLE: a permutation of the item indexes. */
    private List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    /**
     * Makes sure the shared random source used by shuffle exists before playlists are compared
     * or reshuffled.
     */
    public static void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * A playlist is expandable (loaded, refreshed and saved through its PlaylistManager) when
     * one of its tracks is not a local asset.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        for (int i = 0; i < files.length; i++) {
            String type = i < types.length ? types[i] : null;
            if (AudioItem.AudioItemSource.parse(type, files[i], null) != AudioItem.AudioItemSource.ASSET) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same instance.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * Same playlist id and the same tracks, in any order.
     */
    public boolean isSameAs(Playlist other) {
        if (other == null || items.size() != other.items.size()
                || (id == null ? other.id != null : !id.equals(other.id))) {
            return false;
        }
        for (AudioItem item : items) {
            if (other.indexOf(item) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same tracks in the same rows and the same play order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || items.size() != other.items.size() || !order.equals(other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        prepare();
        Collections.shuffle(order, random);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track and returns its index, or -1 when there is none. At the last track
     * only ALL_TRACKS goes round to the first; a track that ended under ONE_TRACK plays again.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        if (currentIndex == -1) {
            currentIndex = trackAt(0);
            return currentIndex;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track and returns its index, or -1 when there is none. At the first
     * track only ALL_TRACKS goes round to the last.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    private int positionOf(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    private void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
    }

    /**
     * Builds a playlist from the parallel resource arrays of a screen: files, titles,
     * descriptions and track types. expand may be cancelled from another thread.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public String playlistId;
        public String baseUrl;
        public String title;
        public String description;
        public String folder;
        public AudioItem.AudioItemSource trackType;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String baseUrl) {
            this.playlistId = playlistId;
            this.baseUrl = baseUrl;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track per file. Missing titles, descriptions or types count as empty.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return this;
                }
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length; i++) {
                if (state == State.CANCELLED) {
                    return this;
                }
                AudioItem.AudioItemSource type = AudioItem.AudioItemSource.parse(
                        i < trackTypes.length ? trackTypes[i] : null, files[i], trackType);
                String uri = files[i];
                if (baseUrl != null && type != AudioItem.AudioItemSource.ASSET && !AudioItem.isWebUri(uri)) {
                    uri = baseUrl + uri;
                }
                items.add(new AudioItem(uri,
                        i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        type));
            }
            synchronized (this) {
                if (state != State.CANCELLED) {
                    state = State.FINISHED;
                }
            }
            return this;
        }

        /**
         * The asset folder is the playlist id unless a folder is given.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.baseUrl = baseUrl;
            playlist.title = title;
            playlist.description = description;
            playlist.folder = folder != null ? folder : playlistId;
            playlist.trackType = trackType;
            playlist.source = source;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (AudioItem item : items) {
                playlist.add(item);
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            synchronized (this) {
                state = State.CANCELLED;
            }
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON in the app's private files. load reads and parses the file and
     * notes its time; read then makes the Playlist.
     */
    public static class PlaylistFile {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** Time of the file read by load, in ms since the epoch. */
        public long lastModified;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a playlist
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            File file = context.getFileStreamPath(fileName);
            try {
                InputStream in = new FileInputStream(file);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
                        bytes.write(buffer, 0, count);
                    }
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    json = new JSONObject(bytes.toString("UTF-8"));
                } finally {
                    in.close();
                }
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            lastModified = file.lastModified();
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FINISHED;
            }
        }

        /**
         * The playlist read by load, or null if nothing was loaded.
         */
        public Playlist read(Context context) throws IOException {
            if (json == null) {
                return null;
            }
            try {
                Playlist result = new Playlist();
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.baseUrl = json.optString("baseUrl", null);
                result.folder = json.optString("folder", null);
                if (json.has("trackType")) {
                    result.trackType = AudioItem.AudioItemSource.valueOf(json.getString("trackType"));
                }
                if (json.has("source")) {
                    result.source = PlaylistSource.valueOf(json.getString("source"));
                }
                result.ownerClassName = json.optString("ownerClassName", null);
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                            entry.optString("description", null),
                            AudioItem.AudioItemSource.valueOf(entry.getString("type")));
                    item.album = entry.optString("album", null);
                    item.artist = entry.optString("artist", null);
                    item.year = entry.optString("year", null);
                    result.items.add(item);
                }
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length(); i++) {
                    result.order.add(order.getInt(i));
                }
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("baseUrl", playlist.baseUrl);
                out.put("folder", playlist.folder);
                if (playlist.trackType != null) {
                    out.put("trackType", playlist.trackType.name());
                }
                if (playlist.source != null) {
                    out.put("source", playlist.source.name());
                }
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("type", item.type.name());
                    entry.put("album", item.album);
                    entry.put("artist", item.artist);
                    entry.put("year", item.year);
                    array.put(entry);
                }
                out.put("items", array);
                out.put("order", new JSONArray(playlist.order));
                OutputStream stream = new FileOutputStream(context.getFileStreamPath(fileName));
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                state = LoaderState.FINISHED;
            } catch (JSONException | IOException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
