/*
 * A stand-in for the billing SDK's network payment flow, which is not part of this source; not a
 * rebuild of it. Only the member PaymentController calls. It connects nowhere and ends in
 * failure: the sink is never told of a payment and the purchase stays unpaid.
 */
import javax.microedition.lcdui.Display;

public class SegmentPaymentFlow
{
    public void start(EventSink sink, MapPosition route, int amount, String codes, Display display)
    {
        System.out.println("network payment failed");
    }
}
