/*
 * Tests the base plugin channel end to end. This covers privacy consent gating the device id and
 * SDK start-up, the OAID certificate and join-group link, and the encrypted analytics upload to
 * the local Backend, resent after a refused post. It also covers the path, widget store,
 * push-settings and permission handlers, with notImplemented for unknown methods. Each test
 * launches a fresh app and calls through base, which names the channel once. records undoes the
 * upload's encryption, so posted batches can be compared as plain record strings.
 */
package plugin

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import app.init.AppApplication
import app.init.AppConfig
import app.oaid.DeviceSync
import com.brimetor.chuqu.LaunchedApp
import com.umeng.commonsdk.UMConfigure
import host.Backend
import host.Dart
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class BasePluginTest {

    /**
     * Wraps dart.call on the base channel; args defaults to null for methods that take none.
     */
    private fun LaunchedApp.base(method: String, args: Any? = null) = dart.call("fplugin.base/channel", method, args)

    @Test
    fun agreeingPrivacyStartsWhatWaitsForConsent() {
        val app = LaunchedApp()
        assertEquals(false, app.base("isAgreePrivacy").value)
        // Before consent, idling still leaves the device id empty.
        Dart.idle(600)
        assertEquals("", DeviceSync.deviceId)

        assertEquals(true, app.base("agreePrivacy").value)
        // After agreePrivacy the id appears asynchronously, hence the wait. It must have 32
        // characters, and the analytics SDK must be initialised.
        Dart.idle(3000) { !DeviceSync.deviceId.isNullOrEmpty() }
        assertEquals(32, DeviceSync.deviceId!!.length)
        assertEquals(true, UMConfigure.isInit)
        assertEquals(true, app.base("isAgreePrivacy").value)
        assertEquals(true, app.base("initOK").value)
    }

    @Test
    fun oaidCertIsKeptAndJoinGroupOpensTheLink() {
        val app = LaunchedApp()
        assertEquals(true, app.base("updateOAIDCert", "CERT").value)
        // A blank certificate is answered true but does not replace the stored one.
        assertEquals(true, app.base("updateOAIDCert", " ").value)
        assertEquals("CERT", AppConfig.getOaidCert())

        assertEquals(true, app.base("joinGroup", "https://example.com/g/1").value)
        assertEquals("https://example.com/g/1", app.nextStartedByApp()!!.dataString)
        // A non-string argument is answered false.
        assertEquals(false, app.base("joinGroup", 1).value)
    }

    /** The reporter's batches as posted: AES in CBC mode, keyed as BrimetorAnalysis keys it. */
    private fun records(body: String): List<String> {
        // The same 16-byte value serves as key and IV. The body is MIME Base64 of the ciphertext
        // and decrypts to JSON whose datas array holds one string per record.
        val key = "AES_KEY_16_BYTES".toByteArray()
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(key))
        val json = JSONObject(String(cipher.doFinal(Base64.getMimeDecoder().decode(body))))
        val data = json.getJSONArray("datas")
        return List(data.length()) { data.getString(it) }
    }

    @Test
    fun analyticsBatchesReachTheReportUrlAndComeAgainAfterAFailure() {
        val app = LaunchedApp()
        Backend.start()
        app.base("agreePrivacy")
        Dart.idle(1500)
        // Start-up posts are discarded first. With refuse at 1 a post fails, so a later post is
        // expected to repeat the batch.
        Backend.taken.clear()
        Backend.refuse = 1
        assertEquals(true, app.base("analysis:event", mapOf("ev" to "E", "arg" to mapOf("a" to 1))).value)
        assertEquals(true, app.base("analysis:exception", "boom").value)

        fun posts() = Backend.taken.filter { it.path.startsWith("/analysis/report?") }.map { records(it.text) }
        // Waits until there are at least two report posts and the last one carries the exception
        // record.
        Dart.idle(8000) { posts().let { it.size >= 2 && it.last().any { record -> record.startsWith("exception__") } } }
        val posts = posts()
        // The second post must hold every record of the first, so the refused batch is resent, not
        // lost.
        assertTrue(posts.toString(), posts.size >= 2 && posts[1].containsAll(posts[0]))
        // Records are split on double underscores; fields 0 and 2 hold the event name and its
        // arguments, as E and a::1.
        val sent = posts.drop(1).flatten().map { it.split("__").let { part -> part[0] to part[2] } }
        // The exception text goes out Base64-encoded with Android's DEFAULT flags, which end the
        // text with a newline, after reason::.
        val reason = "reason::" + android.util.Base64.encodeToString("boom".toByteArray(), android.util.Base64.DEFAULT)
        assertEquals(listOf("E" to "a::1", "exception" to reason), sent.distinct())
        // The last request carries the device id in its query.
        assertTrue(Backend.taken.last().path.contains("deviceid="))
    }

    @Test
    fun handlersAnswerTheirPrefixesAndPermissionRequestWaitsForItsResult() {
        val app = LaunchedApp()
        assertEquals(AppApplication.app.cacheDir.absolutePath, app.base("path:cache").value)
        assertEquals(AppApplication.app.filesDir.absolutePath, app.base("path:files").value)
        assertEquals(true, app.base("widgetkit:save", mapOf("key" to "k", "value" to 7)).value)
        // Values come back as strings: 7 is stored and read as "7".
        assertEquals("7", app.base("widgetkit:get", mapOf("key" to "k")).value)
        assertEquals(true, app.base("push:open_settings").value)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app.activity).nextStartedActivity.action)

        val camera = Manifest.permission.CAMERA
        assertEquals(false, app.base("permission:check", camera).value)
        // The user comes back from the settings screen having granted it; another request code is not claimed.
        var asked: ShadowActivity.IntentForResult? = null
        var otherClaimed: Boolean? = null
        // This is posted before the request, so it runs on the main looper after
        // permission:request has opened the settings screen. It reads that intent, offers a
        // different request code, grants the permission and returns with the real code.
        Handler(Looper.getMainLooper()).post {
            asked = shadowOf(app.activity).nextStartedActivityForResult
            // A request code one above the plugin's own must go unclaimed, answering false.
            otherClaimed = app.activity.flutterEngine!!.plugins.onActivityResult(asked!!.requestCode + 1, 0, null)
            shadowOf(app.app).grantPermissions(camera)
            // The result is RESULT_CANCELED, yet the request answers true below, so the answer
            // follows the granted permission, not the result code.
            app.activity.onActivityResult(asked!!.requestCode, Activity.RESULT_CANCELED, Intent())
        }
        assertEquals(true, app.base("permission:request", camera).value)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, asked!!.intent.action)
        assertEquals(false, otherClaimed)
        assertEquals(true, app.base("permission:check", camera).value)

        // Each handler prefix and the bare channel answer notImplemented for a method they do not
        // know.
        for (method in listOf("path:other", "widgetkit:other", "push:other", "permission:other", "other")) {
            assertEquals(method, "notImplemented", app.base(method).text)
        }
    }
}
