/**
 * Receives a message and an integer code tied to a MapPosition.
 */
public interface EventSink {
   void onEvent(MapPosition position, String message, int code);
}
