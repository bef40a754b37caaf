/*
 * Opens MMKV instances by id, either in single-process mode with an optional crypt key, or in
 * single- or multi-process mode as asked.
 */
package storage

import com.tencent.mmkv.MMKV

/**
 * The app's MMKV stores by id.
 */
class MmkvProvider {
    companion object {
        fun mmkvWithId(id: String, cryptKey: String?): MMKV =
            MMKV.mmkvWithID(id, MMKV.SINGLE_PROCESS_MODE, cryptKey)

        fun getMMKV(id: String, multiProcess: Boolean): MMKV =
            MMKV.mmkvWithID(id, if (multiProcess) MMKV.MULTI_PROCESS_MODE else MMKV.SINGLE_PROCESS_MODE)
    }
}
