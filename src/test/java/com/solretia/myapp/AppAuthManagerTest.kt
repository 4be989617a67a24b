/*
 * Checks device registration and challenge authentication against the backend that
 * PortalBackend.serve() returns, with AndroidKeyStoreStandIn in place of the Android keystore
 * provider. setUp installs that provider before anything touches the keystore, then starts a fresh
 * backend and fixes the device id that every test sends.
 */
package com.solretia.myapp

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.solretia.myapp.network.AppAuthManager
import com.solretia.myapp.network.AuthResult
import com.solretia.myapp.security.DeviceKeyManager
import com.solretia.myapp.security.SecureStorage
import com.solretia.myapp.stubs.AndroidKeyStoreStandIn
import com.solretia.myapp.stubs.PortalBackend
import java.security.KeyPairGenerator
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppAuthManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var backend: PortalBackend
    private lateinit var deviceId: String

    @Before
    fun setUp() {
        // Must come first, because registering reads the device key through the AndroidKeyStore
        // provider.
        AndroidKeyStoreStandIn.install()
        backend = PortalBackend.serve()
        deviceId = SecureStorage(context).getOrCreateDeviceId()
    }

    @Test
    fun registerDeviceSendsTheDeviceKeyAndTakesAConflictAsSuccess() = runBlocking {
        assertTrue(AppAuthManager.registerDevice(deviceId, context))
        assertEquals(DeviceKeyManager.getPublicKeyPem(), backend.publicKeys[deviceId])
        // Registering the same device again must still give true, so a repeated registration is
        // not reported as a failure.
        assertTrue(AppAuthManager.registerDevice(deviceId, context))
    }

    @Test
    fun authenticateSignsTheChallenge() = runBlocking {
        AppAuthManager.registerDevice(deviceId, context)
        // Registration first puts this device's public key on the backend, which authentication
        // needs to check the signed challenge.
        assertEquals(AuthResult.Success, AppAuthManager.authenticate(deviceId))
    }

    @Test
    fun authenticateReportsLoginAndErrorAnswers() = runBlocking {
        // The backend is fresh for each test and nothing was registered here, so the answer is
        // LoginRequired.
        assertEquals(AuthResult.LoginRequired, AppAuthManager.authenticate(deviceId))

        // A 503 on the challenge step surfaces as an Error whose code joins the step name and the
        // status.
        backend.failing["/api/app/challenge.php"] = 503
        assertEquals(AuthResult.Error("challenge_failed_503"), AppAuthManager.authenticate(deviceId))
        backend.failing.clear()

        // The backend holds another key for this device, so the signature does not verify.
        val other = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        // MIME Base64 breaks lines at 76 characters with CRLF, unlike the 64-character lines of
        // getPublicKeyPem.
        backend.publicKeys[deviceId] = "-----BEGIN PUBLIC KEY-----\n" +
            Base64.getMimeEncoder().encodeToString(other.public.encoded) + "\n-----END PUBLIC KEY-----"
        assertEquals(AuthResult.Error("auth_failed_401"), AppAuthManager.authenticate(deviceId))
    }
}
