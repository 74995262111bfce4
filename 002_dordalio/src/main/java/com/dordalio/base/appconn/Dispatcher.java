/*
 * Sends one message on a connection under a fresh sequence number. For request types it registers
 * itself as the response handler, waits up to the message's time to live and returns the response,
 * or logs a timeout and returns null. Other known types are only written, and unknown types are
 * not sent.
 */
package com.dordalio.base.appconn;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

class Dispatcher extends ResponseHandler implements Callable<Message>
{
	private final BaseConn baseConn;
	private final Message message;

	Dispatcher(BaseConn baseConn, Message message)
	{
		this.baseConn = baseConn;
		this.message = message;
	}

	@Override
	public synchronized Message call() throws Exception
	{
		if (baseConn != null && message != null)
		{
			int sequenceNumber = baseConn.getSequenceNumber();
			message.setSequenceNumber(sequenceNumber);
			MessageType messageType =
					baseConn.getTypeCollection().get(message.getType());
			if (messageType != null)
			{
				if (messageType.isRequest())
				{
					// Registering before the write lets an immediate reply find this handler; the
					// finally block unregisters it even when the write or the wait throws.
					baseConn.putResponseHandler(sequenceNumber, this);
					try
					{
						baseConn.write(message);
						wait(message.getTimeToLive());
					} finally
					{
						baseConn.removeResponseHandler(sequenceNumber);
					}
					if (response != null)
					{
						return response;
					}
					Logger.getLogger("com.dordalio.base.appconn").logp(Level.WARNING,
							this.getClass().getName(), "call",
							"dispatcher timeout connId " + baseConn.getConnId()
							+ " type " + message.getType());
				} else
				{
					baseConn.write(message);
				}
			}
		}

		return null;
	}
}
