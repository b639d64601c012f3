/*
 * Converts 16-bit audio samples in a ShortBuffer from one sample rate to another; three shared
 * constant instances are named for downsampling, upsampling and passthrough.
 */
package com.android.mask.forest.video_process.resample;

import androidx.annotation.NonNull;

import java.nio.ShortBuffer;

public interface AudioResampler {
  AudioResampler DOWNSAMPLE = new DownsampleAudioResampler();
  AudioResampler UPSAMPLE = new UpsampleAudioResampler();
  AudioResampler PASSTHROUGH = new PassThroughAudioResampler();

  void resample(@NonNull ShortBuffer in, int inputSampleRate, @NonNull ShortBuffer out,
      int outputSampleRate, int channelCount);
}
