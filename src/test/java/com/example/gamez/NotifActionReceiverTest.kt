/*
 * Drives NotifActionReceiver with the PendingIntents the extension builds. Each one is sent by
 * hand, and the main looper is idled so onReceive runs before the posted notification and any
 * started activity are checked.
 */
package com.example.gamez

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifActionReceiverTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val manager = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    @Test fun expiryAlarmCancelsTheNotification() {
        // A countdown 60 s ahead makes the extension schedule one expiry alarm for notification 7.
        PushHost.deliver(ctx, PushHost.payload("""{"countdown_end_epoch":"${System.currentTimeMillis() / 1000 + 60}"}"""), 7)
        // Sending the alarm's PendingIntent now has the same effect as the alarm firing at its
        // time.
        shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.single().operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(manager.getNotification(7))
        // The expiry intent carries no URL, so nothing is opened.
        assertNull(shadowOf(ctx).nextStartedActivity)
    }

    @Test fun dismissButtonWithUrlCancelsAndOpensTheLink() {
        val taps = mutableListOf<PendingIntent>()
        val posted = PushHost.deliver(ctx, PushHost.payload("""{"btn2_label":"Claim","btn2_url":"gamez://claim","btn2_dismiss":"true"}"""), 8).first
        PushHost.show(ctx, posted.bigContentView, taps).findViewById<View>(R.id.notif_btn2)!!.performClick()
        // Only btn2 was clicked, so single() gets its intent, and btn2_dismiss makes that one
        // broadcast both cancel and open.
        taps.single().send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(manager.getNotification(8))
        val opened = shadowOf(ctx).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("gamez://claim", opened.getStringExtra("deep_link"))
    }
}
