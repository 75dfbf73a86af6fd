/*
 * Runs connection and messaging scenarios between two registered accounts that the class sets up
 * once and that every test shares. connect registers both accounts, routes their callbacks into
 * CopyOnWriteArrayLists and captures com.taldavex log records. It then connects A to B's inbox and
 * waits until each side knows the other's identifier address. Each test sends through one account
 * and waits, with await or waitUntil, for the matching item on the other side. Items are picked by
 * id or by a list size recorded earlier, so results from other tests do not interfere. close shuts
 * both accounts and undoes the global changes.
 */
package com.taldavex.kmp

import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.Decoder
import com.taldavex.common.exception.InvalidException
import com.taldavex.kmp.models.*
import com.taldavex.selfsdk.kmp.network.MailOutbox
import com.taldavex.selfsdk.kmp.network.PushOutbox
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test

/** Connections and messages between two registered accounts A and B, connected once by address. */
class ConnectionTest {
    @Test
    fun qrCodeConnects() = runBlocking<Unit> {
        // The QR code comes as SVG; decodeQr reads it back into the raw bytes that Account.qrCode
        // parses into DiscoveryData.
        val bytes = decodeQr(a.qrCode()!!)
        val data = Account.qrCode(bytes)!!
        assertFalse(data.sandbox)
        // Empty bytes parse to null.
        assertNull(Account.qrCode(ByteArray(0)))

        b.connectWith(bytes)
        // B keys its connection by the sender address from the QR data. Once that connection has a
        // group address, A must list a connection with the same group.
        waitUntil { b.connection(data.senderAddress)?.groupAddress?.isNotEmpty() == true }
        val qrGroup = b.connection(data.senderAddress)!!.groupAddress
        waitUntil { a.selfNextInteractor.selfDao.getConnections().any { it.groupAddress == qrGroup } }
        // A log line of type DISCOVERY_RESPONSE addressed to the QR's sender address must appear.
        waitUntil { logs.any { "type:DISCOVERY_RESPONSE" in it && "to:${data.senderAddress}" in it } }

        val sandbox = startAccount(sandbox = true)
        // A sandbox account's QR data carries sandbox = true.
        assertTrue(Account.qrCode(decodeQr(sandbox.qrCode()!!))!!.sandbox)
        // closed once its introduction to the application is out (a close amid it fails that task)
        waitUntil { sandbox.selfNextInteractor.selfDao.getConnections().all { it.myIdentifierAddress.isNotEmpty() } }
        sandbox.close()
    }

    @Test
    fun connectWithAddress() = runBlocking<Unit> {
        // connect took group from A's connectWith result, and both sides' connections must carry
        // it.
        assertEquals(group, a.connection(ib)!!.groupAddress)
        assertEquals(group, b.connection(ia)!!.groupAddress)
        // A random address gives an empty result instead of throwing.
        assertEquals("", a.connectWith(Random.nextBytes(32).toHexString(), emptyMap()))
    }

    @Test
    fun introductionsReachThePeer() {
        // A's info callback answers displayName and avatarImage. At least two responses from ia
        // are awaited, and their entries are merged into one map.
        waitUntil { bInfos.count { it.first == ia } >= 2 && b.connection(ia)!!.theirIdentifierAddress.isNotEmpty() }
        val infos = bInfos.filter { it.first == ia }.flatMap { it.second.entries }.associate { it.key to it.value }
        assertEquals("Alice", infos["displayName"])
        assertArrayEquals(AVATAR, infos["avatarImage"] as ByteArray)
        // The identifier address A uses for itself on this connection is the one B recorded for A.
        assertEquals(a.connection(ib)!!.myIdentifierAddress, b.connection(ia)!!.theirIdentifierAddress)
    }

    @Test
    fun chatWithAttachmentsAndPush() = runBlocking<Unit> {
        val files = listOf("text/plain" to "notes".encodeToByteArray(), "image/png" to Random.nextBytes(300))
            .map { (type, data) -> Attachment.Builder().setContentType(type).setData(data).build() }
        val reference = hex()
        val acks = mutableListOf<String>()
        // The callback records each sent id; exactly one is expected, and B's message is picked by
        // it.
        a.send(ChatMessage.Builder().setToIdentifier(ib).setMessage("hello B").setReference(reference).setAttachments(files).build()) { id, _ -> acks += id }
        val chat = bMessages.await<ChatMessage> { it.id() == acks.single() }
        assertEquals(listOf("hello B", reference, ia), listOf(chat.message(), chat.reference(), chat.fromIdentifier()))
        // ByteArrays compare by identity, so contents are turned into lists first; the attachments
        // must also arrive in the order they were sent.
        assertEquals(files.map { it.contentType() to it.content().toList() }, chat.attachments().map { it.contentType() to it.content().toList() })

        // TOKEN is the push token connect gives the SDK, and the last entry pushed to it is
        // decrypted by B.
        val push = PushOutbox.entries(TOKEN).last()
        val notification = b.decryptNotification(push.forAddress, push.payload)!!
        assertEquals(listOf("CHAT_MESSAGE", "hello B"), listOf(notification.type(), notification.message()))
    }

    @Test
    fun receipts() = runBlocking<Unit> {
        val acks = mutableListOf<String>()
        a.send(Receipt.Builder().setToIdentifier(ib).build()) { id, _ -> acks += id }
        // A receipt with neither delivered nor read ids is acknowledged at once with an empty id.
        assertEquals(listOf(""), acks)
        val delivered = listOf(hex())
        val read = listOf(hex(), hex())
        a.send(Receipt.Builder().setToIdentifier(ib).setDelivered(delivered).setRead(read).build())
        assertEquals(read, bMessages.await<Receipt> { it.delivered() == delivered }.read())
        // B must have exactly one Receipt, the one with ids; this holds only while no other test
        // sends receipts to B.
        assertEquals(1, bMessages.count { it is Receipt })
    }

    @Test
    fun credentialRequestAnsweredAcceptedAndRejected() = runBlocking<Unit> {
        val address = "b-${UUID.randomUUID()}@example.com"
        val email = verifiedEmail(b, address)
        val detail = Claim.Builder().setTypes(EMAIL).setSubject("emailAddress").setComparisonOperator("EQUALS").setValue(address).build()
        // ResponseStatus.entries gives accepted and then rejected, so the same request runs once
        // per status.
        for (status in ResponseStatus.entries) {
            var sent = ""
            // sent is the request id the callback reports, and it picks out this round's request
            // and response.
            a.send(CredentialRequest.Builder().setToIdentifier(ib).setTypes(EMAIL).setDetails(listOf(detail)).build()) { id, _ -> sent = id }
            val request = bRequests.await<CredentialRequest> { it.id() == sent }
            assertEquals(EMAIL, request.types())
            assertEquals(listOf(EMAIL, "emailAddress", "EQUALS", address), request.details().single().let { listOf(it.types(), it.subject(), it.comparisonOperator(), it.value()) })
            b.send(CredentialResponse.Builder().setRequestId(request.id()).setToIdentifier(request.toIdentifier()).setStatus(status)
                .setTypes(listOf("VerifiablePresentation", "EmailPresentation")).setCredentials(listOf(email)).build())
            val response = aResponses.await<CredentialResponse> { it.requestId() == sent }
            assertEquals(status, response.status())
            val emails = response.credentials().map { c -> c.claims().first { it.subject() == "emailAddress" }.value() }
            // A rejected response brings back no email even though B attached the credential.
            assertEquals(if (status == ResponseStatus.accepted) listOf(address) else emptyList<String>(), emails)
        }
    }

    @Test
    fun signingRequestAndResponse() = runBlocking<Unit> {
        a.send(SigningRequest.Builder().setToIdentifier(ib).build())
        // A bare signing request reaches B with a single sourceImageHash detail.
        val request = bRequests.await<SigningRequest>()
        assertEquals(listOf("sourceImageHash"), request.details().map { it.subject() })
        // B answers with its liveness credentials, converted into app-facing Credentials.
        val liveness = b.storedCredentials().filter { "LivenessCredential" in it.credentialType() }.map { Credential.fromVerifiableCredential(it) }
        b.send(SigningResponse.Builder().setRequestId(request.id()).setFromIdentifier(request.fromIdentifier())
            .setStatus(ResponseStatus.accepted).setCredentials(liveness).build())
        waitUntil { logs.any { "type:SIGNING_RESPONSE" in it && "to:$ia" in it } }

        // A response to a random request id must throw InvalidException.
        assertThrows(InvalidException::class.java) {
            runBlocking { b.send(SigningResponse.Builder().setRequestId(hex()).setStatus(ResponseStatus.accepted).setCredentials(liveness).build()) }
        }
    }

    @Test
    fun agreementIsCountersigned() = runBlocking<Unit> {
        // before skips responses recorded by earlier tests, so await finds this test's response.
        val before = aResponses.size
        a.selfNextInteractor.sendTestAgreement(ib)
        val request = bRequests.await<VerificationRequest>()
        assertArrayEquals("hello".encodeToByteArray(), request.proofs()["terms"]!!.content())
        b.send(VerificationResponse.Builder().setRequestId(request.id()).setFromIdentifier(request.fromIdentifier())
            .setTypes(request.types()).setStatus(ResponseStatus.accepted).build()
            .apply { setProperties(mapOf("issuerAddress" to request.properties().getValue("issuerAddress"))) })
        assertEquals(ResponseStatus.accepted, aResponses.await<VerificationResponse>(before).status())
        assertTrue(a.storedCredentials().any { "AgreementCredential" in it.credentialType() })
    }

    @Test
    fun organisationCredentialsAreCreated() = runBlocking<Unit> {
        val before = aResponses.size
        val request = VerificationRequest.Builder().setTypes(listOf("VerifiableCredential", "OrganisationCredential")).build()
        request.addProperties(mapOf("organisationName" to "Acme"))
        // The request goes to the connection's group address rather than to B's address.
        a.selfNextInteractor.sendCredentialVerificationRequest(group, request)
        assertEquals(ResponseStatus.accepted, aResponses.await<VerificationResponse>(before).status())
        val organisation = a.storedCredentials().first { "OrganisationCredential" in it.credentialType() }
        assertEquals("Acme", organisation.credentialSubjectClaim("organisationName"))
        // An ApplicationCredential is also stored next to the organisation credential.
        assertTrue(a.storedCredentials().any { "ApplicationCredential" in it.credentialType() })
    }

    companion object {
        /**
         * The push token is random per run and is handed to the SDK through onPushToken in
         * connect.
         */
        private val TOKEN = "device-${UUID.randomUUID()}"
        private val AVATAR = Random.nextBytes(100)
        private val EMAIL = listOf("VerifiableCredential", "EmailCredential")
        private lateinit var a: Account
        private lateinit var b: Account
        private lateinit var ib: String // B's address as A knows it
        private lateinit var ia: String // A's address as B knows it
        private lateinit var group: String
        /**
         * Callbacks append to these lists while tests scan them; a CopyOnWriteArrayList lets a
         * scan run over a snapshot during appends.
         */
        private val bMessages = CopyOnWriteArrayList<Message>()
        private val bRequests = CopyOnWriteArrayList<Message>()
        private val aResponses = CopyOnWriteArrayList<Message>()
        private val bInfos = CopyOnWriteArrayList<Pair<String, Map<String, Any>>>()
        private val logs = CopyOnWriteArrayList<String>()
        private val logger = java.util.logging.Logger.getLogger("com.taldavex")
        /**
         * Keeps only each record's message text, which tests search for markers such as
         * type:SIGNING_RESPONSE.
         */
        private val handler = object : Handler() {
            override fun publish(record: LogRecord) { logs += record.message }
            override fun flush() {}
            override fun close() {}
        }

        @BeforeClass
        @JvmStatic
        fun connect() = runBlocking<Unit> {
            // Lowered to FINE so the handler also receives FINE records from this logger.
            logger.level = Level.FINE
            logger.addHandler(handler)
            SelfSdkKMP.onPushToken = { TOKEN }
            a = registeredAccount().setOnResponse { aResponses += it }
                .setOnInfoRequest { mapOf("displayName" to "Alice", "avatarImage" to AVATAR)[it] }
            b = registeredAccount().setOnMessage { bMessages += it }.setOnRequest { bRequests += it }
                .setOnInfoResponse { from, info -> bInfos += from to info }
            ib = b.openInbox()!!
            group = a.connectWith(ib, emptyMap())!!
            assertTrue(group.isNotEmpty())
            waitUntil { b.selfNextInteractor.selfDao.getConnections().any { it.groupAddress == group } }
            // ia is the id of B's connection whose group matches, which is how B addresses A.
            ia = b.selfNextInteractor.selfDao.getConnections().first { it.groupAddress == group }.id
            // Both sides must know the other's identifier address before any test runs.
            waitUntil { a.connection(ib)!!.theirIdentifierAddress.isNotEmpty() && b.connection(ia)!!.theirIdentifierAddress.isNotEmpty() }
        }

        @AfterClass
        @JvmStatic
        fun close() = runBlocking<Unit> {
            // The isInitialized checks let close run even when connect failed before creating an
            // account.
            if (::a.isInitialized) a.close()
            if (::b.isInitialized) b.close()
            // Resets the global push token so later test classes do not report TOKEN.
            SelfSdkKMP.onPushToken = { "" }
            logger.removeHandler(handler)
        }

        private fun Account.connection(id: String) = selfNextInteractor.selfDao.getConnection(id)

        private fun hex() = Random.nextBytes(20).toHexString()

        /** The first element of type [T] matching [match] from index [from] on, once it arrives. */
        private inline fun <reified T> List<Message>.await(from: Int = 0, crossinline match: (T) -> Boolean = { true }): T {
            waitUntil { drop(from).any { it is T && match(it) } }
            // Returns the first match from index from onward, not the newest; drop builds a new
            // list each time it runs.
            return drop(from).first { it is T && match(it) } as T
        }

        /** The bytes a QR code SVG holds: its dark modules read back into a matrix and decoded by zxing. */
        private fun decodeQr(svg: ByteArray): ByteArray {
            // Each dark module is read as a <rect> at integer x and y, and the smallest x is taken
            // as the offset for both axes.
            val cells = Regex("<rect x=\"(\\d+)\" y=\"(\\d+)\"").findAll(svg.decodeToString())
                .map { it.groupValues[1].toInt() to it.groupValues[2].toInt() }.toList()
            val min = cells.minOf { it.first }
            // The matrix is square with a side of max x minus min x plus one. For example, x from
            // 4 to 28 gives 25 modules, and the rect at (4,4) lands at (0,0).
            val matrix = BitMatrix(cells.maxOf { it.first } - min + 1).apply { cells.forEach { (x, y) -> set(x - min, y - min) } }
            // ISO-8859-1 turns each decoded character back into one byte, which restores the
            // payload bytes.
            return Decoder().decode(matrix).text.toByteArray(Charsets.ISO_8859_1)
        }

        /** [account]'s EmailCredential for [address], verified by the code the application mails. */
        private suspend fun verifiedEmail(account: Account, address: String): Credential {
            val email = DataObject.Builder().setData(address.encodeToByteArray()).build()
            account.send(SecurityCodeRequest.Builder().setType("EmailCredential").setProofs(mapOf("emailAddress" to email)).build())
            // The address is unique per call, so the code found in MailOutbox belongs to this
            // request.
            waitUntil { MailOutbox.code(address) != null }
            val code = DataObject.Builder().setData(MailOutbox.code(address)!!.encodeToByteArray()).build()
            account.send(VerificationRequest.Builder().setTypes(EMAIL).setProofs(mapOf("emailAddress" to email, "securityCode" to code)).build())
            // Returns once the verification has produced a stored EmailCredential.
            waitUntil { account.credentials().any { "EmailCredential" in it.types() } }
            return account.credentials().first { "EmailCredential" in it.types() }
        }
    }
}
