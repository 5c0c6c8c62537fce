/*
 * Holds an SDK configuration built through Builder: a name, appId, channel, key, type, enabled
 * flag and package list. The constructor copies the builder's values and also stores
 * Codec.encodeString copies of the key, name, channel, joined packages and type. getKey, getType,
 * getName and getSdkPackages each rebuild the plain value from its encoded copy when the plain one
 * is empty, then keep it. Equality and hashing use name, appId and key.
 */
package app.core;

import android.text.TextUtils;

/**
 * SDK包配置
 */
public final class SdkPackageConfig {
    private String key;
    private String appId;
    private String type;
    private String[] sdkPackages;
    private String channel;
    private String name;
    private String encodedKey;
    private String encodedName;
    private String encodedChannel;
    private String encodedSdkPackages;
    private String encodedType;
    /** 是否启用 1为启用 0为停用 */
    private int enabledFlag = 1;

    private SdkPackageConfig() {
        sdkPackages = null;
    }

    private SdkPackageConfig(Builder builder) {
        sdkPackages = null;
        this.appId = builder.appId;
        // The key comes from the builder's encodedKey field, which holds the appId unless
        // setEncodedKey replaced it.
        this.key = builder.encodedKey;
        this.name = builder.appName;
        this.channel = builder.channel;
        this.enabledFlag = builder.enabled ? 1 : 0;
        this.type = builder.type;
        this.sdkPackages = builder.sdkPackages;
        this.encodedKey = Codec.encodeString(key);
        this.encodedName = Codec.encodeString(name);
        this.encodedChannel = Codec.encodeString(channel);
        // Packages are joined with a ';' after each entry, so {"a","b"} is stored as "a;b;".
        this.encodedSdkPackages = Codec.encodeString(joinPackages(sdkPackages));
        this.encodedType = Codec.encodeString(type);
    }

    /**
     * Package-visible constructor that build calls; the byte argument only selects this signature.
     */
    SdkPackageConfig(Builder builder, byte b) {
        this(builder);
    }

    private static String joinPackages(String[] packages) {
        String result;
        // A null array gives null rather than an empty string.
        if (packages == null) {
            result = null;
        } else {
            try {
                StringBuilder builder = new StringBuilder();
                for (String pkg : packages) {
                    builder.append(pkg);
                    builder.append(";");
                }
                return builder.toString();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                result = null;
            }
        }
        return result;
    }

    private static String[] splitPackages(String line) {
        String[] result;
        try {
            // String.split drops trailing empty strings, so "a;b;" splits back into {"a","b"}; a
            // null line throws here and yields null.
            result = line.split(";");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * @return 密钥
     */
    public final String getKey() {
        // Decoding happens only when the plain key is empty and an encoded copy exists; the result
        // is kept for later calls.
        if (TextUtils.isEmpty(this.key) && !TextUtils.isEmpty(this.encodedKey)) {
            this.key = Codec.decodeString(this.encodedKey);
        }
        return this.key;
    }

    /**
     * @return 类型
     */
    public final String getType() {
        if (TextUtils.isEmpty(this.type) && !TextUtils.isEmpty(this.encodedType)) {
            this.type = Codec.decodeString(this.encodedType);
        }
        // Falls back to "standard" when neither the plain nor the encoded type gives a value.
        if (TextUtils.isEmpty(this.type)) {
            this.type = "standard";
        }
        return this.type;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Requires the exact class, so an instance of any other class never compares equal.
        if (SdkPackageConfig.class != obj.getClass()) {
            return false;
        }
        // If this object's name, appId or key is null, the exception is caught and the objects
        // count as unequal.
        try {
            if (this.name.equals(((SdkPackageConfig) obj).name)
                    && this.appId.equals(((SdkPackageConfig) obj).appId)
                    && this.key.equals(((SdkPackageConfig) obj).key)) {
                return true;
            }
        } catch (Throwable e) {
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Combines the same three fields as equals with the usual 31 multiplier, counting null as
        // 0.
        int result = this.name != null ? this.name.hashCode() : 0;
        result = 31 * result + (this.appId != null ? this.appId.hashCode() : 0);
        result = 31 * result + (this.key != null ? this.key.hashCode() : 0);
        return result;
    }

    /**
     * @return 是否启用
     */
    public final boolean isEnabled() {
        // Only the value 1 counts as enabled; the constructor stores 1 or 0 from the builder.
        return this.enabledFlag == 1;
    }

    /**
     * 启用
     */
    public final void enable() {
        this.enabledFlag = 1;
    }

    /**
     * @return 名称
     */
    public final String getName() {
        if (TextUtils.isEmpty(this.name) && !TextUtils.isEmpty(this.encodedName)) {
            this.name = Codec.decodeString(this.encodedName);
        }
        return this.name;
    }

    /**
     * @return SDK包列表
     */
    public final String[] getSdkPackages() {
        // The package list is rebuilt from the encoded copy when the array is null or empty.
        if ((this.sdkPackages == null || this.sdkPackages.length == 0) && !TextUtils.isEmpty(this.encodedSdkPackages)) {
            this.sdkPackages = splitPackages(Codec.decodeString(this.encodedSdkPackages));
        }
        // Returns a copy so callers cannot change the stored array.
        return this.sdkPackages.clone();
    }

    /**
     * @return AppId
     */
    public final String getAppId() {
        return this.appId;
    }

    /**
     * 构建器
     */
    public static final class Builder {
        private String appId;
        private String channel;
        private String appName;
        private boolean enabled = true;
        private String type = "standard";
        private String[] sdkPackages = null;
        private String encodedKey;

        /**
         * @param name    名称
         * @param appId   AppId
         * @param channel 渠道
         */
        public Builder(String name, String appId, String channel) {
            this.appId = appId;
            // The key defaults to the appId until setEncodedKey overrides it.
            this.encodedKey = appId;
            this.channel = channel;
            this.appName = name;
        }

        /**
         * 设置启用状态
         *
         * @param enabled true为启用 false为停用
         * @return 构建器
         */
        public final Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * @param key 密钥
         * @return 构建器
         */
        public final Builder setEncodedKey(String key) {
            this.encodedKey = key;
            return this;
        }

        /**
         * @param packages SDK包列表
         * @return 构建器
         */
        public final Builder setSdkPackages(String[] packages) {
            if (packages != null) {
                // Stores a copy; a null argument leaves the current list unchanged.
                this.sdkPackages = packages.clone();
            }
            return this;
        }

        /**
         * 构建配置
         *
         * @return SDK包配置
         * @throws NetException SDK包列表为空时抛出
         */
        public final SdkPackageConfig build() throws NetException {
            // Only a null list is rejected; an empty array still builds.
            if (this.sdkPackages == null) {
                throw new NetException("sdk packages is null");
            }
            return new SdkPackageConfig(this, (byte) 0);
        }
    }
}
