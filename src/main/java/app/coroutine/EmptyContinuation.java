/*
 * Singleton continuation that ignores every value passed to resumeWith and reports, as its
 * context, the fixed value read once from ne.case_.
 */
package app.coroutine;

import app.coroutine3.e_2;
import app.coroutine3.ja_2;
import app.coroutine3.ne;

final class EmptyContinuation
        implements e_2<Object> {
    public static final EmptyContinuation instance = new EmptyContinuation();
    private static final ja_2 emptyContext = ne.case_;

    private EmptyContinuation() { }

    @Override
    public ja_2 getContext() {
        return emptyContext;
    }

    @Override
    public void resumeWith(Object o) { }
}
