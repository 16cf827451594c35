/*
 * Parses SRT text into Caption objects. The file is read whole, blocks() splits it into groups of
 * non-blank lines, and in each group the line holding "-->" gives the start and end times while
 * the lines after it give the text. blocks() and firstWord() are also used by Libvtt.
 */
package com.telvazo.translatevttsrtsubtitle.utils

import com.telvazo.translatevttsrtsubtitle.models.Caption

import java.io.File

/**
 * Reads SRT files: blocks of a number, a "start --> end" line and the text, separated by blank
 * lines. Times are kept as the file writes them (00:00:01,000).
 */
object Libsrt {

    /**
     * Returns the captions of the file at path in file order, or null when it can't be read.
     * joinLines: whether a block's text lines are joined into one line.
     */
    fun getCaption(path: String?, joinLines: Boolean): ArrayList<Caption>? {
        val content = try {
            // A null path throws here and is caught along with read errors, so it also gives null.
            File(path!!).readText()
        } catch (e: Exception) {
            return null
        }
        val captions = ArrayList<Caption>()
        for (block in blocks(content)) {
            val timing = block.indexOfFirst { it.contains("-->") }
            if (timing < 0) continue
            val times = block[timing].split("-->")
            // The number comes from the line just above the timing. When there is no such line, or
            // it isn't an integer, the caption takes its position instead: the third kept block
            // with "abc" there gets 3.
            val ids = block.getOrNull(timing - 1)?.trim()?.toIntOrNull() ?: (captions.size + 1)
            val lines = block.drop(timing + 1)
            val text = if (joinLines) lines.joinToString(" ") else lines.joinToString("\n")
            captions.add(Caption(ids, text, times[0].trim(), firstWord(times[1])))
        }
        return captions
    }
}

/** Splits subtitle text into blocks of non-blank lines; drops a BOM and CR line ends. */
internal fun blocks(content: String): List<List<String>> {
    val blocks = ArrayList<List<String>>()
    var block = ArrayList<String>()
    // CRLF is replaced before a lone CR. Otherwise each Windows line end would become two
    // newlines, and the blank line between them would split every block apart.
    for (line in content.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n').split("\n")) {
        if (line.isBlank()) {
            if (block.isNotEmpty()) blocks.add(block)
            block = ArrayList()
        } else {
            block.add(line.trimEnd())
        }
    }
    // A file that doesn't end in a blank line still has an open block here, so it is added.
    if (block.isNotEmpty()) blocks.add(block)
    return blocks
}

/** The end time alone, without the cue settings or coordinates that may follow it. */
internal fun firstWord(text: String): String = text.trim().split(Regex("\\s+"))[0]
