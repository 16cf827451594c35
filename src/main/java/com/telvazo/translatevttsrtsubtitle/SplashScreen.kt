/*
 * Shows a splash layout, then after five seconds either opens MainScreen or reveals a permission
 * button, depending on whether the app has storage access. On Android R and later, access means
 * all-files management granted on a settings screen, and the answer comes back through
 * onActivityResult. Earlier versions request read and write runtime permissions, whose answer
 * arrives in onRequestPermissionsResult. Every path that confirms access starts MainScreen and
 * finishes the splash. Meanwhile checkSubscription connects to Play Billing and stores in
 * SubscribePerf, under the boolean key "status", whether a known subscription is owned.
 */
package com.telvazo.translatevttsrtsubtitle

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.telvazo.translatevttsrtsubtitle.app.SubscribePerf

class SplashScreen : AppCompatActivity() {

    /**
     * Set only by checkSubscription; nothing else in this screen uses the client.
     */
    var billingClient: BillingClient? = null
    var permission: AppCompatButton? = null
    /**
     * Ties the runtime permission request to its answer in onRequestPermissionsResult.
     */
    val PERMISSION_REQUEST_CODE = 300
    override fun onCreate ( savedInstanceState: Bundle? ) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screensplash)
        // Must run before checkSubscription, because the billing callbacks write to SubscribePerf
        // asynchronously.
        SubscribePerf.init(this)
        checkSubscription()
        permission = findViewById(R.id.permission)
        // Handler() is bound to the looper of the thread running onCreate, so this check runs 5000
        // ms later on the main thread. If access is already granted, the user goes straight to
        // MainScreen without touching the button.
        Handler().postDelayed({
            if (CheckingPermissionIsEnabledOrNot())

            {   startActivity(
                Intent(
                    this@SplashScreen, MainScreen::class.java
                )
            )
                finish()
            }
            else
            {
                // Shown only when access is missing; tapping it calls requestPermission, and the
                // result handlers finish the splash.
                permission!!.visibility = View.VISIBLE

            }

        }, 5000)

        permission!!.setOnClickListener {
            requestPermission()
        }
    }


    private fun requestPermission() {
        // On R and later, the all-files access settings page for this package opens, and the
        // outcome is checked in onActivityResult under request code 2296.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
            try {
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                val uri = Uri.parse(String.format("package:%s", applicationContext.packageName))
                intent.data = uri
                startActivityForResult(intent, 2296)
            } catch ( e: Exception ) {
                val intent = Intent()
                intent.action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                startActivityForResult(intent, 2296)
            }
        } else {
            // Read comes first and write second in this array; onRequestPermissionsResult depends
            // on that order when it reads grantResults by index.
            ActivityCompat.requestPermissions(
                this,  arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ), PERMISSION_REQUEST_CODE)
        }

    }

    /**
     * Returns true only when the running version's form of storage access is held:
     * isExternalStorageManager on R and later, both read and write granted below R.
     */
    fun CheckingPermissionIsEnabledOrNot (): Boolean {
        return if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
            Environment.isExternalStorageManager()

        } else {

            val write = ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )

            val read = ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )

            return write == PackageManager.PERMISSION_GRANTED
                    && read == PackageManager.PERMISSION_GRANTED
        }
    }



    override fun onRequestPermissionsResult ( requestCode: Int, permissions: Array<String?>, grantResults: IntArray ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults follows the order of the requested array, so index 0 is read and index 1 is
        // write. An empty array leaves the screen unchanged.
        if ( requestCode == PERMISSION_REQUEST_CODE ) {
            if ( grantResults.isNotEmpty() ) {

                val readperm = grantResults[0] == PackageManager.PERMISSION_GRANTED
                val writeperm = grantResults[1] == PackageManager.PERMISSION_GRANTED

                if ( readperm && writeperm ) {
                    startActivity(
                        Intent(
                            this@SplashScreen, MainScreen::class.java
                        )
                    )
                    finish()
                } else {
                    // On denial the permission button stays visible, so the user can ask again.
                    Toast.makeText(this, "Permission Denied\nAllow Permission to Use this App", Toast.LENGTH_LONG).show()
                }
            }
        }

    }

    override fun onActivityResult ( requestCode: Int, resultCode: Int, data: Intent? ) {
        super.onActivityResult(requestCode, resultCode, data)

        // resultCode is ignored; the outcome is read directly from isExternalStorageManager, which
        // reflects what the user chose on the settings screen.
        if ( requestCode == 2296 ) {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
                if ( Environment.isExternalStorageManager() ) {
                    startActivity(
                        Intent(
                            this@SplashScreen, MainScreen::class.java
                        )
                    )
                    finish()

                } else {
                    Toast.makeText(this, "Allow permission for storage access!", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }


    /**
     * The purchases listener is empty because no purchase flow starts from this screen; only
     * purchases already owned are queried.
     */
    private fun checkSubscription() {
        val purchasesUpdatedListener =
            PurchasesUpdatedListener { billingResult, purchases ->

            }
        val client: BillingClient = BillingClient.newBuilder(this@SplashScreen).enablePendingPurchases()
            .setListener(purchasesUpdatedListener).build()
        billingClient = client
        billingClient?.let {
            it.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(p0: BillingResult) {
                    // Purchases are queried only after a successful setup; otherwise the stored
                    // status keeps its earlier value.
                    if (p0.responseCode == BillingResponseCode.OK) {
                        client.queryPurchasesAsync(
                            BillingClient.SkuType.SUBS,
                            { result, purchases ->
                                if (result.responseCode == BillingResponseCode.OK &&
                                    purchases != null) {
                                    // Only the first sku of each purchase is checked. A match on
                                    // srt1, srt2 or srt3 writes true and stops the loop. Any other
                                    // sku writes false and the loop continues, so [other, srt2]
                                    // ends true and [other] ends false. An empty list writes
                                    // nothing.
                                    for (purchase in purchases) {
                                        if (purchase.skus.get(0).equals("srt1")) {
                                            Log.e("srt1", purchase.orderId + "")
                                            SubscribePerf.writebool("status", true)
                                            break
                                        } else if (purchase.skus.get(0).equals("srt2")) {
                                            Log.e("srt2", purchase.orderId + "")
                                            SubscribePerf.writebool("status", true)
                                            break
                                        } else if (purchase.skus.get(0).equals("srt3")) {
                                            Log.e("srt3", purchase.orderId + "")
                                            SubscribePerf.writebool("status", true)
                                            break
                                        } else {
                                            Log.e("srt4", "no subscribe")
                                            SubscribePerf.writebool("status", false)
                                        }
                                    }
                                }
                            }
                        )
                    }
                }

                // A disconnect is only logged; this screen makes no second connection attempt.
                override fun onBillingServiceDisconnected() {
                    Log.e("SubTest", "Disconnect")
                }
            })
        }
        }

}
