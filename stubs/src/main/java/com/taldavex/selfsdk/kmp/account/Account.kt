// Stand-in of the native SDK: the account (keychain, store, connections, messages, objects, identities, tokens, backup keys).
package com.taldavex.selfsdk.kmp.account

import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.asset.ObjectStore
import com.taldavex.selfsdk.kmp.credential.Credential
import com.taldavex.selfsdk.kmp.credential.Presentation
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation
import com.taldavex.selfsdk.kmp.crypto.Hash
import com.taldavex.selfsdk.kmp.crypto.KeyPackage
import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.error.SelfStatusName
import com.taldavex.selfsdk.kmp.event.Commit
import com.taldavex.selfsdk.kmp.event.Integrity
import com.taldavex.selfsdk.kmp.event.Message
import com.taldavex.selfsdk.kmp.event.Proposal
import com.taldavex.selfsdk.kmp.event.Reference
import com.taldavex.selfsdk.kmp.event.Welcome
import com.taldavex.selfsdk.kmp.identity.Document
import com.taldavex.selfsdk.kmp.identity.Operation
import com.taldavex.selfsdk.kmp.identity.RoleSet
import com.taldavex.selfsdk.kmp.keypair.signing.KeyPair
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.keypair.signing.Signer
import com.taldavex.selfsdk.kmp.message.Content
import com.taldavex.selfsdk.kmp.message.ContentSummary
import com.taldavex.selfsdk.kmp.network.Network
import com.taldavex.selfsdk.kmp.network.PushCrypto
import com.taldavex.selfsdk.kmp.network.PushOutbox
import com.taldavex.selfsdk.kmp.platform.Attestation
import com.taldavex.selfsdk.kmp.platform.Push
import com.taldavex.selfsdk.kmp.token.Token
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.security.SecureRandom
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import com.taldavex.selfsdk.kmp.event.KeyPackage as KeyPackageEvent
import com.taldavex.selfsdk.kmp.keypair.exchange.PublicKey as ExchangeKey

enum class LogLevel { INFO }

/** A push notification opened by [Account.notificationReceive]. */
class ReceivedNotification internal constructor(private val summary: ContentSummary, private val fromAddress: PublicKey) {
    fun contentSummary(): ContentSummary = summary
    fun id(): ByteArray = summary.id()
    fun fromAddress(): PublicKey = fromAddress
}

/** An account on the stand-in network; [hosted] marks the network's own application. */
class Account internal constructor(private val hosted: Boolean) {
    constructor() : this(false)

    private lateinit var store: Store
    internal var onConnect: () -> Unit = {}
    internal var onDisconnect: (SelfStatus) -> Unit = {}
    internal var onAcknowledgement: (Reference) -> Unit = {}
    internal var onError: (Reference, SelfStatus) -> Unit = { _, _ -> }
    internal var onCommit: (Commit) -> Unit = {}
    internal var onKeyPackage: (KeyPackageEvent) -> Unit = {}
    internal var onMessage: (Message) -> Unit = {}
    internal var onWelcome: (Welcome) -> Unit = {}

    /** Signs with the keychain's private key of a public key; throws for a key it doesn't hold. */
    private val signer: Signer = { key, data ->
        val seed = store.read { keys[key.encodeHex()] } ?: throw IllegalStateException("the keychain holds no key ${key.encodeHex()}")
        KeyPair.fromPrivate(seed.hexToByteArray()).sign(data)
    }

    internal fun holds(address: String) = store.read { keys.containsKey(address) }
    internal fun addresses(): List<String> = store.read { keys.keys.toList() }

    fun configure(
        storagePath: String, storageKey: ByteArray, rpcAddress: String, objectAddress: String, messageAddress: String,
        logLevel: LogLevel, onConnect: () -> Unit, onDisconnect: (SelfStatus) -> Unit, onAcknowledgement: (Reference) -> Unit,
        onError: (Reference, SelfStatus) -> Unit, onCommit: (Commit) -> Unit, onKeyPackage: (KeyPackageEvent) -> Unit,
        onMessage: (Message) -> Unit, onProposal: (Proposal) -> Unit, onWelcome: (Welcome) -> Unit,
        onIntegrity: (Integrity) -> Attestation,
    ): SelfStatus {
        store = try {
            Store(storagePath.takeUnless { it == ":memory:" }, storageKey).also { it.update { } }
        } catch (e: Exception) {
            return SelfStatus(SelfStatusName.UNAUTHORIZED, "the store at $storagePath can't be opened: $e")
        }
        this.onConnect = onConnect; this.onDisconnect = onDisconnect; this.onAcknowledgement = onAcknowledgement
        this.onError = onError; this.onCommit = onCommit; this.onKeyPackage = onKeyPackage; this.onMessage = onMessage
        this.onWelcome = onWelcome
        if (!hosted) Network.application
        Network.connect(this, store.read { groups.toMap() })
        // Connecting to the relay takes a round trip, so callbacks set just after configure (or the account's start) see it.
        CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS).execute { Network.post { this.onConnect() } }
        return SelfStatus.OK
    }

    /** Closes the store and leaves the relay; messages to this account's addresses wait until it comes back. */
    fun destroyAccount() {
        Network.disconnect(this)
        onConnect = {}
        Network.post { onDisconnect(SelfStatus(SelfStatusName.CLIENT_USER_TERMINATED)) }
    }

    /** Registers the account with the network; the token names its registration key. */
    fun register(attestation: Attestation?, callback: (SelfStatus, Token?) -> Unit) {
        val key = keychainSigningCreate()
        Network.register(key)
        callback(SelfStatus.OK, Token(key.encodeHex()))
    }

    fun keychainSigningCreate(): PublicKey = keychainAdd(KeyPair.generate())

    internal fun keychainAdd(keyPair: KeyPair): PublicKey {
        store.update { keys[keyPair.publicKey.encodeHex()] = keyPair.privateBytes.toHexString() }
        Network.claim(this, keyPair.publicKey.encodeHex())
        return keyPair.publicKey
    }

    fun keychainLinkAddress(): PublicKey = keychainSigningCreate()

    fun keychainSigningAssociatedTo(key: PublicKey): Array<PublicKey> =
        if (holds(key.encodeHex())) arrayOf(key) else emptyArray()

    /** The keys of this keychain that the document of [address] grants [roles]. */
    fun keychainSigningAssociatedWith(address: PublicKey, roles: RoleSet): Array<PublicKey> =
        Network.directory[address.encodeHex()]?.signingKeysWithRoles(roles)?.filter { holds(it.encodeHex()) }?.toTypedArray() ?: emptyArray()

    fun inboxOpen(expires: Long = 0, callback: (SelfStatus, PublicKey) -> Unit) {
        val inbox = keychainSigningCreate()
        store.update { inboxes.add(inbox.encodeHex()) }
        callback(SelfStatus.OK, inbox)
    }

    fun identityResolve(address: PublicKey, callback: (SelfStatus, Document?) -> Unit) {
        val document = Network.directory[address.encodeHex()]
        callback(if (document != null) SelfStatus.OK else SelfStatus(SelfStatusName.NOT_FOUND, "no document ${address.encodeHex()}"), document)
    }

    /** Signs the operation with the keys it names and applies it to its document in the directory. */
    fun identityExecute(operation: Operation, callback: (SelfStatus) -> Unit) {
        callback(try {
            operation.sign(signer)
            Network.directory.compute(operation.identifier().encodeHex()) { _, document ->
                (document ?: Document(operation.identifier())).also { it.apply(operation) }
            }
            SelfStatus.OK
        } catch (e: IllegalStateException) {
            SelfStatus(SelfStatusName.UNAUTHORIZED, e.message ?: "")
        })
    }

    /** Adds the signatures of the operation's signers and granted keys that this keychain holds. */
    fun identitySign(operation: Operation) {
        val granted = operation.actions().mapNotNull { it.description()?.address() }
        operation.sign(signer, (operation.signWith() + granted).distinct().filter { holds(it.encodeHex()) })
    }

    fun credentialIssue(credential: Credential): VerifiableCredential = credential.issue(signer)

    fun presentationIssue(presentation: Presentation): VerifiablePresentation = presentation.issue(signer)

    fun credentialStore(credential: VerifiableCredential) {
        val encoded = credential.encodeBytes().toHexString()
        store.update { if (encoded !in credentials) credentials.add(encoded) }
    }

    fun credentialLookup(): Array<VerifiableCredential> =
        store.read { credentials.toList() }.map { VerifiableCredential.decodeBytes(it.hexToByteArray()) }.toTypedArray()

    fun credentialLookupByCredentialType(types: Array<String>): Array<VerifiableCredential> =
        credentialLookup().filter { it.credentialType().toList().containsAll(types.toList()) }.toTypedArray()

    fun credentialLookupByIssuer(issuer: PublicKey): Array<VerifiableCredential> =
        credentialLookup().filter { it.issuer().address() == issuer }.toTypedArray()

    /** Sends a key package from [asAddress] to whoever holds [toAddress]. */
    fun connectionNegotiate(asAddress: PublicKey, toAddress: PublicKey, expires: Long, callback: (SelfStatus) -> Unit) =
        callback(Network.send(toAddress.encodeHex()) { it.onKeyPackage(KeyPackageEvent(asAddress, toAddress)) })

    fun connectionNegotiateOutOfBand(asAddress: PublicKey, expires: Long): KeyPackage = KeyPackage(asAddress, asAddress)

    /** Makes a group of [asAddress] and the key package's sender and sends the sender a welcome into it. */
    fun connectionEstablish(asAddress: PublicKey, keyPackage: KeyPackage, callback: (SelfStatus, PublicKey) -> Unit) {
        val group = PublicKey(ByteArray(32).also { random.nextBytes(it) })
        val members = listOf(asAddress.encodeHex(), keyPackage.fromAddress().encodeHex())
        Network.group(group.encodeHex(), members)
        store.update { groups[group.encodeHex()] = members }
        callback(Network.send(keyPackage.fromAddress().encodeHex()) {
            it.onWelcome(Welcome(asAddress, keyPackage.fromAddress(), group.raw))
        }, group)
    }

    /** Joins the group a welcome names as [asAddress]; the other members get a commit. */
    fun connectionAccept(asAddress: PublicKey, welcome: ByteArray, callback: (SelfStatus, PublicKey) -> Unit) {
        val group = PublicKey(welcome)
        val members = Network.members(group.encodeHex())
        if (asAddress.encodeHex() !in members) return callback(SelfStatus(SelfStatusName.NOT_FOUND, "not invited into ${group.encodeHex()}"), group)
        store.update { groups[group.encodeHex()] = members }
        (members - asAddress.encodeHex()).forEach { member -> Network.send(member) { it.onCommit(Commit(asAddress)) } }
        callback(SelfStatus.OK, group)
    }

    /** This account's address in [group]. */
    fun groupMemberAs(group: PublicKey): PublicKey =
        PublicKey.decodeHex(Network.members(group.encodeHex()).firstOrNull { holds(it) }
            ?: throw IllegalStateException("not a member of ${group.encodeHex()}"))

    /** The address this account speaks as to [recipient]: its member address in a group they share, else its newest inbox. */
    private fun senderFor(recipient: String): String =
        Network.groupsWith(recipient).firstNotNullOfOrNull { members -> members.firstOrNull { holds(it) } }
            ?: store.read { inboxes.lastOrNull() } ?: keychainSigningCreate().encodeHex()

    /** Delivers the content to the holder of [recipient], or to every other member when it is a group. */
    fun messageSend(recipient: PublicKey, content: Content): SelfStatus {
        val to = recipient.encodeHex()
        val members = Network.members(to)
        val from = if (members.isEmpty()) senderFor(to) else members.firstOrNull { holds(it) }
            ?: return SelfStatus(SelfStatusName.FORBIDDEN, "not a member of $to")
        val bytes = content.encodeBytes()
        val statuses = (if (members.isEmpty()) listOf(to) else members - from).map { target ->
            Network.send(target) { it.onMessage(Message(PublicKey.decodeHex(from), recipient, content.id(), Content.decodeBytes(bytes))) }
        }
        val status = statuses.firstOrNull { !it.success() } ?: SelfStatus.OK
        Network.post { if (status.success()) onAcknowledgement(Reference(content.id())) else onError(Reference(content.id()), status) }
        return status
    }

    fun objectUpload(obj: BinaryObject, encrypted: Boolean, callback: (SelfStatus) -> Unit) {
        val data = obj.data() ?: return callback(SelfStatus(SelfStatusName.BAD_REQUEST, "the object holds no data"))
        ObjectStore.put(obj.id, data)
        callback(SelfStatus.OK)
    }

    fun objectDownload(obj: BinaryObject, callback: (SelfStatus, BinaryObject?) -> Unit) {
        val data = ObjectStore.get(obj.id)
        callback(if (data != null) SelfStatus.OK else SelfStatus(SelfStatusName.NOT_FOUND, "no object ${obj.id}"), data?.let { obj.withData(it) })
    }

    fun objectStore(obj: BinaryObject) {
        obj.data()?.let { ObjectStore.put(obj.id, it) }
    }

    /** Scans an uploaded document image; the callback gets its MIME type and data. */
    fun documentScan(obj: BinaryObject, callback: (SelfStatus, String?, ByteArray?) -> Unit) {
        val data = ObjectStore.get(obj.id)
        if (data == null || data.isEmpty()) callback(SelfStatus(SelfStatusName.NOT_FOUND, "no uploaded image ${obj.id}"), null, null)
        else callback(SelfStatus.OK, obj.mimeType(), data)
    }

    /** A push token for [group]: the device token and a new exchange key that notifications are sealed for. */
    fun tokenIssuePush(group: PublicKey, exchangeKey: ExchangeKey, push: Push, flag: Boolean): Token {
        val (public, private) = PushCrypto.generate()
        store.update { exchangeKeys[public.toHexString()] = private.toHexString() }
        return Token(buildJsonObject { put("device", push.token); put("for", public.toHexString()); put("group", group.encodeHex()) }.toString())
    }

    fun tokenStore(identifierAddress: PublicKey, toAddress: PublicKey, forAddress: PublicKey, token: Token) {
        store.update { tokens[toAddress.encodeHex()] = token.value() }
    }

    /** Seals the summary for the token stored for [to] and leaves it in the push outbox. */
    fun notificationSend(to: PublicKey, summary: ContentSummary, callback: (SelfStatus) -> Unit) {
        val token = store.read { tokens[to.encodeHex()] }
            ?: return callback(SelfStatus(SelfStatusName.NOT_FOUND, "no push token for ${to.encodeHex()}"))
        val fields = Network.json.parseToJsonElement(token).jsonObject.mapValues { it.value.jsonPrimitive.content }
        val from = Network.members(to.encodeHex()).firstOrNull { holds(it) } ?: senderFor(to.encodeHex())
        val plain = buildJsonObject { put("from", from); put("summary", summary.encode()) }.toString().encodeToByteArray()
        PushOutbox.add(PushOutbox.Entry(fields.getValue("device"), fields.getValue("for"), PushCrypto.seal(fields.getValue("for").hexToByteArray(), plain)))
        callback(SelfStatus.OK)
    }

    fun notificationReceive(forAddress: ExchangeKey, payload: String): ReceivedNotification {
        val private = store.read { exchangeKeys[forAddress.encodeHex()] } ?: throw IllegalStateException("no exchange key ${forAddress.encodeHex()}")
        val fields = Network.json.parseToJsonElement(PushCrypto.open(private.hexToByteArray(), payload).decodeToString()).jsonObject
        return ReceivedNotification(ContentSummary.decode(fields.getValue("summary").jsonPrimitive.content),
            PublicKey.decodeHex(fields.getValue("from").jsonPrimitive.content))
    }

    /** Leaves [key] with the network's backup-key server under the presentation's liveness claim. */
    fun backupKeyCreate(presentation: VerifiablePresentation, key: ByteArray, callback: (SelfStatus) -> Unit) =
        callback(Network.application.createBackupKey(presentation, key))

    companion object {
        private val random = SecureRandom()

        /** Asks the backup-key server for the key kept under the presentation's liveness claim. */
        fun backupKeyRestore(
            rpcAddress: String, objectAddress: String, presentation: VerifiablePresentation, backupImage: BinaryObject,
            restoreImage: BinaryObject, onIntegrity: (Integrity) -> Attestation, onStatus: (SelfStatus, ByteArray, Array<VerifiableCredential>) -> Unit,
        ) {
            onIntegrity(Integrity(Hash.sha3(presentation.encodeBytes() + backupImage.id.hexToByteArray() + restoreImage.id.hexToByteArray())))
            Network.application.restoreBackupKey(presentation, backupImage, restoreImage, onStatus)
        }
    }
}
