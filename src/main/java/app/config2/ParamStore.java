package app.config2;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.gson.Gson;
import com.ixdenix.ags.model.QxInfo;

/**
 * Work settings kept between runs: the spray/seed settings last read from the drone, the route
 * planning distances, and the position source. Several screens read one setting under different
 * names; each such group shares one key.
 */
public class ParamStore {
    private final SharedPreferences prefs;

    public ParamStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("param", Context.MODE_PRIVATE);
    }

    private float getFloat(String key, float def) {
        return prefs.getFloat(key, def);
    }

    private void putFloat(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    private int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private String getString(String key) {
        return prefs.getString(key, "");
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    // Spray/seed settings (drone params 23, 24 and 30): ridge is also the route line spacing.

    public float getRidge() { return getFloat("ridge", 4f); }
    public void setRidge(float value) { putFloat("ridge", value); }
    public float getAbRidge() { return getRidge(); }
    public void setAbRidge(float value) { setRidge(value); }
    public float getLineSpacing() { return getRidge(); }

    public float getSpeed() { return getFloat("speed", 5f); }
    public void setSpeed(float value) { putFloat("speed", value); }
    public float getAbSpeed() { return getSpeed(); }
    public void setAbSpeed(float value) { setSpeed(value); }

    /** 1: fixed opening / spray percent, 2: rate per area. */
    public int getMode() { return getInt("mode", 1); }
    public void setMode(int value) { putInt("mode", value); }
    public int getSprayMode() { return getMode(); }
    public void setSprayMode(int value) { setMode(value); }

    /** Opening hole size (seeder) or spray percent, 0..100. */
    public float getHoleSize() { return getInt("holeSize", 50); }
    public void setHoleSize(int value) { putInt("holeSize", value); }
    public float getSprayPercent() { return getHoleSize(); }
    public void setSprayPercent(int value) { setHoleSize(value); }

    /** Seed rate per area. */
    public float getFinalSpeed() { return getFloat("finalSpeed", 1000f); }
    public void setFinalSpeed(float value) { putFloat("finalSpeed", value); }
    public float getSecondFlow() { return getFinalSpeed(); }
    public void setSecondFlow(float value) { setFinalSpeed(value); }

    /** Spray rate per area. */
    public float getFlowRate() { return getFloat("flowRate", 1000f); }
    public void setFlowRate(float value) { putFloat("flowRate", value); }

    public float getCentrifugalSize() { return getInt("centrifugalSize", 0); }
    public void setCentrifugalSize(int value) { putInt("centrifugalSize", value); }

    // Route planning distances.

    /** Safe distance to the block's edges. */
    public float getSafety() { return getFloat("safety", 2f); }
    public void setSafety(float value) { putFloat("safety", value); }
    public float getEdgeSafeDist() { return getSafety(); }
    public float edgeParam() { return getSafety(); }

    /** Safe distance to barriers. */
    public float getBarrier() { return getFloat("barrier", 2f); }
    public void setBarrier(float value) { putFloat("barrier", value); }
    public float getBarrierSafeDist() { return getBarrier(); }
    public void setBarrierSafeDist(float value) { setBarrier(value); }

    /** Throw (turn) radius of round routes. */
    public float getTurnRadius() { return getFloat("radius", 5f); }
    public void setRadius(float value) { putFloat("radius", value); }

    public int loadSmartDistance() { return getInt("smartDistance", 0); }
    public void saveSmartDistance(int value) { putInt("smartDistance", value); }
    public void setSmartDistance(int value) { saveSmartDistance(value); }

    public int getTargetLength() { return loadSmartDistance(); }

    public float getPoleRadius() { return getFloat("poleRadius", 1f); }
    public void setPoleRadius(float value) { putFloat("poleRadius", value); }
    public float poleRadius() { return getPoleRadius(); }

    // Plan values of the work screens.

    public float flightHeight() { return getFloat("flightHeight", 5f); }
    public float getTrackHeight() { return getFloat("trackHeight", 2f); }
    public float getTrackSpeed() { return getFloat("trackSpeed", 5f); }
    public float getTrackWidth() { return getFloat("trackWidth", 0f); }
    public int getTrackMode() { return getInt("trackMode", 0); }
    public float getWidth() { return getFloat("width", 5f); }
    public float getHeight() { return getFloat("height", 5f); }
    public float getAltitude() { return getFloat("altitude", 2f); }

    // Position source: "drone", "phone", "locator", "bs" or "map".

    public String getSourceType() { return prefs.getString("sourceType", "drone"); }
    public void setSourceType(String value) { putString("sourceType", value); }

    /** Handset GPS accuracy (m) that counts as a good fix. */
    public int getGoodAccuracy() { return getInt("accuracy", 10); }
    public float getAccuracy() { return getGoodAccuracy(); }
    public void updateAccuracy(int value) { putInt("accuracy", value); }

    /** The Bluetooth locator ("brand*address"). */
    public String getLocator() { return getString("locator"); }
    public void setLocator(String value) { putString("locator", value); }

    /** The RTK base station's Bluetooth address. */
    public String getBsAddress() { return getString("bsAddress"); }
    public void saveBtAddress(String value) { putString("bsAddress", value); }

    // RTK correction account.

    public long getLastConnectTime() { return prefs.getLong("lastConnectTime", 0L); }
    public void setLastConnectTime(long value) { prefs.edit().putLong("lastConnectTime", value).apply(); }

    public QxInfo getQxInfo() {
        String json = getString("qxInfo");
        return json.isEmpty() ? null : new Gson().fromJson(json, QxInfo.class);
    }

    public void setQxInfo(QxInfo value) { putString("qxInfo", value == null ? "" : new Gson().toJson(value)); }

    /** user/pass/mount/port/ip of the NTRIP caster. */
    public String getNtripPath() { return getString("ntripPath"); }
    public void setNtripPath(String value) { putString("ntripPath", value); }
}
