/**
 * Compares the two stored strings with ProgressTimer.compare and hands the result to the flow's
 * onSmsResult, on the thread that runs this task.
 */
final class CompareTask implements Runnable {

	private final String left;
	private final String right;
	private final SmsPaymentFlow flow;

	CompareTask(AsyncChecker asyncChecker, String left, String right, SmsPaymentFlow flow) {
		this.left = left;
		this.right = right;
		this.flow = flow;
	}

	public final void run() {
		boolean result = ProgressTimer.compare(this.left, right);
		flow.onSmsResult(result);

	}
}
