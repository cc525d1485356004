package com.velvino.applite.ui

import android.content.ActivityNotFoundException
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import com.velvino.applite.AppliteApplication
import com.velvino.applite.R
import com.velvino.applite.utils.AnalyticsHelper

import java.io.File

/**
 * Hosts one WebView. Https links whose host matches an app domain stay in it; all other links open
 * in a Custom Tab.
 */
class WebFragment : Fragment() {

    private lateinit var webView: WebView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val root = inflater.inflate(R.layout.fragment_web, container, false)

        // Initialise webview and settings
        webView = root.findViewById(R.id.webview)
        webView.apply {
            settings.apply {
                javaScriptEnabled = true      // enable if support javascript
                domStorageEnabled = true      // enable if use localstorage
                databaseEnabled = true        // enable if use database storage
            }

            // WebSettingsCompat calls may only be made when the installed WebView reports the
            // feature, so each setting is guarded by its own check.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(
                    settings,
                    WebSettingsCompat.FORCE_DARK_AUTO
                )
            }

            // Only the page's own dark theme is used. Pages without one are not algorithmically
            // darkened.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                WebSettingsCompat.setForceDarkStrategy(
                    settings, WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY
                )
            }

            webViewClient = AppliteWebViewClient()
        }

        return root
    }

    /**
     * Enable remote debugging if debug build
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }

    fun loadUrl(url: String) {

        // Analytics logs the requested url, not where it ends up after redirects.
        webView.loadUrl(url)
        // Record selected url as event in Firebase
        val analytics = AnalyticsHelper.getInstance(AppliteApplication.instance)
        analytics.logFirebaseEvent(url)
    }

    fun canGoBack(): Boolean {
        return webView.canGoBack()
    }

    fun goBack() {
        webView.goBack()

        // The host must be a HomeActivity, or this cast throws. After going back, the menu is
        // re-synced to the history entry that is now current.
        val homeActivity = activity as HomeActivity
        val webBackForwardList = webView.copyBackForwardList()
        val itemAtIndex = webBackForwardList.getItemAtIndex(webBackForwardList.currentIndex)
        val url = itemAtIndex.url
        // A history entry with no url is passed as an empty string.
        homeActivity.menuCheckOnUrlLoad(url ?: "")
    }

    inner class AppliteWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            // Open link in webview if https and in app domain list else open in CustomTabs
            return if (URLUtil.isHttpsUrl(url) && shouldOverrideUrl(url)) {
                // When navigating within the webview, update panel selection
                val activity = activity
                if (activity is HomeActivity) {
                    activity.menuCheckOnUrlLoad(url ?: "")
                }
                // False lets the WebView load the link itself. True means the link was handed off,
                // so the WebView stays on the current page. A null url is consumed and opens
                // nothing.
                false
            } else {
                if (url != null) {
                    openCustomTab(url)
                }
                true
            }
        }
    }

    /**
     * Entries without a separator must equal the host, ignoring case. Entries with one are
     * compared to the host plus the first path segment. Uri.parse takes any string, and one with no
     * host matches no plain entry.
     */
    fun shouldOverrideUrl(urlString: String?): Boolean {
        if (urlString.isNullOrBlank()) {
            return false
        }

        val app = AppliteApplication.instance
        val uri = Uri.parse(urlString)
        val host = uri.host

        for (domain in app.appDomains) {
            if (!domain.contains(File.separator) && host.equals(domain, ignoreCase = true)) {
                return true
            }

            if (domain.contains(File.separator)) {
                // If path specified, check by adding first element of path
                val hostWithPath = host + File.separator + uri.path?.split(File.separator)?.getOrNull(1)
                if (hostWithPath.equals(domain, ignoreCase = true)) {
                    return true
                }
            }
        }

        return false
    }

    fun openCustomTab(url: String) {
        try {
            val customTabIntent = CustomTabsIntent.Builder().build()
            // Nothing opens if the fragment is detached and has no context.
            context?.let {
                customTabIntent.launchUrl(it, Uri.parse(url))
            }
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "Application not Installed", Toast.LENGTH_SHORT).show()
        }
    }
}
