/*
 * Declares the two HTTP calls: fetching the Config JSON and posting a push token registration as a
 * URL-encoded form.
 */
package com.velvino.applite.io

import com.velvino.applite.CloudMessaging
import com.velvino.applite.io.model.Config
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface RetrofitService {


    /**
     * The URL comes from the caller; the Response wrapper lets callers check the status before
     * using the parsed body.
     */
    @GET
    suspend fun getConfig(@Url url: String): Response<Config>

    /**
     * The register argument is sent under the unregister field name, so callers pass
     * REGISTER_VALUE or UNREGISTER_VALUE there; the result is a Call that the caller must execute
     * or enqueue.
     */
    @FormUrlEncoded
    @POST
    fun sendFCMRegistration(@Url url: String,
                            @Field(CloudMessaging.PACKAGE_NAME) packageName: String,
                            @Field(CloudMessaging.REGISTRATION_ID) registration_id: String,
                            @Field(CloudMessaging.ENVIRONMENT_KEY) environment: String,
                            @Field(CloudMessaging.UNREGISTER) register: String,
                            @Field(CloudMessaging.BUILD_VERSION) buildVersion: String): Call<Unit>
}
