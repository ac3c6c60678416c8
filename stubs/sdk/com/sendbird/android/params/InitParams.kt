// Small working replacement of the Sendbird Chat SDK: what SendbirdChat.init is given.
package com.sendbird.android.params

import android.content.Context
import com.sendbird.android.LogLevel

class InitParams(val appId: String, val context: Context, val useCaching: Boolean) {
    var logLevel = LogLevel.WARN
}
