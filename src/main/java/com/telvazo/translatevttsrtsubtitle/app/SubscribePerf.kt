/*
 * Holds one shared SharedPreferences file, named by PAYED, which init opens once and readbool and
 * writebool then use with boolean keys. init must run before readbool or writebool, which
 * otherwise throw on the null reference.
 */
package com.telvazo.translatevttsrtsubtitle.app

import android.content.Context
import android.content.SharedPreferences

class SubscribePerf {
    companion object {
        private var PAYEDPAEREF: SharedPreferences? = null

        const val PAYED = "payed"

        fun init(context: Context) {
            if (PAYEDPAEREF == null) {
                PAYEDPAEREF =  context.getSharedPreferences(
                    PAYED,
                    Context.MODE_PRIVATE
                )
            }
        }


        fun readbool(key: String, defValue: Boolean): Boolean? {
            return PAYEDPAEREF!!.getBoolean(key, defValue)
        }

        fun writebool(key: String, value: Boolean) {
            val prefsEditor: SharedPreferences.Editor = PAYEDPAEREF!!.edit()
            prefsEditor.putBoolean(key, value)
            // commit writes synchronously, so the value is stored when writebool returns.
            prefsEditor.commit()
        }

        fun SubscribePerf() {}
    }
}
