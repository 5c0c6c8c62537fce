package app.client;

import com.google.android.gms.common.api.internal.h1_2;

/** Holds a call, an index and the client it belongs to. */
public final class Registration {
  public final h1_2 call;
  /**
   * Stored as given, with no range enforced here.
   */
  public final int index;
  public final com.google.android.gms.common.api.ly_2<?> client;

  public Registration(h1_2 call, int index, com.google.android.gms.common.api.ly_2<?> client) {
    this.call = call;
    this.index = index;
    this.client = client;
  }
}
