/*
 * A stand-in for the billing SDK's check helper, which is not part of this source; not a rebuild
 * of it. Only the member ActionTask and CompareTask call. No check passes, so no payment is
 * confirmed.
 */
public class ProgressTimer
{
    public static boolean compare(String left, String right)
    {
        return false;
    }
}
