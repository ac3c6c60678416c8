/*
 * Handles pushes delivered through Sendbird's push handler and posts them as notifications.
 * onMessageReceived parses the message's "sendbird" JSON into a title, a "name: text" body, a
 * channel URL, a custom type and a shortened message id. sendNotification then posts it on an
 * Android channel keyed by that URL. The companion holds the current push token, written by
 * onNewToken and by getPushToken. getPushToken returns the cached value, or fetches it from
 * SendbirdPushHelper when nothing is cached.
 */
package kr.co.ixbetor.android.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.RemoteMessage
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.push.SendbirdPushHandler
import com.sendbird.android.push.SendbirdPushHelper

import kr.co.ixbetor.android.R
import kr.co.ixbetor.android.activity.ActivityMain

import org.json.JSONException
import org.json.JSONObject

class MySendbirdMessagingService : SendbirdPushHandler() {

    override fun onMessageReceived(context: Context, remoteMessage: RemoteMessage) {
        Log.i("[SENDBIRD] onMessageReceived", remoteMessage.toString())
        try {
            // Messages without a "sendbird" entry return here with no notification.
            val sendbird = remoteMessage.data["sendbird"] ?: return
            // Malformed JSON or a missing key raises JSONException, caught below, where it is only
            // printed.
            val sendbirdJson = JSONObject(sendbird)
            val sendbirdCustomType = sendbirdJson.getString("custom_type")
            val sendbirdChannel = sendbirdJson.get("channel") as JSONObject
            val sendbirdUrl = sendbirdChannel.get("channel_url") as String
            val sendbirdSender = sendbirdJson.get("sender") as JSONObject
            val sendbirdSenderName = sendbirdSender.getString("name")
            // An absent key or a JSON null push_title both yield the fixed title "Camel".
            val sendbirdTitle = if (sendbirdJson.isNull("push_title")) {
                "Camel"
            } else {
                sendbirdJson.get("push_title") as String
            }
            val sendbirdMessage = sendbirdJson.get("message") as String
            // Dropping two digits by integer division narrows the id for Int use, e.g. 12345678999
            // gives 123456789. This is the notification id and request code.
            val sendbirdMessageId = (sendbirdJson.getLong("message_id") / 100).toInt()
            val sendbirdType = sendbirdJson.get("type") as String
            // A FILE message with empty text shows a fixed Korean line after the sender name
            // instead of nothing.
            sendNotification(
                    context,
                    sendbirdTitle,
                    sendbirdSenderName + ": " + if (sendbirdMessage.isEmpty() && sendbirdType == "FILE") "새로운 사진이 도착했어요." else sendbirdMessage,
                    sendbirdUrl,
                    sendbirdCustomType,
                    sendbirdMessageId
            )
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Fixed answers to a setting SendbirdPushHandler reads from its subclass.
     */
    override fun alwaysReceiveMessage(): Boolean {
        return true
    }

    override fun isUniquePushToken(): Boolean {
        return false
    }

    override fun onNewToken(newToken: String) {
        // Writes the shared companion field, so later getPushToken calls answer from it without
        // fetching.
        pushToken = newToken
    }

    /**
     * Uses the passed context for the intent, builder and manager. The tap deep link carries
     * channelId (the custom_type), the Android channel is channelUrl, and messageId is both
     * request code and notification id.
     */
    private fun sendNotification(
            context: Context,
            messageTitle: String,
            messageBody: String,
            channelUrl: String,
            channelId: String,
            messageId: Int
    ) {
        val targetIntent = Intent(context, ActivityMain::class.java)
        targetIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        targetIntent.data = Uri.parse("ixbetor://view?view=channels&channelId=" + channelId)
        // The per-message request code keeps each PendingIntent distinct.
        val contentIntent = PendingIntent.getActivity(context, messageId, targetIntent, PendingIntent.FLAG_IMMUTABLE)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Priority and defaults apply only below Android O; newer versions use the channel
        // importance.
        val builder = NotificationCompat.Builder(context, channelUrl)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(contentIntent)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // One Android channel per Sendbird channel URL. Recreating an existing channel keeps
            // its current importance.
            val channel = NotificationChannel(
                    channelUrl,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        // Reusing a messageId replaces the earlier notification with that id.
        notificationManager.notify(messageId, builder.build())
    }

    companion object {
        /**
         * Shared by all instances; null or empty means no token has been loaded yet.
         */
        var pushToken: String? = null

        fun getPushToken(callback: (token: String?, e: SendbirdException?) -> Unit) {
            // A non-empty cached token is returned at once with no error.
            if (pushToken.isNullOrEmpty().not()) {
                callback(pushToken, null)
            } else {
                // Push token is not loaded.
                SendbirdPushHelper.getPushToken { token, e ->
                    token?.let {
                        // A null token leaves the cache unchanged, so the callback may get the old
                        // value, or null, together with the error.
                        pushToken = token
                    }
                    callback(pushToken, e)
                }
            }
        }
    }
}
