/*
 * Command-line entry that starts a local GuideServer, points the app at it through a system
 * property, and runs the nested Run test once under AppTestRunner so that the app boots inside
 * Robolectric. Run takes either the package's launch intent or, for an ixbetor: link, the last
 * activity started after SchemeActivity handles the link. It builds ActivityMain from that intent,
 * lets the main looper run for two seconds, and prints the splash state, the loaded URL, the user
 * agent and the bridge objects. With --photo-guide it also calls the bridge, builds the started
 * ActivityCameraGuide and prints that screen's list. The exit code is 0 only when the run had no
 * failures.
 */
package kr.co.ixbetor.android

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import kr.co.ixbetor.android.activity.ActivityCameraGuide
import kr.co.ixbetor.android.activity.ActivityMain
import kr.co.ixbetor.android.activity.SchemeActivity
import kr.co.ixbetor.android.utils.GUIDE_API_URL_SETTING
import kr.co.ixbetor.guideserver.GuideServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Starts the app in Robolectric as Android does and prints what the main screen shows. Arguments:
 * an ixbetor:// link to open through SchemeActivity, and/or "--photo-guide <guide id> <json>" to
 * make the page's callPhotoGuide call against the guide server stand-in.
 */
object AppStart {
    /** Read inside Robolectric's sandbox, which loads its own copy of this class. */
    private val args get() = System.getProperty("ixbetor.start.args", "").split('\n').filter { it.isNotEmpty() }

    @JvmStatic
    fun main(args: Array<String>) {
        // Arguments cross into the sandbox as one newline-joined property, because the sandbox's
        // copy of AppStart doesn't share this copy's fields; args splits them back and drops empty
        // entries.
        System.setProperty("ixbetor.start.args", args.joinToString("\n"))
        val server = GuideServer()
        // Set before JUnit starts, so the app's guide requests go to the local server.
        System.setProperty(GUIDE_API_URL_SETTING, server.url)
        val result = JUnitCore().run(Run::class.java)
        result.failures.forEach { println(it.trace) }
        server.stop()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(AppTestRunner::class)
    class Run {
        @Test
        fun run() {
            val app = RuntimeEnvironment.getApplication()
            println("Application: ${app.javaClass.name}")
            val link = args.firstOrNull { it.startsWith("ixbetor:") }
            // Without a link the package's launcher intent is used; !! fails the run if the
            // manifest declares none.
            val intent = if (link == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!! else {
                val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
                val target = app.packageManager.resolveActivity(view, 0)!!.activityInfo.name
                println("Link $link opens $target")
                Robolectric.buildActivity(SchemeActivity::class.java, view).setup()
                // AppsFlyer opens ActivityMain for the link too; SchemeActivity's intent clears the task last.
                generateSequence { shadowOf(app).nextStartedActivity }.last()
            }
            val main = Robolectric.buildActivity(ActivityMain::class.java, intent).setup().get()
            // Advances the main looper's clock by two seconds and runs the delayed tasks that fall
            // due in that time, so the printed state includes work posted after setup.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            val webView = main.findViewById<WebView>(R.id.webView)
            println("Screen: ${main.javaClass.simpleName}, splash ${if (main.findViewById<View>(R.id.splashBGView).visibility == View.GONE) "hidden" else "shown"}")
            println("WebView loaded: ${shadowOf(webView).lastLoadedUrl}")
            println("User agent: ${webView.settings.userAgentString}")
            println("JavaScript interfaces: Android=${shadowOf(webView).getJavascriptInterface("Android")?.javaClass?.simpleName}, " +
                "webview=${shadowOf(webView).getJavascriptInterface("webview")?.javaClass?.simpleName}")

            val guide = args.indexOf("--photo-guide")
            // The JSON is optional and defaults to an empty object; a missing or non-numeric guide
            // id throws and fails the run.
            if (guide >= 0) openPhotoGuide(main, webView, args[guide + 1].toInt(), args.getOrElse(guide + 2) { "{}" })
        }

        private fun openPhotoGuide(main: ActivityMain, webView: WebView, guideId: Int, json: String) {
            Host.setUp(Files.createTempDirectory("pictures").toFile().also { Host.takePictures(it, 3) })
            (shadowOf(webView).getJavascriptInterface("webview") as ActivityMain.AndroidBridge).callPhotoGuide(guideId, json)
            val started = shadowOf(main).nextStartedActivity
            val guide = Robolectric.buildActivity(ActivityCameraGuide::class.java, started).setup().get()
            val deadline = System.currentTimeMillis() + 10_000
            // Polls for up to 10 seconds, idling the main looper every 50 ms, because the list
            // fills in only after the guide server's answer is delivered; if it stays empty, the
            // loop ends and nothing is printed for the items.
            while (guide.arrList.isEmpty() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            println("Photo guide $guideId (${started.component!!.shortClassName}):")
            guide.arrList.forEach {
                // '>' marks the selected item, and the photo part appears only when url is
                // non-null.
                println("  ${if (it.is_selected) ">" else " "} ${it.id} ${it.name} type ${it.image_type}${if (it.is_required) " required" else ""}${it.url?.let { u -> " photo $u" } ?: ""}")
            }
            println("  save button: ${guide.findViewById<android.widget.TextView>(R.id.btnSave).text}")
        }
    }
}
