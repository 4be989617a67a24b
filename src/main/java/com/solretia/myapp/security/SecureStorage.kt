/*
 * Gives the app a stable device id: the first call stores a random UUID in private preferences,
 * and every later call, from any instance, reads the same value back.
 */
package com.solretia.myapp.security

import android.content.Context
import java.util.UUID

/**
 * The device's identity, kept in the app's private SharedPreferences.
 */
class SecureStorage(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** A random UUID made on the first call; every later call and start gets the same id. */
    fun getOrCreateDeviceId(): String = synchronized(SecureStorage::class.java) {
        prefs.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).commit() }
    }

    private companion object {
        const val PREFS_NAME = "solretia_secure"
        const val KEY_DEVICE_ID = "device_id"
    }
}
