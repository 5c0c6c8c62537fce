/*
 * Declares a callback that exposes a CoroutineContext and accepts a result of any type through
 * resumeWith.
 */
package app.coroutine3;

public interface Continuation<T> {

    CoroutineContext getContext();

    void resumeWith(Object result);
}
