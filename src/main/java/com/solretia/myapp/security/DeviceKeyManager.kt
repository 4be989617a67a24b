/*
 * Keeps one EC P-256 signing key pair in the Android keystore, exposing its public half as PEM and
 * using its private half only to sign. Both public methods go through keyStore(), which loads the
 * keystore and generates the pair under the fixed alias if it is absent. So whichever method is
 * called first creates the key, and every later call reuses it.
 */
package com.solretia.myapp.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * The device's EC P-256 key pair. It has no context, so the pair lives in the Android keystore under
 * one alias, made on first use.
 */
object DeviceKeyManager {
    private const val KEYSTORE = "AndroidKeyStore"
    private const val ALIAS = "solretia_device_key"

    /**
     * Synchronized on the object so the alias check and the generation run as one step; without it
     * two threads could both find the alias missing and each generate a pair under it.
     */
    @Synchronized
    private fun keyStore(): KeyStore {
        // A KeyStore must be loaded before it can be queried; the Android keystore takes no file
        // or password, hence load(null).
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        if (!keyStore.containsAlias(ALIAS)) {
            // The returned pair is not kept, because generation itself stores it in the keystore
            // under ALIAS, where both public methods read it back.
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE).apply {
                initialize(
                    KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build()
                )
            }.generateKeyPair()
        }
        return keyStore
    }

    /** The public key's X.509 encoding as PEM. */
    fun getPublicKeyPem(): String {
        // The certificate held for the alias carries the public key, and encoded gives its X.509
        // SubjectPublicKeyInfo DER, Base64 encoded without line breaks.
        val der = Base64.encodeToString(keyStore().getCertificate(ALIAS).publicKey.encoded, Base64.NO_WRAP)
        // PEM wants lines of at most 64 characters: a P-256 key's 91-byte DER becomes 124 Base64
        // characters, split into lines of 64 and 60.
        return "-----BEGIN PUBLIC KEY-----\n" + der.chunked(64).joinToString("\n") + "\n-----END PUBLIC KEY-----"
    }

    /**
     * SHA256withECDSA over the nonce's bytes, then the device id in UTF-8, then the timestamp's decimal
     * digits in UTF-8, with nothing between them. Returned in Base64 NO_WRAP.
     */
    fun signChallenge(nonce: ByteArray, deviceId: String, timestamp: Long): String {
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(keyStore().getKey(ALIAS, null) as PrivateKey)
            update(nonce)
            update(deviceId.toByteArray(Charsets.UTF_8))
            // The parts are fed with no separator, so a verifier must rebuild exactly these bytes:
            // the nonce, the id, then the timestamp's digits, where a timestamp of 42 adds the two
            // bytes '4' and '2'.
            update(timestamp.toString().toByteArray(Charsets.UTF_8))
        }.sign()
        return Base64.encodeToString(signature, Base64.NO_WRAP)
    }
}
