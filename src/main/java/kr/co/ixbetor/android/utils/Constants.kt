package kr.co.ixbetor.android.utils

/**
 * Preference key, read through PrefUtils with default "0" when unset.
 */
const val PREF_LAST_ACCESS_DATE = "PREF_LAST_ACCESS_DATE"

/**
 * System property read when the photo guide opens: the guide API's base URL, for a guide server
 * other than the default one.
 */
const val GUIDE_API_URL_SETTING = "ixbetor.guide.api.url"
