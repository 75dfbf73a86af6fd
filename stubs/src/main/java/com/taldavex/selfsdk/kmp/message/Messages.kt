// Stand-in of the native SDK: the message kinds read out of a Content (each decode reads the body its builder wrote).
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.channel.CredentialExchangeResponseReceived
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation
import com.taldavex.selfsdk.kmp.crypto.*
import com.taldavex.selfsdk.kmp.identity.Operation
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.token.Token
import kotlinx.serialization.json.*

enum class ResponseStatus { ACCEPTED, CREATED, NOT_ACCEPTABLE }

enum class ComparisonOperator { EQUALS, NOT_EQUALS, GREATER_THAN, GREATER_THAN_OR_EQUALS, LESS_THAN, LESS_THAN_OR_EQUALS }

enum class SigningPayloadType { IDENTITY_DOCUMENT_OPERATION }

internal fun JsonObject.hex(name: String): ByteArray = string(name).hexToByteArray()
internal fun JsonObject.presentations(name: String) = objects(name).map { VerifiablePresentation(it) }
internal fun JsonObject.status(): ResponseStatus = ResponseStatus.valueOf(string("status"))

class Chat private constructor(private val body: JsonObject) {
    fun message(): String = body.string("message")
    fun referencing(): ByteArray? = body.stringOrNull("reference")?.hexToByteArray()
    fun attachments(): List<BinaryObject> = body.objects("attachments").map { BinaryObject.fromJson(it) }

    companion object {
        fun decode(content: Content) = Chat(Content.bodyOf(content, ContentType.CHAT))
    }
}

class Receipt private constructor(private val body: JsonObject) {
    fun delivered(): List<ByteArray> = body.strings("delivered").map { it.hexToByteArray() }
    fun read(): List<ByteArray> = body.strings("read").map { it.hexToByteArray() }

    companion object {
        fun decode(content: Content) = Receipt(Content.bodyOf(content, ContentType.RECEIPT))
    }
}

/** One condition on a requested claim. */
class CredentialPresentationDetailParameter private constructor(
    private val operator: ComparisonOperator, private val claimField: String, private val claimValue: String,
) {
    fun operator() = operator
    fun claimField() = claimField
    fun claimValue() = claimValue
    internal fun toJson() = buildJsonObject { put("operator", operator.name); put("field", claimField); put("value", claimValue) }

    companion object {
        fun create(comparisonOperator: ComparisonOperator, subject: String, value: String) =
            CredentialPresentationDetailParameter(comparisonOperator, subject, value)
        internal fun fromJson(o: JsonObject) =
            CredentialPresentationDetailParameter(ComparisonOperator.valueOf(o.string("operator")), o.string("field"), o.string("value"))
    }
}

class CredentialPresentationDetail internal constructor(private val o: JsonObject) {
    fun credentialType(): Array<String> = o.strings("credentialType").toTypedArray()
    fun parameters(): List<CredentialPresentationDetailParameter> = o.objects("parameters").map { CredentialPresentationDetailParameter.fromJson(it) }
}

class CredentialPresentationRequest private constructor(private val body: JsonObject) {
    fun presentationType(): Array<String> = body.strings("presentationType").toTypedArray()
    fun details(): List<CredentialPresentationDetail> = body.objects("details").map { CredentialPresentationDetail(it) }

    companion object {
        fun decode(content: Content) = CredentialPresentationRequest(Content.bodyOf(content, ContentType.CREDENTIAL_PRESENTATION_REQUEST))
    }
}

class CredentialPresentationResponse private constructor(private val body: JsonObject) {
    fun responseTo(): ByteArray = body.hex("responseTo")
    fun status(): ResponseStatus = body.status()
    fun presentations(): List<VerifiablePresentation> = body.presentations("presentations")

    companion object {
        fun decode(content: Content) = CredentialPresentationResponse(Content.bodyOf(content, ContentType.CREDENTIAL_PRESENTATION_RESPONSE))
    }
}

class CredentialVerificationRequest private constructor(private val body: JsonObject) {
    /** A parameter: its value is a String, or an Array<ByteArray> when bytes were given. */
    class Entry internal constructor(private val key: String, private val value: Any?) {
        fun key() = key
        fun value() = value
    }

    class Evidence internal constructor(internal val name: String, private val binaryObject: BinaryObject) {
        fun binaryObject() = binaryObject
    }

    fun credentialType(): Array<String> = body.strings("credentialType").toTypedArray()
    fun parameters(): List<Entry> = body.objects("parameters").map { p ->
        Entry(p.string("key"), p.stringOrNull("value") ?: p.strings("bytes").map { it.hexToByteArray() }.toTypedArray())
    }
    fun evidence(): List<Evidence> = body.objects("evidence").map { Evidence(it.string("name"), BinaryObject.fromJson(it.getValue("object").jsonObject)) }
    fun proof(): List<VerifiablePresentation> = body.presentations("proof")

    companion object {
        fun decode(content: Content) = CredentialVerificationRequest(Content.bodyOf(content, ContentType.CREDENTIAL_VERIFICATION_REQUEST))
    }
}

class CredentialVerificationResponse private constructor(
    private val responseTo: ByteArray, private val status: ResponseStatus,
    private val credentials: Array<VerifiableCredential>, private val errorMessage: String?,
) {
    /** The outcome of a credential exchange over a Channel (null: no response came, which is an error). */
    constructor(event: CredentialExchangeResponseReceived?) : this(
        ByteArray(0), if (event != null && event.error == null) ResponseStatus.ACCEPTED else ResponseStatus.NOT_ACCEPTABLE,
        event?.credentials ?: emptyArray(), if (event == null) "no credential exchange response came" else event.error,
    )

    fun responseTo() = responseTo
    fun status() = status
    fun credentials() = credentials
    fun errorMessage() = errorMessage
    fun error(): String? = errorMessage

    companion object {
        fun decode(content: Content): CredentialVerificationResponse {
            val body = Content.bodyOf(content, ContentType.CREDENTIAL_VERIFICATION_RESPONSE)
            return CredentialVerificationResponse(body.hex("responseTo"), body.status(),
                body.objects("credentials").map { VerifiableCredential(it) }.toTypedArray(), body.stringOrNull("error"))
        }
    }
}

class DiscoveryRequest private constructor(private val body: JsonObject) {
    fun keyPackage(): KeyPackage = KeyPackage.fromJson(body.getValue("keyPackage").jsonObject)

    companion object {
        fun decode(content: Content) = DiscoveryRequest(Content.bodyOf(content, ContentType.DISCOVERY_REQUEST))
    }
}

class Introduction private constructor(private val body: JsonObject) {
    fun documentAddress(): PublicKey = PublicKey.decodeHex(body.string("documentAddress"))
    fun presentations(): List<VerifiablePresentation> = body.presentations("presentations")
    fun assets(): List<BinaryObject> = body.objects("assets").map { BinaryObject.fromJson(it) }
    fun tokens(): List<Token> = body.objects("tokens").map { Token.fromJson(it) }

    companion object {
        fun decode(content: Content) = Introduction(Content.bodyOf(content, ContentType.INTRODUCTION))
    }
}

/** A thing to be signed; the only kind is an identity document operation. */
class SigningPayload internal constructor(internal val json: JsonObject) {
    fun payloadType(): SigningPayloadType = SigningPayloadType.valueOf(json.string("type"))
}

class SigningIdentityDocumentOperation private constructor(private val documentAddress: PublicKey, private val operation: Operation) {
    fun documentAddress() = documentAddress
    fun operation() = operation

    companion object {
        fun create(documentAddress: PublicKey, operation: Operation) = SigningPayload(buildJsonObject {
            put("type", SigningPayloadType.IDENTITY_DOCUMENT_OPERATION.name)
            put("documentAddress", documentAddress.encodeHex()); put("operation", operation.toJson())
        })

        fun decode(payload: SigningPayload): SigningIdentityDocumentOperation {
            require(payload.payloadType() == SigningPayloadType.IDENTITY_DOCUMENT_OPERATION)
            val address = PublicKey.decodeHex(payload.json.string("documentAddress"))
            return SigningIdentityDocumentOperation(address, Operation.fromJson(address, payload.json.getValue("operation").jsonObject))
        }
    }
}

class SigningRequest private constructor(private val body: JsonObject) {
    fun payloads(): List<SigningPayload> = body.objects("payloads").map { SigningPayload(it) }
    fun requiresLiveness(): Boolean = body.getValue("requireLiveness").jsonPrimitive.boolean

    companion object {
        fun decode(content: Content) = SigningRequest(Content.bodyOf(content, ContentType.SIGNING_REQUEST))
    }
}

class SigningResponse private constructor(internal val body: JsonObject) {
    companion object {
        fun decode(content: Content) = SigningResponse(Content.bodyOf(content, ContentType.SIGNING_RESPONSE))
    }
}
