/*
 * Bulk-copies every remaining sample of in to out, ignoring both rates and the channel count; out
 * needs room for all of them or the put throws.
 */
package com.android.mask.forest.video_process.resample;

import androidx.annotation.NonNull;

import java.nio.ShortBuffer;

/**
 * Copies the samples as they are, for equal rates.
 */
public class PassThroughAudioResampler implements AudioResampler {

    @Override
    public void resample(@NonNull ShortBuffer in, int inputSampleRate, @NonNull ShortBuffer out,
                         int outputSampleRate, int channelCount) {
        out.put(in);
    }
}
