/*
 * Drives a camera session over the PPPP peer-to-peer library. It initializes the library once per
 * process, connects by device ID and turns negative results into DeviceException codes, then reads
 * and writes framed packets on numbered channels. Each packet starts with a 4-byte stream header:
 * its high byte is the packet type and its low 24 bits give the length of what follows. A 16-byte
 * auth, command or frame header comes next, then the payload. With crypting on, the 16-byte header
 * is AES-128 processed with the caller's key, and the payload is XORed with a one-byte key carried
 * in that header.
 */
package com.p2p.pppp_api;

import android.util.Log;

import com.syrevio.util.AESCodec;
import com.p2p.device.ByteUtils;
import com.p2p.device.FourByteValue;
import com.p2p.device.PacketHeader;
import com.p2p.device.VersionInfo;
import com.zenrelin.device.ErrorCode;
import com.zenrelin.device.DeviceException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class JswP2PCmd
{
	private static final String TAG = "JswP2PCm";
    
    /**
     * Key placed in the next encrypted IOCTRL packet. EncryptPacket replaces it after each such
     * packet, so its value depends on every earlier send from this instance.
     */
    byte m_nextXorKeyForIO = 0x02;//XOR
    byte m_nextXorKeyForAudio = 0x03;//XOR
    private static final String INIT_P2P_PARAM = "ECGBFFBJKAIEGHJAEBHLFGEMHLNBHCNIGEFCBNCIBIJALMLFCFAPCHODHOLCJNKIBIMCLDCNOBMOAKDMJGNMIJBJML";
    /**
     * Static, so the library is set up once per process for all instances until deInitialize
     * clears it; connect calls initialize itself.
     */
    static boolean isInitialized = false;
    
    public static void initialize()
    {
        if(!isInitialized)
        {
        	PPPP_APIs.PPPP_Initialize(INIT_P2P_PARAM.getBytes());
        	AESCodec.AES_Init();
            isInitialized = true;
        }
    }

    public static void deInitialize()
    {
        if (isInitialized)
        {
        	PPPP_APIs.PPPP_DeInitialize();
        	AESCodec.AES_Deinit();
            isInitialized = false;
        }
    }
    
    public int connect(String did) throws DeviceException
    {
        initialize();
    	// A non-negative result is the session handle used by every other call. Example mapping:
    	// -6 becomes DEVICE_NOT_ONLINE, -4 or -8 become NO_SUCH_DEVICE, and any other negative
    	// value becomes CONNECT_FAIL.
    	int nSid = PPPP_APIs.PPPP_Connect(did, (byte)0x01, 0);
    	if(nSid < 0)
    	{
    		ErrorCode errCode;
    		if(nSid == -4 || nSid == -8)
            {
                errCode = ErrorCode.NO_SUCH_DEVICE;
            }
            else
            {
            	errCode = ErrorCode.CONNECT_FAIL;
            	if(nSid == -6)
                {
                    errCode = ErrorCode.DEVICE_NOT_ONLINE;
                }
            }
    		throw new DeviceException(errCode, "Connect fail");
    	}
        return nSid;
    }

    public st_PPPP_Session check(int sessionHandle)
    {
        st_PPPP_Session session = new st_PPPP_Session();
        return (PPPP_APIs.PPPP_Check(sessionHandle, session) == 0) ? session : null;
    }

    public void disconnect(int sessionHandle)
    {
    	PPPP_APIs.PPPP_Close(sessionHandle);
    }

    /**
     * Blocks until size bytes are in buffer, each time asking PPPP_Read only for the bytes still
     * missing. The count actually read comes back in nReadSize[0] and is appended from temp to
     * buffer. Example: size 16, a first read of 10 bytes, then a request for 6. temp must hold at
     * least size bytes.
     */
    private void readToBuffer(int sid, byte channel, byte[] buffer, byte[] temp, int size, int timeout) throws DeviceException
    {
        int nReadRet = -1;
        int nSize = 0;
        int[] nReadSize = new int[1];
        int nFailTimes = 0;
        while (nSize < size)
        {
            nReadSize[0] = (size - nSize);
            nReadRet = PPPP_APIs.PPPP_Read(sid, channel, temp, nReadSize, timeout);
            
            try
            {
            	System.arraycopy(temp, 0, buffer, nSize, nReadSize[0]);
            }
            catch (Exception ex)
            {
                Log.e("read AV data", "out of buffer size");
                break;
            }
            nSize += nReadSize[0];
            // A successful read clears the counter, so only ten timeouts in a row raise TIMEOUT;
            // bytes delivered along with a timeout still count.
            if (nReadRet == 0)
            {
                nFailTimes = 0;
            }
            else if (nReadRet == -3)
            {
                // read timed out, try again
                nFailTimes++;
            }
            else
                break;

            if (nFailTimes >= 10)
            {
            	throw new DeviceException(ErrorCode.TIMEOUT, "Read Timeout");
            }
        }
        
        // When the loop ends by reaching size, nReadRet holds the last read's 0 or -3 and nothing
        // is thrown; only these four codes become session errors.
        if (nReadRet == -13)
        	throw new DeviceException(ErrorCode.SESSION_CLOSED_TIMEOUT, "Read Timeout");
        else if (nReadRet == -12)
        	throw new DeviceException(ErrorCode.SESSION_CLOSED_REMOTE, "Session closed remote");
		else if (nReadRet == -14)
			throw new DeviceException(ErrorCode.SESSION_CLOSED_CALLED, "Session closed called");
        else if (nReadRet == -11)
        	throw new DeviceException(ErrorCode.INVALID_SESSION_HANDLE, "Invalid session handle");
    }

	public void readCamData(int sessionHandle, byte[] aesKey, byte channel, JswP2PReadResult output, int timeout, boolean needDecrypt) throws DeviceException
    {
    	if (output == null)
    		return;
    	
    	int dataSize = 0;
    	byte xorKey = 0;
    	// Cleared first, so every early return below leaves the result reporting no data.
    	output.setDataSize(0);
        
		// read stream io
        output.requestBuffer(4);
        readToBuffer(sessionHandle, channel, output.getDataBuf(), output.getTempBuf(), 4, timeout);
        // Each header is parsed into its object right away, because the next read reuses the same
        // data buffer.
        output.getpStreamIOHead().setBytes(output.getDataBuf());
        Log.d(TAG, "StreamT Type=" + output.getpStreamIOHead().getHighByte() + " Size=" + output.getpStreamIOHead().getLow24Bits());
        
        int ioType = output.getpStreamIOHead().getHighByte();
        if (VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUTH.getType() == ioType)
        {
			//read auth header
            output.requestBuffer(16);
            readToBuffer(sessionHandle, channel, output.getDataBuf(), output.getTempBuf(), 16, timeout);
            output.getStAuthHead().parse(output.getDataBuf());
            	
        	// The stream length covers the 16-byte auth header plus its payload; auth headers are
        	// never decrypted.
        	dataSize = output.getpStreamIOHead().getLow24Bits() - 16;
        }
        else if (VelvaLiaSteamIOTypeEnum.SIO_TYPE_IOCTRL.getType() == ioType)
        {
			//read command header
            output.requestBuffer(16);
            readToBuffer(sessionHandle, channel, output.getDataBuf(), output.getTempBuf(), 16, timeout);
			
			// The header is decrypted in place before parsing; a failed decrypt returns with the
			// data size still 0.
			if(needDecrypt)
				if(DecryptPacket(output.getpStreamIOHead().getHighByte(), output.getDataBuf(), 16, aesKey) < 0)
					return;
            output.getStIOCtrlHead().parse(output.getDataBuf(), 0);
            dataSize = output.getStIOCtrlHead().getDataSize();
            // The header's flag byte is the XOR key for this payload; frames use their sub-type
            // byte instead.
            xorKey = output.getStIOCtrlHead().getFlag();
        }
        else if (VelvaLiaSteamIOTypeEnum.SIO_TYPE_VIDEO.getType() == ioType
        		|| VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUDIO.getType() == ioType)
        {
			 //read Video/Audio header
            output.requestBuffer(16);
            readToBuffer(sessionHandle, channel, output.getDataBuf(), output.getTempBuf(), 16, timeout);
            if(needDecrypt)
				if(DecryptPacket(output.getpStreamIOHead().getHighByte(), output.getDataBuf(), 16, aesKey) < 0)
					return;
            output.getStFrameHead().parse(output.getDataBuf(), 0);
			dataSize = output.getStFrameHead().getDataSize();
			xorKey = output.getStFrameHead().getSubType();
        }
        else //unknown stream type
        {
    		return;
        }
        
        Log.d(TAG, "Read data =" +  dataSize);
        // the payload has to fit inside the packet announced by the stream header
        if (dataSize > output.getpStreamIOHead().getLow24Bits() - 16)
        {
            Log.e(TAG, "Data size exceeds packet size");
            return;
        }
        if (dataSize > 0)
        {
            // requestBuffer may replace the data buffer, so getDataBuf is called after it to read
            // into the current array.
            output.requestBuffer(dataSize);
            readToBuffer(sessionHandle, channel, output.getDataBuf(), output.getTempBuf(), dataSize, timeout);

			// XOR with the same key reverses the sender's XOR; auth payloads are left as read.
			if(needDecrypt)
				if(ioType != VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUTH.getType())
					DecryptData(output.getDataBuf(), dataSize, xorKey);
        }
        
        output.setDataSize(dataSize);
    }
	
	public int readGatewayIoCtrl(int sessionHandle, P2PGatewayChannelEnum channel, int timeout) throws DeviceException
	{
		byte[] buffer = new byte[4];
        byte[] temp = new byte[4];
		readToBuffer(sessionHandle, channel.getType(), buffer, temp, buffer.length, timeout);
		
		// The four bytes are read as a little-endian int: 01 00 00 00 gives 1.
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		return bb.getInt();
	}

    public static boolean sendGatewayAuthInfo(int sessionHandle, String authInfo, boolean reverse_to_mobile)
    {
		ByteBuffer byteBuffer = ByteBuffer.allocate(256);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        
    	byte s = P2PGatewayCmdEnum.AUTH_INFO.getType();
        
    	if (reverse_to_mobile)
    	{
    		byte[] readBytes = authInfo.getBytes();
    		if (readBytes.length % 16 == 0)
    		{
	    		int length = readBytes.length;
	    		// The top byte holds the command type and the low bits hold the length; type 1
	    		// with 32 bytes gives 0x01000020, stored little-endian. Only lengths that are
	    		// multiples of 16 are written.
	    		byteBuffer.putInt((s << 24) + length);
	    		byteBuffer.put(readBytes, 0, readBytes.length);
    		}
    	}
    	else
    	{
    		int length = 16;
    		byteBuffer.putInt((s << 24) + length);
    		byteBuffer.put(authInfo.getBytes(), 0, authInfo.length());
    	}
    	
        return true;
    }

	void EncryptPacket(byte[] buffer, int size, byte[] aesKey)
	{
		if (size < 20)
			return;
		
		FourByteValue type = new FourByteValue();
		type.setBytes(buffer);
		
		switch (VelvaLiaSteamIOTypeEnum.getInstance(type.getHighByte()))
		{
			case SIO_TYPE_IOCTRL:
				VersionInfo ioCtrlHead = new VersionInfo();
				ioCtrlHead.parse(buffer, 4);
				if (ioCtrlHead.getDataSize() > 0)
				{
					// Byte 8 carries the current key inside the header that AES encrypts below.
					// The next key is byte 0 XOR this key, so 0x14 and 0x02 give 0x16. The payload
					// from offset 20 is XORed with the current key.
					buffer[8] = m_nextXorKeyForIO;
					m_nextXorKeyForIO = (byte)(buffer[0] ^ buffer[8] & 0xff);
		
					for (int i = 20; i < 20 + ioCtrlHead.getDataSize(); i++)
						buffer[i] ^= buffer[8] & 0xff;
				}
				break;

			case SIO_TYPE_AUDIO:
				PacketHeader frameHead = new PacketHeader();
				frameHead.parse(buffer, 4);
				if (frameHead.getDataSize() > 0)
				{
					// With key 0 the XOR loop leaves the audio payload unchanged.
					buffer[8] = 0x00;
					m_nextXorKeyForAudio = (byte) (buffer[0] ^ buffer[8] & 0xff);
					for (int i = 20; i < 20 + frameHead.getDataSize(); i++)    
						buffer[i] ^= buffer[8] & 0xff;
				}
				break;
			default:
				break;
		}
		
	    byte[] encryBuff = new byte[32];
	    byte[] inputBuff = new byte[16];
		Arrays.fill(encryBuff, (byte)0);
		// Only bytes 4 to 19 are encrypted, so the stream header stays plain for the receiver to
		// read type and length. If the encrypt fails, the buffer keeps its plain header.
		System.arraycopy(buffer, 4, inputBuff, 0, 16);
		int nRet = AESCodec.AES_Encrypt(128, inputBuff, 16, aesKey, 16, encryBuff);
		if (nRet > 0)
		{
			System.arraycopy(encryBuff, 0, buffer, 4, 16);
		}
	}

	int DecryptPacket(int ioType, byte[] buffer, int size, byte[] aesKey)
	{
	    byte[] inputBuff = new byte[size];
	    byte[] OutputBuff = new byte[size * 2];
		
		System.arraycopy(buffer, 0, inputBuff, 0, size);
		// Decrypts the first 16 bytes with a 16-byte key and copies size bytes of the result back.
		// It returns -2 when the codec reports failure and 0 otherwise.
		int nRet = AESCodec.AES_Decrypt(128, inputBuff, 16, aesKey, 16, OutputBuff);
		if (nRet <= 0)
			return -2;
		
		System.arraycopy(OutputBuff, 0, buffer, 0, size);
		
		return 0;
	}

	void DecryptData(byte[] buffer, int size, byte xorKey)
	{
		for (int i = 0; i < size; i++)
			buffer[i] ^= xorKey & 0xff;
	}

    public void sendIOCtrl(int sessionHandle, byte[] aesKey, int type, int cmd, byte[] data, int size, boolean needCrypt) throws DeviceException
    {
		// Layout: 4-byte stream header, 16-byte command header, then the payload at 20. Example:
		// size 8 and cmd 0x0102 give a 28-byte buffer and a length field of 24, with bytes 4 and 5
		// as 0x02 0x01 and bytes 6 and 7 as 8 and 0.
		byte[] buffer = new byte[size + 20];
		Arrays.fill(buffer, (byte)0);
		
		byte[] temp = ByteUtils.intToBytes(size + 16);
        System.arraycopy(temp, 0, buffer, 0, 4);
        // Overwrites byte 3 with the type, so the length must fit in the remaining three bytes.
        buffer[3] = (byte)type;
        buffer[4] = (byte)cmd;
        buffer[5] = (byte)(cmd >>> 8);
        
        if (data != null)
        {
        	buffer[6] = (byte)(size);
        	buffer[7] = (byte)(size >>> 8);
        	
        	System.arraycopy(data, 0, buffer, 20, size);
        }
		
		// Auth packets go out unencrypted, matching readCamData, which never decrypts auth
		// headers.
		if(needCrypt && type != VelvaLiaSteamIOTypeEnum.SIO_TYPE_AUTH.getType())
			EncryptPacket(buffer, buffer.length, aesKey);
		
        ErrorCode.throwIfFailed(PPPP_APIs.PPPP_Write(sessionHandle, P2PCamChannelEnum.IOCTRL.getType(), buffer, buffer.length));
    }
}
