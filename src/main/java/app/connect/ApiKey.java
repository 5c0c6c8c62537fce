/*
 * Identifies a client configuration by an optional name, which drives equality, hashing and the
 * bundle form.
 */
package app.connect;

import android.os.Bundle;

public class ApiKey implements com.google.android.gms.common.api.l_2.e_2 {
    /**
     * A fresh Builder's name is still null, so this key carries a null name and toBundle gives an
     * empty bundle.
     */
    public static final ApiKey DEFAULT_KEY = builder().build();
    private final String name;

    ApiKey(String name) {
        this.name = name;
    }

    public static ApiKey.Builder builder() {
        return new ApiKey.Builder();
    }

    /**
     * Equality and hashCode both use only the name, so two keys built with the same name match and
     * share a hash.
     */
    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof ApiKey)) {
            return false;
        }

        ApiKey apiKey = (ApiKey)o;
        return ObjectUtils.equal(this.name, apiKey.name);
    }

    @Override
    public final int hashCode() {
        return ObjectUtils.hashCode(new Object[] {this.name});
    }

    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (this.name != null) {
            bundle.putString("api", this.name);
        }

        return bundle;
    }

    public static class Builder {
        private String name;

        Builder() {
        }

        public ApiKey build() {
            return new ApiKey(this.name);
        }
    }
}
