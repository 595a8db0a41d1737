/*
 * Wraps one BillingProcessor for the single subscription product AEDICT_ULTIMATE.
 * subscribeAedictUltimate starts a purchase, the activity has to hand the result it gets to
 * handleActivityResult for the library to see it, and isAedictUltimate then reports the
 * subscription.
 */
package sk.quabevan.aedict3.util.android

import android.app.Activity
import android.content.Intent

import com.anjlab.android.iab.v3.BillingProcessor

import sk.quabevan.aedict3.isSubscribedFixed

/**
 * The Aedict Ultimate subscription, bought and checked through the billing library.
 */
class InAppPurchases {
    private val billing = BillingProcessor()

    fun isAedictUltimate(): Boolean = billing.isSubscribedFixed(AEDICT_ULTIMATE)

    /** Starts the purchase; its result comes back to the activity's onActivityResult. */
    fun subscribeAedictUltimate(activity: Activity) {
        billing.subscribe(activity, AEDICT_ULTIMATE)
    }

    /** True when the billing service is connected. */
    fun isAvailable(): Boolean = billing.isInitialized()

    /**
     * Returns the library's answer on whether the result was its own.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        billing.handleActivityResult(requestCode, resultCode, data)

    companion object {
        /** The product id of the subscription. */
        const val AEDICT_ULTIMATE = "aedict_ultimate"
    }
}
