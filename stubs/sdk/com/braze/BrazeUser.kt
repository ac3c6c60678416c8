// Plain stand-in for Braze's user (analytics service): keeps the attributes the app sets.
package com.braze

import com.appboy.enums.Gender
import com.appboy.enums.Month

class BrazeUser(val userId: String?) {
    val attributes = mutableMapOf<String, Any?>()
    val customAttributes = mutableMapOf<String, Any>()

    fun setFirstName(firstName: String?): Boolean = set("first_name", firstName)
    fun setEmail(email: String?): Boolean = set("email", email)
    fun setHomeCity(homeCity: String?): Boolean = set("home_city", homeCity)
    fun setGender(gender: Gender): Boolean = set("gender", gender)
    fun setDateOfBirth(year: Int, month: Month, day: Int): Boolean =
        set("dob", String.format("%04d-%02d-%02d", year, month.ordinal + 1, day))

    fun setCustomUserAttribute(key: String, value: String): Boolean = setCustom(key, value)
    fun setCustomUserAttribute(key: String, value: Boolean): Boolean = setCustom(key, value)
    fun setCustomUserAttribute(key: String, value: Int): Boolean = setCustom(key, value)

    /**
     * Each setter only stores the value in a map and returns true, while the real Braze user
     * queues the attribute for Braze's servers.
     */
    private fun set(key: String, value: Any?): Boolean {
        attributes[key] = value
        return true
    }

    private fun setCustom(key: String, value: Any): Boolean {
        customAttributes[key] = value
        return true
    }
}
