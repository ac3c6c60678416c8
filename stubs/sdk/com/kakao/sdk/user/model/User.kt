// Stand-in for the Kakao SDK (sign-in service): the signed-in user's profile.
package com.kakao.sdk.user.model

data class User(val id: Long?, val kakaoAccount: Account?)

data class Account(
    val email: String? = null,
    val phoneNumber: String? = null,
    val gender: Gender? = null,
    val profile: Profile? = null
)

data class Profile(val nickname: String? = null, val thumbnailImageUrl: String? = null)

enum class Gender { FEMALE, MALE }
