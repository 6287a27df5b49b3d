public class RoleLoader {
   AnimPlayer sprite;

   /**
    * Type 0 is the battle anim "roleB<index>". A load failure is printed and swallowed by
    * ImageLoader.getAnim, leaving sprite null.
    */
   void loadRole(byte type, byte index) {
      try {
         String path = "";
         if (type == 0) {
            path = "/roleB" + index;
         }

         this.sprite = ImageLoader.getAnim(path, path + ".png");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
