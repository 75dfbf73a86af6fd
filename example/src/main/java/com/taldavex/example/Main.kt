/*
 * Runs an end-to-end example of the account flow against production. It creates an account in a
 * fresh temporary directory, waits for a status, and saves and reads a setting. It then registers
 * with a selfie's liveness result and stores a key-value entry. Finally it runs email verification
 * as a code request followed by a verification request, prints the credentials and closes.
 * Callbacks push into blocking queues so the main coroutine can wait on them in order.
 */
package com.taldavex.example

import com.taldavex.common.Environment
import com.taldavex.kmp.PreferenceManager
import com.taldavex.kmp.models.Account
import com.taldavex.kmp.models.DataObject
import com.taldavex.kmp.models.KeyValue
import com.taldavex.kmp.models.Message
import com.taldavex.kmp.models.SecurityCodeRequest
import com.taldavex.kmp.models.VerificationRequest
import com.taldavex.selfsdk.kmp.network.MailOutbox
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

fun main() = runBlocking {
    val root = Files.createTempDirectory("security-example").toString()
    // The callbacks fill these queues so main can wait with poll. A poll that times out after 10
    // seconds yields null, which prints as "null".
    val status = LinkedBlockingQueue<Long>()
    val responses = LinkedBlockingQueue<Message>()
    val account = Account(PreferenceManager(root), Environment.production, false, "$root/account")
        .setOnStatus { status.add(it) }
        .setOnResponse { responses.add(it) }
    println("status ${status.poll(10, TimeUnit.SECONDS)}")
    delay(3000) // the connection to the network's application is made just after connecting

    account.saveSetting("theme", "dark")
    println("setting theme = ${account.getSetting("theme")}")

    // the liveness check of a selfie gives the credentials to register with
    val selfie = Random.nextBytes(256)
    // The !! ends the example with an exception if the liveness check gives null.
    val liveness = account.verifySelfieImage(selfie, emptyMap())!!
    println("registered: ${account.register(selfie, liveness)} ${account.registered()}")

    account.store(KeyValue("greeting", "hello".encodeToByteArray(), "text/plain", false))
    println("key-value greeting = ${account["greeting", liveness]?.value()?.decodeToString()}")

    // email verification: a code is sent to the address, then the code gives the credential
    val email = "ada@example.org"
    // Wraps text as UTF-8 bytes in a text/plain DataObject, the form every proof takes in the
    // requests below.
    fun proof(text: String) = DataObject.Builder().setData(text.encodeToByteArray()).setContentType("text/plain").build()
    account.send(SecurityCodeRequest.Builder().setType("EmailCredential").setProofs(mapOf("emailAddress" to proof(email))).build())
    println("code response: ${responses.poll(10, TimeUnit.SECONDS)?.javaClass?.simpleName}")
    // The code is looked up by the same address the code request named, and !! stops the example
    // if none is found.
    val code = MailOutbox.code(email)!!
    // The verification request carries both the address and the code as proofs, under the same
    // EmailCredential type.
    account.send(VerificationRequest.Builder().setTypes(listOf("EmailCredential"))
        .setProofs(mapOf("emailAddress" to proof(email), "securityCode" to proof(code))).build())
    println("verification response: ${responses.poll(10, TimeUnit.SECONDS)?.javaClass?.simpleName}")

    account.credentials().forEach { credential ->
        println("credential ${credential.types()}: " + credential.claims().joinToString { "${it.subject()}=${it.value()}" })
    }
    account.close()
    System.exit(0)
}
