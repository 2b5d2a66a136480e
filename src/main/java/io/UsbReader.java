package io;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import androidx.annotation.NonNull;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

/**
 * describe: Listen for data input from the USB endpoint
 */
public class UsbReader implements Runnable
{
	private UsbEndpoint endpoint;
	private UsbDeviceConnection connection;

	private volatile boolean running;
	private int bufferSize;

	/**
	 * Eight 16384-byte requests stay queued at once, so input keeps landing while one completed
	 * buffer is drained.
	 */
	private final int requestCount = 8;
	// Concurrent, because stop() runs on another thread than run()
	private Map<String, ByteBuffer> buffers;
	private Map<String, UsbRequest> requests;

	public UsbReader(@NonNull UsbDeviceConnection connection, @NonNull UsbEndpoint endpoint)
	{
		// The bookkeeping maps are created here, so stop() before run() only clears empty maps.
		super();
		this.endpoint = endpoint;
		this.connection = connection;
		this.bufferSize = 16384;
		this.running = true;
		this.buffers = new ConcurrentHashMap<>();
		this.requests = new ConcurrentHashMap<>();
	}

	private void sleepQuietly(long millis, int nanos)
	{
		try
		{
			// Interruption is swallowed. The loop ends only through running or stop().
			Thread.sleep(millis, nanos);
		}
		catch (InterruptedException e)
		{
			// nothing to do here
		}
	}

	public void stop()
	{
		// Cancelling the queued requests makes a blocked requestWait return, so the loop can see
		// running is false.
		running = false;
		for (String key : requests.keySet())
		{
			UsbRequest request = requests.get(key);
			if (request == null) continue;
			request.cancel();
		}
		for (String key : buffers.keySet())
		{
			ByteBuffer byteBuffer = buffers.get(key);
			if (byteBuffer == null) continue;
			byteBuffer.clear();
		}
		buffers.clear();
		requests.clear();
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	@Override
	public void run()
	{
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		// Initialize read buffers...
		for(int i = 0; i < requestCount; i++)
		{
			UsbRequest request = new UsbRequest();
			boolean status = false;
			ByteBuffer byteBuffer = ByteBuffer.allocate(this.bufferSize);

			if (request.initialize(connection, endpoint))
			{
				// The index string links a completed request back to its buffer in buffers.
				request.setClientData(String.valueOf(i));

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					status = request.queue(byteBuffer);
				}
				else
				{
					status = request.queue(byteBuffer, bufferSize);
				}
			}

			// Requests that fail to initialize or queue are dropped, so fewer than eight may be
			// active.
			if (status)
			{
				buffers.put(String.valueOf(i), byteBuffer);
				requests.put(String.valueOf(i), request);
			}
		}

		// Listening data...
		while(running)
		{
		    UsbRequest request;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				try
				{
					request = connection.requestWait(0);
				}
				catch (TimeoutException | BufferOverflowException ignored)
				{
					// 200 * 1000 ns is a 0.2 ms pause before waiting again.
					sleepQuietly(0, 200 * 1000);
					continue;
				}
			}
			else
			{
				try
				{
					request = connection.requestWait();
				}
				catch (IllegalArgumentException | BufferOverflowException ignored)
				{
					sleepQuietly(0, 200 * 1000);
					continue;
				}
			}

			if(request == null)
			{
				// A null result waits 20 µs, shorter than the exception path.
				sleepQuietly(0, 20 * 1000);
				continue;
			}

			String key = (String)request.getClientData();
			ByteBuffer byteBuffer = buffers.get(key);
			if (byteBuffer != null)
			{
				// The buffer position at completion is the byte count received. Empty completions
				// write nothing.
				int len = byteBuffer.position();
				if (len > 0)
				{
					FifoBuffer.write(byteBuffer.array(), len);
				}

				// flush buffer.
				byteBuffer.clear();
			}
			else
			{
				// stop() has taken this request's buffer away, so it is not queued again. It has come
				// back from requestWait, so it is closed here, on this thread: closing it in stop()
				// could race with the queue call below, or free a request still pending.
				request.close();
				continue;
			}

			// reuse...
			request.setClientData(key);
			// The same request and buffer are queued again under the same key, keeping the pool
			// size fixed.
			request.queue(byteBuffer, bufferSize);
		}
	}
}
