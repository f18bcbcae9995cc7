package com.jalletor.megaphoto;

import android.app.ProgressDialog;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Abstract base class for audio filters. The audio is decoded, processed
 * chunk by chunk with processChunk, and re-encoded. Subclasses implement the
 * processChunk method.
 */
public abstract class AudioFilter {
    private static final String TAG = "AudioFilter";
    private static final int TIMEOUT_US = 10000;
    private static final int MAX_DRAIN_ATTEMPTS = 100;

    // Number of mono samples per processed chunk
    private static final int CHUNK_SIZE = 32768;

    /**
     * Method to process a chunk of audio samples. Subclasses implement this
     * method to do the processing.
     *
     * @param s    chunk of audio samples to process
     * @param rate sample rate for the processed audio. May be used to compute
     *             derived value such as gain or frequency.
     * @return the processed samples.
     */
    protected abstract short[] processChunk(short[] s, int rate);

    /**
     * Helper method to send a chunk of audio samples to the encoder.
     */
    private void encodeChunk(short[] samples, MediaCodec encoder,
                             ByteBuffer[] encoderInputBuffers,
                             MediaMuxer muxer, int trackId,
                             long presentationTimeUs, boolean endOfStream)
            throws IOException {
        // Put PCM samples into encoder input
        int inputBufferIndex = encoder.dequeueInputBuffer(TIMEOUT_US);
        // If no input buffer frees up within the timeout, the chunk is dropped without being
        // queued.
        if (inputBufferIndex >= 0) {
            ByteBuffer encoderInput = encoderInputBuffers[inputBufferIndex];
            encoderInput.clear();
            ShortBuffer shortBuffer =
                    encoderInput.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            shortBuffer.put(samples);

            // Flags for: 4 - end of stream
            int flags = endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
            // The size is in bytes, two per 16-bit sample.
            encoder.queueInputBuffer(inputBufferIndex, 0, samples.length * 2,
                    presentationTimeUs, flags);
        }
    }

    /**
     * Decode the provided audio file, apply the filter corresponding to the
     * Subclass of AudioFilter, and re-encode it as mono AAC to the destination
     * MP4 file.
     *
     * @param srcFile source audio file
     * @param destFile destination audio file
     * @param progress progress handler
     * @throws IOException if file system failure happens
     */
    public void processM4AFile(String srcFile, String destFile,
                               ProgressDialog progress) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(srcFile);

        // Set up decoding to PCM in a chunk by chunk fashion
        MediaFormat extractFormat = extractor.getTrackFormat(0);
        int rate = extractFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = extractFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Defaults to 1 so the progress division never divides by zero when the duration is
        // unknown.
        long totalDurationUs = 1;
        if (extractFormat.containsKey("durationUs")) {
            totalDurationUs = extractFormat.getLong("durationUs");
        }
        MediaCodec decoder =
                MediaCodec.createDecoderByType(
                        extractFormat.getString(MediaFormat.KEY_MIME));
        decoder.configure(extractFormat, null, null, 0);
        decoder.start();

        // Prepare encoder and muxer
        MediaCodec encoder =
                MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaFormat encoderFormat =
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                        rate, 1);
        encoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, 96000);
        encoderFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65536);
        encoder.configure(encoderFormat, null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();

        MediaMuxer muxer = new MediaMuxer(destFile,
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // The muxer track is added from the encoder's output format once it is known.
        int audioTrackIndex = -1;

        // Buffers
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();
        ByteBuffer[] encoderInputBuffers = encoder.getInputBuffers();
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo encInfo = new MediaCodec.BufferInfo();

        // Process decoding and encoding simultaneously, one chunk at a time
        extractor.selectTrack(0);
        boolean decoderDone = false;
        boolean encoderDone = false;
        boolean inputDone = false;
        long presentationTimeUs = 0;
        short[] monoSamples = new short[CHUNK_SIZE];
        int monoIndex = 0;

        int drainAttempts = 0; // For tracking repeated TRY_AGAIN_LATER

        while (!encoderDone) {
            if (!decoderDone && !inputDone) {
                int inputBufferIndex =
                        decoder.dequeueInputBuffer(TIMEOUT_US);
                if (inputBufferIndex >= 0) {
                    ByteBuffer buffer =
                            decoderInputBuffers[inputBufferIndex];
                    int bytesRead = extractor.readSampleData(buffer, 0);
                    if (bytesRead < 0) {
                        decoder.queueInputBuffer(inputBufferIndex, 0, 0,
                                0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(inputBufferIndex, 0,
                                bytesRead, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }

            // Decode output
            int outputBufferIndex =
                    decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (outputBufferIndex >= 0) {
                ByteBuffer decoderOutputBuffer =
                        decoderOutputBuffers[outputBufferIndex];
                if (bufferInfo.size > 0) {
                    decoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    decoderOutputBuffer.position(bufferInfo.offset);
                    ShortBuffer shortBuffer = decoderOutputBuffer
                            .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                    // Convert to mono only if there is more than one channel
                    do {
                        while (shortBuffer.hasRemaining()
                                && monoIndex < CHUNK_SIZE) {
                            // Average all channels into one mono sample
                            if (channels > 1) {
                                int sum = 0;
                                for (int i = 0;
                                        i < channels && shortBuffer.hasRemaining();
                                        i++) {
                                    sum += shortBuffer.get();
                                }
                                // Channels are averaged in an int so the sum of shorts cannot
                                // overflow. Two channels of 1000 and 3000 give 2000.
                                monoSamples[monoIndex++] = (short) (sum / channels);
                            }
                            else
                                monoSamples[monoIndex++] = shortBuffer.get();
                        }
                        if (monoIndex == CHUNK_SIZE) {
                            short[] processed = processChunk(monoSamples, rate);
                            encodeChunk(processed, encoder, encoderInputBuffers,
                                    muxer, audioTrackIndex,
                                    presentationTimeUs, false);
                            // Timestamps advance by chunk duration. 32768 samples at 44100 Hz add
                            // about 743039 microseconds.
                            presentationTimeUs += (long) (processed.length * 1e6 / rate);
                            progress.setProgress(
                                    (int) (100L * presentationTimeUs / totalDurationUs));
                            monoIndex = 0;
                        }
                    } while (shortBuffer.hasRemaining());
                }
                decoder.releaseOutputBuffer(outputBufferIndex, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // Process and encode the remaining samples as the last chunk
                    if (monoIndex > 0) {
                        short[] last = Arrays.copyOf(monoSamples, monoIndex);
                        short[] processed = processChunk(last, rate);
                        encodeChunk(processed, encoder, encoderInputBuffers,
                                muxer, audioTrackIndex,
                                presentationTimeUs, true);
                        presentationTimeUs += (long) (processed.length * 1e6 / rate);
                        monoIndex = 0;
                    }
                    decoderDone = true;
                }
            }
            else if (outputBufferIndex ==
                        MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                decoderOutputBuffers = decoder.getOutputBuffers();
            }
            // Drain encoder output
            while (true) {
                int encOutIndex =
                        encoder.dequeueOutputBuffer(encInfo, TIMEOUT_US);
                if (encOutIndex >= 0) {
                    drainAttempts = 0;
                    ByteBuffer encodedData = encoderOutputBuffers[encOutIndex];
                    if (encInfo.size > 0 && (encInfo.flags
                            & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        muxer.writeSampleData(audioTrackIndex, encodedData,
                                encInfo);
                    }
                    encoder.releaseOutputBuffer(encOutIndex, false);

                    if ((encInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        encoderDone = true;
                        break;
                    }
                } else if (encOutIndex ==
                            MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputBuffers = encoder.getOutputBuffers();
                } else if (encOutIndex ==
                            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    audioTrackIndex = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                } else if (encOutIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // Stop once the decoder is done and the encoder keeps
                    // returning no output
                    if (++drainAttempts >= MAX_DRAIN_ATTEMPTS && decoderDone) {
                        encoderDone = true;
                    }
                    break; // no more data to drain for now
                }
                // Other status codes: keep draining
            }
        }

        decoder.stop();
        decoder.release();
        encoder.stop();
        encoder.release();
        extractor.release();
        // The muxer is stopped after the codecs are released. This only works because all encoded
        // data has already been written.
        muxer.stop();
        muxer.release();
    }
}
