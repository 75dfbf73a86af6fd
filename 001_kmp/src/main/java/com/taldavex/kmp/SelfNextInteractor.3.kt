package com.taldavex.kmp

import com.taldavex.persistence.SelfDao
import com.taldavex.persistence.model.ConnectionModel
import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.error.SelfStatusName
import com.taldavex.selfsdk.kmp.identity.Document
import com.taldavex.selfsdk.kmp.identity.Role
import com.taldavex.selfsdk.kmp.identity.RoleSet
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.time.Timestamp
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class SelfNextInteractor {
    private lateinit var selfDao: SelfDao
    private var onRelayConnect: (() -> Unit)? = null
    private var cachedInfos: MutableMap<String, Map<String, Any>> = mutableMapOf()
    private var account: Account? = null
    private var applicationAddress: String = ""

    /**
     * Resolves the identity document and returns its signing keys that hold the messaging role. A
     * failed resolve logs the status and yields an empty array, so callers cannot tell a resolve
     * failure from a document with no messaging keys.
     */
    internal suspend fun getMessagingAddresses(documentAddress: String): Array<PublicKey> {
        val document =
            suspendCoroutine<Document?> { cont ->
                account?.identityResolve(
                    PublicKey.decodeHex(documentAddress),
                ) { status, document ->
                    if (!status.success()) {
                        logDebug("documentResolve to $documentAddress status: ${SelfStatusName.getName(status.code())}")
                        cont.resume(null)
                    } else {
                        cont.resume(document)
                    }
                }
            } ?: return arrayOf()
        val result = document.signingKeysWithRoles(RoleSet(arrayOf(Role.MESSAGING)))
        return result
    }

    internal suspend fun getMessagingAddress(documentAddress: String): PublicKey? {
        val addresses = getMessagingAddresses(documentAddress)

        if (addresses.isEmpty()) {
            logDebug("getMessagingAddress empty for document address: $documentAddress")
            return null
        }

        // Picks one messaging key at random from the document. The empty check above is needed
        // because random() throws on an empty range.
        return addresses[addresses.indices.random()]
    }

    internal suspend fun hasMessagingAddress(
        documentAddress: String,
        messagingAddress: String,
    ): Boolean {
        // This compares hex strings exactly, so messagingAddress must be in the same hex form that
        // encodeHex() produces.
        val msgAddressHex = getMessagingAddresses(documentAddress).map { it.encodeHex() }
        logDebug("hasMessagingAddress $messagingAddress in $msgAddressHex")
        return msgAddressHex.contains(messagingAddress)
    }

    suspend fun sendConnectionNegotiate(
        toAddress: String,
        info: Map<String, Any> = emptyMap(),
    ): Boolean {
        if (toAddress.length == 0) {
            logDebug("sendConnectionNegotiate toAddress is empty")
            return false
        }
        // The info is cached before any connection work, so it stays stored even when negotiation
        // later fails.
        cachedInfos.put(toAddress, info)

        var conn: ConnectionModel? = selfDao.getConnection(toAddress)
        if (null == conn) {
            conn =
                ConnectionModel().also {
                    it.id = toAddress
                }
            selfDao.saveConnection(conn)
        }
        logDebug("connection $toAddress - groupAddress:${conn.groupAddress}")
        // A non-empty groupAddress marks an established connection. It returns true without
        // opening an inbox or negotiating.
        if (conn.groupAddress.length > 0) {
            // The relay callback fires only when the peer id is one of the application's own
            // messaging keys.
            if (hasMessagingAddress(applicationAddress, conn.id)) {
                onRelayConnect?.invoke()
            }
            return true
        }

        val inboxAddress =
            suspendCoroutine<PublicKey?> { outerCont ->
                account?.inboxOpen(Timestamp.now() + 360) { status, address ->
                    if (!status.success()) {
                        logDebug("inbox open status:${SelfStatusName.getName(status.code())}}")
                        outerCont.resume(null)
                    } else {
                        logDebug("inbox open status:${SelfStatusName.getName(status.code())} - address:${address.encodeHex()}")
                        outerCont.resume(address)
                    }
                }
            } ?: return false

        // Only emptiness was checked, so toAddress must already be valid hex for decodeHex.
        val connectionAddress = PublicKey.decodeHex(toAddress)

        val status =
            suspendCoroutine<SelfStatus> { cont ->
                account?.connectionNegotiate(
                    inboxAddress,
                    connectionAddress,
                    Timestamp.now() + 360,
                ) { status0 ->
                    cont.resume(status0)
                }
            }
        logDebug("connectionNegotiate status:${SelfStatusName.getName(status.code())} - asAddress:${inboxAddress.encodeHex()} - toAddress:$toAddress")
        if (status.success()) {
            selfDao.saveConnection(conn)
        }
        return status.success()
    }

}
