/*
 * Stand-in for ML Kit's model manager (com.google.mlkit:common works only through ML Kit's
 * translate module, which is not served). A "download" needs ML Kit's model server, which can't be
 * had here: it marks the language's model as on the device, as a file in the app's no-backup
 * folder, so that getDownloadedModels lists it. No model is on the device until it is downloaded.
 */
package com.google.mlkit.common.model

import android.app.ActivityThread
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.translate.TranslateRemoteModel
import java.io.File

class DownloadConditions private constructor() {
    class Builder {
        fun build() = DownloadConditions()
    }
}

class RemoteModelManager private constructor() {

    private val modelsDir: File
        get() = File(ActivityThread.currentApplication().noBackupFilesDir, "mlkit_translate_models")

    internal fun markDownloaded(language: String) {
        modelsDir.mkdirs()
        File(modelsDir, language).createNewFile()
    }

    /**
     * The conditions are ignored and the task completes at once, whereas ML Kit waits for the
     * conditions to be met and fetches the model files.
     */
    fun download(model: TranslateRemoteModel, conditions: DownloadConditions): Task<Void> {
        markDownloaded(model.language)
        return Tasks.forResult(null)
    }

    fun getDownloadedModels(type: Class<TranslateRemoteModel>): Task<Set<TranslateRemoteModel>> {
        val languages = modelsDir.list()?.sorted() ?: emptyList()
        return Tasks.forResult(languages.map { TranslateRemoteModel.Builder(it).build() }.toSet())
    }

    companion object {
        private val instance = RemoteModelManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
