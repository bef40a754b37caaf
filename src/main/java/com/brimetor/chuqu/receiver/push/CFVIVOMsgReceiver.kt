/*
 * Every broadcast replaces the stored payload, so only the newest remains; an intent without the
 * extra leaves an empty string.
 */
package com.brimetor.chuqu.receiver.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Keeps the payload of the last Vivo push message, which MainActivity hands to Flutter as a jump.
 */
class CFVIVOMsgReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        payload = intent.getStringExtra("payload") ?: ""
    }

    companion object {
        /**
         * Static for the whole process and never persisted, so it is empty again after a restart.
         */
        private var payload = ""

        fun getPayload() = payload
    }
}
