/*
 * Handles the result of a Kakao user-info request. On an error it only logs; on success it reads
 * the account fields, logs them, and builds a JavaScript object literal from them plus the access
 * token of the OAuth token given at construction. It then calls getKakaoToken in
 * ActivityMain.currentWebView, which must already be set. If both user and error are null, nothing
 * happens.
 */
package kr.co.ixbetor.android.activity

import android.util.Log
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.user.model.User
import org.json.JSONObject

class KakaoMeCallback(private val token: OAuthToken) : (User?, Throwable?) -> Unit {
    override fun invoke(user: User?, error: Throwable?) {
        if (error != null) {
        Log.e("ActivityMain", "사용자 정보 요청 실패", error)
        }
        else if (user != null) {
            // id	: 회원번호
            val id = user.id
            // email : 이메일
            val email = user.kakaoAccount?.email
            // phoneNumber : 연락처
            val phoneNumber = user.kakaoAccount?.phoneNumber
            // nickname : 닉네임
            val nickname = user.kakaoAccount?.profile?.nickname
            // gender : 성별
            val gender = user.kakaoAccount?.gender
            // profile_image(대문) : 프로필사진 URL => String 값으로 받을 수 있음
            val profile = user.kakaoAccount?.profile?.thumbnailImageUrl

            Log.i("ActivityMain", "사용자 정보 요청 성공" +
                    "\nuser: $user"+
                    "\n회원번호: ${id}" +
                    "\n이메일: ${email}" +
                    "\n연락처: ${phoneNumber}" +
                    "\n닉네임: ${nickname}" +
                    "\n프로필사진: ${profile}")

            val accessToken = token.accessToken
            var objectString = "{\n"
            // id is inserted unquoted, so the page receives it as a number.
            objectString += "\t\"id\": " + id + ",\n"
            objectString += "\t\"properties\": {\n"
            // A missing field becomes the text "null" through toString and is then quoted, so the
            // page receives the string "null", not null.
            objectString += "\t\t\"profile_image\": " + JSONObject.quote(profile.toString()) + ",\n"
            objectString += "\t\t\"nickname\": " + JSONObject.quote(nickname.toString()) + "\n"
            objectString += "\t},\n"
            objectString += "\t\"kakao_account\": {\n"
            objectString += "\t\t\"email\": " + JSONObject.quote(email.toString()) + ",\n"
            objectString += "\t\t\"phoneNumber\": " + JSONObject.quote(phoneNumber.toString()) + ",\n"
            objectString += "\t\t\"gender\": " + JSONObject.quote(gender.toString()) + ",\n"
            objectString += "\t},\n"
            objectString += "\t\"token_type\": " + "\"\",\n"
            objectString += "\t\"access_token\": " + JSONObject.quote(accessToken) + ",\n"
            objectString += "}"
            val webView = ActivityMain.currentWebView!!
            // The literal is pasted into the javascript: URL as the call's argument, so the page
            // evaluates it as script rather than parsing it as JSON; quote escapes the string
            // values.
            webView.loadUrl("javascript:getKakaoToken($objectString)")
        }
    }
}
