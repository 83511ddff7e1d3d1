/*
 * Loads the notification service extension class named in the manifest meta-data and lets it act
 * on a OneSignal Notification built from the payload. It then builds, extends and posts a
 * notification under the given id. show inflates RemoteViews through a click handler that only
 * records the PendingIntent, so a click never sends it.
 */
package com.example.gamez

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.onesignal.core.internal.time.impl.Time
import com.onesignal.notifications.INotificationServiceExtension
import com.onesignal.notifications.internal.Notification
import com.onesignal.notifications.internal.NotificationReceivedEvent
import org.json.JSONObject

/** The host's part for a push, as OneSignal's delivery and the system UI do it. */
object PushHost {
    /** A push payload as OneSignal receives it: "custom" holds the id and the additional data. */
    fun payload(data: String?) = JSONObject().put("title", "Title").put("alert", "Body")
        .put("custom", JSONObject().put("i", "n1").apply { if (data != null) put("a", JSONObject(data)) })

    /** Hands the payload to the manifest's extension, applies its extender, posts; says if it set one. */
    fun deliver(ctx: Context, payload: JSONObject, id: Int): Pair<android.app.Notification, Boolean> {
        val meta = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA).metaData
        // Reflection needs a public no-argument constructor, and the cast fails if the class does
        // not implement INotificationServiceExtension.
        val extension = Class.forName(meta.getString("com.onesignal.NotificationServiceExtension")!!)
            .getDeclaredConstructor().newInstance() as INotificationServiceExtension
        val notification = Notification(null, payload, id, Time())
        extension.onNotificationReceived(NotificationReceivedEvent(ctx, notification))
        // Title, body and icon are set first so an extender can replace them; with no extender,
        // this plain builder is what gets posted.
        val builder = NotificationCompat.Builder(ctx, "default")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
        notification.notificationExtender?.extend(builder)
        val posted = builder.build()
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, posted)
        // The Boolean is read after build, so it reports whether onNotificationReceived set an
        // extender at all.
        return posted to (notification.notificationExtender != null)
    }

    /** Shows [views] as the system UI does; a tap hands the view's PendingIntent to [taps], unsent. */
    fun show(ctx: Context, views: RemoteViews, taps: MutableList<PendingIntent> = mutableListOf()): View =
        views.apply(ctx, FrameLayout(ctx)) { _, pending, _ -> taps += pending; true }
}
