/*
 * Callback contract that receives an integer index whenever it is reported.
 */
package callbacks;

public interface IndexCallback {
    public void onIndexChanged(int index);
}
