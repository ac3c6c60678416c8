package kr.co.ixbetor.android

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.util.Pair
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Toast
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLink
import com.appsflyer.deeplink.DeepLinkResult
import com.appsflyer.internal.AFb1vSDK
import kr.co.ixbetor.android.activity.ActivityMain
import kr.co.ixbetor.android.activity.SchemeActivity
import kr.co.ixbetor.android.interface_.WebAppInterface
import kr.co.ixbetor.android.utils.PREF_LAST_ACCESS_DATE
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.time.Duration

@RunWith(AppTestRunner::class)
@Config(shadows = [WebViewFileChooserParams::class])
class WebShellTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val base = "https://www.shop.example"

    @Before
    fun reset() {
        // receivedUrl is static on ActivityMain, so a value left by one test would otherwise reach
        // the next test's resume.
        ActivityMain.receivedUrl = null
    }

    private fun start(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(ActivityMain::class.java, intent).setup()

    private fun web(a: Activity) = a.findViewById<WebView>(R.id.webView)
    private fun started() = shadowOf(app).nextStartedActivity
    /**
     * Each started() call removes one queued intent and gives null once the queue is empty. This
     * loop empties it, for example of what ActivityMain starts while launching, so later checks
     * see only new intents.
     */
    private fun drain() { while (started() != null) Unit }
    private fun assertMain(i: Intent?) = assertEquals(ActivityMain::class.java.name, i!!.component!!.className)
    /**
     * Capital DD is the day of the year, not of the month: on 10 February it gives 41, so the
     * stored values are day-of-year numbers.
     */
    private fun today() = SimpleDateFormat("DD").format(System.currentTimeMillis()).toInt()
    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(app)

    // 2: the cache rule
    @Test
    fun lastAccessMoreThan7DaysAgoClearsCacheAndStoresToday() {
        val t = today()
        // Stores a day 8 away, back or ahead: day 41 stores 33, and day 3 stores 11. Either one is
        // expected to clear the cache and store today's number.
        prefs().edit().putString(PREF_LAST_ACCESS_DATE, "${if (t > 8) t - 8 else t + 8}").commit()
        val w = web(start().get())
        assertTrue(shadowOf(w).wasClearCacheCalled())
        assertEquals("$t", prefs().getString(PREF_LAST_ACCESS_DATE, null))
    }

    @Test
    fun lastAccessWithin7DaysKeepsCache() {
        val t = today()
        // Distances of 0 and 7 both keep the cache, and the stored day stays the old one instead
        // of becoming today.
        for (day in listOf(t, if (t > 7) t - 7 else t + 7)) {
            prefs().edit().putString(PREF_LAST_ACCESS_DATE, "$day").commit()
            assertFalse(shadowOf(web(start().get())).wasClearCacheCalled())
            assertEquals("$day", prefs().getString(PREF_LAST_ACCESS_DATE, null))
        }
    }

    private fun link(url: String, taskRoot: Boolean = true): SchemeActivity {
        val c = Robolectric.buildActivity(SchemeActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        // Set before setup, so SchemeActivity already sees this value while it is being created
        // and deciding where the link goes.
        shadowOf(c.get()).setIsTaskRoot(taskRoot)
        return c.setup().get()
    }

    // 3: ixbetor:// links
    @Test
    fun linkAsTaskRootOpensMainOnItsView() {
        val scheme = link("ixbetor://view?view=products&id=7")
        assertTrue(scheme.isFinishing)
        // Pops until the queue is empty and keeps the final intent, which must be the one for
        // ActivityMain.
        val intent = generateSequence { started() }.last()
        assertMain(intent)
        assertEquals("ixbetor://view?view=products&id=7", intent.dataString)
        // The loaded URL is the base, then / and the view value, then the link's query:
        // view=products&id=7 gives /products?view=products&id=7.
        assertEquals("$base/products?view=products&id=7", shadowOf(web(start(intent).get())).lastLoadedUrl)
    }

    @Test
    fun linkToRunningMainLoadsOnResume() {
        val main = start()
        val w = web(main.get())
        // A link delivered to the paused activity is loaded on resume. Its data is then cleared
        // from the activity's intent, so a later resume does not load it again.
        main.pause().newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("ixbetor://view?view=chat&room=2"))).resume()
        assertEquals("$base/chat?view=chat&room=2", shadowOf(w).lastLoadedUrl)
        assertNull(main.get().intent.data)

        main.pause()
        // Not being task root, SchemeActivity only records the link in receivedUrl. Main loads it
        // on resume and clears it, and a link with no view value loads just the base.
        link("ixbetor://view?id=3", taskRoot = false)
        assertEquals("ixbetor://view?id=3", ActivityMain.receivedUrl)
        main.resume()
        assertEquals(base, shadowOf(w).lastLoadedUrl)
        assertNull(ActivityMain.receivedUrl)
    }

    /**
     * A null json hands the listener a DeepLinkResult whose deep link is null.
     */
    private fun appsFlyer(json: String?) {
        // the listener GlobalApplication subscribed
        (AppsFlyerLib.getInstance() as AFb1vSDK).AFInAppEventType().afErrorLog().valueOf.onDeepLinking(DeepLinkResult(json?.let { DeepLink.AFInAppEventType(JSONObject(it)) }, null))
    }

    // 4: AppsFlyer deep links
    @Test
    fun deferredDeepLinkOpensMainOnItsValue() {
        val main = start()
        drain()
        main.pause()
        // A deferred link with a value sets receivedUrl to that value and starts ActivityMain with
        // FLAG_ACTIVITY_NEW_TASK; on resume, main loads /events?view=events.
        appsFlyer("""{"is_deferred":true,"deep_link_value":"ixbetor://view?view=events"}""")
        assertEquals("ixbetor://view?view=events", ActivityMain.receivedUrl)
        val intent = started()
        assertMain(intent)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        main.resume()
        assertEquals("$base/events?view=events", shadowOf(web(main.get())).lastLoadedUrl)
    }

    @Test
    fun deepLinkKinds() {
        start()
        drain()
        appsFlyer("""{"is_deferred":true}""")
        assertEquals("ixbetor://main", ActivityMain.receivedUrl)
        assertMain(started())
        ActivityMain.receivedUrl = null
        appsFlyer("""{"is_deferred":false,"deep_link_value":"ixbetor://view?view=x"}""")
        assertNull(ActivityMain.receivedUrl)
        assertMain(started())
        appsFlyer(null)
        assertNull(started())
    }

    // 5: link routing
    private fun install(pkg: String, scheme: String) {
        val c = ComponentName(pkg, "$pkg.Main")
        // Registers an activity whose filter accepts VIEW with the default and browsable
        // categories for the scheme, so such links resolve to it.
        shadowOf(app.packageManager).addActivityIfNotPresent(c)
        shadowOf(app.packageManager).addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme(scheme)
        })
    }

    /**
     * Calls the WebViewClient as the WebView would for a main-frame GET with a gesture. True means
     * the shell handled the URL itself; false means the WebView loads it.
     */
    private fun route(w: WebView, url: String) = shadowOf(w).webViewClient.shouldOverrideUrlLoading(w, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    })

    private fun routing(): WebView {
        val w = web(start().get())
        drain()
        // With checkActivities on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, instead of just recording it.
        shadowOf(app).checkActivities(true)
        shadowOf(w).pushEntryToHistory(base)
        return w
    }

    @Test
    fun appLinksOpenTheAppOtherUrlsStayInWebView() {
        val w = routing()
        install("com.partner", "partner")
        assertTrue(route(w, "intent://item/5#Intent;scheme=partner;package=com.partner;end"))
        val intent = started()
        assertEquals("partner://item/5", intent.dataString)
        assertEquals("com.partner", intent.`package`)
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertFalse(route(w, "$base/products/1"))
        assertNull(started())
    }

    @Test
    fun intentLinkWithoutAppFallsBack() {
        val w = routing()
        install("com.android.vending", "market")
        val fallback = "intent://x#Intent;scheme=partner;package=com.partner;S.browser_fallback_url=https%3A%2F%2Fapps.example%2Fget%3Fid%3Dcom.partner;end"
        assertTrue(route(w, fallback))
        assertEquals("https://play.google.com/store/apps/details?id=com.partner", shadowOf(w).lastLoadedUrl)
        install("com.browser", "https")
        // Once an https app exists, the decoded fallback is started outside the WebView. Without
        // any fallback, the market link for the package is started.
        assertTrue(route(w, fallback))
        assertEquals("https://apps.example/get?id=com.partner", started().dataString)
        assertTrue(route(w, "intent://x#Intent;scheme=partner;package=com.partner;end"))
        assertEquals("market://details?id=com.partner", started().dataString)
    }

    @Test
    fun appSchemesOpenTheirPackageOrTheFallback() {
        val w = routing()
        // Each case first runs with nothing installed: the fallback loads in the WebView and
        // nothing starts. The towneers link carries its fallback as a browserFallbackUrl query
        // parameter instead.
        val fb = "#Intent;S.browser_fallback_url=https%3A%2F%2Fm.example%2Ffb;end"
        for ((url, pkg) in listOf(
            "nidlogin://login$fb" to null, "naversearchapp://search$fb" to "com.nhn.android.search",
            "towneers://home?browserFallbackUrl=https://m.example/fb" to "com.towneers.www",
            "bunjang://goto$fb" to "kr.co.quicket", "hellomarket://item$fb" to "com.tuck.hellomarket",
            "koodon://main$fb" to "com.koodon.android"
        )) {
            val scheme = url.substringBefore(':')
            assertTrue(route(w, url))
            assertEquals(url, "https://m.example/fb", shadowOf(w).lastLoadedUrl)
            assertNull(started())
            // nidlogin expects no package, so its scheme is installed under com.nhn and the
            // started intent must carry no package.
            install(pkg ?: "com.nhn", scheme)
            shadowOf(w).pushEntryToHistory("$base/p")
            val back = shadowOf(w).goBackInvocations
            assertTrue(route(w, url))
            val intent = started()
            assertEquals(url, scheme, intent.scheme)
            assertEquals(url, pkg, intent.`package`)
            // After the app is started, the WebView goes back once from the pushed page, except
            // for nidlogin, where the back count does not change.
            assertEquals(url, if (pkg == null) back else back + 1, shadowOf(w).goBackInvocations)
        }
    }

    @Test
    fun linksWithoutAppOrFallback() {
        val w = routing()
        // tel and smsto are handled even when nothing resolves them, and nothing is started.
        assertTrue(route(w, "tel:0212345678"))
        assertTrue(route(w, "smsto:01012345678"))
        assertNull(started())
        install("com.android.dialer", "tel")
        assertTrue(route(w, "tel:0212345678"))
        assertEquals("tel:0212345678", started().dataString)
        install("com.android.vending", "market")
        assertTrue(route(w, "market://details?id=com.partner"))
        assertEquals("market://details?id=com.partner", started().dataString)
        // Without a fallback, a missing naversearchapp leads to the market page of
        // com.nhn.android.search.
        assertTrue(route(w, "naversearchapp://search"))
        assertEquals("market://details?id=com.nhn.android.search", started().dataString)
        w.loadUrl(base)
        assertTrue(route(w, "nidlogin://login"))
        assertTrue(route(w, "bunjang://goto"))
        // These two have neither an app nor a fallback. They start nothing, not even a market
        // link, and the WebView stays on the base.
        assertNull(started())
        assertEquals(base, shadowOf(w).lastLoadedUrl)
    }

    // 6: window.open and back
    private fun open(w: WebView): WebView {
        val transport = w.WebViewTransport()
        // With isDialog false and a user gesture, onCreateWindow must accept and put the new
        // WebView into the transport carried by the message.
        assertTrue(shadowOf(w).webChromeClient.onCreateWindow(w, false, true, Handler(Looper.getMainLooper()).obtainMessage(0, transport)))
        return transport.webView
    }

    @Test
    fun windowOpenAddsChildUntilBackOrClose() {
        val main = start().get()
        val w = web(main)
        val root = main.findViewById<ViewGroup>(R.id.webRoot)
        val n = root.childCount
        val child = open(w)
        assertEquals(child, root.getChildAt(n))
        assertEquals(child, ActivityMain.currentWebView)
        main.onBackPressed()
        // The child is removed by delayed work, so the looper is advanced one second before the
        // views are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(n, root.childCount)
        assertEquals(w, ActivityMain.currentWebView)
        val popup = open(w)
        // The bridge stays with the shop's pages: a popup that leaves them loses it until it is back.
        assertFalse(route(popup, "https://other.example/p"))
        assertNull(shadowOf(popup).getJavascriptInterface("webview"))
        assertFalse(route(popup, "$base/p"))
        assertTrue(shadowOf(popup).getJavascriptInterface("webview") is ActivityMain.AndroidBridge)
        shadowOf(popup).webChromeClient.onCloseWindow(popup)
        assertEquals(n, root.childCount)
        assertEquals(w, ActivityMain.currentWebView)
        var granted: List<Any>? = null
        // The callback arguments are origin, allow and retain. The shop's origin is allowed and
        // remembered, while the other origin is refused, though that answer is still remembered.
        shadowOf(w).webChromeClient.onGeolocationPermissionsShowPrompt(base, GeolocationPermissions.Callback { o, a, r -> granted = listOf(o, a, r) })
        assertEquals(listOf(base, true, true), granted)
        shadowOf(w).webChromeClient.onGeolocationPermissionsShowPrompt("https://other.example/", GeolocationPermissions.Callback { o, a, r -> granted = listOf(o, a, r) })
        assertEquals(listOf("https://other.example/", false, true), granted)
    }

    @Test
    fun backGoesBackThenAsksTwiceWithin2sToClose() {
        val main = start().get()
        val w = web(main)
        listOf(base, "$base/p").forEach { shadowOf(w).pushEntryToHistory(it) }
        main.onBackPressed()
        assertEquals(1, shadowOf(w).goBackInvocations)
        main.onBackPressed()
        // After one back step in the WebView with no toast, the press with no history left only
        // shows the exit prompt.
        assertEquals("종료하시려면 뒤로가기 버튼을 한번 더 눌러주세요.", ShadowToast.getTextOfLatestToast())
        Thread.sleep(2100) // the handler reads the wall clock
        main.onBackPressed()
        // More than 2 s after the prompt, a press shows the prompt again instead of closing. The
        // next press within 2 s finishes the activity.
        assertFalse(main.isFinishing)
        assertEquals(2, ShadowToast.shownToastCount())
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    // 7: file chooser
    private class Params(val capture: Boolean) : FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    private fun choose(main: ActivityMain, capture: Boolean, result: Int, data: Intent?): kotlin.Pair<Intent, List<Any?>> {
        val got = mutableListOf<Any?>()
        val w = web(main)
        shadowOf(w).webChromeClient.onShowFileChooser(w, ValueCallback { got.add(it?.toList()) }, Params(capture))
        // The shell must start its picker for a result. receiveResult then feeds the given result
        // code and data back through onActivityResult.
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        shadowOf(main).receiveResult(intent, result, data)
        return intent to got
    }

    @Test
    fun fileChooserCameraHandsCaptureToPage() {
        val main = start().get()
        // RESULT_OK with no data still hands the page the output URI that the shell put into the
        // capture intent: a FileProvider content URI for files/capture.png.
        val (intent, got) = choose(main, true, Activity.RESULT_OK, null)
        val uri = Uri.parse("content://kr.co.ixbetor.android.fileprovider/files/capture.png")
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        assertEquals(uri, intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))
        assertEquals(listOf(listOf(uri)), got)
    }

    @Test
    fun filePickerHandsPickOrNullToPage() {
        val main = start().get()
        val picked = Uri.parse("content://media/external/images/media/9")
        val (intent, got) = choose(main, false, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(Intent.ACTION_CHOOSER, intent.action)
        val pick = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("*/*", pick.type)
        assertEquals(listOf(listOf(picked)), got)
        // A cancelled pick still answers the page once, with null.
        assertEquals(listOf(null), choose(main, false, Activity.RESULT_CANCELED, null).second)
    }

    // 8: downloads
    private fun download(main: ActivityMain): DownloadManager {
        CookieManager.getInstance().setCookie(base, "sid=42")
        // The arguments are URL, user agent, content disposition, MIME type and length; the
        // filename in the content disposition becomes the request title.
        shadowOf(web(main)).downloadListener.onDownloadStart("$base/files/r.pdf", "UA", "attachment; filename=r.pdf", "application/pdf", 10)
        return app.getSystemService(DownloadManager::class.java)
    }

    @Test
    fun downloadWithStoragePermissionIsEnqueued() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val dm = shadowOf(download(start().get()))
        assertEquals(1, dm.requestCount)
        val request = shadowOf(dm.getRequest(0))
        assertEquals(Uri.parse("$base/files/r.pdf"), request.uri)
        assertEquals("r.pdf", request.title)
        // The cookie set for the base and the listener's user agent both come back as request
        // headers.
        assertTrue(request.requestHeaders.containsAll(listOf(Pair("cookie", "sid=42"), Pair("User-Agent", "UA"))))
    }

    @Test
    fun downloadWithoutPermissionEnqueuesNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertEquals(0, shadowOf(download(start().get())).requestCount)
    }

    // 9: the page's toast
    @Test
    fun sendEventShowsLongToast() {
        val w = web(start().get())
        (shadowOf(w).getJavascriptInterface("Android") as WebAppInterface).sendEvent("saved")
        // The page's sendEvent text is shown unchanged, with the long duration.
        assertEquals("saved", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
    }
}
