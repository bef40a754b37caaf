/*
 * A process-wide list of PushProvider; register appends, and duplicates are kept.
 */
package registry

import top.brimetor.base.push.PushProvider

/**
 * The push providers registered once the app is ready.
 */
object Registry {
    val providers = mutableListOf<PushProvider>()

    fun register(provider: PushProvider) {
        providers += provider
    }
}
