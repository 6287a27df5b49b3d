public class RoleLoader {
   Sprite2 sprite;

   /**
    * A load failure is printed and swallowed, leaving sprite unchanged.
    */
   void loadRole(byte type, byte index) {
      try {
         String path = "";
         if (type == 0) {
            path = "/roleB" + index;
         }

         this.sprite = new Sprite2(ImageLoader.getImageByName(path + ".png"));
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
