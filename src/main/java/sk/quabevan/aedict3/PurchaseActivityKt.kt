/*
 * Gates paid features behind the Aedict Ultimate subscription and offers the purchase screen when
 * the subscription is missing. aedictUltimate runs the given block only for subscribers. Everyone
 * else gets nagAedictUltimate's yes/no dialog, whose positive answer launches PurchaseActivity,
 * and a second overload gives ConfigActivity the same dialog. isSubscribedFixed reads the
 * subscription's purchase info straight from the billing library.
 */
@file:JvmName("PurchaseActivityKt")

package sk.quabevan.aedict3

import android.support.v4.app.FragmentActivity

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.PurchaseData
import com.anjlab.android.iab.v3.PurchaseState

import sk.quabevan.aedict3.util.android.DialogUtils

/**
 * Because the function is inline, the block can return from the function that calls
 * aedictUltimate.
 */
public inline fun FragmentActivity.aedictUltimate(feature : String, block : () ->Unit) {
    if (AedictApp.isAedictUltimate()) {
        block()
    } else {
        nagAedictUltimate(feature)
    }
}

public fun FragmentActivity.nagAedictUltimate(feature : String) {
    // The feature name begins the question, e.g. "Tags requires the 'Aedict Ultimate'
    // subscription...".
    DialogUtils(this).showYesNoDialog("$feature requires the 'Aedict Ultimate' subscription. Would you like to support the development and subscribe please?",
    { `interface`, `int` ->
        PurchaseActivity.launch(this)
    })
}

public fun ConfigActivity.nagAedictUltimate(feature : String) {
    DialogUtils(this).showYesNoDialog("$feature requires the 'Aedict Ultimate' subscription. Would you like to support the development and subscribe please?",
    { `interface`, `int` ->
        PurchaseActivity.launch(this)
    })
}



/**
 * Returns true if the subscription purchase info exists and its purchase state is PurchasedSuccessfully.
 */
fun BillingProcessor.isSubscribedFixed(productId: String): Boolean {
    // A product id with no purchase info counts as not subscribed.
    val pu = getSubscriptionPurchaseInfo(productId) ?: return false
    val purchaseData: PurchaseData = pu.purchaseData
    // Any purchase state other than PurchasedSuccessfully gives false.
    return purchaseData.purchaseState == PurchaseState.PurchasedSuccessfully
}
