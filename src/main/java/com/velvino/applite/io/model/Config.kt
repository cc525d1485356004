/*
 * Holds the server configuration parsed from JSON as two lists, navigation entries and custom API
 * entries. At construction both lists are indexed into maps, navigation by title and custom APIs
 * by type. The accessors then read settings out of the url field of the matching custom API entry:
 * bottom nav entries, the token registration URL, and the splash ad's dates, duration, cap and
 * image URLs. Parcelling writes each list with its count in front.
 */
package com.velvino.applite.io.model

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.LinkedList
import java.util.Locale

@JsonClass(generateAdapter = true)
data class Config(
    @Json(name = "navigation") val navigation: List<Navigation>,
    @Json(name = "customapis") val customapis: List<Customapis>
) : Parcelable {
    /**
     * Built once in the constructor from customapis; with a repeated type the later entry wins, so
     * two bottom_nav entries leave only the second.
     */
    @Transient
    private val apiMap = processCustomAPI()
    /**
     * Keyed by title, so a repeated title keeps only the last Navigation.
     */
    @Transient
    private val navMap = processNav()

    companion object {
        // SimpleDateFormat is not thread-safe. The server sends English weekday and month names,
        // so they are read as English whatever the device's language.
        private const val ADS_DATEFORMAT: String = "EEE, d MMM yyyy HH:mm:ss Z"
        val adDateFormat = SimpleDateFormat(ADS_DATEFORMAT, Locale.US)

        const val BOTTOM_NAV = "bottom_nav"
        const val ADS_STARTDATE = "ads_startdate"
        const val ADS_ENDDATE = "ads_enddate"
        const val ADS_DURATION = "ads_duration"
        const val ADS_FREQUENCY_CAP = "ads_frequency_cap"
        // asset images for splash ad
        const val ADS_IMAGE_LDPI = "ads_image_ldpi"
        const val ADS_IMAGE_MDPI = "ads_image_mdpi"
        const val ADS_IMAGE_HDPI = "ads_image_hdpi"
        const val ADS_IMAGE_XHDPI = "ads_image_xhdpi"
        const val ADS_IMAGE_XXHDPI = "ads_image_xxhdpi"
        const val ADS_IMAGE_XXXHDPI = "ads_image_xxxhdpi"
        // API url keys goes here
        const val NOTIFICATION_API = "deviceTokenAPI"

        @JvmField
        val CREATOR: Parcelable.Creator<Config> = Creator()
    }


    private fun processCustomAPI(): Map<String, Customapis> {
        val customApiMap = HashMap<String, Customapis>()
        for (customapi in customapis) {
            customApiMap[customapi.type] = customapi
        }
        return customApiMap
    }

    private fun processNav(): Map<String, Navigation> {
        val navMap = HashMap<String, Navigation>()
        for (nav in navigation) {
            navMap[nav.title] = nav
        }
        return navMap
    }

    fun getApiMap(): Map<String, Customapis> {
        return apiMap
    }

    fun getNavMap(): Map<String, Navigation> {
        return navMap
    }

    /**
     * Splits the bottom_nav url on commas, so "home,news" gives [home, news]; with no such entry
     * the list is empty.
     */
    fun getBottomnavs(): List<String> {
        return apiMap[BOTTOM_NAV]?.url?.split(",")
            ?: LinkedList()
    }

    fun getNav(key: String) = navMap[key]

    /**
     * Returns an empty string rather than null when no deviceTokenAPI entry exists.
     */
    fun getTokenRegisterUrl(): String {
        return apiMap[NOTIFICATION_API]?.url
            ?: ""
    }

    /**
     * True only strictly between the start and end dates; a missing key turns into the text
     * "null", which fails to parse and, like any error, yields false.
     */
    fun isSplashAdEnabled(): Boolean {

        return try {
            val currentDate = Date()
            val startDate: Date = adDateFormat.parse(
                apiMap[ADS_STARTDATE]?.url.toString()
            )
            val endDate = adDateFormat.parse(
                apiMap[ADS_ENDDATE]?.url.toString()
            )
            (currentDate.after(startDate) && currentDate.before(endDate))
        } catch (ex: Exception) {
            Timber.d(ex)
            false
        }
    }

    /**
     * Null when the entry is missing or not an integer, so "5" gives 5 but "5s" gives null;
     * getAdCap works the same way.
     */
    fun getAdDuration(): Int? {
        return apiMap[ADS_DURATION]?.url?.toIntOrNull()
    }

    fun getAdCap(): Int? {
        return apiMap[ADS_FREQUENCY_CAP]?.url?.toIntOrNull()
    }

    fun getSplashAdUrl(density: Float): String? {
        // The ranges share their ends and the first match wins, so 0.75 is ldpi, 1.0 is mdpi and
        // 1.5 is hdpi, and a density between two buckets gets the higher one. Negative values fall
        // through to xxxhdpi.
        return if (density in 0.0..0.75) {
            apiMap[ADS_IMAGE_LDPI]?.url
        } else if (density in 0.75..1.0) {
            apiMap[ADS_IMAGE_MDPI]?.url
        } else if (density in 1.0..1.5) {
            apiMap[ADS_IMAGE_HDPI]?.url
        } else if (density in 1.5..2.0) {
            apiMap[ADS_IMAGE_XHDPI]?.url
        } else if (density in 2.0..3.0) {
            // For example 2.5 returns the xxhdpi url, while NaN fails every range and reaches the
            // branch below.
            apiMap[ADS_IMAGE_XXHDPI]?.url
        } else {
            // if density > 3.0
            apiMap[ADS_IMAGE_XXXHDPI]?.url
        }
    }

    /**
     * Reads back the order writeToParcel writes: nav count, each Navigation, custom count, each
     * Customapis; both sides must change together.
     */
    class Creator : Parcelable.Creator<Config> {
        override fun createFromParcel(parcel: Parcel): Config {
            val navSize = parcel.readInt()
            val navs: MutableList<Navigation> = ArrayList(navSize)
            for (i in 0 until navSize)
                navs.add(Navigation.createFromParcel(parcel))
            val customSize = parcel.readInt()
            val customs: MutableList<Customapis> = ArrayList(customSize)
            for (i in 0 until customSize)
                customs.add(Customapis.createFromParcel(parcel))

            return Config(navs, customs)
        }

        override fun newArray(size: Int): Array<Config?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The size in front of each list tells Creator how many entries to read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(navigation.size)
        for (nav in navigation) {
            nav.writeToParcel(parcel, flags)
        }
        parcel.writeInt(customapis.size)
        for (api in customapis) {
            api.writeToParcel(parcel, flags)
        }
    }

}
