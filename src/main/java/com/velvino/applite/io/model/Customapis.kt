/*
 * Pairs a type key with a url string; Config indexes these by type, and url can carry dates,
 * numbers or comma lists as well as addresses. The parcel form is type then url, and
 * createFromParcel reads both back in that order, asserting each is non-null.
 */
package com.velvino.applite.io.model

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Customapis(
        @Json(name = "type") val type: String,
        @Json(name = "url") val url: String
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<Customapis> {
        override fun createFromParcel(parcel: Parcel): Customapis {
            return Customapis(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Customapis?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(url)
    }

}
