/*
 * Receives either a result of type T or the exception that ended a request.
 */
package app.location.compat;

public interface LocationCallback<T> {
    void onSuccess(T result);
    void onFailure(Exception exception);
}
