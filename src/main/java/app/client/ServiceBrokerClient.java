/*
 * Binds to a service described by a component, or by a package and action, and reports the
 * connection through two listeners. class_ starts the bind and do_ unbinds. The ServiceConnection
 * callbacks post their updates to the handler, so bound and binder change only on the looper's
 * thread, which the status methods check. A refused bind goes to connectionListener, while a
 * connection or its loss goes to serviceListener. The remaining interface methods return fixed
 * values or do nothing.
 */
package app.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.api.Scope;

import app.connect.AccountAccessor;
import app.connect.BaseServiceClient;
import app.connect.ClientSupervisor;
import app.connect.Preconditions;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

/**
 * Client that binds to a service which is not a GMS service and reports the connection state
 * through its callbacks. It only connects to, disconnects from and checks the status of the
 * underlying service.
 */
public final class ServiceBrokerClient implements com.google.android.gms.common.api.l_2.ba_2,
    ServiceConnection {
  private Context context;
  private String action;

  private String packageName;
  private ComponentName serviceComponent;
  private String tag;
  /**
   * True only between a successful bindService and the first connection callback, because both
   * callbacks reset it. else_ reports this pending state.
   */
  private boolean bound;
  private ProgressEvent serviceListener;
  private WaypointData connectionListener;
  /**
   * Set when the service connects and cleared on disconnect. if_ treats a non-null binder as
   * connected.
   */
  private IBinder binder;
  private Handler handler;
  private String accountName;

  /**
   * The service is found by serviceComponent when it is given, else by packageName and action.
   * Every state change runs on looper's thread.
   */
  public ServiceBrokerClient(Context context, Looper looper, String action, String packageName,
      ComponentName serviceComponent, ProgressEvent serviceListener, WaypointData connectionListener) {
    this.context = context;
    this.handler = new Handler(looper);
    this.action = action;
    this.packageName = packageName;
    this.serviceComponent = serviceComponent;
    this.serviceListener = serviceListener;
    this.connectionListener = connectionListener;
  }

  private final void logState(String message) {
    // Only evaluates the binder's string form; nothing is logged.
    String.valueOf(binder);
  }

  private final void checkHandlerThread() {
    // Compares against the looper's thread, so a caller on any other thread gets
    // IllegalStateException.
    if (Thread.currentThread() != handler.getLooper().getThread()) {
      throw new IllegalStateException(
          "This method should only run on the NonGmsServiceBrokerClient's handler thread.");
    }
  }

  @Override
  public final void break_(BaseServiceClient.SignOutListener resolveAccountCallback) {
  }

  @Override
  public final void case_(String reason) {
    checkHandlerThread();
    // The reason string is stored where while_ returns it, and the connection is then torn down
    // through do_.
    accountName = reason;
    do_();
  }

  @Override
  public final void class_(BaseServiceClient.ConnectionProgressListener connectionProgressReportCallbacks) {
    checkHandlerThread();
    logState("Connect started.");
    // An existing connection is dropped first, ignoring any failure, so connect always starts from
    // a fresh bind.
    if (if_()) {
      try {
        case_("connect() called when already connected");
      } catch (Exception e) {
      }
    }

    try {
      Intent intent = new Intent();
      // A given component takes precedence; otherwise the intent is resolved by package and
      // action.
      if (serviceComponent != null) {
        intent.setComponent(serviceComponent);
      } else {
        intent.setPackage(packageName).setAction(action);
      }
      // ClientSupervisor.getBindTimeout() supplies the flags argument of bindService.
      bound = context.bindService(intent, this, ClientSupervisor.getBindTimeout());
    } catch (SecurityException e) {
      // State is cleared before the SecurityException propagates, so the client does not appear
      // bound.
      bound = false;
      binder = null;
      throw e;
    }
    if (!bound) {
      binder = null;
      // A refused bind is reported to connectionListener with a result built from code 16.
      connectionListener.while_(new com.google.android.gms.common.l_2(16));
    }
    logState("Finished connect.");
  }

  @Override
  public final void const_(
      String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
  }

  @Override
  public final void do_() {
    checkHandlerThread();
    logState("Disconnect called.");

    try {
      context.unbindService(this);
    } catch (IllegalArgumentException e) {
      // The service may not be bound.
    }

    // Cleared even when unbinding threw, because that exception only means nothing was bound.
    bound = false;
    binder = null;
  }

  @Override
  public final boolean else_() {
    checkHandlerThread();
    return bound;
  }

  @Override
  public final boolean final_() {
    return false;
  }

  @Override
  public final String goto_() {
    if (packageName != null) {
      return packageName;
    }
    // Either packageName or serviceComponent must be set; the component's package is the fallback.
    Preconditions.checkNotNull(serviceComponent);
    return serviceComponent.getPackageName();
  }

  @Override
  public final boolean if_() {
    checkHandlerThread();
    return binder != null;
  }

  @Override
  public final void import_(
      AccountAccessor accountAccessor, Set<Scope> scopes) {
  }

  @Override
  public final Intent native_() {
    return new Intent();
  }

  @Override
  public final boolean new_() {
    return false;
  }

  @Override
  public final void onServiceConnected(ComponentName componentName, IBinder service) {
    // Posted so that the field writes happen on the handler's thread, where checkHandlerThread
    // expects them.
    handler.post(
        () -> {
          bound = false;
          binder = service;
          logState("Connected.");
          serviceListener.native_(new Bundle());
        });
  }

  @Override
  public final void onServiceDisconnected(ComponentName componentName) {
    handler.post(
        () -> {
          bound = false;
          binder = null;
          logState("Disconnected.");
          serviceListener.final_(1);
        });
  }

  @Override
  public final boolean public_() {
    return false;
  }

  @Override
  public final int super_() {
    return 0;
  }

  public final void setTag(String tag) {
    this.tag = tag;
  }

  @Override
  public final com.google.android.gms.common.v_2[] throw_() {
    return new com.google.android.gms.common.v_2[0];
  }

  @Override
  public final Set<Scope> try_() {
    return Collections.emptySet();
  }

  @Override
  public final String while_() {
    return accountName;
  }
}
