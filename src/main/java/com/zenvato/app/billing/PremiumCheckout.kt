package com.zenvato.app.billing

import android.content.Context

/**
 * How the user pays for Premium. [WebsiteCheckout] sends people to the hosted checkout.
 */
interface PremiumCheckout {
    /** Where the payment happens, told to the user the same way every time. */
    val note: String

    /** Open the checkout for [premiumUrl]. */
    fun start(context: Context, premiumUrl: String)
}
