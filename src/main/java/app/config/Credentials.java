/*
 * Holds the key, key type, secret, device id and device type for one account, assembled through a
 * fluent builder. Each setter stores one value and returns the same builder, so calls chain in any
 * order. build checks that all five values are non-null before it creates the object, and the
 * getters then read straight from that builder.
 */
package app.config;

import model.KeyType;

public final class Credentials {

    // Values are read from the builder on every call.
    private Builder builder;

    /**
     * Private, so the only way to get an instance is Builder.build, which has already checked
     * every field.
     */
    private Credentials(Builder builder) {
        this.builder = builder;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSecret() {
        return builder.secret;
    }

    public String getDeviceType() {
        return builder.deviceType;
    }

    public String getDeviceId() {
        return builder.deviceId;
    }

    public String getKey() {
        return builder.key;
    }

    public KeyType getKeyType() {
        return builder.keyType;
    }

    public final static class Builder {
        private KeyType keyType;
        private String key;
        private String secret;
        private String deviceId;
        private String deviceType;

        private Builder() {}

        public Builder setKeyType(KeyType keyType) {
            this.keyType = keyType;
            return this;
        }

        /**
         * Fields are checked in a fixed order and the first null one throws, so a builder missing
         * both key and secret reports only the key. Empty strings pass these checks.
         */
        public Credentials build() {
            if (keyType == null) {
                throw new RuntimeException("Key type must be set!");
            }
            if (key == null) {
                throw new RuntimeException("Key must be set!");
            }
            if (secret == null) {
                throw new RuntimeException("Secret must be set!");
            }
            if (deviceId == null) {
                throw new RuntimeException("Device id must be set!");
            }
            if (deviceType == null) {
                throw new RuntimeException("Device type must be set!");
            }
            return new Credentials(this);
        }

        public Builder setSecret(String secret) {
            this.secret = secret;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setDeviceType(String deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }
    }
}
