/*
 * Sells three subscription products through Play Billing and records successful purchases.
 * onCreate builds a BillingClient with a purchases listener and connects. Once setup succeeds,
 * showProducts fetches details for srt1–srt3, fills the price labels and binds each package layout
 * to launchPurchaseFlow. Completed purchases reach verifySubPurchase through the listener, or
 * through onResume's query of owned subscriptions; it acknowledges the token and, on success,
 * writes true to SubscribePerf "status".
 */
package com.telvazo.translatevttsrtsubtitle

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.telvazo.translatevttsrtsubtitle.app.SubscribePerf

class Subscribe : AppCompatActivity() {
    /**
     * Created in onCreate; onResume dereferences it with !!, which relies on onCreate always
     * running before onResume.
     */
    private var billingClient: BillingClient? = null
    var close: ImageView? = null
     var amount1: TextView? = null
     var amount2: TextView? = null
      var amount3: TextView? = null

     var package1: RelativeLayout? = null
    var package2: RelativeLayout? = null
     var package3: RelativeLayout? = null
    override fun onCreate ( savedInstanceState: Bundle? ) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.subscribe)
        SubscribePerf.init(this)


        initViews()
        close = findViewById(R.id.close)
        close!!.setOnClickListener { finish() }
        // Receives the results of flows started by launchPurchaseFlow and passes each returned
        // purchase to verifySubPurchase.
        val purchasesUpdatedListener =
            PurchasesUpdatedListener { billingResult, purchases ->
                if (billingResult.responseCode == BillingResponseCode.OK &&
                    purchases != null
                ) {
                    for (purchase in purchases) {
                        verifySubPurchase(purchase)
                    }
                }
            }

        billingClient = BillingClient.newBuilder(this@Subscribe).enablePendingPurchases()
            .setListener(purchasesUpdatedListener).build()
        establishConnection()
    }

    /**
     * Must run after setContentView; showProducts later fills these labels and attaches the click
     * listeners.
     */
    fun initViews() {

        package1 = findViewById(R.id.package1)
        amount1 = findViewById(R.id.amount1)
        amount2 = findViewById(R.id.amount2)
        amount3 = findViewById(R.id.amount3)
        package2 = findViewById(R.id.package2)
        package3 = findViewById(R.id.package3)


    }

    /**
     * Calls itself again on disconnect. Each successful setup reruns showProducts, which refreshes
     * the prices and rebinds the click listeners.
     */
    fun establishConnection() {
        billingClient?.let {
            it.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(p0: BillingResult) {
                    if (p0.responseCode == BillingResponseCode.OK) {
                        showProducts()
                    }
                }

                override fun onBillingServiceDisconnected() {
                    establishConnection()
                }
            })
        }
    }

    /**
     * Queries only the ids in this list, as subscriptions. Each returned detail is matched to its
     * label and layout by id, so an id missing from the response leaves its layout with no click
     * listener.
     */
    fun showProducts() {
        val skuList = ArrayList<String>()
        skuList.add("srt1")
        skuList.add("srt2")
        skuList.add("srt3")


        val params = SkuDetailsParams.newBuilder()

        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        // View updates below go through runOnUiThread, so they run on the main thread whichever
        // thread delivers this callback.
        billingClient?.querySkuDetailsAsync(params.build()) { result, skuDetailsList ->

            Log.e("khan", skuDetailsList.toString())
            if (result.responseCode == BillingResponseCode.OK &&
                skuDetailsList != null
            ) {

                for (skuDetails in skuDetailsList) {
                    if (skuDetails.sku.equals("srt1")) {
                        Log.e("amount 1", "" + skuDetails.price)
                        runOnUiThread {
                            // The label is the store's formatted price plus a fixed suffix; a
                            // price of "1.99" becomes "1.99 Per Month".
                            amount1!!.text = skuDetails.price + " Per Month"
                            package1!!.setOnClickListener(View.OnClickListener {
                                // Readiness is checked at click time because the connection may
                                // have dropped after the listener was bound.
                                if (billingClient?.isReady() == true) {
                                    launchPurchaseFlow(skuDetails)
                                } else {
                                    Toast.makeText(this, "Try Again", Toast.LENGTH_SHORT)
                                        .show()
                                }
                            })
                        }
                    } else if (skuDetails.sku.equals("srt2")) {
                        Log.e("amount 2", "" + skuDetails.price)
                        runOnUiThread {
                            amount2!!.text = skuDetails.price + " for 3 Month"
                            package2!!.setOnClickListener(View.OnClickListener {
                                if (billingClient?.isReady() == true) {
                                    launchPurchaseFlow(skuDetails)
                                } else {
                                    Toast.makeText(this, "Try Again", Toast.LENGTH_SHORT)
                                        .show()
                                }
                            })
                        }
                    } else if (skuDetails.sku.equals("srt3")) {
                        Log.e("amount 3", "" + skuDetails.price)
                        runOnUiThread {
                            amount3!!.text = skuDetails.price + " for 6 Month"
                            package3!!.setOnClickListener(View.OnClickListener {
                                if (billingClient?.isReady() == true) {
                                    launchPurchaseFlow(skuDetails)
                                } else {
                                    Toast.makeText(this, "Try Again", Toast.LENGTH_SHORT)
                                        .show()
                                }
                            })
                        }
                    }
                }
            }
        }
    }

    /**
     * skuDetails must be non-null; the purchase result comes back asynchronously to
     * purchasesUpdatedListener, not to this call.
     */
    fun launchPurchaseFlow ( skuDetails: SkuDetails? ) {
        val billingFlowParams =
            BillingFlowParams.newBuilder().setSkuDetails(skuDetails!!).build()
        billingClient?.launchBillingFlow(this, billingFlowParams)
    }

    /**
     * Acknowledges whatever purchase it is given. Status is written only when the acknowledgement
     * returns OK, so a failure leaves the stored value unchanged. The log lines below run at once,
     * before the acknowledgement completes.
     */
    fun verifySubPurchase ( purchases: Purchase ) {
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(
            purchases.purchaseToken
        ).build()
        billingClient!!.acknowledgePurchase(
            acknowledgePurchaseParams
        ) {
            if (it.responseCode == BillingResponseCode.OK) {
                // logic after verification success
                Toast.makeText(this@Subscribe, "You are a premium user now", Toast.LENGTH_SHORT).show()
                SubscribePerf.writebool("status", true)
            }
        }
        Log.d("TAG", "Purchase Time: " + purchases.purchaseTime)
        Log.d("TAG", "Purchase OrderID: " + purchases.orderId)
    }

    /**
     * Each time the screen resumes, it queries owned subscriptions and acknowledges any that are
     * PURCHASED but not yet acknowledged; this picks up purchases whose acknowledgement did not
     * complete earlier. Pending purchases are skipped.
     */
    protected override fun onResume() {
        super.onResume()
        billingClient!!.queryPurchasesAsync(
            BillingClient.SkuType.SUBS
        ) { billingResult, list ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                for (purchase in list) {
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        if (!purchase.isAcknowledged) {

                            verifySubPurchase(purchase)
                        }
                    }
                }
            }
        }
    }
}
