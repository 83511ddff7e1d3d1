/*
 * Acts on broadcast intents by their extras alone: is_dismiss cancels the notification whose id
 * came in notification_id, and a non-empty action_url then starts MainActivity, so one intent can
 * both cancel and open.
 */
package com.example.gamez

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the notification's broadcast buttons and the countdown's expiry alarm: a dismiss
 * cancels the notification, and a URL opens MainActivity with it as the deep link.
 */
class NotifActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val notifId = intent.getIntExtra("notification_id", -1)
        if (intent.getBooleanExtra("is_dismiss", false)) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(notifId)
        }

        val url = intent.getStringExtra("action_url")
        if (!url.isNullOrEmpty()) {
            context.startActivity(Intent(context, MainActivity::class.java).apply {
                // A receiver has no activity task of its own, so NEW_TASK is required; SINGLE_TOP
                // with CLEAR_TOP hands the link to an already running MainActivity as a new
                // intent.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("deep_link", url)
                putExtra("notification_id", notifId)
            })
        }
    }
}
