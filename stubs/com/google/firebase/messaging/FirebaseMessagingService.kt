// Stand-in for Firebase Cloud Messaging's service, which Google's servers drive and which can't be
// had here: the app overrides its two callbacks, and a caller (a test) calls them as FCM would.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
