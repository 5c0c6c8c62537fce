/*
 * Declares a client whose connect call takes a ServerList and returns a Task.
 */
package app.connect;

import app.task.Task;

public interface ApiClient extends com.google.android.gms.common.api.ja_2<ApiKey> {
    Task<Void> connect(ServerList dnsList);
}
