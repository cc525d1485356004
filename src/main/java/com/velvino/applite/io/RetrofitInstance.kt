/*
 * Builds the Retrofit client for RetrofitService, converting JSON with Moshi.
 */
package com.velvino.applite.io

import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object RetrofitInstance {

    private const val BASE_URL = "https://search.newsapp.example/"
    fun getRetrofitInstance(): RetrofitService {

        return Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(
                        MoshiConverterFactory.create()
                )
                .build()
                .create(RetrofitService::class.java)
    }
}
