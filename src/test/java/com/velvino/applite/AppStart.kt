package com.velvino.applite

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start: Robolectric is its host here. Run by name (see README), with the backend
 * stand-in serving its site; the default test run leaves it out. It does the host's part only:
 * the manifest's application and launcher activity, the main looper, and the activity that the
 * splash hands over to; then it prints the screen it ends on.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val app = AppliteApplication.instance

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private fun <T : View> View.find(type: Class<T>): T? = when {
        type.isInstance(this) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
        else -> null
    }

    @Test
    fun start() {
        val splash = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        waitFor { app.isConfigInitialized() }
        val ad = splash.findViewById<View>(R.id.splash_ad)
        println("Splash ad: " + if (ad.visibility == View.VISIBLE) "shown" else "not shown")

        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val screen = shadowOf(app).nextStartedActivity?.let { launch(it) } ?: splash
        waitFor { true }
        val root = screen.window.decorView
        println("Screen: " + screen.javaClass.name)
        root.find(BottomNavigationView::class.java)?.let { nav ->
            val items = (0 until nav.menu.size()).map { nav.menu.getItem(it) }
            println("Bottom navigation: " + items.joinToString { it.title.trim() })
            println("Checked: " + items.filter { it.isChecked && it.isCheckable }.joinToString { it.title.trim() })
        }
        println("WebView: " + root.find(WebView::class.java)?.let { shadowOf(it).lastLoadedUrl })
    }
}
