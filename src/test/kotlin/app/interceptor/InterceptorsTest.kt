/*
 * Sends real Retrofit calls through ServiceFactory to a local Backend and inspects what arrived.
 * It checks the auth header taken from the stored login, device params in the query, routing by
 * the businessType header, and body encryption controlled by the useAes header.
 */
package app.interceptor

import app.oaid.DeviceSync
import app.service.ServiceFactory
import com.brimetor.chuqu.LaunchedApp
import com.tencent.mmkv.MMKV
import host.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import result.ApiResult
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HeaderMap
import retrofit2.http.POST

@RunWith(RobolectricTestRunner::class)
class InterceptorsTest {
    interface Api {
        @POST("/check")
        fun check(@HeaderMap headers: Map<String, String>, @Body body: Map<String, String>): Call<ApiResult<Any>>
    }

    private val body = mapOf("a" to "1")

    @Before
    fun start() {
        ServiceFactory.initialize(LaunchedApp().app)
        Backend.start()
    }

    private fun post(vararg headers: Pair<String, String>): Backend.Taken {
        Backend.taken.clear()
        // execute runs synchronously; a failed call or an empty body fails the test here.
        val result = ServiceFactory.create(Api::class.java).check(mapOf(*headers), body).execute().body()!!
        assertEquals(true, result.isSuccess)
        // single fails unless exactly one request reached /check.
        return Backend.taken.single { it.path.startsWith("/check") }
    }

    @Test
    fun requestsGoToTheirBusinessHostWithTokenAndDeviceParams() {
        // The token is read from the saved login JSON in this MMKV store.
        MMKV.mmkvWithID("cflogin.store", 2).encode("cfMidLoginAuthInfo", """{"Token":"tk1"}""")
        DeviceSync.setPushToken("p1")
        val taken = post("businessType" to "jpush", "useAes" to "false")
        assertEquals("Bearer tk1", taken.headers["authorization"])
        // The push token set on DeviceSync travels as a query parameter.
        assertEquals(true, taken.path.startsWith("/check?") && taken.path.contains("pushtoken=p1"))
        assertEquals("""{"a":"1"}""", taken.text)
        // An unknown businessType makes the call throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { post("businessType" to "nowhere") }
    }

    @Test
    fun bodiesAreEncryptedUnlessTheUseAesHeaderSaysFalse() {
        // A header of "true" and no header at all must both encrypt.
        for (useAes in listOf("true", null)) {
            val taken = post(*listOfNotNull(useAes?.let { "useAes" to it }).toTypedArray())
            assertEquals("YES", taken.headers["aesenable"])
            // decrypt recovers exactly the JSON the call passed.
            assertEquals("""{"a":"1"}""", decrypt(taken.text))
        }
        // With useAes set to false, the aesenable header is absent.
        assertEquals(null, post("useAes" to "false").headers["aesenable"])
    }

    @Test
    fun aesRoundTrip() {
        val text = "出去 {\"a\":1}"
        // Text mixing Chinese and JSON must survive the round trip unchanged.
        assertNotEquals(text, encrypt(text))
        assertEquals(text, decrypt(encrypt(text)))
    }
}
