/*
 * Declares callbacks for D2D events, such as AGC, SNR and UL speed value pairs, radio power,
 * service state, signal strength and the results of frequency requests, plus the Binder code that
 * delivers them across processes. Stub is the receiving side: its constructor registers it under
 * the interface descriptor, and onTransact reads each incoming Parcel by transaction code and
 * calls the matching abstract method. asInterface gives callers either the local Stub or a Proxy
 * wrapped around a remote binder.
 */
package com.android.internal.telephony.d2d;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

/**
 * Each method maps to one transaction code in Stub, and a two-int callback receives both values in
 * the order they were written to the Parcel.
 */
public interface ID2DInfoListener extends IInterface {
  void onD2DAgcGcsChanged(int first, int second);
  
  void onD2DAgcUavChanged(int first, int second);
  
  void onD2DFrequencyListReceived();
  
  void onD2DInterferenceListReceived();
  
  void onD2DRadioPowerChanged(boolean on);
  
  void onD2DServiceStatusChanged(ServiceState serviceState);
  
  void onD2DSignalStrengthChanged(SignalStrength signalStrength);
  
  void onD2DSnrGcsChanged(int first, int second);
  
  void onD2DSnrUavChanged(int first, int second);
  
  void onD2DULSpeedChanged(int first, int second);
  
  void onRequestConfigBandwidthDone(int result);
  
  void onRequestFreqHopCtrlDone(int result);
  
  void onRequestFreqNegotiationDone(int result);
  
  void onRequestFreqResetDone(int result);
  
  void onRequestGetDlFrequencyPointDone(int first, int second);
  
  void onRequestGetFreqHopStateDone(int first, int second, int third);
  
  void onRequestSendCtrlCmdDone(int result);
  
  /**
   * Subclasses supply the seventeen callbacks, while Stub only decodes. If a callback throws, the
   * exception leaves onTransact before writeNoException runs.
   */
  abstract class Stub extends Binder implements ID2DInfoListener {
    /**
     * Token that callers write first and onTransact checks. The same text also appears as a
     * literal throughout the class, so every copy must stay identical.
     */
    private static final String DESCRIPTOR = "com.android.internal.telephony.d2d.ID2DInfoListener";
    
    /**
     * Codes 1 to 17 each name one callback. They must match both the numbers the sending side uses
     * and the cases in onTransact.
     */
    static final int TRANSACTION_onD2DAgcGcsChanged = 7;
    
    static final int TRANSACTION_onD2DAgcUavChanged = 8;
    
    static final int TRANSACTION_onD2DFrequencyListReceived = 3;
    
    static final int TRANSACTION_onD2DInterferenceListReceived = 9;
    
    static final int TRANSACTION_onD2DRadioPowerChanged = 10;
    
    static final int TRANSACTION_onD2DServiceStatusChanged = 1;
    
    static final int TRANSACTION_onD2DSignalStrengthChanged = 2;
    
    static final int TRANSACTION_onD2DSnrGcsChanged = 5;
    
    static final int TRANSACTION_onD2DSnrUavChanged = 6;
    
    static final int TRANSACTION_onD2DULSpeedChanged = 4;
    
    static final int TRANSACTION_onRequestConfigBandwidthDone = 17;
    
    static final int TRANSACTION_onRequestFreqHopCtrlDone = 13;
    
    static final int TRANSACTION_onRequestFreqNegotiationDone = 11;
    
    static final int TRANSACTION_onRequestFreqResetDone = 12;
    
    static final int TRANSACTION_onRequestGetDlFrequencyPointDone = 15;
    
    static final int TRANSACTION_onRequestGetFreqHopStateDone = 14;
    
    static final int TRANSACTION_onRequestSendCtrlCmdDone = 16;
    
    /**
     * attachInterface records this object under the descriptor, which lets queryLocalInterface in
     * asInterface find it within the same process.
     */
    public Stub() {
      attachInterface(this, "com.android.internal.telephony.d2d.ID2DInfoListener");
    }
    
    /**
     * A null binder yields null. A binder whose local interface is this listener is returned
     * directly, so in-process calls skip parceling. Any other binder is wrapped in a Proxy.
     */
    public static ID2DInfoListener asInterface(IBinder binder) {
      if (binder == null)
        return null; 
      IInterface iInterface = binder.queryLocalInterface("com.android.internal.telephony.d2d.ID2DInfoListener");
      if (iInterface != null && iInterface instanceof ID2DInfoListener)
        return (ID2DInfoListener)iInterface; 
      return new Proxy(binder);
    }
    
    /**
     * The Stub is its own Binder, so it is returned as is.
     */
    public IBinder asBinder() {
      return this;
    }
    
    /**
     * Returns true for every code it handles and passes unknown codes to Binder.onTransact. Each
     * handled case first calls enforceInterface, which rejects a Parcel whose leading token isn't
     * this descriptor. It then reads the arguments in the exact order the sender wrote them and
     * finally writes a no-exception header into reply.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Holds the decoded flag for code 10 only.
      boolean radioOn;
      String descriptor = "com.android.internal.telephony.d2d.ID2DInfoListener";
      // 1598968902 is the interface descriptor query
      if (code != 1598968902) {
        switch (code) {
          default:
            return super.onTransact(code, data, reply, flags);
          // Cases 17 down to 11 each read one int and forward it unchanged.
          case 17:
            data.enforceInterface("com.android.internal.telephony.d2d.ID2DInfoListener");
            onRequestConfigBandwidthDone(data.readInt());
            reply.writeNoException();
            return true;
          case 16:
            data.enforceInterface("com.android.internal.telephony.d2d.ID2DInfoListener");
            onRequestSendCtrlCmdDone(data.readInt());
            reply.writeNoException();
            return true;
          // Arguments are read left to right, so the first int written becomes first and the
          // second becomes second.
          case 15:
            data.enforceInterface("com.android.internal.telephony.d2d.ID2DInfoListener");
            onRequestGetDlFrequencyPointDone(data.readInt(), data.readInt());
            reply.writeNoException();
            return true;
          // Three ints are consumed in the order they were written: first, second, third.
          case 14:
            data.enforceInterface("com.android.internal.telephony.d2d.ID2DInfoListener");
            onRequestGetFreqHopStateDone(data.readInt(), data.readInt(), data.readInt());
            reply.writeNoException();
            return true;
          case 13:
            data.enforceInterface("com.android.internal.telephony.d2d.ID2DInfoListener");
            onRequestFreqHopCtrlDone(data.readInt());
            reply.writeNoException();
            return true;
          case 12:
            data.enforceInterface("com.android.internal.telephony.d2d.ID2DInfoListener");
            onRequestFreqResetDone(data.readInt());
            reply.writeNoException();
            return true;
          case 11:
            data.enforceInterface("com.android.internal.telephony.d2d.ID2DInfoListener");
            onRequestFreqNegotiationDone(data.readInt());
            reply.writeNoException();
            return true;
          case 10:
            data.enforceInterface("com.android.internal.telephony.d2d.ID2DInfoListener");
            // Booleans travel as ints: any nonzero value, such as 1 or -1, means true, and only 0
            // means false.
            if (data.readInt() != 0) {
              radioOn = true;
            } else {
              radioOn = false;
            } 
            onD2DRadioPowerChanged(radioOn);
            reply.writeNoException();
            return true;
          // Codes 9 and 3 carry no arguments, so only the token is checked.
          case 9:
            data.enforceInterface("com.android.internal.telephony.d2d.ID2DInfoListener");
            onD2DInterferenceListReceived();
            reply.writeNoException();
            return true;
          case 8:
            data.enforceInterface("com.android.internal.telephony.d2d.ID2DInfoListener");
            onD2DAgcUavChanged(data.readInt(), data.readInt());
            reply.writeNoException();
            return true;
          case 7:
            data.enforceInterface("com.android.internal.telephony.d2d.ID2DInfoListener");
            onD2DAgcGcsChanged(data.readInt(), data.readInt());
            reply.writeNoException();
            return true;
          case 6:
            data.enforceInterface("com.android.internal.telephony.d2d.ID2DInfoListener");
            onD2DSnrUavChanged(data.readInt(), data.readInt());
            reply.writeNoException();
            return true;
          case 5:
            data.enforceInterface("com.android.internal.telephony.d2d.ID2DInfoListener");
            onD2DSnrGcsChanged(data.readInt(), data.readInt());
            reply.writeNoException();
            return true;
          case 4:
            data.enforceInterface("com.android.internal.telephony.d2d.ID2DInfoListener");
            onD2DULSpeedChanged(data.readInt(), data.readInt());
            reply.writeNoException();
            return true;
          case 3:
            data.enforceInterface("com.android.internal.telephony.d2d.ID2DInfoListener");
            onD2DFrequencyListReceived();
            reply.writeNoException();
            return true;
          case 2:
            data.enforceInterface("com.android.internal.telephony.d2d.ID2DInfoListener");
            // A nullable Parcelable is sent as a presence int followed by its contents. A 0 gives
            // null without reading further, while a nonzero value makes SignalStrength.CREATOR
            // read the rest.
            SignalStrength signalStrength;
            if (data.readInt() != 0) {
              signalStrength = SignalStrength.CREATOR.createFromParcel(data);
            } else {
              signalStrength = null;
            } 
            onD2DSignalStrengthChanged(signalStrength);
            reply.writeNoException();
            return true;
          // Code 1 leaves the switch instead of returning, so it falls through to the
          // service-state decoding below the switch.
          case 1:
            break;
        } 
        data.enforceInterface("com.android.internal.telephony.d2d.ID2DInfoListener");
        ServiceState serviceState;
        // Uses the same presence-int scheme as signal strength, so a 0 passes null to the
        // callback.
        if (data.readInt() != 0) {
          serviceState = ServiceState.CREATOR.createFromParcel(data);
        } else {
          serviceState = null;
        } 
        onD2DServiceStatusChanged(serviceState);
        reply.writeNoException();
        return true;
      }
      // Reached only for the descriptor query, and answers with the descriptor so the caller can
      // identify this interface.
      reply.writeString(descriptor);
      return true;
    }
    
    // Calls on a remote listener are not supported by this proxy.
    private static class Proxy implements ID2DInfoListener {
      /**
       * asBinder returns this binder, so writing the proxy into a Parcel sends the original remote
       * binder.
       */
      private IBinder remote;
      
      Proxy(IBinder remote) {
        this.remote = remote;
      }
      
      public IBinder asBinder() {
        return this.remote;
      }
      
      public void onD2DAgcGcsChanged(int first, int second) {
        throw new UnsupportedOperationException();
      }
      
      public void onD2DAgcUavChanged(int first, int second) {
        throw new UnsupportedOperationException();
      }
      
      public void onD2DFrequencyListReceived() {
        throw new UnsupportedOperationException();
      }
      
      public void onD2DInterferenceListReceived() {
        throw new UnsupportedOperationException();
      }
      
      public void onD2DRadioPowerChanged(boolean on) {
        throw new UnsupportedOperationException();
      }
      
      public void onD2DServiceStatusChanged(ServiceState serviceState) {
        throw new UnsupportedOperationException();
      }
      
      public void onD2DSignalStrengthChanged(SignalStrength signalStrength) {
        throw new UnsupportedOperationException();
      }
      
      public void onD2DSnrGcsChanged(int first, int second) {
        throw new UnsupportedOperationException();
      }
      
      public void onD2DSnrUavChanged(int first, int second) {
        throw new UnsupportedOperationException();
      }
      
      public void onD2DULSpeedChanged(int first, int second) {
        throw new UnsupportedOperationException();
      }
      
      public void onRequestConfigBandwidthDone(int result) {
        throw new UnsupportedOperationException();
      }
      
      public void onRequestFreqHopCtrlDone(int result) {
        throw new UnsupportedOperationException();
      }
      
      public void onRequestFreqNegotiationDone(int result) {
        throw new UnsupportedOperationException();
      }
      
      public void onRequestFreqResetDone(int result) {
        throw new UnsupportedOperationException();
      }
      
      public void onRequestGetDlFrequencyPointDone(int first, int second) {
        throw new UnsupportedOperationException();
      }
      
      public void onRequestGetFreqHopStateDone(int first, int second, int third) {
        throw new UnsupportedOperationException();
      }
      
      public void onRequestSendCtrlCmdDone(int result) {
        throw new UnsupportedOperationException();
      }
    }
  }
}
