/*
 * Exposes a remote interface with one call, getAccount, that yields an Account across a binder.
 * Stub.asInterface turns a raw IBinder into an AccountAccessor that callers can use.
 */
package app.connect;

import android.accounts.Account;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import app.binder.BinderStub;

public interface AccountAccessor extends IInterface {
    Account getAccount() throws RemoteException;

    abstract class Stub extends BinderStub implements AccountAccessor {
        public static AccountAccessor asInterface(final IBinder binder) {
            // A null binder maps to null. An object living in this process is returned as is, and
            // any other binder is wrapped in an AccountAccessorProxy.
            if (binder == null) {
                return null;
            }
            final IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
            if (queryLocalInterface instanceof AccountAccessor) {
                return (AccountAccessor)queryLocalInterface;
            }
            return new AccountAccessorProxy(binder);
        }

        protected Stub() {
            super(null);
        }
    }
}
