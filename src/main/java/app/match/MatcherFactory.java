/*
 * Declares a factory building a Matcher2 from a DataSource and a flag.
 */
package app.match;

import image.load.DataSource;

public interface MatcherFactory<R> {

    Matcher2<R> create(DataSource dataSource, boolean numberFlexible);

}
