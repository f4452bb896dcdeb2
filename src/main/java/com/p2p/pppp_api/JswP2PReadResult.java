/*
 * Holds the state readCamData reuses across reads on one stream: the four parsed header objects, a
 * data buffer with a scratch buffer, and the payload size of the last read. The buffers only ever
 * grow, through requestBuffer.
 */
package com.p2p.pppp_api;

import android.util.Log;

import com.p2p.device.FourByteValue;
import com.p2p.device.PacketHeader;
import com.p2p.device.PairHeader;
import com.p2p.device.VersionInfo;

public class JswP2PReadResult
{
    private final FourByteValue pStreamIOHead = new FourByteValue();
    private final VersionInfo stIOCtrlHead = new VersionInfo();
	private final PairHeader stAuthHead = new PairHeader();
	private final PacketHeader stFrameHead = new PacketHeader();
    
    private byte[] dataBuf = null;
    private int bufSize = 0;
    
    private byte[] tempBuf = null;
    
    /**
     * Zero until a read completes its payload; readCamData clears it at the start of each read.
     */
    private int dataSize = 0;

    public static final int MAX_SIZE_IOCTRL_BUF = 5 * 1024;
	public static final int MAX_SIZE_DATA_BUF = 512 * 1024;

    public FourByteValue getpStreamIOHead()
    {
        return pStreamIOHead;
    }

	public VersionInfo getStIOCtrlHead()
	{
		return stIOCtrlHead;
	}

	public PairHeader getStAuthHead()
	{
		return stAuthHead;
	}

	public byte[] getDataBuf()
	{
		return dataBuf;
	}

	public int getBufSize()
	{
		return bufSize;
	}

	public int getDataSize() {
		return dataSize;
	}

	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	/**
	 * Grows the buffers in tiers. Below 5120 bytes both become 5120; below 524288 the data buffer
	 * becomes 524288 and the scratch buffer 5120; larger requests get exactly size. Example: 16
	 * gives 5120, a later 6000 gives 524288, and a later 100 changes nothing. Growing drops the
	 * old contents.
	 */
	public void requestBuffer(int size)
	{
		if (size > bufSize)
		{
			if (size < MAX_SIZE_IOCTRL_BUF)
			{
				dataBuf = new byte[MAX_SIZE_IOCTRL_BUF];
				tempBuf = new byte[MAX_SIZE_IOCTRL_BUF];
				bufSize = MAX_SIZE_IOCTRL_BUF;
			}
			else if (size < MAX_SIZE_DATA_BUF)
			{
				dataBuf = new byte[MAX_SIZE_DATA_BUF];
				tempBuf = new byte[MAX_SIZE_IOCTRL_BUF];
				bufSize = MAX_SIZE_DATA_BUF;
			}
			else
			{
				dataBuf = new byte[size];
				tempBuf = new byte[size];
				bufSize = size;
			}
			Log.d("JswReadbuffer", "Buffersize=" + bufSize);
		}
	}

	public byte[] getTempBuf()
	{
		return tempBuf;
	}

	public PacketHeader getStFrameHead()
	{
		return stFrameHead;
	}
}
