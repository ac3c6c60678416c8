// Small working replacement of the Sendbird Chat SDK: the error a call hands back.
package com.sendbird.android.exception

class SendbirdException(message: String?) : Exception(message)
