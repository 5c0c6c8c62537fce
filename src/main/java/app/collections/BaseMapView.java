/*
 * Rejects an end index beyond a size, for example 6 against 5, but allows equality.
 */
package app.collections;

class BaseMapView {
   public static final void checkRange(int toIndex, int size) {
      if (toIndex > size) {
         throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
      }
   }
}
