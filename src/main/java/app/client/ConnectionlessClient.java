/*
 * Wraps an API object for a client that holds no connection of its own, and passes the
 * unsupported-method message to UnsupportedApiClient. It reports the API's looper, ignores
 * callbacks given to catch_, and hands submitted calls straight to the API's doWrite.
 */
package app.client;

import android.os.Looper;

import com.google.android.gms.common.api.internal.a1_2;

import org.checkerframework.checker.initialization.qual.NotOnlyInitialized;

/** An API client for APIs that work without a connection; other methods are unsupported. */
public final class ConnectionlessClient<O extends com.google.android.gms.common.api.l_2.e_2>
    extends UnsupportedApiClient {

  @NotOnlyInitialized private final com.google.android.gms.common.api.ly_2<O> api;

  public ConnectionlessClient(com.google.android.gms.common.api.ly_2<O> api) {
    super("Method is not supported by connectionless client. APIs supporting connectionless client"
            + " must not call this method.");
    this.api = api;
  }

  @Override
  public final void catch_(a1_2 callback) {
  }

  @Override
  public final Looper goto_() {
    return api.getLooper();
  }

  @Override
  public final <A extends com.google.android.gms.common.api.l_2.o_2,
          T extends com.google.android.gms.common.api.internal.o_2<
              ? extends com.google.android.gms.common.api.c_2, A>>
      T else_(T apiMethodImpl) {
    // Returns whatever doWrite returns, so the caller gets back the call object that the API
    // produced.
    return api.doWrite(apiMethodImpl);
  }
}
