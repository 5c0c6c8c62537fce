/*
 * Base class for invocable functions that keep an argument array and a buffer size. The buffer
 * size defaults to 1024 * 1024 = 1048576, and invokeWithBufferSize replaces it.
 */
package app.script;

import oc.v_2;

public abstract class ScriptFunction {
    protected Object[] args;
    protected int bufferSize = 1024 * 1024;

    public ScriptFunction() { }
    public ScriptFunction(Object[] args) {
        this.args = args;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Precondition: args must be non-null and non-empty, which only the array constructor can
     * arrange, since the no-argument constructor leaves args null. The new bufferSize is stored
     * only after new_ returns, so getBufferSize still gives the old value during that call.
     */
    public v_2 invokeWithBufferSize(int bufferSize) {
        // The last argument is the object this function gets linked to
        v_2 joinPoint = (v_2)args[args.length - 1];
        joinPoint.new_(this);

        this.bufferSize = bufferSize;

        return joinPoint;
    }

    public Object[] getArgs() {
        return args;
    }

    public abstract Object invoke(Object[] args);
}
