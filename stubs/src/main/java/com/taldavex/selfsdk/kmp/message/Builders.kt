// Stand-in of the native SDK: the builders of message contents (each finish() makes a Content with a fresh id).
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation
import com.taldavex.selfsdk.kmp.crypto.KeyPackage
import com.taldavex.selfsdk.kmp.crypto.stringArray
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.token.Token
import kotlinx.serialization.json.*

/** Collects the fields of a body; lists are filled by add(). */
abstract class ContentBuilder internal constructor(private val type: ContentType) {
    internal val fields = LinkedHashMap<String, JsonElement>()
    private val lists = LinkedHashMap<String, MutableList<JsonElement>>()

    internal fun add(name: String, element: JsonElement) { lists.getOrPut(name) { mutableListOf() }.add(element) }
    internal fun set(name: String, value: Any) {
        fields[name] = when (value) {
            is ByteArray -> JsonPrimitive(value.toHexString())
            is JsonElement -> value
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            else -> JsonPrimitive(value.toString())
        }
    }

    fun finish(): Content = Content.create(type, JsonObject(fields + lists.mapValues { JsonArray(it.value) }))
}

class ChatBuilder : ContentBuilder(ContentType.CHAT) {
    fun message(message: String) = apply { set("message", message) }
    fun reference(id: ByteArray) = apply { set("reference", id) }
    fun attach(obj: BinaryObject) = apply { add("attachments", obj.toJson()) }
}

class ReceiptBuilder : ContentBuilder(ContentType.RECEIPT) {
    init { fields["delivered"] = JsonArray(emptyList()); fields["read"] = JsonArray(emptyList()) }
    fun delivered(id: ByteArray) = apply { add("delivered", JsonPrimitive(id.toHexString())) }
    fun read(id: ByteArray) = apply { add("read", JsonPrimitive(id.toHexString())) }
}

class CredentialPresentationRequestBuilder : ContentBuilder(ContentType.CREDENTIAL_PRESENTATION_REQUEST) {
    fun presentationType(types: Array<String>) = apply { set("presentationType", stringArray(types.asIterable())) }
    fun expires(expires: Long) = apply { set("expires", expires) }
    fun details(types: Array<String>, parameters: Array<CredentialPresentationDetailParameter>) = apply {
        add("details", buildJsonObject {
            put("credentialType", stringArray(types.asIterable())); put("parameters", JsonArray(parameters.map { it.toJson() }))
        })
    }
}

class CredentialPresentationResponseBuilder : ContentBuilder(ContentType.CREDENTIAL_PRESENTATION_RESPONSE) {
    fun responseTo(id: ByteArray) = apply { set("responseTo", id) }
    fun status(status: ResponseStatus) = apply { set("status", status.name) }
    fun presentation(presentation: VerifiablePresentation) = apply { add("presentations", presentation.json) }
}

class CredentialVerificationRequestBuilder : ContentBuilder(ContentType.CREDENTIAL_VERIFICATION_REQUEST) {
    fun credentialType(types: Array<String>) = apply { set("credentialType", stringArray(types.asIterable())) }
    @JvmName("credentialTypeOf")
    fun credentialType(vararg types: String) = apply { set("credentialType", stringArray(types.asIterable())) }
    fun evidence(name: String, obj: BinaryObject) = apply { add("evidence", buildJsonObject { put("name", name); put("object", obj.toJson()) }) }
    fun parameters(name: String, value: String) = apply { add("parameters", buildJsonObject { put("key", name); put("value", value) }) }
    fun parameters(name: String, value: Array<ByteArray>) = apply {
        add("parameters", buildJsonObject { put("key", name); put("bytes", stringArray(value.map { it.toHexString() })) })
    }
    fun integrityCheck() = apply { set("integrityCheck", true) }
    fun expires(expires: Long) = apply { set("expires", expires) }
    fun proof(presentation: VerifiablePresentation) = apply { add("proof", presentation.json) }
}

class CredentialVerificationResponseBuilder : ContentBuilder(ContentType.CREDENTIAL_VERIFICATION_RESPONSE) {
    fun responseTo(id: ByteArray) = apply { set("responseTo", id) }
    fun status(status: ResponseStatus) = apply { set("status", status.name) }
    fun credential(credential: VerifiableCredential) = apply { add("credentials", credential.json) }
    internal fun errorMessage(message: String) = apply { set("error", message) }
}

class DiscoveryRequestBuilder : ContentBuilder(ContentType.DISCOVERY_REQUEST) {
    fun keyPackage(keyPackage: KeyPackage) = apply { set("keyPackage", keyPackage.toJson()) }
    fun expires(expires: Long) = apply { set("expires", expires) }
}

class DiscoveryResponseBuilder : ContentBuilder(ContentType.DISCOVERY_RESPONSE) {
    fun responseTo(id: ByteArray) = apply { set("responseTo", id) }
    fun status(status: ResponseStatus) = apply { set("status", status.name) }
}

class IntroductionBuilder : ContentBuilder(ContentType.INTRODUCTION) {
    fun documentAddress(address: PublicKey) = apply { set("documentAddress", address.encodeHex()) }
    fun presentation(presentation: VerifiablePresentation) = apply { add("presentations", presentation.json) }
    fun asset(obj: BinaryObject) = apply { add("assets", obj.toJson()) }
    fun token(token: Token) = apply { add("tokens", token.toJson()) }
}

class SigningRequestBuilder : ContentBuilder(ContentType.SIGNING_REQUEST) {
    init { set("requireLiveness", false) }
    fun payload(payload: SigningPayload) = apply { add("payloads", payload.json) }
    fun requireLiveness() = apply { set("requireLiveness", true) }
}

class SigningResponseBuilder : ContentBuilder(ContentType.SIGNING_RESPONSE) {
    fun responseTo(id: ByteArray) = apply { set("responseTo", id) }
    fun status(status: ResponseStatus) = apply { set("status", status.name) }
    fun presentation(presentation: VerifiablePresentation) = apply { add("presentations", presentation.json) }
    fun payload(payload: SigningPayload, keys: Array<PublicKey>) = apply {
        add("payloads", buildJsonObject { put("payload", payload.json); put("keys", stringArray(keys.map { it.encodeHex() })) })
    }
}
