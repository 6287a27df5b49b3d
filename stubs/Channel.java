/*
 * A stand-in for the billing SDK's channel record, which is not part of this source; not a
 * rebuild of it. Only the members PaymentController calls. ConfigStore hands out no current
 * channel; getRegion() answers 0.
 */
public class Channel
{
    private int type;
    private int region;

    public int getType()
    {
        return type;
    }

    public int getRegion()
    {
        return region;
    }
}
