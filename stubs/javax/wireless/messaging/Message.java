/*
 * A stand-in for the Wireless Messaging API (JSR 120), which no registry serves; not a rebuild of
 * it. It holds only the member SmsPage calls.
 */
package javax.wireless.messaging;

public interface Message
{
    public void setAddress(String addr);
}
