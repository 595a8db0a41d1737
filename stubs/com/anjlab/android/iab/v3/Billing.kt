package com.anjlab.android.iab.v3

import android.app.Activity
import android.content.Intent

/**
 * Stand-in for the in-app billing library (anjlab iab v3). No billing service is reached:
 * every product is unpaid, unless a test's own call to [setPaidForTest] says otherwise.
 */
class BillingProcessor {
    /** Returns the purchase of the given subscription, or null if it was never bought. */
    fun getSubscriptionPurchaseInfo(productId: String): PurchaseInfo? =
        if (productId in paid) PurchaseInfo(PurchaseData(PurchaseState.PurchasedSuccessfully)) else null

    /** There is no billing service to connect to. */
    fun isInitialized(): Boolean = false

    /** There is no billing service, so no purchase flow starts; returns false. */
    fun subscribe(activity: Activity, productId: String): Boolean = false

    /** No purchase flow ever starts, so no result is the billing library's; returns false. */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    companion object {
        private val paid = HashSet<String>()

        /** Test hook only: marks the product as bought (or not). The app never calls it. */
        @JvmStatic
        fun setPaidForTest(productId: String, isPaid: Boolean) {
            if (isPaid) paid.add(productId) else paid.remove(productId)
        }
    }
}

class PurchaseInfo(val purchaseData: PurchaseData)

class PurchaseData(val purchaseState: PurchaseState)

/**
 * Only PurchasedSuccessfully exists here; the library's PurchaseState also has Canceled, Refunded
 * and SubscriptionExpired.
 */
enum class PurchaseState { PurchasedSuccessfully }
