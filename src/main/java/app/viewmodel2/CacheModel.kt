/*
 * Holds app-wide caches of work types, crop species and a region tree, each fetched through AgsNet
 * and tied to the device locale's language. Each getter compares that language with the cached
 * one, and setLanguage empties all three caches when it changes, so a locale switch forces a
 * refetch. Regions are not returned; loadAllRegions posts them to regionsLiveData as a forest of
 * RegionNode built from a flat list of parent ids.
 */
package app.viewmodel2

import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.ags.net.AgsNet
import app.data.LogFile
import com.google.gson.Gson
import com.ixdenix.ags.model.Page
import com.ixdenix.ags.model.RegionCountry
import com.ixdenix.ags.model.Species
import com.ixdenix.ags.model.WorkType
import java.util.Locale

object CacheModel {
    /**
     * Tree node for one region; parent stays null for a root, and name is mutable because a node
     * may first be made as an empty-named placeholder.
     */
    class RegionNode(
        val id: Int,
        var name: String,
        val children: MutableList<RegionNode> = ArrayList(),
        var parent: RegionNode? = null
    )
    private var currentLanguage: String = ""
    private var cropsList: List<Species> = emptyList()
    private var workTypesList: List<WorkType> = emptyList()
    private val rootRegions: MutableList<RegionNode> = ArrayList()
    private val pendingRegions: MutableList<RegionNode> = ArrayList()
    private val regionsLiveData: MutableLiveData<List<RegionNode>> = MutableLiveData()
    private val regionListLiveData: MutableLiveData<List<RegionNode>> = MutableLiveData()
    fun getRegionsLiveData(): MutableLiveData<List<RegionNode>> {
        return regionsLiveData
    }
    /**
     * A new language drops all three caches, while the same language leaves them intact.
     */
    private fun setLanguage(lang: String) {
        if (currentLanguage != lang) {
            cropsList = emptyList()
            workTypesList = emptyList()
            rootRegions.clear()
        }
        currentLanguage = lang
    }
    suspend fun getWorkTypesList(): List<WorkType> {
        val lang = Locale.getDefault().language
        // An empty cached list counts as a miss, so an empty or failed result is fetched again on
        // every call.
        if (currentLanguage == lang && workTypesList.isNotEmpty()) {
            return workTypesList
        }
        setLanguage(lang)
        val (data, err) = AgsNet.getWorkTypes()
        if (err == null && data != null) {
            workTypesList = data
            return workTypesList
        }
        // A failure stores nothing and returns an empty list to the caller.
        return emptyList()
    }
    suspend fun getCropsList(): List<Species> {
        val lang = Locale.getDefault().language
        if (currentLanguage == lang && cropsList.isNotEmpty()) {
            return cropsList
        }
        setLanguage(lang)
        // Only page 1 with page size 100 is requested.
        val (data, err) = AgsNet.getSpecies(1, 100)
        if (err == null && data != null) {
            cropsList = data.list
            return cropsList
        }
        return emptyList()
    }
    suspend fun loadAllRegions(onError: ((String) -> Unit)) {
        val lang = Locale.getDefault().language
        if (currentLanguage == lang) {
            if (rootRegions.isNotEmpty()) {
                regionsLiveData.postValue(rootRegions)
                return
            }
        }
        rootRegions.clear()
        setLanguage(lang)
        val (data, err) = AgsNet.getRegionCountries()
        LogFile.write(Gson().toJson(data))
        if (err != null) {
            Log.v("shero", "get region err:$err")
            // onError does not stop the method; if data is also non-null, the tree is still built
            // below.
            onError(err)
        }
        if (data != null) {
            // A parent node may be created as a placeholder before its own entry is reached
            val map = LinkedHashMap<Int, RegionNode>()
            // Example: items (c=5, p=2) then (c=2, p=0) first create a placeholder node 2 with an
            // empty name that holds child 5; the second item then names node 2 and adds it to
            // rootRegions.
            data.forEach { item ->
                var child = map[item.c]
                if (child == null) {
                    child = RegionNode(item.c, item.n)
                    map[child.id] = child
                }
                // Fills in the name of a node first created as a placeholder parent.
                child.name = item.n
                if (item.p == 0) {
                    rootRegions.add(child)
                } else {
                    var parent = map[item.p]
                    if (parent == null) {
                        parent = RegionNode(item.p, "")
                        map[parent.id] = parent
                    }
                    child.parent = parent
                    parent.children.add(child)
                }
            }
            regionsLiveData.postValue(rootRegions)
        }
    }
}
