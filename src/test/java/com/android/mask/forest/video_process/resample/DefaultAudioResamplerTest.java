/*
 * Runs one stereo input through each branch of DefaultAudioResampler. It checks that all input is
 * consumed and that the output frame count follows the rate ratio.
 */
package com.android.mask.forest.video_process.resample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.nio.ShortBuffer;

public class DefaultAudioResamplerTest {

    /** Resamples 300 stereo frames, each (f, -f), and checks the frame count and that frames stay whole. */
    private static void assertFrames(int inputRate, int outputRate, int expectedFrames) {
        ShortBuffer in = ShortBuffer.allocate(600);
        for (short frame = 0; frame < 300; frame++) {
            in.put(frame).put((short) -frame);
        }
        in.flip();
        ShortBuffer out = ShortBuffer.allocate(1200);
        new DefaultAudioResampler().resample(in, inputRate, out, outputRate, 2);
        assertFalse(in.hasRemaining());
        assertEquals(expectedFrames * 2, out.position());
        for (int i = 0; i < out.position(); i += 2) {
            // Each frame is (f, -f), so a right sample equal to minus its left shows that no frame
            // was split or shifted by a channel.
            assertEquals(-out.get(i), out.get(i + 1));
        }
    }

    @Test
    public void convertsTheFrameCountInTheRatioOfTheRates() {
        // 300 frames give 300*32000/48000 = 200 and 300*48000/32000 = 450; equal rates keep all
        // 300.
        assertFrames(48000, 32000, 200);
        assertFrames(32000, 48000, 450);
        assertFrames(44100, 44100, 300);
    }
}
