/*
 * Works out the output frame count from the rate ratio and reads each kept frame by absolute
 * index, so in's position stays put during the loop. It then moves the position to the limit,
 * which marks all input as consumed, including any partial trailing frame.
 */
package com.android.mask.forest.video_process.resample;

import androidx.annotation.NonNull;

import java.nio.Buffer;
import java.nio.ShortBuffer;

/**
 * Lowers the rate by keeping, for each output frame, the input frame at the same time and
 * dropping the others.
 */
public class DownsampleAudioResampler implements AudioResampler {

    @Override
    public void resample(@NonNull ShortBuffer in, int inputSampleRate, @NonNull ShortBuffer out,
                         int outputSampleRate, int channelCount) {
        int inFrames = in.remaining() / channelCount;
        int outFrames = (int) ((long) inFrames * outputSampleRate / inputSampleRate);
        for (int frame = 0; frame < outFrames; frame++) {
            // With 48000 to 32000, output frame 1 reads input frame 1*48000/32000 = 1 and frame 2
            // reads frame 3. The long casts keep frame*rate from overflowing int.
            int start = in.position() + (int) ((long) frame * inputSampleRate / outputSampleRate) * channelCount;
            for (int channel = 0; channel < channelCount; channel++) {
                out.put(in.get(start + channel));
            }
        }
        ((Buffer) in).position(in.limit());
    }
}
