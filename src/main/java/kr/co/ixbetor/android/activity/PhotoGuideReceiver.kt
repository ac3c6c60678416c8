/*
 * Relays a photo-guide result broadcast to the page in ActivityMain.currentWebView, turning the
 * "json" extra into a script literal. A true "done" extra calls getPhotoGuideDone; otherwise,
 * including when the extra is missing, getPhotoGuide is called.
 */
package kr.co.ixbetor.android.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

class PhotoGuideReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("Tag", "커스텀 브로드캐스트 실행 받음")
        val json = toScriptValue(intent.getStringExtra("json"))
        if(intent.getBooleanExtra("done", false)){
            val webView = ActivityMain.currentWebView!!
            webView.loadUrl("javascript:getPhotoGuideDone($json)")
        }else {
            val webView = ActivityMain.currentWebView!!
            webView.loadUrl("javascript:getPhotoGuide($json)")
        }
    }

    /**
     * Only the first JSON value is read: {"a":1} stays {"a":1}, "abc" becomes a re-quoted string,
     * 12 becomes 12, and a missing extra or unparsable text becomes null.
     */
    private fun toScriptValue(json: String?): String {
        if (json == null) return "null"
        return try {
            when (val value = JSONTokener(json).nextValue()) {
                is JSONObject, is JSONArray -> value.toString()
                is String -> JSONObject.quote(value)
                null -> "null"
                else -> value.toString()
            }
        } catch (e: JSONException) {
            "null"
        }
    }
}
