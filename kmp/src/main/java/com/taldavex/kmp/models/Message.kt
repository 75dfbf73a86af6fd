/*
 * Defines the messages Account sends and hands to its listeners, each with a nested Builder. A
 * Builder creates one message instance when it is constructed, and its setters write that
 * instance's internal fields. build returns that same instance rather than a copy, so setters
 * called after build still change the built message. Every message gets an id, a recipient and a
 * sender from Message, and each subclass adds its own fields with read accessors.
 */
package com.taldavex.kmp.models

import java.util.UUID

/**
 * The common supertype of what Account sends and its listeners receive. A message built without
 * an id gets a random UUID string.
 */
abstract class Message {
    /**
     * The id is generated when the instance is created, which for builders means when the Builder
     * is constructed, so each Builder yields a distinct id unless setId replaces it.
     */
    internal var messageId: String = UUID.randomUUID().toString()
    /**
     * Both identifiers default to empty strings, never null, until a builder sets them.
     */
    internal var to: String = ""
    internal var from: String = ""

    fun id(): String = messageId

    fun toIdentifier(): String = to

    fun fromIdentifier(): String = from

    /**
     * This overwrites the id of an already built message, and it is the same field that the
     * builder's setId and setMessageId write.
     */
    fun setMessageId(messageId: String) {
        this.messageId = messageId
    }
}

/** The setters every message builder shares; each returns the builder itself. */
@Suppress("UNCHECKED_CAST")
abstract class MessageBuilder<M : Message, B : MessageBuilder<M, B>>(protected val m: M) {
    /**
     * The cast to B holds because every builder here passes its own class as B. That lets these
     * base setters chain into subclass setters such as ChatMessage.Builder.setMessage.
     */
    fun setId(id: String): B = apply { m.messageId = id } as B

    fun setMessageId(id: String): B = setId(id)

    fun setToIdentifier(toIdentifier: String): B = apply { m.to = toIdentifier } as B

    fun setFromIdentifier(fromIdentifier: String): B = apply { m.from = fromIdentifier } as B

    /**
     * This returns the instance the builder owns, not a new one, so calling build twice yields the
     * same object.
     */
    fun build(): M = m
}

/**
 * The internal constructor means that, outside this module, the message is created only through
 * its Builder.
 */
class ChatMessage internal constructor() : Message() {
    internal var message: String = ""
    /**
     * The reference stays null unless setReference is called with a value.
     */
    internal var reference: String? = null
    internal var attachments: List<Attachment> = emptyList()

    fun message(): String = message

    fun reference(): String? = reference

    fun attachments(): List<Attachment> = attachments

    class Builder : MessageBuilder<ChatMessage, Builder>(ChatMessage()) {
        /**
         * Subclass setters return Builder through apply, so they chain with the base setters in
         * any order.
         */
        fun setMessage(message: String) = apply { m.message = message }

        fun setReference(reference: String?) = apply { m.reference = reference }

        fun setAttachments(attachments: List<Attachment>) = apply { m.attachments = attachments }
    }
}

class Receipt internal constructor() : Message() {
    internal var read: List<String> = emptyList()
    internal var delivered: List<String> = emptyList()

    fun read(): List<String> = read

    fun delivered(): List<String> = delivered

    class Builder : MessageBuilder<Receipt, Builder>(Receipt()) {
        fun setRead(read: List<String>) = apply { m.read = read }

        fun setDelivered(delivered: List<String>) = apply { m.delivered = delivered }
    }
}

class CredentialRequest internal constructor() : Message() {
    internal var types: List<String> = emptyList()
    internal var details: List<Claim> = emptyList()

    fun types(): List<String> = types

    fun details(): List<Claim> = details

    class Builder : MessageBuilder<CredentialRequest, Builder>(CredentialRequest()) {
        fun setTypes(types: List<String>) = apply { m.types = types }

        fun setDetails(details: List<Claim>) = apply { m.details = details }
    }
}

class CredentialResponse internal constructor() : Message() {
    internal var requestId: String = ""
    /**
     * A response built without setStatus reports rejected, and this default is shared by every
     * response type here.
     */
    internal var status: ResponseStatus = ResponseStatus.rejected
    internal var types: List<String> = emptyList()
    internal var credentials: List<Credential> = emptyList()

    fun requestId(): String = requestId

    fun status(): ResponseStatus = status

    fun types(): List<String> = types

    fun credentials(): List<Credential> = credentials

    class Builder : MessageBuilder<CredentialResponse, Builder>(CredentialResponse()) {
        fun setRequestId(requestId: String) = apply { m.requestId = requestId }

        fun setStatus(status: ResponseStatus) = apply { m.status = status }

        fun setTypes(types: List<String>) = apply { m.types = types }

        fun setCredentials(credentials: List<Credential>) = apply { m.credentials = credentials }
    }
}

class SigningRequest internal constructor() : Message() {
    internal var details: List<Claim> = emptyList()

    fun details(): List<Claim> = details

    class Builder : MessageBuilder<SigningRequest, Builder>(SigningRequest()) {
        fun setDetails(details: List<Claim>) = apply { m.details = details }
    }
}

/** Answers a SigningRequest: requestId is the request's id, fromIdentifier the request's sender. */
class SigningResponse internal constructor() : Message() {
    internal var requestId: String = ""
    internal var status: ResponseStatus = ResponseStatus.rejected
    internal var credentials: List<Credential> = emptyList()

    fun requestId(): String = requestId

    fun status(): ResponseStatus = status

    fun credentials(): List<Credential> = credentials

    class Builder : MessageBuilder<SigningResponse, Builder>(SigningResponse()) {
        fun setRequestId(requestId: String) = apply { m.requestId = requestId }

        fun setStatus(status: ResponseStatus) = apply { m.status = status }

        fun setCredentials(credentials: List<Credential>) = apply { m.credentials = credentials }
    }
}

class VerificationRequest internal constructor() : Message() {
    internal var proofs: Map<String, DataObject> = emptyMap()
    /**
     * Account.send tests these types in its own fixed order (email, phone, phone confirm,
     * passport, document), so the order of this list never decides which request is sent.
     */
    internal var types: List<String> = emptyList()
    /**
     * This map is a val owned by the message, and the builder has no setter for it, so entries
     * arrive only through addProperties.
     */
    internal val properties: MutableMap<String, String> = mutableMapOf()

    fun proofs(): Map<String, DataObject> = proofs

    fun types(): List<String> = types

    fun properties(): Map<String, String> = properties

    /**
     * Entries are merged, and a key already present takes the new value. For example, adding {a=2}
     * to {a=1, b=3} gives {a=2, b=3}.
     */
    fun addProperties(properties: Map<String, String>) {
        this.properties.putAll(properties)
    }

    class Builder : MessageBuilder<VerificationRequest, Builder>(VerificationRequest()) {
        fun setProofs(proofs: Map<String, DataObject>) = apply { m.proofs = proofs }

        fun setTypes(types: List<String>) = apply { m.types = types }
    }
}

/**
 * An agreement's answer sets requestId to the request's id, fromIdentifier to the request's sender, and carries the
 * request's properties (`issuerAddress`) through setProperties: the answer is found by that address.
 */
class VerificationResponse internal constructor() : Message() {
    internal var requestId: String = ""
    internal var status: ResponseStatus = ResponseStatus.rejected
    internal var types: List<String> = emptyList()
    /**
     * The values are typed Any? here, though setProperties accepts only strings.
     */
    internal var properties: Map<String, Any?> = emptyMap()

    fun requestId(): String = requestId

    fun status(): ResponseStatus = status

    fun types(): List<String> = types

    fun properties(): Map<String, Any?> = properties

    /**
     * This replaces the whole map rather than merging into it, unlike
     * VerificationRequest.addProperties.
     */
    fun setProperties(properties: Map<String, String>) {
        this.properties = properties
    }

    class Builder : MessageBuilder<VerificationResponse, Builder>(VerificationResponse()) {
        fun setRequestId(requestId: String) = apply { m.requestId = requestId }

        fun setStatus(status: ResponseStatus) = apply { m.status = status }

        fun setTypes(types: List<String>) = apply { m.types = types }
    }
}

class SecurityCodeRequest internal constructor() : Message() {
    /**
     * Account.send sends a code request only when this is "EmailCredential" or "PhoneCredential".
     * The empty default or any other value is ignored there and never acknowledged.
     */
    internal var type: String = ""
    internal var proofs: Map<String, DataObject> = emptyMap()

    fun type(): String = type

    fun proofs(): Map<String, DataObject> = proofs

    class Builder : MessageBuilder<SecurityCodeRequest, Builder>(SecurityCodeRequest()) {
        fun setType(type: String) = apply { m.type = type }

        fun setProofs(proofs: Map<String, DataObject>) = apply { m.proofs = proofs }
    }
}

class SecurityCodeResponse internal constructor() : Message() {
    internal var requestId: String = ""
    internal var status: ResponseStatus = ResponseStatus.rejected

    fun status(): ResponseStatus = status

    class Builder : MessageBuilder<SecurityCodeResponse, Builder>(SecurityCodeResponse()) {
        fun setRequestId(requestId: String) = apply { m.requestId = requestId }

        fun setStatus(status: ResponseStatus) = apply { m.status = status }
    }
}
