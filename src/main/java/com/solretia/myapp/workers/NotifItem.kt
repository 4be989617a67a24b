package com.solretia.myapp.workers

/**
 * Data model representing a single notification.
 */
data class NotifItem(
    val id: String,
    val type: String,
    val group: String,
    val title: String,
    val message: String,
    val url: String,
    val priority: String,
    val sentAt: String
)
