/*
 * Plays audio received as byte buffers through a streaming AudioTrack, either as raw PCM or as
 * ADPCM frames decoded with AdpcmCodec. start creates and starts the track once, write feeds it,
 * and stop halts and releases it. All three lock on syn and check playing, so write before start
 * or after stop does nothing.
 */
package com.syrevio.util;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioPlayer
{
    private static AudioPlayer instance;
    private AudioTrack track=null;
    private final Object syn=new Object();
    /**
     * Collects decoded frames: 4200 bytes fits six 640-byte frames (3840), while a seventh would
     * need 4480, so the loop flushes after every six.
     */
    byte[] outBuffer=new byte[4200];
    byte[] decodeBuffer=new byte[640];
    /**
     * Set by start from audioType; 1280 selects ADPCM decoding, 1279 plain PCM, and any other
     * value makes write ignore the data.
     */
    int codecType=0;

    public void start(int audioType,int sampleRate,int channel,int dataFormat,int decodeType)
    {
        synchronized(syn){
            // A call while already playing keeps the existing track and ignores all new arguments.
            if (!playing)
            {
                codecType=audioType;
                if (!initTrack(sampleRate, channel, dataFormat)){
                    Log.d("JswAudioPlayer","Init Audio Player fail");
                    return;
                }
                AdpcmCodec.resetDecoder(channel, decodeType);
                track.play();
                playing = true;
            }
        }
    }

    public void stop()
    {
        synchronized(syn){
            if (playing)
            {
                if (track != null)
                {
                    if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
                    {
                        try
                        {
                            // If stop throws, the method returns with playing still true and the
                            // track unreleased, so a later stop call reaches this block again.
                            track.stop();
                        }
                        catch (IllegalStateException e)
                        {
                            e.printStackTrace();
                            return;
                        }
                        track.flush();
                    }
                    track.release();
                    track = null;
                }
                playing = false;
            }
        }
    }

    public void write(byte[] pcmBuffer, int bufferSize)
    {
        synchronized(syn){
            int offSet=0;
            int frameCount=0;

            if (playing)
            {
                // Clamps bufferSize into 0..pcmBuffer.length so a negative or oversized count
                // cannot index past the array.
                int length=Math.min(Math.max(bufferSize,0),pcmBuffer.length);
                // 1280: ADPCM input in 160-byte frames, each decoded to 640 bytes of PCM; 1279: raw PCM
                if (1280==codecType)
                {
                    // Each pass shifts the rest of pcmBuffer left by 160 bytes so the current
                    // frame always sits at index 0, which overwrites the caller's buffer. Example:
                    // 480 bytes give 3 frames and 1920 bytes of PCM in one write; a trailing
                    // partial frame under 160 bytes is ignored.
                    for(int i=0;i<(length/160);i++) {
                        offSet=(i==0)?0:160;
                        System.arraycopy(pcmBuffer,offSet,pcmBuffer,0,length-i*160);
                        AdpcmCodec.decode(pcmBuffer, 160, decodeBuffer);
                        if ((frameCount+1)*640>outBuffer.length) {
                            track.write(outBuffer, 0, frameCount*640);
                            frameCount=0;
                        }
                        System.arraycopy(decodeBuffer,0,outBuffer,frameCount*640,640);
                        frameCount++;
                    }
                    track.write(outBuffer, 0, frameCount*640);
                }
                else if (1279==codecType)
                {
                    Log.d("JswAudioPlayer","Play PCM size="+bufferSize);
                    track.write(pcmBuffer, 0, length);
                }
            }
        }
    }

    private boolean initTrack(int sampleRate, int channelConfig, int audioFormat)
    {
        // getMinBufferSize reports unsupported parameter combinations as ERROR or ERROR_BAD_VALUE,
        // and then no track is created; otherwise the track uses exactly this minimum as its
        // buffer size.
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        Log.d("JswAudioPlayer","Buffsize ="+minBufferSize+" channel="+channelConfig);
        if(minBufferSize==AudioTrack.ERROR||minBufferSize== AudioTrack.ERROR_BAD_VALUE){
            return false;
        }
        try{
            track = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRate,
                    channelConfig,
                    audioFormat,
                    minBufferSize,
                    AudioTrack.MODE_STREAM);
            Log.d("JswAudioPlayer", "Initial AudioTrack sampleRate:" + sampleRate + " channel:" + channelConfig + " audioFomat:"+audioFormat+" miniBufSize:"+minBufferSize);
        }catch(IllegalArgumentException e)
        {
            Log.d("JswAudioPlayer", "Init audio player fail");
            return false;
        }
        return true;
    }

    private boolean playing = false;
}
