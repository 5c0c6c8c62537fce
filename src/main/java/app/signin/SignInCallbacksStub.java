/*
 * Receiving side of the callback interface. The constructor registers the interface descriptor
 * with BaseStub, and dispatchTransaction decodes each incoming transaction by its code. Code 8
 * reads a ResolvedResult and passes it to onResolved, which a subclass such as
 * SignInCallbacksAdapter supplies.
 */
package app.signin;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import app.binder.BaseStub;
import app.binder.ParcelHelper;

public abstract class SignInCallbacksStub extends BaseStub implements SignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int i, Parcel parcel, Parcel parcel2, int i2) {
        // Each case must read its arguments in the order the sender wrote them, since every read
        // consumes bytes from the same parcel.
        switch (i) {
            case 3:
                com.google.android.gms.common.l_2 connectionResult = ParcelHelper.readTypedObject(parcel, com.google.android.gms.common.l_2.CREATOR);
                IntentResult intentResult = ParcelHelper.readTypedObject(parcel, IntentResult.CREATOR);
                break;
            case 4:
                Status status = ParcelHelper.readTypedObject(parcel, Status.CREATOR);
                break;
            case 6:
                Status status2 = ParcelHelper.readTypedObject(parcel, Status.CREATOR);
                break;
            case 7:
                Status status3 = ParcelHelper.readTypedObject(parcel, Status.CREATOR);
                GoogleSignInAccount googleSignInAccount = ParcelHelper.readTypedObject(parcel, GoogleSignInAccount.CREATOR);
                break;
            case 8:
                onResolved(ParcelHelper.readTypedObject(parcel, ResolvedResult.CREATOR));
                break;
            case 9:
                StatusResult statusResult = ParcelHelper.readTypedObject(parcel, StatusResult.CREATOR);
                break;
            default:
                // Unrecognized codes return false and write nothing to the reply parcel.
                return false;
        }
        // Marks the reply as carrying no exception, so a caller reading the reply sees success;
        // every handled code reaches this line.
        parcel2.writeNoException();
        return true;
    }
}
