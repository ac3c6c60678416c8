/*
 * Hosts the shop's mobile site in a WebView and connects that page to native features: social
 * logins, analytics, chat push registration, file and camera uploads, location, sharing and
 * opening other apps. Most results go back to the page by loading javascript: URLs into
 * currentWebView, and pages call in through the AndroidBridge object registered as "webview".
 * Popups opened by the page are extra WebViews stacked over the main one. The companion's
 * childView stack and currentWebView record which view is on top, and the back key, onCloseWindow
 * and every callback depend on that. The photo-guide flow starts a camera activity, copies its
 * results into arrList, then uploads the images one after another and reports the final URLs to
 * the page.
 */
package kr.co.ixbetor.android.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.appboy.Appboy
import com.appboy.enums.Gender
import com.appboy.enums.Month
import com.appboy.models.outgoing.AppboyProperties
import com.appsflyer.AppsFlyerLib
import com.braze.BrazeUser
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.appevents.AppEventsLogger
import com.facebook.applinks.AppLinkData
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermission
import com.kakao.sdk.auth.LoginClient
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.user.UserApiClient
import com.sendbird.android.SendbirdChat
import com.sendbird.android.push.SendbirdPushHelper

import java.io.File
import java.io.Serializable
import java.net.URISyntaxException
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Stack
import java.util.TimeZone

import kr.co.ixbetor.android.R
import kr.co.ixbetor.android.api.ApiService
import kr.co.ixbetor.android.api.MBridgeGuideInfo
import kr.co.ixbetor.android.api.MGuideInfo
import kr.co.ixbetor.android.databinding.ActivityMainBinding
import kr.co.ixbetor.android.fcm.MySendbirdMessagingService
import kr.co.ixbetor.android.interface_.WebAppInterface
import kr.co.ixbetor.android.utils.PrefUtils

import okhttp3.HttpUrl

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Most state lives in the companion object, so currentWebView, childView, userId and the
 * file-chooser callbacks are shared process-wide and outlive any single instance of this activity.
 */
class ActivityMain : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Used only to run the splash fade-out one second after setInit.
     */
    private var handler: Handler? = null
    var isStart = true

    /**
     * Points at the same host as baseUri; apiService is built from it once per activity instance
     * and used only by setToken.
     */
    private var retrofit: Retrofit = Retrofit.Builder()
        .baseUrl("https://www.shop.example/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    private var apiService: ApiService? = retrofit.create(ApiService::class.java)

    companion object {
        // prefUtils and context are lateinit and only assigned in setInit, so anything that reads
        // them, such as the bridge methods that use context, must run after onCreate.
        lateinit var prefUtils: PrefUtils
        lateinit var context: Context
        lateinit var callback: OAuthToken
        // CookieManager is a process-wide singleton, so turning cookies on here affects every
        // WebView in the app.
        private val cookieManager = CookieManager.getInstance()

        var webViewPop: WebView? = null
        // Holds the views that sit below currentWebView. setWebView pushes the main view first and
        // onCreateWindow pushes whatever was current before adding a popup. With one popup open
        // the stack is [main, main] and current is the popup; closing it pops main, leaving
        // [main].
        private var childView: Stack<WebView>? = null
        // Every javascript: callback in this class goes to this view, so results reach the popup
        // on top when one is open, not the main page.
        var currentWebView: WebView? = null

        var backPressCloseHandler: BackPressCloseHandler? = null
        // onResume prefers this over the activity intent's data and resets it to null after
        // handling an ixbetor link, so the same link is not loaded again on the next resume.
        var receivedUrl: String? = null

        private const val TAG = "ActivityMain"

        // 파일 업로드
        private var filePathCallbackNormal: ValueCallback<Uri>? = null
        // Only one chooser request per API style can be pending. Each is cleared after
        // onActivityResult hands it a value.
        private var filePathCallbackLollipop: ValueCallback<Array<Uri>>? = null
        var mWebSettings: WebSettings? = null

        // Set by runCamera to the file the camera app writes into. onActivityResult falls back to
        // it when the result intent carries no data.
        private var cameraImageUri: Uri? = null

        // Request codes that onActivityResult uses to tell the old-style file chooser result from
        // the newer one.
        private const val FILECHOOSER_NORMAL_REQ_CODE = 1
        private const val FILECHOOSER_LOLLIPOP_REQ_CODE = 2

        // Facebook
        var callbackManager: CallbackManager = CallbackManager.Factory.create()

        // Replaced by setLoginUser once the page reports a user. Read when starting the camera
        // guide and when naming uploaded files.
        var userId = 10000;

        // Has no trailing slash, so paths are joined as "${baseUri}/path".
        var baseUri = "https://www.shop.example"

        // Builds an intent for this activity with SINGLE_TOP, CLEAR_TOP and CLEAR_TASK set, asking
        // the system to reuse or replace existing instances instead of stacking a new one on top.
        fun getIntent(context: Context): Intent {
            val intent = Intent(context, ActivityMain::class.java)
            intent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            )

            return intent
        }

        /** 쇼핑몰(baseUri)과 scheme, host가 같은 url인지 */
        fun isShopUrl(url: String?): Boolean {
            val shop = Uri.parse(baseUri)
            val uri = Uri.parse(url ?: "")
            return uri.scheme == shop.scheme && uri.host == shop.host
        }

        // Adds the BROWSABLE category and clears component and selector. An intent parsed from a
        // web URL can then resolve only to activities that accept browsable links, never to a
        // specific component named inside the URL.
        private fun restrictToBrowsable(intent: Intent): Intent {
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            return intent
        }
    }


    /**
     * setInit must run before setWebView, because setWebView reads prefUtils and pushes onto
     * childView, which setInit creates. setLocation must run before any page calls
     * callAuthLocation, because it initializes the lateinit mLocationRequest.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 메시지 수신.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            mMessageReceiver, IntentFilter("getCameraGuide"));


        // The binding must exist before setInit, which stores this activity into it and configures
        // binding.webView.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main)

        setInit()
        setEvent()
        setWebView()
        setLocation();

        // Starts the AppsFlyer SDK on every onCreate, after the WebView has begun loading.
        AppsFlyerLib.getInstance().start(this)
    }

    /**
     * Stores this activity in the binding so the bridge and chrome client can reach it later
     * through binding.activity.
     */
    fun setInit() {
        binding.activity = this;
        context = applicationContext
        prefUtils = PrefUtils(applicationContext)

        // Runs the deferred app-link fetch and the push-token requests. Their callbacks arrive
        // asynchronously.
        getToken()

        binding.webView.settings.javaScriptEnabled = true;
        binding.webView.settings.setSupportMultipleWindows(true); // 새창 띄우기 여부
        binding.webView.settings.javaScriptCanOpenWindowsAutomatically = true; //자바스크립트 새창 띄우기(멀티뷰) 여부
        webViewPop = binding.webView
        // findViewById returns the same view as binding.webView, so the main page gets this
        // "Android" interface as well as the "webview" bridge that setWebView adds.
        findViewById<WebView>(R.id.webView).addJavascriptInterface(WebAppInterface(this), "Android")


        // Created anew for each activity instance, so the stack starts empty before setWebView
        // pushes the main view.
        childView = Stack();
        makeNotificationChannel()

        // onCreate also calls setEvent right after setInit returns, so each onCreate runs it
        // twice.
        setEvent()

        // 쿠키매니저 세팅
        cookieManager.setAcceptCookie(true)

        // 백버튼 핸들러
        backPressCloseHandler = BackPressCloseHandler(this)

        // facebook
        FacebookSdk.sdkInitialize(applicationContext)

        // splash 이미지 처리
        binding.splashView.apply {
            // The splash overlay starts fully transparent and fades to full opacity over 1000 ms.
            alpha = 0f
            visibility = View.VISIBLE

            // Animate the content view to 100% opacity.
            animate()
                .alpha(1f)
                .setDuration(1000)
        }

        // The no-argument Handler binds to the looper of the calling thread, which here is the
        // main thread. After 1000 ms it runs hideIntro.
        handler = Handler()
        handler!!.postDelayed(runnable, 1000)
    }

    /**
     * Logs a fixed app event name through the Facebook AppEventsLogger.
     */
    fun setEvent() {
        AppEventsLogger.newLogger(this).logEvent("sentFriendRequest");

    }

    /**
     * The deferred app-link fetch is given an empty callback, so any link data it returns is
     * ignored.
     */
    fun getToken() {
        AppLinkData.fetchDeferredAppLinkData(this) { }

        //firebase
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val newToken = task.result?.token
            }
        }

        // On failure it logs and returns. On success the token is put into the
        // R.string.msg_token_fmt text and logged.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("Firebase", "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            // Log
            val msg = getString(R.string.msg_token_fmt, token)
            Log.d("Firebase", msg)

            // Prepares a dialog that shows the token message, with a close button that does
            // nothing and a copy button.
            val builder = AlertDialog.Builder(ContextThemeWrapper(this, R.style.Theme_AppCompat_Light_Dialog))
            builder.setMessage(msg) //다이얼로그 메세지 세팅

            //확인버튼
            builder.setPositiveButton("닫기") { dialog, which ->
                Log.d("", "");
            }

            // Copies the raw token (not the formatted message) to the clipboard and shows it in a
            // toast.
            builder.setNeutralButton("복사") { dialog, which ->
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("", token)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(baseContext, token, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private val runnable = object: Runnable {
        override fun run() {
            hideIntro()
        }
    }

    /**
     * Fades out splashBGView, which is a different view from the splashView faded in by setInit.
     * Setting GONE when the animation ends removes the view from layout, so it no longer covers
     * the page after the fade.
     */
    fun hideIntro() {

        val fadeOut = AnimationUtils.loadAnimation(baseContext, R.anim.fade_out)
        fadeOut.setStartOffset(0)
        fadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                binding.splashBGView.setVisibility(View.GONE)
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }

        })
        binding.splashBGView.startAnimation(fadeOut)
    }

    /**
     * Takes a SHA digest of each APK signing certificate and logs it in Base64.
     * GET_SIGNING_CERTIFICATES and signingInfo belong to API 28 and later. Any exception is caught
     * and logged.
     */
    private fun getHashKey() {
        try {
            val signers = packageManager.getPackageInfo(
                packageName, PackageManager.GET_SIGNING_CERTIFICATES
            ).signingInfo!!.apkContentsSigners
            for (signature in signers) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())

                val KeyHash = Base64.encode(md.digest(), Base64.DEFAULT)
                Log.d("KeyHash", String(KeyHash))
            }
        } catch (e: Exception) {
            Log.e("Exception", e.toString())
        }
    }

    /**
     * Sets up the main WebView (clients, settings, downloads, cache policy, user agent), pushes it
     * as the bottom of the view stack and loads the first URL.
     */
    private fun setWebView() {
        binding.webView.webViewClient = MyWebViewClient()
        binding.webView.webChromeClient = MyChromeClient(this, binding)

        val settings = binding.webView.settings
        settings.javaScriptCanOpenWindowsAutomatically = true // 자바스크립트 새창 띄우기(멀티뷰) 허용
        settings.useWideViewPort = true // html의 컨텐츠가 웹뷰보다 클 경우 스크린 크기에 맞게 조정한다. 한마디로 뷰포트의 설정된 값을 지원하냐 안하냐인듯
        settings.javaScriptEnabled = true // 웹에서 자바스크립트로 인터렉션을 위해 필요. JS String을 Java Class에 전달하기 위해 정의
        settings.domStorageEnabled = true // 이 값을 설정하면 웹페이지에서 localStorage와 sessionStorage를 사용이 가능하다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            binding.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // Lets https pages load http subresources instead of blocking them.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        } else {
            binding.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        settings.cacheMode = WebSettings.LOAD_NO_CACHE; // 웹뷰가 캐시를 사용하지 않도록 false
        settings.setSupportMultipleWindows(true);
        // For each download the WebView reports, TedPermission asks for storage permission, and
        // the download details go to WebViewPermissionListener to handle once the user answers.
        binding.webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->

            val permissionListener = WebViewPermissionListener(binding.activity!!, url, mimetype, userAgent, contentDisposition)
            TedPermission.with(binding.activity)
                .setPermissionListener(permissionListener)
                .setDeniedMessage("[설정] > [권한] 에서 권한을 허용할 수 있습니다.")
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check()


        }

        // 진입 날짜 구하기
        val lastAccessDate = prefUtils.getPrefLastAccessDate()

        // Pattern "DD" is day-of-year, so today is a number from 1 to 366. If the stored value is
        // 5 and today is 14, the difference is 9, which is greater than 7, so today is saved and
        // the cache is cleared. The absolute value also triggers at the turn of the year: stored
        // 360 and today 3 gives 357.
        var formatter: SimpleDateFormat = SimpleDateFormat("DD")
        val date: Long = System.currentTimeMillis()
        val today = formatter.format(date).toInt()

        // prefDate에 마지막 진입 날짜, today에 진입한 날짜 넣기

        // 지난 날짜에 들어와서 숫자 차이가 나면 7을 넘는지 true로 반환
        if(Math.abs(today - lastAccessDate.toInt()) > 7){
            // Only the day number is stored, as a string, and only when the cache is cleared. It
            // is the value getPrefLastAccessDate is compared against next time.
            prefUtils.putData("PREF_LAST_ACCESS_DATE", today.toString());
            binding.webView.clearCache(true)
        }
        // Clears history on every setup, so the back key cannot return to pages from a previous
        // activity instance.
        binding.webView.clearHistory()
        // The main view's MyWebViewClient has no bridge, so this registration stays on every page
        // the main view loads. Popups instead attach and detach their own bridge as they navigate.
        binding.webView.addJavascriptInterface(AndroidBridge(binding.activity!!), "webview")
        WebView.setWebContentsDebuggingEnabled(true)
        val userAgent = binding.webView.settings.userAgentString

        // The marker is appended only when the agent does not already end in "ANDROID" in any
        // letter case, so running this again does not append it twice. The replace removes every
        // "wv" substring, and the result ends with " IxbetorApp(<versionName>…) ANDROID", plus "
        // INST_BUNJ" before it when a handler for the custom scheme is installed.
        if (!userAgent.uppercase().endsWith("ANDROID")) {
            // Parses a fixed custom-scheme URI only to ask the package manager whether any
            // activity can handle it. The answer decides whether the extra token goes into the
            // user agent.
            val uri = Intent.parseUri("bunjang://goto", Intent.URI_INTENT_SCHEME)
            val mWebView = findViewById<WebView>(R.id.webView)
            val instBunjang = if (uri.resolveActivity(mWebView.context.packageManager) != null) " INST_BUNJ" else ""

            val info: PackageInfo = mWebView.context.packageManager.getPackageInfo(mWebView.context.packageName, 0)
            binding.webView.settings.userAgentString = binding.webView.settings.userAgentString.replace("wv", "") + instBunjang + " IxbetorApp" + "(" + "${info.versionName}" + ".221204" + ") ANDROID"
        }

        // The main view is always the bottom entry, and back and close handling never remove it.
        childView!!.push(binding.webView)
        currentWebView = binding.webView

        if (intent.data != null) {
            currentWebView!!.loadUrl(
                    "${baseUri}/${intent.data?.host}?${intent.data?.query ?: ""}"
            )
        } else {
            currentWebView!!.loadUrl(baseUri)
        }


        registerForContextMenu(binding.webView);

    }

    /**
     * If a popup is on top it slides out before being removed. Otherwise the main page goes back
     * in its history, and once there is no history the two-press exit handler decides whether to
     * finish.
     */
    override fun onBackPressed() {
        if (currentWebView != binding.webView) {
            val exitAnimation = AnimationUtils.loadAnimation(baseContext, R.anim.right_out)
            exitAnimation.setStartOffset(0)
            exitAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {
                    // The top view may have changed while the animation ran, for example if the
                    // page closed itself through onCloseWindow. So the check is repeated, by
                    // identity, to make sure the main view is never removed or destroyed.
                    if (currentWebView !== binding.webView) {
                        binding.webRoot.removeView(currentWebView)
                        currentWebView!!.destroy()
                        currentWebView = childView!!.pop()
                    }
                }

                override fun onAnimationRepeat(animation: Animation) {

                }
            })
            currentWebView!!.startAnimation(exitAnimation)
        } else if (binding.webView.canGoBack()) {
            binding.webView.goBack()
        } else {
            backPressCloseHandler!!.onBackPressed()
        }
    }


    // bridge: 새창의 앱 브리지. 새창이 쇼핑몰 밖으로 나가면 떼고, 돌아오면 다시 붙인다.
    private class MyWebViewClient(private val bridge: AndroidBridge? = null) : WebViewClient() {


        /**
         * The checks run in order and the first match handles the URL. All but one match on a URL
         * prefix. The contains check near the end matches anywhere in the URL, so an ordinary
         * https page whose address includes that word is handed to the fixed app instead of being
         * loaded.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            Log.d("request", "${request.url}")

            if (request.url.scheme?.equals("intent") == true)
            {
                try {

                    // URI_INTENT_SCHEME parses the "intent:" form, including the package and
                    // extras such as a browser_fallback_url string. restrictToBrowsable then
                    // limits the targets to browsable activities.
                    val intent = restrictToBrowsable(Intent.parseUri(request.url.toString(), Intent.URI_INTENT_SCHEME))

                    try {
                        view.context.startActivity(intent)
                        Log.d("11111", "ACTIVITY: " + intent.getPackage())
                        return true
                    } catch (e: ActivityNotFoundException) {
                        Log.w("App", "App Not Installed", e)

                        // 2. Parse the Fallback URL
                        val fallbackUrl: String? = intent.getStringExtra("browser_fallback_url")
                        if (fallbackUrl != null) {
                            try {
                                val mIntent = Intent(Intent.ACTION_VIEW)
                                mIntent.setData(Uri.parse(fallbackUrl))

                                view.getContext().startActivity(mIntent)
                                return true
                            } catch (e: Exception) {
                                // 3. Go to the market
                                val mIntent = Intent(Intent.ACTION_VIEW)
                                val fallBackPackage = fallbackUrl.substring(fallbackUrl.indexOf("?id=") + 4)
                                mIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + fallBackPackage))

                                val packageName = fallbackUrl.substring(fallbackUrl.indexOf("?id=") + 4)
                                // This load replaces the current page in the same WebView with the
                                // store listing.
                                view.loadUrl("https://play.google.com/store/apps/details?id=" + packageName)
                                Log.d("11111", "FALLBACK: " + fallbackUrl)
                                return true
                            }
                        }
                        // When the intent has no fallback URL, opens the store listing for the
                        // package named inside the intent.
                        val mIntent = Intent(Intent.ACTION_VIEW)
                        mIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()))
                        view.getContext().startActivity(mIntent)
                        return true
                    }

                } catch (e: URISyntaxException) {
                    // intent 파싱 실패
                    Log.e("11111", "Invalid intent request", e)
                    // Returning false lets the WebView try to load the unparseable URL itself.
                    return false
                }
            }

            // A non-intent URL given to parseUri becomes an ACTION_VIEW intent with the URL as its
            // data. Returning true even when no app handles it keeps the WebView from trying to
            // load sms: or tel: as a page.
            if (url.startsWith("sms:") || url.startsWith("smsto:") || url.startsWith("tel:")) {
                try {

                    val intent =  restrictToBrowsable(Intent.parseUri(request.url.toString(), Intent.URI_INTENT_SCHEME))
                    try {
                        view.context.startActivity(intent)
                        Log.d("11111", "ACTIVITY: " + intent.getPackage())
                        return true;
                    } catch (e: ActivityNotFoundException) {
                        Log.w("App", "App Not Installed", e)

                        return true
                    }

                } catch (e: URISyntaxException) {
                    e.printStackTrace()
                    return false
                }
            }

            if (url.startsWith("market://")) {
                try {
                    // restrictToBrowsable returns the same intent it was given, so the null check
                    // always passes.
                    val intent = restrictToBrowsable(Intent.parseUri(url, Intent.URI_INTENT_SCHEME))
                    if (intent != null) {
                        view.context.startActivity(intent)
                    }
                    return true
                } catch (e: URISyntaxException) {
                    e.printStackTrace()
                    return false
                }
            }

            if (url.startsWith("nidlogin://")) {
                try {

                    // parseUri reads its second argument as URI parse flags, not launch flags.
                    // This value has no URI_INTENT_SCHEME bit, so the URL becomes the data of a
                    // plain ACTION_VIEW intent.
                    val intent = restrictToBrowsable(Intent.parseUri(request.url.toString(), Intent.FLAG_ACTIVITY_SINGLE_TOP))
                    try {
                        view.context.startActivity(intent)
                        Log.d("11111", "ACTIVITY: " + intent.getPackage())
                        return true;
                    } catch (e: ActivityNotFoundException) {
                        Log.w("App", "App Not Installed", e)

                        // 2. Parse the Fallback URL
                        val fallbackUrl: String? = intent.getStringExtra("browser_fallback_url")
                        if (fallbackUrl != null) {
                            view.loadUrl(fallbackUrl)
                            Log.d("11111", "FALLBACK: " + fallbackUrl)
                            return true;
                        }
                        Log.e("11111", "Could not parse anythings")
                        Log.d("scheme", "${request.url.scheme}")
                        return true
                    }

                } catch (e: URISyntaxException) {
                    // intent 파싱 실패
                    Log.e("11111", "Invalid intent request", e)
                    return false
                }
            }

            if(url.startsWith("naversearchapp://")) {
                try {

                    // Pinning the package means only that one app may handle the link. goBack
                    // after launching moves the WebView off the page that fired it. If the app is
                    // missing, the store listing for the same pinned package is opened.
                    val intent = restrictToBrowsable(Intent.parseUri(request.url.toString(), Intent.FLAG_ACTIVITY_SINGLE_TOP))
                    intent.setPackage("com.nhn.android.search");
                    try {
                        view.context.startActivity(intent)
                        view.goBack()
                        Log.d("11111", "ACTIVITY: " + intent.getPackage())
                        return true;
                    } catch (e: ActivityNotFoundException) {
                        Log.w("App", "App Not Installed", e)

                        // 2. Parse the Fallback URL
                        val fallbackUrl: String? = intent.getStringExtra("browser_fallback_url")
                        if (fallbackUrl != null) {
                            view.loadUrl(fallbackUrl)
                            Log.d("11111", "FALLBACK: " + fallbackUrl)
                            return true;
                        }
                        Log.e("11111", "Could not parse anythings")
                        Log.d("scheme", "${request.url.scheme}")

                        // 3. Go to the market since there is no fallback URL
                        val mIntent = Intent(Intent.ACTION_VIEW)
                        mIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()))
                        view.context.startActivity(mIntent)

                        return true
                    }

                } catch (e: URISyntaxException) {
                    // intent 파싱 실패
                    Log.e("11111", "Invalid intent request", e)
                    return false
                }
            }


            if(url.startsWith("towneers://")) {
                try {

                    val intent = restrictToBrowsable(Intent.parseUri(request.url.toString(), Intent.FLAG_ACTIVITY_SINGLE_TOP))

                    if (url.indexOf("browserFallbackUrl") > -1) {
                        intent.putExtra("browser_fallback_url", url.substring(url.indexOf("browserFallbackUrl") + 19));
                    }
                    intent.setPackage("com.towneers.www");
                    try {
                        view.context.startActivity(intent)
                        view.goBack()

                        Log.d("11111", "ACTIVITY: " + intent.getPackage())
                        return true;
                    } catch (e: ActivityNotFoundException) {
                        Log.w("App", "App Not Installed", e)

                        // 2. Parse the Fallback URL
                        val fallbackUrl: String? = intent.getStringExtra("browser_fallback_url")
                        if (fallbackUrl != null) {
                            view.loadUrl(fallbackUrl)
                            Log.d("11111", "FALLBACK: " + fallbackUrl)
                            return true;
                        }
                        Log.d("scheme", "${request.url.scheme}")

                        return true
                    }


                } catch (e: URISyntaxException) {
                    // intent 파싱 실패
                    Log.e("11111", "Invalid intent request", e)
                    return false
                }
            }


            // This prefix has no "://", so any URL that starts with these letters is sent to the
            // pinned package.
            if(url.startsWith("bunjang")) {
                try {

                    val intent = restrictToBrowsable(Intent.parseUri(request.url.toString(), Intent.FLAG_ACTIVITY_SINGLE_TOP))
                    intent.setPackage("kr.co.quicket")
                    try {
                        view.context.startActivity(intent)
                        view.goBack()
                        Log.d("11111", "ACTIVITY: " + intent.getPackage())
                        return true;
                    } catch (e: ActivityNotFoundException) {
                        Log.w("App", "App Not Installed", e)

                        // 2. Parse the Fallback URL
                        val fallbackUrl: String? = intent.getStringExtra("browser_fallback_url")
                        if (fallbackUrl != null) {
                            view.loadUrl(fallbackUrl)
                            Log.d("11111", "FALLBACK: " + fallbackUrl)
                            return true;
                        }
                        Log.e("11111", "Could not parse anythings")
                        Log.d("scheme", "${request.url.scheme}")

                        return true
                    }

                } catch (e: URISyntaxException) {
                    // intent 파싱 실패
                    Log.e("11111", "Invalid intent request", e)
                    return false
                }
            }


            if(url.startsWith("hellomarket://")) {
                try {

                    val intent = restrictToBrowsable(Intent.parseUri(request.url.toString(), Intent.FLAG_ACTIVITY_SINGLE_TOP))
                    intent.setPackage("com.tuck.hellomarket")
                    try {
                        view.context.startActivity(intent)
                        view.goBack()
                        Log.d("11111", "ACTIVITY: " + intent.getPackage())
                        return true;
                    } catch (e: ActivityNotFoundException) {
                        Log.w("App", "App Not Installed", e)

                        // 2. Parse the Fallback URL
                        val fallbackUrl: String? = intent.getStringExtra("browser_fallback_url")
                        if (fallbackUrl != null) {
                            view.loadUrl(fallbackUrl)
                            Log.d("11111", "FALLBACK: " + fallbackUrl)
                            return true;
                        }
                        Log.e("11111", "Could not parse anythings")
                        Log.d("scheme", "${request.url.scheme}")

                        return true
                    }

                } catch (e: URISyntaxException) {
                    // intent 파싱 실패
                    Log.e("11111", "Invalid intent request", e)
                    return false
                }
            }

            // Matching is by substring anywhere in the URL, not by scheme prefix.
            if(url.contains("koodon")) {
                try {

                    val intent = restrictToBrowsable(Intent.parseUri(request.url.toString(), Intent.FLAG_ACTIVITY_SINGLE_TOP))
                    intent.setPackage("com.koodon.android")
                    try {
                        view.context.startActivity(intent)
                        view.goBack()
                        Log.d("11111", "ACTIVITY: " + intent.getPackage())
                        return true;
                    } catch (e: ActivityNotFoundException) {
                        Log.w("App", "App Not Installed", e)

                        // 2. Parse the Fallback URL
                        val fallbackUrl: String? = intent.getStringExtra("browser_fallback_url")
                        if (fallbackUrl != null) {
                            view.loadUrl(fallbackUrl)
                            Log.d("11111", "FALLBACK: " + fallbackUrl)
                            return true;
                        }
                        Log.e("11111", "Could not parse anythings")
                        Log.d("scheme", "${request.url.scheme}")

                        return true
                    }

                } catch (e: URISyntaxException) {
                    // intent 파싱 실패
                    Log.e("11111", "Invalid intent request", e)
                    return false
                }
            }

            // Only popups carry a bridge. Each overridden navigation attaches it for shop URLs and
            // removes it for anything else. A change to a JavaScript interface takes effect from
            // the next page load.
            if (bridge != null) {
                if (isShopUrl(url)) view.addJavascriptInterface(bridge, "webview") else view.removeJavascriptInterface("webview")
            }
            // URLs that no branch handled are loaded normally by the WebView.
            return false
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
        }
    }


    /**
     * Every popup gets its own instance. All instances share the same binding and the companion's
     * view stack.
     */
    private class MyChromeClient(
        var activity: Activity,
        var binding: ActivityMainBinding
    ) : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            return super.onConsoleMessage(consoleMessage)
        }

        /**
         * Grants geolocation only when the origin's scheme and host equal baseUri's. The third
         * argument, true, tells the WebView to remember the decision for that origin, so other
         * origins are denied and not asked again.
         */
        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback
        ) {
            // 위치 권한은 쇼핑몰 페이지에만
            callback.invoke(origin, isShopUrl(origin), true)
        }

        // 구 버전 업로드
        fun openFileChooser(uploadMsg: ValueCallback<Uri>?, acceptType: String?) {
            filePathCallbackNormal = uploadMsg
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "*/*"
            activity.startActivityForResult(
                Intent.createChooser(intent, "File Chooser"),
                FILECHOOSER_NORMAL_REQ_CODE
            )
        }

        // 신 버전 업로드
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // Callback 초기화 (중요!)
            if (filePathCallbackLollipop != null) {
                // Answering the earlier callback with null cancels that request, so only the
                // newest chooser request stays pending.
                filePathCallbackLollipop!!.onReceiveValue(null)
                filePathCallbackLollipop = null
            }
            filePathCallbackLollipop = filePathCallback

            // isCaptureEnabled reflects the input's capture attribute. It decides whether
            // runCamera opens the camera or a generic file picker.
            var isCapture = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                isCapture = fileChooserParams.isCaptureEnabled
            }
            binding.activity!!.runCamera(isCapture)
            // Returning true tells the WebView the app has taken the callback and will deliver a
            // value later.
            return true
        }

        /**
         * Builds a new WebView with the same settings as the main one, lays it over the current
         * view, records the old top in childView and hands the new view to the page that asked for
         * a window.
         */
        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            Log.d("11111", "onCreateWindow")
            val webView = WebView(view.context)

            webView.settings.javaScriptEnabled = true;
            webView.settings.useWideViewPort = true // html의 컨텐츠가 웹뷰보다 클 경우 스크린 크기에 맞게 조정한다. 한마디로 뷰포트의 설정된 값을 지원하냐 안하냐인듯
            webView.settings.setSupportMultipleWindows(true); // 새창 띄우기 여부
            webView.settings.javaScriptCanOpenWindowsAutomatically = true; //자바스크립트 새창 띄우기(멀티뷰) 여부
            webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE; // 캐시 사용X

            // Each popup gets its own bridge. The popup's MyWebViewClient uses it to attach and
            // detach "webview" as the popup moves on and off the shop host.
            val bridge = AndroidBridge(binding.activity!!)
            webView.webViewClient = MyWebViewClient(bridge)
            webView.webChromeClient = MyChromeClient(activity, binding)

            webView.settings.domStorageEnabled = true; // 자바스크립트에서 로컬 스토리지도 켬
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            } else {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            webView.settings.setSupportMultipleWindows(true)

            webView.addJavascriptInterface(bridge, "webview");

            binding.webRoot.addView(webView);

            childView!!.push(currentWebView)
            currentWebView = webView


            // addView gives the child default layout params, and the height is widened here so the
            // popup fills the root.
            webView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

            //Set animation
            val enterAnimation = AnimationUtils.loadAnimation(view.context, R.anim.right_in)
            enterAnimation.setStartOffset(0);
            webView.startAnimation(enterAnimation)

            (resultMsg.obj as WebView.WebViewTransport).webView = webView
            resultMsg.sendToTarget()

            return true
        }

        /**
         * Ignores the window argument and closes whatever view is on top. The main view is never
         * closed this way.
         */
        override fun onCloseWindow(window: WebView) {
            Log.d("11111", "onCloseWindow");

            if(currentWebView != binding.webView){
                binding.webRoot.removeView(currentWebView)
                currentWebView!!.destroy();
                currentWebView = childView!!.pop();
            }
        }

    }

    // 브로드캐스트 리시버
    private val mMessageReceiver: BroadcastReceiver = PhotoGuideReceiver()

    /**
     * Sends the device token as the "token" form field through callSample. Both success and
     * failure are ignored.
     */
    private fun setToken(deviceToken: String) {
        val params: MutableMap<String, String> = HashMap()
        params["token"] = deviceToken
        apiService!!.callSample(params).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
            }
        })
    }

    /**
     * On API 26 and above it only obtains the "pref" SharedPreferences file; on lower versions it
     * does nothing.
     */
    fun makeNotificationChannel() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Shared Pref을 불러옴
            getSharedPreferences("pref", MODE_PRIVATE);
        }

    }

    /**
     * Facebook's CallbackManager sees every result first, so a login started by loginFacebook
     * completes here before the file-chooser codes are checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, intent)

        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == FILECHOOSER_NORMAL_REQ_CODE) {
            if (filePathCallbackNormal == null) return
            // The old-style callback gets null on cancel or when no intent came back; otherwise it
            // gets the single picked Uri.
            val result = if (intent == null || resultCode != Activity.RESULT_OK) null else intent.data
            filePathCallbackNormal!!.onReceiveValue(result)
            filePathCallbackNormal = null
        } else if (requestCode == FILECHOOSER_LOLLIPOP_REQ_CODE) {
            if (filePathCallbackLollipop == null) return

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                // The camera writes to EXTRA_OUTPUT and may return no intent or no data, so
                // cameraImageUri is put in. parseResult then turns RESULT_OK plus that data into a
                // one-element Uri array for the page.
                val dataIntent = intent ?: Intent()

                if (dataIntent.data == null) {    // 촬영 이미지가 있는 경우
                    dataIntent.data = cameraImageUri
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    filePathCallbackLollipop!!.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(
                            resultCode, dataIntent
                        )
                    )
                }
            } else {
                // Sending null on cancel resets the page's file input, so the user can pick again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    filePathCallbackLollipop!!.onReceiveValue(null);
                }
            }
            filePathCallbackLollipop = null
        }

    }

    /**
     * The stored intent is changed instead of replaced, so onResume, which runs after onNewIntent,
     * reads the new link through intent.dataString.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        getIntent().setData(intent?.data);
    }


    override fun onResume() {
        super.onResume()
        val receivedUrl = ActivityMain.receivedUrl ?: intent.dataString

        if(receivedUrl?.startsWith("ixbetor") == true) {
            val protocolUrl = URL(receivedUrl.replace("ixbetor://", "https://")); 														// 프로토콜 제거..
            val mUri: HttpUrl? = HttpUrl.parse(receivedUrl.replace("ixbetor://", "https://")); 													// 프로토콜 제거..
            val replaceUrl = mUri?.queryParameter("view")

            // When HttpUrl.parse returns null, or the link has no view parameter, the main view
            // loads the shop home page instead.
            if(replaceUrl != null){

                currentWebView = binding.webView
                currentWebView!!.loadUrl(
                    "${baseUri}/${replaceUrl}?${protocolUrl.query}"
                )
                registerForContextMenu(binding.webView);
            }else{
                currentWebView = binding.webView
                currentWebView!!.loadUrl(baseUri)
                registerForContextMenu(binding.webView);
            }


            // Both sources are cleared, so later resumes do not load the same link again.
            ActivityMain.receivedUrl = null;
            intent.data = null;
        }
    }

    /**
     * Without capture it opens a chooser for any file type and returns. With capture it launches
     * the camera, which writes to capture.png in the app's files directory; each capture replaces
     * the last one. Both paths report under FILECHOOSER_LOLLIPOP_REQ_CODE.
     */
    fun runCamera(_isCapture: Boolean) {
        if (!_isCapture) {
            val pickIntent = Intent(Intent.ACTION_GET_CONTENT)
            pickIntent.addCategory(Intent.CATEGORY_OPENABLE)
            pickIntent.type = "*/*"
            startActivityForResult(
                Intent.createChooser(pickIntent, "File Chooser"),
                FILECHOOSER_LOLLIPOP_REQ_CODE
            )
            return
        }

        val intentCamera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val path = filesDir
        val file = File(path, "capture.png")
        // 촬영 이미지를 저장할 경로
        cameraImageUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val appPackageName = applicationContext.packageName
            FileProvider.getUriForFile(this, "$appPackageName.fileprovider", file)
        } else {
            Uri.fromFile(file)
        }
        // With EXTRA_OUTPUT set, the camera saves the full image to this Uri. That is why
        // onActivityResult falls back to cameraImageUri when the result carries no data.
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri)

        if (!_isCapture) {
            val pickIntent = Intent(Intent.ACTION_PICK)
            pickIntent.type = "vnd.android.cursor.dir/image"
            pickIntent.data = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val chooserIntent = Intent.createChooser(pickIntent, "사진 가져올 방법을 선택하세요.")
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(intentCamera))
            startActivityForResult(chooserIntent, FILECHOOSER_LOLLIPOP_REQ_CODE)
        } else {
            startActivityForResult(intentCamera, FILECHOOSER_LOLLIPOP_REQ_CODE)
        }
    }

    /**
     * Opens notification settings for this app. API 26 and up use the platform extra. API 21–25
     * pass the package and uid under plain string keys. Older versions open the general app
     * details screen.
     */
    fun moveToSetting() {
        val settingIntent: Intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settingIntent = Intent()
            settingIntent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            settingIntent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settingIntent = Intent()
            settingIntent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
            settingIntent.putExtra("app_package", packageName)
            // uid is an Int, and it is boxed as Serializable so the putExtra overload accepts a
            // nullable value.
            settingIntent.putExtra("app_uid", applicationInfo?.uid as Serializable?)
        } else {
            settingIntent = Intent()
            settingIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            settingIntent.addCategory(Intent.CATEGORY_DEFAULT)
            settingIntent.data = Uri.parse("package:" + packageName)
        }
        startActivity(settingIntent)
    }

    /**
     * If KakaoTalk login is available it is used, and its errors are sent to the page through
     * getKakaoToken with the error text. The account-login path only logs errors. A token from
     * either path goes to getMe, which sends it on to KakaoMeCallback.
     */
    fun loginKakao() {
        val loginCallback: (OAuthToken?, Throwable?) -> Unit = { token, error ->
            if (error != null) {
                Log.v("ActivityMain", "Kakao Login Failed : " + error)
                // loadUrl is posted so it runs on the WebView's UI thread, whatever thread the
                // callback came in on.
                currentWebView!!.post {
                    currentWebView!!.loadUrl("javascript:getKakaoToken('" + error + "')")
                }
            } else if (token != null) {
                Log.v("ActivityMain", "Kakao Login Success")
                getMe(token)
            }
        }

        val loginClient = LoginClient.instance
        // 카카오톡이 설치되어 있으면 카카오톡으로, 아니면 카카오계정으로 로그인
        if (loginClient.isKakaoTalkLoginAvailable(binding.activity!!)) {
            loginClient.loginWithKakaoTalk(binding.activity!!, callback = loginCallback)
        } else {
            loginClient.loginWithKakaoAccount(context, callback = { token, error ->
                if (error != null) {
                    Log.e("ActivityMain", "로그인 실패", error)
                } else if (token != null) {
                    Log.i("ActivityMain", "로그인 성공")
                    getMe(token)
                }
            })
        }
    }

    fun getMe(token: OAuthToken) {
        UserApiClient.instance.me(KakaoMeCallback(token))
    }

    /**
     * An unexpired saved token skips the login screen. Otherwise login starts first and the
     * callback is registered afterwards; that still works because the result only arrives later
     * through onActivityResult and callbackManager.
     */
    fun loginFacebook() {
        val accessToken = AccessToken.getCurrentAccessToken()
        val isLoggedIn = accessToken != null && !accessToken.isExpired
        Log.d("ActivityMain", "isLoggedIn : " + isLoggedIn)

        if (isLoggedIn) {
            Log.d("ActivityMain", "accessToken : " + accessToken)
            requestMe(accessToken)
        } else {
            LoginManager.getInstance().logInWithReadPermissions(this, listOf("public_profile"))
            LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    requestMe(result.accessToken)
                }

                override fun onError(exception: FacebookException) {
                    Log.v("ActivityMain", "Facebook Login Success : " + exception)
                }

                override fun onCancel() {
                }
            })
        }
    }

    /**
     * Requests the listed profile fields and, on the WebView's thread, passes them to
     * getFacebookToken as an object literal. JSONObject.quote wraps each value in double quotes
     * and escapes quotes inside it, so a name like A"B stays a valid string. A missing email stays
     * "" because of the empty catch.
     */
    fun requestMe(token: AccessToken?) {
        val accessToken = token!!.token
        val request = GraphRequest.newMeRequest(token) { jsonObject, response ->
            Log.v("ActivityMain", jsonObject.toString())
            Log.v("ActivityMain", jsonObject?.get("id").toString())

            currentWebView!!.post {
                var email = ""
                try {
                    email = jsonObject?.get("email") as String
                } catch (e: Exception) {
                }

                val jsonString = try {
                    val name = jsonObject?.get("name")
                    val id = jsonObject?.get("id")
                    val url = jsonObject?.getJSONObject("picture")?.getJSONObject("data")?.get("url")
                    "{\n\t\"name\": " + JSONObject.quote(name.toString()) +
                            ",\n\t\"userID\": " + JSONObject.quote(id.toString()) +
                            ",\n\t\"email\": " + JSONObject.quote(email) +
                            ",\n\t\"url\": " + JSONObject.quote(url.toString()) +
                            ",\n\t\"accessToken\": " + JSONObject.quote(accessToken) + "\n}"
                } catch (e: Exception) {
                    e.toString()
                }

                // Masks the access token in this log line.
                Log.d("ActivityMain", "jsonString : " + jsonString.replace(accessToken, "***"))
                currentWebView!!.loadUrl("javascript:getFacebookToken(" + jsonString + ")")
            }
        }
        val parameters = Bundle()
        parameters.putString("fields", "id,name,email,gender,birthday,age_range,picture")
        request.parameters = parameters
        request.executeAsync()
    }

    /**
     * Opens the package's launcher activity, or its store listing when it has none. NEW_TASK is
     * added because the given context may not be an activity.
     */
    fun startNewActivity(context: Context, packageName: String) {
        var launchIntent = context.packageManager.getLaunchIntentForPackage(packageName)
        if (launchIntent == null) {
            // 설치되어 있지 않으면 마켓으로 이동
            launchIntent = Intent(Intent.ACTION_VIEW)
            launchIntent.data = Uri.parse("market://details?id=" + packageName)
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(launchIntent)
    }


    /**
     * These methods are called from JavaScript on a WebView background thread, not the main
     * thread. Each one forwards to the activity, and anything that must touch a WebView is posted.
     */
    class AndroidBridge(val activity: ActivityMain) {

        @JavascriptInterface
        fun callLoginKakao() {
            // 카카오톡으로 로그인
            activity.loginKakao()

        }

        @JavascriptInterface
        fun callLoginFacebook() {
            // Facebook으로 로그인
            activity.loginFacebook()

        }

        @JavascriptInterface
        fun callSetLoginUser(userInfo: String) {
            activity.setLoginUser(userInfo)
        }

        @JavascriptInterface
        fun callSetLogoutUser(userId: String) {
            activity.setLogoutUser(userId)
        }

        @JavascriptInterface
        fun callSetChannelUser(userId: String) {
            activity.setChannelUser(userId)
        }

        @JavascriptInterface
        fun callLoggingBraze(event: String, properties: String) {
            activity.loggingBraze(event, properties)
        }

        @JavascriptInterface
        fun callLoggingAppsflyer(event: String, properties: String) {
            activity.loggingAppsflyer(event, properties)
        }

        @JavascriptInterface
        fun callSendMessage(phone: String, content: String) {
            activity.sendMessage(phone, content)
        }

        @JavascriptInterface
        fun callShareProduct(url: String, productJson: String) {
            activity.shareProduct(url, productJson)
        }

        @JavascriptInterface
        fun callReviewRequest() {
            activity.reviewRequest()
        }

        /**
         * Forwards the page's guide id and its JSON settings to moveToCameraGuide, which parses
         * the JSON and starts the camera guide activity.
         */
        @JavascriptInterface
        fun callPhotoGuide(guide_id: Int, json: String) {
            Log.d("111111", "guide_id : " + guide_id);
            Log.d("111111", "json : " + json);
            activity.moveToCameraGuide(guide_id, json)
        }

        @JavascriptInterface
        fun moveToSetting() {
            activity.moveToSetting()
        }

        /**
         * Sends back 'true' or 'false' as a quoted string, depending on whether notifications are
         * enabled for the app.
         */
        @JavascriptInterface
        fun callAuthPush() {
            currentWebView!!.post {
                currentWebView!!.loadUrl("javascript:getAuthPush('${NotificationManagerCompat.from(context).areNotificationsEnabled()}')")
            }

        }

        @JavascriptInterface
        fun callAuthLocation() {
            activity.authLocation()
        }

        @JavascriptInterface
        fun callExecuteApp(url: String) {
            activity.executeApp(url)
        }
    }

    /**
     * Uses a 2000 ms window. backKeyPressedTime starts at 0, so the first press always takes the
     * toast branch and sets toast. A second press within 2000 ms finishes the activity, and a
     * press after 2500 ms starts the window again.
     */
    class BackPressCloseHandler(private val activity: Activity) {
        private var backKeyPressedTime: Long = 0
        private var toast: Toast? = null

        fun onBackPressed() {

            if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
                backKeyPressedTime = System.currentTimeMillis()
                toast = Toast.makeText(activity, "종료하시려면 뒤로가기 버튼을 한번 더 눌러주세요.", Toast.LENGTH_SHORT)
                toast!!.show()
                return
            }
            if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
                activity.finish()
                toast!!.cancel()

            }
        }
    }

    /**
     * userId, userName, email, gender and snsType are read outside any try, so a missing one
     * throws and stops the remaining updates. The other fields are optional and each has its own
     * catch. userId is read as a string for changeUser and as an Int for ActivityMain.userId.
     */
    fun setLoginUser(userInfo: String) {
        Log.d("ActivityMain", "setLoginUser:userInfo : " + userInfo);
        val userInfoJson = JSONObject(userInfo);

        val appboy: Appboy = Appboy.getInstance(context);
        appboy.changeUser(userInfoJson.getString("userId"));

        ActivityMain.userId =  userInfoJson.getInt("userId");

        val currentUser: BrazeUser? = appboy.getCurrentUser();
        currentUser?.setFirstName(userInfoJson.getString("userName"));
        currentUser?.setEmail(userInfoJson.getString("email"));
        try {
            currentUser?.setHomeCity(userInfoJson.getString("area"));
        }catch (ex: Exception){}

        var fbGender: String = userInfoJson.getString("gender");
        var userGender: Gender = Gender.UNKNOWN;
        // "F" maps to FEMALE and "M" to MALE; anything else stays UNKNOWN.
        if (fbGender == "F") userGender = Gender.FEMALE;
        else if (fbGender == "M") userGender = Gender.MALE;
        currentUser?.setGender(userGender);

        try {
            // Only a four-character value is used, as a year, with January 1 as day and month:
            // "1990" becomes 1990-01-01, while "1990-05-02" is skipped. A JSON null reads back as
            // the text "null" and is skipped too.
            var fbBirth: String = "" + userInfoJson.getString("birthday");

            if (fbBirth != "null" && fbBirth.length == 4) {
                var birthday = Integer.parseInt(fbBirth);
                currentUser?.setDateOfBirth(birthday, Month.JANUARY, 1);
            }
        } catch (ex: Exception){

        }

        currentUser?.setCustomUserAttribute("snsType", userInfoJson.getString("snsType"));
        try {
            currentUser?.setCustomUserAttribute("alarmAgree", userInfoJson.getBoolean("alarmAgree"));
        }catch (ex: Exception){}
        try {
            currentUser?.setCustomUserAttribute("adAgree", userInfoJson.getBoolean("adAgree"));
        }catch (ex: Exception){}
        try {
            currentUser?.setCustomUserAttribute("lastKeyword", userInfoJson.getString("lastKeyword"));
        }catch (ex: Exception){}
        try {
            currentUser?.setCustomUserAttribute("lastProductModel", userInfoJson.getString("lastProductModel"));
        }catch (ex: Exception){}
        try {
            currentUser?.setCustomUserAttribute("maxPrice", userInfoJson.getInt("maxPrice"));
        }catch (ex: Exception){}
        try {
            // The login state is stored as the string "true". setLogoutUser sets the same
            // attribute to "false".
            currentUser?.setCustomUserAttribute("isLogin", "true");
        }catch (ex: Exception){}
    }

    /**
     * Only sets isLogin to "false" on the current Braze user. The userId argument is just logged.
     */
    fun setLogoutUser(userId: String) {
        Log.d("ActivityMain", "setLogoutUser:userId : " + userId);

        val appboy: Appboy = Appboy.getInstance(context);
        val currentUser: BrazeUser? = appboy.getCurrentUser();

        try {
            currentUser?.setCustomUserAttribute("isLogin", "false");
        }catch (ex: Exception){}
    }

    /**
     * Connects the chat SDK as this user. When connect reports back, it fetches the instance
     * token, registers it for chat push and installs MySendbirdMessagingService as the push
     * handler. A success listener scoped to the activity is dropped when the activity stops.
     */
    fun setChannelUser(userId: String) {
        Log.d("ActivityMain", "setChannelUser:userId : " + userId);

        SendbirdChat.connect(userId) { user, e ->
            FirebaseInstanceId.getInstance().instanceId
                    .addOnSuccessListener(this, OnSuccessListener { instanceIdResult ->
                        val deviceToken: String = instanceIdResult.token
                        SendbirdChat.registerPushToken(deviceToken) {status, e ->}
                    })
            SendbirdPushHelper.registerPushHandler(MySendbirdMessagingService())

        }
    }

    /**
     * "" and "undefined" (what a page sends for a missing argument) give an empty properties
     * object. Any other text is parsed as JSON, and malformed text throws JSONException.
     */
    fun loggingBraze(event: String, properties: String) {
        var appboyProperties: AppboyProperties? = AppboyProperties();
        Log.d("ActivityMain", "loggingBraze:event : " + event);
        Log.d("ActivityMain", "loggingBraze:properties : " + properties);

        if(properties != "" && properties != "undefined"){
            val propertiesJson: JSONObject = JSONObject(properties);
            appboyProperties = AppboyProperties(propertiesJson);
        }

        Appboy.getInstance(context).logCustomEvent(event, appboyProperties);
    }

    /**
     * Copies each top-level key into the event map as-is, so nested objects and arrays go in as
     * JSON objects rather than being flattened.
     */
    fun loggingAppsflyer(event: String, properties: String) {
        val eventValues: HashMap<String, Any> = HashMap<String, Any>();
        Log.d("ActivityMain", "loggingAppsflyer:event : " + event);
        Log.d("ActivityMain", "loggingAppsflyer:properties : " + properties);

        if(properties != "" && properties != "undefined") {
            val propertiesJson: JSONObject = JSONObject(properties)

            val keys = propertiesJson.keys();
            while (keys.hasNext()) {
                var key = keys.next();
                eventValues.put(key, propertiesJson.opt(key));
            }
        }

        AppsFlyerLib.getInstance().logEvent(context, event, eventValues);
    }

    fun sendMessage(phone: String, content: String)
    {
        // smsto: opens a messaging app addressed to phone, and sms_body fills in the text.
        startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("sms_body", content));
    }

    /**
     * Shares only the url as plain text through a system chooser.
     */
    fun shareProduct(url: String, productJson: String)
    {
        var sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, url)
        sendIntent.type = "text/plain"
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        var shareIntent = Intent.createChooser(sendIntent, "매물 공유하기")
        startActivity(shareIntent)
    }

    /**
     * Asks the Play review API for a ReviewInfo and, if it gets one, launches the in-app review
     * flow on this activity. The flow's completion is not checked.
     */
    fun reviewRequest()
    {
        var manager = ReviewManagerFactory.create(context);
        var requestTask = manager.requestReviewFlow();

        requestTask.addOnCompleteListener { t ->
            if (t.isSuccessful) {
                val reviewInfo: ReviewInfo = t.getResult();

                var flow = manager.launchReviewFlow(this, reviewInfo)
                flow.addOnCompleteListener { t2 -> }


            } else {
                Log.d("ActivityMain", "reviewRequest:requestReviewFlow : " + t.exception);

            }
        }
    }

    private val REQUEST_PERMISSION_LOCATION = 10;
    private var mFusedLocationProviderClient: FusedLocationProviderClient? = null    // 현재 위치를 가져오기 위한 변수
    /**
     * Assigned by setLocation during onCreate. authLocation reads it when requesting updates.
     */
    internal lateinit var mLocationRequest: LocationRequest                // 위치 정보 요청의 매개변수를 저장하는
    lateinit var mLastLocation: Location                          // 현재 위치
    /**
     * Forwards each batch's last location to onLocationChanged, which also stops further updates.
     */
    private val mLocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            Log.d("ActivityMain", "onLocationResult()");
            locationResult.lastLocation
            onLocationChanged(locationResult.lastLocation!!)
        }
    }

    /**
     * TedPermission asks for fine location. After a grant, the client requests updates on the
     * looper of the thread running onPermissionGranted. The permission check runs again first, and
     * updates are requested if either fine or coarse location is granted.
     */
    fun authLocation() {
        // 위치 권한 요청시 사용하는 이벤트

        val permissionlistener = object : PermissionListener {
            override fun onPermissionGranted() {
                mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this@ActivityMain);
                if (ActivityCompat.checkSelfPermission(this@ActivityMain, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this@ActivityMain, Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED) {
                    Log.d("111111", "startLocationUpdates() 두 위치 권한중 하나라도 없는 경우 ");
                    return;
                }
                Log.d("111111", "startLocationUpdates() 위치 권한이 하나라도 존재하는 경우");
                mFusedLocationProviderClient!!.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
            }

            override fun onPermissionDenied(deniedPermissions: List<String>) {
            }
        }
        TedPermission.with(binding.activity)
            .setPermissionListener(permissionlistener)
            .setDeniedMessage("[설정] > [권한] 에서 권한을 허용할 수 있습니다.")
            .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            .check()


    }

    /**
     * A local variable with the same name shadows the field until the last line copies it over.
     * maxWaitTime of 2000 ms limits how long fixes may be batched before they are delivered.
     */
    fun setLocation() {
        // 위치 정보 요청 매개변수 설정

        val mLocationRequest: LocationRequest = LocationRequest.create()
        mLocationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // 최대 대기 시간(밀리초)
        mLocationRequest.maxWaitTime = (1000 * 2).toLong()
        this.mLocationRequest = mLocationRequest
    }

    /**
     * Hands one fix to the page, for example javascript:getAuthLocation({lat: 37.5, lng: 127.0}).
     * Updates are then removed, so each authLocation call delivers a single location.
     */
    fun onLocationChanged(location: Location) {
        Log.d("111111", "onLocationChanged()");
        mLastLocation = location

        var date = Calendar.getInstance().time
        Log.d("111111", "Updated at : " + SimpleDateFormat("hh:mm:ss a").format(date))
        Log.d("111111", "LATITUDE : " + mLastLocation.latitude)
        Log.d("111111", "LONGITUDE : " + mLastLocation.longitude)

        currentWebView!!.loadUrl("javascript:getAuthLocation({lat: ${mLastLocation.latitude}, lng: ${mLastLocation.longitude}})");

        // 매번 위치를 가져오는대신 한번만 가져오도록 변경
        mFusedLocationProviderClient!!.removeLocationUpdates(mLocationCallback)
    }

    /**
     * Uses the same parse flags as the override branches, so the URL becomes the data of an
     * ACTION_VIEW intent. The page then gets getExecuteApp(true) after a launch, or false when no
     * activity matches or the URL cannot be parsed.
     */
    fun executeApp(url: String) {
        try {
            val intent = restrictToBrowsable(Intent.parseUri(
                url,
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            ));

            currentWebView!!.context.startActivity(intent)
            Log.d("11111", "ACTIVITY: " + intent.getPackage())

            currentWebView!!.post {
                currentWebView!!.loadUrl("javascript:getExecuteApp(true)")
            }

        } catch (e: ActivityNotFoundException) {
            currentWebView!!.post {
                currentWebView!!.loadUrl("javascript:getExecuteApp(false)")
            }
        } catch (e: URISyntaxException) {
            currentWebView!!.post {
                currentWebView!!.loadUrl("javascript:getExecuteApp(false)")
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Holds the camera guide's results in order. The upload chain fills in each entry's url, and
     * getCameraGuide reports the list to the page.
     */
    var arrList: ArrayList<MGuideInfo> = ArrayList();
    /**
     * Index of the upload in progress. It is -1 until the first upload starts.
     */
    var iUploadIdx = -1;



    /**
     * Reads the page's settings with defaults for missing keys. Each image becomes an
     * MBridgeGuideInfo that shares the top-level isRequired flag, and everything is passed as
     * extras to ActivityCameraGuide. Text that is not valid JSON throws from the JSONObject
     * constructor.
     */
    fun moveToCameraGuide(guide_id: Int, json: String) {
        var startId: Int = 0;
        var viewMode: String = "PHOTO";
        var isLegitModel: Boolean = false;
        var imageType: Int = 1;
        var imageCount: Int = 0;
        var guideImages: ArrayList<MBridgeGuideInfo> = ArrayList<MBridgeGuideInfo>();
        var isRequired: Boolean = false;

        val photoGuideJson = JSONObject(json);

        startId = photoGuideJson.optInt("startId", 0);
        viewMode = photoGuideJson.optString("viewMode", "PHOTO");
        isLegitModel = photoGuideJson.optBoolean("isLegitModel", false);
        imageType = photoGuideJson.optInt("imageType", 1);
        imageCount = photoGuideJson.optInt("imageCount", 0);
        var images = photoGuideJson.optJSONArray ("images");
        isRequired = photoGuideJson.optBoolean ("isRequired", false);

        if (images != null) {
            // When the array is empty the range 0..-1 is empty, so guideImages stays empty.
            for (i in 0..images.length()-1) {
                val photoGuide = images.getJSONObject(i);


                var photoGuideId = photoGuide.optInt("photoGuideId", 0);
                var imageUrl = photoGuide.optString("imageUrl", "");
                var isEdit = photoGuide.optBoolean ("isEdit", false);


                guideImages.add(MBridgeGuideInfo(photoGuideId, imageUrl, isEdit, isRequired));
            }
        }

        var intent = Intent(this, ActivityCameraGuide::class.java);

        intent.putExtra("userID", ActivityMain.userId);
        intent.putExtra("guideID", guide_id);
        intent.putExtra("startID", startId);
        intent.putExtra("viewMode", viewMode);
        intent.putExtra("isLegitModel", isLegitModel);
        intent.putExtra("imageType", imageType);
        intent.putExtra("imageCount", imageCount);
        intent.putExtra("guideImages", guideImages);
        intent.putExtra("isRequired", isRequired);

        startCameraForResult.launch(intent)

        // Sets the slide transition for the activity that was just started.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    /**
     * Registered in a property initializer, which meets the rule that result launchers be
     * registered before the activity starts. For arrList [a(url u1, no image), b(image p2),
     * c(image p3)], the page first gets getPhotoGuide with the current URLs. Then b uploads, then
     * c, and getPhotoGuideDone runs after c finishes.
     */
    val startCameraForResult: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {

            arrList.clear()

            if (result.data != null && result.getData()!!.hasExtra("arrList")) {
                var parcelableArrayExtra = result.data?.getParcelableArrayListExtra<MGuideInfo>("arrList")
                if(parcelableArrayExtra != null) arrList.addAll(parcelableArrayExtra)
            }
            getCameraGuide(false);

            // 업로드할 이미지 체크
            var cnt: Int = arrList.size
            bUpload = false;
            for (i in 0..cnt-1) {
                if (arrList[i].image != null) {
                    bUpload = true;

                    uploadImage(i)
                    break;
                }
            }
            // When no entry has a local image, the page gets the done call right away.
            if(bUpload == false){
                getCameraGuide(true);
            }
        }
    }

    /**
     * Builds [{"photoGuideId":…, "imageUrl":…}] from arrList, with a null url sent as "". done
     * picks getPhotoGuideDone instead of getPhotoGuide.
     */
    fun getCameraGuide(done: Boolean) {
        var photoGuideSet: JSONArray = JSONArray();

        var cnt: Int = arrList.size
        for (i in 0..cnt-1) {
            var photoGuide: JSONObject = JSONObject();

            photoGuide.put("photoGuideId", arrList[i].id);
            photoGuide.put("imageUrl", arrList[i].url ?: "");
            photoGuideSet.put(photoGuide)
        }

        var jsonString: String = photoGuideSet.toString();

        if(done) currentWebView!!.loadUrl("javascript:getPhotoGuideDone(" + jsonString + ")");
        else currentWebView!!.loadUrl("javascript:getPhotoGuide(" + jsonString + ")");
    }

    /**
     * True while an upload chain is running. Each finished upload sets it to false, and it goes
     * back to true only if another upload starts.
     */
    var bUpload = false;

    /**
     * For userId 10000 and idx 0, the key is "post/10000_<stamp>_001.jpg". The stamp uses Seoul
     * time, with hh as a 12-hour hour and sss as the seconds padded to three digits.
     */
    fun uploadImage(idx: Int) {

        val simpleDateFormat = SimpleDateFormat("yyyyMMddhhmmsss")
        simpleDateFormat.timeZone = TimeZone.getTimeZone("Asia/Seoul")
        val now = simpleDateFormat.format(Date())

        var keyFile = String.format("post/%d_%s_%03d.jpg", ActivityMain.userId, now, idx + 1)

        iUploadIdx = idx

        // Callers pass only indices whose image is non-null, which the !! depends on.
        uploadImage(keyFile, arrList[idx].image!!);
    }

    /**
     * Uploads run one at a time. When the task calls this block, the entry at iUploadIdx gets its
     * media URL and the scan continues from the next index. iUploadIdx must not change while a
     * task is running.
     */
    fun uploadImage(keyFile:String, imagePath: String) {
        ActivityCameraGuide.UploadAsyncTask(this@ActivityMain, keyFile, File(imagePath)){
            bUpload = false

            arrList[iUploadIdx].url = "https://media.shop.example/" + keyFile;

            Log.d("jsonString::", "https://media.shop.example/" + keyFile);

            var cnt: Int = arrList.size
            for (i in (iUploadIdx + 1)..cnt-1) {
                if (arrList[i].image != null) {
                    bUpload = true;
                    uploadImage(i)
                    break;
                }
            }
            if(bUpload == false){
                print("End");
                getCameraGuide(true);
            }
        }.execute()
    }


}
