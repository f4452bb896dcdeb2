/*
 * Represents a 12-byte packet header. It either decodes command, channel, flag, length and the
 * word at offset 8 from a buffer, or builds raw bytes for an outgoing header with command 15. Only
 * the building constructor fills raw, so getBytes returns null otherwise.
 */
package com.p2p.device;

import java.util.Arrays;

public class PacketHeader2  {
	int command;
	int channel;
	int flag;
	int length;
	int sequence;
	int session;
	byte raw[];
	
	public PacketHeader2() 
	{
		command = -1;
		channel = 0;
		flag = 0;
		length = 0;
		sequence = 0;
		session = 0;
	}
	
	/**
	 * This constructor skips the default values, so a failed parse sets command to -1 through
	 * reset.
	 */
	public PacketHeader2(byte buf[], int pos) 
	{
		parse(buf, pos);
	}	

	public PacketHeader2(int cmd, int session) 
	{
		// The cmd argument becomes channel in byte 2, command is fixed at 15 in byte 0, and
		// session fills bytes 8-11.
		this.command = 15;
		this.channel = cmd;
		this.session = session;
		raw = new byte[12];
		Arrays.fill(raw, (byte) 0);
		raw[0] = (byte) command;		
		raw[2] = (byte) channel;
		byte []intbuf =  ByteUtils.intToBytes(session);
		System.arraycopy(intbuf, 0, raw, 8, intbuf.length);
	}
	
	private void reset()
	{
		if (raw != null)
			Arrays.fill(raw, (byte) 0);
		command = -1;
		channel = 0;
		flag = 0;
		length = 0;
		sequence = 0;
		session = 0;
	}	
	public void parse(byte buf[], int pos)
	{
		if ((buf == null) || (buf.length < pos + 12))
			reset();
		else
		{
			command = ByteUtils.readShort(buf, pos + 0);
			channel = ByteUtils.readShort(buf, pos + 2);
			flag = buf[pos + 4] & 0xFF;
			length = ByteUtils.readShort(buf, pos + 6);
			sequence = ByteUtils.readInt(buf, pos + 8);
			session = ByteUtils.readInt(buf, pos + 8);
		}
	}

	
	public int getCommand() {
		return command;
	}

	public int getChannel() {
		return channel;
	}

	public int getLength() {
		return length;
	}

	public int getSequence() {
		return sequence;
	}

	public int getSession() {
		return session;
	}
	
	public byte []getBytes()
	{
		return raw;
	}
}
