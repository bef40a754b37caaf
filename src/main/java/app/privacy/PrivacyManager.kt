/*
 * Stores consent in AppConfig and starts the consent-gated work only on the first agreement,
 * through the kept application or AppApplication.app.
 */
package app.privacy

import app.init.AppApplication
import app.init.AppConfig

object PrivacyManager {
    private var app: AppApplication? = null

    /**
     * Keeps the application whose consent-gated start agree() runs.
     */
    fun init(app: AppApplication) {
        this.app = app
    }

    fun isAgreed(): Boolean = AppConfig.isPrivacyAgreed()

    /**
     * Records consent; the first agreement runs the app's consent-gated start (an agreement
     * recorded earlier was already started by the application at launch).
     */
    fun agree() {
        // Returning early keeps onStartup from running twice when agree is called again.
        if (isAgreed()) return
        AppConfig.setPrivacyAgreed(true)
        (app ?: AppApplication.app).onStartup()
    }
}
