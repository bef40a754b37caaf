/*
 * The JSON is read once, on first use. find walks one object level per slash segment; a missing
 * key, a non-object along the way, or JSON null gives null.
 */
package config

import app.init.AppApplication
import org.json.JSONObject

/**
 * The app's settings, read from assets/config.json by slash paths such as "wechat/android/appId".
 */
object ConfigStore {
    private val root: JSONObject by lazy {
        JSONObject(AppApplication.app.assets.open("config.json").bufferedReader().use { it.readText() })
    }

    private fun find(path: String): Any? {
        var node: Any? = root
        for (key in path.split("/")) node = (node as? JSONObject)?.opt(key)
        return node.takeUnless { it == null || it == JSONObject.NULL }
    }

    fun getString(path: String, default: String?): String? = find(path)?.toString() ?: default

    /**
     * Only the text true, in any case, gives true; a missing value gives false.
     */
    fun getBoolean(path: String): Boolean = find(path)?.toString().toBoolean()
}
