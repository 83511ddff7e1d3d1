/*
 * Starts MainActivity under Robolectric, with and without a tapped notification's extras, and
 * reads what reached the Dart side through the stub messenger. assertLinkDelivered holds the
 * shared expectation. The tapped notification is gone, and exactly one onDeepLink with the link
 * was sent. getInitialDeepLink answers with the link once and with null after that.
 */
package com.example.gamez

import android.app.NotificationManager
import android.content.Intent
import androidx.core.app.NotificationCompat
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val notifications = ctx.getSystemService(NotificationManager::class.java)!!
    private val manager = shadowOf(notifications)
    private val channel = "gamezx/deep_link"

    /**
     * Channel id default and a small icon build a minimal notification, whose only role is to be
     * cancelled or kept.
     */
    private fun post(id: Int) = notifications.notify(id, NotificationCompat.Builder(ctx, "default").setSmallIcon(android.R.drawable.ic_dialog_info).build())
    private fun tap(link: String, id: Int) =
        Intent(ctx, MainActivity::class.java).putExtra("deep_link", link).putExtra("notification_id", id)
    private fun messenger(activity: MainActivity) = activity.flutterEngine!!.dartExecutor.binaryMessenger

    private fun assertLinkDelivered(messenger: BinaryMessenger, link: String, id: Int) {
        assertNull(manager.getNotification(id))
        assertEquals(listOf(Triple(channel, "onDeepLink", link)),
            messenger.sentToDart.map { Triple(it.first, it.second.method, it.second.arguments) })
        assertEquals(link, messenger.callFromDart(channel, "getInitialDeepLink"))
        assertNull(messenger.callFromDart(channel, "getInitialDeepLink"))
    }

    @Test fun launchOpensTheChannelAndCancelsNothing() {
        post(3)
        val messenger = messenger(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        assertNull(messenger.callFromDart(channel, "getInitialDeepLink"))
        // A method the activity does not handle gets the stub's notImplemented reply.
        assertEquals(BinaryMessenger.NOT_IMPLEMENTED, messenger.callFromDart(channel, "openStore"))
        assertEquals(emptyList<Any>(), messenger.sentToDart)
        // A plain launch carries no notification_id, so notification 3 stays posted.
        assertNotNull(manager.getNotification(3))
    }

    @Test fun coldStartFromATapDeliversTheLink() {
        post(5)
        assertLinkDelivered(messenger(Robolectric.buildActivity(MainActivity::class.java, tap("gamez://a", 5)).setup().get()), "gamez://a", 5)
    }

    @Test fun tapWhileRunningDeliversTheNewLink() {
        // The activity is already running before the tap, so the link arrives through newIntent,
        // the path that SINGLE_TOP with CLEAR_TOP takes in NotifActionReceiver.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        post(6)
        controller.newIntent(tap("gamez://b", 6))
        assertLinkDelivered(messenger(controller.get()), "gamez://b", 6)
    }
}
