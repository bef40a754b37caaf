/*
 * Checks that onAppReady on a PushProvider adds it to Registry.providers. The anonymous subclass
 * returns a fixed token and does nothing in onAttach, so only the base class's registration step
 * is exercised.
 */
package top.brimetor.base.push

import app.init.AppApplication
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import registry.Registry

@RunWith(RobolectricTestRunner::class)
class PushProviderTest {

    @Test
    fun aProviderRegistersItselfWhenTheAppIsReady() {
        val provider = object : PushProvider() {
            override fun getToken() = "t"
            override fun onAttach(app: AppApplication) {}
        }
        provider.onAppReady(RuntimeEnvironment.getApplication() as AppApplication, true)
        assertTrue(provider in Registry.providers)
    }
}
