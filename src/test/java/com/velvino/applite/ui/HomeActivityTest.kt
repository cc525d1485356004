/*
 * Tests HomeActivity and its WebFragment with the configJson fixture set straight on the
 * application. It covers the bottom navigation built from bottom_nav, link routing between the
 * WebView and outside apps, menu checking by URL, back navigation, and the return to the splash
 * when there is no config. Robolectric shadows record the loaded URLs, started activities, toasts
 * and log lines that the assertions read.
 */
package com.velvino.applite.ui

import android.content.Intent
import android.view.KeyEvent
import android.webkit.WebView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.velvino.applite.AppliteApplication
import com.velvino.applite.R
import com.velvino.applite.SITE
import com.velvino.applite.configJson
import com.velvino.applite.io.model.jsontoMoshi
import com.velvino.applite.pngResponse
import com.velvino.applite.serve
import com.velvino.applite.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val app = AppliteApplication.instance

    /**
     * The config must be set before the activity is built; without one, Home returns to the
     * splash, as the last test shows.
     */
    private fun openHome(): HomeActivity {
        app.config = jsontoMoshi(configJson())!!
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    private val HomeActivity.navView get() = findViewById<BottomNavigationView>(R.id.nav_view)
    private val HomeActivity.webFragment get() = supportFragmentManager.findFragmentById(R.id.web_fragment) as WebFragment
    private val HomeActivity.webView get() = webFragment.requireView() as WebView
    /**
     * This is null when the selected item isn't checkable, which is how these tests see a menu
     * with nothing checked.
     */
    private val HomeActivity.checkedTitle
        get() = navView.menu.findItem(navView.selectedItemId).takeIf { it.isCheckable }?.title?.trim()

    @Test
    fun theBottomNavigationFromTheConfigLoadsPagesInTheWebView() {
        val server = serve(mapOf("/icon.png" to ::pngResponse))
        val home = openHome()

        val menu = home.navView.menu
        // Only the two bottom_nav pages appear, though the config lists three, and each title is
        // padded with one space on each side.
        assertEquals(listOf(" Home ", " News "), (0 until menu.size()).map { menu.getItem(it).title })
        assertEquals("Home", home.checkedTitle)
        assertEquals("$SITE/", shadowOf(home.webView).lastLoadedUrl)
        // Each page load is expected to log a select_content event whose content is the loaded
        // URL.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.contains("select_content") && it.msg.contains("content=$SITE/") })
        // Icons arrive from the mock server asynchronously, so the looper must run until every
        // item has one before the server stops.
        assertTrue(waitFor { (0 until menu.size()).all { menu.getItem(it).icon != null } })
        server.shutdown()

        home.navView.selectedItemId = menu.getItem(1).itemId
        assertEquals("$SITE/news", shadowOf(home.webView).lastLoadedUrl)
        assertEquals("News", home.checkedTitle)

        val longUrl = "$SITE/" + "a".repeat(150)
        home.webFragment.loadUrl(longUrl)
        // For a URL longer than 150 characters, the logged content holds only the first 99
        // characters, followed directly by the closing brace.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").last().msg.contains("content=${longUrl.take(99)}}"))
    }

    @Test
    fun linksStayInTheWebViewOnlyForHttpsUrlsOfAnAppDomain() {
        val home = openHome()
        val fragment = home.webFragment
        app.appDomains = listOf("www.velvino.example", "partner.example/velvino")

        // The host's case is ignored, and spaces and bars don't break the match. An entry with a
        // path matches by prefix, while the bare parent domain and a blank string don't match.
        assertTrue(fragment.shouldOverrideUrl("https://WWW.Velvino.example/news"))
        assertTrue(fragment.shouldOverrideUrl("https://www.velvino.example/a b|c"))
        assertTrue(fragment.shouldOverrideUrl("https://partner.example/velvino/story"))
        assertFalse(fragment.shouldOverrideUrl("https://partner.example/other/story"))
        assertFalse(fragment.shouldOverrideUrl("https://velvino.example/"))
        assertFalse(fragment.shouldOverrideUrl(" "))

        val client = shadowOf(home.webView).webViewClient
        // False means the WebView loads the link itself. The menu then checks News, the longest
        // page that matches.
        assertFalse(client.shouldOverrideUrlLoading(home.webView, "$SITE/news/story?id=1"))
        waitFor { true }
        assertEquals("News", home.checkedTitle)

        // A plain http link on an app domain still leaves the WebView, as a view intent for the
        // same URL.
        assertTrue(client.shouldOverrideUrlLoading(home.webView, "http://www.velvino.example/news"))
        val customTab = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, customTab.action)
        assertEquals("http://www.velvino.example/news", customTab.dataString)

        // With this set, starting an intent that nothing resolves throws. The client must turn
        // that into this toast and still return true.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(home.webView, "https://elsewhere.example/"))
        assertEquals("Application not Installed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theMenuChecksTheLongestMatchingPageAndUnchecksWhenNoneMatches() {
        val home = openHome()

        // Both Home ($SITE/) and News are prefixes of this URL; News wins as the longer one, and
        // the query string doesn't stop the match.
        home.menuCheckOnUrlLoad("$SITE/news/today?page=2")
        waitFor { true }
        assertEquals("News", home.checkedTitle)

        home.menuCheckOnUrlLoad("https://elsewhere.example/")
        waitFor { true }
        assertEquals(null, home.checkedTitle)
    }

    @Test
    fun backGoesBackInTheWebViewAndRechecksItsPage() {
        val home = openHome()
        home.navView.selectedItemId = home.navView.menu.getItem(1).itemId
        // The history that a real WebView records as it loads the two pages.
        shadowOf(home.webView).pushEntryToHistory("$SITE/")
        shadowOf(home.webView).pushEntryToHistory("$SITE/news")
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)

        // With history to go back through, back is consumed and the menu follows the previous
        // page, Home.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        waitFor { true }
        assertEquals("Home", home.checkedTitle)

        home.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        // With the history used up, the second back must not call goBack again, so the count stays
        // at 1.
        assertEquals(1, shadowOf(home.webView).goBackInvocations)
    }

    @Test
    fun withoutAConfigHomeSetsFirstRunAndReturnsToTheSplash() {
        // Setting the flag to false first shows that Home itself resets it to true.
        app.preferenceHelper.isFirstRun = false
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

        assertTrue(home.isFinishing)
        assertTrue(app.preferenceHelper.isFirstRun)
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
