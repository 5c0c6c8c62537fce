/*
 * Declares the connected, suspended and failed callbacks for a connection.
 */
package app.client;

import android.os.Bundle;

public interface ConnectionListener2 {
  void onConnected(Bundle bundle);

  void onConnectionSuspended(int cause, boolean remote);

  void onConnectionFailed(com.google.android.gms.common.l_2 result);
}
