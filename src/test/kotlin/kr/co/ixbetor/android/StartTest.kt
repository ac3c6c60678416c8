/*
 * Launches the app under Robolectric and checks its start-up state. It first checks the
 * application class and its SDK setup. It then builds ActivityMain from the launcher intent and
 * checks the splash, the WebView settings, the two JavaScript bridges and the first URL. Last, it
 * checks that the splash background is hidden once queued main-thread work has run.
 */
package kr.co.ixbetor.android

import android.os.Looper
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import com.facebook.FacebookSdk
import com.kakao.sdk.common.KakaoSdk
import com.sendbird.android.SendbirdChat
import com.sendbird.android.push.SendbirdPushHelper
import kr.co.ixbetor.android.activity.ActivityMain
import kr.co.ixbetor.android.fcm.MySendbirdMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(AppTestRunner::class)
class StartTest {
    @Test
    fun appStartSetsUpSdksAndMainScreenLoadsBaseUri() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is GlobalApplication)
        assertEquals(app.getString(R.string.kakao_app_key), KakaoSdk.appKey)
        assertEquals("YOUR_SENDBIRD_APP_ID", SendbirdChat.appId)
        assertTrue(SendbirdPushHelper.handler is MySendbirdMessagingService)

        // getLaunchIntentForPackage gives null when no activity declares the launcher filter, so
        // the !! fails the test here first.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup runs create, start, post-create and resume, and makes the window visible, so every
        // check below sees the state after the first resume.
        val activity = Robolectric.buildActivity(ActivityMain::class.java, launch).setup().get()
        assertTrue(FacebookSdk.isInitialized())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splashView).visibility)

        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals("https://www.shop.example", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is kr.co.ixbetor.android.interface_.WebAppInterface)
        assertTrue(shadowOf(webView).getJavascriptInterface("webview") is ActivityMain.AndroidBridge)
        with(webView.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled && javaScriptCanOpenWindowsAutomatically)
            assertEquals(WebSettings.LOAD_NO_CACHE, cacheMode)
            assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, mixedContentMode)
            assertTrue(userAgentString.endsWith(" IxbetorApp(1.0.0.221204) ANDROID"))
        }
        assertEquals(webView, ActivityMain.currentWebView)

        // Advancing the paused main looper by 1.6 s runs each delayed post due by then, and one of
        // them must hide the splash background; the checks above ran before any of them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splashBGView).visibility)
    }
}
