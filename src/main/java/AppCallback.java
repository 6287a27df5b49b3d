/*
 * Contract for a handler started with the MIDlet and then handed numbered commands with text and
 * an integer.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public interface AppCallback {
   void onStart(MIDlet midlet);

   boolean handleCommand(MIDlet midlet, Displayable displayable, int commandId, String text, int value);
}
