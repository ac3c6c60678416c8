// Plain stand-in for Braze's com.appboy API (analytics service, not served at this API): a user's gender.
package com.appboy.enums

enum class Gender { UNKNOWN, FEMALE, MALE, OTHER }
