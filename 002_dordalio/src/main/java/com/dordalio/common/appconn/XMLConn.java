/*
 * Carries Messages over a socket as text. write sends each message's toXML() form in UTF-8 under a
 * lock. run reads lines until one that, trimmed, equals the end tag, parses the gathered text with
 * DOM, and turns it back into the fields and binary ie bytes of the wire form. Each decoded
 * message is handed to handleService as a Conn.Handler, so reading goes on while earlier messages
 * are handled. run stops on a closed socket, a version mismatch, end of stream or any parse error,
 * then closes the reader and calls interrupt().
 */
package com.dordalio.common.appconn;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The xml twin of BinConn: each message travels as its toXML() form, one ie a line, and ends with
 * the line "</message>".
 */
class XMLConn extends AbstractConn {
    private static final String END_TAG = "</message>";

    /**
     * Fair lock so that concurrent writers never interleave the lines of two messages.
     */
    private final Lock writeLock;

    /**
     * Delegates with a null remote id, a null index and registrable false.
     */
    XMLConn(int localId, TaskSet taskSet, Socket socket) {
        this(localId, null, null, taskSet, false, socket);
    }

    XMLConn(int localId, Integer remoteId, Short index, TaskSet taskSet, boolean registrable, Socket socket) {
        super(localId, remoteId, index, taskSet, registrable, socket);
        writeLock = new ReentrantLock(true);
    }

    @Override
    protected void write(Message msg) throws Exception {
        // Write and flush happen under a single lock hold, so a flush never sends out half of
        // another message. With a null or closed socket the message is dropped without an error.
        writeLock.lock();
        try {
            if (socket != null && !socket.isClosed()) {
                socket.getOutputStream().write(msg.toXML().getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().flush();
            }
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public void run() {

        BufferedReader in = null;

        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            if (socket != null && !socket.isClosed()) {
                in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            }
            // Each pass reads one whole message. The loop ends once the socket is closed.
            while (socket != null && !socket.isClosed()) {
                StringBuilder sb = new StringBuilder();
                String line;
                do {
                    line = in.readLine();
                    if (line == null) {
                        throw new Exception("end of the stream");
                    }
                    // Lines are joined with no separator. This still parses because toXML() puts
                    // one whole element on each line: the message tag, an int ie tag and the end
                    // tag join into one well-formed document.
                    sb.append(line);
                } while (!line.trim().equals(END_TAG));
                Element element = builder.parse(new InputSource(new StringReader(sb.toString()))).getDocumentElement();
                byte tmpVersion = Byte.parseByte(element.getAttribute("version"));
                // A version mismatch leaves the loop by break rather than by exception, so it
                // still reaches the close and interrupt below.
                if (tmpVersion != AppMessages.VERSION) {
                    Logger.getLogger(AppConn.class.getPackage().getName()).logp(Level.WARNING, getClass().getName(), "run", "illegal version " + tmpVersion);
                    break;
                }
                // Masking with 0x30 keeps only the sync and ret bits that Message tests and drops
                // any low bits, such as the length-size field.
                byte tmpType = (byte) (Byte.parseByte(element.getAttribute("type")) & 0x30);
                Integer tmpId = element.hasAttribute("id") ? Integer.valueOf(element.getAttribute("id")) : null;
                Short tmpTimeToLive = element.hasAttribute("timeToLive") ? Short.valueOf(element.getAttribute("timeToLive")) : null;
                int tmpCode = Integer.parseInt(element.getAttribute("code"));
                // Each ie is rebuilt and encoded back to its binary form, so the handler gets the
                // same value bytes that the binary wire form carries.
                ByteArrayOutputStream tmpValue = new ByteArrayOutputStream();
                NodeList nodes = element.getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        tmpValue.writeBytes(getIe((Element) nodes.item(i)).getBytes());
                    }
                }
                handleService.execute(new Conn.Handler(tmpVersion, tmpType, tmpId, tmpTimeToLive, tmpCode, tmpValue.toByteArray()));
            }
        } catch (Exception e) {
            // Reached on any read or parse error, end of stream or rejected execute; control then
            // falls through to interrupt.
            Logger.getLogger(AppConn.class.getPackage().getName()).logp(Level.WARNING, getClass().getName(), "run", e.getMessage(), e);
        }

        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException ioe) {
        }

        // Reached on every exit from the loop, normal or not.
        interrupt();
    }

    /**
     * Reads back an ie from its toXML() form.
     */
    private static Ie getIe(Element element) {
        // A missing code or an unparsable value throws NumberFormatException. Like the unknown-tag
        // case below, that ends run through its catch.
        int code = Integer.parseInt(element.getAttribute("code"));
        String value = element.getAttribute("value");
        String name = element.getTagName();
        if (name.equals(Ie.TYPE.BYTE.getName())) {
            return new ByteIe(code, Byte.parseByte(value));
        } else if (name.equals(Ie.TYPE.SHORT.getName())) {
            return new ShortIe(code, Short.parseShort(value));
        } else if (name.equals(Ie.TYPE.INT.getName())) {
            return new IntIe(code, Integer.parseInt(value));
        } else if (name.equals(Ie.TYPE.LONG.getName())) {
            return new LongIe(code, Long.parseLong(value));
        } else if (name.equals(Ie.TYPE.BYTE_ARRAY.getName())) {
            return new ByteArrayIe(code, ByteArrayIe.toByteArray(value));
        }
        throw new IllegalArgumentException("illegal ie " + name);
    }
}
