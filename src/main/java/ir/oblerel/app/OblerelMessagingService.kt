package ir.oblerel.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives push messages and shows each as a notification; a new token is sent to the site. */
class OblerelMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        NotificationHelper.show(
            this,
            title = data["title"].orEmpty(),
            body = data["body"].orEmpty(),
            url = data["url"],
            type = data["type"],
            event = data["event"],
            relatedId = data["related_id"],
            roomId = data["room_id"],
            messageId = data["message_id"],
            senderName = data["sender_name"],
        )
    }

    override fun onNewToken(token: String) {
        PushRegistrationManager.syncNative(this, true)
    }
}
