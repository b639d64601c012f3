/*
 * Shows one video full screen, starting playback of the id passed in the "vid" intent extra when
 * the activity is created, then pausing and resuming it with the activity's lifecycle.
 */
package com.mellenix.mask.forest.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.mellenix.mask.forest.video.KaloVideoView;

public class EasyVideoPlayActivity extends AppCompatActivity {

    public KaloVideoView videoPlayerIJK;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        videoPlayerIJK = new KaloVideoView(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        videoPlayerIJK.setLayoutParams(lp);
        setContentView(videoPlayerIJK);
        // getStringExtra returns null when the intent has no "vid" extra, and that null is passed
        // on unchanged.
        videoPlayerIJK.setVideoId(intent.getStringExtra("vid"));
        videoPlayerIJK.start(true);
        videoPlayerIJK.setLooping(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The playing check means pause is called only on a player that is currently playing.
        if (videoPlayerIJK != null && videoPlayerIJK.isPlaying()) {
            videoPlayerIJK.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume is called only when the player is not playing, so playback already running from
        // onCreate is left as it is.
        if (videoPlayerIJK != null && !videoPlayerIJK.isPlaying()) {
            videoPlayerIJK.resume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
