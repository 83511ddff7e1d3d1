/*
 * Turns OneSignal pushes whose extra data asks for a countdown, action buttons or sticky behavior
 * into custom collapsed and expanded RemoteViews notifications, and leaves every other push to
 * default display. onNotificationReceived guards renderCustom, which reads the JSON, fetches
 * optional bitmaps through loadBitmap, sets up chronometers and a scheduleAutoDismiss alarm, wires
 * buttons through bindButton, and ends by installing a builder extender. PendingIntent request
 * codes are the notification id times ten plus 1, 2 or 3, so the two buttons and the expiry alarm
 * of one notification never share a code.
 */
package com.example.gamez

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.onesignal.notifications.IDisplayableMutableNotification
import com.onesignal.notifications.INotificationReceivedEvent
import com.onesignal.notifications.INotificationServiceExtension
import java.net.URL
import org.json.JSONObject

private const val TAG = "GamezNotifExt"

/**
 * Intercepts every OneSignal notification before it's displayed.
 *
 * If the payload contains:
 *   - "countdown_end_epoch" (Unix seconds) → LIVE countdown (counts down to 0, then auto-dismiss)
 *   - "sticky": "true" / "ongoing": "true" → STICKY (locked, cannot swipe away, stays until dismissed)
 *   - "btn1_label" / "btn2_label"          → Action buttons
 *   - "banner_url"                          → Full-width image banner
 *   - "icon_url"                            → Left logo
 *
 * Otherwise the notification is displayed normally.
 */
class GamezNotificationServiceExtension : INotificationServiceExtension {

    /**
     * setExtender is the last step of renderCustom, so an exception anywhere before it leaves the
     * notification unmodified and the system shows it as sent.
     */
    override fun onNotificationReceived(event: INotificationReceivedEvent) {
        Log.d(TAG, "onNotificationReceived: notificationId=${event.notification.androidNotificationId}")
        try {
            renderCustom(event)
        } catch (e: Exception) {
            Log.e(TAG, "onNotificationReceived: render crashed, falling back to default notification", e)
        }
    }

    private fun renderCustom(event: INotificationReceivedEvent) {
        val notification: IDisplayableMutableNotification = event.notification
        // Without additional data there is nothing custom to render, so the default notification
        // is used.
        val data: JSONObject = notification.additionalData ?: return

        // Only presence of the key is checked here; an unparsable value is handled later as an
        // expired countdown.
        val hasCountdown  = data.has("countdown_end_epoch")
        val hasButtons    = data.has("btn1_label") || data.has("btn2_label")
        // sticky notifications: locked, cannot be swiped away
        val isSticky      = data.optString("sticky", "false") == "true" || 
                            data.optString("ongoing", "false") == "true"

        // An icon_url or banner_url alone does not trigger the custom layout; at least one of
        // these three features is required.
        if (!hasCountdown && !hasButtons && !isSticky) return

        val ctx  = event.context
        val id   = notification.androidNotificationId
        val title = notification.title ?: ""
        val body  = notification.body  ?: ""

        // ── Collapsed view (small icon + texts + live chronometer) ───────────
        val collapsed = RemoteViews(ctx.packageName, R.layout.custom_countdown_collapsed).apply {
            setTextViewText(R.id.c_title, title)
            setTextViewText(R.id.c_body,  body)
        }

        // ── Expanded view (icon + texts + banner + chronometer + buttons) ────
        val expanded = RemoteViews(ctx.packageName, R.layout.custom_countdown_notification).apply {
            setTextViewText(R.id.notif_title, title)
            setTextViewText(R.id.notif_body,  body)
        }

        // Left icon (synchronous bitmap load)
        val iconUrl = data.optString("icon_url", "")
        // loadBitmap does blocking network I/O on the calling thread; on null the icon views keep
        // whatever visibility the layout gives them.
        val iconBitmap = loadBitmap(iconUrl)
        if (iconBitmap != null) {
            collapsed.setImageViewBitmap(R.id.c_left_icon, iconBitmap)
            collapsed.setViewVisibility(R.id.c_left_icon, android.view.View.VISIBLE)
            
            // The same decoded bitmap instance is set into both views.
            expanded.setImageViewBitmap(R.id.notif_left_icon, iconBitmap)
            expanded.setViewVisibility(R.id.notif_left_icon, android.view.View.VISIBLE)
        }

        // Big image banner
        val bannerUrl = data.optString("banner_url", "")
        val bannerBitmap = loadBitmap(bannerUrl)
        if (bannerBitmap != null) {
            expanded.setImageViewBitmap(R.id.notif_banner, bannerBitmap)
            expanded.setViewVisibility(R.id.notif_banner, android.view.View.VISIBLE)
        }

        // Live system-tick countdown
        var timeoutMs = 0L
        if (hasCountdown) {
            // A missing or non-numeric value becomes 0, which makes secondsLeft negative and takes
            // the expired branch.
            val endEpoch = data.optString("countdown_end_epoch", "0").toLongOrNull() ?: 0L
            val nowEpoch = System.currentTimeMillis() / 1000L
            // For example, an end time 90 seconds after now gives secondsLeft 90 and timeoutMs
            // 90000.
            val secondsLeft = endEpoch - nowEpoch

            if (secondsLeft > 0) {
                timeoutMs = secondsLeft * 1000L
                // Chronometer bases use the elapsedRealtime clock, so the wall-clock remainder is
                // added to it; with elapsedRealtime at 5,000,000 and 90,000 ms left, the base is
                // 5,090,000.
                val baseElapsed = SystemClock.elapsedRealtime() + timeoutMs

                // Collapsed Chronometer
                collapsed.setChronometer(R.id.c_chrono, baseElapsed, null, true)
                // Count-down mode shows the base minus the current time, ticking toward zero
                // without any app updates.
                collapsed.setChronometerCountDown(R.id.c_chrono, true)
                collapsed.setViewVisibility(R.id.c_chrono, android.view.View.VISIBLE)

                // Expanded Chronometer
                expanded.setChronometer(R.id.notif_chronometer, baseElapsed, null, true)
                expanded.setChronometerCountDown(R.id.notif_chronometer, true)
                expanded.setViewVisibility(R.id.notif_chronometer, android.view.View.VISIBLE)

                // Schedule auto-dismiss alarm
                scheduleAutoDismiss(ctx, id, timeoutMs)
            } else {
                // Expired
                collapsed.setViewVisibility(R.id.c_chrono, android.view.View.GONE)
                // An expired countdown schedules no alarm and leaves timeoutMs at 0, so the
                // extender sets no timeout.
                expanded.setViewVisibility(R.id.notif_chronometer, android.view.View.GONE)
            }
        } else {
            collapsed.setViewVisibility(R.id.c_chrono, android.view.View.GONE)
            expanded.setViewVisibility(R.id.notif_chronometer, android.view.View.GONE)
        }

        // Action buttons — replace both buttons programmatically
        bindButton(ctx, expanded, R.id.notif_btn1, "btn1", data, id)
        // Buttons exist only in the expanded view; both are always bound so a missing label hides
        // its slot.
        bindButton(ctx, expanded, R.id.notif_btn2, "btn2", data, id)

        // ── Delegate display to the system via extender ───────────────────────
        notification.setExtender { builder ->
            builder
                .setCustomContentView(collapsed)
                .setCustomBigContentView(expanded)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setOngoing(isSticky)
                .setAutoCancel(!isSticky)
                .setOnlyAlertOnce(true)
                .also { if (timeoutMs > 0) it.setTimeoutAfter(timeoutMs) }
        }
    }

    /**
     * Schedules an AlarmManager alarm (RTC_WAKEUP)
     * that fires when the countdown reaches zero, dismissing the notification.
     */
    private fun scheduleAutoDismiss(ctx: Context, notifId: Int, millisLeft: Long) {
        // Any failure here is only logged; the notification still shows, and setTimeoutAfter still
        // removes it when the countdown ends.
        try {
            val intent = Intent(ctx, NotifActionReceiver::class.java).apply {
                // A per-id action keeps these intents distinct; with FLAG_UPDATE_CURRENT a repeat
                // push with the same id updates the existing PendingIntent instead of adding one.
                action = "com.example.gamez.NOTIF_EXPIRE_$notifId"
                putExtra("notification_id", notifId)
                putExtra("is_dismiss", true)
            }
            // For id 7 this is 73, next to the button codes 71 and 72.
            val pending = PendingIntent.getBroadcast(
                ctx,
                notifId * 10 + 3, // unique request code for countdown expiry
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val alarm = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // RTC_WAKEUP takes a wall-clock time, so it is computed from currentTimeMillis, unlike
            // the chronometer base; setAndAllowWhileIdle may fire late but still fires in Doze.
            alarm.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + millisLeft + 1_000L, // +1s buffer
                pending
            )
            Log.d(TAG, "scheduleAutoDismiss: id=$notifId in ${millisLeft}ms")
        } catch (e: Exception) {
            Log.e(TAG, "scheduleAutoDismiss failed for id=$notifId", e)
        }
    }

    /**
     * Binds a button in the RemoteViews — opens MainActivity with the deep link,
     * or routes to NotifActionReceiver when dismissing or when no URL is given.
     */
    private fun bindButton(ctx: Context, rv: RemoteViews, btnId: Int, prefix: String, data: JSONObject, notifId: Int) {
        val label = data.optString("${prefix}_label", "")
        // An empty or absent label hides the button and creates no PendingIntent.
        if (label.isEmpty()) { rv.setViewVisibility(btnId, android.view.View.GONE); return }
        
        rv.setTextViewText(btnId, label)
        rv.setViewVisibility(btnId, android.view.View.VISIBLE)

        val url = data.optString("${prefix}_url", "")
        val shouldDismiss = data.optString("${prefix}_dismiss", "false") == "true"

        // For id 7, btn2 gets 72.
        val requestCode = notifId * 10 + if (prefix == "btn1") 1 else 2

        // The receiver path wins whenever dismiss is requested, even if a URL is also set; the
        // URL, possibly empty, is passed along as action_url.
        val pending = if (shouldDismiss || url.isEmpty()) {
            val intent = Intent(ctx, NotifActionReceiver::class.java).apply {
                action = "com.example.gamez.NOTIF_ACTION_${notifId}_$prefix"
                putExtra("notification_id", notifId)
                putExtra("action_url", url)
                putExtra("is_dismiss", shouldDismiss)
            }
            PendingIntent.getBroadcast(ctx, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            // MainActivity cancels the notification by notification_id and forwards deep_link to
            // Flutter; SINGLE_TOP with CLEAR_TOP routes to an existing instance through
            // onNewIntent.
            val intent = Intent(ctx, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("deep_link", url)
                putExtra("notification_id", notifId)
            }
            PendingIntent.getActivity(ctx, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        rv.setOnClickPendingIntent(btnId, pending)
    }

    /**
     * Downloads an image from a URL and returns it as a Bitmap.
     * Returns null if the URL is blank, unreachable, or decoding fails.
     */
    private fun loadBitmap(url: String): Bitmap? {
        // A blank URL returns at once without touching the network.
        if (url.isEmpty()) return null
        return try {
            // use closes the stream; decodeStream yields null for data it cannot decode.
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            // Malformed URLs, I/O errors and any other exception all map to null, so callers just
            // skip the image.
            null
        }
    }
}
