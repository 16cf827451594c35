/*
 * Stand-in for ML Kit's on-device translation (not served). Translation hands on to Debian's
 * apertium (`apertium -u <source>-<target>`, three-letter language codes); a pair apertium lacks,
 * or a failed run, fails the task with apertium's message. One worker runs every translation, so
 * results complete in the order they were asked for. Model downloads are kept by the
 * RemoteModelManager stand-in.
 */
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.RemoteModelManager
import java.util.Locale
import java.util.concurrent.Executors

object TranslateLanguage {
    private val languages = listOf(
        "af", "sq", "ar", "be", "bg", "bn", "ca", "zh", "hr", "cs", "da", "nl", "en", "eo", "et",
        "fi", "fr", "gl", "ka", "de", "el", "gu", "ht", "he", "hi", "hu", "is", "id", "ga", "it",
        "ja", "kn", "ko", "lt", "lv", "mk", "mr", "ms", "mt", "no", "fa", "pl", "pt", "ro", "ru",
        "sk", "sl", "es", "sv", "sw", "tl", "ta", "te", "th", "tr", "uk", "ur", "vi", "cy"
    )

    fun getAllLanguages(): List<String> = languages

    fun fromLanguageTag(tag: String): String? = tag.takeIf { it in languages }
}

class TranslateRemoteModel private constructor(val language: String) {
    class Builder(private val language: String) {
        fun build() = TranslateRemoteModel(language)
    }
}

data class TranslatorOptions(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(language: String) = apply { source = language }
        fun setTargetLanguage(language: String) = apply { target = language }
        fun build() = TranslatorOptions(source, target)
    }
}

object Translation {
    fun getClient(options: TranslatorOptions) = Translator(options)
}

class Translator internal constructor(private val options: TranslatorOptions) {

    /**
     * The task succeeds at once after both languages are only marked as downloaded, whereas ML Kit
     * fetches any missing model files.
     */
    fun downloadModelIfNeeded(): Task<Void> {
        RemoteModelManager.getInstance().markDownloaded(options.sourceLanguage)
        RemoteModelManager.getInstance().markDownloaded(options.targetLanguage)
        return Tasks.forResult(null)
    }

    /**
     * Nothing checks that the models were downloaded first; the text goes straight to apertium.
     */
    fun translate(text: String): Task<String> = Tasks.call(worker) {
        val pair = Locale(options.sourceLanguage).isO3Language + "-" + Locale(options.targetLanguage).isO3Language
        val process = ProcessBuilder("apertium", "-u", pair).start()
        process.outputStream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
        val output = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
        val error = process.errorStream.bufferedReader().readText()
        if (process.waitFor() != 0) throw Exception(error.trim().ifEmpty { "apertium $pair failed" })
        output.trim()
    }

    fun close() {}

    private companion object {
        val worker = Executors.newSingleThreadExecutor { Thread(it, "translator").apply { isDaemon = true } }
    }
}
