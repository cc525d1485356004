// Stand-in for Firebase Crashlytics, whose real SDK reports to Google's servers, which can't be had
// here: each recorded exception goes to android.util.Log under the tag "FirebaseCrashlytics".
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun recordException(throwable: Throwable) {
        Log.e(TAG, "recordException", throwable)
    }

    companion object {
        const val TAG = "FirebaseCrashlytics"

        @JvmStatic
        fun getInstance() = FirebaseCrashlytics()
    }
}
