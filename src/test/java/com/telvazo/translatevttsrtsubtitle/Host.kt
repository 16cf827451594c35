/*
 * Helpers shared by the Robolectric tests and Start. mountStorage() must run before an activity
 * reads storage. wait() and waitUntil() advance the paused main looper in step with real time.
 * screen() flattens a view tree into the strings the tests compare.
 */
package com.telvazo.translatevttsrtsubtitle

import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import host.MediaIndexProvider

import java.io.File
import java.time.Duration

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * The host's part under Robolectric, for the start and the tests: external storage with the media
 * index, and a clock that moves with real time, since the app's threads sleep for real.
 */
object Host {

    fun mountStorage(): File {
        ShadowEnvironment.addExternalDir("emulated/0")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        Robolectric.setupContentProvider(MediaIndexProvider::class.java, "media")
        return Environment.getExternalStorageDirectory()
    }

    /** Runs the main looper for the given time, real and simulated together, calling tick on the way. */
    fun wait(seconds: Double, tick: () -> Unit = {}) {
        // The wait runs in 100 ms steps: 0.5 seconds gives 5 steps. The count is truncated, so a
        // wait under 0.1 seconds does nothing.
        repeat((seconds * 10).toInt()) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            tick()
        }
    }

    /** Waits until done is true, at most timeout seconds. */
    fun waitUntil(timeout: Double = 30.0, done: () -> Boolean): Boolean {
        var waited = 0.0
        // Each round waits 0.1 seconds, so the default timeout allows about 300 checks. done is
        // asked once more after the loop, so a condition met in the last round still counts.
        while (!done() && waited < timeout) {
            wait(0.1)
            waited += 0.1
        }
        return done()
    }

    /** What a screen shows: its visible texts, and [id] for each image that acts as a button. */
    fun screen(view: View): List<String> = when {
        // A hidden view adds nothing, and neither do its children, since they are never visited.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString().replace("\n", " / ")).filter { it.isNotEmpty() }
        view is ImageView && view.hasOnClickListeners() -> listOf("[" + view.resources.getResourceEntryName(view.id) + "]")
        view is ViewGroup -> (0 until view.childCount).flatMap { screen(view.getChildAt(it)) }
        else -> emptyList()
    }
}
