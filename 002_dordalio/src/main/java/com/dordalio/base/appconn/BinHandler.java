/*
 * Decodes one received frame and routes it. A version mismatch gets a version-not-supported advice
 * that echoes the sequence number. Requests and advices go to the action registered for their
 * type, and any other type found in the type collection is passed to the connection as a response.
 * Frames whose type is absent from the type collection are dropped.
 */
package com.dordalio.base.appconn;

import java.util.logging.Level;
import java.util.logging.Logger;

class BinHandler implements Runnable
{
	private final BaseConn baseConn;
	private final byte[] bytes;

	BinHandler(BaseConn baseConn, byte[] bytes)
	{
		this.baseConn = baseConn;
		this.bytes = bytes;
	}

	@Override
	public void run()
	{
		if (baseConn != null && bytes != null)
		{
			int version = bytes[0] & 0x00FF;
			// The sequence number is big-endian in bytes 1 and 2, e.g. 0x01 0x02 gives 258.
			int sequenceNumber = ((bytes[1] & 0x00FF) << 8) + (bytes[2] & 0x00FF);

			if (version != BaseConn.VERSION)
			{
				Message message =
						new Message(BaseConn.VERSION,
						sequenceNumber,
						TypeCollection.VERSION_NOT_SUPPORTED_ADVICE.getType(),
						(byte) 2,
						new IE[0]);
				baseConn.write(message);
			}
			else
			{
				int type = bytes[3] & 0x00FF;
				byte[] value;
				if (type < 128)
				{
					value = new byte[1];
					value[0] = bytes[4];
				} else
				{
					int length = bytes[4] & 0x00FF;
					value = new byte[length];
					System.arraycopy(bytes, 5, value, 0, value.length);
				}
				Message message = new Message(version, sequenceNumber, type,
						value);

				MessageType messageType = baseConn.getTypeCollection().get(type);
				if (messageType != null)
				{
					if (messageType.isRequest() || messageType.isAdvice())
					{
						MessageAction messageAction =
								baseConn.getActionCollection().get(type);
						// Action failures are logged so that they do not escape the worker task.
						try
						{
							if (messageAction != null)
							{
								messageAction.execute(baseConn, message);
							}
						} catch (Exception e)
						{
							Logger.getLogger("com.dordalio.base.appconn").logp(Level.WARNING,
									this.getClass().getName(), "run",
									e.getMessage(), e);
						}
					} else
					{
						baseConn.setResponse(message);
					}
				}
			}
		}
	}
}
