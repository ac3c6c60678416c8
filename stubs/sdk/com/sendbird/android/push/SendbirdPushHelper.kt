// Small working replacement of the Sendbird Chat SDK: keeps the registered push handler, hands it
// the FCM token and the Sendbird messages, and reads the FCM token from Firebase.
package com.sendbird.android.push

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.sendbird.android.SendbirdChat
import com.sendbird.android.exception.SendbirdException

object SendbirdPushHelper {
    var handler: SendbirdPushHandler? = null
        private set

    fun registerPushHandler(handler: SendbirdPushHandler) {
        this.handler = handler
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            handler.onNewToken(token)
            SendbirdChat.registerPushToken(token) { _, _ -> }
        }
    }

    /** Called for each FCM message: a Sendbird push goes to the registered handler. */
    fun onMessageReceived(context: Context, remoteMessage: RemoteMessage) {
        val pushHandler = handler ?: return
        if (remoteMessage.data.containsKey("sendbird") || pushHandler.alwaysReceiveMessage()) {
            pushHandler.onMessageReceived(context, remoteMessage)
        }
    }

    fun getPushToken(handler: (String?, SendbirdException?) -> Unit) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) handler(task.result, null)
            else handler(null, SendbirdException(task.exception?.message))
        }
    }
}
