package com.taldenix.jazzybsongs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the items of a playlist with MediaPlayer: bound by the activity for its state, started
 * with the play, pause, stop, previous and next actions. Every change is broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * State names are broadcast as strings, so renaming a constant changes what receivers see.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.taldenix.jazzybsongs.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.taldenix.jazzybsongs.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.taldenix.jazzybsongs.audio.action.STOP";
    private static final String ACTION_PREV = "com.taldenix.jazzybsongs.audio.action.PREV";
    private static final String ACTION_NEXT = "com.taldenix.jazzybsongs.audio.action.NEXT";
    private static final String EXTRA_CURRENT_ITEM = "com.taldenix.jazzybsongs.extra.CURRENT_ITEM";

    /** Where in the track the next playback starts, in milliseconds. */
    int startPosition;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private boolean prepared;
    private boolean cacheEnabled;
    private AudioItem currentItem;
    private String nowPlayingText = "";

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    int getCurrentPosition() {
        // -1 until the player is prepared.
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = broadcastIntent(Audio264128.AUDIO_BROADCAST_ACTION_POSITION_CHANGED);
            intent.putExtra(Audio264128.AUDIO_BROADCAST_EXTRA_SEEK_POSITION, position);
            sendBroadcast(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action) && playlist != null) {
            int index = intent.getIntExtra(Audio264128.AUDIO_SERVICE_EXTRA_TRACK_INDEX, -1);
            // An index outside the list falls back to the current index, or to 0.
            if (!playlist.isValidIndex(index)) {
                index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
            }
            // The same paused track resumes from where it paused instead of being prepared again.
            if (isPaused() && AudioItem.isSame(currentItem, playlist.getItem(index))) {
                player.start();
                setPlaybackState(PlaybackState.Playing);
            } else {
                playlist.setCurrentIndex(index);
                play();
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (isPlaying()) {
                player.pause();
                setPlaybackState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            if (playlist.next(Playlist.PlaylistAdvanceReason.MANUAL)) {
                playOrMark();
            }
        } else if (ACTION_PREV.equals(action) && playlist != null) {
            // At the start of the list, previous restarts the current track instead.
            if (playlist.previous()) {
                playOrMark();
            } else {
                seekTo(0);
            }
        }
        return START_NOT_STICKY;
    }

    /** Plays the new current item, or while stopped only tells the list that it moved. */
    private void playOrMark() {
        // Stopped is broadcast again so receivers can refresh after the list moved; no player is
        // created.
        if (isStopped()) {
            setPlaybackState(PlaybackState.Stopped);
        } else {
            play();
        }
    }

    /** Plays the playlist's current item from startPosition. */
    private void play() {
        // The old player is released first so that only one exists at a time.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        // An empty list, or no current item, stops instead of playing.
        if (currentItem == null) {
            stop();
            return;
        }
        nowPlayingText = currentItem.title != null ? currentItem.title : currentItem.uri;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(currentItem.getAssetPath(playlist.resourceFolder));
                player.setDataSource(afd);
                // The caller may close the descriptor as soon as setDataSource returns.
                afd.close();
            } else if (currentItem.isRemote()) {
                player.setDataSource(currentItem.uri);
            } else {
                player.setDataSource(AudioItem.getLocalPath(currentItem.uri));
            }
        } catch (Exception e) {
            // Any failure here, including a missing asset, stops playback and broadcasts an error.
            fail(e.getMessage());
            return;
        }
        // The state, track and text are broadcast before prepareAsync, so receivers know the track
        // before onPrepared can fire.
        setPlaybackState(PlaybackState.Preparing);
        sendBroadcast(broadcastIntent(Audio264128.AUDIO_BROADCAST_ACTION_TRACK_CHANGED));
        Intent textIntent = broadcastIntent(Audio264128.AUDIO_BROADCAST_ACTION_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(Audio264128.AUDIO_BROADCAST_EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        sendBroadcast(textIntent);
        player.prepareAsync();
    }

    private void stop() {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
    }

    /** Stops playback and broadcasts why. */
    private void fail(String reason) {
        stop();
        // currentItem survives stop, so the message names the track that failed.
        String title = currentItem != null ? currentItem.title : "";
        Intent intent = broadcastIntent(Audio264128.AUDIO_BROADCAST_ACTION_ERROR);
        intent.putExtra(Audio264128.AUDIO_BROADCAST_EXTRA_ERROR_MESSAGE,
            "Unable to play " + title + (reason != null ? ": " + reason : ""));
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        // Cleared before release so that getCurrentPosition and getDuration never touch a released
        // player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The playlist keeps its own copy of the state.
            playlist.playbackState = state;
        }
        Intent intent = broadcastIntent(Audio264128.AUDIO_BROADCAST_ACTION_STATE_CHANGED);
        intent.putExtra(Audio264128.AUDIO_BROADCAST_EXTRA_STATE, state.name());
        intent.putExtra(Audio264128.AUDIO_BROADCAST_EXTRA_PLAYER_TYPE, 0);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
    }

    private static Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The seek is made before start, so playback begins at startPosition.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setPlaybackState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist decides whether to advance at the end of a track; when it does not,
        // playback stops.
        if (playlist != null && playlist.next(Playlist.PlaylistAdvanceReason.TRACK_ENDED)) {
            play();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(null);
        // Returning true marks the error as handled, so onCompletion does not follow it.
        return true;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }
}
