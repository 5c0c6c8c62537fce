/*
 * Parses a connection URL once, in the constructor, into optional credentials, a dotted numeric
 * host, a port and a short name built from the host, and keeps the URL with the credentials
 * removed. Credentials come from a "//user:password@" segment, while host and port come from the
 * first run of dot-separated digits in the original URL, optionally followed by ":port". The
 * getters only return what the constructor stored, so anything it could not find stays null, or 0
 * for the port.
 */
package app.rtsp;

import android.text.TextUtils;

import com.selrevio.imagetransmission.log.Logcat;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Address {
    /**
     * The input URL with the "user:password@" part removed, or the input unchanged when no
     * credentials were found.
     */
    private String parseUrl;
    private String mUser;
    private String mPassword;
    
    private String mHost;
    private String mFileName;

    /**
     * 0 when no host was found, 554 when the host has no explicit port.
     */
    private int mPort;

    /**
     * url must be non-null, because parseUrl calls replaceAll on it first.
     */
    public Address(String url) {
        parseUrl(url);
    }

    private void parseUrl(String url) {
        // credentials are masked so they do not end up in the log
        Logcat.d("Address", "url: " + url.replaceAll("//\\S+:\\S+@", "//***@"));
        parseUrl = url;
        Pattern p = Pattern.compile("(//\\S+:\\S+@)+");
        Matcher m = p.matcher(url);
        if (m.find()) {
            String ma = m.group();
            if (!TextUtils.isEmpty(ma)) {
                ma = ma.replace("//", "").replace("@", "");
                String[] um = ma.split(":");
                if (um.length > 1) {
                    mUser = um[0].trim();
                    mPassword = um[1].trim();
                    parseUrl = parseUrl.replace(mUser + ":" + mPassword + "@", "");
                } else {
                    Logcat.w("Address", "invalid user and pwd: " + Arrays.toString(um));
                }
            }
        }
        p = Pattern.compile("(\\d+\\.)+\\d+(:\\d+)?");
        m = p.matcher(url);
        if (m.find()) {
            String address = m.group();
            Logcat.d("Address", "address: " + address);
            if (TextUtils.isEmpty(address)) {
                return;
            }
            String[] split = address.split(":");
            if (split.length > 0) {
                mHost = split[0];
            }
            if (split.length > 1) {
                mPort = Integer.parseInt(split[1]);
            } else {
                mPort = 554;
            }
        } else {
            Logcat.e("Address", "server address not found");
        }
        if (mHost != null) {
            final String[] name = mHost.split("\\.");
            final int length = name.length;
            mFileName = name[length - 2] + "." + name[length - 1];
            Logcat.d("Address", "mFileName: " + mFileName);
        }
    }

    public int getPort() {
        return mPort;
    }

    public String getUser() {
        return mUser;
    }

    public String getUrl() {
        return parseUrl;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getPassword() {
        return mPassword;
    }

    @Override
    public String toString() {
        return "Address{" +
                "mUrl='" + parseUrl + '\'' +
                ", mUser='" + mUser + '\'' +
                ", mPassword='" + mPassword + '\'' +
                ", mHost='" + mHost + '\'' +
                ", mPort='" + mPort + '\'' +
                ", mFileName='" + mFileName + '\'' +
                '}';
    }

    public String getHost() {
        return mHost;
    }
}
