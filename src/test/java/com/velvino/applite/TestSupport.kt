package com.velvino.applite

import android.graphics.Bitmap
import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

const val SITE = "https://www.velvino.example"

/** The port that R.string.config names. */
const val CONFIG_PORT = 8765

/** A config with three pages, two of them in the bottom navigation, and the given custom APIs. */
fun configJson(vararg apis: Pair<String, String>): String {
    val icon = "http://localhost:$CONFIG_PORT/icon.png"
    val customapis = (listOf("bottom_nav" to "Home,News") + apis)
        .joinToString(",") { (type, url) -> """{"type":"$type","url":"$url"}""" }
    return """{"navigation":[
        {"title":"Home","nav_icon":"$icon","url":"$SITE/"},
        {"title":"News","nav_icon":"$icon","url":"$SITE/news"},
        {"title":"About","nav_icon":"$icon","url":"$SITE/about"}],
        "customapis":[$customapis]}"""
}

/** An ads_startdate or ads_enddate value as the server writes it, the given number of days from now. */
fun adDate(days: Double): String =
    SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(Date(System.currentTimeMillis() + (days * 24 * 60 * 60 * 1000).toLong()))

fun pngResponse(): MockResponse {
    val bytes = ByteArrayOutputStream()
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes)
    return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(bytes.toByteArray()))
}

/** A server on the config port that answers each path from routes, and 404 elsewhere. */
fun serve(routes: Map<String, () -> MockResponse>): MockWebServer {
    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) =
            routes[request.path]?.invoke() ?: MockResponse().setResponseCode(404)
    }
    server.start(CONFIG_PORT)
    return server
}

/** Runs the main looper, 100 ms of its clock at a time, until the condition holds (10 s at most). */
fun waitFor(condition: () -> Boolean): Boolean {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (condition()) return true
        Thread.sleep(20)
    }
    return false
}
