// Small working replacement of the Sendbird Chat SDK: a connected chat user and its push tokens.
package com.sendbird.android.user

class User(val userId: String) {
    val pushTokens = mutableListOf<String>()
}
