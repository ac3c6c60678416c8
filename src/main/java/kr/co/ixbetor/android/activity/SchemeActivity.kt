/*
 * Handles incoming links by turning the data URI into a target intent through DeepLinkInfo, or
 * into the main intent when no URI arrived. It then routes that intent and finishes itself.
 */
package kr.co.ixbetor.android.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kr.co.ixbetor.android.deeplink.DeepLinkInfo

class SchemeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        handleDeepLink()
    }

    private fun handleDeepLink() {
        val uri = intent.data
        val deepLinkIntent = uri?.let { DeepLinkInfo(it).getIntent(this, it) } ?: DeepLinkInfo.getMainIntent(this)

        // As task root, it starts the target with the URI attached; otherwise it leaves the raw
        // link in ActivityMain.receivedUrl.
        if (isTaskRoot) {
            deepLinkIntent.data = uri
            startActivity(deepLinkIntent)
        } else {
            ActivityMain.receivedUrl = intent.dataString
            onNewIntent(deepLinkIntent)
        }

        finish()
    }

    private fun needAddMainForParent(intent: Intent): Boolean {
        return intent.component?.className != ActivityMain::class.java.name
    }
}
