/*
 * Exercises Account end to end on temporary folders. The tests cover startup, registration and
 * restart, argument checks, settings that persist, store encryption, key-values guarded by
 * credentials, and addresses and presentations. Each test builds its accounts on a storage folder
 * under a temp root, or through startAccount, and closes them at the end. Asynchronous state is
 * awaited with waitUntil or with a CountDownLatch.
 */
package com.taldavex.kmp

import com.taldavex.common.Environment
import com.taldavex.common.exception.InvalidCredentialException
import com.taldavex.kmp.models.Account
import com.taldavex.kmp.models.KeyValue
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation
import java.io.File
import java.util.Properties
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class AccountTest {
    /**
     * Reads the property token.<root>/storage from the root's preferences.properties, where the
     * key embeds the storage path the accounts here use; getProperty gives null if the property is
     * absent.
     */
    private fun token(root: File) = Properties().apply { File(root, "preferences.properties").inputStream().use { load(it) } }
        .getProperty("token.${root.path}/storage")

    @Test
    fun startsRegistersConnectsAndRestarts() = runBlocking {
        val root = tempDir()
        val first = startAccount(root)
        val token = token(root)
        // A non-null token shows that starting the account saved one.
        assertNotNull(token)
        first.close()
        // A closed account hands out an empty address instead of throwing.
        assertEquals("", first.generateAddress())
        // Going to the background and back reopens the account, and so does checkAccount after the
        // next close. Both are awaited because reopening finishes asynchronously.
        first.onBackground(); first.onForeground()
        waitUntil { first.generateAddress().isNotEmpty() }
        first.close(); first.checkAccount()
        waitUntil { first.generateAddress().isNotEmpty() }
        first.close()
        // Two countdowns are needed, one from a status of 0 and one from the relay connecting, and
        // both must come within 20 seconds.
        val connectedAndRelayed = CountDownLatch(2)
        val second = Account(PreferenceManager(root.path), Environment.production, false, "${root.path}/storage")
            .setOnStatus { if (it == 0L) connectedAndRelayed.countDown() }.setOnRelayConnect { connectedAndRelayed.countDown() }
        assertTrue(connectedAndRelayed.await(20, TimeUnit.SECONDS))
        // An unchanged token after the restart shows the account was not registered a second time.
        assertEquals("registered once", token, token(root))
        second.close()
    }

    @Test
    fun rejectsMissingArguments() {
        val path = tempDir().path
        val preference = PreferenceManager(path)
        // Each lambda leaves out one argument: a null preference manager, a null environment, a
        // blank path and a null path. Every one of them must throw IllegalArgumentException.
        listOf({ Account(null, Environment.production, false, path) }, { Account(preference, null, false, path) },
            { Account(preference, Environment.production, false, " ") }, { Account(preference, Environment.production, false, null) })
            .forEach { assertThrows(IllegalArgumentException::class.java) { it() } }
    }

    @Test
    fun settingsSurviveRestart() = runBlocking {
        val root = tempDir()
        val first = startAccount(root)
        first.saveSetting("theme", "dark"); first.saveSetting("lang", "en")
        // Removing returns true the first time and false once the key is gone.
        assertTrue(first.removeSetting("lang"))
        assertFalse(first.removeSetting("lang"))
        first.close()
        val second = startAccount(root)
        assertEquals("dark", second.getSetting("theme"))
        assertEquals(mapOf("theme" to "dark"), second.settings)
        second.close()
    }

    @Test
    fun storeOpensOnlyWithThePreferencesKey() = runBlocking {
        val root = tempDir()
        val first = startAccount(root)
        first.saveSetting("secret", "plain-value")
        first.close()
        // ISO-8859-1 maps every byte to one char, so any file decodes, and a plain-text setting
        // would show up as a substring.
        assertFalse(root.walk().single { it.name == "sdk.store" }.readText(Charsets.ISO_8859_1).contains("plain-value"))
        // Saving a new random realm key means the existing store is not read with its old key, so
        // the next account sees no setting.
        PreferenceManager(root.path).saveRealmKey(Random.nextBytes(64))
        val second = Account(PreferenceManager(root.path), Environment.production, false, "${root.path}/storage")
        assertNull(second.getSetting("secret"))
        second.close()
    }

    @Test
    fun keyValuesNeedValidCredentials() = runBlocking {
        val account = startAccount()
        account.store(KeyValue("k", "v".encodeToByteArray(), "text/plain", true))
        val credential = account.credential("name", "Alice")!!
        assertArrayEquals("v".encodeToByteArray(), account.get("k", listOf(credential))!!.value())
        assertNull(account.get("unknown", listOf(credential)))
        // An empty credential list is refused even though the key exists.
        assertThrows(InvalidCredentialException::class.java) { account.get("k", emptyList()) }
        // data() returns the credential's own array, so writing a byte here changes the credential
        // passed below: the A of Alice becomes B.
        val data = credential.data()
        data[data.decodeToString().indexOf("Alice")] = 'B'.code.toByte()
        assertThrows(InvalidCredentialException::class.java) { account.get("k", listOf(credential)) }
        assertTrue(account.remove("k"))
        assertFalse(account.remove("k"))
        account.close()
    }

    @Test
    fun credentialsAddressesAndPresentations() = runBlocking {
        val account = startAccount()
        val credential = account.credential("name", "Alice")!!
        assertEquals("name" to "Alice", credential.claims().single().let { it.subject() to it.value() })
        val address = account.generateAddress()
        // An address is 64 lowercase hex characters, and two calls give different addresses.
        assertTrue(address.matches(Regex("[0-9a-f]{64}")) && address != account.generateAddress())
        val presentation = VerifiablePresentation.decodeBytes(account.presentationForAddress(address, listOf(credential)))
        presentation.validate()
        assertEquals(1, presentation.credentials().size)
        // The alias credential is built for a fresh address with both map entries pointing at the
        // earlier address, and it must validate after decoding.
        val alias = account.aliasCredential(account.generateAddress(), mapOf("identifierAddress" to address, "multiroleAddress" to address))
        VerifiableCredential.decodeBytes(alias).validate()
        account.close()
    }
}
