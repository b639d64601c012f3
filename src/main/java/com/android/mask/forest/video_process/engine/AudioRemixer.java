/*
 * Defines a remix step that moves samples from in to out while changing the channel count, plus
 * three ready lambdas that halve, double or keep it. Each loop is bounded by both buffers'
 * remaining space, so it stops before out would overflow.
 */
package com.android.mask.forest.video_process.engine;

import java.nio.ShortBuffer;

/**
 * Converts the channel layout of samples. A remix converts the whole frames that fit in out and
 * leaves the rest unread in in.
 */
public interface AudioRemixer {

    /** Stereo to mono: each frame becomes the mean of its two channels. */
    AudioRemixer DOWNMIX = (in, out) -> {
        // Example: 7 samples in and 10 free out give min(3, 10) = 3 frames, and the seventh sample
        // stays unread.
        int frames = Math.min(in.remaining() / 2, out.remaining());
        for (int i = 0; i < frames; i++) {
            out.put((short) ((in.get() + in.get()) / 2));
        }
    };

    /** Mono to stereo: each sample goes to both channels. */
    AudioRemixer UPMIX = (in, out) -> {
        int frames = Math.min(in.remaining(), out.remaining() / 2);
        for (int i = 0; i < frames; i++) {
            short sample = in.get();
            out.put(sample).put(sample);
        }
    };

    /** Same layout on both sides: copies as much as fits. */
    AudioRemixer PASSTHROUGH = (in, out) -> {
        int samples = Math.min(in.remaining(), out.remaining());
        for (int i = 0; i < samples; i++) {
            out.put(in.get());
        }
    };

    void remix(ShortBuffer in, ShortBuffer out);
}
