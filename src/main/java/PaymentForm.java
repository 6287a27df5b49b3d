/*
 * A notice screen with one back command that reports either a failed payment or a pause. mode
 * records which one is shown, and pressing back then either queues the pending position or clears
 * the controller's waiting flag.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class PaymentForm extends Form implements CommandListener{
	private Command backCommand;
	private MapPosition pendingPayment;

	private PaymentController owner;

	//0为支付失败，1为暂停
	private int mode;
	public PaymentForm(PaymentController owner){
		super("支付提示");
		this.owner=owner;
	}
	public final void showPaused(){
		mode=1;
		deleteAll();
		// The old command is removed before a new one is added, so repeated calls do not leave two
		// back commands.
		removeCommand(backCommand);

		backCommand=new Command("返回游戏",3,1);
		addCommand(backCommand);
		setCommandListener(this);

		append("游戏暂停");
	}
	public final void showFailure(MapPosition payment){
		mode=0;
		pendingPayment=payment;

		deleteAll();
		removeCommand(backCommand);

		backCommand=new Command("返回游戏",3,1);
		addCommand(backCommand);
		setCommandListener(this);
    append("支付失败，请退出游戏后再进入游戏支付，如需联网请务必选择CMWAP接入点！");
	}
	public final void commandAction(Command command,Displayable displayable){
		if (command==backCommand){
		  if (mode==0){
        // The failed position is deactivated and, if entered, queued, and the command is removed
        // so it cannot queue the position twice.
        PaymentController.queuePayment(pendingPayment);
        removeCommand(backCommand);
		  }else if (mode==1){
			owner.cancelPending();
		  }
		}
	}
}
