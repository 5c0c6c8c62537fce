/*
 * Sends HTTP requests in up to two attempts and holds a lazily created singleton. request2 passes
 * a config to executeRequest. For protected hosts, executeRequest first tries firstStrategy; if
 * that gives no data or fails with fallback allowed, it retries through doRequest with
 * degradeStrategy. Each attempt mutates the shared config's strategy and retries.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

public final class NetManager extends RequestDispatcher {
    private static NetManager instance2 = null;
    private Handler handler;

    @Deprecated
    private static NetResponse executeRequest(HttpConfig config, boolean https) throws NetException {
        checkRequest(config);
        config.setProtocol(https ? HttpConfig.Protocol.HTTPS : HttpConfig.Protocol.HTTP);
        NetResponse strategyResponse = null;
        boolean bDown = false;
        long nTime = 0;
        // Unprotected hosts skip the first attempt, so the degraded request runs with nTime 0 and
        // bDown false.
        if (isProtectedHost(config)) {
            boolean falgSocket = shouldFallback(config);
            try {
                nTime = SystemClock.elapsedRealtime();
                strategyResponse = doRequest(config, firstStrategy(config, falgSocket), retryTimeout(config, falgSocket));
            } catch (NetException e) {
                // Error code 21 under INTERRUPT_IO is rethrown even when fallback is allowed, so
                // no degraded attempt follows.
                if (e.getErrorCode() == 21) {
                    if (config.getInterruptType() == HttpConfig.InterruptType.INTERRUPT_IO) {
                        throw e;
                    }
                }

                // With fallback allowed the error is dropped, and bDown tells degradeStrategy that
                // the first attempt failed.
                if (falgSocket) {
                    bDown = true;
                } else {
                    throw e;
                }
            }
        }

        // A null or empty data array counts as no response and also falls through to the second
        // attempt.
        if (strategyResponse != null && strategyResponse.data != null && strategyResponse.data.length > 0) {
            return strategyResponse;
        }

        // no usable response from the first attempt: retry with the degraded strategy
        return doRequest(config, degradeStrategy(config, bDown), remainingTimeout(config, nTime));
    }

    public static NetManager getInstance2() {
        return initInstance();
    }

    /**
     * Synchronized so concurrent first calls build one instance; if construction throws, null is
     * returned and the next call tries again.
     */
    private static synchronized NetManager initInstance() {
        if (instance2 == null)
            try {
                instance2 = new NetManager();
            } catch (Throwable th) {
                th.printStackTrace();
            }
        try {
            if (AppFlags.getClientInfo() == null)
                AppFlags.setClientInfo(ClientInfo.getInstance());
        } catch (Throwable th) {

        }
        return instance2;
    }

    public static NetResponse request2(HttpConfig config) throws NetException {
        return executeRequest(config, config.isHttps());
    }


    private static NetResponse doRequest(HttpConfig config, HttpConfig.Strategy strategy, int timeout) throws NetException {
        NetResponse response;

        try {
            checkRequest(config);
            config.setStrategy(strategy);
            config.setRetries(timeout);
            response = new HttpClient().send(config);

            return response;
        } catch (NetException e) {
            throw e;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        throw new NetException("未知的错误");
    }

    static final class MessageHandler extends Handler {
        public MessageHandler() {
        }

        private MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            try {
                int what = message.what;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private NetManager() {
        try {
            // A thread without a Looper cannot back a no-argument Handler, so the main Looper is
            // used; otherwise the current thread's Looper is.
            if (Looper.myLooper() == null) {
                handler = new MessageHandler(Looper.getMainLooper());
            } else {
                handler = new MessageHandler();
            }
        } catch (Throwable t) {
            ErrorReporter.report(t, "NetManger", "NetManger1");
            t.printStackTrace();
        }
    }
}
