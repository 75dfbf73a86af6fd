/*
 * Tests registering a sandbox account with credentials presented by another, already registered
 * account. linked registers account P with a verified selfie. It returns P's address, a
 * presentation of P's credentials for that address, and a new sandbox account S. Each test then
 * has S register with an image, an address and that presentation.
 */
package com.taldavex.kmp

import com.taldavex.common.Utils
import com.taldavex.kmp.models.Account
import com.taldavex.selfsdk.kmp.crypto.Hash
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ChannelRegisterTest {
    private val image = selfie()

    /** A registered account P's address and presentation of the liveness credentials it registered with, and a sandbox account S. */
    private suspend fun linked(): Triple<String, ByteArray, Account> {
        val p = startAccount()
        val creds = p.verifySelfieImage(image, emptyMap())!!
        // register returns a nullable Boolean, so only an explicit true passes.
        assertTrue(p.register(image, creds) == true)
        val addr = p.generateAddress()
        return Triple(addr, p.presentationForAddress(addr, creds), startAccount(sandbox = true))
    }

    @Test
    fun registersWithTheOtherDevicesCredentials() = runBlocking {
        val (addr, pres, s) = linked()
        assertEquals(true, s.register(image, addr, pres))
        assertTrue(s.registered())
        val hash = Hash.sha3(image).toHexString()
        // S ends up holding a credential whose sourceImageHash is the SHA-3 hex of the shared
        // image.
        assertTrue(s.storedCredentials().any { it.credentialSubjectClaim("sourceImageHash") == hash })
        assertEquals(Utils.base64UrlNoPadding.encode(image), s.selfNextInteractor.getBackupImage()!!.first)
    }

    @Test
    fun anotherSelfieEndsInAnError() = runBlocking {
        val (addr, pres, s) = linked()
        assertThrows(SelfNextInteractorError::class.java) { runBlocking { s.register(selfie(), addr, pres) } }
        assertFalse(s.registered())
    }

    @Test
    fun anAddressNoDeviceHoldsEndsInAnError() = runBlocking {
        val (_, pres, s) = linked()
        // A random 32-byte hex address in place of P's address must make registration throw and
        // leave S unregistered.
        assertThrows(SelfNextInteractorError::class.java) { runBlocking { s.register(image, Random.nextBytes(32).toHexString(), pres) } }
        assertFalse(s.registered())
    }
}
