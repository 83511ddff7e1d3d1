/*
 * Feeds push payloads through PushHost to the notification service extension named in the
 * manifest, always as notification 7. It then inflates the posted RemoteViews and checks text,
 * visibility, countdowns, flags, alarms and button intents. The Boolean from deliver tells whether
 * the extension set an extender. When it did not, the builder keeps its default look and
 * contentView stays null.
 */
package com.example.gamez

import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GamezNotificationServiceExtensionTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read asks the shadow AlarmManager for its current list rather than one
     * taken when the test class was built.
     */
    private val alarms get() = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms

    private fun deliver(data: String?) = PushHost.deliver(ctx, PushHost.payload(data), 7)
    private fun View.shows(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE
    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test fun customViewsCarryTitleAndBody() {
        val (posted, custom) = deliver("""{"sticky":"true"}""")
        assertTrue(custom)
        val collapsed = PushHost.show(ctx, posted.contentView)
        val expanded = PushHost.show(ctx, posted.bigContentView)
        // Collapsed views use the c_ ids and expanded ones the notif_ ids, and both must show the
        // title and body that PushHost.payload always sets.
        assertEquals(listOf("Title", "Body", "Title", "Body"), listOf(collapsed.text(R.id.c_title),
            collapsed.text(R.id.c_body), expanded.text(R.id.notif_title), expanded.text(R.id.notif_body)))
    }

    @Test fun otherPayloadsKeepDefaultDisplay() {
        for (data in listOf(null, """{"level":"3","sticky":"false"}""")) {
            val (posted, custom) = deliver(data)
            assertFalse(custom)
            assertNull(posted.contentView)
        }
    }

    @Test fun futureCountdownCountsDownAndSchedulesExpiry() {
        // The end is in epoch seconds, so the integer division drops up to a second: at 1000.9 s
        // now, the end is 1090 s and 89.1 s remain.
        val (posted, _) = deliver("""{"countdown_end_epoch":"${System.currentTimeMillis() / 1000 + 90}"}""")
        for ((views, id) in listOf(posted.contentView to R.id.c_chrono, posted.bigContentView to R.id.notif_chronometer)) {
            val chrono = PushHost.show(ctx, views).findViewById<Chronometer>(id)!!
            assertTrue(chrono.visibility == View.VISIBLE && chrono.isCountDown)
            // Chronometer base is on the elapsedRealtime clock, so base minus now is the remaining
            // time in milliseconds, which must fall between 89 and 90 seconds.
            assertTrue(chrono.base - SystemClock.elapsedRealtime() in 89_000L..90_000L)
        }
        assertTrue(posted.timeoutAfter in 89_000L..90_000L)
        assertEquals(NotifActionReceiver::class.java.name, shadowOf(alarms.single().operation).savedIntent.component!!.className)
    }

    @Test fun pastNonNumericOrAbsentCountdownHidesChronometers() {
        // An end long past, a value that is not a number and no countdown key at all must each
        // hide both chronometers, leave timeoutAfter at its unset 0 and schedule no alarm.
        for (data in listOf("""{"countdown_end_epoch":"1"}""", """{"countdown_end_epoch":"soon"}""", """{"sticky":"true"}""")) {
            val (posted, _) = deliver(data)
            assertFalse(PushHost.show(ctx, posted.contentView).shows(R.id.c_chrono))
            assertFalse(PushHost.show(ctx, posted.bigContentView).shows(R.id.notif_chronometer))
            assertEquals(0L, posted.timeoutAfter)
        }
        assertTrue(alarms.isEmpty())
    }

    @Test fun stickyIsOngoingAndOthersAutoCancel() {
        // Only the ongoing key is set in the first payload; the second has a button but no such
        // key, and it must auto-cancel instead.
        for ((data, sticky) in listOf("""{"ongoing":"true"}""" to true, """{"btn1_label":"Go"}""" to false)) {
            val flags = deliver(data).first.flags
            assertEquals(sticky, flags and Notification.FLAG_ONGOING_EVENT != 0)
            assertEquals(!sticky, flags and Notification.FLAG_AUTO_CANCEL != 0)
        }
    }

    @Test fun buttonsOpenTheLinkOrBroadcast() {
        val taps = mutableListOf<PendingIntent>()
        val view = PushHost.show(ctx, deliver("""{"btn1_label":"Play","btn1_url":"gamez://play","btn2_label":"Later"}""").first.bigContentView, taps)
        assertEquals("Play" to "Later", view.text(R.id.notif_btn1) to view.text(R.id.notif_btn2))
        view.findViewById<View>(R.id.notif_btn1)!!.performClick()
        view.findViewById<View>(R.id.notif_btn2)!!.performClick()
        // Each click appends its PendingIntent, so the list holds btn1's and then btn2's.
        val (open, later) = taps.map { shadowOf(it) }
        // With a default of true, the check passes only when the broadcast carries is_dismiss set
        // to false, not when the extra is absent.
        assertTrue(open.isActivity && later.isBroadcast && !later.savedIntent.getBooleanExtra("is_dismiss", true))
        assertEquals(MainActivity::class.java.name, open.savedIntent.component!!.className)
        assertEquals("gamez://play" to 7, open.savedIntent.run { getStringExtra("deep_link") to getIntExtra("notification_id", -1) })
        assertEquals(NotifActionReceiver::class.java.name, later.savedIntent.component!!.className)
    }

    @Test fun emptyLabelHidesTheButton() {
        assertFalse(PushHost.show(ctx, deliver("""{"btn1_label":"","btn2_label":"Ok"}""").first.bigContentView).shows(R.id.notif_btn1))
    }

    @Test fun imagesShowOnlyWhenTheyLoad() {
        val png = File.createTempFile("icon", ".png").apply { deleteOnExit() }
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The first URL is a real 4 by 4 PNG, and all three images must show. The second names a
        // file that does not exist, so loading fails and the icons and banner must all be hidden.
        for ((url, shown) in listOf(png.toURI().toString() to true, File(png.path + ".gone").toURI().toString() to false)) {
            val (posted, _) = deliver("""{"sticky":"true","icon_url":"$url","banner_url":"$url"}""")
            val expanded = PushHost.show(ctx, posted.bigContentView)
            assertEquals(List(3) { shown }, listOf(PushHost.show(ctx, posted.contentView).shows(R.id.c_left_icon),
                expanded.shows(R.id.notif_left_icon), expanded.shows(R.id.notif_banner)))
        }
    }
}
