/*
 * An Application subclass that opens the SubscribePerf preferences at startup. It starts the
 * Audience Network ads SDK only when the stored status flag is false or missing, then keeps itself
 * in a static reference.
 */
package com.telvazo.translatevttsrtsubtitle.app

import android.app.Application
import android.content.Context

import com.facebook.ads.AudienceNetworkAds

class Explorer : Application() {

    companion object {
        fun getContext(): Context? {
            return instance
        }

        private var instance: Explorer? = null

        fun getInstance(): Explorer? {
            return instance
        }
    }


    override fun onCreate() {
        super.onCreate()

        SubscribePerf.init(this)
        var condition = SubscribePerf.readbool("status",false)
         if(condition!! == false){
             AudienceNetworkAds.initialize(this)
         }
        instance = this
    }
}
