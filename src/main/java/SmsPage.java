/*
 * Runs a full-screen text prompt with two soft keys and sends SMS text messages. configure() fills
 * the prompt and switches GameCore's states, then handleKey() routes keys by the static mode.
 * proceed() and goBack() leave the prompt in a way chosen by confirmType.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsPage implements GameStrings
{
  /**
   * Selects key handling: 1 prompt, 27 result, 30 wait; any other value, such as 0, makes
   * handleKey() ignore keys.
   */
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
    GameCore.gameState = 1;
    GameCore.subState = 4;
    // Opening this screen forces GameCore into gameState 1 and subState 4.
    mode = 1;
  }

  void draw(Graphics g) {
    g.setClip(0, 0, 320, 240);
    g.setColor(this.bgColor);
    g.fillRect(0, 0, 176, 208);
    // The message wraps within 176 pixels, and the soft key labels sit at the bottom corners
    // (anchors BOTTOM|LEFT and BOTTOM|RIGHT).
    GameCore.drawTextBlock(g, this.message, 2, 2, 0, 14794359, 3674113, 176);
    g.setClip(0, 0, 320, 240);
    GameCore.drawOutlinedText(g, this.leftText, 0, 208, 36, 14794359, 3674113);
    GameCore.drawOutlinedText(g, this.rightText, 176, 208, 40, 14794359, 3674113);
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
      // Confirm switches to mode 0, where this class ignores keys, and replaces the message with
      // the sending text.
      mode = 0;
      this.message = "发送中,请稍后...";
      break;
    case -7:
      goBack();
    }
  }

  void handleWaitKey(int keyCode)
  {
    // Either soft key continues the same way.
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
    // Confirm on the result returns to the prompt, and back leaves it.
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
    // confirmType 8, 7 and 6 each have their own exit; any other value returns to nextScreen and
    // clears the selection fields.
    if (this.confirmType == 8) {
      GameCore.returnToMap();
    } else if (this.confirmType == 7) {
      BattleManager.useSpecialItem();
    } else if (this.confirmType == 6) {
      GameCore.subState = 0;
      GameCore.resumeScript(0, true);
    } else {
      GameCore.subState = this.nextScreen;
      GameCore.prevTrigger = 0;
      GameCore.selectX = 0;
      GameCore.selectY = 0;
      GameCore.selectZ = 0;
    }
  }

  void goBack() {
    if (this.confirmType == 8) {
      GameCore.menuIndex = 0;
      GameCore.instance.showMainMenu();
    } else if (this.confirmType == 7) {
      GameCore.gameState = 2;
      BattleManager.onMenuSelect((byte)3, (byte)-1);
      GameCore.subState = 0;
    } else if (this.confirmType == 6) {
      GameCore.menuIndex = 0;

      GameCore.instance.showMainMenu();
    } else {
      GameCore.subState = this.nextScreen;
      GameCore.prevTrigger = 0;
      GameCore.selectX = 0;
      GameCore.selectY = 0;
      GameCore.selectZ = 0;
    }
  }

  static boolean sendWithRetry(String phone, String message, byte maxRetries)
  {
    // Sends repeatedly while counting successes: it returns true once maxRetries sends succeed and
    // false at the first failure. With 3, three good sends give true and a failure on the second
    // gives false; 0 or 1 means a single send.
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
    // Any exception while opening or sending gives false; the connection is closed in every case,
    // and errors from closing are ignored.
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
