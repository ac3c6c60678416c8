/*
 * Receives Firebase Cloud Messaging pushes, turns them into system notifications, and forwards
 * each new registration token to AppsFlyer and Sendbird. onMessageReceived parses a Sendbird JSON
 * data payload and passes the pieces to the five-argument sendNotification. It posts any
 * notification payload through the one-argument overload, then hands the message to Braze. Both
 * overloads build a NotificationCompat notification, create its channel on Android O and later,
 * and post it through NotificationManager. They differ in channel, notification id and tap intent.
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

import com.appboy.AppboyFirebaseMessagingService
import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.sendbird.android.SendbirdChat

import kr.co.ixbetor.android.R
import kr.co.ixbetor.android.activity.ActivityMain

import org.json.JSONException
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")

        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)

            // Called for every non-empty data payload, and it only writes a log line.
            scheduleJob()

            try {
                // Only a payload with a "sendbird" key posts a chat notification; other data
                // payloads get none from this branch.
                if (remoteMessage.data.containsKey("sendbird")) {
                    val sendbird = remoteMessage.data["sendbird"] as String
                    // Malformed JSON or a missing key throws JSONException, which is caught below.
                    // No chat notification is posted, but the notification payload and Braze steps
                    // still run.
                    val sendbirdJson = JSONObject(sendbird)
                    val sendbirdCustomType = sendbirdJson.getString("custom_type")
                    val sendbirdChannel = sendbirdJson.get("channel") as JSONObject
                    val sendbirdUrl = sendbirdChannel.get("channel_url") as String
                    val sendbirdSender = sendbirdJson.get("sender") as JSONObject
                    val sendbirdSenderName = sendbirdSender.getString("name")
                    // isNull is true both for an absent key and for JSON null, so either case
                    // gives the fixed title "Camel".
                    val sendbirdTitle = if (sendbirdJson.isNull("push_title")) {
                        "Camel"
                    } else {
                        sendbirdJson.get("push_title") as String
                    }
                    val sendbirdMessage = sendbirdJson.get("message") as String
                    // Integer division drops the last two digits before narrowing to Int, e.g.
                    // 98765432100 becomes 987654321. That value serves as both the notification id
                    // and the PendingIntent request code.
                    val sendbirdMessageId = (sendbirdJson.getLong("message_id") / 100).toInt()
                    val sendbirdType = sendbirdJson.get("type") as String
                    // The body reads "name: text". A FILE message with empty text gets the fixed
                    // Korean line instead of an empty string.
                    sendNotification(
                            sendbirdTitle,
                            sendbirdSenderName + ": " + if (sendbirdMessage.isEmpty() && sendbirdType == "FILE") "새로운 사진이 도착했어요." else sendbirdMessage,
                            sendbirdUrl,
                            sendbirdCustomType,
                            sendbirdMessageId
                    )
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            Log.d(TAG, "Message Notification Body: ${it.body}")
            // A null body posts an empty text. This can post alongside the chat notification
            // above for the same message.
            sendNotification(it.body.orEmpty())
        }

        // Runs after both notification branches, so Braze receives the message whatever was posted
        // above.
        AppboyFirebaseMessagingService.handleBrazeRemoteMessage(this, remoteMessage)
    }

    private fun scheduleJob() {
        Log.d(TAG, "scheduleJob")
    }

    private fun handleNow() {
        Log.d(TAG, "handleNow.")
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(messageBody: String) {
        val intent = Intent(this, ActivityMain::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(
                this,
                0 /* Request code */,
                intent,
                PendingIntent.FLAG_ONE_SHOT
        )

        // One resource-defined channel id is shared by every plain notification.
        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_noti)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

        val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves its user-visible importance unchanged,
            // so this can run on every post.
            val channel = NotificationChannel(
                    channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        // The fixed id 0, together with request code 0 above, makes each new plain notification
        // replace the previous one rather than stack.
        notificationManager.notify(0, notificationBuilder.build())
    }

    /**
     * Posts a chat notification whose tap opens ActivityMain with a deep link built from
     * channelId, which receives the Sendbird custom_type. channelUrl serves as the Android channel
     * id, and messageId is both request code and notification id.
     */
    private fun sendNotification(
            messageTitle: String,
            messageBody: String,
            channelUrl: String,
            channelId: String,
            messageId: Int
    ) {
        val targetIntent = Intent(this, ActivityMain::class.java)
        // SINGLE_TOP hands the intent to an existing ActivityMain on top of the stack instead of
        // starting a new instance.
        targetIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        targetIntent.data = Uri.parse("ixbetor://view?view=channels&channelId=" + channelId)
        // The messageId request code keeps this PendingIntent separate from those of other
        // messages.
        val contentIntent = PendingIntent.getActivity(this, messageId, targetIntent, PendingIntent.FLAG_IMMUTABLE)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // PRIORITY_HIGH and DEFAULT_ALL govern only below Android O; from O on, the channel's
        // IMPORTANCE_DEFAULT decides.
        val builder = NotificationCompat.Builder(baseContext, channelUrl)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(contentIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each Sendbird channel URL becomes its own Android notification channel, all sharing
            // the same visible name.
            val channel = NotificationChannel(
                    channelUrl,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        // A later message with the same shortened id replaces this notification; different ids
        // stack.
        notificationManager.notify(messageId, builder.build())
    }

    /**
     * Called when the FCM registration token is updated or initially generated.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The token goes to AppsFlyer for uninstall tracking and to Sendbird for chat pushes, and
        // Sendbird's callback result is discarded.
        AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, token)
        SendbirdChat.registerPushToken(token) { _, _ ->
            // The registration result is not used.
        }
    }

    companion object {

        private const val TAG = "MyFirebaseMsgService"
    }
}
