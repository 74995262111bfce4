/*
 * Reads binary frames from a socket in its own run loop and writes outgoing messages to the same
 * socket. Each frame has a four-byte header whose last byte is the message type. A type below 128
 * is followed by one value byte; any other type is followed by a length byte and that many value
 * bytes. Each complete frame is copied out of the reused read buffer and handed to handleService
 * as a BinHandler task, so decoding happens off the reading thread.
 */
package com.dordalio.base.appconn;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

class BinAppConn extends AppConn
{

	private final static byte T_LENGTH = 4;
	private final static int BUFFER_LENGTH = 512;

	BinAppConn(TypeCollection typeCollection,
			ActionCollection actionCollection,
			RegisterHandler registerHandler,
			Socket socket)
	{
		super(typeCollection, actionCollection, registerHandler, socket);
	}

	BinAppConn(TypeCollection typeCollection,
			ActionCollection actionCollection,
			Socket socket,
			int connId,
			int connectionIndex,
			boolean registrable)
	{
		super(typeCollection, actionCollection,
				socket, connId, connectionIndex, registrable);
	}

	@Override
	public void run()
	{
		try
		{
			byte[] buffer = new byte[BUFFER_LENGTH];
			while (socket != null && !socket.isClosed())
			{
				byte[] bytes = null;
				InputStream in = socket.getInputStream();
				// End of stream while waiting for a header ends the loop without an error.
				if (!readFully(in, buffer, 0, T_LENGTH))
				{
					break;
				}
				int type = buffer[T_LENGTH - 1] & 0x00FF;
				// entire type
				if (type < 128)
				{
					int entireTypePos = T_LENGTH;
					if (!readFully(in, buffer, entireTypePos, 1))
					{
						break;
					}
					bytes = new byte[entireTypePos + 1];
					System.arraycopy(buffer, 0, bytes, 0, entireTypePos + 1);
				}
				else
				{
					int partialTypePos = T_LENGTH;
					if (!readFully(in, buffer, partialTypePos, 1))
					{
						break;
					}
					int length = buffer[partialTypePos] & 0x00FF;

					// Example: type 0xD0 with length byte 2 reads two more bytes, giving a 7-byte
					// frame; a length of 0 reads nothing more.
					if (!readFully(in, buffer,
							partialTypePos + 1, length))
					{
						break;
					}
					bytes = new byte[partialTypePos + 1 + length];
					System.arraycopy(buffer, 0, bytes, 0, partialTypePos + 1 + length);
				}
				handleService.submit(new BinHandler(this, bytes));
			}
		} catch (Exception e)
		{
			Logger.getLogger("com.dordalio.base.appconn").logp(Level.WARNING,
					this.getClass().getName(), "run", e.getMessage(), e);
		}

		clear();
	}

	/**
	 * A single read may return fewer bytes than asked for, so this loops until len bytes have
	 * arrived; it returns false only on end of stream.
	 */
	private static boolean readFully(InputStream in, byte[] b, int off, int len)
			throws IOException
	{
		int total = 0;
		while (total < len)
		{
			int n = in.read(b, off + total, len - total);
			if (n < 0)
			{
				return false;
			}
			total += n;
		}
		return true;
	}

	/**
	 * Synchronized so that messages written from different threads do not interleave on the
	 * stream; write failures are only logged.
	 */
	@Override
	public synchronized void write(Message message)
	{
		if (socket != null)
		{
			try
			{
				socket.getOutputStream().write(message.getMessage());
				socket.getOutputStream().flush();
			} catch (IOException ioe)
			{
				Logger.getLogger("com.dordalio.base.appconn").logp(Level.SEVERE,
						this.getClass().getName(), "write", ioe.getMessage(),
						ioe);
			}

		}
	}
}
