/*
 * Shows a web page opened from an incoming intent in an embedded WebFragment. The URL comes from
 * the intent's data or, when present, its "url" extra. onCreate and onNewIntent only store it, and
 * onResume hands it to the fragment to load.
 */
package com.velvino.applite.ui

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.velvino.applite.AppConstants
import com.velvino.applite.R

class DeeplinkActivity : AppCompatActivity() {

    private lateinit var webFragment: WebFragment

    lateinit var url: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_deeplink)

        //common intent
        url = intent?.data.toString()

        webFragment =
            supportFragmentManager.findFragmentById(R.id.deeplink_web_fragment) as WebFragment

        // A "url" extra takes precedence over the data URI, and a null extra value becomes an
        // empty string.
        if (intent.hasExtra("url"))
            url = intent.getStringExtra("url") ?: ""

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    //called when intent received if app is already running. e.g. background
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        url = intent?.data.toString()

        // Same precedence as in onCreate, and the new URL is loaded by the onResume that follows.
        if (intent?.hasExtra("url") == true)
            url = intent.getStringExtra("url") ?: ""
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the stored URL is loaded again each time the activity returns
        // to the foreground.
        webFragment.loadUrl(url)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            // If user clicks the up button on the toolbar
            item.itemId == android.R.id.home -> {
                val intent = Intent(this@DeeplinkActivity, SplashActivity::class.java)
                // Clears any activities above an existing SplashActivity and marks the launch as
                // coming from a deeplink before this screen finishes.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra(AppConstants.FROM_DEEPLINK, true)
                startActivity(intent)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
