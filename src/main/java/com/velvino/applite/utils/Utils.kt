package com.velvino.applite.utils

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Today's date, as the splash ad's daily count stores it.
 */
fun getDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

fun getDeviceDensity(context: Context): Float = context.resources.displayMetrics.density

fun String.getUrlWithoutParameters(): String = substringBefore('?')

/**
 * A random Int from min to max, both included.
 */
fun getRandomNumber(max: Int, min: Int): Int = (min..max).random()

/**
 * Base of a companion object that creates one instance of T, from its first getInstance argument.
 */
open class SingletonHolder<out T, in A>(private val creator: (A) -> T) {
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T =
        instance ?: synchronized(this) {
            instance ?: creator(arg).also { instance = it }
        }
}
