/*
 * Passes deep links from notification taps to Flutter over a method channel. Links come from the
 * launch intent in onCreate or later intents in onNewIntent; each is stored in initialLink and
 * pushed as "onDeepLink", while Dart can also pull it once with "getInitialDeepLink".
 * configureFlutterEngine re-sends a stored link once the channel exists.
 */
package com.example.gamez

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private val CHANNEL = "gamezx/deep_link"
    /**
     * Cleared only by the pull call, so a link already pushed can still be returned by
     * getInitialDeepLink.
     */
    private var initialLink: String? = null
    private var channel: MethodChannel? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).apply {
            setMethodCallHandler { call, result ->
                if (call.method == "getInitialDeepLink") {
                    result.success(initialLink)
                    // Clearing after reply makes a second pull return null.
                    initialLink = null
                } else {
                    result.notImplemented()
                }
            }
        }
        
        // If we already have a deep link waiting (e.g. from onCreate), send it now
        if (initialLink != null) {
            sendPendingLink()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        extractDeepLinkFromIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        extractDeepLinkFromIntent(intent)
    }

    private fun extractDeepLinkFromIntent(intent: Intent) {
        // If the user tapped a notification/button, dismiss that notification immediately
        val notifId = intent.getIntExtra("notification_id", -1)
        // -1 is the default when the extra is absent, so ordinary launches cancel nothing.
        if (notifId != -1) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(notifId)
        }

        val url = intent.getStringExtra("deep_link")
        // A missing or empty link leaves any earlier stored link in place.
        if (!url.isNullOrEmpty()) {
            initialLink = url
            sendPendingLink()
        }
    }

    private fun sendPendingLink() {
        initialLink?.let {
            // With no channel yet nothing is sent; the link stays stored for the pull or
            // configureFlutterEngine.
            channel?.invokeMethod("onDeepLink", it)
        }
    }
}
