/*
 * Checks the Config model: a JSON round trip through moshitoJson and jsontoMoshi, a Parcel round
 * trip, and the splash-ad rules. All of it runs under a French locale, so the server's English day
 * and month names must parse whatever the device language.
 */
package com.velvino.applite.io.model

import android.os.Parcel
import com.velvino.applite.adDate
import com.velvino.applite.configJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** On a French device: the server's English day and month names must still parse. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "fr-rFR")
class ConfigTest {
    /**
     * Ad dates one day back and one day ahead put the fixture inside its ad window. Each density's
     * image field holds its own bucket name, so getSplashAdUrl's result names the bucket it chose.
     */
    private val config = jsontoMoshi(configJson(
        "deviceTokenAPI" to "https://push.example/register",
        "ads_startdate" to adDate(-1.0),
        "ads_enddate" to adDate(1.0),
        "ads_image_ldpi" to "ldpi", "ads_image_mdpi" to "mdpi", "ads_image_hdpi" to "hdpi",
        "ads_image_xhdpi" to "xhdpi", "ads_image_xxhdpi" to "xxhdpi", "ads_image_xxxhdpi" to "xxxhdpi"
    ))!!

    @Test
    fun jsonRoundTripKeepsTheConfigAndItsMaps() {
        val back = jsontoMoshi(moshitoJson(config))!!
        assertEquals(config, back)
        assertEquals(listOf("Home", "News"), back.getBottomnavs())
        assertEquals("https://push.example/register", back.getTokenRegisterUrl())
        assertEquals("https://www.velvino.example/news", back.getNav("News")?.url)
    }

    @Test
    fun parcelRoundTripKeepsTheConfig() {
        val parcel = Parcel.obtain()
        config.writeToParcel(parcel, 0)
        // Writing leaves the position at the end, so it must be rewound before CREATOR reads.
        parcel.setDataPosition(0)
        val back = Config.CREATOR.createFromParcel(parcel)
        assertEquals(config, back)
        assertEquals(config.getApiMap(), back.getApiMap())
    }

    @Test
    fun theSplashAdRulesFollowTheDateWindowAndTheDensity() {
        assertTrue(config.isSplashAdEnabled())
        // A second ads_enddate half a day in the past must turn the ad off, even though the first
        // one still lies ahead.
        val ended = Config(config.navigation, config.customapis + Customapis("ads_enddate", adDate(-0.5)))
        assertFalse(ended.isSplashAdEnabled())
        assertFalse(Config(config.navigation, listOf()).isSplashAdEnabled())

        // Density to bucket, as expected here: 0.5 and 0.75 give ldpi, 0.9 and 1.0 give mdpi, 1.4
        // and 1.5 give hdpi, 2.0 gives xhdpi and 3.0 gives xxhdpi.
        assertEquals(
            listOf("ldpi", "ldpi", "mdpi", "mdpi", "hdpi", "hdpi", "xhdpi", "xxhdpi"),
            listOf(0.5f, 0.75f, 0.9f, 1.0f, 1.4f, 1.5f, 2.0f, 3.0f).map { config.getSplashAdUrl(it) }
        )
    }
}
