/*
 * Resolves a deep-link URI to one of two enum constants and builds the Intent it should open.
 * Callers invoke the companion with the URI, then call getIntent on the result; both constants
 * return ActivityMain's intent.
 */
package kr.co.ixbetor.android.deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.StringRes
import kr.co.ixbetor.android.R
import kr.co.ixbetor.android.activity.ActivityMain

enum class DeepLinkInfo(@StringRes val hostStringResId: Int) {

    MAIN(R.string.scheme_host_main) {
        override fun getIntent(context: Context, deepLinkUri: Uri) = getMainIntent(context)
    },

    VIEW(R.string.scheme_host_view) {
        override fun getIntent(context: Context, deepLinkUri: Uri) = getMainIntent(context)
    };

    abstract fun getIntent(context: Context, deepLinkUri: Uri): Intent

    private val host = "view"

    companion object {
        /**
         * Searches the constants in declaration order by host. Every constant's host is "view", so
         * a matching host yields MAIN, and so does no match.
         */
        operator fun invoke(uri: Uri): DeepLinkInfo {
            return values().find {
                it.host == uri.host
            } ?: MAIN
        }

        fun getMainIntent(context: Context) = ActivityMain.getIntent(context)

    }
}
