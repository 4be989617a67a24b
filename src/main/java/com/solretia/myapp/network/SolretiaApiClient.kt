/*
 * Holds one OkHttp client used for AppAuthManager's requests, built on first access with
 * fifteen-second connect, read and write timeouts.
 */
package com.solretia.myapp.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object SolretiaApiClient {
    // SHA-256 public key pinek (a kliens jelenleg nem használja őket)
    private const val PRIMARY_PIN = "sha256/ufaIFJQiDAfmQzXzEvYBdyTEeSa4SrZT75S6nxbpv8="
    private const val BACKUP_PIN = "sha256/kZwN96eHtZftBWrOZUsd6cA4es80n3NzSk/XtYz2EqQ="

    /**
     * by lazy is synchronized by default, so concurrent first accesses from IO threads still build
     * only one client.
     */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }
}
