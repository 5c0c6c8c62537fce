package app.client;

/** Callback that receives a result. */
public interface ResultCallback<R> {
  /** Called with the result. */
  void onResult(R result);
}
