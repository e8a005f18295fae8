package app.dranenex

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // A new token is ignored while signed out.
        if (Settings.signedIn(this)) Push.register(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        PushHandler.handle(this, message.data, message.ttl)
    }
}
