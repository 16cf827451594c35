/*
 * Builds the main screen from its layout, makes the subscribe button start the Subscribe activity,
 * and puts an SrtFragment and a VttFragment into their two containers.
 */
package com.telvazo.translatevttsrtsubtitle

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.telvazo.translatevttsrtsubtitle.fragments.SrtFragment
import com.telvazo.translatevttsrtsubtitle.fragments.VttFragment

/**
 * Shows the SRT list above the VTT list, and opens the subscription screen.
 */
class MainScreen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screenmain)
        findViewById<Button>(R.id.subscribe).setOnClickListener {
            startActivity(Intent(this@MainScreen, Subscribe::class.java))
        }
        // This runs only on a first start. After recreation the fragment manager restores both
        // fragments itself, so replacing them again would build new ones and drop the restored
        // state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.srtcontainer, SrtFragment())
                .replace(R.id.vttcontainer, VttFragment())
                .commit()
        }
    }
}
