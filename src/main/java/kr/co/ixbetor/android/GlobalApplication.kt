/*
 * Sets up the app's third-party SDKs once per process: Kakao with the app key from resources,
 * AppsFlyer attribution and deep links, Braze activity tracking, and Sendbird chat with its push
 * handler. AppsFlyer deep-link results go from the subscription into onDeepLinkResult, which logs
 * the status and, when a deep link object is present, passes it to goToMain to launch
 * ActivityMain. A deferred link's value reaches ActivityMain through its shared receivedUrl field,
 * which is set before the activity is started. The deep-link subscription and the conversion
 * listener are both registered before start is called, so start's results reach them.
 */
package kr.co.ixbetor.android

import android.app.Application
import android.content.Intent
import android.util.Log
import com.appboy.AppboyLifecycleCallbackListener
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLink
import com.appsflyer.deeplink.DeepLinkResult
import com.kakao.sdk.common.KakaoSdk
import com.sendbird.android.LogLevel
import com.sendbird.android.SendbirdChat
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.InitResultHandler
import com.sendbird.android.params.InitParams
import com.sendbird.android.push.SendbirdPushHelper
import kr.co.ixbetor.android.activity.ActivityMain
import kr.co.ixbetor.android.fcm.MySendbirdMessagingService

class GlobalApplication : Application() {

    /**
     * Passed only to appsFlyer.init below.
     */
    private val devKey = "YOUR_APPSFLYER_DEV_KEY"

    override fun onCreate() {
        super.onCreate()
        // Kakao must be initialized here before any Kakao login or user request, such as the one
        // whose result KakaoMeCallback handles.
        KakaoSdk.init(this, getString(R.string.kakao_app_key))

        val appsFlyer = AppsFlyerLib.getInstance()
        // With a minimum of 0, no gap is enforced between sessions, so each app open can be
        // reported as its own session.
        appsFlyer.setMinTimeBetweenSessions(0)
        // Every unified deep-link result, whether found, not found or an error, is routed to
        // onDeepLinkResult.
        appsFlyer.subscribeForDeepLink { deepLinkResult ->
            onDeepLinkResult(deepLinkResult)
        }

        appsFlyer.init(devKey, object: AppsFlyerConversionListener {
            override fun onConversionDataSuccess(data: MutableMap<String, Any>?) {
                // map is used only for its logging side effect and the resulting list is
                // discarded; null data logs nothing.
                data?.map {
                    Log.i("AppsFlyer_6.1.4", "conversion_attribute:  ${it.key} = ${it.value}" )
                }
            }

            override fun onConversionDataFail(error: String?) {
                Log.e("AppsFlyer_6.1.4", "error onAttributionFailure :  $error")
            }

            override fun onAppOpenAttribution(data: MutableMap<String, String>?) {
                data?.map {
                    Log.d("AppsFlyer_6.1.4", "onAppOpen_attribute: ${it.key} = ${it.value}")
                }
            }

            override fun onAttributionFailure(error: String?) {
                Log.e("AppsFlyer_6.1.4", "error onAttributionFailure :  $error")
            }

        }, this)

        // Starts AppsFlyer tracking, which triggers the listener and deep-link callbacks
        // registered above.
        appsFlyer.start(this)

        //Braze
        registerActivityLifecycleCallbacks(AppboyLifecycleCallbackListener())

        //Send Bird

        val initParams = InitParams("YOUR_SENDBIRD_APP_ID", applicationContext, false)

        // The third InitParams argument, false, turns local caching off; the log level keeps only
        // error output from the SDK.
        initParams.logLevel = LogLevel.ERROR
        // Initialization reports its outcome asynchronously and each handler only logs, so a
        // failure does not stop the push handler registration that follows.
        SendbirdChat.init(initParams, object: InitResultHandler {
            // If the local cache is enabled, this will be called when there is an update in Sendbird server.
            override fun onMigrationStarted() {
                Log.i("[SENDBIRD] Application", "Called when there's an update in Sendbird server.")
            }

            // When SDK initialize is failed, this will be called. SDK will still operate properly as if useLocalCaching is set to false.
            override fun onInitFailed(e: SendbirdException) {
                Log.i("[SENDBIRD] Application", "Called when initialize failed. SDK will still operate properly as if useLocalCaching is set to false.")
            }

            // When SDK initialization is completed, this will be called.
            override fun onInitSucceed() {
                Log.i("[SENDBIRD] Application", "Called when initialization is completed.")
            }
        })

        SendbirdPushHelper.registerPushHandler(MySendbirdMessagingService())
    }

    /**
     * Logs the lookup status, then launches ActivityMain only when the result carries a DeepLink
     * object.
     */
    private fun onDeepLinkResult(deepLinkResult: DeepLinkResult) {
        when (deepLinkResult.status) {
            DeepLinkResult.Status.FOUND -> {
                Log.d("AppsFlyer_6.1.4", "Deep link found")
            }
            DeepLinkResult.Status.NOT_FOUND -> {
                Log.d("AppsFlyer_6.1.4", "Deep link not found")
            }
            else -> {
                // dlStatus is ERROR
                val dlError: DeepLinkResult.Error? = deepLinkResult.error
                Log.d("AppsFlyer_6.1.4", "There was an error getting Deep Link data: $dlError")
            }
        }
        // Read whatever the status was; for NOT_FOUND or ERROR this is expected to be null, which
        // returns below.
        val deepLinkObj: DeepLink? = deepLinkResult.deepLink
        try {
            Log.d("AppsFlyer_6.1.4", "The DeepLink data is: $deepLinkObj")
        } catch (e: Exception) {
            Log.d("AppsFlyer_6.1.4", "DeepLink data came back null")
        }
        // No deep link data to handle
        if (deepLinkObj == null) return
        // isDeferred only chooses the log message here; deferred and direct links both go on to
        // goToMain.
        if (deepLinkObj.isDeferred!!) {
            Log.d("AppsFlyer_6.1.4", "This is a deferred deep link")
        } else {
            Log.d("AppsFlyer_6.1.4", "This is a direct deep link")
        }
        goToMain(deepLinkObj)
    }


    /**
     * Builds an intent for ActivityMain and, for deferred links only, stores the link value in
     * ActivityMain.receivedUrl before starting it.
     */
    private fun goToMain(dlData: DeepLink?) {
        try {
            // Resolved by name from the runtime package name: with packageName
            // kr.co.ixbetor.android this gives kr.co.ixbetor.android.activity.ActivityMain; if no
            // such class exists, the catch below logs and nothing is launched.
            val cls = Class.forName("$packageName.activity.ActivityMain")
            Log.d("AppsFlyer_6.1.4", "Looking for class $cls")
            val deepIntent = Intent(applicationContext, cls)

            if (dlData != null && dlData.isDeferred == true) {
                ActivityMain.receivedUrl = dlData.deepLinkValue //Set your pending deeplink value to some global variable
                if(ActivityMain.receivedUrl==null){
                    ActivityMain.receivedUrl = "ixbetor://main"//THis holds the default landing page if no DeepLink is detected
                }
            }
            // NEW_TASK is required because the activity is started from the Application context,
            // not from an activity.
            deepIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(deepIntent)

        } catch (e: ClassNotFoundException) {
            Log.d("AppsFlyer_6.1.4", "Deep linking failed looking for ActivityMain")
            e.printStackTrace()
        }
    }
}
