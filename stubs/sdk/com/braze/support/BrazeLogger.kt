// Plain stand-in for Braze's logger: the log tag of a class.
package com.braze.support

object BrazeLogger {
    fun getBrazeLogTag(classForTag: Class<*>): String = "Braze." + classForTag.simpleName
}
