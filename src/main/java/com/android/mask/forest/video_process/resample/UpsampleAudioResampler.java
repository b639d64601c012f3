/*
 * Walks the input one frame at a time and keeps a running count of output frames written. Each
 * input frame is repeated until that count reaches frame*outputRate/inputRate, so rounding does
 * not build up across frames.
 */
package com.android.mask.forest.video_process.resample;

import androidx.annotation.NonNull;

import java.nio.Buffer;
import java.nio.ShortBuffer;

/**
 * Raises the rate by repeating each input frame until the output has caught up with its time.
 */
public class UpsampleAudioResampler implements AudioResampler {

    @Override
    public void resample(@NonNull ShortBuffer in, int inputSampleRate, @NonNull ShortBuffer out,
                         int outputSampleRate, int channelCount) {
        int inFrames = in.remaining() / channelCount;
        short[] frameSamples = new short[channelCount];
        long written = 0;
        for (int frame = 1; frame <= inFrames; frame++) {
            in.get(frameSamples);
            // From 32000 to 48000 the targets run 1, 3, 4, 6, so frames are written once, twice,
            // once, twice; 300 input frames end at 450.
            for (long until = (long) frame * outputSampleRate / inputSampleRate; written < until; written++) {
                out.put(frameSamples);
            }
        }
        ((Buffer) in).position(in.limit());
    }
}
