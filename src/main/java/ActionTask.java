/**
 * Calls ProgressTimer.compare on the two stored strings, ignores its result, then calls retry on
 * the flow.
 */
final class ActionTask implements Runnable {

	private final String left;
	private final String right;
	private final SmsPaymentFlow flow;

	ActionTask(AsyncChecker asyncChecker, String left, String right, SmsPaymentFlow flow) {
		this.left = left;
		this.right = right;
		this.flow = flow;
	}

	public final void run() {
		ProgressTimer.compare(left, right);
		flow.retry();

	}
}
