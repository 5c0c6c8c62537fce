/*
 * Pairs a Throwable with a wrapped context. Every context operation (fold, get, minusKey, plus) is
 * forwarded unchanged to the wrapped context, so the exception travels alongside it but cannot be
 * seen through any of them.
 */
package app.coroutine;

import db.i_2;

import app.coroutine3.ja_2;

public final class ExceptionContext
        implements ja_2 {
    public final Throwable exception;
    private final ja_2 context;

    public ExceptionContext(Throwable exception, ja_2 context) {
        this.exception = exception;
        this.context = context;
    }

    @Override
    public <R> R fold(R initial, i_2<? super R, ? super ja_2.o_2, ? extends R> operation) {
        return context.fold(initial, operation);
    }

    @Override
    public <E extends ja_2.o_2> E get(ja_2.v_2<E> key) {
        return context.get(key);
    }

    @Override
    public ja_2 minusKey(ja_2.v_2<?> key) {
        return context.minusKey(key);
    }

    @Override
    public ja_2 plus(ja_2 context) {
        // The parameter shadows the field, so this.context names the wrapped context. The result
        // comes from that context alone and drops this wrapper and its exception.
        return this.context.plus(context);
    }
}
