/*
 * Holds a client's connection settings: optional account, requested scopes, per-API scope holders,
 * names and options. The constructor replaces a null scope set, map or options with an empty or
 * default value. It also precomputes allScopes as the union of the direct scopes and every
 * holder's scopes. Builder collects scopes, account, realm and name, and supplies null or zero for
 * the other constructor arguments.
 */
package app.connect;

import android.accounts.Account;
import android.content.Context;
import android.view.View;

import com.google.android.gms.common.api.Scope;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import app.collection.CompactSet;
import app.options.ConnectionOptions;

public final class ClientSettings {
    @Nullable
    private final Account account;
    private final Set<Scope> scopes;
    private final Map<com.google.android.gms.common.api.l_2<?>, ScopeHolder> clientMap;
    @Nullable
    private final View view;
    private final String clientName;
    private final String realmName;
    private final int sdkVersion;
    private final ConnectionOptions connectionOptions;
    /**
     * Computed once in the constructor, so later changes to a holder's set do not show here.
     */
    private final Set<Scope> allScopes;
    /**
     * The only field that changes after construction; it stays null until setClientId is called.
     */
    private Integer clientId;

    public ClientSettings(@Nullable Account account, Set<Scope> scopes, Map<com.google.android.gms.common.api.l_2<?>, ScopeHolder> clientMap,
                           int sdkVersion, @Nullable View view, String realmName, String clientName, @Nullable ConnectionOptions connectionOptions,
                           boolean policyAccess) {
        this.account = account;
        // Collections.unmodifiableSet wraps the caller's set without copying it, so later changes
        // to that set show through this view.
        this.scopes = (scopes == null ? Collections.emptySet() : Collections.unmodifiableSet(scopes));
        // Replacing null here keeps both the union loop below and getClientMap free of null.
        if (clientMap == null) {
            clientMap = Collections.emptyMap();
        }

        this.clientMap = clientMap;
        this.view = view;
        this.sdkVersion = sdkVersion;
        this.realmName = realmName;
        this.clientName = clientName;
        this.connectionOptions = (connectionOptions == null ? ConnectionOptions.DEFAULT : connectionOptions);
        // Example: scopes {A} and one holder with {B, A} give allScopes {A, B}, because the
        // HashSet drops the duplicate A.
        Set<Scope> scopeSet = new HashSet(this.scopes);
        Iterator<ScopeHolder> iterator = clientMap.values().iterator();
        while (iterator.hasNext()) {
            scopeSet.addAll(iterator.next().scopes);
        }

        this.allScopes = Collections.unmodifiableSet(scopeSet);
    }

    public static ClientSettings create(Context context) {
        return new com.google.android.gms.common.api.ba_2.l_2(context).new_();
    }

    public final Map<com.google.android.gms.common.api.l_2<?>, ScopeHolder> getClientMap() {
        return this.clientMap;
    }

    public Set<Scope> getScopes() {
        return this.scopes;
    }

    public final void setClientId(Integer clientId) {
        this.clientId = clientId;
    }

    public final ConnectionOptions getConnectionOptions() {
        return this.connectionOptions;
    }

    public Account getAccount() {
        // Without an account, callers get a placeholder named "<<default account>>" of type
        // "com.google". getRawAccount still returns the null.
        return this.account != null ? this.account : new Account("<<default account>>", "com.google");
    }

    public final Integer getClientId() {
        return this.clientId;
    }

    public Account getRawAccount() {
        return this.account;
    }

    public Set<Scope> getAllScopes() {
        return this.allScopes;
    }

    public final String getClientName() {
        return this.clientName;
    }

    public String getRealmName() {
        return this.realmName;
    }

    public static final class Builder {
        private CompactSet<Scope> scopeSet;
        @Nullable
        private Account account;
        private ConnectionOptions options = ConnectionOptions.DEFAULT;
        private String realm;
        private String name;

        public ClientSettings build() {
            // Passes no scope-holder map, SDK version 0 and no view. A builder with no added
            // scopes passes null, which the constructor turns into an empty set.
            return new ClientSettings(this.account, this.scopeSet, null, 0, null, this.realm, this.name, this.options, false);
        }

        public final Builder addScopes(Collection<Scope> collection) {
            // The set is created on the first addScopes call, and repeated calls add to the same
            // set.
            if (this.scopeSet == null) {
                this.scopeSet = new CompactSet();
            }
            this.scopeSet.addAll(collection);
            return this;
        }

        public Builder setRealm(String realm) {
            this.realm = realm;
            return this;
        }

        public final Builder setAccount(@Nullable Account account) {
            this.account = account;
            return this;
        }

        public final Builder setName(String name) {
            this.name = name;
            return this;
        }
    }
}
