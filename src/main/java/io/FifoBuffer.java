package io;

import cn.zenmerel.driver.slave.DataFifoListener;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * describe : Collects the incoming data, and the buffer provides the capacity of
 * 4M. It should be read before the buffer reaches the upper limit, otherwise it
 * will lose data.
 */
public class FifoBuffer
{

	private static ReentrantLock lock = new ReentrantLock();
	private static ByteBuffer mData = ByteBuffer.allocate(4 * 1024 * 1024);

	private static DataFifoListener overflowListener;

	public static void setOverflowListener(DataFifoListener overflowListener)
	{
		FifoBuffer.overflowListener = overflowListener;
	}

	public static void write(byte[] data, int len)
	{
		lock.lock();

		// Overflow includes the exact-fit case. Only the remaining bytes are stored, and the rest
		// of data is lost.
		if(mData.remaining() <= len)
		{
			mData.put(data, 0, mData.remaining());
			// The lock is released before the listener runs, so other reads and writes are not
			// held up by the callback.
			lock.unlock();
			if(overflowListener != null)
			{
				overflowListener.onFifoOverFlow();
			}
			return;
		}
		mData.put(data, 0, len);
		lock.unlock();
	}

	public static int read(byte[] byteBuffer, int size)
	{
		lock.lock();
		// Returns no more than is stored. Storing 100 bytes and reading 30 returns 30.
		int realLen = Math.min(mData.position(), size);

		mData.flip();
		mData.get(byteBuffer, 0, realLen);
		// compact moves the unread bytes to the front. After reading 30 of 100, position becomes
		// 70.
		mData.compact();

		lock.unlock();

		return realLen;
	}

	public static int getSize()
	{
		lock.lock();
		int len = mData.position();
		lock.unlock();
		return len;
	}

	public static void clear()
	{
		lock.lock();
		// Drops all buffered data without notifying the listener.
		mData.clear();
		lock.unlock();
	}
}
