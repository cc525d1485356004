// Stand-in for Firebase Cloud Messaging's message: the sender and the data map of a data message.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val from: String? = null)
