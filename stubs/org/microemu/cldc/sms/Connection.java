/*
 * Stand-in for the phone's SMS radio. MicroEmulator's Connector loads this class for "sms://"
 * (it comes ahead of the jsr-120 jar, whose own one opens nothing). It opens for the address,
 * gives text messages and prints what it sends instead of putting it on the air.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        // BINARY_MESSAGE is refused here, though JSR 120 connections make binary messages too.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        Text m = new Text();
        m.address = to;
        return m;
    }

    public int numberOfSegments(Message msg) {
        // Always 1 here; JSR 120 counts the segments needed, or gives 0 if too long.
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("no incoming messages");
    }

    public void send(Message msg) throws IOException {
        if (address == null) {
            throw new IOException("closed");
        }
        System.out.println("SMS to " + msg.getAddress() + ": " + ((TextMessage) msg).getPayloadText());
    }

    public void setMessageListener(MessageListener l) {
    }

    public void close() {
        address = null;
    }

    static final class Text implements TextMessage {
        String address;
        String text;

        public String getAddress() { return address; }
        public Date getTimestamp() { return null; }
        public void setAddress(String a) { address = a; }
        public String getPayloadText() { return text; }
        public void setPayloadText(String t) { text = t; }
    }
}
