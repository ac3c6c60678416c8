// Plain stand-in for Braze's com.appboy API (analytics service; Braze's servers can't be reached
// here): keeps the current user and the logged custom events in this process.
package com.appboy

import android.content.Context
import com.appboy.models.outgoing.AppboyProperties
import com.braze.BrazeUser

class Appboy private constructor() {
    private var currentUser = BrazeUser(null)
    val customEvents = mutableListOf<Pair<String, AppboyProperties?>>()

    fun changeUser(userId: String) {
        if (currentUser.userId != userId) currentUser = BrazeUser(userId)
    }

    fun getCurrentUser(): BrazeUser? = currentUser

    fun logCustomEvent(eventName: String, properties: AppboyProperties?) {
        customEvents.add(eventName to properties)
    }

    companion object {
        private val instance = Appboy()

        fun getInstance(context: Context): Appboy = instance
    }
}
