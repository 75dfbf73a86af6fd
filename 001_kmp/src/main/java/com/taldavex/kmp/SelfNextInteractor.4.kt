package com.taldavex.kmp

import com.taldavex.persistence.SelfDao
import com.taldavex.persistence.model.ConnectionModel
import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.crypto.KeyPackage
import com.taldavex.selfsdk.kmp.error.SelfStatusName
import com.taldavex.selfsdk.kmp.event.Welcome
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.time.Timestamp
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SelfNextInteractor {
    private lateinit var selfDao: SelfDao
    private var onConnectionAccepted: ((groupAddress: String) -> Unit)? = null
    private var account: Account? = null

    @Throws(Exception::class)
    suspend fun sendConnectionEstablish(
        keyPackage: KeyPackage,
        outOfBand: Boolean
    ): PublicKey {
        // Connections are keyed by the hex-encoded sender address, so one peer maps to one row.
        val fromAddress = keyPackage.fromAddress().encodeHex()
        var conn = selfDao.getConnection(fromAddress)
        // The row is saved before any network call, so it exists even if establishing later fails.
        if (conn == null) {
            conn = ConnectionModel()
            conn.id = fromAddress
            selfDao.saveConnection(conn)
        }

        // An already established connection keeps its group
        if (conn.groupAddress.isNotEmpty()) {
            return PublicKey.decodeHex(conn.groupAddress)
        }

        // Out of band, a fresh inbox is opened to act as our address; otherwise the key package's
        // own recipient address is used.
        val asAddress = if (outOfBand) {
            suspendCoroutine<PublicKey?> {
                // The inbox stays open until 360 past the current timestamp.
                account?.inboxOpen(Timestamp.now() + 360
                ) { result, inboxAddress ->
                    if (result.success()) {
                        logDebug("inbox open status:${SelfStatusName.getName(result.code())}" +
                                " - address:${inboxAddress.encodeHex()}")
                        it.resume(inboxAddress)
                    } else {
                        logDebug("inbox open status:${SelfStatusName.getName(result.code())}}")
                        it.resume(null)
                    }
                }
            } ?: throw Exception("Can't open inbox")
        }
        else {
            keyPackage.toAddress()
        }

        val groupAddress = suspendCoroutine<PublicKey?> {
            account?.connectionEstablish(asAddress, keyPackage) { result, groupAddress ->
                if (result.success()) {
                    logDebug("connectionEstablish status:${SelfStatusName.getName(result.code())}" +
                            " - toAddress:$fromAddress")
                    it.resume(groupAddress)
                } else {
                    logDebug("connectionEstablish status:${SelfStatusName.getName(result.code())}}")
                    it.resume(null)
                }
            }
        } ?: throw Exception("failed to establish connection")

        // The group is persisted before the background task starts, so a repeat call returns early
        // at the check above.
        conn.groupAddress = groupAddress.encodeHex()
        selfDao.saveConnection(conn)

        logDebug("connectionEstablish groupAddress:${conn.groupAddress}")

        // The caller gets the group address without waiting for this task, and its failures never
        // reach the caller.
        interactorScope.launch(Dispatchers.IO) {
            sendConnectionEstablishTask(asAddress, keyPackage, groupAddress)
        }
        return groupAddress
    }

    suspend fun sendConnectionAccept(welcome: Welcome) {
        val fromAddress = welcome.fromAddress().encodeHex()
        var conn = selfDao.getConnection(welcome.fromAddress().encodeHex())
        if (conn == null) {
            conn = ConnectionModel()
            conn.id = fromAddress
            selfDao.saveConnection(conn)
        }

        // connection_accept
        val groupAddress = suspendCoroutine<PublicKey?> {
            account?.connectionAccept(
                welcome.toAddress(),
                welcome.welcome()
            ) { result, groupAddress ->
                logDebug("connectionAccept status:${SelfStatusName.getName(result.code())} " +
                        "- toAddress:${welcome.fromAddress().encodeHex()}")
                if (!result.success()) {
                    it.resume(null)
                } else {
                    it.resume(groupAddress)
                }
            }
        }

        // Unlike establish, a failed accept throws nothing and leaves the stored group address
        // unchanged.
        if (groupAddress != null) {
            conn.groupAddress = groupAddress.encodeHex()
            selfDao.saveConnection(conn)
            logDebug("connectionAccept groupAddress:${conn.groupAddress}")
            interactorScope.launch(Dispatchers.IO) {
                sendConnectionAcceptTask(welcome = welcome, groupAddress = groupAddress, connectionId = fromAddress)
            }
        }
        // This fires even when accept failed, passing whatever group address was stored, possibly
        // empty, and is then cleared so it fires at most once.
        onConnectionAccepted?.invoke(conn.groupAddress)
        onConnectionAccepted = null
    }
}
