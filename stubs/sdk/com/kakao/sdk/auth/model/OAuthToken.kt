// Stand-in for the Kakao SDK (sign-in service): the token a sign-in hands back.
package com.kakao.sdk.auth.model

data class OAuthToken(val accessToken: String)
