/**
 * Lazily creates one PaymentController on first request and returns that same instance afterwards.
 */
public class HandlerRegistry {
   private static AppCallback handler;

   public static AppCallback getHandler() {
      if (handler == null) {
         handler = new PaymentController();
      }

      return handler;
   }
}
