/*
 * Gates and redirects an SDK's outgoing requests using per-SDK policies sent by a server, and
 * replays cached server responses while a back-off window lasts. updatePolicy saves a policy's
 * JSON in encrypted preferences and parses it into hostPolicies. rewriteUrl loads the saved copy
 * the first time it sees an SDK name, throws when an active block period applies, and otherwise
 * swaps the URL authority using the policy's domain map. storeDirective and getDirective share the
 * directives cache, keyed by "app" or by a request path. Telemetry is uploaded at once, except
 * block events, which are batched and flushed at 15.
 */
package sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RequestLimitUtil {
    /**
     * Parsed policies keyed by SDK name rather than by host; filled by storePolicy and read by
     * rewriteUrl.
     */
    public static volatile ConcurrentHashMap<String, HostPolicy> hostPolicies = new ConcurrentHashMap<>(8);
    /**
     * SDK names for which rewriteUrl has already tried to load the saved policy, so each name is
     * read from preferences at most once per process.
     */
    public static volatile List<String> requestedHosts = Collections.synchronizedList(new ArrayList<>(8));
    /**
     * Cached server responses, keyed by "app" for app-wide scope or by URL path, each with an
     * elapsedRealtime expiry.
     */
    private static volatile ConcurrentHashMap<String, CachedDirective> directives = new ConcurrentHashMap<>(8);
    /**
     * Reseeded on every use in shouldApply.
     */
    private static Random random = new Random();
    /**
     * Original authorities already reported as remapped, so reportDomainMapping sends one event
     * per authority whatever the SDK name.
     */
    private static ConcurrentHashMap<String, String> reportedMappings = new ConcurrentHashMap<>(8);
    /**
     * Block events waiting for batch upload; reportBlockEvent flushes the queue at 15 entries and
     * drainPendingReports empties it.
     */
    private static List<ReportEvent> pendingReports = Collections.synchronizedList(new ArrayList<>(16));

    /**
     * One time window of a block rule: beginTime is an HH:mm:ss start, duration is its length in
     * seconds, and percent is read by shouldApply.
     */
    private static final class PeriodRule {
        String beginTime;
        int duration;
        double percent;

        private PeriodRule() {
        }

        PeriodRule(byte b) {
            this();
        }
    }

    /**
     * Parsed policy for one SDK name. blockRules maps a normalized API path such as "/v1/query" to
     * its periods, and domainMap maps an original URL authority to a replacement. Both maps start
     * empty, so policy JSON lacking either section leaves that map empty.
     */
    private static final class HostPolicy {
        Map<String, List<PeriodRule>> blockRules = new HashMap(8);
        Map<String, String> domainMap = new HashMap(8);

        private HostPolicy() {
        }

        HostPolicy(byte b) {
            this();
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            HostPolicy hostPolicy = (HostPolicy) obj;
            return this.blockRules.equals(hostPolicy.blockRules) && this.domainMap.equals(hostPolicy.domainMap);
        }

        /**
         * Sums the two maps' hash codes, so policies that equals treats as equal hash alike; a
         * null field adds 0.
         */
        @Override
        public final int hashCode() {
            int i;
            int i2 = 0;
            if (this.blockRules != null) {
                i = this.blockRules.hashCode();
            } else {
                i = 0;
            }
            if (this.domainMap != null) {
                i2 = this.domainMap.hashCode();
            }
            return i + i2;
        }
    }

    /**
     * A response to replay until expiresAt, an elapsedRealtime value in milliseconds, so changes
     * to the wall clock do not shorten or extend it.
     */
    private static final class CachedDirective {
        NetResponse directive;
        long expiresAt;

        private CachedDirective() {
        }

        CachedDirective(byte b) {
            this();
        }
    }

    /**
     * Uploads one event at once, not batched, with type LEVEL_2 when z is true and LEVEL_1
     * otherwise, plus the name and the version SdkInfo gives for it. A null context or empty name
     * sends nothing, and every failure is swallowed.
     */
    public static void reportEvent(boolean z, String str) {
        String str2;
        try {
            Context context = SdkEnv.context;
            if (context != null && !TextUtils.isEmpty(str)) {
                JSONObject jSONObject2 = new JSONObject();
                jSONObject2.put("timestamp", Long.valueOf(System.currentTimeMillis()));
                if (z) {
                    str2 = SdkInfo.LEVEL_2;
                } else {
                    str2 = SdkInfo.LEVEL_1;
                }
                jSONObject2.put("type", str2);
                jSONObject2.put("name", str);
                jSONObject2.put("version", SdkInfo.getString(str));
                String jSONObject3 = jSONObject2.toString();
                ReportEvent event = new ReportEvent(context, "core", "2.0", "O005");
                event.setData(jSONObject3);
                EventUploader.uploadEvent(event, context);
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Sends all queued block events as one batch; drainPendingReports takes and clears the queue,
     * so events added afterwards wait for the next flush.
     */
    public static void flushReports() {
        try {
            Context context = SdkEnv.context;
            if (context == null) {
                return;
            }
            EventUploader.uploadBatch(drainPendingReports(), context);
        } catch (Throwable th) {
        }
    }

    /**
     * A null policy, or one whose "able" value SdkEnv.isEnabled treats as off (default false),
     * removes the SDK's policy from memory and preferences. Otherwise the raw JSON is saved first,
     * so rewriteUrl can reload it in a later process, and then parsed into hostPolicies.
     * Synchronized on the class like rewriteUrl and removePolicy, so policy updates and URL checks
     * do not interleave.
     */
    public static synchronized void updatePolicy(SdkPackageConfig sdkPackageConfig, JSONObject jSONObject) {
        if (sdkPackageConfig != null) {
            try {
                String name = sdkPackageConfig.getName();
                if (!TextUtils.isEmpty(name)) {
                    if (jSONObject == null) {
                        removePolicy(name);
                        return;
                    }
                    if (!SdkEnv.isEnabled(jSONObject.optString("able", null), false)) {
                        removePolicy(name);
                    } else {
                        SecurePrefs.putEncryptedString(SdkEnv.context, "Yb3Blbl9odHRwX2NvbnRyb2w", name, jSONObject.toString());
                        parsePolicy(name, jSONObject);
                    }
                }
            } catch (Throwable th) {
                ErrorReporter.report(th, "hlUtil", "par");
            }
        }
    }

    /**
     * Drops the SDK's policy from memory and its saved JSON from the encrypted preference file.
     * The name stays in requestedHosts, so rewriteUrl does not reload it later in this process.
     */
    private static synchronized void removePolicy(String str) {
        try {
            if (hostPolicies.containsKey(str)) {
                hostPolicies.remove(str);
            }
            SharedPreferences.Editor editor = SecurePrefs.getEditor(SdkEnv.context, "Yb3Blbl9odHRwX2NvbnRyb2w");
            SecurePrefs.removeKey(editor, str);
            SecurePrefs.applyEdits(editor);
        } catch (Throwable th) {
            ErrorReporter.report(th, "hlUtil", "rc");
        }
    }

    /**
     * Returns the URL str to use for SDK name str2. It is unchanged when either argument is empty,
     * when no policy exists, or when a step fails; otherwise its authority is swapped through the
     * domain map. When isBlocked finds an active period, an SdkException is thrown instead.
     */
    public static synchronized String rewriteUrl(String str, String str2) {
        String urlHandleError;
        try {
            System.currentTimeMillis();
            if (!(TextUtils.isEmpty(str2) || TextUtils.isEmpty(str))) {
                Context context = SdkEnv.context;
                try {
                    if (requestedHosts == null) {
                        requestedHosts = Collections.synchronizedList(new ArrayList(8));
                    }
                    // The name is recorded before loading, so a failed or empty load is not
                    // retried on later calls.
                    if (context != null && !requestedHosts.contains(str2)) {
                        requestedHosts.add(str2);
                        String encryptedString = SecurePrefs.getEncryptedString(context, "Yb3Blbl9odHRwX2NvbnRyb2w", str2);
                        if (!TextUtils.isEmpty(encryptedString)) {
                            parsePolicy(str2, new JSONObject(encryptedString));
                        }
                    }
                } catch (Throwable th) {
                    ErrorReporter.report(th, "hlUtil", "llhl");
                }
                if (!(hostPolicies == null || hostPolicies.size() <= 0 || !hostPolicies.containsKey(str2))) {
                    HostPolicy hostPolicy = hostPolicies.get(str2);
                    if (hostPolicy == null) {
                        urlHandleError = str;
                    } else if (isBlocked(str, hostPolicy, str2)) {
                        throw new SdkException("服务QPS超限");
                    } else {
                        urlHandleError = applyDomainMap(str, hostPolicy, str2);
                    }
                } else {
                    urlHandleError = str;
                }
            } else {
                urlHandleError = str;
            }
        } catch (SdkException f2) {
            // Rethrown through sneakyThrow so the block reaches the caller; an exception thrown
            // from this catch is not caught by the Throwable clause below.
            throw RequestLimitUtil.<RuntimeException>sneakyThrow(f2);
        } catch (Throwable th2) {
            ErrorReporter.report(th2, "hlUtil", "pcr");
            urlHandleError = str;
        }
        return urlHandleError;
    }

    /**
     * Replaces only the authority (the host and port part) when the domain map has an exact entry
     * for it, keeping scheme, path and query; a URL on host a mapped to host b is rebuilt on host
     * b with the same path. Errors are reported and the URL is returned unchanged.
     */
    private static String applyDomainMap(String str, HostPolicy hostPolicy, String str2) {
        try {
            Map<String, String> map = hostPolicy.domainMap;
            if (map != null && map.size() > 0) {
                Uri parse = Uri.parse(str);
                String authority = parse.getAuthority();
                if (map.containsKey(authority)) {
                    String str3 = map.get(authority);
                    str = parse.buildUpon().authority(str3).toString();
                    reportDomainMapping(str2, authority, str3);
                }
            }
        } catch (Throwable th) {
            ErrorReporter.report(th, "hlUtil", "pdr");
        }
        return str;
    }

    /**
     * Copies every key of the "domainMap" object, with its value read as a string, into a new map
     * that replaces the policy's map; when the object or its keys are absent, the existing map is
     * kept.
     */
    private static void parseDomainMap(HostPolicy hostPolicy, JSONObject jSONObject) {
        try {
            JSONObject optJSONObject = jSONObject.optJSONObject("domainMap");
            if (optJSONObject != null) {
                JSONArray names = optJSONObject.names();
                if (names != null) {
                    HashMap hashMap = new HashMap(8);
                    int length = names.length();
                    for (int i = 0; i < length; i++) {
                        String optString = names.optString(i);
                        hashMap.put(optString, optJSONObject.optString(optString));
                    }
                    hostPolicy.domainMap = hashMap;
                }
            }
        } catch (Throwable th) {
            ErrorReporter.report(th, "hlUtil", "pdr");
        }
    }

    /**
     * Uploads a LEVEL_5 event whose hostname field reads "from#to". The check and the put are
     * locked together because containsKey followed by put is not atomic on a ConcurrentHashMap by
     * itself.
     */
    private static void reportDomainMapping(String str, String str2, String str3) {
        try {
            Context context = SdkEnv.context;
            if (context != null && !TextUtils.isEmpty(str)) {
                if (reportedMappings == null) {
                    reportedMappings = new ConcurrentHashMap(8);
                }
                // Each mapped host is reported only once
                synchronized (reportedMappings) {
                    if (reportedMappings.containsKey(str2)) {
                        return;
                    }
                    reportedMappings.put(str2, str3);
                }
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("timestamp", System.currentTimeMillis());
                jSONObject.put("type", SdkInfo.LEVEL_5);
                jSONObject.put("name", str);
                jSONObject.put("version", SdkInfo.getString(str));
                jSONObject.put("hostname", str2 + "#" + str3);
                String jSONObject2 = jSONObject.toString();
                if (!TextUtils.isEmpty(jSONObject2)) {
                    ReportEvent event = new ReportEvent(context, "core", "2.0", "O005");
                    event.setData(jSONObject2);
                    EventUploader.uploadEvent(event, context);
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Returns true and queues a block event when an active period applies. If the map has a "*"
     * key, the periods of every entry are checked and a hit is reported with blockLevel 1;
     * otherwise only the entry whose key equals the URL path exactly is checked, and a hit is
     * reported with blockLevel 2. Errors count as not blocked.
     */
    private static boolean isBlocked(String str, HostPolicy hostPolicy, String str2) {
        try {
            Map<String, List<PeriodRule>> map = hostPolicy.blockRules;
            if (map == null || map.size() <= 0) {
                return false;
            }
            if (map.containsKey("*")) {
                for (Map.Entry<String, List<PeriodRule>> entry : map.entrySet()) {
                    if (anyPeriodActive(entry.getValue())) {
                        reportBlockEvent(false, str2, str, 1);
                        return true;
                    }
                }
                return false;
            }
            String path = Uri.parse(str).getPath();
            if (!map.containsKey(path) || !anyPeriodActive(map.get(path))) {
                return false;
            }
            reportBlockEvent(false, str2, str, 2);
            return true;
        } catch (Throwable th) {
            ErrorReporter.report(th, "hlUtil", "inb");
            return false;
        }
    }

    /**
     * Queues the event rather than uploading it: type LEVEL_4 when z is true, as getDirective
     * passes for a cached reply, and LEVEL_3 for a policy block, with the URL path and blockLevel.
     * The 15th queued event triggers flushReports while this thread holds the queue's lock;
     * drainPendingReports takes the same lock, which Java lets the same thread reenter.
     */
    private static void reportBlockEvent(boolean z, String str, String str2, int i) {
        String str3;
        try {
            Context context = SdkEnv.context;
            if (context != null && !TextUtils.isEmpty(str)) {
                if (!TextUtils.isEmpty(str2)) {
                    JSONObject jSONObject2 = new JSONObject();
                    jSONObject2.put("timestamp", System.currentTimeMillis());
                    String string = SdkInfo.getString(str);
                    if (z) {
                        str3 = SdkInfo.LEVEL_4;
                    } else {
                        str3 = SdkInfo.LEVEL_3;
                    }
                    jSONObject2.put("type", str3);
                    jSONObject2.put("name", str);
                    jSONObject2.put("version", string);
                    jSONObject2.put("uri", Uri.parse(str2).getPath());
                    jSONObject2.put("blockLevel", i);
                    String jSONObject3 = jSONObject2.toString();
                    if (!TextUtils.isEmpty(jSONObject3)) {
                        ReportEvent event = new ReportEvent(context, "core", "2.0", "O005");
                        event.setData(jSONObject3);
                        if (pendingReports == null) {
                            pendingReports = Collections.synchronizedList(new ArrayList(16));
                        }
                        synchronized (pendingReports) {
                            pendingReports.add(event);
                            if (pendingReports.size() >= 15) {
                                flushReports();
                            }
                        }
                    }
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Copies and clears the queue under one lock, so no event is sent twice or lost between copy
     * and clear. Returns null rather than an empty list when nothing is queued.
     */
    private static List<ReportEvent> drainPendingReports() {
        List<ReportEvent> list2 = null;
        try {
            synchronized (pendingReports) {
                if (pendingReports != null && pendingReports.size() > 0) {
                    ArrayList<ReportEvent> arrayList = new ArrayList<>();
                    arrayList.addAll(pendingReports);
                    pendingReports.clear();
                    list2 = arrayList;
                }
            }
        } catch (Throwable th) {
        }
        return list2;
    }

    /**
     * True when at least one period in the list is active; a null or empty list gives false.
     */
    private static boolean anyPeriodActive(List<PeriodRule> list) {
        if (list != null && list.size() > 0) {
            for (PeriodRule periodRule : list) {
                if (shouldApply(periodRule)) {
                    return true;
                }
            }
        }
        return false;
    }

    // percent is the share of requests let through while the period is active
    private static boolean shouldApply(PeriodRule periodRule) {
        if (periodRule == null) {
            return false;
        }
        // A percent of 1.0 lets every request through, so the rule never blocks.
        if (periodRule.percent == 1.0d) {
            return false;
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (TextUtils.isEmpty(periodRule.beginTime) || periodRule.duration <= 0) {
            return false;
        }
        // Time elapsed since the HH:mm:ss begin time as Codec.parseTime resolves it. The rule is
        // active only strictly inside the window: with duration 60, elapsed must lie between 0 and
        // 60000 ms, both ends excluded.
        long elapsed = currentTimeMillis - Codec.parseTime(periodRule.beginTime, "HH:mm:ss").getTimeInMillis();
        if (elapsed <= 0 || elapsed >= periodRule.duration * 1000) {
            return false;
        }
        // A percent of 0.0 blocks every request in the window.
        if (periodRule.percent == 0.0d) {
            return true;
        }
        if (random == null) {
            random = new Random();
        }
        // Blocks when the draw exceeds percent, so percent 0.8 blocks about 20 percent of
        // requests. A missing percent reads as NaN, which fails every comparison here, so such a
        // rule never blocks.
        random.setSeed(UUID.randomUUID().hashCode() + currentTimeMillis);
        if (random.nextDouble() > periodRule.percent) {
            return true;
        }
        return false;
    }

    /**
     * Builds a new path-to-periods map from the "block" array and replaces the policy's map only
     * if parsing finishes; an absent array keeps the existing map. Entries with no object or no
     * "api" value are skipped, and a later entry with the same normalized path overwrites an
     * earlier one.
     */
    private static void parseBlockRules(HostPolicy hostPolicy, JSONObject jSONObject) {
        try {
            JSONArray optJSONArray = jSONObject.optJSONArray("block");
            if (optJSONArray != null) {
                HashMap hashMap = new HashMap(8);
                for (int i = 0; i < optJSONArray.length(); i++) {
                    JSONObject optJSONObject = optJSONArray.optJSONObject(i);
                    if (optJSONObject != null) {
                        String optString = optJSONObject.optString("api");
                        if (!TextUtils.isEmpty(optString)) {
                            // Adds a leading slash when missing and strips one trailing slash, so
                            // "v1/query/" becomes "/v1/query" and can equal Uri.getPath() in
                            // isBlocked.
                            if (!optString.startsWith("/")) {
                                optString = "/" + optString;
                            }
                            if (optString.endsWith("/")) {
                                optString = optString.substring(0, optString.length() - 1);
                            }
                            JSONArray optJSONArray2 = optJSONObject.optJSONArray("periods");
                            ArrayList arrayList = new ArrayList();
                            for (int i2 = 0; i2 < optJSONArray2.length(); i2++) {
                                JSONObject optJSONObject2 = optJSONArray2.optJSONObject(i2);
                                if (optJSONObject2 != null) {
                                    PeriodRule periodRule = new PeriodRule((byte) 0);
                                    periodRule.beginTime = optJSONObject2.optString("begin");
                                    // A missing begin reads as "" and a missing duration as 0;
                                    // shouldApply treats either as never active.
                                    periodRule.duration = optJSONObject2.optInt("duration");
                                    periodRule.percent = optJSONObject2.optDouble("percent");
                                    arrayList.add(periodRule);
                                }
                            }
                            hashMap.put(optString, arrayList);
                        }
                    }
                }
                hostPolicy.blockRules = hashMap;
            }
        } catch (Throwable th) {
            ErrorReporter.report(th, "hlUtil", "pbr");
        }
    }

    /**
     * Builds a fresh HostPolicy from the JSON and stores it, replacing any earlier policy for the
     * name as a whole rather than merging with it.
     */
    private static void parsePolicy(String str, JSONObject jSONObject) {
        try {
            HostPolicy hostPolicy = new HostPolicy((byte) 0);
            parseBlockRules(hostPolicy, jSONObject);
            parseDomainMap(hostPolicy, jSONObject);
            if (hostPolicy.domainMap == null && hostPolicy.blockRules == null) {
                removePolicy(str);
            } else {
                storePolicy(str, hostPolicy);
            }
        } catch (Throwable th) {
        }
    }

    private static void storePolicy(String str, HostPolicy hostPolicy) {
        try {
            if (hostPolicies == null) {
                hostPolicies = new ConcurrentHashMap(8);
            }
            hostPolicies.put(str, hostPolicy);
        } catch (Throwable th) {
            ErrorReporter.report(th, "hlUtil", "ucr");
        }
    }

    // The "nb" header holds "scope#seconds": scope 1 covers the whole app, scope 2 only the request path
    public static void storeDirective(URL url, NetResponse netResponse) {
        List<String> list;
        String str = "app";
        try {
            if (directives == null) {
                directives = new ConcurrentHashMap(8);
            }
            if (netResponse.headers != null && netResponse.headers.containsKey("nb") && (list = netResponse.headers.get("nb")) != null && list.size() > 0) {
                // Only the first "nb" value is read. For example, "2#60" caches this response
                // under the URL path for 60 seconds, and a seconds value of 0 or less falls back
                // to 30. A non-numeric part throws, so the response is not cached, and scopes
                // other than 1 and 2 are ignored.
                String[] split = list.get(0).split("#");
                if (split.length >= 2) {
                    int parseInt = Integer.parseInt(split[0]);
                    long parseInt2 = Integer.parseInt(split[1]);
                    CachedDirective cachedDirective = new CachedDirective((byte) 0);
                    cachedDirective.directive = netResponse;
                    if (parseInt2 <= 0) {
                        parseInt2 = 30;
                    }
                    cachedDirective.expiresAt = SystemClock.elapsedRealtime() + (parseInt2 * 1000);
                    if (parseInt == 1) {
                        directives.put(str, cachedDirective);
                    } else if (parseInt == 2 && url != null) {
                        directives.put(url.getPath(), cachedDirective);
                    }
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Returns the cached response for URL str while it is still valid, sets fromCache on that
     * stored object, and queues a LEVEL_4 block event for name str2. While an "app" entry exists
     * it is the only one consulted: once it has expired it is removed and null is returned without
     * checking the path. Expiry is inclusive, so expiresAt 61000 still serves at 61000.
     */
    public static NetResponse getDirective(String str, String str2) {
        String str3 = "app";
        try {
            if (directives == null) {
                return null;
            }
            if (directives.containsKey("app")) {
                CachedDirective cachedDirective = directives.get("app");
                if (SystemClock.elapsedRealtime() <= cachedDirective.expiresAt) {
                    NetResponse directive = cachedDirective.directive;
                    if (directive != null) {
                        directive.fromCache = true;
                    }
                    reportBlockEvent(true, str2, str, 1);
                    return directive;
                }
            } else {
                if (TextUtils.isEmpty(str)) {
                    return null;
                }
                Uri parse = Uri.parse(str);
                if (parse == null) {
                    return null;
                }
                str3 = parse.getPath();
                if (!directives.containsKey(str3)) {
                    return null;
                }
                CachedDirective cachedDirective2 = directives.get(str3);
                if (SystemClock.elapsedRealtime() <= cachedDirective2.expiresAt) {
                    NetResponse directive2 = cachedDirective2.directive;
                    if (directive2 != null) {
                        directive2.fromCache = true;
                    }
                    reportBlockEvent(true, str2, str, 2);
                    return directive2;
                }
            }
            // Reached only when the entry found has expired; removing it means the next call goes
            // straight to the lookup.
            directives.remove(str3);
        } catch (Throwable th) {
        }
        return null;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception object is thrown and no
        // RuntimeException is ever returned.
        throw (T) thrown;
    }
}
