// Stand-in for the Kakao SDK (sign-in service): answers "me" with the profile handed to `user`, or
// with an error when no user is signed in.
package com.kakao.sdk.user

import com.kakao.sdk.user.model.User

class UserApiClient {
    var user: User? = null

    fun me(callback: (User?, Throwable?) -> Unit) {
        val me = user
        if (me != null) callback(me, null)
        else callback(null, IllegalStateException("no Kakao user is signed in"))
    }

    companion object {
        val instance = UserApiClient()
    }
}
