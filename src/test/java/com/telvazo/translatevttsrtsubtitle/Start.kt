/*
 * Runs the app interactively under Robolectric. main() passes file paths through a system property
 * and runs run() through JUnit. run() keeps a stack of activity controllers. follow() runs on
 * every wait step, building the activities the app started and tearing down finished ones. step()
 * prints each new toast, the top screen and its dialog after each command. Reading stops at end of
 * input or when no screen is left.
 */
package com.telvazo.translatevttsrtsubtitle

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.io.File

import kotlin.system.exitProcess

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The app's start, with Robolectric as its host (see README): mounts external storage, copies the
 * given subtitle files into it, registers the media index, starts the launcher activity under the
 * manifest's application, follows each activity the app starts and prints what each screen shows.
 * Then it reads a person's input, one command a line: "tap NAME" (a view's id or its text),
 * "back", "wait SECONDS".
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    /**
     * The back stack, bottom first; top() is its last entry.
     */
    private val screens = ArrayList<ActivityController<out Activity>>()
    /**
     * The last toast printed, so the same toast isn't printed again after every later step.
     */
    private var toast: String? = null

    @Test
    fun run() {
        val storage = Host.mountStorage()
        // An empty property splits into one empty string, which the filter drops. Each file is
        // copied to the storage root under its own name, overwriting any file already there.
        for (path in System.getProperty("start.files", "").split(File.pathSeparator).filter { it.isNotEmpty() }) {
            File(path).copyTo(File(storage, File(path).name), true)
        }
        open(Intent(RuntimeEnvironment.getApplication(), SplashScreen::class.java))
        step("start") {}
        step("wait 8") { Host.wait(8.0) { follow() } }
        val input = System.`in`.bufferedReader()
        while (screens.isNotEmpty()) {
            // With limit = 2, everything after the first space is the argument, so "tap Save file"
            // names a text that contains a space.
            val words = (input.readLine() ?: break).trim().split(" ", limit = 2)
            if (words[0].isEmpty()) continue
            val argument = words.getOrElse(1) { "" }
            step(words.joinToString(" ")) {
                when (words[0]) {
                    "tap" -> tap(argument)
                    "back" -> dialog()?.dismiss() ?: top().onBackPressed()
                    "wait" -> Host.wait(argument.toDoubleOrNull() ?: 0.0) { follow() }
                    else -> println("commands: tap NAME, back, wait SECONDS")
                }
                // One more second after each command lets posted work and newly started activities
                // settle before the screen is printed.
                Host.wait(1.0) { follow() }
            }
        }
    }

    private fun top() = screens.last().get()

    /** The dialog on the top screen; one that a closed screen shows later is not on the screen. */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && owner(it.context) === top() }

    /**
     * Unwraps ContextWrappers down to the activity, stopping at the first Activity, which is
     * itself a ContextWrapper.
     */
    private fun owner(context: Context): Context =
        if (context is ContextWrapper && context !is Activity) owner(context.baseContext) else context

    private fun open(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // The screen below is paused and stopped, like an activity covered by a new one.
        screens.lastOrNull()?.pause()?.stop()
        screens.add(Robolectric.buildActivity(type, intent).setup())
    }

    /** Starts each activity the app asked for and drops the finished ones, as Android would. */
    private fun follow() {
        // This loops over a copy, since open() adds to the list while it runs. An intent without a
        // component is not followed.
        for (screen in screens.toList()) {
            shadowOf(screen.get()).nextStartedActivity?.let { if (it.component != null) open(it) }
        }
        for (screen in screens.filter { it.get().isFinishing }) {
            val top = screen === screens.last()
            // Only the top screen is still resumed and needs pausing and stopping. The others were
            // stopped by open().
            if (top) screen.pause().stop()
            screen.destroy()
            screens.remove(screen)
            if (top && screens.isNotEmpty()) screens.last().restart().resume()
        }
    }

    private fun step(command: String, action: () -> Unit) {
        println("> $command")
        action()
        ShadowToast.getTextOfLatestToast()?.takeIf { it != toast }?.let { toast = it; println("toast: $it") }
        if (screens.isEmpty()) return println("(the app has closed)")
        println("== " + top().javaClass.simpleName)
        Host.screen(top().window.decorView).forEach { println("  $it") }
        dialog()?.let { println("== dialog"); Host.screen(it.window!!.decorView).forEach { println("  $it") } }
    }

    private fun tap(name: String) {
        val root = (dialog()?.window ?: top().window).decorView
        val id = root.resources.getIdentifier(name, "id", root.context.packageName)
        // A name is tried first as an id in the app's package, then as the exact text of a shown
        // view.
        var view: View? = (if (id != 0) root.findViewById<View>(id) else null) ?: find(root, name)
        // A row further down a list is scrolled into view first, as a person would.
        for (list in lists(root)) for (row in 0 until (list.adapter?.itemCount ?: 0)) {
            if (view != null) break
            list.scrollToPosition(row)
            Host.wait(0.1)
            view = find(root, name)
        }
        // A tap on a text goes to its nearest ancestor with a click listener, such as the list row
        // around a label.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view?.performClick() ?: println("no such view: $name")
    }

    private fun find(view: View, text: String): View? = when {
        !view.isShown -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun lists(view: View): List<RecyclerView> = when (view) {
        is RecyclerView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("start.files", args.joinToString(File.pathSeparator) { File(it).absolutePath })
            // The exit status is 0 only when run() passed, so an exception in the app fails the
            // process.
            val result = JUnitCore().run(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
