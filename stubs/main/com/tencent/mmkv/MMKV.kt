// Stand-in for MMKV (com.tencent.mmkv), whose storage is native code: each store hands on to the
// app's SharedPreferences, one file per id.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val id: String?) {
    private val prefs: SharedPreferences
        get() = (root ?: throw IllegalStateException("MMKV.initialize has not run"))
            .getSharedPreferences("mmkv_$id", Context.MODE_PRIVATE)

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    fun encode(key: String, value: Int): Boolean = prefs.edit().putInt(key, value).commit()

    fun encode(key: String, value: Long): Boolean = prefs.edit().putLong(key, value).commit()

    fun decodeString(key: String): String? = prefs.getString(key, null)

    fun getString(key: String?, defValue: String?): String? = prefs.getString(key, defValue)

    fun getBoolean(key: String?, defValue: Boolean): Boolean = prefs.getBoolean(key, defValue)

    fun putString(key: String?, value: String?): MMKV = apply { prefs.edit().putString(key, value).commit() }

    companion object {
        const val SINGLE_PROCESS_MODE = 1
        const val MULTI_PROCESS_MODE = 2

        private var root: Context? = null

        @JvmStatic
        fun initialize(context: Context): String {
            root = context.applicationContext ?: context
            return context.filesDir.path + "/mmkv"
        }

        /**
         * The mode is ignored; MMKV's MULTI_PROCESS_MODE makes a store safe to share between
         * processes, which these SharedPreferences files are not.
         */
        @JvmStatic
        fun mmkvWithID(mmapID: String?, mode: Int): MMKV = MMKV(mmapID)

        /** The stand-in's stores are plain preferences: the key encrypts nothing. */
        @JvmStatic
        fun mmkvWithID(mmapID: String, mode: Int, cryptKey: String?): MMKV = MMKV(mmapID)
    }
}
