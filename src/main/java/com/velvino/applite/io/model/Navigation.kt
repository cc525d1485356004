/*
 * Navigation entry holding a title, an icon and a url read from JSON, which Config indexes by
 * title. The parcel form is three strings in the order title, nav_icon, url. createFromParcel
 * reads them back in that same order and asserts that each one is non-null, so a write and a read
 * must always change together.
 */
package com.velvino.applite.io.model

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Navigation(
        @Json(name = "title") val title: String,
        @Json(name = "nav_icon") val nav_icon: String,
        @Json(name = "url") val url: String
): Parcelable{
    companion object CREATOR: Parcelable.Creator<Navigation>{
        override fun createFromParcel(parcel: Parcel): Navigation {
            return Navigation(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Navigation?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(nav_icon)
        parcel.writeString(url)
    }

}
