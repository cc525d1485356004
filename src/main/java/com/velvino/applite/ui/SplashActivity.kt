/*
 * Decides how the app starts and hands off to the home screen. With no network it shows a retry
 * snackbar. With a config cached from an earlier run, it parses that, opens home at once and
 * refreshes the cache in the background. Otherwise it fetches the config over the network, caches
 * it as JSON and then opens home. Before home opens, a splash ad may be shown under a per-day
 * impression cap, and the ad also sets how long the splash stays up.
 */
package com.velvino.applite.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import com.velvino.applite.AppConstants
import com.velvino.applite.AppliteApplication
import com.velvino.applite.R
import com.velvino.applite.io.RetrofitInstance
import com.velvino.applite.io.model.jsontoMoshi
import com.velvino.applite.io.model.moshitoJson
import com.velvino.applite.utils.GlideApp
import com.velvino.applite.utils.NetworkUtils
import com.velvino.applite.utils.getDate
import com.velvino.applite.utils.getDeviceDensity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import timber.log.Timber

class SplashActivity : AppCompatActivity() {
    private lateinit var splashAd: ImageView
    /**
     * Milliseconds the splash stays before home opens. The 2000 default is replaced by the
     * configured ad duration, or set to 1 for deep-link launches.
     */
    private var splashDelay = 2000L
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_splash)
        splashAd = findViewById(R.id.splash_ad)

        initApp()
    }
    private fun initApp() {
        val networkUtils = NetworkUtils(this)
        if (!networkUtils.hasNetworkConnection())
            // Without a network nothing loads.
            showRetrySnackbar(R.string.no_internet)
        else {
            if (!AppliteApplication.instance.preferenceHelper.isFirstRun
                    && !AppliteApplication.instance.preferenceHelper.cachedConfig.isNullOrEmpty()) {
                Timber.d("Cached Config")
                // If the cached JSON does not parse to a config, the elvis branch falls back to a
                // fresh network fetch.
                jsontoMoshi(AppliteApplication.instance.preferenceHelper.cachedConfig!!)?.let { config ->

                    AppliteApplication.instance.config = config
                    showHome()
                    // Runs after home is scheduled, and it only rewrites the stored JSON, not the
                    // live config, so refreshed values take effect on the next launch.
                    refreshConfig()
                } ?: fetchConfig()
            }
            else fetchConfig()
        }
    }
    private fun fetchConfig() {
        Timber.d("Fresh Config")
        val retrofit = RetrofitInstance.getRetrofitInstance()
        // Runs on the main dispatcher so the snackbar and showHome calls after the response happen
        // on the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.Main) {
                try {
                    val response = retrofit.getConfig(getConfigUrl())
                    if (response.isSuccessful) {
                        // First-run is cleared only on success, so a failed first fetch keeps
                        // later launches on the network path.
                        AppliteApplication.instance.preferenceHelper.isFirstRun = false
                        AppliteApplication.instance.preferenceHelper.cachedConfig = response.body()?.let {
                            moshitoJson(it)
                        }
                        // A null body throws here and lands in the Throwable branch, which shows
                        // the retry snackbar.
                        AppliteApplication.instance.config = response.body()!!
                        showHome()
                    } else {
                        Timber.d("Config Fetch Error: ${response.code()}")
                        showRetrySnackbar(R.string.config_error)
                    }
                } catch (e: HttpException) {
                    Timber.d("Config Fetch Exception ${e.message}")
                    showRetrySnackbar(R.string.config_error)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    Timber.d("Config Fetch : Something else went wrong")
                    showRetrySnackbar(R.string.config_error)
                }
            }
        }
    }
    private fun refreshConfig(){
        Timber.d("refresh Config")
        val retrofit = RetrofitInstance.getRetrofitInstance()
        // Failures are only logged, since home is already showing from the cached config.
        CoroutineScope(Dispatchers.Default).launch {
            withContext(Dispatchers.Default) {
                try {
                    val response = retrofit.getConfig(getConfigUrl())
                    if (response.isSuccessful) {
                        Timber.d("Config Fetch Successful: ${response.code()}")
                        AppliteApplication.instance.preferenceHelper.cachedConfig = response.body()?.let {
                            moshitoJson(it)
                        }
                    } else
                        Timber.d("Config Fetch Error: ${response.code()}")
                } catch (e: HttpException) {
                    Timber.d("Config Fetch Exception ${e.message}")
                } catch (e: Throwable) {
                    Timber.d("Config Fetch : Something else went wrong")
                }
            }
        }
    }
    // Keeps the splash with the message, and Retry runs the whole check again.
    private fun showRetrySnackbar(messageId: Int) {
        Snackbar.make(findViewById(R.id.root_layout), getString(messageId), Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.retry) {
                    initApp()
                }.show()
    }
    /**
     * The config endpoint comes from a string resource.
     */
    internal fun getConfigUrl(): String = getString(R.string.config)
    internal fun showHome() {
        // Deep-link launches skip the ad check entirely.
        if (intent.hasExtra(AppConstants.FROM_DEEPLINK)) splashDelay = 1L
        else showSplashAdIfValid()
        // Uses splashDelay as just set by the deep-link or ad logic, and finish removes the splash
        // from the back stack.
        Handler().postDelayed({
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }, splashDelay)
    }

    private fun showSplashAdIfValid(){
        if (AppliteApplication.instance.config.isSplashAdEnabled()) {
            val currentDate = getDate()
            val adDate = AppliteApplication.instance.preferenceHelper.splashAdDate
            val adCount = AppliteApplication.instance.preferenceHelper.splashAdCount
            // A missing cap counts as 0, so no ad shows. A missing duration counts as 2 seconds,
            // and a duration of 5 gives 5000 ms. The delay changes even when the cap is already
            // used up.
            val adCap = AppliteApplication.instance.config.getAdCap() ?: 0
            splashDelay = (AppliteApplication.instance.config.getAdDuration() ?: 2) * 1000L
            // Remaining impressions for today; the count only applies when it was recorded today
            val clientAdCap = if (currentDate == adDate) adCap - adCount else adCap
            // Example: with cap 3 and two views recorded today, one remains, the ad shows and the
            // count becomes 3. The next launch that day gets 0 and skips the ad. On a new day the
            // full cap of 3 applies and the count restarts at 1.
            if (clientAdCap > 0) {
                AppliteApplication.instance.preferenceHelper.splashAdDate = currentDate
                AppliteApplication.instance.preferenceHelper.splashAdCount = if (currentDate == adDate) adCount + 1 else 1
                // The image URL is picked for the device's screen density before Glide loads it
                // into the view.
                val adUrl = AppliteApplication.instance.config.getSplashAdUrl(getDeviceDensity(this))
                Timber.d(adUrl)
                GlideApp.with(this).load(adUrl).into(splashAd)
                splashAd.visibility = View.VISIBLE
            }
        }
    }
}
