/**
 * Receives a single integer index.
 */
public interface IndexListener {
   void onIndex(int index);
}
