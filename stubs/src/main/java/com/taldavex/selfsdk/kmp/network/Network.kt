// Stand-in of the network's servers, in process: the relay, group membership, the identity directory and registrations.
package com.taldavex.selfsdk.kmp.network

import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.error.SelfStatusName
import com.taldavex.selfsdk.kmp.identity.Document
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import kotlinx.serialization.json.Json
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.logging.Level
import java.util.logging.Logger

/** One network shared by every account of the JVM. Addresses are hex. */
internal object Network {
    val log: Logger = Logger.getLogger("stand-in network")
    val json = Json { ignoreUnknownKeys = true }

    /** Delivers one thing after another, apart from the senders' threads. */
    private val relay = Executors.newSingleThreadExecutor { Thread(it, "stand-in relay").apply { isDaemon = true } }
    private val holders = ConcurrentHashMap<String, Account>()
    private val known = ConcurrentHashMap.newKeySet<String>()
    private val waiting = HashMap<String, MutableList<(Account) -> Unit>>() // touched on the relay thread only
    private val groups = ConcurrentHashMap<String, MutableSet<String>>()
    val directory = ConcurrentHashMap<String, Document>()
    val application by lazy { Application() }

    fun post(task: () -> Unit) = relay.execute {
        try {
            task()
        } catch (e: Exception) {
            log.log(Level.WARNING, "a receiver failed", e)
        }
    }

    /** The account takes its addresses back (and the groups it belongs to); what waited for them is delivered. */
    fun connect(account: Account, memberships: Map<String, List<String>>) {
        memberships.forEach { (group, members) -> group(group, members) }
        account.addresses().forEach { claim(account, it) }
    }

    fun claim(account: Account, address: String) {
        holders[address] = account
        known.add(address)
        post { waiting.remove(address)?.forEach { deliver -> holders[address]?.let(deliver) ?: waiting.getOrPut(address) { mutableListOf() }.add(deliver) } }
    }

    fun disconnect(account: Account) {
        holders.entries.removeIf { it.value === account }
    }

    fun online(address: String) = holders.containsKey(address)

    /** Delivers to whoever holds [address] now, or when it comes back; NOT_FOUND for an address nobody ever held. */
    fun send(address: String, deliver: (Account) -> Unit): SelfStatus {
        if (address !in known) return SelfStatus(SelfStatusName.NOT_FOUND, "nobody holds $address")
        post { holders[address]?.let(deliver) ?: waiting.getOrPut(address) { mutableListOf() }.add(deliver) }
        return SelfStatus.OK
    }

    fun group(group: String, members: List<String>) {
        PublicKey.groups.add(group)
        groups.getOrPut(group) { ConcurrentHashMap.newKeySet() }.addAll(members)
    }

    fun members(group: String): List<String> = groups[group]?.toList() ?: emptyList()

    fun groupsWith(member: String): List<List<String>> = groups.values.filter { member in it }.map { it.toList() }

    fun register(key: PublicKey) {
        log.info("registered ${key.encodeHex()}")
    }
}
