// Stand-in for the Kakao SDK (sign-in service, not served by any registry here): keeps the app key.
package com.kakao.sdk.common

import android.content.Context

object KakaoSdk {
    lateinit var appKey: String
        private set

    fun init(context: Context, appKey: String) {
        this.appKey = appKey
    }
}
