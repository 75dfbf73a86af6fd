/*
 * Exercises the account's verification flows: selfie liveness, registration, security codes for
 * email and phone, passport data groups and a document scan. Tests build accounts through the
 * TestSupport helpers. They send requests with Account.send, and the onResponse handler that
 * registered() installs feeds every response into one queue. response() then takes from that queue
 * the message answering a given request id. Each test closes its account at the end.
 */
package com.taldavex.kmp

import com.taldavex.common.exception.InvalidAccountException
import com.taldavex.common.exception.InvalidCredentialException
import com.taldavex.common.exception.InvalidParameterException
import com.taldavex.kmp.models.*
import com.taldavex.selfsdk.kmp.network.CodeOutbox
import com.taldavex.selfsdk.kmp.network.MailOutbox
import com.taldavex.selfsdk.kmp.network.SmsOutbox
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class VerificationTest {
    /**
     * JUnit 4 makes a new instance for each test method, so each test has its own queue; only
     * accounts made through registered() feed it.
     */
    private val responses = LinkedBlockingQueue<Message>()

    private fun data(bytes: ByteArray) = DataObject.Builder().setData(bytes).build()

    private fun data(text: String) = data(text.encodeToByteArray())

    /** The response whose id is [id]. */
    private fun response(id: String): Message {
        while (true) {
            // Each poll waits up to 30 seconds. A message with another id is dropped, not
            // requeued, so tests wait for responses in the order they sent the requests.
            val message = responses.poll(30, TimeUnit.SECONDS) ?: throw AssertionError("no response to $id")
            if (message.id() == id) return message
        }
    }

    /**
     * The handler is set only after registration finishes, so responses to anything sent during
     * registration never reach the queue.
     */
    private fun registered(): Account = runBlocking { registeredAccount() }.setOnResponse { responses.add(it) }

    /**
     * The lowercase hex SHA3-256 digest, compared below with the liveness credential's
     * sourceImageHash claim.
     */
    private fun sha3(data: ByteArray) = MessageDigest.getInstance("SHA3-256").digest(data).toHexString()

    private fun assertInvalidParameter(block: suspend () -> Unit) =
        assertThrows(InvalidParameterException::class.java) { runBlocking { block() } }

    @Test
    fun verifySelfieImageIssuesLiveness() = runBlocking {
        val account = startAccount()
        val image = selfie()
        val credential = account.verifySelfieImage(image, emptyMap())!!.single()
        assertTrue("LivenessCredential" in credential.types())
        assertEquals(sha3(image), credential.claims().single { it.subject() == "sourceImageHash" }.value())
        account.close()
    }

    @Test
    fun registerChecksCredentialsAndLasts() = runBlocking {
        val root = tempDir()
        val account = startAccount(root)
        // Before registration, sending a request throws InvalidAccountException instead of giving
        // a response.
        assertThrows(InvalidAccountException::class.java) { runBlocking { account.send(SecurityCodeRequest.Builder().setType("EmailCredential").build()) } }
        val image = selfie()
        val credentials = account.verifySelfieImage(image, emptyMap())!!
        // Registration is refused for an empty credential list and for liveness credentials made
        // from another image, and it leaves the account unregistered.
        assertThrows(InvalidCredentialException::class.java) { runBlocking { account.register(image, emptyList()) } }
        assertThrows(InvalidCredentialException::class.java) { runBlocking { account.register(selfie(), credentials) } }
        assertFalse(account.registered())
        assertEquals(true, account.register(image, credentials))
        assertTrue(account.registered())
        account.close()
        // A new account on the same root sees the registration that the first account stored
        // there.
        val restarted = startAccount(root)
        assertTrue(restarted.registered())
        restarted.close()
    }

    /** A code request, a wrong code and the right code for [type]; returns the account. */
    private fun verifyByCode(type: String, proof: String, address: String, outbox: CodeOutbox) = runBlocking {
        val account = registered()
        val codeRequest = SecurityCodeRequest.Builder().setType(type).setProofs(mapOf(proof to data(address))).build()
        account.send(codeRequest)
        val codeResponse = response(codeRequest.id()) as SecurityCodeResponse
        assertEquals(ResponseStatus.accepted, codeResponse.status())
        assertEquals(codeRequest.id(), codeResponse.requestId)
        // The code the outbox recorded for this address is the one the right attempt uses.
        val code = outbox.code(address)!!
        val verify = { securityCode: String ->
            val request = VerificationRequest.Builder().setTypes(listOf(type))
                .setProofs(mapOf(proof to data(address), "securityCode" to data(securityCode))).build()
            runBlocking { account.send(request) }
            response(request.id()) as VerificationResponse
        }
        // The wrong code always differs from the real one: "111111" when the real code is
        // "000000", else "000000". The rejection must store no credential of the type.
        assertEquals(ResponseStatus.rejected, verify(if (code == "000000") "111111" else "000000").status())
        assertTrue(account.credentials().none { type in it.types() })
        val accepted = verify(code)
        assertEquals(ResponseStatus.accepted, accepted.status())
        // An accepted verification still reports remaining_attempts.
        assertNotNull(accepted.properties()["remaining_attempts"])
        // Exactly one credential of the type exists, and its claim named by the proof key holds
        // the verified address.
        assertEquals(address, account.credentials().single { type in it.types() }.claims().single { it.subject() == proof }.value())
        account
    }

    @Test
    fun emailByCode() = runBlocking {
        val account = verifyByCode("EmailCredential", "emailAddress", "u${Random.nextInt()}@example.com", MailOutbox)
        // Once the email is verified, a code request without an emailAddress proof throws
        // InvalidParameterException.
        assertInvalidParameter { account.send(SecurityCodeRequest.Builder().setType("EmailCredential").build()) }
        account.close()
    }

    @Test
    fun phoneByCode() = runBlocking { verifyByCode("PhoneCredential", "phoneNumber", "+44${Random.nextInt(100_000_000)}", SmsOutbox).close() }

    @Test
    fun passportFromMrz() = runBlocking {
        val account = registered()
        val mrz = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<L898902C36UTO7408122F1204159ZE184226B<<<<<10"
        // datagroup1 is built as tag 61 with length 0x5B (91: two tag bytes, one length byte and
        // 88 MRZ bytes), then tag 5F1F with length 0x58 (88, the two 44-character MRZ lines). The
        // other proofs are random bytes.
        val proofs = mapOf("datagroup1" to data(byteArrayOf(0x61, 0x5B, 0x5F, 0x1F, 0x58) + mrz.encodeToByteArray()), "datagroup2" to data(selfie()),
            "documentSecurityObject" to data(selfie()), "selfieImage" to data(selfie()))
        val request = VerificationRequest.Builder().setTypes(listOf("PassportCredential")).setProofs(proofs).build()
        account.send(request)
        assertEquals(ResponseStatus.accepted, (response(request.id()) as VerificationResponse).status())
        val claims = account.credentials().single { "PassportCredential" in it.types() }.claims().associate { it.subject() to it.value() }
        // The claims are the surname, the given names with the filler turned into a space, the
        // document number without its check digit, and the birth date as YYMMDD.
        assertEquals(listOf("ERIKSSON", "ANNA MARIA", "L898902C3", "740812"), listOf("surname", "givenNames", "documentNumber", "dateOfBirth").map { claims[it] })
        // Without datagroup1 the request throws instead of being rejected.
        assertInvalidParameter { account.send(VerificationRequest.Builder().setTypes(listOf("PassportCredential")).setProofs(proofs - "datagroup1").build()) }
        account.close()
    }

    @Test
    fun documentScan() = runBlocking {
        val account = registered()
        val send = { image: ByteArray ->
            val request = VerificationRequest.Builder().setTypes(listOf("DocumentCredential")).setProofs(mapOf("frontImage" to data(image))).build()
            runBlocking { account.send(request) }
            (response(request.id()) as VerificationResponse).status()
        }
        // A scan of any non-empty image is accepted, while an empty image gives a rejected
        // response, not an exception.
        assertEquals(ResponseStatus.accepted, send(selfie()))
        assertEquals(ResponseStatus.rejected, send(ByteArray(0)))
        // A request with no frontImage proof at all throws InvalidParameterException.
        assertInvalidParameter { account.send(VerificationRequest.Builder().setTypes(listOf("DocumentCredential")).build()) }
        account.close()
    }
}
