package app.privacy

import app.init.AppConfig

object PrivacyManager {
    fun isAgreed(): Boolean = AppConfig.isPrivacyAgreed()
}
