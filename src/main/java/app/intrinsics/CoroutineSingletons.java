/*
 * Static entry points that delegate coroutine creation and interception to CoroutineIntrinsics and
 * return the suspended marker.
 */
package app.intrinsics;

import app.coroutine3.Continuation;
import db.Function2;

public final class CoroutineSingletons extends IntrinsicsBase {
    public static Continuation createCoroutineUnintercepted(Function2 function2, Object obj, Continuation completion) {
        return CoroutineIntrinsics.createCoroutineUnintercepted(function2, obj, completion);
    }

    public static Object getCoroutineSuspended() {
        // Resolves to SuspendState.COROUTINE_SUSPENDED through IntrinsicsBase.
        return IntrinsicsBase.getCoroutineSuspended();
    }

    public static Continuation intercepted(Continuation completion) {
        return CoroutineIntrinsics.intercepted(completion);
    }
}
