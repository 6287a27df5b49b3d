import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Modal message with two soft-key labels. mode values: 1 awaits confirm, 27 shows a result, 30
 * waits.
 */
public class SmsPage implements GameStrings
{
  static byte mode;
  static byte sendStep;
  String message;
  int bgColor;
  byte priority;
  byte nextScreen;
  String leftText;
  String rightText;
  byte confirmType;

  void configure(String message, int bgColor, byte type, byte nextScreen, String leftKey, String rightKey, byte confirmType)
  {
    sendStep = 0;
    this.message = message;
    this.bgColor = bgColor;
    this.priority = type;
    this.nextScreen = nextScreen;
    this.leftText = leftKey;
    this.rightText = rightKey;
    this.confirmType = confirmType;
    GameCore.screenMode = 1;
    GameCore.mode = 4;
    // Opening this screen forces GameCore into screen mode 1 and mode 4.
    mode = 1;
  }

  void draw(Graphics g) {
    g.setClip(0, 0, 320, 240);
    g.setColor(this.bgColor);
    // Only 176 by 208 pixels are filled, though the clip covers 320 by 240.
    g.fillRect(0, 0, 176, 208);
    GameCore.drawText(g, this.message, 2, 2, 0, 14794359, 3674113, 176);
    g.setClip(0, 0, 320, 240);
    GameCore.drawText(g, this.leftText, 0, 208, 36, 14794359, 3674113);
    GameCore.drawText(g, this.rightText, 176, 208, 40, 14794359, 3674113);
  }

  void handleKey(int keyCode) {
    switch (mode) {
    case 27:
      handleResultKey(keyCode);
      break;
    case 1:
      handleSendingKey(keyCode);
      break;
    case 30:
      handleWaitKey(keyCode);
    }
  }

  void handleSendingKey(int keyCode)
  {
    switch (keyCode) {
    case 8:
    case -6:
      // Mode 0 has no case in handleKey, so keys are ignored until mode changes elsewhere.
      mode = 0;
      this.message = "发送中,请稍后...";
      break;
    case -7:
      goBack();
    }
  }

  void handleWaitKey(int keyCode)
  {
    switch (keyCode) {
    case 8:
    case -6:
      proceed();
      break;
    case -7:
      proceed();
    }
  }

  void handleResultKey(int keyCode)
  {
    switch (keyCode) {
    case -6:
    case 8:
      mode = 1;
      break;
    case -7:
      goBack();
    }
  }

  void proceed()
  {
    // confirmType 8, 7 and 6 have their own routes. Any other value returns to nextScreen with the
    // action code and arguments cleared.
    if (this.confirmType == 8) {
      GameCore.exitScene();
    } else if (this.confirmType == 7) {
      BattleManager.openBattleMenu();
    } else if (this.confirmType == 6) {
      GameCore.mode = 0;
      GameCore.core.enterScene(0, true);
    } else {
      GameCore.mode = this.nextScreen;
      GameCore.actionCode = 0;
      GameCore.actionArg1 = 0;
      GameCore.actionArg2 = 0;
      GameCore.actionArg3 = 0;
    }
  }

  void goBack() {
    if (this.confirmType == 8) {
      GameCore.resumeState = 0;
      GameCore.core.restart();
    } else if (this.confirmType == 7) {
      GameCore.screenMode = 2;
      BattleManager.onMenuSelect((byte)3, (byte)-1);
      GameCore.mode = 0;
    } else if (this.confirmType == 6) {
      GameCore.resumeState = 0;

      GameCore.core.restart();
    } else {
      GameCore.mode = this.nextScreen;
      GameCore.actionCode = 0;
      GameCore.actionArg1 = 0;
      GameCore.actionArg2 = 0;
      GameCore.actionArg3 = 0;
    }
  }

  static boolean sendWithRetry(String phone, String message, byte maxRetries)
  {
    // Sends repeat while they succeed. True comes after maxRetries successful sends, and the first
    // failure returns false. maxRetries 2 sends twice; 0 or 1 sends once.
    while (sendSms(phone, message)) {
      System.out.println("send");
      maxRetries = (byte)(maxRetries - 1); if (maxRetries <= 0) {
        return true;
      }
    }

    return false;
  }

  static boolean sendSms(String phone, String payload)
  {
    boolean success = true;
    MessageConnection connection = null;
    try {
      String address = new StringBuffer().append("sms://").append(phone).toString();
      connection = (MessageConnection)Connector.open(address);
      TextMessage message = (TextMessage)connection.newMessage("text");
      message.setAddress(address);
      message.setPayloadText(payload);
      connection.send(message);
    } catch (Exception e) {
      success = false;
    } finally {
      if (connection != null)
        try {
          connection.close();
        }
        catch (Exception localException1)
        {
        }
    }
    return success;
  }
}
