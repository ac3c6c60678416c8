// Plain stand-in for Braze's FCM handling: keeps each message handed to Braze and tells whether it
// is a Braze push (data key "_ab").
package com.appboy

import android.content.Context
import com.google.firebase.messaging.RemoteMessage

object AppboyFirebaseMessagingService {
    val handedMessages = mutableListOf<RemoteMessage>()

    fun handleBrazeRemoteMessage(context: Context, remoteMessage: RemoteMessage): Boolean {
        handedMessages.add(remoteMessage)
        return remoteMessage.data["_ab"] == "true"
    }
}
