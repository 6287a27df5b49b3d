/*
 * A form with two modes: showRanking lists entries as an exclusive choice group, and showWin shows
 * a message with two buttons. Each show call clears the form and replaces both commands, and state
 * records the mode so commandAction routes OK and cancel to the matching ChoiceListener callback.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class RankForm extends Form implements CommandListener {

	private Command ok;
	private Command exit;
	private int state;
	private ChoiceListener callback;
	private ChoiceGroup group;

	public RankForm(String tl, ChoiceListener call) {
		super(tl);
		this.callback = call;
		super.setCommandListener(this);
	}

	public final void commandAction(Command com, Displayable scr) {
		// State 3 comes from showRanking; OK reports the selected index.
		if (this.state == 3) {
			if (com == ok) {
				callback.onSelect(group.getSelectedIndex());
				return;
			}

			if (com == exit) {
				callback.onCancel();
				return;
			}

			return;
		}

		// State 5 comes from showWin. Before either show call state is 0 and every command is
		// ignored.
		if (state == 5) {
			if (com == ok) {
				callback.onConfirm();
				return;
			}

			if (com == exit) {
				callback.onCancel();
				return;
			}
		}

	}

	public final void showRanking(RankEntry entries[]) {
		this.deleteAll();
		if (this.ok != null) {
			super.removeCommand(this.ok);
		}

		if (this.exit != null) {
			this.removeCommand(this.exit);
		}

		this.ok = new Command("确定", Command.OK, 1);
		this.exit = new Command("退出", Command.CANCEL, 1);
		super.addCommand(this.ok);
		super.addCommand(this.exit);
		this.group = new ChoiceGroup("热门游戏排行榜：", Choice.EXCLUSIVE);
		super.append(this.group);

		for (int i = 0; i < entries.length; ++i) {
			// Items are numbered from 1, so the first reads 1) followed by its name.
			this.group.append((i + 1) + ")" + entries[i].getName(), null);
		}

		this.state = 3;
	}

	public final void showWin() {
		this.deleteAll();
		if (ok != null) {
			super.removeCommand(ok);
		}

		if (exit != null) {
			super.removeCommand(exit);
		}

		this.ok = new Command("去看看", Command.OK, 1);
		this.exit = new Command("不了", Command.CANCEL, 1);
		super.addCommand(ok);
		super.addCommand(exit);
		super.append("恭喜你，你获得了1款免费的正版游戏，有时间现在就去选选看吧！（需要联网下载）");
		this.state = 5;
	}

}
