/*
 * Serialises an outcome as JSON, with "code" taken from the enum ordinal (ok is 0) and a null msg
 * sent as "".
 */
package app.share.tencent

import org.json.JSONObject

data class ShareResult(private val code: ShareErrorCode, private val msg: String?) {
    fun toJson(): String {
        val j = JSONObject()
        j.put("code", code.ordinal)
        j.put("msg", msg ?: "")
        return j.toString()
    }

    override fun toString(): String {
        return "TalveRenResult(code=$code, msg=$msg)"
    }
}
