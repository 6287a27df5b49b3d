/*
 * A stand-in for the billing SDK's promotion listener, which is not part of this source; not a
 * rebuild of it. Only the members PaymentController and RankForm call. It keeps the MIDlet and
 * opens nothing: no download or link is offered.
 */
import javax.microedition.midlet.MIDlet;

public class ChoiceListener
{
    private MIDlet midlet;

    public void attach(MIDlet midlet)
    {
        this.midlet = midlet;
    }

    public void onSelect(int index)
    {
    }

    public void onConfirm()
    {
    }

    public void onCancel()
    {
    }
}
