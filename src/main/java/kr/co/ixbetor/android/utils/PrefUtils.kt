/*
 * Saves and reads typed values in the app's default shared preferences, choosing the matching
 * setter or getter from the value's runtime type; saves are applied asynchronously.
 */
package kr.co.ixbetor.android.utils

import android.content.Context
import android.preference.PreferenceManager

class PrefUtils(private val ctx: Context) {
    fun <U> putData(key: String, value: U) {

        val pref = PreferenceManager.getDefaultSharedPreferences(ctx).edit()

        pref.run {
            // Only String, Boolean and Int are stored; any other type, null included, throws
            // before apply runs.
            when (value) {
                is String -> putString(key, value)
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                else -> throw IllegalArgumentException("cant saved preferences")
            }
        }.apply()
    }

    private fun <T> getData(key: String, data: T): T {

        return PreferenceManager.getDefaultSharedPreferences(ctx).run {
            // The default's type picks the getter, so reading a key with a different type than it
            // was saved with fails.
            when (data) {
                is String -> {
                    getString(key, data)
                }
                is Boolean -> {
                    getBoolean(key, data)
                }
                is Int -> {
                    getInt(key, data)
                }
                else -> throw IllegalArgumentException("data is null")
            }
        } as T
    }

    /**
     * Yields "0" when no access date has been saved.
     */
    fun getPrefLastAccessDate(): String = getData(PREF_LAST_ACCESS_DATE, "0")
}
