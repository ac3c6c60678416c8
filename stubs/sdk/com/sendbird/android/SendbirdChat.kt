// Small working replacement of the Sendbird Chat SDK, called members only. No chat server can be
// reached here: the connection is kept in this process, with the connected user and its push tokens.
package com.sendbird.android

import android.util.Log
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.InitResultHandler
import com.sendbird.android.params.InitParams
import com.sendbird.android.user.User

object SendbirdChat {
    var appId: String? = null
        private set
    var currentUser: User? = null
        private set
    private var pendingPushToken: String? = null

    fun init(params: InitParams, handler: InitResultHandler) {
        if (params.appId.isBlank()) {
            handler.onInitFailed(SendbirdException("App ID is empty"))
            return
        }
        appId = params.appId
        if (params.logLevel <= LogLevel.INFO) Log.i("SendbirdChat", "initialized ${params.appId}")
        handler.onInitSucceed()
    }

    /** Connects userId; a token registered before the connection is registered for it now. */
    fun connect(userId: String, handler: (User?, SendbirdException?) -> Unit) {
        if (appId == null) {
            handler(null, SendbirdException("SendbirdChat is not initialized"))
            return
        }
        val user = currentUser?.takeIf { it.userId == userId } ?: User(userId)
        currentUser = user
        pendingPushToken?.let { if (it !in user.pushTokens) user.pushTokens.add(it) }
        pendingPushToken = null
        handler(user, null)
    }

    /** Without a connected user the token waits for the next connection (PENDING). */
    fun registerPushToken(token: String, handler: (PushTokenRegistrationStatus, SendbirdException?) -> Unit) {
        val user = currentUser
        if (user == null) {
            pendingPushToken = token
            handler(PushTokenRegistrationStatus.PENDING, null)
            return
        }
        if (token !in user.pushTokens) user.pushTokens.add(token)
        handler(PushTokenRegistrationStatus.SUCCESS, null)
    }
}
