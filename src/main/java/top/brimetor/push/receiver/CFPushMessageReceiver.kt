package top.brimetor.push.receiver

import android.content.Intent
import app.callback.PushEventListener
import org.json.JSONObject

class CFPushMessageReceiver {
    companion object {
        private var listener: PushEventListener? = null

        fun setListener(listener: PushEventListener) {
            this.listener = listener
        }

        fun clearListener() {
            listener = null
        }

        /**
         * A clicked push opens the activity with JPush's "JMessageExtra" JSON: its "n_extras" and
         * "msg_id" go to the listener. Intents without it are not pushes.
         */
        fun handleIntent(intent: Intent?) {
            val extra = intent?.getStringExtra("JMessageExtra") ?: return
            val json = runCatching { JSONObject(extra) }.getOrNull() ?: return
            listener?.onMessageClicked(json.optString("n_extras"), json.optString("msg_id"))
        }
    }
}
