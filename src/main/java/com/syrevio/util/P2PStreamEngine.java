/*
 * Pulls audio and video frames from a peer connection on one thread and plays them on two others.
 * The receive thread reads into pooled JswP2PReadResult objects and routes each by the high byte
 * of its stream head to a bounded video or audio queue. The video thread feeds the decoder, the
 * audio thread starts the player from the first frame's header and writes later frames, and both
 * hand used results back to the free pool. All three loops and every enqueue check the shared
 * running flag, and every queue wait is capped at 500 ms, so stop() can clear the flag and then
 * join the threads.
 */
package com.syrevio.util;

import android.util.Log;

import com.p2p.pppp_api.JswP2PCmd;
import com.p2p.pppp_api.JswP2PReadResult;
import com.p2p.pppp_api.VelvaLiaSteamIOTypeEnum;
import com.zenrelin.device.DeviceException;
import com.zenrelin.device.ErrorCode;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class P2PStreamEngine {

    private final String tag = "JswP2PSteamEngine";

    /**
     * Timeout in ms for each readCamData call; a TIMEOUT error does not end the receive loop.
     */
    private int readTimeoutMS = 500;
    private int handle = -1;
    private byte[] byCmd = new byte[32];
    private byte chnNum = 0;
    private int psize = 0;
    /**
     * Shared by the three threads; once cleared, the video and audio loops notice within one 500
     * ms poll.
     */
    private boolean running = false;
    private boolean bBlock = true;

    protected final JswP2PCmd p2pCmd = new JswP2PCmd();
    ReceiveThread receiveThread = null;
    VideoThread videoThread = null;
    AudioThread audioThread = null;

    private final int frameQueueTimeoutMS = 500;
    private final int maxVideoQueueCount = 100;
    // for audio init only
    private final int samplerate = 8000;
    private final VideoDecoder videoDecoder = new VideoDecoder();
    private final AudioPlayer audioPlayer = new AudioPlayer();

    /**
     * Capacity 2 × 100 + 1 = 201, one more than the video and audio queues hold together.
     */
    BlockingQueue<JswP2PReadResult> freeResults = new ArrayBlockingQueue<JswP2PReadResult>(
            maxVideoQueueCount * 2 + 1);

    BlockingQueue<JswP2PReadResult> videoResults = new ArrayBlockingQueue<JswP2PReadResult>(
            maxVideoQueueCount);

    BlockingQueue<JswP2PReadResult> audioResults = new ArrayBlockingQueue<JswP2PReadResult>(
            100);


    /**
     * The decoder is released before the joins, so decodeFrame returns 0 from then on; clearing
     * running before joining is what lets the loops exit. videoThread and audioThread must be
     * non-null whenever running is true. Queues are cleared last, so leftover results are
     * discarded, not pooled.
     */
    public void stop() {
        if (running) {
            videoDecoder.release();
            audioPlayer.stop();
            running = false;
            // the receive thread clears its own field when a read error ends it first
            if (receiveThread != null) receiveThread.shutdown();
            videoThread.shutdown();
            audioThread.shutdown();
            videoResults.clear();
            audioResults.clear();
        }
    }

    /**
     * Returns false only to end the receive loop: on a read error other than TIMEOUT, or when
     * running was cleared during the read, in which case the result is dropped rather than pooled.
     */
    private boolean receiveFrame() {
        Log.d(tag, "Recv Stream data");
        JswP2PReadResult result = takeFreeResult();
        // Each read gets a 512 KiB buffer on the result, whether it is pooled or fresh.
        result.requestBuffer(1024 * 512);
        try {
            p2pCmd.readCamData(this.handle, this.byCmd, this.chnNum,
                    result, this.readTimeoutMS, this.bBlock);
            Log.d(tag, "Stream Engine get stream data size = "
                    + result.getDataSize());
        } catch (DeviceException error) {
            if (error.getErrorCode() == ErrorCode.TIMEOUT) {
                return true;
            }
            Log.d(tag, "Recv strean data error=" + error.getMessage());
            return false;
        }

        if (!running) {
            return false;
        }
        if (isVideo(result)) {
            Log.d(tag, "Add video data");
            enqueueVideo(result);
        } else if (isAudio(result)) {
            Log.d(tag, "Add audio data");
            enqueueAudio(result);
        } else {
            Log.d(tag, "Return to freequeue");
            recycleResult(result);
        }
        return true;
    }

    boolean isVideo(JswP2PReadResult result) {
        return (result.getpStreamIOHead().getHighByte() == VelvaLiaSteamIOTypeEnum.SIO_TYPE_VIDEO
                .getType());
    }

    boolean isAudio(JswP2PReadResult result) {
        return (result.getpStreamIOHead().getHighByte() == VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUDIO
                .getType());
    }

    /**
     * Waits up to 500 ms for space; false means the queue stayed full or the wait was interrupted.
     */
    private boolean offerResult(JswP2PReadResult result,
                                BlockingQueue<JswP2PReadResult> queue) {
        boolean ok = true;
        try {
            ok = queue.offer(result, this.frameQueueTimeoutMS,
                    TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            ok = false;
        }
        return ok;
    }

    /**
     * After stop the result is not pooled, and a pool that stays full also drops it, since the
     * offer's outcome is ignored.
     */
    private void recycleResult(JswP2PReadResult result) {
        if (!running) {
            return;
        }
        offerResult(result, freeResults);
    }

    /**
     * A full video queue sends the frame back to the free pool, so under back-pressure frames are
     * dropped instead of blocking the receive thread; audio below works the same way.
     */
    private void enqueueVideo(JswP2PReadResult result) {
        if (!running) {
            return;
        }
        if (!offerResult(result, videoResults)) {
            recycleResult(result);
        }
    }

    private void enqueueAudio(JswP2PReadResult result) {
        if (!running) {
            return;
        }
        if (!offerResult(result, audioResults)) {
            recycleResult(result);
        }
    }

    /**
     * Null means the queue stayed empty for 500 ms or the wait was interrupted.
     */
    private JswP2PReadResult pollResult(
            BlockingQueue<JswP2PReadResult> queue) {
        try {
            return queue.poll(frameQueueTimeoutMS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * With an empty pool this waits the full 500 ms before allocating a fresh result, so each read
     * made while the pool is empty is delayed by that wait.
     */
    private JswP2PReadResult takeFreeResult() {
        JswP2PReadResult result = pollResult(freeResults);
        if (null != result) {
            return result;
        }
        return new JswP2PReadResult();
    }

    private JswP2PReadResult pollVideo() {
        return pollResult(videoResults);
    }

    private JswP2PReadResult pollAudio() {
        return pollResult(audioResults);
    }

    /**
     * The engine field must be set before start(); run copies it once into a local.
     */
    class ReceiveThread extends Thread {
        P2PStreamEngine engine = null;

        @Override
        public void run() {
            super.run();
            Log.d(tag, "Enter Recv Stream thread");
            P2PStreamEngine engine = this.engine;

            // Empty body: receiveFrame does all the work, and the loop ends when it returns false
            // or running is cleared.
            while (engine.running && engine.receiveFrame()) {

            }
            engine.receiveThread = null;
            Log.d(tag, "Leave Recv Stream thread");
        }

        /**
         * Blocks the caller until the thread ends; an interrupted wait is logged and not retried.
         */
        public void shutdown() {
            Log.d(tag, "stopRecvStreamThread Entry");
            try {
                if (this.isAlive()) {
                    try {
                        this.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (NullPointerException e) {
            }
            Log.d(tag, "stopRecvStreamThread Exit");
        }

    }

    class VideoThread extends Thread {

        P2PStreamEngine engine = null;

        @Override
        public void run() {
            super.run();
            Log.d(tag, "Enter ThreadHandleVideo thread");
            P2PStreamEngine engine = this.engine;
            // Each poll returns within 500 ms, so the running flag is rechecked at least that
            // often.
            while (engine.running) {
                JswP2PReadResult result = engine.pollVideo();
                if (result != null) {
                    engine.videoDecoder.decodeFrame(result.getDataBuf(),
                            result.getDataSize());
                    // Decoded results return to the pool; after stop, recycleResult drops them
                    // instead.
                    engine.recycleResult(result);
                }
            }
            engine.receiveThread = null;
            Log.d(tag, "Leave ThreadHandleVideo thread");

        }

        public void shutdown() {
            Log.d(tag, "stop ThreadHandleVideo Entry");
            try {

                if (this.isAlive()) {
                    try {
                        this.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (NullPointerException e) {
            }
            Log.d(tag, "stop ThreadHandleVideo Exit");
        }
    }

    class AudioThread extends Thread {

        P2PStreamEngine engine = null;

        @Override
        public void run() {
            super.run();
            Log.d(tag, "Enter ThreadHandleAudio thread");
            // Raises this thread to the urgent-audio scheduling priority before playback.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            P2PStreamEngine engine = this.engine;
            boolean firstFrame = true;
            while (engine.running) {
                JswP2PReadResult result = engine.pollAudio();
                if (result != null) {
                    Log.d(tag, "Handle audio data"
                            + result.getStFrameHead().getTimestamp());
                    // The first audio frame only configures the player from its header: a header
                    // length of 1 selects 3 as the channel argument, anything else 2, and the
                    // sample rate is fixed at 8000. That frame's own data is never written.
                    if (firstFrame) {
                        int nchannel = result.getStFrameHead().getLength() == 1 ? 3
                                : 2;
                        int ticks = result.getStFrameHead().getChannel();
                        int codec = result.getStFrameHead().getCodecId();
                        Log.d(tag, "Init audio player codec = " + codec
                                + " Channel=" + nchannel);
                        engine.audioPlayer.start(codec, samplerate,
                                nchannel, 2, ticks);
                        firstFrame = false;
                    } else {
                        Log.d(tag, "Play audio data");
                        engine.audioPlayer.write(result.getDataBuf(),
                                result.getDataSize());
                    }

                    // Every handled frame, the first included, goes back to the pool.
                    engine.recycleResult(result);
                }

            }
            engine.receiveThread = null;
            Log.d(tag, "Leave ThreadHandleAudio thread");


        }

        public void shutdown() {
            Log.d(tag, "stop ThreadHandleAudio Entry");
            try {
                if (this.isAlive()) {
                    try {
                        this.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (NullPointerException e) {
            }
            Log.d(tag, "stop ThreadHandleAudio Exit");
        }
    }
}
