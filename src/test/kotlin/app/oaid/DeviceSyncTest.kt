/*
 * Checks the device parameters DeviceSync builds after syncToFlutter, and the order in which a
 * device id is chosen from stored values and the Android id.
 */
package app.oaid

import android.provider.Settings
import com.brimetor.chuqu.LaunchedApp
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceSyncTest {

    @Test
    fun syncHoldsTheDeviceParamsAndOaidComesFromTheSdk() {
        val app = LaunchedApp().app
        // initOaid runs before the sync so that the oaid param is filled.
        OaidHelper.initOaid(app)
        runBlocking { DeviceSync.syncToFlutter(false) }
        val params = DeviceSync.CommonParamsHolder.commonParams()
        // The stand-in OAID SDK answers as a device without the service.
        assertEquals("", params["oaid"])
        assertEquals("android", params["os"])
        // appv is the installed versionName, and sw is the screen width in pixels.
        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionName, params["appv"])
        assertEquals(app.resources.displayMetrics.widthPixels, params["sw"])
        assertEquals(DeviceSync.deviceId, params["deviceid"])
    }

    @Test
    fun deviceIdFallsBackToOaidThenAidThenARandomId() {
        val app = LaunchedApp().app
        val store = MMKV.mmkvWithID("device_info", MMKV.SINGLE_PROCESS_MODE)
        // Writes a stored device id, a stored oaid and the Android id, runs a sync, and returns
        // the id it chose.
        fun resolve(deviceId: String, oaid: String, aid: String?): String {
            store.encode("deviceid", deviceId)
            store.encode("oaid", oaid)
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, aid)
            runBlocking { DeviceSync.syncToFlutter(false) }
            return DeviceSync.deviceId!!
        }
        assertEquals("d1", resolve("d1", "o1", "a1"))
        // Traced: a stored id starting with 0000 is passed over for the oaid. An empty id with a
        // 0000 oaid falls through to the Android id. With no usable value at all, a new
        // 32-character lowercase hex id is made.
        assertEquals("o1", resolve("0000d", "o1", "a1"))
        assertEquals("a1", resolve("", "00001", "a1"))
        assertTrue(Regex("[0-9a-f]{32}").matches(resolve("", "", null)))
        assertTrue(Regex("[0-9a-f]{32}").matches(resolve("", "", "0000a")))
    }
}
