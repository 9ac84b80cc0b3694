package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the phone's text messaging (JSR-120), which the emulator lacks: the "sms"
 * connection that the emulator's Connector loads for "sms://" addresses (it opens
 * org.microemu.cldc.&lt;protocol&gt;.Connection). Each message sent is written to standard output as
 * "SMS to &lt;number&gt;: &lt;text&gt;".
 */
public final class Connection implements ConnectionImplementation, MessageConnection {
    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        number = name.substring(name.indexOf("//") + 2);
        return this;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) {
        System.out.println("SMS to " + number + ": " + ((TextMessage) message).getPayloadText());
    }

    public void close() {
    }

    /** A text message: its text only. */
    private static final class Text implements TextMessage {
        private String text;

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }
    }
}
