/*
 * Identifies a client by its API, options and account name, so two keys built from equal parts
 * compare equal and can share a map slot. The hash is computed once from the same three parts that
 * equals compares.
 */
package app.client;

import app.connect.ObjectUtils;

/**
 * A key made of an API, its options and a name, compared by value.
 *
 * @param <O> the options type of the API.
 */
public final class ClientKey<O extends com.google.android.gms.common.api.l_2.e_2> {
  private final com.google.android.gms.common.api.l_2<O> api;
  private final O options;
  private final String accountName;
  /**
   * The hash is cached because all three parts are final. It stays consistent with equals only
   * while the parts' own hashes do not change.
   */
  private final int hash;

  private ClientKey(com.google.android.gms.common.api.l_2<O> api, O options, String accountName) {
    this.api = api;
    this.options = options;
    this.accountName = accountName;
    hash = ObjectUtils.hashCode(api, options, accountName);
  }

  public static <O extends com.google.android.gms.common.api.l_2.e_2> ClientKey<O> of(
      com.google.android.gms.common.api.l_2<O> api, O options, String accountName) {
    return new ClientKey<>(api, options, accountName);
  }

  @Override
  public final boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    // instanceof ignores the type argument, so keys with different option types are still compared
    // field by field.
    if (!(obj instanceof ClientKey)) {
      return false;
    }
    ClientKey key = (ClientKey) obj;
    return ObjectUtils.equal(api, key.api)
        && ObjectUtils.equal(options, key.options)
        && ObjectUtils.equal(accountName, key.accountName);
  }

  @Override
  public final int hashCode() {
    return hash;
  }

  public final String getApiName() {
    return api.new_();
  }
}
