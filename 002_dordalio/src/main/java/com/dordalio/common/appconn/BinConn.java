/*
 * Sends and receives binary-framed messages over the socket. One reader thread in run() parses
 * each frame header field by field, reads the value and hands a Handler for it to the pool, while
 * write() sends encoded messages from any thread under a fair lock. A frame is a version byte,
 * then a type byte whose bits choose the optional id, time-to-live and code fields and whose low
 * two bits give the size of the length field, then the length and the value. The loop ends on a
 * wrong version, end of stream or any exception; the stream is then closed and interrupt() takes
 * the connection down.
 */
package com.dordalio.common.appconn;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

class BinConn extends AbstractConn {
    /**
     * Fair lock, so frames written at the same time by handler threads, dispatchers and the echo
     * timer never interleave on the stream.
     */
    private final Lock writeLock;

    BinConn(int localId, TaskSet taskSet, Socket socket) {
        this(localId, null, null, taskSet, false, socket);
    }

    BinConn(int localId, Integer remoteId, Short index, TaskSet taskSet, boolean registrable, Socket socket) {
        super(localId, remoteId, index, taskSet, registrable, socket);
        writeLock = new ReentrantLock(true);
    }

    @Override
    protected void write(Message msg) throws Exception {
        writeLock.lock();
        try {
            // Writes made after close, or with no socket, are dropped without an exception.
            if (socket != null && !socket.isClosed()) {
                socket.getOutputStream().write(msg.getBytes());
                socket.getOutputStream().flush();
            }
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public void run() {

        InputStream in = null;

        try {
            // Sized for the largest header, 10 bytes, filled from index 0 in order; the value gets
            // its own array.
            byte[] tmp = new byte[1 + 1 + 4 + 1 + 1 + 2]; // version + type + id + timeToLive + code + 2 bytes for length
            byte tmpVersion;
            byte tmpType;
            byte tmpLLength; // length of the length {0,1,2}
            int tmpIndex;
            Integer tmpId;
            Short tmpTimeToLive;
            int tmpCode;
            int tmpLength;
            byte[] tmpValue;
            if (socket != null && !socket.isClosed()) {
                in = new BufferedInputStream(socket.getInputStream());
            }
            while (socket != null && !socket.isClosed()) {
                read(in, tmp, 0, 2); // version + type
                // version -----------------------------------------------------
                tmpVersion = tmp[0];
                if (tmpVersion != AppMessages.VERSION) {
                    Logger.getLogger("com.dordalio.base.appconn").logp(Level.WARNING, getClass().getName(), "run", "illegal version " + tmpVersion);
                    break;
                }
                // type --------------------------------------------------------
                tmpType = (byte) (tmp[1] & 0x30);
                // Size of the length field: 0 means no length field and an empty value, and 1 or 2
                // means that many big-endian length bytes. 3 matches no branch and also gives
                // length 0.
                tmpLLength = (byte) (tmp[1] & 0x03);
                tmpIndex = 2;
                tmpId = null;
                tmpTimeToLive = null;
                // Bit 0x20 marks a sync message, which carries a 4-byte big-endian id; only a sync
                // call (bit 0x10 clear) also carries a 1-byte time-to-live. For example, type byte
                // 0x21 is a sync call with a 1-byte length field, giving a header of 2+4+1+1+1 = 9
                // bytes.
                if ((tmpType & 0x20) == 0x20) {
                    read(in, tmp, tmpIndex, 4);
                    tmpId = (tmp[2] & 0xff);
                    tmpId = tmpId << 8;
                    tmpId += (tmp[3] & 0xff);
                    tmpId = tmpId << 8;
                    tmpId += (tmp[4] & 0xff);
                    tmpId = tmpId << 8;
                    tmpId += (tmp[5] & 0xff);
                    tmpIndex = 6;
                    if ((tmpType & 0x10) == 0x00) {
                        read(in, tmp, tmpIndex, 1);
                        tmpTimeToLive = (short) (tmp[tmpIndex++] & 0xff);
                    }
                }
                // code + length -----------------------------------------------
                tmpCode = 0x00;
                // Every message except a sync return carries a code byte; sync returns keep code 0
                // and are matched by id.
                if ((tmpType & 0x20) == 0x00 || (tmpType & 0x10) == 0x00) {
                    read(in, tmp, tmpIndex, 1);
                    tmpCode = (tmp[tmpIndex++] & 0xff);
                }
                tmpLength = 0;
                if (tmpLLength == 0) {
                    tmpLength = 0;
                } else if (tmpLLength == 1) {
                    read(in, tmp, tmpIndex, 1);
                    tmpLength = (tmp[tmpIndex] & 0xff);
                } else if (tmpLLength == 2) {
                    read(in, tmp, tmpIndex, 2);
                    tmpLength = (tmp[tmpIndex] & 0xff);
                    tmpLength = tmpLength << 8;
                    tmpLength += (tmp[tmpIndex + 1] & 0xff);
                }
                // The length is at most 65535, so one frame's value is at most 65535 bytes.
                tmpValue = new byte[tmpLength];
                read(in, tmpValue, 0, tmpLength);
                // handle ------------------------------------------------------
                handleService.execute(new Conn.Handler(tmpVersion, tmpType, tmpId, tmpTimeToLive, tmpCode, tmpValue));
            }
        } catch (Exception e) {
            Logger.getLogger("com.dordalio.base.appconn").logp(Level.WARNING, getClass().getName(), "run", e.getMessage(), e);
        }

        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException ioe) {
        }

        // Reached on every exit by break or exception, so a dead stream takes the connection
        // OFFLINE.
        interrupt();

    }

    /**
     * Blocks until exactly len bytes are in b from off, because InputStream.read may return fewer.
     * End of stream partway through throws, and len 0 returns at once.
     */
    void read(InputStream in, byte[] b, int off, int len) throws Exception {
        for (int i = 0, tmp = 0; i < len; i += tmp) {
            tmp = in.read(b, off + i, len - i);
            if (tmp == -1) {
                throw new Exception("end of the stream");
            }
        }
    }
}
