// Plain stand-in for Braze's push routing: an opened push goes to its "uri" deep link, else to the
// app's launcher activity.
package com.appboy.push

import android.content.Context
import android.content.Intent
import android.net.Uri

object AppboyNotificationUtils {
    fun routeUserWithNotificationOpenedIntent(context: Context, intent: Intent) {
        val uri = intent.getStringExtra("uri")
        val target = if (!uri.isNullOrBlank()) Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            else context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(target)
    }
}
