package com.zenvato.app.billing

/**
 * Picks how to take payment. Today that is always the web checkout.
 */
object Checkout {
    fun get(): PremiumCheckout {
        // Returns a new WebsiteCheckout on every call; nothing is cached.
        return WebsiteCheckout()
    }
}
