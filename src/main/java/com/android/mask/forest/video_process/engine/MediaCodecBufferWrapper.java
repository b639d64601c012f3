/*
 * Holds one MediaCodec and forwards index lookups to its getInputBuffer and getOutputBuffer, so
 * callers reach codec buffers through this object instead of the codec.
 */
package com.android.mask.forest.video_process.engine;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Gives a codec's input and output buffers by index.
 */
public class MediaCodecBufferWrapper {

    private final MediaCodec codec;

    public MediaCodecBufferWrapper(MediaCodec codec) {
        this.codec = codec;
    }

    public ByteBuffer getInputBuffer(int index) {
        return codec.getInputBuffer(index);
    }

    public ByteBuffer getOutputBuffer(int index) {
        return codec.getOutputBuffer(index);
    }
}
