/*
 * Hosts a WebFragment under a bottom navigation bar built from the application's config. If no
 * config is loaded, onCreate sets isFirstRun and sends the user back to SplashActivity. Otherwise
 * bottomNavInit adds one menu item for each navigation entry listed as a bottom nav and records it
 * in menuMap by URL. Selecting an item loads its URL, menuCheckOnUrlLoad highlights the item
 * matching a loaded page, and the back key walks the web history first.
 */
package com.velvino.applite.ui

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.content.Intent
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.velvino.applite.AppliteApplication
import com.velvino.applite.R
import com.velvino.applite.io.model.Navigation
import com.velvino.applite.utils.GlideApp
import com.velvino.applite.utils.getUrlWithoutParameters
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HomeActivity : AppCompatActivity(), BottomNavigationView.OnNavigationItemSelectedListener {

    private lateinit var navView: BottomNavigationView

    private lateinit var webFragment: WebFragment

    /**
     * Maps each bottom-nav URL to its menu item in insertion order, which is the menu order; a
     * repeated URL keeps the later item.
     */
    private val menuMap = LinkedHashMap<String, MenuItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_home)

        navView = findViewById(R.id.nav_view)
        navView.setOnNavigationItemSelectedListener(this)

        webFragment = supportFragmentManager.findFragmentById(R.id.web_fragment) as WebFragment

        if (AppliteApplication.instance.isConfigInitialized()) {
            bottomNavInit(navView)
        } else {
            AppliteApplication.instance.preferenceHelper.isFirstRun = true
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }
    }

    private fun bottomNavInit(navView: BottomNavigationView) {
        val bottomnavmenu = navView.menu
        // Holds the position of the next added item, so it only advances for entries that pass the
        // bottom-nav filter.
        var i = 0
        AppliteApplication.instance.config.navigation.forEach { nav ->
            if (AppliteApplication.instance.config.getBottomnavs().contains(nav.title)) {
                // The item id is the title's hashCode and the title is padded with spaces;
                // onNavigationItemSelected trims it before looking the entry up.
                bottomnavmenu.add(0, nav.title.hashCode(), i, " " + nav.title + " ")
                val menuItem = bottomnavmenu.getItem(i)
                setBottomNavIcon(menuItem, nav)
                menuMap[nav.url] = menuItem
                i++
            }
        }

        // With no bottom navigation in the config, the menu stays empty and nothing is selected.
        if (bottomnavmenu.size() > 0) navView.selectedItemId = bottomnavmenu.getItem(0).itemId
    }

    private fun setBottomNavIcon(menuItem: MenuItem, nav: Navigation) {
        // Icons load asynchronously, so an item can show without an icon until Glide delivers the
        // drawable, and a cleared load leaves the current icon in place.
        GlideApp.with(this)
            .load(nav.nav_icon)
            .into(object : CustomTarget<Drawable>() {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    menuItem.icon = resource
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Restores checkability, which menuCheckOnUrlLoad turns off when a loaded page matches no
        // item.
        item.isCheckable = true

        // Looks the entry up by trimmed title; if the config has no match nothing loads, yet the
        // item still becomes selected because true is returned.
        AppliteApplication.instance.config.getNav(item.title.toString().trim())?.let { nav ->
            webFragment.loadUrl(nav.url)
        }

        return true
    }


    fun menuCheckOnUrlLoad(url: String) {
        // Launched on the main dispatcher so menu changes run on the UI thread whichever thread
        // reports the load.
        CoroutineScope(Dispatchers.Main).launch {
            /*  webview URL is compared with each bottom navigation links
         to find a navigation thats matches the loaded url
          */
            var menuItem: MenuItem? = null
            for (navUrl in menuMap.keys.reversed()) {
                //compare without parameters if any
                if (url.getUrlWithoutParameters().startsWith(navUrl.getUrlWithoutParameters())) {
                    menuItem = menuMap[navUrl]
                    break
                }
            }

            if (menuItem == null) {
                //navView checkable item off
                val menu: Menu = navView.menu
                // With no match, the currently selected item is made uncheckable so no tab appears
                // highlighted.
                val selectedItem: MenuItem = menu.findItem(navView.selectedItemId)
                selectedItem.isCheckable = false
            } else {
                //navView checkable and check the item
                menuItem.isCheckable = true
                menuItem.isChecked = true
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes through the web history first, and only when there is none does the
            // default key handling run.
            if (webFragment.canGoBack()) {
                webFragment.goBack()
                return true
            }
        }

        return super.onKeyDown(keyCode, event)
    }

}
