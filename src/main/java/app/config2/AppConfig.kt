/*
 * Persists the app's settings in the private "app" preference file, reading a key on each get and
 * writing it on each set. Point data is stored as JSON text. Blocks and the track are flattened by
 * PathConverter before Gson writes them, and rebuilt by the matching PathConverter calls after
 * Gson parses them. The altitude arrays go through Gson unchanged. For every JSON-backed value a
 * blank string stands for null: each setter writes "" for null, and each getter returns null on
 * blank. Setters use apply(), so a read right after a set already sees the new value while the
 * disk write is still pending.
 */
package app.config2

import android.content.Context
import android.content.SharedPreferences
import app.data.GeoUtils
import app.log.PathConverter
import com.google.gson.Gson

class AppConfig(context: Context) {
    /**
     * Every accessor goes through this one handle and its plain string keys, so reading a key as a
     * different type than it was written with makes the getter throw ClassCastException.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("app", Context.MODE_PRIVATE)

    /**
     * The !! relies on getString returning the non-null default "mapbox" when the key is missing.
     */
    var mapProvider: String
        get() = prefs.getString("map", "mapbox")!!
        set(value) {
            prefs.edit().putString("map", value).apply()
        }

    var area: Int
        get() = prefs.getInt("area", 0)
        set(area) {
            prefs.edit().putInt("area", area).apply()
        }

    /**
     * Returns null when nothing or "" is stored. Otherwise it parses the JSON as an array of
     * double arrays, so what setBlock stores must have that shape. A malformed string makes Gson
     * throw, and nothing here catches it.
     */
    fun getBlock(): List<List<GeoUtils.LatLng2>>? {
        val blockJson = prefs.getString("block", "")!!
        if (blockJson.isBlank()) {
            return null
        }
        val block = Gson().fromJson(blockJson, Array<DoubleArray>::class.java)
        return PathConverter.toPointLists(block)
    }

    /**
     * Passing null clears the block by storing "", which getBlock then reads back as null.
     */
    fun setBlock(points: List<List<GeoUtils.LatLng2>>?) {
        var blockJson = ""
        if (points != null) {
            blockJson = Gson().toJson(PathConverter.flattenPointMatrix(points))
        }
        prefs.edit().putString("block", blockJson).apply()
    }

    /** The map the work screen shows: 1 is the satellite map. */
    fun getMapType(): Int {
        return prefs.getInt("mapType", 0)
    }

    fun getOpenCan(): Int {
        return prefs.getInt("openCan", 0)
    }

    fun setOpenCan(openCan: Int) {
        prefs.edit().putInt("openCan", openCan).apply()
    }

    fun getShowVideo(): Int {
        return prefs.getInt("showVideo", 0)
    }

    fun setShowVideo(showVideo: Int) {
        prefs.edit().putInt("showVideo", showVideo).apply()
    }

    var server: String
        get() = prefs.getString("server", "ag.fieldcloud.example/api")!!
        set(server) {
            prefs.edit().putString("server", server).apply()
        }

    /** The upgrade host's address (scheme, host and port); empty means the host AgsApi names. */
    var upgradeHost: String
        get() = prefs.getString("upgradeHost", "")!!
        set(upgradeHost) {
            prefs.edit().putString("upgradeHost", upgradeHost).apply()
        }

    /**
     * videoNum, voice and adviceSpeed default to 1 when never set, and settingAdvancedState
     * defaults to 100; every other int setting here defaults to 0.
     */
    var videoNum: Int
        get() = prefs.getInt("videoNum", 1)
        set(videoNum) {
            prefs.edit().putInt("videoNum", videoNum).apply()
        }

    var voice: Int
        get() = prefs.getInt("voice", 1)
        set(voice) {
            prefs.edit().putInt("voice", voice).apply()
        }

    var mapFollow: Int
        get() = prefs.getInt("mapFollow", 0)
        set(mapFollow) {
            prefs.edit().putInt("mapFollow", mapFollow).apply()
        }

    /**
     * Returns the arrays exactly as Gson parsed them, with no PathConverter step. Inner entries
     * may be null.
     */
    fun getBlockAlt(): Array<DoubleArray?>? {
        val blockAltJson = prefs.getString("blockAlt", "")!!
        return if (blockAltJson.isBlank()) {
            null
        } else Gson().fromJson(blockAltJson, Array<DoubleArray?>::class.java)
    }


    fun setBlockAlt(blockAlt: Array<out DoubleArray?>?) {
        var blockAltJson = ""
        if (blockAlt != null) {
            blockAltJson = Gson().toJson(blockAlt)
        }
        prefs.edit().putString("blockAlt", blockAltJson).apply()
    }

    /** The track's altitudes, in the same form as getBlockAlt but kept apart from the block's. */
    fun getTrackAlt(): Array<DoubleArray?>? {
        val trackAltJson = prefs.getString("trackAlt", "")!!
        return if (trackAltJson.isBlank()) {
            null
        } else Gson().fromJson(trackAltJson, Array<DoubleArray?>::class.java)
    }

    fun setTrackAlt(trackAlt: Array<out DoubleArray?>?) {
        // Uses the same encoding as setBlockAlt in one expression: null becomes "" and anything
        // else becomes Gson JSON.
        prefs.edit().putString("trackAlt", if (trackAlt == null) "" else Gson().toJson(trackAlt)).apply()
    }

    var adviceSpeed: Int
        get() = prefs.getInt("adviceSpeed", 1)
        set(adviceSpeed) {
            prefs.edit().putInt("adviceSpeed", adviceSpeed).apply()
        }

    /**
     * The track is kept as one flat double array, unlike the block's array of arrays. It is
     * therefore parsed as DoubleArray and handed to PathConverter.toPoints.
     */
    fun getTrack(): List<GeoUtils.LatLng2>? {
        val trackJson = prefs.getString("track", "")!!
        return if (trackJson.isBlank()) {
            null
        } else PathConverter.toPoints(Gson().fromJson(trackJson, DoubleArray::class.java))
    }

    fun setTrack(points: List<GeoUtils.LatLng2>?) {
        var trackJson = ""
        if (points != null) {
            trackJson = Gson().toJson(PathConverter.flattenPoints(points))
        }
        prefs.edit().putString("track", trackJson).apply()
    }

    var siyiVideoLog: Int
        get() = prefs.getInt("siyiVideoLog", 0)
        set(siyiVideoLog) {
            prefs.edit().putInt("siyiVideoLog", siyiVideoLog).apply()
        }

    var switchVideo: Int
        get() = prefs.getInt("switchVideo", 0)
        set(switchVideo) {
            prefs.edit().putInt("switchVideo", switchVideo).apply()
        }

    var settingState: Int
        get() = prefs.getInt("settingState", 0)
        set(settingState) {
            prefs.edit().putInt("settingState", settingState).apply()
        }

    var settingAdvancedState: Int
        get() = prefs.getInt("settingAdvancedState", 100)
        set(settingAdvancedState) {
            prefs.edit().putInt("settingAdvancedState", settingAdvancedState).apply()
        }

    var orientation: Int
        get() = prefs.getInt("orientation", 0)
        set(orientation) {
            prefs.edit().putInt("orientation", orientation).apply()
        }
}
