/*
 * Runs small SRT and WebVTT texts through Libsrt and Libvtt and compares each caption's number,
 * start, end and text as rows of strings. SRT content goes through a temporary file because Libsrt
 * reads from a path. VTT content goes in as a byte stream, encoded in the charset that the parser
 * is also told to use.
 */
package com.telvazo.translatevttsrtsubtitle.utils

import com.telvazo.translatevttsrtsubtitle.models.Caption

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SubtitleParserTest {

    /**
     * The !! turns a null caption list into an exception, so a parse that gives null fails here
     * rather than in the comparison.
     */
    private fun rows(captions: List<Caption>?) = captions!!.map { listOf(it.ids.toString(), it.stime, it.etime, it.text) }

    private fun srt(content: String, joinLines: Boolean = true) =
        Libsrt.getCaption(File.createTempFile("sub", ".srt").apply { writeText(content); deleteOnExit() }.path, joinLines)

    private fun vtt(content: String, charset: String? = null, maxLines: Long = 10L) =
        Libvtt().getCaption(content.byteInputStream(charset(charset ?: "UTF-8")), charset, maxLines)

    @Test
    fun srtKeepsNumbersTimesAndTextWhateverTheLineEnds() {
        val expected = listOf(
            listOf("7", "00:00:01,000", "00:00:02,500", "Hello there, friend"),
            listOf("8", "00:01:00,000", "00:01:02,000", "Bye")
        )
        val lf = "7\n00:00:01,000 --> 00:00:02,500\nHello there,\nfriend\n\n8\n00:01:00,000 --> 00:01:02,000\nBye"
        assertEquals(expected, rows(srt(lf)))
        // The same rows are expected after adding a byte order mark, CRLF line ends and trailing
        // blank lines.
        assertEquals(expected, rows(srt("\uFEFF" + lf.replace("\n", "\r\n") + "\r\n\r\n\r\n")))
        // With joinLines false the cue keeps its line break; by default the two lines are joined
        // with a space, as the first expected row shows.
        assertEquals("Hello there,\nfriend", srt(lf, joinLines = false)!![0].text)
    }

    @Test
    fun srtThatCannotBeReadGivesNull() {
        assertNull(Libsrt.getCaption("/no/such/file.srt", true))
        assertNull(Libsrt.getCaption(null, true))
    }

    @Test
    fun vttSkipsHeaderNotesStylesIdentifiersAndCueSettings() {
        val content = "WEBVTT - title\n\nNOTE a note\nover two lines\n\nSTYLE\n::cue { color: red }\n\n" +
            "intro\n00:01.000 --> 00:02.000 align:start position:10%\nFirst line\nsecond line\n\n" +
            "00:00:03.000 --> 00:00:04.000\nSecond cue"
        // The header, the two-line NOTE, the STYLE block and the identifier "intro" give no
        // captions, and the settings after the end time are dropped. Cues are numbered from 1 in
        // order.
        assertEquals(
            listOf(
                listOf("1", "00:01.000", "00:02.000", "First line\nsecond line"),
                listOf("2", "00:00:03.000", "00:00:04.000", "Second cue")
            ),
            rows(vtt(content))
        )
        // With maxLines 1 only the cue's first text line is kept.
        assertEquals("First line", vtt(content, maxLines = 1L)[0].text)
    }

    @Test
    fun vttReadsTheGivenCharsetAndBomWithCrlf() {
        val content = "\uFEFFWEBVTT\r\n\r\n00:01.000 --> 00:02.000\r\nCañón\r\n"
        assertEquals("Cañón", vtt(content)[0].text)
        // Without the byte order mark, and encoded and read as ISO-8859-1, the accented letters
        // come back unchanged.
        assertEquals("Cañón", vtt(content.removePrefix("\uFEFF"), "ISO-8859-1")[0].text)
    }
}
