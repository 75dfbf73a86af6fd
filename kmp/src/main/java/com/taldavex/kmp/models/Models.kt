/*
 * Holds the app-facing value types of the SDK. Most are filled through a nested Builder whose
 * setters write straight into the one instance the builder keeps. build() hands out that same
 * instance, so setter calls made after build() still change the object already returned. Fields
 * are internal vars, so code outside the module reads them only through the accessor methods.
 * Credential can be made only by fromVerifiableCredential, which turns a VerifiableCredential's
 * subject claims into Claim objects.
 */
package com.taldavex.kmp.models

import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import kotlinx.serialization.json.JsonPrimitive

enum class ResponseStatus {
    accepted,
    rejected,
}

/**
 * content() returns null until setData is called, because data starts as null; contentType starts
 * as an empty string.
 */
class DataObject internal constructor() {
    internal var data: ByteArray? = null
    internal var contentType: String = ""

    fun content(): ByteArray? = data

    class Builder {
        private val m = DataObject()

        fun setData(data: ByteArray) = apply { m.data = data }

        fun setContentType(contentType: String) = apply { m.contentType = contentType }

        fun build(): DataObject = m
    }
}

/**
 * An Attachment never has null content, because data starts as an empty array; hash can be set but
 * has no public accessor.
 */
class Attachment internal constructor() {
    internal var data: ByteArray = byteArrayOf()
    internal var contentType: String = ""
    internal var hash: String = ""

    fun content(): ByteArray = data

    fun contentType(): String = contentType

    class Builder {
        private val m = Attachment()

        fun setData(data: ByteArray) = apply { m.data = data }

        fun setContentType(contentType: String) = apply { m.contentType = contentType }

        fun setHash(hash: String) = apply { m.hash = hash }

        fun build(): Attachment = m
    }
}

/**
 * Nothing is validated here: a setter that is never called leaves its field as an empty string or
 * an empty list.
 */
class Claim internal constructor() {
    internal var types: List<String> = emptyList()
    internal var subject: String = ""
    internal var comparisonOperator: String = ""
    internal var value: String = ""

    fun types(): List<String> = types

    fun subject(): String = subject

    fun comparisonOperator(): String = comparisonOperator

    fun value(): String = value

    class Builder {
        private val m = Claim()

        fun setTypes(types: List<String>) = apply { m.types = types }

        fun setSubject(subject: String) = apply { m.subject = subject }

        fun setComparisonOperator(comparisonOperator: String) = apply { m.comparisonOperator = comparisonOperator }

        fun setValue(value: String) = apply { m.value = value }

        fun build(): Claim = m
    }
}

class Notification internal constructor() {
    internal var id: String = ""
    internal var type: String = ""
    internal var message: String = ""
    internal var fromIdentifier: String = ""

    fun id(): String = id

    fun type(): String = type

    fun message(): String = message

    fun fromIdentifier(): String = fromIdentifier

    class Builder {
        private val m = Notification()

        fun setId(id: String) = apply { m.id = id }

        fun setType(type: String) = apply { m.type = type }

        fun setMessage(message: String) = apply { m.message = message }

        fun setFromIdentifier(fromIdentifier: String) = apply { m.fromIdentifier = fromIdentifier }

        fun build(): Notification = m
    }
}

/** A verifiable credential as the app sees it: its encoded bytes, claims, types and creation time. */
class Credential private constructor(
    private val data: ByteArray,
    private val claims: List<Claim>,
    private val types: List<String>,
    private val created: Long,
) {
    fun data(): ByteArray = data

    fun claims(): List<Claim> = claims

    fun types(): List<String> = types

    fun created(): Long = created

    companion object {
        /**
         * Each subject claim becomes a Claim that carries the credential's full type list and an
         * empty comparison operator. A JsonPrimitive value gives its bare content, so the JSON
         * string "Alice" becomes Alice without quotes, and JSON null gives null. Any other value
         * falls back to its toString().
         */
        fun fromVerifiableCredential(vc: VerifiableCredential): Credential {
            val types = vc.credentialType().toList()
            val claims = vc.credentialSubjectClaims().map { (subject, value) ->
                Claim.Builder().setTypes(types).setSubject(subject)
                    .setValue((value as? JsonPrimitive)?.content ?: value.toString()).build()
            }
            return Credential(vc.encodeBytes(), claims, types, vc.created())
        }
    }
}

data class CredentialsByType(val types: List<String>, val credentials: List<Credential>)

/**
 * Only isSensitive is a public property; key, value and mime are read through the accessor
 * methods.
 */
class KeyValue(private val key: String, private val value: ByteArray, private val mime: String, val isSensitive: Boolean) {
    fun key(): String = key

    fun value(): ByteArray = value

    fun mime(): String = mime
}

data class DiscoveryData(val requestId: String, val senderAddress: String, val sandbox: Boolean)
