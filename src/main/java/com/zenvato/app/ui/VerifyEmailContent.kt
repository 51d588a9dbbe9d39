/*
 * Asks the user to verify their email, naming the bootstrap user's address, and offers a resend
 * link. The link's label, color and clickability all follow state.verifyMail. The link is active
 * only while verifyMail is null, and a tap calls resendVerification.
 */
package com.zenvato.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvato.app.AppState
import com.zenvato.app.data.Bootstrap

@Composable
fun VerifyEmailContent(boot: Bootstrap, state: AppState) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Verify your email to connect", style = T.heading)
        Text(
            "We sent a link to ${boot.user.email}. Open it, then come back here.",
            color = C.soft,
            fontSize = 14.sp,
            style = T.small
        )
        val verifyMail = state.verifyMail
        // Null gives the resend prompt, "sending" and "sent" give fixed labels, and any other
        // string is shown as it is.
        val verifyText = when (verifyMail) {
            null -> "Send the link again"
            "sending" -> "Sending\u2026"
            "sent" -> "Sent. Check your inbox and spam folder."
            else -> verifyMail
        }
        Text(
            verifyText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            color = if (verifyMail == null) C.greenLight else C.muted,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(enabled = verifyMail == null) {
                    state.resendVerification()
                }
                .padding(vertical = 8.dp)
        )
    }
}
