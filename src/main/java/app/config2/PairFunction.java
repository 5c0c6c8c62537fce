/*
 * Script function whose invoke ignores its arguments and passes the first two entries of the
 * inherited args array to AppConfig.getMapProviderImpl.
 */
package app.config2;

import app.script.ScriptFunction;

public class PairFunction extends ScriptFunction {
    public PairFunction(Object[] args) {
        super(args);
    }

    @Override
    public Object invoke(Object[] rawArgs) {
        return AppConfig.getMapProviderImpl((AppConfig) this.args[0], (aspect.JoinPoint) this.args[1]);
    }
}
