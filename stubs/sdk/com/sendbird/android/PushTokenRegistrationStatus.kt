// Small working replacement of the Sendbird Chat SDK: how a push token registration ended.
package com.sendbird.android

enum class PushTokenRegistrationStatus { SUCCESS, PENDING, ERROR }
