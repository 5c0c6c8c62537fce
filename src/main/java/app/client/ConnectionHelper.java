package app.client;

/** Receives the connection callbacks and the connection failures reported for a client. */
public interface ConnectionHelper extends com.google.android.gms.common.api.ba_2.o_2 {

  /**
   * Receives the failing client and its autoManage flag along with the result.
   */
  void onFailure(com.google.android.gms.common.l_2 result,
      com.google.android.gms.common.api.l_2<?> client, boolean autoManage);
}
