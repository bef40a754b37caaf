// Stand-in for MMKV (com.tencent.mmkv), whose storage is native code: each store hands on to the
// app's SharedPreferences, one file per id.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val id: String) {
    private val prefs: SharedPreferences
        get() = (root ?: throw IllegalStateException("MMKV.initialize has not run"))
            .getSharedPreferences("mmkv_$id", Context.MODE_PRIVATE)

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    companion object {
        const val MULTI_PROCESS_MODE = 2

        private var root: Context? = null

        @JvmStatic
        fun initialize(context: Context): String {
            root = context.applicationContext ?: context
            return context.filesDir.path + "/mmkv"
        }

        @JvmStatic
        fun mmkvWithID(mmapID: String, mode: Int): MMKV = MMKV(mmapID)
    }
}
