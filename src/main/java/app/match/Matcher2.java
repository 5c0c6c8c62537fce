/*
 * Declares a generic test of an object against an empty MatchContext marker.
 */
package app.match;

public interface Matcher2<R> {

    interface MatchContext {

    }

    boolean matches(R object, MatchContext matchContext);

}
