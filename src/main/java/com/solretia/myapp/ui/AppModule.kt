package com.solretia.myapp.ui

/** One entry of the floating module menu, as the backend lists it. */
data class AppModule(
    val key: String,
    val label: String,
    val emoji: String,
    val url: String,
    val accessible: Boolean
)
