// Stand-in for the Kakao SDK (sign-in service): Kakao's servers can't be reached here, so a sign-in
// answers with the session that was handed to `session`, or with an error when there is none.
package com.kakao.sdk.auth

import android.content.Context
import com.kakao.sdk.auth.model.OAuthToken

class LoginClient {
    var session: OAuthToken? = null

    /** KakaoTalk sign-in needs the KakaoTalk app on the device. */
    fun isKakaoTalkLoginAvailable(context: Context): Boolean =
        context.packageManager.getLaunchIntentForPackage(KAKAO_TALK_PACKAGE) != null

    fun loginWithKakaoTalk(context: Context, callback: (OAuthToken?, Throwable?) -> Unit) = answer(callback)

    fun loginWithKakaoAccount(context: Context, callback: (OAuthToken?, Throwable?) -> Unit) = answer(callback)

    private fun answer(callback: (OAuthToken?, Throwable?) -> Unit) {
        val token = session
        if (token != null) callback(token, null)
        else callback(null, IllegalStateException("Kakao sign-in is not available"))
    }

    companion object {
        const val KAKAO_TALK_PACKAGE = "com.kakao.talk"
        val instance = LoginClient()
    }
}
