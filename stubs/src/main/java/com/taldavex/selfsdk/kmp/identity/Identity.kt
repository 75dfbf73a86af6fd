// Stand-in of the native SDK: identity documents and the signed operations that build them.
package com.taldavex.selfsdk.kmp.identity

import com.taldavex.selfsdk.kmp.crypto.*
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.keypair.signing.Signer
import kotlinx.serialization.json.*

enum class Role { INVOCATION, ASSERTION, VERIFICATION, AUTHENTICATION, MESSAGING }

enum class Method { AURE }

class RoleSet(roles: Array<Role>) {
    internal val roles: Set<Role> = roles.toSet()
}

/** What an action grants: a key, with the identity that controls it when the key is referenced. */
class OperationActionDescription internal constructor(
    private val address: PublicKey, private val controller: PublicKey?, internal val method: Method?, internal val roles: Set<Role>,
) {
    fun address(): PublicKey = address
    fun controller(): PublicKey? = controller
}

class OperationAction internal constructor(internal val type: String, private val description: OperationActionDescription?) {
    fun description(): OperationActionDescription? = description

    internal fun toJson() = buildJsonObject {
        put("type", type)
        description?.let { d ->
            put("key", d.address().encodeHex()); put("roles", stringArray(d.roles.map { it.name }))
            d.controller()?.let { put("controller", it.encodeHex()) }
            d.method?.let { put("method", it.name) }
        }
    }

    internal companion object {
        fun fromJson(o: JsonObject) = OperationAction(o.string("type"), o.stringOrNull("key")?.let { key ->
            OperationActionDescription(PublicKey.decodeHex(key), o.stringOrNull("controller")?.let { PublicKey.decodeHex(it) },
                o.stringOrNull("method")?.let { Method.valueOf(it) }, o.strings("roles").map { Role.valueOf(it) }.toSet())
        })
    }
}

/** A change to the document of [identifier]; signatures cover [hash]. */
class Operation internal constructor(
    private val identifier: PublicKey, private val sequence: Int, private val timestamp: Long,
    private val actions: List<OperationAction>, private val signWith: List<PublicKey>,
    private val signatures: MutableMap<PublicKey, ByteArray> = LinkedHashMap(),
) {
    fun actions(): List<OperationAction> = actions
    internal fun identifier(): PublicKey = identifier
    internal fun signers(): Set<PublicKey> = signatures.keys
    internal fun signWith(): List<PublicKey> = signWith

    private fun unsigned() = buildJsonObject {
        put("sequence", sequence); put("timestamp", timestamp); put("actions", JsonArray(actions.map { it.toJson() }))
        put("signWith", stringArray(signWith.map { it.encodeHex() }))
    }

    fun hash(): ByteArray = Hash.sha3(canonicalBytes(JsonObject(unsigned() + ("identifier" to JsonPrimitive(identifier.encodeHex())))))

    /** Adds the signatures of [keys] (by default those given to signWith) that it doesn't hold yet. */
    internal fun sign(signer: Signer, keys: Collection<PublicKey> = signWith) {
        val hash = hash()
        keys.filter { it !in signatures }.forEach { signatures[it] = signer(it, hash) }
    }

    internal fun verify(): Boolean {
        val hash = hash()
        return signatures.isNotEmpty() && signatures.all { (key, signature) -> key.verify(hash, signature) }
    }

    internal fun toJson() = JsonObject(unsigned() + ("signatures" to JsonObject(
        signatures.entries.associate { it.key.encodeHex() to JsonPrimitive(it.value.toHexString()) })))

    /** The operation without its identifier, which decodeBytes takes back as the document address. */
    fun encodeBytes(): ByteArray = toJson().toString().encodeToByteArray()

    companion object {
        fun decodeBytes(documentAddress: PublicKey, bytes: ByteArray) =
            fromJson(documentAddress, json.parseToJsonElement(bytes.decodeToString()).jsonObject)

        internal fun fromJson(documentAddress: PublicKey, o: JsonObject) = Operation(
            documentAddress, o.getValue("sequence").jsonPrimitive.int, o.long("timestamp"),
            o.objects("actions").map { OperationAction.fromJson(it) }, o.strings("signWith").map { PublicKey.decodeHex(it) },
            o.getValue("signatures").jsonObject.entries
                .associateTo(LinkedHashMap()) { PublicKey.decodeHex(it.key) to it.value.jsonPrimitive.content.hexToByteArray() },
        )
    }
}

class OperationBuilder {
    private var identifier: PublicKey? = null
    private var sequence = 0
    private var timestamp = 0L
    private val actions = mutableListOf<OperationAction>()
    private val signWith = mutableListOf<PublicKey>()

    fun identifier(identifier: PublicKey) = apply { this.identifier = identifier }
    fun sequence(sequence: Int) = apply { this.sequence = sequence }
    fun timestamp(timestamp: Long) = apply { this.timestamp = timestamp }
    fun grantEmbeddedSigning(key: PublicKey, roles: RoleSet) = apply {
        actions.add(OperationAction("grantEmbeddedSigning", OperationActionDescription(key, null, null, roles.roles)))
    }
    fun grantReferenced(method: Method, controller: PublicKey, key: PublicKey, roles: RoleSet) = apply {
        actions.add(OperationAction("grantReferenced", OperationActionDescription(key, controller, method, roles.roles)))
    }
    fun signWith(key: PublicKey) = apply { if (key !in signWith) signWith.add(key) }

    fun finish() = Operation(requireNotNull(identifier) { "an operation needs an identifier" }, sequence, timestamp, actions.toList(), signWith.toList())
}

/** The document of an identity: its keys and their roles. */
class Document internal constructor(internal val address: PublicKey) {
    private val keys = LinkedHashMap<PublicKey, MutableSet<Role>>()

    /** Applies a verified operation: a new document must be signed by its identifier, a known one by one of its keys. */
    internal fun apply(operation: Operation) {
        check(operation.identifier() == address) { "the operation is for another document" }
        check(operation.verify()) { "an operation signature does not verify" }
        val signers = operation.signers()
        check(address in signers || signers.any { it in keys }) { "the operation is not signed by the document's keys" }
        operation.actions().forEach { action ->
            action.description()?.let { keys.getOrPut(it.address()) { LinkedHashSet() }.addAll(it.roles) }
        }
    }

    /** Adds a key with roles without an operation (the documents the network itself publishes). */
    internal fun grant(key: PublicKey, roles: Set<Role>) { keys.getOrPut(key) { LinkedHashSet() }.addAll(roles) }

    fun signingKeysWithRoles(roles: RoleSet): Array<PublicKey> =
        keys.filterValues { it.containsAll(roles.roles) }.keys.toTypedArray()
}
