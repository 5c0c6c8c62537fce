package app.client;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * A manager that handles the connection of an API client and the calls run on it.
 */
public interface ClientManager {

  void connect();

  /**
   * Separate from disconnect. Both are declared without a defined order of use.
   */
  void stopConnecting();

  /** Returns whether or not the client managed by this ClientManager is connected. */
  boolean isConnected();

  void disconnect();

  /**
   * Submits a call for execution under the direction of this {@link ClientManager}.
   */
  <A extends com.google.android.gms.common.api.l_2.o_2,
          T extends com.google.android.gms.common.api.internal.o_2<
              ? extends com.google.android.gms.common.api.c_2, A>>
      T doWrite(T request);

  /**
   * Dumps details and status to a {@link PrintWriter} for debugging.
   */
  void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);
}
