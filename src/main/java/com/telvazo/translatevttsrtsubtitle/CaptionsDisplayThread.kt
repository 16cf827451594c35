/*
 * Waits eight seconds on a background thread, then on the main thread hides the loading spinner
 * and binds the screen's caption list to a new TranslateAdapter over the original captions and
 * their translated texts. The binding sits in finally, so an interrupt only cuts the wait short
 * and the list is still shown.
 */
package com.telvazo.translatevttsrtsubtitle

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.telvazo.translatevttsrtsubtitle.adapter.TranslateAdapter

class CaptionsDisplayThread(val screen: TranslateScreen) : Thread() {

    override fun run() {
        try {
            sleep(8000)
        } catch (e: InterruptedException) {
        } finally {
            screen.runOnUiThread {
                screen.loading.visibility = View.GONE
                screen.captionslist.visibility = View.VISIBLE
                screen.captionslist.setHasFixedSize(true)
                screen.captionslist.layoutManager = LinearLayoutManager(screen)
                screen.translateAdapter =
                    TranslateAdapter(
                        screen.captionArrayList,
                        screen.captiontranslatedArrayList,
                        screen
                    )
                screen.captionslist.adapter = screen.translateAdapter
            }
        }
    }
}
