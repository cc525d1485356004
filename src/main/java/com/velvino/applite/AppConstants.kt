/*
 * Holds the string key FROM_DEEPLINK, shared as an app-wide constant.
 */
package com.velvino.applite

object AppConstants {

    const val FROM_DEEPLINK = "fromDeepLink"
}
