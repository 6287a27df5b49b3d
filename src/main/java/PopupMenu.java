/*
 * Shows a centred pop-up with an optional title and a list of options. setContent sizes the box
 * from the font and makes it visible, paint draws it, and the key handlers move selectedIndex. A
 * handler returns 1 only on confirm, and selectedIndex then holds the choice.
 */
import javax.microedition.lcdui.Graphics;

public class PopupMenu {
   String title;
   byte optionCount;
   byte selectedIndex;
   String[] options;
   int boxX;
   int boxY;
   int boxWidth;
   int boxHeight;
   boolean visible;
   /**
    * Is static, so one colour applies to the text of every menu.
    */
   public static int textColor = 0;

   PopupMenu() {
   }

   void setContent(String text, String[] opts) {
      this.title = text;
      this.options = opts;
      this.optionCount = (byte)opts.length;
      this.selectedIndex = 0;
      this.boxX = 0;
      this.boxY = 0;
      this.boxWidth = 0;
      this.boxHeight = 0;
      if (this.title != null) {
         // The title adds lineHeight + 5 and each option adds lineHeight + 3, plus a 10 px margin.
         // For example, with a lineHeight of 16, a title and 2 options give 21 + 38 + 10 = 69.
         this.boxHeight += GameCore.lineHeight + 5;
         this.boxWidth = GameCore.font.stringWidth(this.title);
      }

      for(int i = 0; i < this.optionCount; ++i) {
         this.boxHeight += GameCore.lineHeight + 3;
         if (this.boxWidth < GameCore.font.stringWidth(this.options[i])) {
            this.boxWidth = GameCore.font.stringWidth(this.options[i]);
         }
      }

      this.boxHeight += 10;
      this.boxWidth += 30;
      // Centres the box on the 320x240 screen. The shift binds after the subtraction, so a width
      // of 100 gives x 110.
      this.boxX = 320 - this.boxWidth >> 1;
      this.boxY = 240 - this.boxHeight >> 1;
      this.visible = true;
   }

   /**
    * Key -7 hides the menu but returns 0, the same as navigation, so a 0 result with visible now
    * false means cancelled.
    */
   byte handleKey(int keyCode) {
      switch(keyCode) {
      case -7:
         this.visible = false;
         return 0;
      case -6:
      case 8:
         this.visible = false;
         return 1;
      case 1:
         if (this.selectedIndex > 0) {
            --this.selectedIndex;
         }
         break;
      case 6:
         if (this.selectedIndex < this.options.length - 1) {
            ++this.selectedIndex;
         }
      }

      return 0;
   }

   /**
    * Works like handleKey but has no -7 case, so the menu can only be closed by confirming.
    */
   byte handleSecondaryKey(int keyCode) {
      switch(keyCode) {
      case -6:
      case 8:
         this.visible = false;
         return 1;
      case 1:
         if (this.selectedIndex > 0) {
            --this.selectedIndex;
         }
         break;
      case 6:
         if (this.selectedIndex < this.options.length - 1) {
            ++this.selectedIndex;
         }
      }

      return 0;
   }

   void paint(Graphics g) {
      if (this.title == null) {
         g.setClip(0, 0, 320, 240);
         GameCore.drawPanel(g, this.boxX, this.boxY, this.boxX + this.boxWidth, this.boxY + this.boxHeight, false);
         g.setColor(10183994);
         // Rows use a fixed 20 px pitch from boxY + 5, whatever lineHeight is. Text is centred at
         // x 160, the screen middle, which matches the centred box.
         g.fillRect(this.boxX + 4, this.boxY + 5 + this.selectedIndex * 20, this.boxWidth - 7, 18);
         g.setColor(textColor);

         for(int i = 0; i < this.optionCount; ++i) {
            g.drawString(this.options[i], 160, this.boxY + 5 + i * 20, 17);
         }
      } else {
         g.setClip(0, 0, 320, 240);
         GameCore.drawPanel(g, this.boxX, this.boxY, this.boxX + this.boxWidth, this.boxY + this.boxHeight, false);
         g.setColor(textColor);
         g.drawString(this.title, 160, this.boxY + 5, 17);
         g.setColor(0);
         // A rule under the title separates it from the options, which start 20 px lower than in
         // the untitled layout.
         g.drawLine(this.boxX + 4, this.boxY + 24, this.boxX + this.boxWidth - 4, this.boxY + 24);
         g.setColor(10183994);
         g.fillRect(this.boxX + 4, this.boxY + 5 + this.selectedIndex * 20 + 20, this.boxWidth - 7, 18);
         g.setColor(textColor);

         for(int i = 0; i < this.optionCount; ++i) {
            g.drawString(this.options[i], 160, this.boxY + 5 + i * 20 + 20, 17);
         }
      }

   }
}
