package com.android.mask.forest.video_process.engine;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

import com.android.mask.forest.video_process.resample.DefaultAudioResampler;

/**
 * Moves decoded audio from the decoder to the encoder, resampling and remixing channels on the
 * way. Samples that do not fit one encoder input buffer wait in overflow and are sent first on the
 * next call.
 */
public class AudioChannel {

    public static final int BUFFER_INDEX_END_OF_STREAM = -1;
    public static final long MICROS_PER_SECOND = 1000000L;
    public static final int STEREO_CHANNEL_COUNT = 2;

    public MediaFormat inputFormat;
    public final MediaCodec decoder;
    public final MediaCodec encoder;
    public final MediaFormat outputFormat;
    public final MediaCodecBufferWrapper decoderBuffers;
    public final MediaCodecBufferWrapper encoderBuffers;
    /**
     * Entries are recycled here so that a new BufferEntry is not allocated for every decoder
     * output.
     */
    public final Queue<BufferEntry> freeBuffers = new ArrayDeque<>();
    public final Queue<BufferEntry> pendingBuffers = new ArrayDeque<>();
    public final BufferEntry overflow = new BufferEntry();

    public BufferEntry tmpOutputBuffer;

    public DefaultAudioResampler resampler = new DefaultAudioResampler();
    public AudioRemixer remixer;

    public int inSampleRate;
    public int outSampleRate;
    public int inChannelCount;
    public int outChannelCount;
    public MeidaFormatDetermineListener formatListener;


    public AudioChannel(MediaCodec decoder, MediaCodec encoder,
                        MediaFormat outputFormat) {
        this.decoder = decoder;
        this.encoder = encoder;
        this.outputFormat = outputFormat;
        decoderBuffers = new MediaCodecBufferWrapper(decoder);
        encoderBuffers = new MediaCodecBufferWrapper(encoder);
    }

    /**
     * Must run after onFormatChanged or it throws. An index of -1 marks end of stream and is
     * stored with a null buffer.
     */
    public void queueDecoderOutput(int bufferIndex, long presentationTimeUs) {
        if (inputFormat == null)
            throw new RuntimeException("Buffer received before format!");
        ByteBuffer buffer = bufferIndex == BUFFER_INDEX_END_OF_STREAM ? null : decoderBuffers.getOutputBuffer(bufferIndex);
        logByteBuffer("decoder output buffer", buffer);

        BufferEntry entry = freeBuffers.poll();
        if (entry == null) entry = new BufferEntry();
        entry.bufferIndex = bufferIndex;
        entry.presentationTimeUs = presentationTimeUs;
        entry.buffer = buffer == null ? null : buffer.asShortBuffer();

        if (overflow.buffer == null && buffer != null) {
            // The overflow is sized once, from the capacity of the first buffer with samples. Clear
            // then flip leaves position and limit at 0, so hasRemaining is false until samples are
            // written.
            overflow.buffer = ByteBuffer.allocateDirect(buffer.capacity()).order(ByteOrder.nativeOrder()).asShortBuffer();
            logShortBuffer("mOverflowBuffer created", overflow.buffer);
            // Make sure the overflow starts off empty, flipped and ready for writing.
            ((Buffer) overflow.buffer).clear().flip();
            logShortBuffer("mOverflowBuffer after flip", overflow.buffer);
        }
        pendingBuffers.add(entry);
    }

    /**
     * Copies at most outBuff.capacity() samples from the overflow into outBuff. If the overflow
     * held more than that, the rest is discarded. The returned time is the overflow start time
     * plus the time of its current position.
     */
    public final long drainOverflow(ShortBuffer outBuff) {
        ShortBuffer overflowBuff = overflow.buffer;
        int originalOverflowLimit = overflowBuff.limit();
        int overflowSize = overflowBuff.remaining();
        logShortBuffer("drainOverflow, overflowBuff,", overflowBuff);
        long startTimeUs = overflow.presentationTimeUs;
        long endTimeUs = startTimeUs + positionToTimeUs(overflowBuff.position(), outSampleRate, outChannelCount);
        ((Buffer) outBuff).clear();
        // Limit the overflow buffer to the capacity of outBuff and copy it over.
        ((Buffer) overflowBuff).limit(Math.min(originalOverflowLimit, outBuff.capacity()));
        outBuff.put(overflowBuff);
        if (overflowSize > outBuff.capacity()) {
            // Drop whatever is left in the overflow buffer.
            ((Buffer) overflowBuff).clear().limit(0);
        } else {
            // Restore the original limit of the overflow buffer.
            ((Buffer) overflowBuff).limit(originalOverflowLimit);
        }
        return endTimeUs;
    }


    /**
     * Queues at most one encoder input buffer per call. The overflow is always drained before the
     * next pending entry, so samples stay in order. Returns false when there is nothing to send,
     * when no encoder buffer frees up within timeoutUs, or once end of stream is queued.
     */
    public boolean feedEncoder(long timeoutUs) {
        boolean hasOverflow = overflow.buffer != null && overflow.buffer.hasRemaining();
        if (pendingBuffers.isEmpty() && !hasOverflow) {
            return false;
        }
        int index = encoder.dequeueInputBuffer(timeoutUs);
        if (index < 0) {
            return false;
        }
        final ShortBuffer outBuff = encoderBuffers.getInputBuffer(index).asShortBuffer();
        logShortBuffer("input buffer from encoder", outBuff);
        if ( hasOverflow ) {
            long inPresentationTimeUs = drainOverflow(outBuff);
            // Codec sizes are in bytes and the position is in shorts, hence times 2.
            encoder.queueInputBuffer(index, 0, outBuff.position() * 2, inPresentationTimeUs, 0);
            return true;
        }
        BufferEntry entry = pendingBuffers.poll();
        if (entry.bufferIndex == BUFFER_INDEX_END_OF_STREAM) {
            // End of stream reaches the encoder as an empty buffer with the EOS flag. Index -1 is
            // never released to the decoder.
            encoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return false;
        }
        logShortBuffer("decoderOutputBuffer", entry.buffer);
        // Allocated once, at four times the capacity of the first decoder buffer, to leave room when
        // resampling raises the rate. Later calls compact it so that unread samples stay at the
        // front.
        if (tmpOutputBuffer == null) {
            tmpOutputBuffer = new BufferEntry();
            tmpOutputBuffer.bufferIndex = entry.bufferIndex;
            tmpOutputBuffer.buffer = ByteBuffer.allocateDirect(entry.buffer.capacity() * 4).order(ByteOrder.nativeOrder()).asShortBuffer();

        } else {
            tmpOutputBuffer.buffer.compact();
        }
        tmpOutputBuffer.presentationTimeUs = entry.presentationTimeUs;
        // Resample the decoded audio to match the rate required by the encoder
        logShortBuffer("tmpOutputbuffer before resample", tmpOutputBuffer.buffer);
        resampler.resample(entry.buffer, inSampleRate, tmpOutputBuffer.buffer, outSampleRate, inChannelCount);
        logShortBuffer("tmpOutputbuffer after resample", tmpOutputBuffer.buffer);
        ((Buffer)tmpOutputBuffer.buffer).flip();
        logShortBuffer("tmpOutputbuffer after flip", tmpOutputBuffer.buffer);
        logShortBuffer("endcoderInputBuffer", outBuff);
        long inPresentationTimeUs = remixAndMaybeFillOverflow(tmpOutputBuffer, outBuff);
        encoder.queueInputBuffer(index, 0, outBuff.position() * 2, inPresentationTimeUs, 0);
        // Released only after the samples were copied, because entry.buffer is a view of the
        // decoder's memory.
        decoder.releaseOutputBuffer(entry.bufferIndex, false);
        freeBuffers.add(entry);
        return true;
    }


    /**
     * Remix the tmpOutputbuffer of decoder into the outbuff, the data size is limited by outbuff's capacity.
     * If the remaining of tmpOuputBuffer > capacity of outbuff, remaining will be filled into overflowbuffer,
     * otherwise outBuffer will be filled.
     */
    public final long remixAndMaybeFillOverflow(BufferEntry tmpOutBufferEntry, ShortBuffer outbuff) {
        ShortBuffer decoderBuffer = tmpOutBufferEntry.buffer;
        ShortBuffer overflowBuffer = overflow.buffer;
        ((Buffer) outbuff).clear();
        logShortBuffer("remixAndMaybeFillOverflow/decoderBuffer", decoderBuffer);
        logShortBuffer("remixAndMaybeFillOverflow/encoderBuffer", outbuff);
        if (decoderBuffer.remaining() > outbuff.remaining()) {
            // Not enough space left to hold all the samples from the decoder in the encoder's
            // input buffer. We will truncate the decoder's buffer limit so that only as much as
            // will fit in the encoder is retrieved then fill the remaining space in overflow.
            final int decoderBufferLimit = decoderBuffer.limit();
            // Truncate the decoder's buffer to the remaining space in the encoder.
            ((Buffer) decoderBuffer).limit(outbuff.capacity());
            remixer.remix(decoderBuffer, outbuff);
            ((Buffer) decoderBuffer).limit(decoderBufferLimit);
            // The overflow's timestamp is the entry's time plus the time of the samples already
            // consumed.
            long overflowTimeUs = positionToTimeUs(decoderBuffer.position(), outSampleRate, this.inChannelCount);
            // Compact keeps any overflow not yet drained and appends the new samples after it.
            // Flip then readies it for drainOverflow.
            overflowBuffer.compact();
            remixer.remix(decoderBuffer, overflowBuffer);
            logShortBuffer("overflowBuffer after write", overflowBuffer);
            ((Buffer)overflowBuffer).flip();
            logShortBuffer("overflowBuffer after flip", overflowBuffer);
            overflow.presentationTimeUs = tmpOutBufferEntry.presentationTimeUs + overflowTimeUs;
        } else {
            remixer.remix(decoderBuffer, outbuff);
        }
        // Always the entry's own start time, which is the time of the samples placed in outbuff.
        return tmpOutBufferEntry.presentationTimeUs;
    }


    /**
     * Takes rates and channel counts from the decoder's new format and the fixed output format.
     * Only mono and stereo are accepted. For example, 2 in and 1 out picks DOWNMIX.
     */
    public void onFormatChanged(MediaFormat format) {
        inputFormat = format;
        // The listener must be set first, or this throws a NullPointerException. It is called
        // before validation, so it also sees formats that are rejected below.
        formatListener.onDetermined(inputFormat);
        inSampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        outSampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        inChannelCount = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        outChannelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        if (inChannelCount != 1 && inChannelCount != STEREO_CHANNEL_COUNT) {
            throw new UnsupportedOperationException("Input channel count (" + inChannelCount + ") not supported.");
        }
        if (outChannelCount != 1 && outChannelCount != STEREO_CHANNEL_COUNT) {
            throw new UnsupportedOperationException("Output channel count (" + outChannelCount + ") not supported.");
        }
        if (inChannelCount > outChannelCount) {
            remixer = AudioRemixer.DOWNMIX;
        } else if (inChannelCount < outChannelCount) {
            remixer = AudioRemixer.UPMIX;
        } else {
            remixer = AudioRemixer.PASSTHROUGH;
        }
        overflow.presentationTimeUs = 0;
    }

    public static void logByteBuffer(String name, ByteBuffer byteBuffer) {
        // Does nothing.
    }

    public static void logShortBuffer(String name, ShortBuffer shortBuffer) {
        // Does nothing.
    }

    public static long positionToTimeUs(int position, int sampleRate, int channelCount) {
        return position * MICROS_PER_SECOND / sampleRate / channelCount;
    }

    /**
     * One audio block: its sample view, its time in microseconds, and its decoder output index,
     * which is -1 for end of stream.
     */
    public static class BufferEntry {
        public ShortBuffer buffer;
        public long presentationTimeUs;
        public int bufferIndex;
    }

    public void setFormatListener(MeidaFormatDetermineListener formatListener) {
        this.formatListener = formatListener;
    }

    public interface MeidaFormatDetermineListener {
        void onDetermined(MediaFormat format);
    }
}
