/*
 * Tests AppFirebaseMessagingService as Robolectric sets it up. Data messages become notifications,
 * with an optional url choosing between DeeplinkActivity and the splash and an optional
 * story_image switching to custom layouts. New tokens are posted as a form to the config's
 * deviceTokenAPI.
 */
package com.velvino.applite.utils

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import com.velvino.applite.AppliteApplication
import com.velvino.applite.CONFIG_PORT
import com.velvino.applite.R
import com.velvino.applite.SITE
import com.velvino.applite.configJson
import com.velvino.applite.io.model.jsontoMoshi
import com.velvino.applite.pngResponse
import com.velvino.applite.serve
import com.velvino.applite.ui.DeeplinkActivity
import com.velvino.applite.ui.SplashActivity
import com.velvino.applite.waitFor
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppFirebaseMessagingServiceTest {
    private val app = AppliteApplication.instance
    private val service = Robolectric.setupService(AppFirebaseMessagingService::class.java)
    private val notifications
        get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
    private var server: MockWebServer? = null

    @After
    fun stopServer() {
        server?.shutdown()
    }

    private fun contentTarget(notification: Notification) =
        shadowOf(notification.contentIntent).savedIntent

    @Test
    fun aMessageBecomesANotificationThatOpensItsUrlOrTheSplash() {
        // The url arrives with spaces around it and must reach the intent extra trimmed; the
        // second message has no url, so a tap on it opens the splash.
        service.onMessageReceived(RemoteMessage(mapOf("message" to "Hello", "url" to " $SITE/news/1 "), "sender"))
        service.onMessageReceived(RemoteMessage(mapOf("message" to "Plain")))

        val (linked, plain) = notifications.sortedBy { it.extras.getString(Notification.EXTRA_TEXT) }
        assertEquals(app.getString(R.string.default_channel_id), linked.channelId)
        assertEquals("Hello", linked.extras.getString(Notification.EXTRA_TEXT))
        // The full text is also set as big text for the expanded notification.
        assertEquals("Hello", linked.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals(DeeplinkActivity::class.java.name, contentTarget(linked).component?.className)
        assertEquals("$SITE/news/1", contentTarget(linked).getStringExtra("url"))
        assertEquals(SplashActivity::class.java.name, contentTarget(plain).component?.className)
    }

    @Test
    fun aMessageWithAnImageUsesTheCustomLayoutsOrXiaomisOnes() {
        server = serve(mapOf("/story.png" to ::pngResponse))
        val image = "http://localhost:$CONFIG_PORT/story.png"
        service.onMessageReceived(RemoteMessage(mapOf("message" to "Story", "story_image" to image)))
        // The image download is asynchronous, so the test waits for the notification to appear.
        assertTrue(waitFor { notifications.size == 1 })
        assertEquals(R.layout.notification_expanded, notifications[0].bigContentView.layoutId)
        assertEquals(R.layout.notification_collapsed, notifications[0].contentView.layoutId)

        // Setting this manufacturer through ShadowBuild switches the service to the second pair of
        // layouts.
        ShadowBuild.setManufacturer("Xiaomi")
        service.onMessageReceived(RemoteMessage(mapOf("message" to "Story", "story_image" to image)))
        assertTrue(waitFor { notifications.size == 2 })
        val xiaomi = notifications.single { it.bigContentView.layoutId != R.layout.notification_expanded }
        assertEquals(R.layout.notification_expanded_xiaomi, xiaomi.bigContentView.layoutId)
        assertEquals(R.layout.notification_collapsed_xiaomi, xiaomi.contentView.layoutId)
    }

    @Test
    fun aFailedImagePostsTheTextAloneAndAnEmptyMessagePostsNothing() {
        server = serve(mapOf("/story.png" to ::pngResponse))
        service.onMessageReceived(RemoteMessage(mapOf("message" to "Story", "story_image" to "http://localhost:$CONFIG_PORT/missing.png")))
        service.onMessageReceived(RemoteMessage(mapOf("story_image" to "http://localhost:$CONFIG_PORT/story.png")))
        service.onMessageReceived(RemoteMessage(mapOf("message" to "", "url" to "$SITE/")))

        // Two requests means both images were fetched: the missing one, whose text is still
        // posted, and the one from the message with no text, which posts nothing. The third
        // message has no image and an empty text, so it posts nothing either.
        assertTrue(waitFor { server!!.requestCount == 2 })
        // A condition that never holds runs the looper for the full 10 seconds, so any late
        // notification is posted before the list is checked.
        waitFor { false }
        assertEquals(listOf("Story"), notifications.map { it.extras.getString(Notification.EXTRA_TEXT) })
    }

    @Test
    fun aNewTokenIsPostedAsAFormToTheConfiguredUrl() {
        server = serve(mapOf("/register" to { MockResponse() }))
        app.config = jsontoMoshi(configJson("deviceTokenAPI" to "http://localhost:$CONFIG_PORT/register"))!!
        service.onNewToken("token-1")

        val request = server!!.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST", request.method)
        // The fields come in order: package name, token, env PRODUCTION, unregister 0 (which means
        // register), and the build version.
        assertEquals(
            "packageName=com.velvino.gadgets&registration_id=token-1&env=PRODUCTION&unregister=0&BUILD_VERSION=3.1.6",
            request.body.readUtf8()
        )
    }

    @Test
    fun withoutATokenUrlNothingIsSentAndWithoutAConfigTheErrorIsRecorded() {
        service.onNewToken("token-1")
        // With no config set, reading the config throws. The service records the exception to
        // Crashlytics, and the test carries on.
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").single().throwable is UninitializedPropertyAccessException)

        server = serve(mapOf("/register" to { MockResponse() }))
        app.config = jsontoMoshi(configJson())!!
        service.onNewToken("token-1")
        // With a config that has no deviceTokenAPI, no request arrives within a second.
        assertEquals(null, server!!.takeRequest(1, TimeUnit.SECONDS))
    }
}
