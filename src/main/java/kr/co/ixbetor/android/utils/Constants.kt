package kr.co.ixbetor.android.utils

/**
 * Preference key, read through PrefUtils with default "0" when unset.
 */
const val PREF_LAST_ACCESS_DATE = "PREF_LAST_ACCESS_DATE"
