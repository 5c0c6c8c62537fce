/*
 * Bundles account credentials, options and an RTCM SDK callback for a session through a fluent
 * builder. build refuses to run until both the credentials and the callback are set, and the
 * getters read their values back from the stored builder.
 */
package app.config;

import com.qxwz.sdk.core.IRtcmSDKCallback;

import model.Options;

public class SessionConfig {

    private Builder accountInfo;

    /**
     * Keeps the builder itself rather than copying its fields.
     */
    private SessionConfig(Builder accountInfo) {
        this.accountInfo = accountInfo;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public SessionDelegate getDelegate() {
        return null;
    }

    public Options getOptions() {
        return accountInfo.options;
    }

    public Credentials getAccountInfo() {
        return accountInfo.accountInfo;
    }

    public SessionHandler getHandler() {
        return null;
    }

    public IRtcmSDKCallback getCallback() {
        return accountInfo.callback;
    }

    public final static class Builder {
        private Options options;
        private Credentials accountInfo;
        private IRtcmSDKCallback callback;

        private Builder() {}

        /**
         * Account info is checked before the callback, so when both are missing the account
         * message is the one thrown.
         */
        public SessionConfig build() {
            if (accountInfo == null) {
                throw new RuntimeException("Account Info must be set!");
            }
            if (callback == null) {
                throw new RuntimeException("Rtcm sdk callback must be set!");
            }
            return new SessionConfig(this);
        }

        public Builder setAccountInfo(Credentials accountInfo) {
            this.accountInfo = accountInfo;
            return this;
        }

        public Builder setCallback(IRtcmSDKCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
