/*
 * A stand-in for the Wireless Messaging API (JSR 120), which no registry serves; not a rebuild of
 * it. It holds only the members SmsPage calls; close() comes from Connection. MicroEmulator opens
 * no "sms:" connection, so Connector.open throws before any of these is reached and
 * SmsPage.sendSms returns false.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
    public Message newMessage(String type);

    public void send(Message msg) throws IOException;
}
