package app.init

import com.tencent.mmkv.MMKV

/**
 * Keeps the privacy-consent flag and OAID cert in a multi-process MMKV store. The getters read the
 * store on every call, so values written by another process are seen.
 */
object AppConfig {
    private val store = MMKV.mmkvWithID("app_config", MMKV.MULTI_PROCESS_MODE)

    private var privacyAgreed = false

    private var oaidCert: String? = null

    fun isPrivacyAgreed(): Boolean {
        return store.decodeBool("privacy_agree", false)
    }

    fun getOaidCert(): String? = store.decodeString("oaid_cert")

    fun setOaidCert(cert: String?) {
        store.encode("oaid_cert", cert)
        oaidCert = cert
    }

    fun setPrivacyAgreed(agreed: Boolean) {
        store.encode("privacy_agree", agreed)
        // The version marker is written only on agreement, and revoking leaves any earlier marker
        // in place.
        if (agreed) store.encode("privacy_version", "1")
        privacyAgreed = agreed
    }
}
