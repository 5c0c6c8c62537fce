/*
 * Concrete callback stub whose onResolved does nothing, so it can be passed wherever a
 * SignInCallbacks is required when no result handling is needed.
 */
package app.signin;

public class SignInCallbacksAdapter extends SignInCallbacksStub {
    @Override
    public void onResolved(ResolvedResult resolved) {
    }
}
