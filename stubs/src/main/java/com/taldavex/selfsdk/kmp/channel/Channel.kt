// Stand-in of the native SDK: the device-link channel, its options and its events, over the stand-in network.
package com.taldavex.selfsdk.kmp.channel

import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation
import com.taldavex.selfsdk.kmp.crypto.Hash
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.network.Network
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class ChannelOptions(val timeout: Long, val selfTimeout: Long, val expires: Long, val confirmDelivery: Boolean)

/** What a channel reports; [error] is null when all went well. */
open class ChannelEvent internal constructor(val error: String?)
class KeysGenerated internal constructor(error: String?) : ChannelEvent(error)
class PublicKeysChanged internal constructor(error: String?) : ChannelEvent(error)
class BeaconReceived internal constructor(val address: String, val timestamp: Long, error: String?) : ChannelEvent(error)
class BeaconSent internal constructor(error: String?) : ChannelEvent(error)
class Linked internal constructor(error: String?) : ChannelEvent(error)
class CredentialExchangeResponseReceived internal constructor(error: String?, val credentials: Array<VerifiableCredential>) : ChannelEvent(error)
class Offline internal constructor(error: String?) : ChannelEvent(error)
class Online internal constructor(error: String?) : ChannelEvent(error)
class Registered internal constructor(error: String?) : ChannelEvent(error)
class LinkReceived internal constructor(val address: String, val timestamp: Long, error: String?) : ChannelEvent(error)
class CredentialExchangeRequestReceived internal constructor(error: String?) : ChannelEvent(error)
class CredentialExchangeResponseSent internal constructor(error: String?) : ChannelEvent(error)
class DocumentSignatureRequestReceived internal constructor(error: String?) : ChannelEvent(error)
class DocumentSignatureResponseReceived internal constructor(error: String?) : ChannelEvent(error)
class ContractRequestSent internal constructor(error: String?) : ChannelEvent(error)
class ContractResponseSent internal constructor(error: String?) : ChannelEvent(error)
class ContractResponseReceived internal constructor(error: String?) : ChannelEvent(error)
class ContractRequestReceived internal constructor(error: String?) : ChannelEvent(error)
class ContractApprovalRequestReceived internal constructor(error: String?) : ChannelEvent(error)

/**
 * A link from [account] to another device on the network: the account holding an address. Iterating gives the events
 * as they come; it ends when none comes within the link's timeout.
 */
class Channel(private val account: Account) : Iterable<ChannelEvent> {
    private val events = LinkedBlockingQueue<ChannelEvent>()
    private var timeout = 30_000L

    /** Links to the device holding [forAddress]; gives (error, the linked address). */
    fun link(forAddress: String, linkAddress: PublicKey, options: ChannelOptions): Pair<String?, String?> {
        timeout = options.timeout
        if (!Network.online(forAddress)) return Pair("no device holds $forAddress", null).also { events.add(Offline(it.first)) }
        events.add(Linked(null))
        return Pair(null, forAddress)
    }

    /** The device at [address] answers with the presentation's credentials when it validates and its liveness matches the selfie. */
    fun sendCredentialExchangeRequest(address: String, parameters: Map<String, Any>, presentation: ByteArray, selfie: ByteArray, confirm: Boolean) {
        val status = Network.send(address) { events.add(answer(presentation, selfie)) }
        if (!status.success()) events.add(Offline(status.errorMessage()))
    }

    private fun answer(presentation: ByteArray, selfie: ByteArray) = try {
        val received = VerifiablePresentation.decodeBytes(presentation).also { it.validate() }
        val hash = Hash.sha3(selfie).toHexString()
        if (received.credentials().any { "LivenessCredential" in it.credentialType() && it.credentialSubjectClaim("sourceImageHash") == hash })
            CredentialExchangeResponseReceived(null, received.credentials().toTypedArray())
        else CredentialExchangeResponseReceived("the selfie doesn't match the presentation's liveness credential", emptyArray())
    } catch (e: Exception) {
        CredentialExchangeResponseReceived("the presentation is not valid: ${e.message}", emptyArray())
    }

    fun beaconAccept(address: String, timestamp: Long) {
        events.add(BeaconSent(if (Network.online(address)) null else "no device holds $address"))
    }

    fun linkAccept(address: String, timestamp: Long) {
        events.add(Linked(if (Network.online(address)) null else "no device holds $address"))
    }

    override fun iterator() = object : Iterator<ChannelEvent> {
        private var next: ChannelEvent? = null
        override fun hasNext(): Boolean {
            if (next == null) next = events.poll(timeout, TimeUnit.MILLISECONDS)
            return next != null
        }
        override fun next(): ChannelEvent = if (hasNext()) next!!.also { next = null } else throw NoSuchElementException()
    }
}
