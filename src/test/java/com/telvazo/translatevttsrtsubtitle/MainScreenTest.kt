/*
 * Robolectric tests of the main screen. Files are written into the mounted storage with chosen
 * sizes and modified times, and the activity is built. Each test waits for the SRT and VTT
 * fragments to fill their lists, then checks the order, the shown rows, the intent a tap starts,
 * the empty state, scans after the screen is gone, and the subscribe flow.
 */
package com.telvazo.translatevttsrtsubtitle

import android.view.View

import com.telvazo.translatevttsrtsubtitle.fargmentadapter.SrtAdapter
import com.telvazo.translatevttsrtsubtitle.fargmentadapter.VttAdapter
import com.telvazo.translatevttsrtsubtitle.fragments.SrtFragment
import com.telvazo.translatevttsrtsubtitle.fragments.VttFragment

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * JUnit builds a new instance for each test, so every test mounts storage and registers the
     * media index before it builds an activity.
     */
    private val storage = Host.mountStorage()

    /**
     * The file is written with bytes copies of "x", so its size is exactly bytes, and its modified
     * time is set to the given value.
     */
    private fun file(path: String, bytes: Int, modified: Long) =
        File(storage, path).apply { parentFile!!.mkdirs(); writeText("x".repeat(bytes)); setLastModified(modified) }

    private fun mainScreen(): MainScreen {
        val screen = Robolectric.buildActivity(MainScreen::class.java).setup().get()
        // Half a second of real and looper time lets the work posted during setup run.
        Host.wait(0.5)
        return screen
    }

    @Test
    fun srtFilesAreListedNewestFirstAndATapOpensTheFile() {
        val old = file("old.srt", 100, 1_000_000_000_000)
        val new = file("Movies/new.srt", 1536, 1_700_000_000_000)
        // tiny.srt is the newest file but is left out at 10 bytes, and talk.vtt belongs to the
        // other list, so the expected list holds only new and old.
        file("tiny.srt", 10, 1_800_000_000_000)
        file("talk.vtt", 100, 1_800_000_000_000)
        val screen = mainScreen()
        val list = screen.supportFragmentManager.findFragmentById(R.id.srtcontainer) as SrtFragment
        assertTrue(Host.waitUntil { list.srtAdapter != null })

        assertEquals(listOf(new.absolutePath, old.absolutePath), (list.srtrecyclerview!!.adapter as SrtAdapter).mylist.map { it.path })
        // The first row shows name, full path and size. 1536 bytes shows as "1.5 kB", while 999
        // bytes in the VTT test stays "999 B".
        assertEquals(listOf("new.srt", new.absolutePath, "1.5 kB"), Host.screen(list.srtrecyclerview!!).take(3))
        list.srtrecyclerview!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(TranslateScreen::class.java.name, intent.component!!.className)
        assertEquals(new.absolutePath, intent.getStringExtra("path"))
        assertEquals("srt", intent.getStringExtra("type"))
    }

    @Test
    fun vttFilesAreListedNewestFirstAndATapOpensTheFile() {
        val old = file("old.vtt", 100, 1_000_000_000_000)
        val new = file("new.vtt", 999, 1_700_000_000_000)
        // At 3 bytes tiny.vtt is expected to be left out, though it is the newest.
        file("tiny.vtt", 3, 1_800_000_000_000)
        file("movie.srt", 100, 1_800_000_000_000)
        val screen = mainScreen()
        val list = screen.supportFragmentManager.findFragmentById(R.id.vttcontainer) as VttFragment
        assertTrue(Host.waitUntil { list.vttAdapter != null })

        assertEquals(listOf(new.absolutePath, old.absolutePath), (list.vttrecyclerview!!.adapter as VttAdapter).mylist.map { it.path })
        assertEquals(listOf("new.vtt", new.absolutePath, "999 B"), Host.screen(list.vttrecyclerview!!).take(3))
        list.vttrecyclerview!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(new.absolutePath, intent.getStringExtra("path"))
        assertEquals("vtt", intent.getStringExtra("type"))
    }

    @Test
    fun withNoSubtitleFilesBothListsSayNoFileFound() {
        file("notes.txt", 100, 1_000_000_000_000)
        val controller = Robolectric.buildActivity(MainScreen::class.java).setup()
        val screen = controller.get()
        val srt = screen.supportFragmentManager.findFragmentById(R.id.srtcontainer) as SrtFragment
        val vtt = screen.supportFragmentManager.findFragmentById(R.id.vttcontainer) as VttFragment
        assertTrue(Host.waitUntil { srt.nofilefoundlayout!!.isShown && vtt.nofilefoundlayout!!.isShown })
        assertEquals(View.GONE, srt.progress!!.visibility)
        assertEquals(View.GONE, vtt.vttrecyclerview!!.visibility)

        file("movie.srt", 100, 1_000_000_000_000)
        // Pausing and resuming makes the fragments scan again, so a file added later shows up
        // without rebuilding the activity.
        controller.pause().resume()
        assertTrue(Host.waitUntil { srt.srtrecyclerview!!.isShown })
        assertEquals(View.GONE, srt.nofilefoundlayout!!.visibility)
    }

    @Test
    fun theScansRunOffTheMainThreadAndOutliveTheirScreen() {
        file("movie.srt", 100, 1_000_000_000_000)
        file("talk.vtt", 100, 1_000_000_000_000)
        val scans = ArrayList<Runnable>()
        // Scans handed to AsyncTask are collected here instead of run, so they can run after the
        // screen is destroyed.
        ShadowPausedAsyncTask.overrideExecutor { scans.add(it) }
        val controller = Robolectric.buildActivity(MainScreen::class.java).setup()
        val srt = controller.get().supportFragmentManager.findFragmentById(R.id.srtcontainer) as SrtFragment
        val vtt = controller.get().supportFragmentManager.findFragmentById(R.id.vttcontainer) as VttFragment
        controller.pause().stop().destroy()
        // The scans run on a plain thread, away from the main looper and after destroy. Their
        // results must still land in the file lists.
        Thread { scans.forEach { it.run() } }.apply { start(); join() }
        assertEquals(listOf("movie.srt"), srt.srtfilelist.map { File(it.path).name })
        assertEquals(listOf("talk.vtt"), vtt.vttfilelist.map { File(it.path).name })
    }

    @Test
    fun subscribeOpensThePlansWithNoPurchaseAndCloseFinishes() {
        val main = mainScreen()
        main.findViewById<View>(R.id.subscribe).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Subscribe::class.java.name, intent.component!!.className)

        val subscribe = Robolectric.buildActivity(Subscribe::class.java, intent).setup().get()
        Host.wait(0.5)
        val plans = Host.screen(subscribe.findViewById(android.R.id.content))
        assertTrue(plans.containsAll(listOf("1 Month", "3 Months", "6 Months")))
        // Each of the three plans shows the not-available text, so no plan offers a purchase.
        assertEquals(3, plans.count { it == subscribe.getString(R.string.not_available) })
        subscribe.findViewById<View>(R.id.close).performClick()
        assertTrue(subscribe.isFinishing)
    }
}
