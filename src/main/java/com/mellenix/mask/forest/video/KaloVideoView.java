/*
 * Wraps one MediaPlayer in a SurfaceView: the surface callbacks attach and detach the player's
 * display, setVideoId stores the source, and start opens it and prepares it asynchronously. The
 * prepared listener, start and resume share prepared and playWhenReady. Because of that, a resume
 * that comes before preparation ends is kept and then honoured by the listener.
 */
package com.mellenix.mask.forest.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows one video and plays it with Android's MediaPlayer. The video id is the video's path or
 * URI; with no id nothing plays.
 */
public class KaloVideoView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "KaloVideoView";

    private final MediaPlayer player = new MediaPlayer();
    private String videoId;
    private boolean prepared;
    private boolean playWhenReady;

    public KaloVideoView(Context context) {
        super(context);
        getHolder().addCallback(this);
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (playWhenReady) {
                mp.start();
            }
        });
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    /** Opens the video; with playWhenReady it plays as soon as it is prepared. */
    public void start(boolean playWhenReady) {
        // With no id the player never gets a source, so prepared stays false and resume only
        // records the wish to play.
        if (videoId == null) {
            return;
        }
        this.playWhenReady = playWhenReady;
        try {
            player.setDataSource(getContext(), Uri.parse(videoId));
            // prepareAsync returns at once; playback begins in the prepared listener, not here.
            player.prepareAsync();
        } catch (IOException e) {
            Log.w(TAG, "Cannot open video " + videoId, e);
        }
    }

    public void setLooping(boolean looping) {
        player.setLooping(looping);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void pause() {
        player.pause();
    }

    /** Continues from where it stopped, or, while still preparing, once it is prepared. */
    public void resume() {
        playWhenReady = true;
        if (prepared) {
            player.start();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The display follows the surface's lifetime: it is set when the surface is created and
        // cleared when it is destroyed.
        player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        player.setDisplay(null);
    }
}
