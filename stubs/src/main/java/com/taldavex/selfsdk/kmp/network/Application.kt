// Stand-in of the network's application (the verification service) and its backup-key server, hosted on the stand-in network.
package com.taldavex.selfsdk.kmp.network

import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.account.LogLevel
import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.asset.ObjectStore
import com.taldavex.selfsdk.kmp.credential.Address
import com.taldavex.selfsdk.kmp.credential.CredentialBuilder
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation
import com.taldavex.selfsdk.kmp.crypto.Hash
import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.error.SelfStatusName
import com.taldavex.selfsdk.kmp.event.Message
import com.taldavex.selfsdk.kmp.identity.Document
import com.taldavex.selfsdk.kmp.identity.Role
import com.taldavex.selfsdk.kmp.keypair.signing.AddressType
import com.taldavex.selfsdk.kmp.keypair.signing.KeyPair
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.ContentType
import com.taldavex.selfsdk.kmp.message.CredentialVerificationRequest
import com.taldavex.selfsdk.kmp.message.CredentialVerificationResponseBuilder
import com.taldavex.selfsdk.kmp.message.ResponseStatus
import com.taldavex.selfsdk.kmp.platform.Attestation
import com.taldavex.selfsdk.kmp.time.Timestamp
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * The application at the identifiers the network hosts: it accepts connections like any peer, answers credential
 * verification requests with credentials it computes from the request, and keeps backup keys under liveness claims.
 */
internal class Application {
    private class Answer(val status: ResponseStatus, val credentials: List<VerifiableCredential> = emptyList(), val error: String? = null)

    private val account = Account(hosted = true)
    private val random = SecureRandom()
    private val backupKeys = ConcurrentHashMap<String, ByteArray>()

    /** Identifier -> its messaging key, the same in every run. */
    private val keys: Map<String, PublicKey>

    init {
        account.configure(":memory:", ByteArray(0), "", "", "", LogLevel.INFO, {}, {}, {}, { _, _ -> }, {},
            { account.connectionEstablish(it.toAddress(), it) { _, _ -> } }, ::onMessage, {},
            { account.connectionAccept(it.toAddress(), it.welcome()) { _, _ -> } }, { Attestation.CONTINUE })
        keys = IDENTIFIERS.associateWith { identifier ->
            val seed = MessageDigest.getInstance("SHA-256").digest("application messaging key $identifier".encodeToByteArray())
            account.keychainAdd(KeyPair.fromSeed(seed)).also { key ->
                Network.directory[identifier] = Document(PublicKey.decodeHex(identifier)).apply { grant(key, setOf(Role.MESSAGING, Role.ASSERTION)) }
            }
        }
    }

    private fun onMessage(message: Message) {
        val content = message.content()
        if (content.contentType() != ContentType.CREDENTIAL_VERIFICATION_REQUEST) return
        val group = message.toAddress().type() == AddressType.GROUP
        val key = if (group) account.groupMemberAs(message.toAddress()) else message.toAddress()
        val answer = try {
            answer(CredentialVerificationRequest.decode(content), keys.entries.first { it.value == key }.key)
        } catch (e: Exception) {
            Answer(ResponseStatus.NOT_ACCEPTABLE, error = e.message ?: e.toString())
        }
        val response = CredentialVerificationResponseBuilder().responseTo(content.id()).status(answer.status)
        answer.credentials.forEach { response.credential(it) }
        answer.error?.let { response.errorMessage(it) }
        account.messageSend(if (group) message.toAddress() else message.fromAddress(), response.finish())
    }

    private fun answer(request: CredentialVerificationRequest, identifier: String): Answer {
        val types = request.credentialType().toList()
        val parameters = request.parameters().associate { it.key() to it.value() as? String }
        val evidence = { name: String -> request.evidence().firstOrNull { it.name == name }?.let { ObjectStore.get(it.binaryObject().id) } }
        val subject = Address.parse(parameters["subject"] ?: return Answer(ResponseStatus.NOT_ACCEPTABLE, error = "no subject"))
        val issue = { type: String, claims: Map<String, String> ->
            Answer(ResponseStatus.ACCEPTED, listOf(issue(identifier, type, subject, claims)))
        }
        return when {
            "LivenessCredential" in types -> {
                val source = evidence("sourceImage") ?: return Answer(ResponseStatus.NOT_ACCEPTABLE, error = "no source image")
                val target = evidence("targetImage")
                if (target != null && request.proof().isNotEmpty() && request.proof().none { livenessClaim(it) == hex(target) })
                    Answer(ResponseStatus.NOT_ACCEPTABLE, error = "the target image is not the one of the liveness proof")
                else issue("LivenessCredential", mapOf("sourceImageHash" to hex(source)))
            }
            "EmailCredential" in types -> byCode(MailOutbox, "emailAddress", parameters) { issue("EmailCredential", it) }
            "PhoneCredential" in types -> byCode(SmsOutbox, "phoneNumber", parameters) { issue("PhoneCredential", it) }
            "PassportCredential" in types -> mrz(evidence("datagroup1"))?.let { issue("PassportCredential", it) }
                ?: Answer(ResponseStatus.NOT_ACCEPTABLE, error = "datagroup1 holds no MRZ")
            "DocumentCredential" in types -> evidence("frontImage")?.takeIf { it.isNotEmpty() }?.let { issue("DocumentCredential", mapOf("frontImageHash" to hex(it))) }
                ?: Answer(ResponseStatus.NOT_ACCEPTABLE, error = "no front image")
            else -> Answer(ResponseStatus.NOT_ACCEPTABLE, error = "no verification of $types")
        }
    }

    /** Without a code: sends a new 6-digit code to the address. With one: the credential if it is the code sent. */
    private fun byCode(outbox: CodeOutbox, name: String, parameters: Map<String, String?>, issue: (Map<String, String>) -> Answer): Answer {
        val address = parameters[name] ?: return Answer(ResponseStatus.NOT_ACCEPTABLE, error = "no $name")
        val code = parameters["securityCode"] ?: return Answer(ResponseStatus.ACCEPTED).also {
            outbox.send(address, (random.nextInt(900_000) + 100_000).toString())
        }
        return if (outbox.code(address) == code) issue(mapOf(name to address)) else Answer(ResponseStatus.NOT_ACCEPTABLE, error = "wrong code")
    }

    /** The claims of the TD3 MRZ (2 x 44 characters) inside datagroup 1. */
    private fun mrz(datagroup1: ByteArray?): Map<String, String>? {
        val found = Regex("(P[A-Z0-9<]{43})\\r?\\n?([A-Z0-9<]{44})").find(datagroup1?.toString(Charsets.ISO_8859_1) ?: return null) ?: return null
        val (line1, line2) = found.destructured
        val names = line1.substring(5).split("<<", limit = 2).map { it.replace('<', ' ').trim() }
        val field = { line: String, from: Int, to: Int -> line.substring(from, to).trimEnd('<') }
        return mapOf(
            "documentType" to field(line1, 0, 2), "issuingState" to field(line1, 2, 5),
            "surname" to names[0], "givenNames" to names.getOrElse(1) { "" },
            "documentNumber" to field(line2, 0, 9), "nationality" to field(line2, 10, 13), "dateOfBirth" to field(line2, 13, 19),
            "sex" to field(line2, 20, 21), "dateOfExpiry" to field(line2, 21, 27),
        )
    }

    private fun issue(identifier: String, type: String, subject: Address, claims: Map<String, String>): VerifiableCredential {
        val now = Timestamp.now()
        val builder = CredentialBuilder().credentialType(arrayOf("VerifiableCredential", type)).credentialSubject(subject)
            .issuer(Address.aureWithKey(PublicKey.decodeHex(identifier), keys.getValue(identifier))).validFrom(now)
            .signWith(keys.getValue(identifier), now)
        claims.forEach { (name, value) -> builder.credentialSubjectClaim(name, value) }
        return account.credentialIssue(builder.finish())
    }

    /** The sourceImageHash of the presentation's liveness credential, when the presentation validates. */
    private fun livenessClaim(presentation: VerifiablePresentation): String? = try {
        presentation.validate()
        presentation.credentials().firstNotNullOfOrNull { if ("LivenessCredential" in it.credentialType()) it.credentialSubjectClaim("sourceImageHash") else null }
    } catch (e: IllegalStateException) {
        null
    }

    fun createBackupKey(presentation: VerifiablePresentation, key: ByteArray): SelfStatus {
        val claim = livenessClaim(presentation) ?: return SelfStatus(SelfStatusName.BAD_REQUEST, "no valid liveness presentation")
        backupKeys[claim] = key.copyOf()
        return SelfStatus.OK
    }

    /** Gives the key back, with a liveness credential for the restore image, when the backup image (if one is sent) hashes to the claim. */
    fun restoreBackupKey(
        presentation: VerifiablePresentation, backupImage: BinaryObject, restoreImage: BinaryObject,
        onStatus: (SelfStatus, ByteArray, Array<VerifiableCredential>) -> Unit,
    ) {
        val claim = livenessClaim(presentation)
        val backup = ObjectStore.get(backupImage.id)
        val restore = ObjectStore.get(restoreImage.id)
        val key = claim?.let { backupKeys[it] }
        if (key == null || backup == null || restore == null || (backup.isNotEmpty() && hex(backup) != claim))
            return onStatus(SelfStatus(SelfStatusName.UNAUTHORIZED, "the backup image doesn't match a kept backup key"), ByteArray(0), emptyArray())
        val liveness = presentation.credentials().first { "LivenessCredential" in it.credentialType() }
        val identifier = liveness.issuer().address().encodeHex().takeIf { it in keys } ?: IDENTIFIERS.first()
        onStatus(SelfStatus.OK, key, arrayOf(issue(identifier, "LivenessCredential", liveness.credentialSubject(), mapOf("sourceImageHash" to hex(restore)))))
    }

    private fun hex(data: ByteArray) = Hash.sha3(data).toHexString()

    companion object {
        /** The application identifiers the network hosts (production, sandbox); ServerAddress names the same. */
        val IDENTIFIERS = listOf(
            "ffbde43c44833b923357dd6ddc31b2ed7d570356e3cd3bffeeb8f45f8b3606f8",
            "a9777d8d962b597cefc89a1f2ca9a8e0533739f181461bfccf5e8f5e75b5dcf3",
        )
    }
}
