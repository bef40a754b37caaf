/*
 * Calls getPlatformVersion on two plugin channels through the test Dart host and expects the same
 * Android version string from both; any other method on cf_base_mvvm answers notImplemented.
 */
package flutter.platform

import com.brimetor.chuqu.LaunchedApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlatformVersionTest {

    @Test
    fun uikitAndMvvmAnswerTheAndroidVersion() {
        val dart = LaunchedApp().dart
        assertEquals("ok \"Android 15\"", dart.call("cf_uikit", "getPlatformVersion").text)
        assertEquals("ok \"Android 15\"", dart.call("cf_base_mvvm", "getPlatformVersion").text)
        assertEquals("notImplemented", dart.call("cf_base_mvvm", "other").text)
    }
}
