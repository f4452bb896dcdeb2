/*
 * Decodes H.264 frames through H264Codec, keeping one codec handle and re-initialising it whenever
 * the caller's device UID or decode type differs from the last one. decode is synchronized, so
 * calls on one instance run one at a time. It returns -1 for empty buffers or a failed init,
 * otherwise the value from H264Decode.
 */
package com.syrevio.util;

import android.util.Log;

public class H264Decoder {

    private final String tag = "SynchronizedH264";

    private String owner = "";
    /**
     * Starts as type 1 with an empty owner, so a first call with another type or any non-null UID
     * re-initialises right after the first init.
     */
    private int ownerType = 1;

    private int handle = -1;

    public synchronized int decode(String did,int decodeType, byte[] input, byte[] out,
                                   int frame_len, int[] wh) {
        if (out.length > 0 && input.length > 0) {
            if (handle < 0) {
                handle = H264Codec.InitCodec((byte) 1);

                if (handle < 0) {
                    return -1;
                }
            }

            // Re-initialise the codec when another device or stream type starts decoding
            if ((decodeType != ownerType)
                    || (did != null && !did.equals(owner))) {
                H264Codec.UninitCodec();
                handle = H264Codec.InitCodec((byte) 1);
                Log.v(tag, "Owner changed, " + owner + " -> " + did + " type "
                                + ownerType + " -> " + decodeType + " init=" + handle);
                if (handle < 0)
                    return -1;
                owner = did;
                ownerType = decodeType;
            }
            return H264Codec.H264Decode(input, out, frame_len, wh);
        }
        return -1;
    }
}
