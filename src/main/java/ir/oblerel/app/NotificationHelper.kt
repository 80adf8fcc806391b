/*
 * Builds and posts push notifications, choosing an Android channel from the payload's type and
 * event strings. show creates the channels and maps type and event to a channel. It stops if the
 * master switch or that channel's in-app flag is off, then picks a link: the payload URL if
 * normalizeUrl accepts it, else a default for the channel. It also derives a stable notification
 * id from a key, so related pushes replace one another, and its tap intent opens MainActivity with
 * the URL and an optional room id. The master and per-channel flags live in one SharedPreferences
 * file and default to true.
 */
package ir.oblerel.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import java.util.Locale

object NotificationHelper {
    /**
     * The master flag is stored under KEY_MASTER, and each channel flag under "category_" plus the
     * channel id.
     */
    private const val PREFS = "oblerel_notification_preferences_v86"
    private const val KEY_MASTER = "master_enabled"

    /**
     * Used before posting: true only when both the master flag and the channel flag are on, and a
     * key never written counts as on.
     */
    fun enabled(context: Context, channel: String): Boolean {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return preferences.getBoolean(KEY_MASTER, true) && preferences.getBoolean("category_$channel", true)
    }

    /**
     * A null channel writes the master switch. apply writes to disk in the background, but later
     * reads in this process see the new value at once.
     */
    fun setEnabled(context: Context, channel: String?, value: Boolean) {
        val key = if (channel == null) KEY_MASTER else "category_$channel"
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(key, value)
            .apply()
    }

    /**
     * Unlike enabled, this reads one flag only, so a channel can read as on while the master
     * switch is off.
     */
    fun isEnabled(context: Context, channel: String? = null): Boolean {
        val key = if (channel == null) KEY_MASTER else "category_$channel"
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, true)
    }

    /**
     * The system keeps a channel's sound and importance once it is created, so changing those
     * settings takes a new channel id.
     */
    const val CHANNEL_GENERAL = "oblerel_general_device_default_v2"
    const val CHANNEL_IMPORTANT = "oblerel_important_device_default_v2"
    const val CHANNEL_FILTERS = "oblerel_filters_device_default_v2"
    const val CHANNEL_RESPONSES = "oblerel_responses_device_default_v2"
    const val CHANNEL_CHAT = "oblerel_chat_device_default_v2"
    const val CHANNEL_ADMIN_ACTIONS = "oblerel_admin_actions_device_default_v2"
    const val CHANNEL_ADMIN_TICKETS = "oblerel_admin_tickets_device_default_v1"
    const val CHANNEL_ADMIN_VERIFICATIONS = "oblerel_admin_verifications_device_default_v1"

    fun createChannels(context: Context) {
        // Channels exist only on API 26 and up; older versions get priority, sound and vibration
        // from the builder in show.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Creating a channel whose id already exists does not fail, which lets show call this on
        // every push.
        listOf(
            Triple(CHANNEL_GENERAL, "اعلان‌های پاکار", "استعلام‌ها، پاسخ درخواست‌ها و پیام‌های پاکار"),
            Triple(CHANNEL_IMPORTANT, "اعلان‌های مهم پاکار", "تیکت، احراز هویت و اعلان‌های مدیریتی"),
            Triple(CHANNEL_FILTERS, "موارد مطابق فیلتر", "آیتم‌های جدید مطابق فیلترها"),
            Triple(CHANNEL_RESPONSES, "پاسخ کاربران", "پاسخ به درخواست‌ها و پرسش‌ها"),
            Triple(CHANNEL_CHAT, "گفت‌وگوها", "پیام‌های جدید چت"),
            Triple(CHANNEL_ADMIN_ACTIONS, "سایر اقدامات مدیریتی", "گزارش‌ها و رویدادهای مدیریتی"),
            Triple(CHANNEL_ADMIN_TICKETS, "تیکت‌های مدیریت", "تیکت جدید و پاسخ‌های نیازمند بررسی مدیر"),
            Triple(CHANNEL_ADMIN_VERIFICATIONS, "احراز هویت مدیریت", "درخواست‌های جدید تأیید هویت"),
        ).forEach { (id, title, description) ->
            val channel = NotificationChannel(id, title, NotificationManager.IMPORTANCE_HIGH).apply {
                this.description = description
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                setSound(sound, attrs)
            }
            manager.createNotificationChannel(channel)
        }
    }

    fun show(
        context: Context,
        title: String,
        body: String,
        url: String?,
        type: String?,
        event: String? = null,
        relatedId: String? = null,
        roomId: String? = null,
        messageId: String? = null,
        senderName: String? = null,
    ) {
        createChannels(context)
        // A null type or event becomes empty, and lowercasing makes the matching case-insensitive.
        val safeType = type.orEmpty().lowercase(Locale.ROOT)
        val safeEvent = event.orEmpty().lowercase(Locale.ROOT)
        // The first matching branch wins, so order matters. Type "admin_ticket_reply" goes to
        // admin tickets, not responses, though it contains "reply". Type "ticket_new" goes to
        // filters, because the "_new" check comes before the general "ticket" check.
        val channel = when {
            safeType.startsWith("admin_ticket_") || safeEvent.startsWith("admin_ticket_") -> CHANNEL_ADMIN_TICKETS
            safeType == "admin_verification_pending" || safeEvent == "admin_verification_pending" ->
                CHANNEL_ADMIN_VERIFICATIONS
            safeType == "admin" || safeType.startsWith("admin_") ||
                safeEvent.startsWith("admin_") -> CHANNEL_ADMIN_ACTIONS
            safeType == "chat_message" || safeEvent == "chat_message" -> CHANNEL_CHAT
            safeEvent == "marketplace_new_item" || safeType.endsWith("_new") -> CHANNEL_FILTERS
            safeType.contains("response") || safeType.contains("reply")
                || safeType.contains("answer") || safeType == "solver_selected" -> CHANNEL_RESPONSES
            // This catches names without the admin prefix; for example "user_verification_done"
            // matches no earlier branch and lands in the important channel.
            safeType.contains("ticket") || safeType.contains("verification") || safeType.contains("admin") -> CHANNEL_IMPORTANT
            else -> CHANNEL_GENERAL
        }
        // The mute check uses the chosen channel, so muting one category leaves the others
        // posting.
        if (!enabled(context, channel)) {
            Log.i("OBLEREL_FCM", "Notification category muted in app: $channel")
            return
        }
        val safeUrl = normalizeUrl(url) ?: when (channel) {
            CHANNEL_CHAT -> "https://portal.example/panel/#chats"
            in setOf(CHANNEL_ADMIN_ACTIONS, CHANNEL_ADMIN_TICKETS, CHANNEL_ADMIN_VERIFICATIONS) ->
                "https://portal.example/admin/"
            else -> "https://portal.example/panel/"
        }
        // A room id that is not numeric, or is zero or negative, is dropped, so it neither keys
        // the chat notification nor reaches the intent.
        val safeRoomId = roomId?.toLongOrNull()?.takeIf { it > 0 }
        // Same key gives the same notification id, so repeated pushes replace each other
        val key = when {
            // Chat notifications collapse per room and admin ones per event plus relatedId; the
            // last fallback uses title and body, so only identical texts replace each other.
            channel == CHANNEL_CHAT && safeRoomId != null -> "chat:$safeRoomId"
            channel in setOf(CHANNEL_ADMIN_ACTIONS, CHANNEL_ADMIN_TICKETS, CHANNEL_ADMIN_VERIFICATIONS) &&
                !relatedId.isNullOrEmpty() -> "admin:$safeEvent:$relatedId"
            !messageId.isNullOrEmpty() -> "message:$messageId"
            !relatedId.isNullOrEmpty() -> "$safeType:$relatedId"
            else -> "$safeType:$title:$body"
        }
        // Masking the sign bit makes the hash non-negative, and coerceAtLeast lifts 0 to 999 up to
        // 1000. For example, a hash of -5 masks to 2147483643, while a masked value of 42 becomes
        // 1000.
        val notificationId = key.hashCode().and(0x7fffffff).coerceAtLeast(1000)
        val intent = Intent(context, MainActivity::class.java).apply {
            // Together these flags reuse a running MainActivity, delivering the intent through
            // onNewIntent instead of stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("push_url", safeUrl)
            safeRoomId?.let { putExtra("push_room_id", it.toString()) }
            putExtra("from_notification", true)
        }
        // Extras do not tell PendingIntents apart, so the notification id is used as the request
        // code to keep them separate; FLAG_UPDATE_CURRENT refreshes the extras when an id is
        // reused.
        val pending = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val conversationTitle = senderName?.trim().orEmpty()
        // A chat notification with a sender name gets a prefixed title; a blank title falls back
        // to a fixed app name below.
        val displayTitle = if (channel == CHANNEL_CHAT && conversationTitle.isNotBlank()) {
            "پیام از $conversationTitle"
        } else title
        // The builder without a channel is needed below API 26.
        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, channel)
        } else {
            Notification.Builder(context)
        }
            .setSmallIcon(R.drawable.ic_stat_oblerel)
            .setContentTitle(displayTitle.ifBlank { "پاکار" })
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setCategory(
                when {
                    channel == CHANNEL_CHAT -> Notification.CATEGORY_MESSAGE
                    channel in setOf(CHANNEL_ADMIN_ACTIONS, CHANNEL_ADMIN_TICKETS, CHANNEL_ADMIN_VERIFICATIONS) ->
                        Notification.CATEGORY_STATUS
                    else -> Notification.CATEGORY_SOCIAL
                }
            )
            .setVisibility(Notification.VISIBILITY_PRIVATE)
        // Before API 26 these builder settings take the place of channel importance, sound and
        // vibration. The pattern in ms is 0 wait, 180 on, 90 off, 180 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            notification
                .setPriority(Notification.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(longArrayOf(0, 180, 90, 180))
        }
        // If notifications are disabled for the app, only a warning is logged. A failure is logged
        // by exception class name alone, so title, body and URL stay out of the log.
        runCatching {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (!manager.areNotificationsEnabled()) {
                Log.w("OBLEREL_FCM", "Notification permission disabled for app")
                return@runCatching
            }
            manager.notify(notificationId, notification.build())
            Log.i("OBLEREL_FCM", "Notification displayed; channel=$channel")
        }.onFailure {
            Log.e("OBLEREL_FCM", "Notification display failed: ${it.javaClass.simpleName}")
        }
    }

    /**
     * Accepts only https links to the allowed hosts with no user info. A leading slash is treated
     * as a path on the main host, so "/panel/" becomes a full https link there. Blank input, other
     * schemes or hosts, or unparsable text give null.
     */
    fun normalizeUrl(raw: String?): String? {
        val trimmed = raw.orEmpty().trim()
        if (trimmed.isBlank()) return null
        val uri = runCatching {
            Uri.parse(if (trimmed.startsWith("/")) "https://portal.example$trimmed" else trimmed)
        }.getOrNull() ?: return null
        if (uri.scheme != "https") return null
        val allowedHosts = listOf("portal.example", "www.portal.example")
        // The host is compared in lowercase, so case variants of an allowed host pass.
        val host = uri.host.orEmpty().lowercase(Locale.ROOT)
        if (host !in allowedHosts) return null
        // This rejects links that carry credentials before the host, even when the host itself is
        // allowed.
        if (!uri.userInfo.isNullOrEmpty()) return null
        return uri.toString()
    }
}
