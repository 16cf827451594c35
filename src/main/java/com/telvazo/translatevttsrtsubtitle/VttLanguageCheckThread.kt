package com.telvazo.translatevttsrtsubtitle

/**
 * After 3 seconds, offers to download the source model if it is missing. This needs screen.source
 * to be set by then, or !! throws.
 */
class VttLanguageCheckThread(val screen :TranslateScreen,val languageName:String) : Thread() {

    override fun run() {
        try {
            sleep(3000)
        } catch (e: InterruptedException) {
        } finally {
            if (!screen.checkDownloadLanguage2(screen.source!!)) { // if not then show Dialog asking to Download the Model
                screen.showLanguageDownloadDialog2(screen.source!!, languageName)
            }
        }
    }
}
