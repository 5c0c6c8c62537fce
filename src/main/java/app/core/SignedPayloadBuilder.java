/*
 * Builds a binary request payload plus signing parameters for a subclass-supplied body.
 * encodePayload concatenates four sections in a fixed order: header, device section, reserved
 * byte, then body. Each section builder catches its own failures and reports them to CrashReporter
 * with short tags. The device section and signature read appContext and platformInfo, both set in
 * the constructor before init() runs.
 */
package app.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>负载按以下顺序拼接：</p>
 * <ul>
 * <li>头信息：PANDORA$标识、版本字节、类型字节</li>
 * <li>设备信息：设备数据、协议版本、平台查询串</li>
 * <li>预留字段：单个0字节</li>
 * <li>body：标志字节，后接加密后body的长度与内容</li>
 * </ul>
 *
 */
public abstract class SignedPayloadBuilder extends PayloadEncoder {

    /**
     * Holds the application context, not the caller's; it stays null when the constructor receives
     * a null context.
     */
    protected Context appContext;
    protected SdkPackageConfig platformInfo;

    /**
     * 创建负载构造器
     *
     * @param context      应用上下文
     * @param platformInfo 平台信息（SDK版本与产品名）
     */
    public SignedPayloadBuilder(Context context, SdkPackageConfig platformInfo) {
        if (context != null) {
            this.appContext = context.getApplicationContext();
        }
        this.platformInfo = platformInfo;
        init();
    }

    /**
     * body部分
     *
     * @return 标志字节（0表示无内容，1表示有内容），有内容时后接加密后body的长度与内容
     */
    private byte[] buildBodySection() {
        // Fallback returned if anything below throws; it reads the same as the "no body" marker.
        byte[] sectionByte = new byte[]{0};
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] bodyByte = getBody();
            // A null or empty body produces just the single 0 flag byte, and nothing is encrypted.
            if (bodyByte == null || bodyByte.length == 0) {
                baos.write(new byte[]{0});
                return baos.toByteArray();
            }
            byte[] bodyAfterEncrypted;
            baos.write(new byte[]{1});
            // Encryption happens before the length is written, so the length prefix counts
            // ciphertext bytes, not the raw body.
            bodyAfterEncrypted = CipherUtil.encrypt(bodyByte);
            baos.write(Codec.encodeLength(bodyAfterEncrypted.length));
            baos.write(bodyAfterEncrypted);
            sectionByte = baos.toByteArray();
        } catch (Throwable e) {
            CrashReporter.report(e, "bre", "gred");
        } finally {
            try {
                baos.close();
            } catch (Throwable e1) {
                CrashReporter.report(e1, "bre", "gred");
            }
        }
        return sectionByte;
    }

    /**
     * 子类提供的body原始内容
     *
     * @return body原始数据，可为空
     */
    public abstract byte[] getBody();

    /**
     * 获取签名信息
     *
     * @return 签名参数（ts、key、scode）
     */
    @Override
    public final Map<String, String> getSignatureParams() {
        // The signature covers the timestamp and the string "key=" plus the key, while the map
        // carries the bare key.
        String apiKey = AppInfo.resolveApiKey(appContext);

        String timeStamp = SignUtils.timestamp();
        String key = "key=" + apiKey;
        String scode = SignUtils.sign(appContext, timeStamp, key);

        Map<String, String> infos = new HashMap<String, String>();
        infos.put("ts", timeStamp);
        infos.put("key", apiKey);
        infos.put("scode", scode);
        return infos;
    }

    /**
     * 获取协议版本，写入设备信息部分
     *
     * @return 协议版本
     */
    protected String getProtocolVersion() {
        return "2.1";
    }

    /**
     * 协议编码
     *
     * @return 编码后的数据体
     */
    @Override
    public final byte[] encodePayload() {
        // Callers must handle a null result: any failure, including writing a null header section,
        // returns null instead of a partial payload.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(buildHeaderSection());
            baos.write(buildDeviceSection());
            baos.write(buildEmptyFlag());
            baos.write(buildBodySection());
            return baos.toByteArray();
        } catch (Throwable e) {
            CrashReporter.report(e, "bre", "geb");
            return null;
        } finally {
            try {
                baos.close();
            } catch (Throwable e1) {
                CrashReporter.report(e1, "bre", "geb");
            }
        }
    }

    /**
     * 头部字段，PANDORA标识
     *
     * @return 头部数据，{PANDORA$ version(1个字节) type(1个字节)}
     */
    private static byte[] buildHeaderSection() {
        // Stays null if encoding fails, which makes encodePayload fail as well.
        byte[] dbsi = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(Codec.encodeString("PANDORA$"));
            // 版本号0x01
            baos.write(new byte[]{1});
            // 类型字节0x00
            baos.write(new byte[]{0});
            dbsi = baos.toByteArray();
        } catch (Throwable e) {
            CrashReporter.report(e, "bre", "gbh");
        } finally {
            try {
                baos.close();
            } catch (Throwable e1) {
                CrashReporter.report(e1, "bre", "gbh");
            }
        }
        return dbsi;
    }

    /**
     * 设备信息
     *
     * @return 设备信息
     */
    private byte[] buildDeviceSection() {
        // Fallback if any step throws, including a null platformInfo reaching buildPlatformQuery.
        byte[] sectionByte = new byte[]{0};
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // A constant lead byte, followed by three length-prefixed fields: device data,
            // protocol version, platform query.
            baos.write(new byte[]{3});
            // The flag is true only when platformInfo is non-null and its name is exactly "navi".
            byte[] deviceInfo = SignUtils.deviceInfo(appContext, platformInfo != null && "navi".equals(platformInfo.getName()));
            baos.write(Codec.encodeLength(deviceInfo.length));
            baos.write(deviceInfo);

            byte[] protocolVersion = Codec.encodeString(getProtocolVersion());
            // An empty encoding is written as two zero bytes instead of a length prefix and
            // content.
            if (protocolVersion == null || protocolVersion.length <= 0) {
                baos.write(new byte[]{0, 0});
            } else {
                baos.write(Codec.encodeLength(protocolVersion.length));
                baos.write(protocolVersion);
            }

            // 平台查询串，空时写入两个0字节
            byte[] platQuery = Codec.encodeString(buildPlatformQuery());
            if (platQuery == null || platQuery.length <= 0) {
                baos.write(new byte[]{0, 0});
            } else {
                baos.write(Codec.encodeLength(platQuery.length));
                baos.write(platQuery);
            }
            sectionByte = baos.toByteArray();
        } catch (Throwable e) {
            CrashReporter.report(e, "bre", "gpd");
        } finally {
            try {
                baos.close();
            } catch (Throwable e1) {
                CrashReporter.report(e1, "bre", "gred");
            }
        }
        return sectionByte;
    }

    public final String buildPlatformQuery() {
        // For example, key "1.0" and name "navi" give
        // "platform=Android&sdkversion=1.0&product=navi"; platformInfo is used without a null
        // check.
        return String.format("platform=Android&sdkversion=%s&product=%s", platformInfo.getKey(), platformInfo.getName());
    }

    /**
     * 预留字段，固定为单个0字节
     *
     * @return 预留参数区域
     */
    private static byte[] buildEmptyFlag() {
        // The result is one 0 byte whether or not the write succeeds.
        byte[] dbsi = new byte[]{0};
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(new byte[]{0});
            dbsi = baos.toByteArray();
        } catch (Throwable e) {
            CrashReporter.report(e, "bre", "grrd");
        } finally {
            try {
                baos.close();
            } catch (Throwable e1) {
                CrashReporter.report(e1, "bre", "grrd");
            }
        }
        return dbsi;
    }
}
