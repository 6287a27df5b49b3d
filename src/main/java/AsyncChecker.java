/**
 * Runs a CompareTask on a new thread, so checkAsync returns before the comparison ends.
 */
public final class AsyncChecker {

	public final void checkAsync(String right, String left, SmsPaymentFlow flow) {
		Thread thread = new Thread(new CompareTask(this, left, right, flow));
		thread.start();
	}
}
