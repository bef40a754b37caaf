/*
 * Runs one ShareResultListener through four shares and checks that each MethodChannel.Result gets
 * exactly one success. That success is either the chosen component reported by the
 * SharePlusPendingIntent broadcast, or the unavailable string when the share is replaced or
 * aborted. answers records each reply as "name result", so a doubled or missing reply changes the
 * list.
 */
package top.brimetor.cf_feishu.share

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareResultListenerTest {
    private val answers = ArrayList<String>()

    private fun share(name: String) = object : MethodChannel.Result {
        override fun success(result: Any?) { answers += "$name $result" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() {}
    }

    @Test
    fun eachShareIsAnsweredOnceWithTheChosenTargetOrUnavailable() {
        val app = RuntimeEnvironment.getApplication()
        val listener = ShareResultListener(app)
        listener.begin(share("a"))
        app.sendBroadcast(Intent(app, SharePlusPendingIntent::class.java)
            .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.x", "com.x.Send")))
        // The broadcast is queued on the main looper, so it must be idled before the activity
        // result arrives, or the target would not be known yet.
        shadowOf(Looper.getMainLooper()).idle()
        // Request code 1 is not handled, so the call returns false and share a is still pending.
        assertFalse(listener.onActivityResult(1, Activity.RESULT_OK, null))
        listener.onActivityResult(22643, Activity.RESULT_OK, null)
        // Share a was already answered, so this complete adds nothing to answers.
        listener.complete("again")
        // A new share forgets the last target; a second one while it waits answers it unavailable.
        listener.begin(share("b"))
        listener.begin(share("c"))
        // Share c gets an empty string, not unavailable: a result with no chosen target answers
        // with "" (a null would print as "c null").
        listener.onActivityResult(22643, Activity.RESULT_OK, null)
        listener.begin(share("d"))
        // abort answers the waiting share d as unavailable.
        listener.abort()
        val unavailable = "top.brimetor.share/native/unavailable"
        assertEquals(listOf("a com.x/com.x.Send", "b $unavailable", "c ", "d $unavailable"), answers)
    }
}
