package kr.co.ixbetor.android.braze

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.appboy.push.AppboyNotificationUtils
import com.braze.support.BrazeLogger
import java.util.concurrent.TimeUnit
import kr.co.ixbetor.android.activity.ActivityMain

class CustomBroadcastReceiver : BroadcastReceiver() {

    companion object {
        private val TAG = BrazeLogger.getBrazeLogTag(CustomBroadcastReceiver::class.java)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Create push intent constants
        val packageName = context.packageName
        // Action names are prefixed with this app's package, so only broadcasts built for this
        // package match.
        val appboyPushReceivedIntent = packageName + ".intent.APPBOY_PUSH_RECEIVED"
        val appboyNotificationOpenedIntent = packageName + ".intent.APPBOY_NOTIFICATION_OPENED"
        val appboyPushDeletedIntent = packageName + ".intent.APPBOY_PUSH_DELETED"

        // Get the broadcasted intent and check the action
        val action = intent.action
        Log.d(TAG, String.format("Received intent with action %s", action))
        // Runs for every action, before any branch.
        logNotificationDuration(intent)
        // A missing nid reads as 0, and a missing uri as null.
        val nid = intent.getIntExtra("nid", 0)
        val url = intent.getStringExtra("uri")
        Log.d(TAG, String.format("%s %s", nid, url))
        // A null action matches no branch and falls to the final log.
        if (appboyPushReceivedIntent == action) {
            // A Braze-specific push notification was just received in the app's background.
            Log.d(TAG, "Received push notification.")
        } else if (appboyNotificationOpenedIntent == action) {
            // The user opened a Braze-specific push notification. We can assume that the user came into the app from the system
            // tray and thus we should perform a routing action based on the options set on the push in the Braze dashboard
            ActivityMain.receivedUrl = url
            AppboyNotificationUtils.routeUserWithNotificationOpenedIntent(context, intent)
        } else if (appboyPushDeletedIntent == action) {
            // The user deleted a Braze-specific push notification.
            Log.d(TAG, "Received push notification deleted intent.")
        } else {
            Log.d(TAG, String.format("Ignoring intent with unsupported action %s", action))
        }
    }

    private fun logNotificationDuration(intent: Intent) {
        // Without extras nothing is logged.
        val pushReceivedBundle = intent.extras ?: return
        if (pushReceivedBundle.containsKey("appboy_push_received_timestamp")) {
            val notificationReceivedTimestamp =
                pushReceivedBundle.getLong("appboy_push_received_timestamp")
            val timeNotificationActive = System.currentTimeMillis() - notificationReceivedTimestamp
            // Conversion truncates, for example 90500 ms gives 90 seconds. A clock change can make
            // the value negative.
            val secondsNotificationActive = TimeUnit.SECONDS.convert(
                timeNotificationActive,
                TimeUnit.MILLISECONDS
            )
            Log.i(
                TAG,
                "Notification active for $secondsNotificationActive seconds."
            )
        }
    }
}
