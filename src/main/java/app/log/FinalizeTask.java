/*
 * AspectJ around-closure whose run unpacks an UpgradeHelper, a String and a JoinPoint from the
 * closure state, in that order, and returns passThrough's result for them.
 */
package app.log;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class FinalizeTask extends AroundClosure {
    public FinalizeTask(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        UpgradeHelper msg = (UpgradeHelper)state[0];
        String cls = (String)state[1];
        JoinPoint jp = (JoinPoint)state[2];
        return msg.passThrough(cls, jp);
    }
}
