/*
 * A stand-in for the billing SDK's SMS payment flow, which is not part of this source; not a
 * rebuild of it. Only the members PaymentController, ActionTask and CompareTask call. Every flow
 * ends in failure: no message is sent, the sink is never told of a payment and the purchase stays
 * unpaid.
 */
import javax.microedition.lcdui.Display;

public class SmsPaymentFlow
{
    public void start2(EventSink sink, MapPosition route, String codes, boolean entered, Display display, int id, int amount)
    {
        onSmsResult(false);
    }

    public void retry()
    {
        onSmsResult(false);
    }

    // a failed send ends the flow; the route is left as it was
    public void onSmsResult(boolean sent)
    {
        System.out.println("SMS payment failed");
    }
}
