/*
 * Opens the Premium checkout page in the browser from any Context, using a built-in page when the
 * given URL is blank or whitespace.
 */
package com.zenvato.app.billing

import android.content.Context
import android.content.Intent
import android.net.Uri

class WebsiteCheckout : PremiumCheckout {
    override fun start(context: Context, premiumUrl: String) {
        val url = premiumUrl.ifBlank { "https://shop.example/premium" }
        // Opens in the default browser.
        try {
            // NEW_TASK lets a non-Activity context, such as the application, start the browser.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
        }
    }

    override val note = "Payment opens on shop.example in your browser. Premium is added to this account right after payment."
}
