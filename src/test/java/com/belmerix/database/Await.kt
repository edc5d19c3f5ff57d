package com.belmerix.database

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Starts an asynchronous database call and runs the main looper until its callback has answered. */
fun <T> await(call: ((T) -> Unit) -> Unit): T {
    val answers = mutableListOf<T>()
    call { answers.add(it) }
    val end = System.currentTimeMillis() + 5000
    while (answers.isEmpty() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(2)
    }
    return answers.single()
}
