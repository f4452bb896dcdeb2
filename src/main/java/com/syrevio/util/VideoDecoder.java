/*
 * Decodes H.264 ("video/avc") frames with MediaCodec and renders them to a Surface. initialize
 * creates, configures and starts the codec once; each decodeFrame call then queues one input
 * buffer and drains at most one output buffer, tracking output size and a frame rate. release
 * stops the codec and clears the surface so initialize can run again. These three share one
 * per-instance lock, while configure also takes a lock common to all instances.
 */
package com.syrevio.util;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoDecoder {

    /**
     * Static, so only one codec across all instances is configured at a time.
     */
    private static final Object lock_config = new Object();

    MediaCodec codec = null;
    MediaFormat format = null;
    ByteBuffer[] inputBuffers = null;
    ByteBuffer[] outputBuffers = null;
    MediaCodec.BufferInfo bufferInfo = null;
    boolean inited = false;

    private Object lock = new Object();
    private int width = 0;
    private int height = 0;
    private int frameCount = 0;
    private long mStartTm = 0;
    private double fps = 0.0;

    /**
     * Returns true without doing anything when already initialized, when surface is null, or when
     * that same surface is already set; a different surface while initialized is only logged, so
     * release must come first to switch surfaces. Returns false only if creating or configuring
     * the codec fails.
     */
    public boolean initialize(Surface surface, int width, int height) {
    	if(this.surface != surface && inited){
    		Log.d(logTag, "Surface changed, " + this.surface + " initialized?" + inited);
    	}

        synchronized (lock) {
            if (inited) return true;
            if (surface == null) return true;
            if (this.surface == surface) return true;
            this.surface = surface;
            Log.d(logTag, "Create decoder");
            try {
                codec = MediaCodec.createDecoderByType("video/avc");
            } catch (IOException ex) {
                Log.e(logTag, "Create decoder exception:" + ex.toString());
                this.surface = null; // the same surface may try again
                return false;
            }

            // The format is always declared as 1920×1080; the width and height arguments are only
            // logged.
            format = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
            format.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
            format.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));

            // 1572864 bytes is 1.5 MiB (1536 × 1024).
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1572864);

            Log.d(logTag, "Create format width=" + width + " height" + height
                    + "\nmime=" + format.getString(MediaFormat.KEY_MIME)
                    + "" + format.getByteBuffer("")
                    + "" + format.getByteBuffer("")
                    + "\nmax input size=" + format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));

            synchronized (lock_config) {
                try {
                    codec.configure(format, this.surface, null, 0);
                } catch (IllegalStateException ex) {
                    Log.d(logTag, "Configure media IllegalStateException:" + ex.toString());
                    codec.release();
                    this.surface = null; // the same surface may try again
                    return false;
                }
            }
            Log.d(logTag, "Start decoder ");
            codec.start();
            // These arrays are cached and indexed by the values the dequeue calls return; the
            // output array is refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
            Log.d(logTag, "Input buffer size=" + inputBuffers.length);
            bufferInfo = new MediaCodec.BufferInfo();

            inited = true;
            try {
                // Sleeps 100 ms while still holding the lock, so decodeFrame and release wait it
                // out.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        return true;
    }


    /**
     * Returns 0 without touching the codec before initialize succeeds or after release. Otherwise
     * returns the rendered output buffer index, a negative MediaCodec INFO code, 5116 when no
     * output was ready and bufferInfo is empty, or -1 or the input index when the input step
     * throws IllegalStateException.
     */
    public int decodeFrame(byte[] buffer, long time) {

        synchronized (lock) {
            if (!inited) return 0;

            int decodeStatus = 0;
            int index = -1;
            try {

                // Waits up to 10 ms (the timeout is in microseconds) for a free input buffer; if
                // none comes, the frame is not queued but output is still drained.
                index = codec.dequeueInputBuffer(10000);

            } catch (IllegalStateException ex) {
                Log.e(logTag, "decodeFrame, dequeueInputBuffer IllegalStateException:" + ex.toString());
                return index;
            }
            if (index >= 0) {
                try {
                    ByteBuffer inBuf = inputBuffers[index];
                    inBuf.clear();
                    // The whole array is copied, so it must hold exactly one frame's bytes; time
                    // goes to the codec as the presentation timestamp.
                    inBuf.put(buffer, 0, buffer.length);
                    codec.queueInputBuffer(index, 0, buffer.length, time, 0);
                } catch (IllegalStateException ex) {
                    Log.e(logTag, "decodeFrame, dequeueInputBuffer IllegalStateException:" + ex.toString());
                    return index;
                }
            }

            try {
                // Waits up to 100 ms for one decoded frame; only one output buffer is handled per
                // call.
                decodeStatus = codec.dequeueOutputBuffer(bufferInfo, 100000);
            } catch (IllegalStateException ex) {
                Log.e(logTag, "decodeFrame, dequeueOutputBuffer IllegalStateException:" + ex.toString());
            }
            switch (decodeStatus) {
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    if (bufferInfo.size == 0) {
                        decodeStatus = 5116;
                    }
                    break;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Log.d(logTag, "INFO_OUTPUT_BUFFERS_CHANGED");
                    outputBuffers = codec.getOutputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    MediaFormat new_format = codec.getOutputFormat();
                    width = new_format.getInteger(MediaFormat.KEY_WIDTH);
                    height = new_format.getInteger(MediaFormat.KEY_HEIGHT);
                    // Height is capped at 1080 for getHeight; width is kept as reported.
                    height = (height > 1080) ? 1080 : height;

                    Log.d(logTag, "INFO_OUTPUT_FORMAT_CHANGED " + codec.getOutputFormat());
                    break;
                default:
                    // The first rendered frame sets the start time; every 15th after it recomputes
                    // fps as frames × 1000 / elapsed ms, e.g. 30 frames over 1500 ms gives 20.0.
                    if (frameCount == 0) {
                        mStartTm = System.currentTimeMillis();
                    } else {
                        if (frameCount % 15 == 0) {
                            long current = System.currentTimeMillis();
                            fps = (double) (frameCount * 1000) / (current - mStartTm);
                        }
                    }
                    frameCount++;
                    ByteBuffer outBuf = outputBuffers[decodeStatus];
                    try {
                        // Passing true renders the buffer to the configured surface as it is
                        // released.
                        codec.releaseOutputBuffer(decodeStatus, true);
                    } catch (IllegalStateException ex) {
                        Log.e(logTag, "decodeFrame, Release output buffer IllegalStateException:" + ex.toString());
                    }
            }
            return decodeStatus;
        }
    }

    /**
     * Does nothing unless initialized; resets frame count, size and fps so a new session starts
     * counting from zero.
     */
    public void release() {
        synchronized (lock) {
            if (!inited) return;
            Log.d(logTag, "uninit");
            frameCount = 0;
            width = 0;
            height = 0;
            fps = 0;
            format = null;
            try {
                codec.stop();
            } catch (IllegalStateException ex) {
                Log.e(logTag, "Stop decoder IllegalStateException:" + ex.toString());
            }
            codec.release();
            inited = false;
            //将surface置为空，以便同一个surface可以重新初始化
            this.surface = null;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getFps() {
        return fps;
    }

    /**
     * Set by initialize and cleared by release or a failed setup; compared by reference to spot a
     * repeat call.
     */
    Surface surface;
    /**
     * Field initializers run before the constructor body, so each tag is the count before this
     * instance's increment: the first decoder logs as 0.
     */
    final String logTag = "" + instanceCount;
    static int instanceCount = 0;

    public VideoDecoder() {
        instanceCount++;
    }

}
