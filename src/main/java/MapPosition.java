/**
 * Holds a map coordinate fixed at construction with three boolean flags, plus two static helpers
 * that percent-encode and decode strings. The flags start false and change only through
 * enterSubway, activate and deactivate. urlEncode writes each character that is not a letter or
 * digit as %XX or %uXXXX, and urlDecode reads that same format back.
 */
public class MapPosition {
   private int posX;
   private int posY;
   private boolean active;
   private boolean ready;
   private boolean entered;

   public MapPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   public final int getPosY() {
      return this.posY;
   }

   public final boolean isEntered() {
      return this.entered;
   }

   public final boolean isActive() {
      return this.active;
   }

   public final int getPosX() {
      return this.posX;
   }

   public final boolean isReady() {
      return this.ready;
   }

   public final void enterSubway() {
      System.out.println("转入地铁.....");
      this.entered = true;
   }

   public final void activate() {
      this.active = true;
      this.ready = true;
   }

   public final void deactivate() {
      this.active = true;
      this.ready = false;
   }

   /**
    * Leaves the position at 0,0 with every flag false.
    */
   public MapPosition() {
   }

   // letters and digits stay, other chars become %XX or %uXXXX
   public static String urlEncode(String str) {
      StringBuffer buf = new StringBuffer();
      // Reserves room for the longest escape, six output characters per input character.
      buf.ensureCapacity(str.length() * 6);

      for(int i = 0; i < str.length(); ++i) {
         char c = str.charAt(i);
         if (!Character.isDigit(c) && !Character.isLowerCase(c) && !Character.isUpperCase(c)) {
            if (c < 256) {
               buf.append("%");
               // Pads to two hex digits: a newline (10) becomes "%0a".
               if (c < 16) {
                  buf.append("0");
               }

               buf.append(Integer.toString(c, 16));
            } else {
               buf.append("%u");
               // Zero padded to the four digits that urlDecode reads: 0x100 becomes "%u0100".
               if (c < 4096) {
                  buf.append("0");
               }

               buf.append(Integer.toString(c, 16));
            }
         } else {
            buf.append(c);
         }
      }

      return buf.toString();
   }

   /**
    * Copies plain runs up to each '%' and turns every escape back into one char: "%u0100" consumes
    * six characters, "%2f" three.
    */
   public static String urlDecode(String str) {
      StringBuffer buf = new StringBuffer();
      buf.ensureCapacity(str.length());
      int i = 0;

      while(i < str.length()) {
         int pos = str.indexOf("%", i);
         if (pos == i) {
            // Expects well-formed input: a '%' near the end makes charAt or substring throw, and
            // non-hex digits make parseInt throw NumberFormatException.
            if (str.charAt(pos + 1) == 'u') {
               buf.append((char)Integer.parseInt(str.substring(pos + 2, pos + 6), 16));
               i = pos + 6;
            } else {
               buf.append((char)Integer.parseInt(str.substring(pos + 1, pos + 3), 16));
               i = pos + 3;
            }
         } else if (pos == -1) {
            buf.append(str.substring(i));
            i = str.length();
         } else {
            // Copies the literal text before the next escape, then loops back to decode the '%' at
            // pos.
            buf.append(str.substring(i, pos));
            i = pos;
         }
      }

      return buf.toString();
   }
}
