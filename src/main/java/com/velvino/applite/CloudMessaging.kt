/*
 * Form field names and values for registering or unregistering a push token, used by
 * RetrofitService as form keys.
 */
package com.velvino.applite

object CloudMessaging {

    const val PACKAGE_NAME = "packageName"
    const val REGISTRATION_ID = "registration_id"
    const val ENVIRONMENT_KEY = "env"
    const val ENVIRONMENT_DEV = "DEVELOPMENT"
    const val ENVIRONMENT_PROD = "PRODUCTION"
    /**
     * REGISTER_VALUE and UNREGISTER_VALUE are the two values sent under the unregister field.
     */
    const val REGISTER_VALUE = "0"
    const val BUILD_VERSION = "BUILD_VERSION"
    const val UNREGISTER = "unregister"
    const val UNREGISTER_VALUE = "1"
}
