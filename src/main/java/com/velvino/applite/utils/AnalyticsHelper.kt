/*
 * Sends a URL to Firebase Analytics as a select_content event under the key content. Instances
 * come from the companion SingletonHolder because the constructor is private.
 */
package com.velvino.applite.utils

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import kotlin.math.min

class AnalyticsHelper private constructor(context: Context) {
    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    fun logFirebaseEvent(url: String) {
        val firebaseEventBundle = Bundle()
        // A 150-character URL keeps only its first 99 characters.
        val content = url.substring(0, min(url.length, 99))
        firebaseEventBundle.putString("content", content)

        firebaseAnalytics.logEvent("select_content", firebaseEventBundle)
    }

    companion object : SingletonHolder<AnalyticsHelper, Context>(::AnalyticsHelper)
}
