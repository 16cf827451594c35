/*
 * Waits three seconds on its own thread, then shows a long "Translated Successfully" toast on the
 * main thread; an interrupt only shortens the wait.
 */
package com.telvazo.translatevttsrtsubtitle

import android.widget.Toast

class SrtPreExecuteThread(val screen: TranslateScreen) :Thread() {

    override fun run() {
        try {
            sleep(3000)
        } catch (e: InterruptedException) {
        } finally {
            screen.runOnUiThread { Toast.makeText(screen, "Translated Successfully", Toast.LENGTH_LONG).show() }
        }
    }
}
