/*
 * Routes each resample call by comparing the two rates, and passes every argument through
 * unchanged to one of the DOWNSAMPLE, UPSAMPLE or PASSTHROUGH resamplers it inherits from
 * AudioResampler.
 */
package com.android.mask.forest.video_process.resample;

import androidx.annotation.NonNull;

import java.nio.ShortBuffer;

/**
 * Picks the shared resampler that fits the two rates.
 */
public class DefaultAudioResampler implements AudioResampler {

    @Override
    public void resample(@NonNull ShortBuffer in, int inputSampleRate, @NonNull ShortBuffer out,
                         int outputSampleRate, int channelCount) {
        // For example, 48000 to 32000 takes this branch, while 44100 to 44100 falls through to the
        // copy.
        if (inputSampleRate > outputSampleRate) {
            DOWNSAMPLE.resample(in, inputSampleRate, out, outputSampleRate, channelCount);
        } else if (inputSampleRate < outputSampleRate) {
            UPSAMPLE.resample(in, inputSampleRate, out, outputSampleRate, channelCount);
        } else {
            PASSTHROUGH.resample(in, inputSampleRate, out, outputSampleRate, channelCount);
        }
    }
}
