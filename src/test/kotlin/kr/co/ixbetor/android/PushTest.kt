/*
 * Checks how push messages and tokens reach notifications, Braze, AppsFlyer and Sendbird on
 * Robolectric. chat and msg build payloads, which are delivered either to the FCM service the
 * manifest declares or straight to SendbirdPushHelper. assertChat and assertChatRules then read
 * the posted notifications through the shadow NotificationManager. Static state held by
 * ActivityMain, the Braze FCM service, MySendbirdMessagingService and SendbirdChat outlives a
 * test, so reset clears it before each one. Braze broadcasts go through the app's receivers and
 * are judged by the activity they start and the log lines they write.
 */
package kr.co.ixbetor.android

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Looper
import com.appboy.AppboyFirebaseMessagingService
import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.sendbird.android.SendbirdChat
import com.sendbird.android.push.SendbirdPushHelper
import kr.co.ixbetor.android.activity.ActivityMain
import kr.co.ixbetor.android.activity.SchemeActivity
import kr.co.ixbetor.android.braze.CustomBroadcastReceiver
import kr.co.ixbetor.android.fcm.MySendbirdMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(AppTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * The shadow of the notification manager, read to find posted notifications by id.
     */
    private val nm = shadowOf(manager)

    @Before
    fun reset() {
        ActivityMain.receivedUrl = null
        AppboyFirebaseMessagingService.handedMessages.clear()
        MySendbirdMessagingService.pushToken = null
        // currentUser is set back to null by reflection, so a connect in one test does not carry
        // into the next.
        SendbirdChat::class.java.getDeclaredField("currentUser").apply { isAccessible = true }.set(SendbirdChat, null)
    }

    /** The FCM service the manifest declares for com.google.firebase.MESSAGING_EVENT, created as Android does. */
    @Suppress("UNCHECKED_CAST")
    private fun fcm(): FirebaseMessagingService {
        // single() fails unless exactly one service in this package handles the action.
        val info = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0).single().serviceInfo
        // Building through Robolectric runs the service's onCreate, as the system would.
        return Robolectric.buildService(Class.forName(info.name) as Class<FirebaseMessagingService>).create().get()
    }

    /**
     * Every message carries a from field, and the pairs become its data entries.
     */
    private fun msg(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { putString("from", "1234"); data.forEach { putString(it.first, it.second) } })

    /** A Sendbird payload for message id*100, channel url<id>, custom_type ct<id>. */
    private fun chat(id: Long, fields: String) = msg("sendbird" to
        """{"custom_type":"ct$id","channel":{"channel_url":"url$id"},"sender":{"name":"Kim"},"message_id":${id * 100},$fields}""")

    private fun assertChat(id: Int, title: String, text: String) {
        val n = nm.getNotification(id)
        assertEquals(title, shadowOf(n).contentTitle)
        assertEquals(text, shadowOf(n).contentText)
        assertEquals("url$id", n.channelId)
        // A notification channel named after the chat URL must exist.
        assertNotNull(manager.getNotificationChannel("url$id"))
        val tap = shadowOf(n.contentIntent)
        assertEquals(true, tap.isActivity)
        assertEquals(ComponentName(app, ActivityMain::class.java), tap.savedIntent.component)
        assertEquals("ixbetor://view?view=channels&channelId=ct$id", tap.savedIntent.dataString)
    }

    /** Title fallback, the photo line and a malformed payload, through either handler. */
    private fun assertChatRules(deliver: (RemoteMessage) -> Unit) {
        // An empty FILE message gets the fixed photo line after the sender name.
        deliver(chat(2, """"message":"","type":"FILE""""))
        assertChat(2, "Camel", "Kim: 새로운 사진이 도착했어요.")
        // A null push_title falls back to the default title, and an empty message leaves only the
        // sender prefix.
        deliver(chat(3, """"push_title":null,"message":"","type":"MESG""""))
        assertChat(3, "Camel", "Kim: ")
        // A payload without sender, message_id or type posts nothing.
        deliver(msg("sendbird" to """{"custom_type":"ct4","channel":{"channel_url":"url4"},"message":"x"}"""))
        // Unparsable JSON posts nothing and throws nothing out of the handler.
        deliver(msg("sendbird" to "{"))
        // Only ids 2 and 3 were posted.
        assertEquals(2, nm.allNotifications.size)
    }

    /**
     * The data fields for a normal chat text with a push title.
     */
    private val hello = """"push_title":"Hello","message":"hi","type":"MESG""""

    @Test
    fun fcmChatMessagePostsChatNotificationAndGoesToBraze() { // job 33
        val message = chat(123456789, hello)
        // The service posts the chat notification and hands the same message object on to Braze.
        fcm().onMessageReceived(message)
        assertEquals(1, nm.allNotifications.size)
        assertChat(123456789, "Hello", "Kim: hi")
        assertEquals(listOf(message), AppboyFirebaseMessagingService.handedMessages)
    }

    @Test
    fun fcmChatRulesAndGenericNotification() { // job 33
        val service = fcm()
        // The four chat deliveries plus the generic one are each handed on, malformed ones
        // included, which makes five.
        assertChatRules(service::onMessageReceived)
        // With gcm.n.e set to 1, the message posts notification id 0 on the default channel, with
        // the app title, and opens ActivityMain.
        val generic = msg("gcm.n.e" to "1", "gcm.n.body" to "Sale today")
        service.onMessageReceived(generic)
        val n = nm.getNotification(0)
        assertEquals("Ixbetor", shadowOf(n).contentTitle)
        assertEquals("Sale today", shadowOf(n).contentText)
        assertEquals("fcm_default_channel", n.channelId)
        assertEquals(ComponentName(app, ActivityMain::class.java), shadowOf(n.contentIntent).savedIntent.component)
        assertEquals(5, AppboyFirebaseMessagingService.handedMessages.size)
        assertEquals(generic, AppboyFirebaseMessagingService.handedMessages.last())
    }

    @Test
    fun fcmNewTokenGoesToAppsFlyerAndSendbird() { // job 34
        val service = fcm()
        // A new token goes to AppsFlyer as its uninstall token and is also kept for Sendbird.
        service.onNewToken("token-1")
        // AppsFlyer opens its "appsflyer-data" store once a process; Robolectric's process outlives this test's app.
        val appsFlyer = AppsFlyerLib.getInstance().let { af ->
            af.javaClass.declaredFields.single { it.type == SharedPreferences::class.java }
                .apply { isAccessible = true }.get(af) as SharedPreferences
        }
        assertEquals("token-1", appsFlyer.getString("afUninstallToken", null))
        // A token received before connect is registered once the user connects; later tokens are
        // added to the same list.
        SendbirdChat.connect("user-1") { _, _ -> }
        assertEquals(listOf("token-1"), SendbirdChat.currentUser!!.pushTokens)
        service.onNewToken("token-2")
        assertEquals("token-2", appsFlyer.getString("afUninstallToken", null))
        assertEquals(listOf("token-1", "token-2"), SendbirdChat.currentUser!!.pushTokens)
    }

    @Test
    fun sendbirdHandlerPostsChatNotification() { // job 35
        SendbirdPushHelper.onMessageReceived(app, chat(123456789, hello))
        assertChat(123456789, "Hello", "Kim: hi")
        // SendbirdPushHelper posts nothing for a non-Sendbird message, so the count stays at 1.
        SendbirdPushHelper.onMessageReceived(app, msg("gcm.n.e" to "1", "gcm.n.body" to "Sale today"))
        assertEquals(1, nm.allNotifications.size)
        // Clearing first lets assertChatRules count only its own two notifications.
        manager.cancelAll()
        assertChatRules { SendbirdPushHelper.onMessageReceived(app, it) }
    }

    @Test
    fun sendbirdGetPushToken() { // job 35
        // A cached token is answered at once, with no error.
        MySendbirdMessagingService.pushToken = "cached"
        var answer: Pair<String?, Exception?>? = null
        MySendbirdMessagingService.getPushToken { token, e -> answer = token to e }
        assertEquals("cached" to null, answer)

        MySendbirdMessagingService.pushToken = null
        answer = null
        MySendbirdMessagingService.getPushToken { token, e -> answer = token to e }
        // Without a cache, the answer comes from Firebase's token task, so the main looper is
        // polled for up to ten seconds.
        val deadline = System.currentTimeMillis() + 10_000
        while (answer == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Firebase's token task fails without Google Play services: no token, the error handed on.
        assertNull(answer!!.first)
        assertEquals("MISSING_INSTANCEID_SERVICE", answer!!.second!!.message)
        // A failure leaves the cache empty.
        assertNull(MySendbirdMessagingService.pushToken)
    }

    private fun broadcast(action: String, vararg extras: Pair<String, String>): Intent? {
        // Actions are namespaced under the package, and setPackage keeps the broadcast inside the
        // app.
        val intent = Intent(app.packageName + ".intent." + action).setPackage(app.packageName)
        extras.forEach { intent.putExtra(it.first, it.second) }
        app.sendBroadcast(intent)
        // Idling runs the receiver; the return value is the activity it started, or null.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun brazeOpenedPushSetsReceivedUrlAndRoutes() { // job 36
        // An opened push with a uri stores it in ActivityMain.receivedUrl and starts a VIEW intent
        // on it, which the manifest resolves to SchemeActivity.
        val started = broadcast("APPBOY_NOTIFICATION_OPENED", "uri" to "ixbetor://view?view=products&id=7")!!
        assertEquals("ixbetor://view?view=products&id=7", ActivityMain.receivedUrl)
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("ixbetor://view?view=products&id=7", started.dataString)
        assertEquals(SchemeActivity::class.java.name,
            app.packageManager.resolveActivity(started, 0)!!.activityInfo.name)
    }

    @Test
    fun brazeBroadcastBranches() { // job 36
        ActivityMain.receivedUrl = "ixbetor://main"
        // Without a uri, an opened push clears receivedUrl and starts ActivityMain.
        val launcher = broadcast("APPBOY_NOTIFICATION_OPENED")!!
        assertNull(ActivityMain.receivedUrl)
        assertEquals(ComponentName(app, ActivityMain::class.java), launcher.component)

        ActivityMain.receivedUrl = "ixbetor://main"
        val tag = "Braze.CustomBroadcastReceiver"
        // Received and deleted pushes only write a log line; they start nothing and leave
        // receivedUrl as it was set.
        for ((action, log) in listOf("APPBOY_PUSH_RECEIVED" to "Received push notification.",
                "APPBOY_PUSH_DELETED" to "Received push notification deleted intent.")) {
            ShadowLog.clear()
            assertNull(broadcast(action, "uri" to "ixbetor://other"))
            assertEquals(log, ShadowLog.getLogsForTag(tag).last().msg)
        }
        // An action outside the manifest's filter reaches the receiver only by name, and is ignored.
        app.sendBroadcast(Intent("other.ACTION").setClass(app, CustomBroadcastReceiver::class.java).putExtra("uri", "ixbetor://other"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Ignoring intent with unsupported action other.ACTION", ShadowLog.getLogsForTag(tag).last().msg)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("ixbetor://main", ActivityMain.receivedUrl)
    }
}
