/*
 * Builds ApiClient instances backed by DefaultApiClient: create uses ApiKey.DEFAULT_KEY, and
 * createWithKey passes the caller's key through.
 */
package app.connect;

import android.content.Context;

import app.service.DefaultApiClient;

public class ClientFactory {

    public static ApiClient create(Context context) {
        return createWithKey(context, ApiKey.DEFAULT_KEY);
    }

    public static ApiClient createWithKey(Context context, ApiKey key) {
        return new DefaultApiClient(context, key);
    }
}
