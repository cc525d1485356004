package com.velvino.applite.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * App state kept in SharedPreferences, so it lasts from one launch to the next.
 */
class PreferenceHelper(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    // True until a config has been fetched.
    var isFirstRun: Boolean
        get() = preferences.getBoolean(FIRST_RUN, true)
        set(value) = preferences.edit().putBoolean(FIRST_RUN, value).apply()

    // The config JSON, as moshitoJson writes it.
    var cachedConfig: String?
        get() = preferences.getString(CACHED_CONFIG, null)
        set(value) = preferences.edit().putString(CACHED_CONFIG, value).apply()

    // The day (getDate) on which splashAdCount was counted.
    var splashAdDate: String?
        get() = preferences.getString(SPLASH_AD_DATE, null)
        set(value) = preferences.edit().putString(SPLASH_AD_DATE, value).apply()

    var splashAdCount: Int
        get() = preferences.getInt(SPLASH_AD_COUNT, 0)
        set(value) = preferences.edit().putInt(SPLASH_AD_COUNT, value).apply()

    companion object {
        private const val FIRST_RUN = "first_run"
        private const val CACHED_CONFIG = "cached_config"
        private const val SPLASH_AD_DATE = "splash_ad_date"
        private const val SPLASH_AD_COUNT = "splash_ad_count"
    }
}
