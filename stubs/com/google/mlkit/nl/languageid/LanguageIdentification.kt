/*
 * Stand-in for ML Kit's language identification (not served). It hands the text to the
 * language-detector library and answers the most probable language code, or "und" when the text
 * is empty or no language reaches ML Kit's default confidence of 0.5.
 */
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.optimaize.langdetect.LanguageDetector
import com.optimaize.langdetect.LanguageDetectorBuilder
import com.optimaize.langdetect.ngram.NgramExtractors
import com.optimaize.langdetect.profiles.LanguageProfileReader
import com.optimaize.langdetect.text.CommonTextObjectFactories
import java.util.concurrent.Executors

object LanguageIdentification {
    fun getClient() = LanguageIdentifier()
}

class LanguageIdentifier internal constructor() {

    fun identifyLanguage(text: String): Task<String> = Tasks.call(executor) {
        val languages = if (text.isBlank()) emptyList() else detector.getProbabilities(
            CommonTextObjectFactories.forDetectingOnLargeText().forText(text)
        )
        val best = languages.maxByOrNull { it.probability }
        if (best == null || best.probability < CONFIDENCE) UNDETERMINED else best.locale.language
    }

    private companion object {
        const val CONFIDENCE = 0.5
        const val UNDETERMINED = "und"
        val executor = Executors.newSingleThreadExecutor { Thread(it, "language-id").apply { isDaemon = true } }
        val detector: LanguageDetector by lazy {
            LanguageDetectorBuilder.create(NgramExtractors.standard())
                .withProfiles(LanguageProfileReader().readAllBuiltIn())
                .build()
        }
    }
}
