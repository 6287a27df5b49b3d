/*
 * A stand-in for the billing SDK's settings store, which is not part of this source; not a rebuild
 * of it. Only the members PaymentController calls, answering as an unpaid game with no billing
 * service: balance 0, no priority codes, no network payment, no SMS channel. Nothing is saved.
 */
import java.util.Vector;

public class ConfigStore
{
    private static ConfigStore instance;
    private int frequency;
    private Vector routes = new Vector();
    private Channel region = new Channel();

    public static ConfigStore getInstance()
    {
        if(instance == null)
            instance = new ConfigStore();
        return instance;
    }

    // the prepaid balance; starts at 0
    public int getFrequency()
    {
        return frequency;
    }

    public void setFrequency(int value)
    {
        frequency = value;
    }

    // purchases waiting to be paid later
    public Vector getRoutes()
    {
        return routes;
    }

    // nothing is written: the stand-in keeps no record store
    public void saveRoutes()
    {
    }

    // its region is 0, never 1, so a purchase takes the SMS flow, which fails
    public Channel getRegion()
    {
        return region;
    }

    public String getSendNumber()
    {
        return "";
    }

    public boolean isRegionMismatch()
    {
        return false;
    }

    public Channel getCurrentChannel()
    {
        return null;
    }
}
