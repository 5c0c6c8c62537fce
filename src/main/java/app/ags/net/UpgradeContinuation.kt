/*
 * Fetches upgrade info for a model, optionally merges a second lookup named by its "note" value,
 * and reduces the result to version, version7, url and content in the device's language.
 */
package app.ags.net

import java.util.Locale

suspend fun upgrade(model: String): Map<String, Any?> {
    val ret = mutableMapOf<String, Any>()
    val firmInfo = AgsNet.service.getUpgradeInfo(model)
    firmInfo.forEach { (k, v) -> ret[k] = v }
    if (firmInfo.containsKey("note")) {
        // The note response is merged last, so its keys overwrite same-named keys from the first
        // response.
        val note = AgsNet.service.getUpgradeInfo(firmInfo["note"] as String)
        note.forEach { (k, v) -> ret[k] = v }
    }
    val lang = Locale.getDefault().language
    // Example: for a "ja" locale the key is "content-ja"; for "zh" it is plain "content".
    val suffix = when (lang) {
        "zh" -> "" // Chinese uses the default "content" key
        "ja" -> "-ja"
        "th" -> "-th"
        else -> "-en"
    }
    val contentKey = "content$suffix"
    // The value under "content-en" is used when the localized key is absent.
    val content = ret[if (ret.containsKey(contentKey)) contentKey else "content-en"]
    // "version7" defaults to 0, while other missing keys map to null.
    return mapOf(
        "version" to ret["version"],
        "version7" to (ret["version7"] ?: 0),
        "url" to ret["url"],
        "content" to content
    )
}
