package kr.co.ixbetor.android

import android.view.View
import android.webkit.WebView
import android.os.Looper
import kr.co.ixbetor.android.activity.ActivityMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import java.time.Duration

@RunWith(AppTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsSplashThenWebViewOnBaseUri() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(ActivityMain::class.java, launch).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals("https://www.shop.example", shadowOf(webView).lastLoadedUrl)
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"))
        assertNotNull(shadowOf(webView).getJavascriptInterface("webview"))
        assertTrue(webView.settings.userAgentString.endsWith(" IxbetorApp(1.0.0.221204) ANDROID"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splashBGView).visibility)
    }
}
