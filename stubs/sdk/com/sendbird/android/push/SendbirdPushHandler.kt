// Small working replacement of the Sendbird Chat SDK: the app's handler of Sendbird pushes.
package com.sendbird.android.push

import android.content.Context
import com.google.firebase.messaging.RemoteMessage

abstract class SendbirdPushHandler {
    abstract fun onMessageReceived(context: Context, remoteMessage: RemoteMessage)

    open fun alwaysReceiveMessage(): Boolean = false

    open fun isUniquePushToken(): Boolean = false

    open fun onNewToken(newToken: String) {}
}
