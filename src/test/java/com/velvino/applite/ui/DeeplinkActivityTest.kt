/*
 * Drives DeeplinkActivity from a site link. The manifest must route the link to it, and its web
 * fragment must load the link's URL. A later intent's url extra must replace the page, and Up must
 * start the splash with fromDeepLink set while this activity finishes.
 */
package com.velvino.applite.ui

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.velvino.applite.AppliteApplication
import com.velvino.applite.R
import com.velvino.applite.SITE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeeplinkActivityTest {
    private val app = AppliteApplication.instance

    @Test
    fun aLinkOpensItsPageANewIntentLoadsItsUrlAndUpReturnsThroughTheSplash() {
        // Resolved through the manifest's intent filter, as Android would.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("$SITE/news/story"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // Flags of 0 resolve against the manifest as a whole, so an intent filter that doesn't
        // match makes this null and the test stops here.
        val target = app.packageManager.resolveActivity(link, 0)!!.activityInfo
        assertEquals(DeeplinkActivity::class.java.name, target.name)

        val controller = Robolectric.buildActivity(DeeplinkActivity::class.java, link).setup()
        val activity = controller.get()
        val webView = activity.supportFragmentManager.findFragmentById(R.id.deeplink_web_fragment)!!
            .requireView() as WebView
        assertEquals("$SITE/news/story", shadowOf(webView).lastLoadedUrl)

        // Pausing first matches how a new intent reaches an activity that is already running. The
        // same WebView, not a new one, must then show the url extra.
        controller.pause().newIntent(Intent(app, DeeplinkActivity::class.java).putExtra("url", "$SITE/about")).resume()
        assertEquals("$SITE/about", shadowOf(webView).lastLoadedUrl)

        shadowOf(activity).clickMenuItem(android.R.id.home)
        val splash = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, splash.component?.className)
        assertTrue(splash.getBooleanExtra("fromDeepLink", false))
        assertTrue(activity.isFinishing)
    }
}
