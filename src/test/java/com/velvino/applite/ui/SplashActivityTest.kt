/*
 * Tests SplashActivity against a MockWebServer on the config port. It covers a first launch that
 * fetches and caches the config, later launches that open home from the cache while the fetch only
 * refreshes it, and the error and no-network snackbars with their retry. It also covers the splash
 * ad's date window, daily cap, delay and deep-link skip. Time only moves when waitFor or idleFor
 * runs the main looper, so every timing check is in looper time.
 */
package com.velvino.applite.ui

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.velvino.applite.AppliteApplication
import com.velvino.applite.CONFIG_PORT
import com.velvino.applite.R
import com.velvino.applite.adDate
import com.velvino.applite.configJson
import com.velvino.applite.io.model.jsontoMoshi
import com.velvino.applite.io.model.moshitoJson
import com.velvino.applite.pngResponse
import com.velvino.applite.serve
import com.velvino.applite.utils.getDate
import com.velvino.applite.waitFor
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = AppliteApplication.instance
    private val preferences = app.preferenceHelper
    private var server: MockWebServer? = null

    @After
    fun stopServer() {
        // The handler set in the cache-refresh test is cleared here, so it doesn't catch errors
        // from later tests.
        server?.shutdown()
        Thread.setDefaultUncaughtExceptionHandler(null)
    }

    private fun serveConfig(json: String) {
        server = serve(mapOf(
            "/config.json" to { MockResponse().setBody(json) },
            "/ad.png" to ::pngResponse
        ))
    }

    private fun launch(intent: Intent = Intent(app, SplashActivity::class.java)) =
        Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()

    /**
     * This peeks without removing, so waitFor's repeated polling leaves the started intent in
     * place.
     */
    private fun startedHome(): Boolean =
        shadowOf(app).peekNextStartedActivity()?.component?.className == HomeActivity::class.java.name

    @Test
    fun firstLaunchFetchesAndCachesTheConfigThenOpensHome() {
        serveConfig(configJson())
        val splash = launch()

        // On a first run, home waits for the fetch, and the config must then equal the served
        // JSON.
        assertTrue(waitFor(::startedHome))
        val config = jsontoMoshi(configJson())!!
        assertEquals(config, app.config)
        assertEquals(moshitoJson(config), preferences.cachedConfig)
        assertFalse(preferences.isFirstRun)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aLaterLaunchOpensHomeFromTheCacheAndTheFetchOnlyRewritesTheCache() {
        val cached = jsontoMoshi(configJson())!!
        val fresh = configJson("deviceTokenAPI" to "https://push.example/register")
        preferences.isFirstRun = false
        preferences.cachedConfig = moshitoJson(cached)
        // The lambda is read again on every request, so reassigning it switches the server's
        // answer between launches.
        var reply = { MockResponse().setBody(fresh) }
        server = serve(mapOf("/config.json" to { reply() }))
        launch()

        // The fresh config adds a token URL; it reaches only the cache, while home opens with the
        // cached one.
        assertTrue(waitFor { preferences.cachedConfig == moshitoJson(jsontoMoshi(fresh)!!) })
        assertTrue(waitFor(::startedHome))
        assertEquals(cached, app.config)

        // A refresh that fails leaves the cache as it was, and home is still shown.
        val uncaught = mutableListOf<Throwable>()
        // This collects exceptions thrown off the test thread, so a crash in the failing refresh
        // shows up as a non-empty list instead of going unseen.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        reply = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        shadowOf(app).clearNextStartedActivities()
        launch()
        // A request count of 2 proves the second launch did fetch, and home must open anyway from
        // the cache.
        assertTrue(waitFor { server!!.requestCount == 2 && startedHome() })
        // This gives the background request time to fail before the check that nothing was thrown.
        Thread.sleep(500)
        assertEquals(listOf<Throwable>(), uncaught)
        assertEquals(moshitoJson(jsontoMoshi(fresh)!!), preferences.cachedConfig)
    }

    @Test
    fun aFailedFetchKeepsTheSplashWithAMessageAndRetryFetchesAgain() {
        var reply = { MockResponse().setResponseCode(500) }
        server = serve(mapOf("/config.json" to { reply() }))
        val splash = launch()

        val snackbarText = { splash.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) }
        var shown: TextView? = null
        // An error status, then a dropped connection, then the config.
        for (next in listOf({ MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }, { MockResponse().setBody(configJson()) })) {
            // Each failure must put up a new snackbar view, hence the identity check against the
            // previous one.
            assertTrue(waitFor { snackbarText().let { it != null && it !== shown } })
            shown = snackbarText()
            assertEquals(app.getString(R.string.config_error), shown!!.text.toString())
            // Until a fetch succeeds on a first run, nothing is started, the splash stays open and
            // isFirstRun stays true.
            assertNull(shadowOf(app).peekNextStartedActivity())
            assertFalse(splash.isFinishing)
            assertTrue(preferences.isFirstRun)
            reply = next
            // Retry sends the next request, which gets the reply just switched in.
            splash.findViewById<TextView>(com.google.android.material.R.id.snackbar_action).performClick()
        }
        assertTrue(waitFor(::startedHome))
        assertEquals(jsontoMoshi(configJson()), app.config)
    }

    @Test
    fun withoutNetworkRetryRunsTheCheckAgain() {
        serveConfig(configJson())
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        // A null active network makes NetworkUtils report no connection.
        connectivity.setActiveNetworkInfo(null)
        val splash = launch()

        val snackbarText = { splash.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) }
        assertTrue(waitFor { snackbarText() != null })
        assertEquals(app.getString(R.string.no_internet), snackbarText().text.toString())
        val retry = splash.findViewById<TextView>(com.google.android.material.R.id.snackbar_action)
        assertEquals(app.getString(R.string.retry), retry.text.toString())

        connectivity.setActiveNetworkInfo(network)
        retry.performClick()
        assertTrue(waitFor(::startedHome))
        // A single request proves nothing was fetched while offline; retry ran the network check
        // again and then fetched.
        assertEquals(1, server!!.requestCount)
    }

    /**
     * The ad fixture has a window from one day ago to one day ahead, a duration of 3 that becomes
     * the delay in seconds, a daily cap of 2, and only an mdpi image served by the mock server.
     */
    private fun adConfig() = configJson(
        "ads_startdate" to adDate(-1.0),
        "ads_enddate" to adDate(1.0),
        "ads_duration" to "3",
        "ads_frequency_cap" to "2",
        "ads_image_mdpi" to "http://localhost:$CONFIG_PORT/ad.png"
    )

    /** Home opens between seconds less 0.2 and seconds plus 0.1 after the config is set. */
    private fun assertHomeOpensAfter(seconds: Double) {
        assertTrue(waitFor { app.isConfigInitialized() })
        val looper = shadowOf(Looper.getMainLooper())
        // Worked case for 3 seconds: at 2800 ms home hasn't started yet, and after 300 ms more
        // (3100 ms) it has.
        looper.idleFor(Duration.ofMillis((seconds * 1000).toLong() - 200))
        assertFalse(startedHome())
        looper.idleFor(Duration.ofMillis(300))
        assertTrue(startedHome())
    }

    @Test
    fun anAdWithinItsDatesAndUnderTheDailyCapShowsAndSetsTheDelay() {
        serveConfig(adConfig())
        // A count from an earlier day starts again from today's first ad.
        preferences.splashAdDate = "2000-01-01"
        preferences.splashAdCount = 2
        val splash = launch()

        assertHomeOpensAfter(3.0)
        val ad = splash.findViewById<View>(R.id.splash_ad)
        assertEquals(View.VISIBLE, ad.visibility)
        assertEquals(getDate(), preferences.splashAdDate)
        // The count is 1, not 3, because the stale date reset it before this showing was counted.
        assertEquals(1, preferences.splashAdCount)
        assertTrue(waitFor { server!!.requestCount == 2 })
        // The first request is the config and the second is the ad image.
        assertEquals("/ad.png", server!!.run { takeRequest(); takeRequest().path })
    }

    @Test
    fun theAdIsSkippedWhenTodaysCapIsUsedUpOrOnTheWayBackFromADeepLink() {
        serveConfig(adConfig())
        preferences.splashAdDate = getDate()
        preferences.splashAdCount = 2
        val capped = launch()
        // A count of 2 reaches the cap of 2, so no ad shows and nothing is counted, yet home still
        // waits the full ad duration.
        assertHomeOpensAfter(3.0)
        assertEquals(View.GONE, capped.findViewById<View>(R.id.splash_ad).visibility)
        assertEquals(2, preferences.splashAdCount)

        preferences.splashAdCount = 0
        // The first launch cached the config, so this one shows home from the cache at once.
        shadowOf(app).clearNextStartedActivities()
        val back = launch(Intent(app, SplashActivity::class.java).putExtra("fromDeepLink", true))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(startedHome())
        assertEquals(View.GONE, back.findViewById<View>(R.id.splash_ad).visibility)
        // fromDeepLink skips the ad even with the count at 0, and the count stays 0.
        assertEquals(0, preferences.splashAdCount)
    }
}
