// Small working replacement of the Sendbird Chat SDK (not served by any registry here), called members only.
package com.sendbird.android

enum class LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR, NONE }
