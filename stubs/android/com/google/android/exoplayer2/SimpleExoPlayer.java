// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.SimpleExoPlayer (2.8/2.9 are not served). It decodes nothing:
// prepare() opens the media source in the background (for HTTP: the request with its headers) and the
// player turns READY when that succeeds, IDLE when it fails; listeners hear each state change on the
// thread that made the player.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaSource mediaSource;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private long positionMs;

    SimpleExoPlayer() {
    }

    @Override
    public void prepare(MediaSource source) {
        mediaSource = source;
        positionMs = 0;
        setPlaybackState(STATE_BUFFERING);
        new Thread(() -> {
            boolean opened;
            try {
                source.open();
                opened = true;
            } catch (IOException e) {
                opened = false;
            }
            final int state = opened ? STATE_READY : STATE_IDLE;
            handler.post(() -> {
                if (mediaSource == source) {
                    setPlaybackState(state);
                }
            });
        }).start();
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            notifyListeners();
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        // Only records the position, which ExoPlayer would use to seek the loaded media, possibly
        // reporting buffering again.
        this.positionMs = positionMs;
    }

    @Override
    public void stop() {
        mediaSource = null;
        setPlaybackState(STATE_IDLE);
    }

    @Override
    public void release() {
        mediaSource = null;
        playbackState = STATE_IDLE;
        listeners.clear();
    }

    private void setPlaybackState(int state) {
        if (playbackState != state) {
            playbackState = state;
            notifyListeners();
        }
    }

    private void notifyListeners() {
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
