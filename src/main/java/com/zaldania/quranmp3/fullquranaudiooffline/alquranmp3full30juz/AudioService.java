/*
 * Plays a playlist's tracks one at a time, building a new MediaPlayer for each track, and reports
 * every change by broadcast. Bound screens hand over the Playlist and the auto-play flag; start
 * intents carrying the action constants then drive play, pause, stop, next and previous through
 * onStartCommand. playTrack opens either an asset under the playlist folder or a URI and prepares
 * it asynchronously. onPrepared then starts playback and the position broadcasts, and onCompletion
 * asks the playlist for the next track. The state, prepared and currentItem fields are shared by
 * all these paths, and setState copies each new state into the playlist.
 */
package com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist through MediaPlayer. Screens bind to it, hand it their
 * playlist and send it play, pause, stop, next and previous actions; it reports by broadcast.
 * The playlist stays in the service while screens change.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared, and Paused is reached only from Playing,
     * through pause.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.zaldania.quranmp3.fullquranaudiooffline.alquranmp3full30juz";

    /**
     * START acts only when auto-play was set and nothing is playing; each other action maps onto
     * one private control.
     */
    static final String ACTION_START = PREFIX + ".audio.action.START";
    static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + ".audio.action.PREVIOUS";

    /**
     * TRACK_INDEX is read from incoming PLAY intents; every other extra is put on outgoing
     * broadcasts.
     */
    static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + ".extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PREFIX + ".extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + ".extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PREFIX + ".extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + ".extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";

    /**
     * broadcast() adds CATEGORY_DEFAULT to each of these, so a receiver's filter must list that
     * category to match.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + ".broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + ".broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + ".broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

    /**
     * Track played by a play action whose TRACK_INDEX is missing or not in the playlist.
     */
    public int startIndex;

    /**
     * Null until a screen sets it, and every path that reads it checks for null first; playTrack
     * is reached only after such a check.
     */
    private Playlist playlist;
    /**
     * Cleared by the first START that acts on it, so one request auto-plays once.
     */
    private boolean autoPlay;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer; position, duration, seek and resume
     * all wait for it.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Built on the thread that creates the service, so ticks and their removal run on that
     * thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Reposts itself every 1000 ms while Playing and ends on the first tick after the state leaves
     * Playing; pause, stop and onDestroy also remove it directly.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(positionUpdater, 1000);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, matches no branch and just returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The index is -1 when TRACK_INDEX is absent; play() then falls back to startIndex or
            // 0.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // MANUAL lets a next press move on even under ONE_TRACK; -1 at the end of a
                // non-repeating playlist leaves playback as it is.
                int index = playlist.next(Playlist.AdvanceReason.MANUAL);
                if (index != -1) {
                    playTrack(index);
                }
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // Before the first track this returns -1 unless the mode is ALL_TRACKS, and
                // playback is then left unchanged.
                int index = playlist.previous();
                if (index != -1) {
                    playTrack(index);
                }
            }
        } else if (ACTION_START.equals(action)) {
            // Cleared before playing so a repeated START cannot restart the track; a paused
            // current track resumes in place through play().
            if (autoPlay && playlist != null && state != PlaybackState.Playing) {
                autoPlay = false;
                play(playlist.getCurrentIndex());
            }
        }
        // Not sticky, so a killed service is not recreated until something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the self-posting ticks before the player goes away, so no broadcasts are posted
        // after destruction.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * When set, the next START action resumes the playlist's current track.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the current track plays from the network.
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset() && state != PlaybackState.Stopped;
    }

    /**
     * True when a track is prepared, so position and duration are known.
     */
    public boolean hasTrack() {
        return prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Position in ms, or -1 without a prepared track. */
    public int getPosition() {
        // releasePlayer clears prepared before dropping the player, so a released player is never
        // queried here.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, or -1 without a prepared track. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // Broadcasts at once so screens show the new position without waiting up to a second
            // for the next tick.
            player.seekTo(position);
            broadcastPosition();
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * A paused track resumes when it is the one asked for; any other index starts that track.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: with 5 tracks, index -1 and startIndex 7 give 0, while startIndex 3 gives
            // 3.
            index = playlist.isValidIndex(startIndex) ? startIndex : 0;
        }
        // Resumes in place only when all four conditions hold; a playlist swapped by setPlaylist
        // fails the last check, so the track is reopened from the start.
        if (state == PlaybackState.Paused && prepared && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            // Restarts the ticks that pause removed.
            handler.post(positionUpdater);
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        // Sets the index first so the playlist's current track matches the item that gets loaded.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Sets prepared to false, so nothing queries the new player until its onPrepared runs.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        nowPlayingText = currentItem.title != null ? currentItem.title : "";
        // The track and title broadcasts go out before the source is opened, so screens update
        // even if opening fails; ERROR then follows.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(text);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "music" and uri "01.mp3" give "music/01.mp3"; a null or empty
                // folder uses the uri unchanged.
                String path = folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The caller owns this descriptor, and MediaPlayer allows closing it once
                    // setDataSource returns.
                    afd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing is broadcast before prepareAsync; onPrepared later moves the state to
            // Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            // Uses toString when the exception carries no message.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void pause() {
        // Does nothing while Preparing, Paused or Stopped.
        if (state == PlaybackState.Playing) {
            player.pause();
            handler.removeCallbacks(positionUpdater);
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        // Repeated stops send only one STOPPED broadcast.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before start so position reads work from the first tick.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
        handler.post(positionUpdater);
    }

    /**
     * Moves on as the playlist's repeat mode says, and stops after the last track when there is
     * no next one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // TRACK_ENDED lets ONE_TRACK return the same index, which playTrack reopens from the
        // start; -1 stops playback.
        int index = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (index != -1) {
            playTrack(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail(getString(R.string.audio_error_playing, currentItem != null ? currentItem.title : ""));
        return true;
    }

    private void fail(String message) {
        // Stopping first means receivers get the STATE_CHANGED broadcast before ERROR.
        stop();
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(error);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copies the state into the playlist object that screens hold.
            playlist.playbackState = newState;
        }
        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, newState.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, 0);
        changed.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcast(changed);
    }

    private void broadcastPosition() {
        Intent position = new Intent(BROADCAST_POSITION_CHANGED);
        // The position is -1 when no track is prepared.
        position.putExtra(EXTRA_SEEK_POSITION, getPosition());
        broadcast(position);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
