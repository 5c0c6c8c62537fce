/*
 * Looks up one cloud item by layer and item id. buildParams assembles and signs the query and
 * getRequestUrl supplies the endpoint. parseResponse turns the JSON reply into a CloudItemDetail,
 * or null.
 */
package app.core;

import android.content.Context;

import com.amap.api.services.cloud.CloudItemDetail;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudDetailRequest extends BaseSearchRequest {
    public CloudDetailRequest(Context context, KeyValuePair pair) {
        super(context, pair);
    }

    /**
     * Returns null for a null or empty reply, an empty result array or any parse error; only the
     * first result is read, so extra matches are ignored.
     */
    private static CloudItemDetail parseDetail(String response) {
        if ((response == null) || (response.equals(""))) {
            return null;
        }
        try {
            JSONArray results = getResultArray(new JSONObject(response));
            if ((results != null) && (results.length() > 0)) {
                JSONObject item = results.getJSONObject(0);
                CloudItemDetail detail = parseItem(item);
                fillDetail(detail, item);
                return detail;
            }
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public final Object parseResponse(String response) {
        return parseDetail(response);
    }

    @Override
    public final Map<String, String> buildParams() {
        // Hashtable rejects null values, so the resolved key and the pair's key and value must be
        // non-null or put throws.
        Map<String, String> params = new Hashtable<>(16);
        params.put("key", AppInfo.resolveApiKey(context));
        params.put("layerId", ((KeyValuePair) pair).key);
        params.put("output", "json");
        params.put("id", ((KeyValuePair) pair).value);
        String timestamp = SignUtils.timestamp();
        // The signature covers only the four parameters already added; ts and scode go in
        // afterwards, so adding them earlier would change the signed string.
        String signature = SignUtils.sign(context, timestamp, Codec.encode(params));
        params.put("ts", timestamp);
        params.put("scode", signature);

        return params;
    }

    @Override
    protected final String getRequestBody() {
        return null;
    }

    @Override
    public final String getRequestUrl() {
        return ApiConfig.getBaseUrl() + "/datasearch/id";
    }
}
