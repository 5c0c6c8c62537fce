/*
 * Forms a singly linked chain of handlers: tryAcquire consults the rest of the chain before this
 * handler's own check, and the setters only forward down the chain.
 */
package app.core;

/**
 * 链式组合：调用先沿 next 传递，再执行本地判断
 *
 */
public abstract class ChainedHandler {
    ChainedHandler next;

    public ChainedHandler() {
    }

    public ChainedHandler(ChainedHandler chainedhandler) {
        next = chainedhandler;
    }

    public void setLevel(int i) {
        if (next != null) {
            next.setLevel(i);
        }
    }

    protected abstract boolean acquireLocal();

    public void setEnabled(boolean flag) {
        if (next != null) {
            next.setEnabled(flag);
        }
    }

    public int getCapacity() {
        // With no next handler this is Integer.MAX_VALUE; otherwise it is the next handler's
        // capacity.
        return Math.min(0x7fffffff, next != null ? next.getCapacity() : 0x7fffffff);
    }

    public final boolean tryAcquire() {
        // A missing next counts as success, so the tail decides by acquireLocal alone; a refusal
        // further down skips acquireLocal.
        boolean flag = next != null ? next.tryAcquire() : true;
        if (flag) {
            return acquireLocal();
        } else {
            return false;
        }
    }
}
