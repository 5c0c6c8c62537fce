/*
 * Binder callback interface with one method that receives a ResolvedResult; SignInCallbacksStub
 * decodes incoming transactions into calls on it.
 */
package app.signin;

import android.os.IInterface;

public interface SignInCallbacks extends IInterface {
    void onResolved(ResolvedResult resultWrapper);
}
