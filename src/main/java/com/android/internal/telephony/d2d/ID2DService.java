/*
 * Client-side Binder interface for a D2D service that connects, disconnects, and registers or
 * unregisters an ID2DInfoListener. asInterface returns a local implementation if the binder has
 * one, otherwise a Proxy. Each Proxy method sends one synchronous transaction: register is 1,
 * unregister 2, connect 3 and disconnect 4.
 */
package com.android.internal.telephony.d2d;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ID2DService extends IInterface {
  void disconnect() throws RemoteException;
  
  void connect() throws RemoteException;
  
  void unregisterListener(ID2DInfoListener listener) throws RemoteException;
  
  void registerListener(ID2DInfoListener listener) throws RemoteException;
  
  abstract class Stub extends Binder implements ID2DService {
    /**
     * A null binder gives null, a same-process ID2DService is used directly, and anything else is
     * wrapped in a Proxy.
     */
    public static ID2DService asInterface(IBinder binder) {
      if (binder == null)
        return null; 
      IInterface iInterface = binder.queryLocalInterface("com.android.internal.telephony.d2d.ID2DService");
      if (iInterface != null && iInterface instanceof ID2DService)
        return (ID2DService)iInterface; 
      return new Proxy(binder);
    }
    
    private static class Proxy implements ID2DService {
      private IBinder remote;
      
      Proxy(IBinder remote) {
        this.remote = remote;
      }
      
      public IBinder asBinder() {
        return this.remote;
      }
      
      /**
       * Each call writes the descriptor token first and transacts with flags 0, so it waits for
       * the reply. readException rethrows any exception the service reported, and the finally
       * block recycles both Parcels even when transact or readException throws.
       */
      public void disconnect() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.android.internal.telephony.d2d.ID2DService");
          this.remote.transact(4, data, reply, 0);
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void connect() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.android.internal.telephony.d2d.ID2DService");
          this.remote.transact(3, data, reply, 0);
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void unregisterListener(ID2DInfoListener listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.android.internal.telephony.d2d.ID2DService");
          // A null listener is sent as a null binder. Otherwise its binder is sent, which is the
          // Stub itself for a Stub and the wrapped remote binder for an ID2DInfoListener Proxy.
          data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          this.remote.transact(2, data, reply, 0);
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
      
      public void registerListener(ID2DInfoListener listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken("com.android.internal.telephony.d2d.ID2DService");
          data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          this.remote.transact(1, data, reply, 0);
          reply.readException();
          return;
        } finally {
          reply.recycle();
          data.recycle();
        } 
      }
    }
  }
}
