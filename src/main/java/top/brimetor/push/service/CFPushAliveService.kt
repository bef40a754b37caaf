/*
 * A service that only has to exist: binding returns null, and it does no work of its own.
 */
package top.brimetor.push.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Keeps the push process alive; declared disabled, "push:init" enables it.
 */
class CFPushAliveService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
