/*
 * Launches EasyVideoPlayActivity under Robolectric with ShadowMediaPlayer and checks its playback
 * against the activity lifecycle. setUp registers media info for the clip path and keeps the last
 * created MediaPlayer in player. launch runs the activity through setup, then idles the main
 * looper for one second so asynchronous preparation can finish before any assertion.
 */
package com.mellenix.mask.forest.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EasyVideoPlayActivityTest {

    private static final String VIDEO = "/sdcard/Movies/clip.mp4";

    private MediaPlayer player;

    @Before
    public void setUp() {
        // The media info gives the path a duration of 60000 ms and a preparation delay of 100 ms,
        // well inside the one second that launch idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(60000, 100));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    private ActivityController<EasyVideoPlayActivity> launch(Intent intent) {
        ActivityController<EasyVideoPlayActivity> controller =
                Robolectric.buildActivity(EasyVideoPlayActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller;
    }

    @Test
    public void playsTheVideoAndFollowsTheLifecycle() {
        ActivityController<EasyVideoPlayActivity> controller = launch(
                new Intent(RuntimeEnvironment.getApplication(), EasyVideoPlayActivity.class).putExtra("vid", VIDEO));
        EasyVideoPlayActivity activity = controller.get();
        assertTrue(activity.videoPlayerIJK.isPlaying());
        assertFalse(player.isLooping());

        controller.pause();
        assertFalse(player.isPlaying());
        // A position above zero shows that playback ran during the launch idle. The five-second
        // idle while paused must not move it, so resume continues from the same point.
        int position = player.getCurrentPosition();
        assertTrue(position > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.resume();
        assertTrue(player.isPlaying());
        assertEquals(position, player.getCurrentPosition());
    }

    @Test
    public void withoutAVideoIdNothingPlays() {
        // With no vid extra, playback stays off both after launch and after a pause and resume.
        ActivityController<EasyVideoPlayActivity> controller = launch(
                new Intent(RuntimeEnvironment.getApplication(), EasyVideoPlayActivity.class));
        assertFalse(controller.get().videoPlayerIJK.isPlaying());
        controller.pause().resume();
        assertFalse(controller.get().videoPlayerIJK.isPlaying());
    }
}
