/*
 * Application subclass that stores itself in a static instance when created, then sets up the
 * preference helper, the domain list and analytics; config is assigned later from outside, and
 * callers should check isConfigInitialized before reading it.
 */
package com.velvino.applite

import android.app.Application
import com.velvino.applite.io.model.Config
import com.velvino.applite.utils.AnalyticsHelper
import com.velvino.applite.utils.PreferenceHelper

class AppliteApplication : Application() {
    companion object {
        lateinit var instance: AppliteApplication
    }

    /**
     * Reading the lateinit config before it is assigned throws, so this check lets callers avoid
     * that.
     */
    fun isConfigInitialized(): Boolean = this::config.isInitialized

    lateinit var config: Config
    lateinit var appDomains: List<String>
    lateinit var preferenceHelper: PreferenceHelper
    override fun onCreate() {
        super.onCreate()
        instance = this
        preferenceHelper = PreferenceHelper(this)
        // Splits on commas without trimming, so "a.com, b.com" keeps the leading space on the
        // second domain.
        appDomains = resources.getString(R.string.domains).split(",")

        // initialize analytics
        AnalyticsHelper.getInstance(this)
    }
}
