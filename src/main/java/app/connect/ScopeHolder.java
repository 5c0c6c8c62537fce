/*
 * Mutable scope set that ClientSettings merges into its allScopes union.
 */
package app.connect;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public final class ScopeHolder {
    public Set<Scope> scopes;
}
