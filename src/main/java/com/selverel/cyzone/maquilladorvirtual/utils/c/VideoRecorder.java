package com.selverel.cyzone.maquilladorvirtual.utils.c;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Log;

import com.selverel.utils.ElapsedTimer;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Encodes raw frames to H.264 in an MP4 file on its own handler thread. Callers queue frames, then
 * call stopRecording.
 */
public class VideoRecorder {
    private static final boolean VERBOSE = true;           // lots of logging
    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video Coding
    private static final int FRAME_RATE = 15;               // 15fps
    private static final int I_FRAME_INTERVAL = 10;         // 10 seconds between I-frames

    MediaCodec      encoder         = null;
    MediaMuxer      muxer           = null;
    int             trackIndex      = -1;

    ByteBuffer[]    inputBuffers    = null;
    ByteBuffer[]    outputBuffers   = null;

    MediaCodec.BufferInfo bufferInfo    = new MediaCodec.BufferInfo();

    boolean         released        = false;

    ElapsedTimer    clock           = new ElapsedTimer();

    final Object    lock            = new Object();

    final EncoderThread thread      = new EncoderThread();

    public enum InputFormat {
        RGB,
        RGBA
    }

    private boolean muxerStarted;

    public VideoRecorder(final File videoFile, final int videoWidth, final int videoHeight) throws IOException, IllegalArgumentException {
        muxerStarted = false;
        if (videoWidth <= 0 || videoHeight <= 0)
            throw new IllegalArgumentException();

        Log.d("Video Recorder", "video file path: " + videoFile.getAbsolutePath());
        muxer = new MediaMuxer(videoFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        logCodecFormats(MIME_TYPE);

        // configure encoder to know input buffer properties
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, videoWidth, videoHeight);
        // This must match the NV12 layout that encodeFrame builds through ColorConverter. The
        // encoder's supported formats are only logged, never checked.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);    //NV12
        // Bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 2000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        // create and start encoder
        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();

        // get encoder buffers
        inputBuffers = encoder.getInputBuffers();
        outputBuffers = encoder.getOutputBuffers();
    }

    public long getElapsedTime() {
        return clock.elapsedMillis();
    }

    /**
     * Returns the first encoder listing mime, compared ignoring case, or null when none does.
     */
    private static MediaCodecInfo findEncoder(String mime) {
        if (mime == null) {
            return null;
        }
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mime)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    private static void logCodecFormats(String mime) {
        if (mime == null)
            return;
        MediaCodecInfo codecInfo = findEncoder(mime);
        if (codecInfo == null)
            return;
        MediaCodecInfo.CodecCapabilities capabilities =
                codecInfo.getCapabilitiesForType(mime);
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            Log.d("Video Recorder", "supported format: " + capabilities.colorFormats[i]);
        }
    }

    // fill the input buffer with input data and poll the encoder
    private void encodeFrame(int videoWidth, int videoHeight, byte[] in, InputFormat inputFormat) {
        synchronized (lock) {
            // Holding lock keeps this from overlapping releaseEncoder. After release every frame
            // is ignored.
            if (!released && encoder != null && muxer != null && in != null) { // only encode if we're not shutting down
                // The timeout is 100 microseconds. If no input buffer frees up in time the frame
                // is dropped, but output is still drained.
                int index = encoder.dequeueInputBuffer(100);
                if (index >= 0 && index < inputBuffers.length && inputBuffers[index] != null) {
                    // fill buffer with input
                    // update the color space to match the encoder
                    byte[] frameData;
                    if (inputFormat == InputFormat.RGB) {
                        frameData = ColorConverter.rgbToNv12(in, videoWidth, videoHeight);
                    }
                    else {  //RGBA
                        frameData = ColorConverter.rgbaToNv12(in, videoWidth, videoHeight);
                    }

                    ((Buffer) inputBuffers[index]).position(0);
                    // A converted frame larger than the buffer is dropped without notice.
                    // Timestamps are microseconds taken from System.nanoTime.
                    if (frameData.length <= inputBuffers[index].remaining()) {
                        inputBuffers[index].put(frameData);
                        encoder.queueInputBuffer(index, 0, frameData.length, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                    }
                }
            }
            // drain the output regardless of input
            drainEncoder();
        }
    }

    /**
     * Called only with lock held.
     */
    private void drainEncoder() {
        if (!released && encoder != null && muxer != null && outputBuffers != null) {
            int indexOut;
            do {
                // The loop ends when dequeue returns a negative value (a timeout or a status code)
                // or when the end-of-stream flag is seen.
                indexOut = encoder.dequeueOutputBuffer(bufferInfo, 100);
                if (indexOut >= 0) {
                    // complete sample data is ready
                    if (VERBOSE) {
                        Log.d("Video Recorder", "writing sample data");
                    }

                    // add the current compressed output buffer to muxer; the empty end-of-stream
                    // buffer of a recording that encoded nothing starts no muxer
                    if (muxerStarted == false && bufferInfo.size != 0) {
                        trackIndex = muxer.addTrack(encoder.getOutputFormat());
                        muxer.start();
                        muxerStarted = true;
                    }

                    // codec config data is not written to the muxer
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        bufferInfo.size = 0;
                    }

                    // Position and limit restrict the buffer to offset..offset+size before
                    // writing.
                    if (bufferInfo.size != 0) {
                        ((Buffer) outputBuffers[indexOut]).position(bufferInfo.offset);
                        ((Buffer) outputBuffers[indexOut]).limit(bufferInfo.offset + bufferInfo.size);
                        muxer.writeSampleData(trackIndex, outputBuffers[indexOut], bufferInfo);
                    }

                    // done with the buffer, hand it back to the encoder
                    encoder.releaseOutputBuffer(indexOut, false);
                } else if (indexOut == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = encoder.getOutputBuffers();
                }
                // loop again until empty
            } while ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0 && indexOut >= 0);
        }
    }

    // release resources if we haven't already
    private void releaseEncoder() {
        synchronized (lock) {
            // clean up encoder
            if (!released) {
                if (encoder != null && muxer != null) {
                    // End of stream: the frames the encoder still holds come out before it, so
                    // draining until it arrives writes them all.
                    int index;
                    while ((index = encoder.dequeueInputBuffer(100)) < 0)
                        drainEncoder();
                    encoder.queueInputBuffer(index, 0, 0, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    while ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0)
                        drainEncoder();
                }
                // Set here so that nothing is encoded or drained after the release; the thread
                // quits once this task is done.
                released = true;
                if (encoder != null) {
                    encoder.stop();
                    encoder.release();
                    encoder = null;
                }
                if (muxer != null) {
                    // a muxer that was never started cannot be stopped
                    if (muxerStarted)
                        muxer.stop();
                    muxer.release();
                    muxer = null;
                }
            }
        }
    }

    // NOTE: the byte array holds RGB888 or RGBA8888 pixels, matching inputFormat
    public void queueFrame(final int videoWidth, final int videoHeight, final byte[] in, @NonNull final InputFormat inputFormat) {
        // The array is held, not copied, until the posted task runs, so the caller must not
        // overwrite it before then.
        synchronized (thread) {
            thread.postFrame(videoWidth, videoHeight, in, inputFormat);
        }
    }

    public void stopRecording() {
        synchronized (thread) {
            // Handler tasks run in posting order, so frames queued earlier are encoded before the
            // release.
            thread.postRelease();
        }
    }

    private class EncoderThread extends HandlerThread {
        Handler handler = null;

        public EncoderThread() {
            super("RecordVideoHandlerThread");
            // start must come before getLooper, which blocks until the thread's looper exists.
            start();
            handler = new Handler(getLooper());
        }

        public void postFrame(final int videoWidth, final int videoHeight, final byte[] in, final InputFormat inputFormat) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    encodeFrame(videoWidth, videoHeight, in, inputFormat);
                }
            });
        }

        public void postRelease() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    releaseEncoder();
                    // the last task: the thread ends with the recording
                    quit();
                }
            });
        }
    }

}
