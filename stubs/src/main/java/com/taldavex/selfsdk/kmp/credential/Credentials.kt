// Stand-in of the native SDK: addresses, credentials and presentations, signed with Ed25519 over canonical JSON.
package com.taldavex.selfsdk.kmp.credential

import com.taldavex.selfsdk.kmp.crypto.*
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.keypair.signing.Signer
import com.taldavex.selfsdk.kmp.time.Timestamp
import kotlinx.serialization.json.*

/** did:key:<key>, did:aure:<identifier> or did:aure:<identifier>#<key>. */
class Address private constructor(internal val identifier: PublicKey, internal val key: PublicKey?, private val method: String) {
    fun address(): PublicKey = identifier
    internal fun signingKey(): PublicKey = key ?: identifier

    override fun toString() = "did:$method:${identifier.encodeHex()}" +
        if (method == "aure" && key != null) "#${key.encodeHex()}" else ""
    override fun equals(other: Any?) = other is Address && other.toString() == toString()
    override fun hashCode() = toString().hashCode()

    companion object {
        fun key(key: PublicKey) = Address(key, key, "key")
        fun aure(identifier: PublicKey) = Address(identifier, null, "aure")
        fun aureWithKey(identifier: PublicKey, key: PublicKey) = Address(identifier, key, "aure")

        internal fun parse(text: String): Address {
            val parts = text.split(":", limit = 3)
            require(parts.size == 3 && parts[0] == "did") { "not an address: $text" }
            val ids = parts[2].split("#")
            return when {
                parts[1] == "key" -> key(PublicKey.decodeHex(ids[0]))
                parts[1] == "aure" && ids.size == 2 -> aureWithKey(PublicKey.decodeHex(ids[0]), PublicKey.decodeHex(ids[1]))
                parts[1] == "aure" -> aure(PublicKey.decodeHex(ids[0]))
                else -> throw IllegalArgumentException("unknown address method: $text")
            }
        }
    }
}

/** Adds the proof of [key] over the canonical form of [unsigned]. */
private fun signed(unsigned: JsonObject, key: PublicKey, signer: Signer) = JsonObject(unsigned + ("proof" to buildJsonObject {
    put("key", key.encodeHex()); put("signature", signer(key, canonicalBytes(unsigned)).toHexString())
}))

private fun checkProof(signed: JsonObject, what: String): PublicKey {
    val proof = signed.getValue("proof").jsonObject
    val key = PublicKey.decodeHex(proof.string("key"))
    check(key.verify(canonicalBytes(JsonObject(signed - "proof")), proof.string("signature").hexToByteArray())) {
        "the $what's signature does not verify"
    }
    return key
}

class CredentialBuilder {
    private var types = emptyList<String>()
    private var subject: Address? = null
    private val claims = LinkedHashMap<String, JsonElement>()
    private var issuer: Address? = null
    private var validFrom = 0L
    private var signingKey: PublicKey? = null
    private var created = 0L

    fun credentialType(types: Array<String>) = apply { this.types = types.toList() }
    @JvmName("credentialTypeOf")
    fun credentialType(vararg types: String) = apply { this.types = types.toList() }
    fun credentialSubject(subject: Address) = apply { this.subject = subject }
    fun credentialSubjectClaim(name: String, value: String) = apply { claims[name] = JsonPrimitive(value) }
    fun credentialSubjectClaims(claims: Map<String, Any?>) = apply { claims.forEach { (k, v) -> this.claims[k] = toJsonElement(v) } }
    fun issuer(issuer: Address) = apply { this.issuer = issuer }
    fun validFrom(validFrom: Long) = apply { this.validFrom = validFrom }
    fun signWith(key: PublicKey, at: Long) = apply { signingKey = key; created = at }

    fun finish(): Credential {
        val subject = requireNotNull(subject) { "a credential needs a subject" }
        val issuer = requireNotNull(issuer) { "a credential needs an issuer" }
        return Credential(buildJsonObject {
            put("type", stringArray(types)); put("issuer", issuer.toString()); put("subject", subject.toString())
            put("claims", JsonObject(claims)); put("validFrom", validFrom); put("created", created)
        }, requireNotNull(signingKey) { "a credential needs signWith" })
    }
}

/** An unsigned credential. */
class Credential internal constructor(private val unsigned: JsonObject, private val signingKey: PublicKey) {
    internal fun issue(signer: Signer) = VerifiableCredential(signed(unsigned, signingKey, signer))
}

class VerifiableCredential internal constructor(internal val json: JsonObject) {
    fun credentialType(): Array<String> = json.strings("type").toTypedArray()
    fun credentialSubjectClaims(): Map<String, JsonElement> = json.getValue("claims").jsonObject
    fun credentialSubjectClaim(name: String): String? = (credentialSubjectClaims()[name] as? JsonPrimitive)?.contentOrNull
    fun credentialSubject(): Address = Address.parse(json.string("subject"))
    fun issuer(): Address = Address.parse(json.string("issuer"))
    fun created(): Long = json.long("created")

    /** Throws IllegalStateException unless the proof verifies and is made by the issuer's key when the issuer names one. */
    fun validate() {
        val key = checkProof(json, "credential")
        check(issuer().key.let { it == null || it == key }) { "the credential is not signed by its issuer's key" }
    }

    fun encodeBytes(): ByteArray = json.toString().encodeToByteArray()
    override fun toString() = "VerifiableCredential(${credentialType().toList()}, ${json.string("subject")})"

    companion object {
        fun decodeBytes(bytes: ByteArray) = VerifiableCredential(json.parseToJsonElement(bytes.decodeToString()).jsonObject)
    }
}

class PresentationBuilder {
    private var types = emptyList<String>()
    private var holder: Address? = null
    private val credentials = mutableListOf<VerifiableCredential>()

    fun presentationType(types: Array<String>) = apply { this.types = types.toList() }
    @JvmName("presentationTypeOf")
    fun presentationType(vararg types: String) = apply { this.types = types.toList() }
    fun holder(holder: Address) = apply { this.holder = holder }
    fun credentialAdd(credential: VerifiableCredential) = apply { credentials.add(credential) }

    fun finish(): Presentation {
        val holder = requireNotNull(holder) { "a presentation needs a holder" }
        return Presentation(buildJsonObject {
            put("type", stringArray(types)); put("holder", holder.toString())
            put("credentials", JsonArray(credentials.map { it.json })); put("created", Timestamp.now())
        }, holder.signingKey())
    }
}

/** An unsigned presentation; the holder's key signs it. */
class Presentation internal constructor(private val unsigned: JsonObject, private val signingKey: PublicKey) {
    internal fun issue(signer: Signer) = VerifiablePresentation(signed(unsigned, signingKey, signer))
}

class VerifiablePresentation internal constructor(internal val json: JsonObject) {
    fun presentationType(): Array<String> = json.strings("type").toTypedArray()
    fun credentials(): List<VerifiableCredential> = json.objects("credentials").map { VerifiableCredential(it) }
    internal fun holder(): Address = Address.parse(json.string("holder"))

    /** Checks the holder's signature and every credential's. */
    fun validate() {
        val key = checkProof(json, "presentation")
        check(key == holder().signingKey()) { "the presentation is not signed by its holder" }
        credentials().forEach { it.validate() }
    }

    fun encodeBytes(): ByteArray = json.toString().encodeToByteArray()

    companion object {
        fun decodeBytes(bytes: ByteArray) = VerifiablePresentation(json.parseToJsonElement(bytes.decodeToString()).jsonObject)
    }
}
