/*
 * Supplies the suspended marker as the COROUTINE_SUSPENDED enum constant.
 */
package app.intrinsics;

class IntrinsicsBase extends CoroutineIntrinsics {
    public static Object getCoroutineSuspended() {
        return SuspendState.COROUTINE_SUSPENDED;
    }
}
