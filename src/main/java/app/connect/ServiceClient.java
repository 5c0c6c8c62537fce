/*
 * Extends BaseClient with account and scope handling taken from ClientSettings. The constructors
 * chain down to one that wraps non-null callbacks in forwarding adapters and passes the settings'
 * client name to BaseClient. The middle constructor fetches the shared supervisor and availability
 * instances and requires both listeners to be non-null. Scopes are computed once at construction
 * through filterScopes, which may only narrow them.
 */
package app.connect;

import android.accounts.Account;
import android.content.Context;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executor;

import app.client.ConnectionCallbacks;
import app.client.ConnectionFailedListener;

public abstract class ServiceClient<T extends IInterface> extends BaseClient<T>
        implements com.google.android.gms.common.api.l_2.ba_2, Validatable {
    private final ClientSettings settings;
    private final Account account;
    private final Set<Scope> scopes;

    @Deprecated
    protected ServiceClient(Context context, Looper looper, int i2, ClientSettings
            ClientSettings, com.google.android.gms.common.api.ba_2.o_2
                                    connectionCallbacks, com.google.android.gms.common.api.ba_2.v_2 connectionFailedListener) {
        // Casts the listener arguments. An object that does not implement ConnectionCallbacks or
        // ConnectionFailedListener throws ClassCastException here.
        this(context, looper, i2, ClientSettings,
                (ConnectionCallbacks) connectionCallbacks,
                (ConnectionFailedListener) connectionFailedListener);
    }

    protected ServiceClient(Context context, Looper looper, int i2, ClientSettings
            ClientSettings, ConnectionCallbacks connectionCallbacks, ConnectionFailedListener
                                    connectionFailedListener) {
        this(context, looper, ClientSupervisor.getInstance(context), GoogleApiAvailability.getInstance(), i2, ClientSettings, Preconditions.checkNotNullReference(connectionCallbacks), Preconditions.checkNotNullReference(connectionFailedListener));
    }

    protected ServiceClient(Context context, Looper looper,
                            ClientSupervisor ClientSupervisor, GoogleApiAvailability GoogleApiAvailability, int i2, ClientSettings ClientSettings, ConnectionCallbacks connectionCallbacks, ConnectionFailedListener connectionFailedListener) {
        super(context, looper, ClientSupervisor, GoogleApiAvailability, i2, connectionCallbacks == null ? null : new ForwardingCallbacks(connectionCallbacks), connectionFailedListener == null ? null : new ForwardingResultCallbacks(connectionFailedListener), ClientSettings.getClientName());
        this.settings = ClientSettings;
        // Uses the raw account, so getAccount returns null when the settings had none, never the
        // placeholder account.
        this.account = ClientSettings.getRawAccount();
        // Starts from getAllScopes, so scopes from every per-API holder are included.
        this.scopes = expandScopes(ClientSettings.getAllScopes());
    }

    /**
     * Example: input {A, B} with filterScopes returning {A} yields {A}. A result of {A, C} throws,
     * because C was not in the input.
     */
    private final Set<Scope> expandScopes(Set<Scope> scopes) {
        Set scopes2 = filterScopes(scopes);

        Iterator iterator = scopes2.iterator();
        while (true) {
            if (iterator.hasNext()) {
                if (scopes.contains((Scope) iterator.next())) {
                    continue;
                } else {
                    throw new IllegalStateException("Expanding scopes is not permitted, use implied scopes instead");
                }
            }
            return scopes2;
        }
    }

    @Override
    public final Account getAccount() {
        return this.account;
    }

    @Override
    protected final Executor getExecutor() {
        return null;
    }

    @Override
    public Set<Scope> getScopes() {
        // Before isAuthenticated reports true, callers get an empty set, while getScopesInternal
        // always returns the stored set.
        if (isAuthenticated()) {
            return this.scopes;
        }
        return Collections.emptySet();
    }

    @Override
    protected final Set<Scope> getScopesInternal() {
        return this.scopes;
    }

    /**
     * The default keeps every scope. Overrides may drop scopes, but expandScopes rejects any scope
     * they add.
     */
    protected Set<Scope> filterScopes(Set<Scope> scopes) {
        return scopes;
    }
}
