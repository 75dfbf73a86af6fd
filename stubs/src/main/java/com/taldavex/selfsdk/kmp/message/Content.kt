// Stand-in of the native SDK: message contents, their types and their push summaries.
package com.taldavex.selfsdk.kmp.message

import com.taldavex.selfsdk.kmp.crypto.json
import com.taldavex.selfsdk.kmp.crypto.objects
import com.taldavex.selfsdk.kmp.crypto.string
import com.taldavex.selfsdk.kmp.crypto.stringOrNull
import kotlinx.serialization.json.*
import java.security.SecureRandom

enum class ContentType {
    DISCOVERY_REQUEST, DISCOVERY_RESPONSE, CHAT, RECEIPT, ACCOUNT_PAIRING_REQUEST, ACCOUNT_PAIRING_RESPONSE, CUSTOM,
    CREDENTIAL_VERIFICATION_REQUEST, CREDENTIAL_VERIFICATION_RESPONSE, CREDENTIAL_PRESENTATION_REQUEST, CREDENTIAL,
    CREDENTIAL_PRESENTATION_RESPONSE, INTRODUCTION, SIGNING_REQUEST, SIGNING_RESPONSE
}

/** A typed message body with its own 20-byte id. */
class Content internal constructor(private val id: ByteArray, private val contentType: ContentType, internal val body: JsonObject) {
    fun id(): ByteArray = id
    fun contentType(): ContentType = contentType

    fun summary(): ContentSummary {
        val chat = if (contentType == ContentType.CHAT) body.stringOrNull("message") ?: "" else null
        val descriptions = if (chat != null) listOf(ContentSummaryDescription(ContentSummaryDescriptionType.CHAT_MESSAGE, chat)) else emptyList()
        return ContentSummary(id, chat ?: contentType.name, descriptions)
    }

    internal fun toJson() = buildJsonObject {
        put("id", id.toHexString()); put("type", contentType.name); put("body", body)
    }
    internal fun encodeBytes(): ByteArray = toJson().toString().encodeToByteArray()

    internal companion object {
        private val random = SecureRandom()
        fun newId() = ByteArray(20).also { random.nextBytes(it) }
        fun create(contentType: ContentType, body: JsonObject) = Content(newId(), contentType, body)
        fun fromJson(o: JsonObject) = Content(o.string("id").hexToByteArray(), ContentType.valueOf(o.string("type")), o.getValue("body").jsonObject)
        fun decodeBytes(bytes: ByteArray) = fromJson(json.parseToJsonElement(bytes.decodeToString()).jsonObject)

        /** The body of [content], checked to be of [type]. */
        fun bodyOf(content: Content, type: ContentType): JsonObject {
            require(content.contentType == type) { "content is ${content.contentType}, not $type" }
            return content.body
        }
    }
}

enum class ContentSummaryDescriptionType { CHAT_MESSAGE }

class ContentSummaryDescription internal constructor(private val descriptionType: ContentSummaryDescriptionType, private val chatMessage: String?) {
    fun descriptionType(): ContentSummaryDescriptionType = descriptionType
    fun chatMessage(): String? = chatMessage
}

/** What a push notification tells about a content without carrying it. */
class ContentSummary internal constructor(private val id: ByteArray, val body: String, private val descriptions: List<ContentSummaryDescription>) {
    fun id(): ByteArray = id
    fun descriptions(): List<ContentSummaryDescription> = descriptions
    override fun toString() = "ContentSummary(id=${id.toHexString()}, body=$body, descriptions=${descriptions.map { it.descriptionType() }})"

    internal fun encode(): String = buildJsonObject {
        put("id", id.toHexString()); put("body", body)
        put("descriptions", JsonArray(descriptions.map { d ->
            buildJsonObject { put("type", d.descriptionType().name); put("chatMessage", d.chatMessage()) }
        }))
    }.toString()

    internal companion object {
        fun decode(text: String): ContentSummary {
            val o = json.parseToJsonElement(text).jsonObject
            return ContentSummary(o.string("id").hexToByteArray(), o.string("body"), o.objects("descriptions").map {
                ContentSummaryDescription(ContentSummaryDescriptionType.valueOf(it.string("type")), it.stringOrNull("chatMessage"))
            })
        }
    }
}
