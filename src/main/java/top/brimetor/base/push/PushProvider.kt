/*
 * Base for push providers: when the app is ready each one registers itself with Registry, and all
 * of them share initialisation order 100.
 */
package top.brimetor.base.push

import app.init.AppApplication
import registry.Registry
import top.brimetor.base.privacy.PrivacyInitiator

abstract class PushProvider : PrivacyInitiator {
    override fun onAppReady(app: AppApplication, isFirstProcess: Boolean) {
        Registry.register(this)
    }

    abstract fun getToken():String

    override fun getOrder(): Int = 100
}
