/*
 * Robolectric tests of the translation screen. open() writes a subtitle file, optionally downloads
 * a model first, starts TranslateScreen with its path and type, and waits for language
 * identification to set source. Helpers open the language dialog, pick a language by code, and
 * wait until every caption is counted as translated. The tests cover display, download dialogs,
 * result order, saving in both formats and the ad setup.
 */
package com.telvazo.translatevttsrtsubtitle

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.telvazo.translatevttsrtsubtitle.app.SubscribePerf
import com.telvazo.translatevttsrtsubtitle.utils.Libsrt
import com.telvazo.translatevttsrtsubtitle.utils.Libvtt

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TranslateScreenTest {

    private val storage = Host.mountStorage()
    /**
     * The second cue spans two text lines, yet its expected Spanish translation is a single line.
     */
    private val english = "1\n00:00:01,000 --> 00:00:03,000\nHello, how are you today?\n\n" +
        "2\n00:00:04,000 --> 00:00:06,500\nI am going to the market\nwith my friend.\n\n" +
        "3\n00:00:07,000 --> 00:00:09,000\nThe weather is very good.\n"
    /**
     * The expected Spanish text for the three captions, index for index.
     */
    private val spanish = listOf("Hola, cómo eres hoy?", "Estoy yendo a la lonja con mi amigo.", "El tiempo es muy bueno.")

    private fun open(name: String, content: ByteArray, type: String, downloaded: String? = null): TranslateScreen {
        // A model downloaded beforehand is already on the device, so the screen shows no download
        // dialog for it.
        downloaded?.let { RemoteModelManager.getInstance().download(TranslateRemoteModel.Builder(it).build(), DownloadConditions.Builder().build()) }
        val file = File(storage, name).apply { writeBytes(content) }
        val intent = Intent(RuntimeEnvironment.getApplication(), TranslateScreen::class.java)
            .putExtra("path", file.path).putExtra("type", type)
        val screen = Robolectric.buildActivity(TranslateScreen::class.java, intent).setup().get()
        // source is set once the file's language is identified, and the tests read it right away.
        assertTrue(Host.waitUntil { screen.source != null })
        return screen
    }

    /** The screen's timer threads would outlive the test: their work is done now, while the screen is there. */
    @After
    fun finishTheScreensThreads() {
        // Threads are chosen by the package of their class, so only the app's own Thread
        // subclasses are stopped. join waits for each one to end.
        Thread.getAllStackTraces().keys.filter { it.javaClass.name.startsWith("com.telvazo") }.forEach { it.interrupt(); it.join() }
        Host.wait(0.2)
    }

    /**
     * Only a dialog that is still showing counts; a dismissed one stays the latest in
     * ShadowDialog.
     */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun languages(screen: TranslateScreen): RecyclerView {
        screen.spinnerlayout.performClick()
        return screen.languageDialog.findViewById(R.id.languageslist)
    }

    private fun row(list: RecyclerView, position: Int): View {
        // Rows off screen have no view holder until they are scrolled to, so the list is scrolled
        // and laid out first.
        list.scrollToPosition(position)
        Host.wait(0.2)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun pick(screen: TranslateScreen, code: String) =
        row(languages(screen), screen.presentLanguage.indexOfFirst { it.code == code }).performClick()

    private fun translated(screen: TranslateScreen) =
        Host.waitUntil { screen.translated.text.toString() == "Translated Caption = " + screen.captionArrayList.size }

    @Test
    fun anSrtFileOpensWithItsCaptionsAndOffersItsSourceModel() {
        val screen = open("movie.srt", english.toByteArray(), "srt")
        assertEquals("Original Caption = 3", screen.original.text.toString())
        assertEquals("en", screen.source)
        // No English model is downloaded in this test, so the screen offers it once the source is
        // known.
        assertTrue(Host.waitUntil { dialog() != null })
        assertEquals("Download English Language Model", dialog()!!.findViewById<TextView>(R.id.title).text.toString())
        dialog()!!.findViewById<Button>(R.id.download).performClick()
        assertTrue(Host.waitUntil { screen.languagename.isShown && !screen.progress.isShown })
        assertTrue(Host.waitUntil { screen.loading.visibility == View.GONE })
        // Each row shows number, start, end and text, so the first seven strings are caption 1 and
        // the start of caption 2.
        assertEquals(
            listOf("1", "00:00:01,000", "00:00:03,000", "Hello, how are you today?", "2", "00:00:04,000", "00:00:06,500"),
            Host.screen(screen.captionslist).take(7)
        )
    }

    @Test
    fun aScreenClosedBeforeTheSourceCheckOffersNoDownload() {
        val screen = open("movie.srt", english.toByteArray(), "srt")
        // Back is tapped before the source check. Over four more seconds, no download dialog may
        // appear for the closed screen.
        screen.back.performClick()
        assertTrue(screen.isFinishing)
        Host.wait(4.0)
        assertNull(dialog())
    }

    @Test
    fun aVttFileInItsOwnCharsetOpensWithItsCaptions() {
        val vtt = "WEBVTT\n\n00:01.000 --> 00:04.000 line:0\nEl niño está en la estación con su señora.\n\n" +
            "2\n00:00:05.000 --> 00:00:07.000\n¿Dónde están los niños? Están aquí, al lado del camión.\n"
        // The file is encoded in ISO-8859-1, so the accented letters come out right only if it is
        // decoded in that charset rather than UTF-8.
        val screen = open("talk.vtt", vtt.toByteArray(Charsets.ISO_8859_1), "vtt", downloaded = "es")
        assertEquals("Original Caption = 2", screen.original.text.toString())
        assertEquals("es", screen.source)
        assertTrue(Host.waitUntil { screen.loading.visibility == View.GONE })
        assertEquals(
            listOf("1", "00:01.000", "00:04.000", "El niño está en la estación con su señora.", "2", "00:00:05.000", "00:00:07.000"),
            Host.screen(screen.captionslist).take(7)
        )
        assertNull(dialog())
    }

    @Test
    fun theLanguageDialogListsEveryLanguageAndDownloadsAMissingOneBeforeTranslating() {
        val screen = open("movie.srt", english.toByteArray(), "srt")
        val list = languages(screen)
        // The list has 59 rows: Afrikaans at 0 and Welsh at 58. Each row's icon is compared with
        // the language's drawable by resource id.
        assertEquals(59, list.adapter!!.itemCount)
        assertEquals(listOf("Afrikaans"), Host.screen(row(list, 0)))
        assertEquals(listOf("Welsh"), Host.screen(row(list, 58)))
        assertEquals(
            shadowOf(screen.getDrawable(R.drawable.welsh)).createdFromResId,
            shadowOf(row(list, 58).findViewById<ImageView>(R.id.icon).drawable).createdFromResId
        )
        screen.languageDialog.dismiss()

        pick(screen, "es")
        // Picking closes the language dialog. With no Spanish model yet, a download dialog
        // follows, and translation starts after the download.
        assertFalse(screen.languageDialog.isShowing)
        dialog()!!.findViewById<Button>(R.id.download).performClick()
        assertTrue(translated(screen))
        assertEquals("Spanish", screen.languagename.text.toString())

        val marks = languages(screen)
        // After the download, row 47 shows the status mark and row 0 doesn't.
        assertEquals(View.VISIBLE, row(marks, 47).findViewById<View>(R.id.status).visibility)
        assertEquals(View.GONE, row(marks, 0).findViewById<View>(R.id.status).visibility)
    }

    @Test
    fun everyCaptionIsTranslatedInOrder() {
        val screen = open("movie.srt", english.toByteArray(), "srt", downloaded = "es")
        pick(screen, "es")
        assertTrue(translated(screen))
        assertEquals("Translated Caption = 3", screen.translated.text.toString())
        assertEquals(spanish, screen.captiontranslatedArrayList)
        // Index 3 is the first caption's text, after its number, start and end.
        assertEquals(spanish[0], Host.screen(screen.captionslist)[3])
    }

    @Test
    fun translationsThatFinishOutOfOrderStayWithTheirCaptions() {
        val screen = open("movie.srt", english.toByteArray(), "srt", downloaded = "es")
        val tasks = List(3) { TaskCompletionSource<String>() }
        // The screen's tasks are replaced by three test-controlled ones and completed last first.
        // Each result must follow its task's index in translationTasks, not the order in which
        // results arrive.
        screen.translationTasks = ArrayList(tasks.map { it.task })
        for (i in 2 downTo 0) {
            tasks[i].setResult(spanish[i])
            screen.translationMultiProcess.onComplete(tasks[i].task)
        }
        assertEquals(spanish, screen.captiontranslatedArrayList)
        assertEquals("Translated Caption = 3", screen.translated.text.toString())
    }

    @Test
    fun anUnidentifiedSourceIsNotTranslated() {
        // The text is only digits, so identification gives "und". Picking a target then only shows
        // a toast, and the captions keep their original text.
        val screen = open("numbers.srt", "1\n00:00:01,000 --> 00:00:02,000\n12345 67890\n".toByteArray(), "srt", downloaded = "es")
        assertEquals("und", screen.source)
        pick(screen, "es")
        assertEquals("Source Language not Identified", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("12345 67890"), screen.captiontranslatedArrayList)
    }

    @Test
    fun aTargetApertiumLacksShowsTheCaptionsUntranslated() {
        // A French model is on the device, yet the counter stays at 0, the captions stay
        // untranslated and the screen stays open.
        val screen = open("movie.srt", english.toByteArray(), "srt", downloaded = "fr")
        pick(screen, "fr")
        assertTrue(Host.waitUntil { screen.captionslist.isShown && !screen.loading.isShown })
        assertEquals("Translated Caption = 0", screen.translated.text.toString())
        assertEquals("Hello, how are you today?", Host.screen(screen.captionslist)[3])
        assertFalse(screen.isFinishing)
    }

    @Test
    fun aTranslatedSrtIsSavedBlockByBlock() {
        val screen = open("movie.srt", english.toByteArray(), "srt", downloaded = "es")
        pick(screen, "es")
        assertTrue(translated(screen))
        screen.save.performClick()
        // An SRT is saved in "Subtitle Translator" under its original name, prefixed with the
        // language name in parentheses.
        val saved = File(storage, "Subtitle Translator/(Spanish)movie.srt")
        assertTrue(Host.waitUntil { ShadowToast.getTextOfLatestToast() == "Translated Successfully" })
        // Reading the file back with Libsrt checks the saved blocks: numbers 1 to 3, times kept as
        // written, and the Spanish texts in order.
        val captions = Libsrt.getCaption(saved.path, true)!!
        assertEquals(listOf(1, 2, 3), captions.map { it.ids })
        assertEquals(listOf("00:00:04,000", "00:00:06,500"), listOf(captions[1].stime, captions[1].etime))
        assertEquals(spanish, captions.map { it.text })
    }

    @Test
    fun savingWhileTranslatingKeepsEveryCaption() {
        val screen = open("movie.srt", english.toByteArray(), "srt", downloaded = "es")
        pick(screen, "es")
        // Save is tapped once translation tasks exist but before they are known to finish. The
        // saved file must still have all three blocks.
        assertTrue(Host.waitUntil { screen.translationTasks.isNotEmpty() })
        screen.save.performClick()
        assertTrue(Host.waitUntil { ShadowToast.getTextOfLatestToast() == "Translated Successfully" })
        assertEquals(listOf(1, 2, 3), Libsrt.getCaption(File(storage, "Subtitle Translator/(Spanish)movie.srt").path, true)!!.map { it.ids })
    }

    @Test
    fun aTranslatedVttIsSavedWithItsHeader() {
        val vtt = "WEBVTT\n\n00:01.000 --> 00:03.000\nHello, how are you today?\n\n00:00:04.000 --> 00:00:06.500\nThe weather is very good.\n"
        val screen = open("talk.vtt", vtt.toByteArray(), "vtt", downloaded = "es")
        pick(screen, "es")
        assertTrue(translated(screen))
        screen.save.performClick()
        assertTrue(Host.waitUntil { ShadowToast.getTextOfLatestToast() == "Translated Successfully" })
        // A VTT is saved as the only file in the folder, named by the save time in seconds. Up to
        // 10 seconds of difference is allowed.
        val saved = File(storage, "Subtitle Translator").listFiles()!!.single()
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - saved.nameWithoutExtension.toLong()) < 10)
        assertTrue(saved.readText().startsWith("WEBVTT"))
        // Libvtt skips the header, so the cues read back keep both the short and the long time
        // forms as written.
        val captions = Libvtt().getCaption(saved.inputStream(), null, 10L)
        assertEquals(listOf("00:01.000", "00:00:06.500"), listOf(captions[0].stime, captions[1].etime))
        assertEquals(listOf(spanish[0], spanish[2]), captions.map { it.text })
    }

    @Test
    fun anUnpaidUserGetsTheFacebookBannerWhenAdMobFailsAndBackFinishes() {
        val screen = open("movie.srt", english.toByteArray(), "srt")
        // With the status flag unset, the AdMob view is hidden and the banner container holds a
        // com.facebook.ads AdView. No interstitial is loaded.
        assertEquals(View.GONE, screen.mAdView.visibility)
        assertEquals(View.VISIBLE, screen.banner_container.visibility)
        assertTrue(screen.banner_container.getChildAt(0) is com.facebook.ads.AdView)
        assertNull(screen.mInterstitialAd)
        screen.back.performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aPaidUserGetsNoAds() {
        SubscribePerf.init(RuntimeEnvironment.getApplication())
        SubscribePerf.writebool("status", true)
        val screen = open("movie.srt", english.toByteArray(), "srt")
        assertEquals(View.GONE, screen.findViewById<View>(R.id.banner_container).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.adView).visibility)
        // With status true, neither ad object is created.
        assertNull(screen.adView)
        assertNull(screen.interstitialAd)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
        // SubscribePerf keeps its preferences for the whole process: later tests start unpaid.
        SubscribePerf.writebool("status", false)
    }
}
