/*
 * Full-screen prompt with a title and two labels whose key handling is driven by the static state,
 * plus static helpers that send text messages through the Wireless Messaging API. setup stores the
 * texts and target and enters state 1, where one key confirms and another calls cancel; states 27
 * and 30 offer retry and continuation. proceed and cancel then call GameCore.returnToWorld,
 * Battle.openWindow, a page change or a script, depending on target.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsScreen implements GameTexts {
    /**
     * handleKey reacts only to states 1, 27 and 30; any other value, including the 0 set on
     * confirm, ignores keys.
     */
    static byte state;
    String title;
    byte kind;
    byte target;
    int background;
    byte resultMode;
    String leftText;
    String rightText;
    static byte pending;

    void setup(String s, int i, byte b, byte b2, String s2, String s3, byte target) {
        pending = (byte)0;
        title = s;
        background = i;
        kind = b;
        resultMode = b2;
        leftText = s2;
        rightText = s3;
        this.target = target;
        GameCore.screenMode = 1;
        GameCore.currentScript = 4;
        // Static, so setup resets it to 1 for each new prompt instead of keeping the previous
        // prompt's state.
        state = (byte)1;
    }

    void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // background is an RGB colour filling the whole 240x320 screen.
        g.setColor(this.background);
        g.fillRect(0, 0, 240, 320);
        GameCore.drawText(g, title, 2, 2, 0, 14794359, 3674113, 240);
        g.setClip(0, 0, 240, 320);
        // Left label at the bottom-left point (0,320), right label at the bottom-right point
        // (240,320).
        GameCore.drawText(g, leftText, 0, 320, 36, 14794359, 3674113);
        GameCore.drawText(g, rightText, 240, 320, 40, 14794359, 3674113);
    }

    void handleKey(int keyCode) {
        switch (state) {
            case 1:
                handleIdleKey(keyCode);
                return;
            case 27:
                handleRetryKey(keyCode);
                return;
            case 30:
                handleWaitKey(keyCode);
                return;
            default:
                return;
        }
    }

    void handleIdleKey(int keyCode) {
        switch (keyCode) {
            case -7:
                cancel();
                return;
            case 8:
            case -6:
                // Confirm (key 8 or -6) leaves state 1 and replaces the title; keys are then
                // ignored.
                state = (byte)0;
                title = "\u53d1\u9001\u4e2d,\u8bf7\u7a0d\u540e...";
                return;
            default:
                return;
        }
    }

    /**
     * In state 30, each handled key, 8, -6 or -7, leads to proceed.
     */
    void handleWaitKey(int keyCode) {
        switch (keyCode) {
            case 8:
            case -6:
                proceed();
                return;
            case -7:
                proceed();
                return;
            default:
                return;
        }
    }

    void handleRetryKey(int keyCode) {
        switch (keyCode) {
            case 8:
            case -6:
                // Back to state 1, so the prompt can be confirmed again.
                state = (byte)1;
                return;
            case -7:
                cancel();
                return;
            default:
                return;
        }
    }

    void proceed() {
        // Any target other than 8, 7 or 6 resumes script resultMode with its pause, wait, tick and
        // delay counters zeroed.
        if (target == 8) {
            GameCore.returnToWorld();
        } else if (target == 7) {
            Battle.openWindow();
        } else if (target == 6) {
            GameCore.currentScript = 0;
            GameCore.game.setPage(0, true);
        } else {
            GameCore.currentScript = resultMode;
            GameCore.scriptPause = 0;
            GameCore.scriptWait = 0;
            GameCore.scriptTick = 0;
            GameCore.scriptDelay = 0;
        }
    }

    void cancel() {
        // Targets 8 and 6 reopen the menu at its first entry with scroll 125, 7 returns battle to
        // phase 3, others resume script resultMode as proceed does.
        if (target == 8) {
            GameCore.menuCursor = 0;
            GameCore.menuActive = true;
            GameCore.menuScrollY = 125;
            GameCore.menuIndex = 0;
            GameCore.game.refreshMenu();
        } else if (target == 7) {
            GameCore.screenMode = 2;
            Battle.setPhase(3, -1);
            GameCore.currentScript = 0;
        } else if (target == 6) {
            GameCore.menuCursor = 0;
            GameCore.menuActive = true;
            GameCore.menuScrollY = 125;
            GameCore.menuIndex = 0;
            GameCore.game.refreshMenu();
        } else {
            GameCore.currentScript = resultMode;
            GameCore.scriptPause = 0;
            GameCore.scriptWait = 0;
            GameCore.scriptTick = 0;
            GameCore.scriptDelay = 0;
        }
    }

    // Sends the message again and again until it has gone out `retries` times; false as soon as one send fails.
    static boolean sendWithRetries(String phone, String body, byte retries) {
        // With retries 2, the first successful send leaves 1 and the second leaves 0 and returns
        // true; 0 or less still sends once.
        while (sendSms(phone, body)) {
            System.out.println("send");
            retries--;
            if (retries <= 0) {
                return true;
            }
        }
        return false;
    }

    static boolean sendSms(String phone, String body) {
        MessageConnection conn = null;
        boolean ok = true;
        try {
            String url = new StringBuffer().append("sms://").append(phone).toString();
            conn = (MessageConnection)Connector.open(url);
            TextMessage msg = (TextMessage)conn.newMessage("text");
            msg.setAddress(url);
            msg.setPayloadText(body);
            conn.send(msg);
        } catch (Exception e) {
            ok = false;
        } finally {
            // The connection is closed whether or not the send worked, and a close error is
            // ignored so it cannot change the result.
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
        return ok;
    }
}
