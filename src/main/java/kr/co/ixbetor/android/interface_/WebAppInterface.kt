package kr.co.ixbetor.android.interface_

import android.content.Context
import android.webkit.JavascriptInterface
import android.widget.Toast

/**
 * Each call from page JavaScript shows its string as a long toast.
 */
class WebAppInterface(private val mContext: Context) {

    // 자바스크립트 인터페이스에 아래와 같이 어노테이션을 꼭 넣어 주어야 합니다!
    @JavascriptInterface
    fun sendEvent(data: String) {
        Toast.makeText(mContext, data, Toast.LENGTH_LONG).show()
    }
}
