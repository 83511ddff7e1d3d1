/*
 * Delivers one payload file through PushHost as notification 1. It prints the expanded view's
 * title, body, countdown, ongoing flag, images and each visible button's target, then sends the
 * PendingIntent caught from the first button clicked and reports what followed. Clicks only record
 * PendingIntents, and nothing reaches NotifActionReceiver or MainActivity until send() runs and
 * the main looper is idled. A payload with no extender stops after printing the default title.
 */
package com.example.gamez

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test: `mvn -q test -Dtest=GamezStart -Dpush=FILE` delivers the push payload in
 * FILE as OneSignal would, with Robolectric as the Android host, prints what a person sees, then
 * taps the first shown button.
 */
@RunWith(RobolectricTestRunner::class)
class GamezStart {
    @Test fun start() {
        val ctx = RuntimeEnvironment.getApplication()
        val id = 1
        // Without -Dpush the property is null, and File's constructor throws.
        val (posted, custom) = PushHost.deliver(ctx, JSONObject(File(System.getProperty("push")).readText()), id)
        if (!custom) {
            return println("Default display left alone: ${posted.extras.getString(Notification.EXTRA_TITLE)}")
        }
        val taps = mutableListOf<PendingIntent>()
        val view = PushHost.show(ctx, posted.bigContentView, taps)
        fun shows(viewId: Int) = if (view.findViewById<View>(viewId)!!.visibility == View.VISIBLE) "shows" else "hidden"
        fun text(viewId: Int) = view.findViewById<TextView>(viewId)!!.text
        println("Title: ${text(R.id.notif_title)}\nBody: ${text(R.id.notif_body)}")
        // timeoutAfter is in milliseconds and is truncated to whole seconds here; 0 means no
        // timeout was set.
        println("Countdown: ${shows(R.id.notif_chronometer)}, timeout ${posted.timeoutAfter / 1000} s")
        println("Ongoing: ${posted.flags and Notification.FLAG_ONGOING_EVENT != 0}")
        println("Icon: ${shows(R.id.notif_left_icon)}, banner: ${shows(R.id.notif_banner)}")
        for (button in listOf(R.id.notif_btn1, R.id.notif_btn2).filter { shows(it) == "shows" }) {
            view.findViewById<View>(button)!!.performClick()
            // Each click appends one PendingIntent, so the last one belongs to this button.
            val tap = shadowOf(taps.last())
            println("Button \"${text(button)}\": ${if (tap.isActivity) "opens" else "broadcasts to"} " +
                "${tap.savedIntent.component!!.shortClassName} with ${tap.savedIntent.extras}")
        }
        val first = taps.firstOrNull() ?: return
        first.send() // the person taps the first button
        // send() only queues the delivery; idling the main looper runs the receiver or records the
        // activity start before the checks below.
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(ctx).nextStartedActivity
        if (shadowOf(first).isBroadcast) {
            val there = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(id) != null
            println("NotifActionReceiver ran; the notification is ${if (there) "still there" else "gone"}")
        }
        if (opened != null) {
            // setup() runs onCreate, where FlutterActivity builds the engine whose messenger is
            // read below.
            val messenger = Robolectric.buildActivity(MainActivity::class.java, opened).setup().get()
                .flutterEngine!!.dartExecutor.binaryMessenger
            println("MainActivity started; Dart got: ${messenger.sentToDart.map { "${it.second.method}(${it.second.arguments})" }}")
            println("getInitialDeepLink answers: ${messenger.callFromDart("gamezx/deep_link", "getInitialDeepLink")}")
        }
    }
}
