/*
 * Converts a Config to and from JSON with a newly built Moshi on each call; jsontoMoshi gives null
 * when the JSON is the literal null.
 */
package com.velvino.applite.io.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

fun moshitoJson(o: Config): String {
    val moshi: Moshi = Moshi.Builder().build()
    val jsonAdapter: JsonAdapter<Config> = moshi.adapter(Config::class.java)
    return jsonAdapter.toJson(o)
}

fun jsontoMoshi(json: String): Config? {
    val moshi: Moshi = Moshi.Builder().build()
    val jsonAdapter: JsonAdapter<Config> = moshi.adapter(Config::class.java)
    return jsonAdapter.fromJson(json)
}
