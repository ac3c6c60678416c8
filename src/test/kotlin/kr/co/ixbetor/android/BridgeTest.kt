/*
 * Drives the methods of the page's "webview" JavaScript bridge on a freshly launched ActivityMain
 * and checks each effect. An effect can be the javascript: URL the activity loads back into the
 * web view, the activity it starts, or the state left in the Braze, AppsFlyer, Sendbird, Kakao or
 * Facebook SDK. start() resets the static received URL, builds the activity from the launcher
 * intent and takes the bridge object that the web view registered. Where an SDK would reach its
 * servers or Play services, a test sets the SDK's state directly or reads its queued work by
 * reflection. stop() clears the Facebook access token so that no test sees another test's login.
 */
package kr.co.ixbetor.android

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Looper
import android.provider.Settings
import android.webkit.WebView
import com.appboy.Appboy
import com.appboy.enums.Gender
import com.appsflyer.AppsFlyerLib
import com.appsflyer.internal.AFd1kSDK
import com.appsflyer.internal.AFf1pSDK
import com.braze.BrazeUser
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.GraphRequestAsyncTask
import com.facebook.GraphResponse
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.firebase.iid.FirebaseInstanceId
import com.kakao.sdk.auth.LoginClient
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.user.UserApiClient
import com.kakao.sdk.user.model.Account
import com.kakao.sdk.user.model.Profile
import com.kakao.sdk.user.model.User
import com.sendbird.android.SendbirdChat
import com.sendbird.android.push.SendbirdPushHelper
import kr.co.ixbetor.android.activity.ActivityCameraGuide
import kr.co.ixbetor.android.activity.ActivityMain
import kr.co.ixbetor.android.api.MBridgeGuideInfo
import kr.co.ixbetor.android.fcm.MySendbirdMessagingService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.Date

/** The page's "webview" bridge calls (jobs 10 to 24), made on the running ActivityMain. */
@RunWith(AppTestRunner::class)
class BridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: ActivityMain
    private lateinit var web: WebView
    private lateinit var bridge: ActivityMain.AndroidBridge

    @Before
    fun start() {
        // receivedUrl is static and would otherwise carry a value from an earlier test into this
        // launch.
        ActivityMain.receivedUrl = null
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        main = Robolectric.buildActivity(ActivityMain::class.java, launch).setup().get()
        web = main.findViewById(R.id.webView)
        bridge = shadowOf(web).getJavascriptInterface("webview") as ActivityMain.AndroidBridge
    }

    @After
    fun stop() = AccessToken.setCurrentAccessToken(null)

    /**
     * Runs the pending main-looper tasks first, since the bridge's answer can be posted to the
     * main thread, then returns the last URL loaded; before any answer, that is still the start
     * page.
     */
    private fun page(): String {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(web).lastLoadedUrl
    }

    /** The object the page's function fn was called with (a JS literal: trailing commas allowed). */
    private fun arg(fn: String) = JSONObject(page().removePrefix("javascript:$fn(").removeSuffix(")").replace(Regex(",\\s*}"), "}"))

    /**
     * Checks done every 10 ms and runs main-looper tasks between checks; the test fails with the
     * message what if done is still false after 10 seconds.
     */
    private fun until(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue(what, System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Registers an activity named pkg.Main with the given filter in the shadow package manager, so
     * that lookups for that package or intent find an app.
     */
    private fun install(pkg: String, filter: IntentFilter) = ComponentName(pkg, "$pkg.Main").let {
        shadowOf(app.packageManager).addActivityIfNotPresent(it)
        shadowOf(app.packageManager).addIntentFilterForActivity(it, filter)
    }

    /**
     * In these tests an installed KakaoTalk package switches callLoginKakao from account login to
     * KakaoTalk login.
     */
    private fun installKakaoTalk() = install(LoginClient.KAKAO_TALK_PACKAGE, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

    /**
     * A null session makes the login fail, and the user is what the user API returns; both are set
     * on the client singletons, so each call replaces the values from the previous step.
     */
    private fun kakao(session: String?, user: User?) {
        LoginClient.instance.session = session?.let { OAuthToken(it) }
        UserApiClient.instance.user = user
    }

    @Test
    fun kakaoTalkLoginSendsProfileToPage() {
        installKakaoTalk()
        kakao("kakao-tok", User(7, Account("kim@shop.example", "010-1", com.kakao.sdk.user.model.Gender.FEMALE, Profile("Kim", "https://img.example/k.jpg"))))
        bridge.callLoginKakao()
        val me = arg("getKakaoToken")
        assertEquals(7, me.getInt("id"))
        assertEquals("Kim", me.getJSONObject("properties").getString("nickname"))
        assertEquals("https://img.example/k.jpg", me.getJSONObject("properties").getString("profile_image"))
        assertEquals("kim@shop.example", me.getJSONObject("kakao_account").getString("email"))
        assertEquals("FEMALE", me.getJSONObject("kakao_account").getString("gender"))
        assertEquals("kakao-tok", me.getString("access_token"))
    }

    @Test
    fun kakaoErrorsAndAccountLogin() {
        // Account login (no KakaoTalk): an error is only logged.
        kakao(null, null)
        bridge.callLoginKakao()
        // Nothing was sent, so the last URL is still the start page.
        assertEquals("https://www.shop.example", page())
        // Account login of a user without a Kakao account: missing values go as "null".
        kakao("acc-tok", User(8, null))
        bridge.callLoginKakao()
        val me = arg("getKakaoToken")
        assertEquals("null", me.getJSONObject("kakao_account").getString("email"))
        assertEquals("acc-tok", me.getString("access_token"))
        // KakaoTalk login error goes to the page.
        installKakaoTalk()
        kakao(null, null)
        bridge.callLoginKakao()
        assertEquals("javascript:getKakaoToken('java.lang.IllegalStateException: Kakao sign-in is not available')", page())
    }

    /**
     * A token for the app's Facebook id that differs only in its expiry, which decides between the
     * Graph request and a new login in the two tests below.
     */
    private fun facebookToken(expires: Date) =
        AccessToken("fb-tok", FacebookSdk.getApplicationId(), "42", listOf("public_profile"), null, null, null, expires, null, null)

    @Test
    fun facebookTokenGoesToMeRequestAndPage() {
        val tasks = java.util.concurrent.CopyOnWriteArrayList<Runnable>()
        val executor = FacebookSdk.getExecutor()
        FacebookSdk.setExecutor { tasks.add(it) } // Facebook's servers can't be reached: keep the request
        try {
            AccessToken.setCurrentAccessToken(facebookToken(Date(System.currentTimeMillis() + 3_600_000)))
            bridge.callLoginFacebook()
            // Takes each queued task's enclosing GraphRequestAsyncTask from its outer-instance
            // field; tasks of other kinds throw there and are skipped. Exactly one request for the
            // "me" path must be found.
            val request = tasks.mapNotNull { task ->
                runCatching { task.javaClass.getDeclaredField("this$0").apply { isAccessible = true }.get(task) as GraphRequestAsyncTask }.getOrNull()
            }.flatMap { it.requests }.single { it.graphPath == "me" }
            assertEquals("fb-tok", request.accessToken!!.token)
            assertEquals("id,name,email,gender,birthday,age_range,picture", request.parameters.getString("fields"))
            // The Graph answer, as Facebook gives it, goes to the page.
            val answer = JSONObject("""{"id":"42","name":"Kim","email":"kim@shop.example","picture":{"data":{"url":"https://img.example/f.jpg"}}}""")
            // Completes the request by hand with the answer above, since the executor never runs
            // it.
            request.callback!!.onCompleted(GraphResponse(request, null, answer.toString(), answer))
            val me = arg("getFacebookToken")
            // Compared as one ordered map string; url is taken from picture.data.url and
            // accessToken from the token, which is not in the answer.
            assertEquals("{name=Kim, userID=42, email=kim@shop.example, url=https://img.example/f.jpg, accessToken=fb-tok}",
                listOf("name", "userID", "email", "url", "accessToken").associateWith { me.getString(it) }.toString())
        } finally {
            // The executor is global, so it is restored even on failure; otherwise later tests
            // would queue their work into this list.
            FacebookSdk.setExecutor(executor)
        }
    }

    @Test
    fun facebookLoginStartsWhenTokenExpired() {
        // Expired one second ago, so the login activity is started for a result instead of a Graph
        // request being made.
        AccessToken.setCurrentAccessToken(facebookToken(Date(System.currentTimeMillis() - 1000)))
        bridge.callLoginFacebook()
        assertEquals(FacebookActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
    }

    private fun braze(): BrazeUser = Appboy.getInstance(app).getCurrentUser()!!

    @Test
    fun loginUserSetsBrazeUser() {
        // userId is a JSON number but a string in Braze. Birthday "1990" becomes dob 1990-01-01
        // and gender F becomes FEMALE. The fields without a standard attribute, plus isLogin
        // "true", go to the custom attributes.
        bridge.callSetLoginUser("""{"userId":77,"userName":"Kim","email":"kim@shop.example","area":"Seoul","gender":"F","birthday":"1990",
            "snsType":"kakao","alarmAgree":true,"adAgree":false,"lastKeyword":"bag","lastProductModel":"B1","maxPrice":50000}""")
        assertEquals(77, ActivityMain.userId)
        assertEquals("77", braze().userId)
        assertEquals(mapOf("first_name" to "Kim", "email" to "kim@shop.example", "home_city" to "Seoul", "gender" to Gender.FEMALE, "dob" to "1990-01-01"),
            braze().attributes)
        assertEquals(mapOf("snsType" to "kakao", "alarmAgree" to true, "adAgree" to false, "lastKeyword" to "bag",
            "lastProductModel" to "B1", "maxPrice" to 50000, "isLogin" to "true"), braze().customAttributes)
    }

    @Test
    fun loginUserRulesForGenderBirthYearAndMissingFields() {
        // An eight-digit birthday gives no dob, M maps to MALE, and the absent area and flags add
        // no attributes.
        bridge.callSetLoginUser("""{"userId":78,"userName":"Lee","email":"lee@shop.example","gender":"M","birthday":"19900101","snsType":"naver"}""")
        assertEquals(mapOf("first_name" to "Lee", "email" to "lee@shop.example", "gender" to Gender.MALE), braze().attributes)
        assertEquals(mapOf("snsType" to "naver", "isLogin" to "true"), braze().customAttributes)
        // An empty gender gives UNKNOWN, and a null birthday leaves dob unset.
        bridge.callSetLoginUser("""{"userId":79,"userName":"Park","email":"park@shop.example","gender":"","birthday":null,"snsType":"apple"}""")
        assertEquals(Gender.UNKNOWN, braze().attributes["gender"])
        assertNull(braze().attributes["dob"])
    }

    @Test
    fun logoutUserSetsIsLoginFalse() {
        bridge.callSetLoginUser("""{"userId":80,"userName":"Kim","email":"kim@shop.example","gender":"F","snsType":"kakao"}""")
        // Logout keeps the Braze user id and sets isLogin to the string "false", not a boolean.
        bridge.callSetLogoutUser("80")
        assertEquals("80", braze().userId)
        assertEquals("false", braze().customAttributes["isLogin"])
    }

    @Test
    fun channelUserConnectsSendbirdWithFcmTokenAndPushHandler() {
        // A phone that already has its FCM token (Firebase keeps it for 7 days in its store): no Play services call is needed.
        val store = FirebaseInstanceId::class.java.getDeclaredField("store").apply { isAccessible = true }.get(null)!!
        fun call(method: String, vararg args: String) =
            store.javaClass.getMethod(method, *Array(args.size) { String::class.java }).apply { isAccessible = true }.invoke(store, *args)
        // Saves fcm-1 as the stored token; the finally block deletes the same entry so that it
        // doesn't outlive this test.
        call("saveToken", "", "000000000000", "*", "fcm-1", "1")
        try {
            val before = SendbirdPushHelper.handler
            bridge.callSetChannelUser("u-81")
            assertEquals("u-81", SendbirdChat.currentUser!!.userId)
            assertTrue(SendbirdPushHelper.handler is MySendbirdMessagingService)
            assertNotSame(before, SendbirdPushHelper.handler)
            // The push token is registered after the connection is made, so the check waits for it
            // rather than running at once.
            until("FCM token registered") { "fcm-1" in SendbirdChat.currentUser!!.pushTokens }
        } finally {
            call("deleteToken", "", "000000000000", "*")
        }
    }

    @Test
    fun loggingBrazeEventWithProperties() {
        bridge.callLoggingBraze("view_item", """{"id":5,"name":"bag"}""")
        // customEvents holds (name, properties) pairs in log order, so the last pair is this
        // call's.
        val (event, properties) = Appboy.getInstance(app).customEvents.last()
        assertEquals("view_item", event)
        assertEquals(mapOf("id" to 5, "name" to "bag"), properties!!.properties)
    }

    /** The AppsFlyer event logged as name, from the SDK's queue (its servers can't be reached, so events wait there). */
    private fun appsFlyerEvent(name: String): Map<String, Any>? {
        // Reads the SDK's internal queue by reflection, looks through both of its collections and
        // returns the parameter map of the last queued event with this name. runCatching absorbs
        // failures while the queue is still filling, and until fails after 10 seconds.
        val lib = AppsFlyerLib.getInstance()
        val queue = (lib.javaClass.getDeclaredField("force").apply { isAccessible = true }.get(lib) as AFd1kSDK).w()
        var values: Map<String, Any>? = null
        until("AppsFlyer event $name queued") {
            values = runCatching {
                listOf("registerClient", "e").flatMap { (queue.javaClass.getDeclaredField(it).apply { isAccessible = true }.get(queue) as Collection<*>).toList() }
                    .filterIsInstance<AFf1pSDK>().map { it.registerClient }.lastOrNull { it.AFLogger == name }?.AFInAppEventParameterName
            }.getOrNull()
            values != null
        }
        return values
    }

    @Test
    fun loggingAppsflyerEventWithProperties() {
        bridge.callLoggingAppsflyer("af_purchase", """{"af_price":3,"af_content":"bag"}""")
        // The JSON number 3 arrives as an Int, not a Double.
        assertEquals(mapOf("af_price" to 3, "af_content" to "bag"), appsFlyerEvent("af_purchase"))
    }

    @Test
    fun loggingWithoutProperties() {
        // Both an empty string and the text "undefined" (what JavaScript gives for a missing
        // argument turned to a string) log the event with an empty property map.
        for (none in listOf("", "undefined")) {
            bridge.callLoggingBraze("open_$none", none)
            assertEquals("open_$none" to emptyMap<String, Any>(), Appboy.getInstance(app).customEvents.last().let { it.first to it.second!!.properties })
            bridge.callLoggingAppsflyer("af_open_$none", none)
            assertEquals(emptyMap<String, Any>(), appsFlyerEvent("af_open_$none"))
        }
    }

    /**
     * Reads the next activity started through the application; the declared non-null type fails
     * the test at once if none was started.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun sendMessageStartsSms() {
        bridge.callSendMessage("01012345678", "Hello")
        val sms = started()
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:01012345678", sms.dataString)
        assertEquals("Hello", sms.getStringExtra("sms_body"))
    }

    @Test
    fun shareProductStartsChooser() {
        bridge.callShareProduct("https://www.shop.example/products/7", """{"id":7}""")
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", send.action to send.type)
        assertEquals("https://www.shop.example/products/7", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun reviewRequestRunsToPlayStore() {
        bridge.callReviewRequest()
        // Without the Play Store the review flow fails; the app logs it and goes on.
        until("review flow answered") {
            ShadowLog.getLogsForTag("ActivityMain").any { it.msg.startsWith("reviewRequest:requestReviewFlow : com.google.android.play.core.review.ReviewException") }
        }
    }

    @Test
    fun moveToSettingOpensNotificationSettings() {
        bridge.moveToSetting()
        val settings = started()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun authPushTellsNotificationState() {
        bridge.callAuthPush()
        // The shadow notification manager starts with notifications enabled, so the first answer
        // is 'true'; disabling them changes it to 'false'.
        assertEquals("javascript:getAuthPush('true')", page())
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
        bridge.callAuthPush()
        assertEquals("javascript:getAuthPush('false')", page())
    }

    @Test
    fun authLocationSendsOneLocation() {
        // Granted first; without it the request is refused, as in the denied test below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Each call of the location client tries to reach Play services, which fail here: making the client, the request, the removal.
        fun playCalls() = ShadowLog.getLogsForTag("GoogleApiManager").count { "gms.internal.location" in it.msg }
        bridge.callAuthLocation()
        // Two logged Play calls mean the client was made and updates were requested, so the
        // callback field has been set.
        until("location client and request") { playCalls() >= 2 }
        // Play services can't deliver a location here: hand one to the callback the request registered.
        val callback = ActivityMain::class.java.getDeclaredField("mLocationCallback").apply { isAccessible = true }.get(main) as LocationCallback
        // One result is sent to the page as a JS object literal with lat and lng, and the updates
        // are then removed.
        callback.onLocationResult(LocationResult.create(listOf(Location("fused").apply { latitude = 37.5665; longitude = 126.978 })))
        assertEquals("javascript:getAuthLocation({lat: 37.5665, lng: 126.978})", page())
        until("updates removed") { playCalls() >= 3 }
    }

    @Test
    fun authLocationDeniedRequestsNothing() {
        // Without the permission the app shows a toast with this text and sends nothing to the
        // page.
        bridge.callAuthLocation()
        assertEquals("[설정] > [권한] 에서 권한을 허용할 수 있습니다.", ShadowToast.getTextOfLatestToast())
        assertEquals("https://www.shop.example", page())
    }

    @Test
    fun executeAppStartsInstalledApp() {
        // With checkActivities(true), startActivity throws when no activity matches, which lets
        // the not-installed case fail to start.
        shadowOf(app).checkActivities(true)
        install("com.partner.app", IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("partnerapp")
        })
        bridge.callExecuteApp("intent://item/5#Intent;scheme=partnerapp;package=com.partner.app;end")
        assertEquals("javascript:getExecuteApp(true)", page())
        assertEquals("partnerapp://item/5", started().dataString)
    }

    @Test
    fun executeAppNotInstalled() {
        shadowOf(app).checkActivities(true)
        // The same URI with nothing installed: the start fails and the page gets false.
        bridge.callExecuteApp("intent://item/5#Intent;scheme=partnerapp;package=com.partner.app;end")
        assertEquals("javascript:getExecuteApp(false)", page())
    }

    private fun photoGuide(id: Int, json: String): Intent {
        bridge.callPhotoGuide(id, json)
        // The guide screen is started for a result, so it appears in the activity's for-result
        // queue rather than the application's.
        return shadowOf(main).nextStartedActivityForResult.intent.also {
            assertEquals(ActivityCameraGuide::class.java.name, it.component!!.className)
        }
    }

    /**
     * Reads the extras in a fixed order with defaults that differ from the app's (-1, true, null),
     * so a missing extra shows up as a mismatch rather than passing.
     */
    private fun extras(i: Intent) = listOf(i.getIntExtra("userID", -1), i.getIntExtra("guideID", -1), i.getIntExtra("startID", -1),
        i.getStringExtra("viewMode"), i.getBooleanExtra("isLegitModel", true), i.getIntExtra("imageType", -1),
        i.getIntExtra("imageCount", -1), i.getSerializableExtra("guideImages"), i.getBooleanExtra("isRequired", true))

    @Test
    fun photoGuideStartsCameraGuideWithExtras() {
        ActivityMain.userId = 321
        val guide = photoGuide(3, """{"startId":12,"viewMode":"EDIT","isLegitModel":true,"imageType":2,"imageCount":4,"isRequired":true,
            "images":[{"photoGuideId":11,"imageUrl":"https://media.shop.example/a.jpg","isEdit":true},{"photoGuideId":12}]}""")
        // userID comes from the static ActivityMain.userId, guideID from the first argument and
        // the rest from the JSON. An image without imageUrl or isEdit gets "" and false, and each
        // image gets true as its last value.
        assertEquals(listOf(321, 3, 12, "EDIT", true, 2, 4,
            arrayListOf(MBridgeGuideInfo(11, "https://media.shop.example/a.jpg", true, true), MBridgeGuideInfo(12, "", false, true)), true), extras(guide))
    }

    @Test
    fun photoGuideDefaults() {
        ActivityMain.userId = 322
        // With "{}" every JSON-derived extra is still put, carrying the app's own defaults, so
        // none of them falls back to the defaults in extras().
        assertEquals(listOf(322, 1, 0, "PHOTO", false, 1, 0, arrayListOf<MBridgeGuideInfo>(), false), extras(photoGuide(1, "{}")))
    }
}
