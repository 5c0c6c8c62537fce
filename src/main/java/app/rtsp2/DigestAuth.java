/*
 * Builds an RTSP Digest Authorization header value from a server's authenticate challenge. Realm
 * and nonce are pulled out with regular expressions and then hashed together with the credentials,
 * method and URL into the response field. An empty or null challenge gives an empty string.
 */
package app.rtsp2;

import android.text.TextUtils;

import com.selrevio.imagetransmission.log.Logcat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.data.HashUtils;

public class DigestAuth {
    public static String buildAuthorization(String user, String pwd, String authenticate, String method, String url) {
        if (TextUtils.isEmpty(authenticate)) {
            return "";
        }
        String realm = "";
        // The pattern needs a space before realm=, as in 'Digest realm="x"'. If no realm is found,
        // it only logs a warning and leaves realm empty, and the header is still built.
        Matcher realmMatcher = Pattern.compile("( realm=\"[^\"]+\")+").matcher(authenticate);
        if (realmMatcher.find() && !TextUtils.isEmpty(realmMatcher.group())) {
            String origin = realmMatcher.group();
            realm = origin.substring(origin.indexOf("\"") + 1, origin.lastIndexOf("\""));
        } else {
            Logcat.w("RtspAuthorization", "realm not found in " + authenticate);
        }
        String nonce = "";
        Matcher nonceMatcher = Pattern.compile("( nonce=\"[^\"]+\")+").matcher(authenticate);
        if (nonceMatcher.find() && !TextUtils.isEmpty(nonceMatcher.group())) {
            String origin = nonceMatcher.group();
            nonce = origin.substring(origin.indexOf("\"") + 1, origin.lastIndexOf("\""));
        } else {
            Logcat.w("RtspAuthorization", "nonce not found in " + authenticate);
        }
        Logcat.d("RtspAuthorization", "user: " + user + ", realm: " + realm + ", nonce: " + nonce);
        // Takes the MD5 hex of user:realm:pwd and the MD5 hex of method:url, joins them around the
        // nonce, hashes the result again and wraps it in quotes.
        String response = "\"" + HashUtils.md5HexOfBytes((HashUtils.md5HexOfBytes((user + ":" + realm + ":" + pwd).trim().getBytes()) + ":" + nonce + ":" + HashUtils.md5HexOfBytes((method + ":" + url).trim().getBytes())).trim().getBytes()) + "\"";
        return "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + url + "\", response=" + response;
    }
}
