/*
 * Relays a client's connection events to a ConnectionHelper, which must be attached with setHelper
 * before any event arrives. final_ and native_ pass straight through. while_ reports the failure
 * to onFailure, together with the client and the autoManage flag given at construction.
 */
package app.client;

import android.os.Bundle;

import app.connect.Preconditions;

/**
 * Forwards the connection callbacks and failures of a client to the attached
 * {@link ConnectionHelper}.
 */
public final class ClientCallbacks implements com.google.android.gms.common.api.ba_2.o_2,
    com.google.android.gms.common.api.ba_2.v_2 {

  private final boolean autoManage;
  private ConnectionHelper helper;
  public final com.google.android.gms.common.api.l_2<?> client;

  public ClientCallbacks(com.google.android.gms.common.api.l_2<?> client, boolean autoManage) {
    this.client = client;
    this.autoManage = autoManage;
  }

  /**
   * Every callback reads the helper through this check. The check hands it to
   * Preconditions.checkNotNull with a message telling callers to attach it first.
   */
  private final ConnectionHelper requireHelper() {
    Preconditions.checkNotNull(
        helper,
        "Callbacks must be attached to a ClientConnectionHelper instance before"
            + " connecting the client.");
    return helper;
  }

  public final void setHelper(ConnectionHelper helper) {
    this.helper = helper;
  }

  @Override
  public final void final_(int cause) {
    requireHelper().final_(cause);
  }

  @Override
  public final void native_(Bundle connectionHint) {
    requireHelper().native_(connectionHint);
  }

  @Override
  public final void while_(com.google.android.gms.common.l_2 result) {
    requireHelper().onFailure(result, client, autoManage);
  }
}
