/*
 * FIFO queue of copied byte frames with counters; every method is synchronized, so threads can
 * share one instance. push copies a frame onto the tail, while pop and trimToCount take frames
 * from the head and lower bufferedBytes and frameCount; bytesWritten only grows until clear.
 */
package com.velvalia;

import java.util.LinkedList;

public class FrameBuffer
{
	int bufferedBytes;
	int frameCount;
	int bytesWritten;
	int lastIndex;

	LinkedList<byte[]> frames;


	public FrameBuffer()
	{
		bufferedBytes = 0;
		frameCount = 0;
		bytesWritten = 0;
		lastIndex = 0;

		frames = new LinkedList<byte[]>();
	}

	public synchronized int getFrameCount()
	{
		return frameCount;
	}

	public synchronized int getBytesWritten()
	{
		return bytesWritten;
	}

	public synchronized boolean isEmpty()
	{
		if(frames.isEmpty())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public synchronized void push(int index, byte[] frame, int size)
	{
		lastIndex = index;
		bufferedBytes += size;

		bytesWritten += size;
		frameCount++;

		byte[] newFrame = new byte[size];
		// The copy lets the caller reuse its buffer; size must not exceed frame.length or
		// arraycopy throws.
		System.arraycopy(frame, 0, newFrame, 0, size);

		frames.addLast(newFrame);
	}

	public synchronized byte[] pop()
	{
		if(frames.isEmpty())
		{
			return null;
		}

		byte[] frame = frames.removeFirst();

		bufferedBytes -= frame.length;
		frameCount--;

		return frame;
	}

	public synchronized void trimToCount(int count)
	{
		// Drops the oldest frames first; with 5 queued, trimToCount(2) removes the first 3.
		while(frameCount > count)
		{
			byte[] frame = frames.removeFirst();

			bufferedBytes -= frame.length;
			frameCount--;
		}
	}

	public synchronized void clear()
	{
		if(!frames.isEmpty())
		{
			frames.clear();
		}
		bufferedBytes = 0;
		frameCount = 0;

		bytesWritten = 0;
	}

}
