/*
 * Exercises AudioChannel under Robolectric, with shadow codecs that copy input to output.
 * transcode plays a transcoder's loop: it queues chunks into the decoder and hands the decoder's
 * format change, buffer indexes and end of stream to the channel. It then lets the channel fill
 * encoder buffers and drains the encoder while recording times and end of stream.
 */
package com.android.mask.forest.video_process.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioChannelTest {

    private static final String MIME = "audio/raw";

    /**
     * Filled by the format listener and the encoder drain loop, and read after transcode returns.
     * transcode never resets the end-of-stream flag, so a test clears it before a second call.
     */
    private MediaFormat seenFormat;
    private final List<Long> encoderTimesUs = new ArrayList<>();
    private boolean encoderGotEndOfStream;

    /**
     * Drives the channel as a transcoder does, with decoders of 4000-byte buffers and codecs that
     * copy their input, and returns the samples that reach the encoder's output.
     */
    private ShortBuffer transcode(MediaFormat in, MediaFormat out, int encoderBufferBytes, short[]... chunks)
            throws IOException {
        // A 4000-byte decoder buffer holds 2000 shorts, and both codecs copy bytes unchanged, so
        // any change in the samples comes from the channel.
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(4000, 4000, (i, o) -> o.put(i)));
        ShadowMediaCodec.addEncoder(MIME, new ShadowMediaCodec.CodecConfig(encoderBufferBytes, encoderBufferBytes,
                (i, o) -> o.put(i)));
        MediaCodec decoder = MediaCodec.createDecoderByType(MIME);
        decoder.configure(in, null, null, 0);
        decoder.start();
        MediaCodec encoder = MediaCodec.createEncoderByType(MIME);
        encoder.configure(out, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        AudioChannel channel = new AudioChannel(decoder, encoder, out);
        channel.setFormatListener(format -> seenFormat = format);

        ShortBuffer received = ShortBuffer.allocate(20000);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long timeUs = 0;
        // The extra last pass queues end of stream instead of a chunk, then drains what follows
        // it.
        for (int i = 0; i <= chunks.length; i++) {
            int inputIndex = decoder.dequeueInputBuffer(0);
            if (i < chunks.length) {
                decoder.getInputBuffer(inputIndex).asShortBuffer().put(chunks[i]);
                decoder.queueInputBuffer(inputIndex, 0, chunks[i].length * 2, timeUs, 0);
                // Time advances by frames, not samples: 2000 stereo samples at 44100 Hz add
                // 2000*1000000/44100/2 = 22675 us.
                timeUs += chunks[i].length * 1000000L / in.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        / in.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } else {
                decoder.queueInputBuffer(inputIndex, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            int index;
            // A format change must reach the channel before its first buffer, because a channel
            // given a buffer without a format throws.
            while ((index = decoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    channel.onFormatChanged(decoder.getOutputFormat());
                } else if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // The end-of-stream buffer is released here, and the channel gets the
                    // BUFFER_INDEX_END_OF_STREAM marker with its time. Data buffers, by contrast,
                    // are passed by index without being released.
                    decoder.releaseOutputBuffer(index, false);
                    channel.queueDecoderOutput(AudioChannel.BUFFER_INDEX_END_OF_STREAM, info.presentationTimeUs);
                } else {
                    channel.queueDecoderOutput(index, info.presentationTimeUs);
                }
            }
            while (channel.feedEncoder(0)) {
                // Queues one encoder buffer a call.
            }
            while ((index = encoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (index < 0) {
                    continue;
                }
                ByteBuffer output = encoder.getOutputBuffer(index);
                // Only buffers with data add samples and a time, so an empty end-of-stream buffer
                // sets the flag below but records nothing else.
                if (info.size > 0) {
                    received.put(output.asShortBuffer());
                    encoderTimesUs.add(info.presentationTimeUs);
                }
                encoderGotEndOfStream |= (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                encoder.releaseOutputBuffer(index, false);
            }
        }
        received.flip();
        return received;
    }

    /**
     * Gives consecutive values starting at from, so chained ramps such as ramp(0, 2000) and
     * ramp(2000, 2000) let a test check order by index.
     */
    private static short[] ramp(int from, int count) {
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            samples[i] = (short) (from + i);
        }
        return samples;
    }

    @Test
    public void movesEverySampleInOrderThroughTheOverflowToEndOfStream() throws IOException {
        MediaFormat stereo = MediaFormat.createAudioFormat(MIME, 44100, 2);
        // 3000-byte encoder buffers hold 1500 of the 2000 samples of a full decoder buffer.
        ShortBuffer received = transcode(stereo, stereo, 3000, ramp(0, 2000), ramp(2000, 2000), ramp(4000, 1200));

        assertEquals(stereo.toString(), seenFormat.toString());
        // Chunks of 2000, 2000 and 1200 samples total 5200, which must arrive as 0 to 5199 with
        // nothing lost or reordered.
        assertEquals(5200, received.remaining());
        for (int i = 0; i < 5200; i++) {
            assertEquals(i, received.get(i));
        }
        // The overflow of the first buffer starts 1500 samples, 750 frames, after it.
        assertEquals(750 * 1000000L / 44100, (long) encoderTimesUs.get(1));
        // Every later encoder buffer must be stamped after the one before it, overflow buffers
        // included.
        for (int i = 1; i < encoderTimesUs.size(); i++) {
            assertTrue(encoderTimesUs.get(i) > encoderTimesUs.get(i - 1));
        }
        assertTrue(encoderGotEndOfStream);

        // An empty track's first decoder output is end of stream.
        encoderGotEndOfStream = false;
        assertEquals(0, transcode(stereo, stereo, 3000).remaining());
        assertTrue(encoderGotEndOfStream);
    }

    @Test
    public void remixesChannelsAfterChangingTheRate() throws IOException {
        short[] leftAndRight = new short[1000];
        for (int i = 0; i < leftAndRight.length; i += 2) {
            leftAndRight[i] = 1000;
            leftAndRight[i + 1] = 3000;
        }
        ShortBuffer mono = transcode(MediaFormat.createAudioFormat(MIME, 44100, 2),
                MediaFormat.createAudioFormat(MIME, 22050, 1), 8000, leftAndRight);
        // Halving the rate keeps 250 of the 500 frames, and downmixing each to (1000 + 3000) / 2 =
        // 2000 gives 250 mono samples.
        assertEquals(250, mono.remaining());
        while (mono.hasRemaining()) {
            assertEquals(2000, mono.get());
        }

        // A full decoder buffer of mono at half the rate becomes four times as many samples.
        ShortBuffer stereo = transcode(MediaFormat.createAudioFormat(MIME, 22050, 1),
                MediaFormat.createAudioFormat(MIME, 44100, 2), 16000, ramp(0, 2000));
        // 2000 samples at 22050 Hz become 4000 at 44100, then 8000 in stereo, so input sample k
        // fills positions 4k to 4k+3.
        assertEquals(8000, stereo.remaining());
        for (int i = 0; i < 8000; i++) {
            assertEquals(i / 4, stereo.get(i));
        }
    }

    @Test
    public void refusesBuffersBeforeTheFormatAndUnsupportedChannelCounts() {
        // The codecs are null here; a channel that has seen no format rejects a decoder buffer.
        AudioChannel channel = new AudioChannel(null, null, MediaFormat.createAudioFormat(MIME, 44100, 2));
        channel.setFormatListener(format -> seenFormat = format);
        assertThrows(RuntimeException.class, () -> channel.queueDecoderOutput(0, 0));

        MediaFormat surround = MediaFormat.createAudioFormat(MIME, 44100, 6);
        // Six channels are refused, but the listener already has the format, so it is notified
        // before the count is checked.
        assertThrows(UnsupportedOperationException.class, () -> channel.onFormatChanged(surround));
        assertSame(surround, seenFormat);
        // The count is also checked against the output format: stereo into a six-channel target is
        // refused too.
        AudioChannel toSurround = new AudioChannel(null, null, surround);
        toSurround.setFormatListener(format -> { });
        assertThrows(UnsupportedOperationException.class,
                () -> toSurround.onFormatChanged(MediaFormat.createAudioFormat(MIME, 44100, 2)));
    }
}
