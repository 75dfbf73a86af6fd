package com.taldavex.kmp

import com.taldavex.common.Environment
import com.taldavex.kmp.models.Account
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import kotlin.random.Random
import org.junit.Assert.assertTrue

/** A new temporary folder for one account's preferences and storage. */
internal fun tempDir(): File = Files.createTempDirectory("security-test").toFile()

/** Polls [done] until it holds, failing after [seconds]. */
internal fun waitUntil(seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(50)
    }
}

/** Starts an Account on the stand-in network and waits until its connection to the application is stored. */
internal fun startAccount(root: File = tempDir(), sandbox: Boolean = false): Account {
    val connected = CountDownLatch(1)
    val account = Account(PreferenceManager(root.path), Environment.production, sandbox, "${root.path}/storage")
        .setOnStatus { if (it == 0L) connected.countDown() }
    // onStatus(0) can fire before setOnStatus is reached; a configured native account shows the connection too.
    waitUntil { connected.count == 0L || account.selfNextInteractor.account != null }
    waitUntil { account.selfNextInteractor.selfDao.getConnections().any { it.groupAddress.isNotEmpty() } }
    return account
}

internal fun selfie(): ByteArray = Random.nextBytes(64)

/** Starts an Account and registers it with liveness credentials of [image]. */
internal suspend fun registeredAccount(root: File = tempDir(), image: ByteArray = selfie(), sandbox: Boolean = false): Account {
    val account = startAccount(root, sandbox)
    assertTrue(account.register(image, account.verifySelfieImage(image, emptyMap())!!) == true)
    return account
}

/** The verifiable credentials the account's native store holds (liveness included, which credentials() leaves out). */
internal fun Account.storedCredentials() = selfNextInteractor.account!!.credentialLookup().toList()
