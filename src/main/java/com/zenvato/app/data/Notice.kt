/*
 * Immutable message record: id, title, body, action, link and sending time.
 */
package com.zenvato.app.data

data class Notice(
    val id: Long,
    val title: String,
    val body: String,
    val action: String,
    val link: String,
    val sentAt: String,
)
