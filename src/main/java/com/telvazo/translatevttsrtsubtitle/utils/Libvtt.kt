/*
 * Parses WebVTT from a stream into Caption objects. The stream is decoded whole and closed,
 * blocks() splits it, header, comment, style and region blocks are dropped, and each cue's timing
 * line and the lines after it give its times and text.
 */
package com.telvazo.translatevttsrtsubtitle.utils

import com.telvazo.translatevttsrtsubtitle.models.Caption

import java.io.InputStream
import java.nio.charset.Charset

/**
 * Reads WebVTT: skips the WEBVTT header, NOTE, STYLE and REGION blocks, cue identifiers and cue
 * settings. Times are kept as the file writes them (00:00:01.000, or 00:01.000 without hours).
 */
class Libvtt {

    /**
     * Returns the cues of the stream in file order, numbered from 1. charset: the stream's
     * charset name, UTF-8 when null. maxLines: the most text lines one cue keeps.
     */
    fun getCaption(input: InputStream, charset: String?, maxLines: Long): ArrayList<Caption> {
        val content = input.use { it.reader(Charset.forName(charset ?: "UTF-8")).readText() }
        val captions = ArrayList<Caption>()
        for (block in blocks(content)) {
            val first = block[0].trim()
            if (first.startsWith("WEBVTT") || first.startsWith("NOTE") || first == "STYLE" || first == "REGION") continue
            val timing = block.indexOfFirst { it.contains("-->") }
            if (timing < 0) continue
            val times = block[timing].split("-->")
            // Only lines after the timing line are text, so a cue identifier above it never enters
            // the text. Only the first maxLines lines are kept.
            val text = block.drop(timing + 1).take(maxLines.toInt()).joinToString("\n")
            // Numbers count the cues kept, ignoring any identifier in the file: a cue marked "7"
            // that is kept second gets 2.
            captions.add(Caption(captions.size + 1, text, times[0].trim(), firstWord(times[1])))
        }
        return captions
    }
}
