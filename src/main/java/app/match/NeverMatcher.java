/*
 * Supplies a matcher that rejects every object and a factory that always returns it.
 */
package app.match;

import image.load.DataSource;

/**
 * Matcher that never matches.
 */
public class NeverMatcher<R> implements Matcher2<R> {

    /**
     * One shared instance serves every type argument through unchecked casts, since matches never
     * reads its argument.
     */
    static final NeverMatcher<?> instance = new NeverMatcher<>();

    @Override
    public boolean matches(Object object, Matcher2.MatchContext matchContext) {
        return false;
    }

    public static class NeverMatcherFactory<R> implements MatcherFactory<R> {

        @Override
        public Matcher2<R> create(DataSource dataSource, boolean numberFlexible) {
            // Both parameters are ignored.
            return (Matcher2<R>) instance;
        }
    }

    private final static MatcherFactory<?> factory = new NeverMatcherFactory<>();

    public static<R> MatcherFactory<R> getFactory() {
        return (MatcherFactory<R>) factory;
    }
}
