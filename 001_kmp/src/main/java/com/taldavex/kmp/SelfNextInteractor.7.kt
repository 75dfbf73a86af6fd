package com.taldavex.kmp

import com.taldavex.common.Logger
import com.taldavex.common.exception.InvalidAccountException
import com.taldavex.kmp.models.Credential
import com.taldavex.kmp.models.CredentialsByType
import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.credential.Address
import com.taldavex.selfsdk.kmp.credential.CredentialBuilder
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.CredentialVerificationResponse
import com.taldavex.selfsdk.kmp.time.Timestamp
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class SelfNextInteractor {

    private var onVerificationResponse: ((Array<VerifiableCredential>) -> Unit)? = null

    private var account: Account? = null

    internal suspend fun sendCredentialsExchangeFromOtherEnv(selfieData: ByteArray, forAddress: String, presentation: ByteArray) : Array<VerifiableCredential> {
        // Throws before any timeout or background work starts, so a missing account is never
        // reported as an empty result.
        val account = this.account ?: throw InvalidAccountException("account is not initialized")

        // If no result arrives within 30 seconds, withTimeoutOrNull yields null and the method
        // returns an empty array instead of throwing.
        val results: Array<VerifiableCredential>? = withTimeoutOrNull(30000L) {
            suspendCancellableCoroutine { continuation ->
                interactorScope.launch(Dispatchers.IO) {
                    try {
                        val userFg = Channel(account)
                        val linkAddress = account.keychainLinkAddress()
                        val linkOpts = ChannelOptions(
                            timeout = 30_000L,
                            selfTimeout=30_000L,
                            expires=0,
                            confirmDelivery=true
                        )
                        logDebug("attempting to link with remote device with address : $forAddress")
                        // Linking is awaited before the request is sent, because the request uses
                        // the address returned in linkResult.second.
                        val linkResult = userFg.link(forAddress, linkAddress, linkOpts)

                        logDebug("linking response error: ${linkResult.first}")
                        val msgID = userFg.sendCredentialExchangeRequest(linkResult.second ?: "", mapOf(), presentation, selfieData, false)
                        // If the loop ends on Offline or the channel runs out, this empty response
                        // is what gets evaluated below.
                        var received = CredentialVerificationResponse(null)
                        // The loop has only two exits: a credential exchange response or a device
                        // going offline. Every other event is logged, or accepted and then
                        // ignored.
                        channelLoop@ for (event in userFg) {
                            when (event) {
                                is KeysGenerated -> {
                                    // a group of public/private keypairs have been generated
                                    logDebug("generated keys")
                                }
                                is PublicKeysChanged -> {
                                    logDebug("published keys with error: ${event.error}")
                                    // a set of public keys associated to the provided address have been published
                                    // to the directory service
                                }
                                is BeaconReceived -> {
                                    logDebug("user acknowledged beacon with error: ${event.error}")
                                    // An incoming beacon is accepted here so the remote side can
                                    // keep going.
                                    userFg.beaconAccept(event.address, event.timestamp)
                                }
                                is BeaconSent -> {
                                    // the user acknowledged the beacon
                                    logDebug("user acknowledged beacon with error: ${event.error}")
                                }
                                is Linked -> {
                                    // link between fg and user has been established
                                    logDebug("link returned with error: ${event.error}")
                                }
                                is CredentialExchangeResponseReceived -> {
                                    logDebug("credential exchange received with error: ${event.error}")
                                    // Only the first exchange response is kept. Breaking here
                                    // stops any later events from being read.
                                    received = CredentialVerificationResponse(event)
                                    break@channelLoop
                                }
                                is Offline -> {
                                    // one of the connected devices has gone offline
                                    logDebug("a device has gone offline: ${event.error}")
                                    break@channelLoop
                                }
                                is Online -> {
                                    // one of the connected devices is back online
                                    logDebug("a device has come online: ${event.error}")
                                }
                                is Registered -> {
                                    // the lib was able to register on the platform
                                    logDebug("registered with error: ${event.error}")
                                }
                                is LinkReceived -> {
                                    // received a link request from the user
                                    logDebug("user has linked signatory with error: ${event.error}")

                                    // accept the linking of the user
                                    userFg.linkAccept(event.address, event.timestamp)
                                }
                                is CredentialExchangeRequestReceived -> {
                                    // received a credential exchange request from fg
                                    logDebug("credential exchange request received with error: ${event.error}")
                                }
                                is CredentialExchangeResponseSent -> {
                                    // the credential exchange was acknowledged
                                    logDebug("received credential exchange response with error: ${event.error}")
                                }
                                is DocumentSignatureRequestReceived -> {
                                    // received a document signature request from fg
                                    logDebug("DocumentSignatureRequestReceived with error: ${event.error}")
                                }
                                is DocumentSignatureResponseReceived -> {
                                    // received a signature for a document from fg
                                    logDebug("DocumentSignatureResponseReceived with error: ${event.error}")
                                }
                                is ContractRequestSent -> {
                                    // the contract request was acknowledged
                                    logDebug("ContractRequestSent with error: ${event.error}")
                                }
                                is ContractResponseSent -> {
                                    // the contract response was acknowledged
                                    logDebug("ContractResponseSent with error: ${event.error}")
                                }
                                is ContractResponseReceived -> {
                                    // received a contract response from the subject request
                                    logDebug("ContractResponseReceived with error: ${event.error}")
                                }
                                is ContractRequestReceived -> {
                                    // received a contract request from the subject request
                                    logDebug("ContractRequestReceived with error: ${event.error}")
                                }
                                is ContractApprovalRequestReceived -> {
                                    // received a contract approval request
                                    logDebug("ContractRequestReceived with error: ${event.error}")
                                }
                            }
                        }


                        // The listener is told the outcome before the continuation resumes, so
                        // listeners see it before the caller does.
                        val error = SelfNextInteractorError(received.error())
                        logDebug("returning send credentials error: $error")
                        if (error != null) {
                            listener.onAdditionalCredentialsError(SelfNextInteractorError.AddCredentialsError(message = error.message))
                            continuation.resumeWithException(error)
                        } else {
                            listener.onAdditionalCredentialsSuccess()
                            continuation.resume(received.credentials())
                        }
                    } catch(e: Exception) {
                        // The exception is rethrown without resuming the continuation. The caller
                        // then waits for the 30 second timeout and gets an empty array.
                        e.printStackTrace()
                        throw e
                    }
                }
            }
        }
        return results ?: emptyArray()
    }

    /**
     * Called when a credential exchange response is received. Passes the verified credentials to the pending
     * verification callback, then clears that callback.
     */
    private fun onReceivedCredentialsExchangeResponse(trackId: String, verificationResponse: CredentialVerificationResponse) {
        val verifiedCredentials = verificationResponse.credentials()
        // The callback is one-shot. It is cleared after it is invoked, so later responses find it
        // null and invoke nothing.
        logDebug("invoke onReceivedCredentialsExchangeResponse notNull:${onVerificationResponse!=null}")
        onVerificationResponse?.invoke(verifiedCredentials)
        onVerificationResponse = null
    }

    /**
     * An empty list returns true. Credentials with empty data are skipped and count as valid. The
     * first decode or validate failure returns false, and the remaining credentials are not
     * checked.
     */
    internal fun validateCredentials(credentials: List<Credential>): Boolean {
        return try {
            credentials.forEach { credential ->
                if (!credential.data().isEmpty()) {
                    val verifiableCredential = VerifiableCredential.decodeBytes(credential.data())
                    verifiableCredential.validate()
                }
            }
            true
        } catch (ex: Exception) {
            false
        }
    }

    /**
     * Returns true even when no account is set, because nothing is stored in that case. If a later
     * credential fails, the ones stored before it stay stored.
     */
    internal fun storeCredentials(credentials: List<Credential>): Boolean {
        return try {
            credentials.forEach { credential ->
                if (!credential.data().isEmpty()) {
                    val verifiableCredential = VerifiableCredential.decodeBytes(credential.data())
                    this.account?.credentialStore(verifiableCredential)

                    logDebug("store credential: ${credential.claims().firstOrNull()?.subject()}")
                }
            }
            true
        } catch (ex: Exception) {
            logDebug(ex.stackTraceToString())
            false
        }
    }

    /**
     * Both overloads take a List, and the lists erase to the same JVM signature. The explicit
     * JvmName keeps the two methods from clashing.
     */
    @JvmName("storeCredentials\$self_mobile_kmp_release_2")
    internal fun storeCredentials(verifiableCredentials: List<VerifiableCredential>) {
        logDebug("store credentials size:${verifiableCredentials.size}")
        verifiableCredentials.forEach { credential ->
            this.account?.credentialStore(credential)
        }
    }

    /**
     * Issues one self-signed credential per map entry. For example, two entries give two
     * credentials, each with a single claim. Throws if no account is set.
     */
    fun signSelfCredentials(type: String, values: Map<String, String>): List<VerifiableCredential> {
        val credentials: ArrayList<VerifiableCredential> = ArrayList()
        val account = this.account!!
        // A new signing key is created on every call, even when values is empty. That key is both
        // the issuer and the subject of every credential issued in this call.
        val linkAddress: PublicKey = account.keychainSigningCreate()
        val issuerAddress = Address.key(linkAddress)
        val subjectAddress = Address.key(linkAddress)
        // All credentials from one call share this timestamp for validFrom and for signing.
        val timestamp = Timestamp.now()
        values.forEach {

            //build the credential
            val credentialBuilder = CredentialBuilder()
                    .credentialType(arrayOf("VerifiableCredential", type))
                    .credentialSubject(subjectAddress)
                    .credentialSubjectClaim(it.key, it.value)
                    .issuer(issuerAddress)
                    .validFrom(timestamp)
                    .signWith(linkAddress, timestamp)
                    .finish()

            val credential: VerifiableCredential = this.account!!.credentialIssue(credentialBuilder)
            credentials.add(credential)
        }

        return credentials
    }

    fun getAllCredentials(): List<Credential> {
        // A credential is kept if any of its types is in this list. A missing account gives an
        // empty list.
        val allowedTypes = listOf("EmailCredential", "PhoneCredential", "PassportCredential", "IdentityCardCredential", "DrivingLicenseCredential")
        val credentials: ArrayList<Credential> = ArrayList()
        val verifiedCredentials = this.account?.credentialLookup()
        verifiedCredentials?.forEach { cred ->
            if (cred.credentialType().intersect(allowedTypes).isNotEmpty()) {
                credentials.add(Credential.fromVerifiableCredential(cred))
            }
        }
        return credentials
    }

    fun getCredentialsByType(): List<CredentialsByType> {
        try {
            val allowedTypes = listOf("EmailCredential", "PhoneCredential", "PassportCredential", "IdentityCardCredential", "DrivingLicenseCredential")
            val credentials: ArrayList<Credential> = ArrayList()
            val verifiedCredentials = this.account?.credentialLookup()
            verifiedCredentials?.forEach { cred ->
                if (cred.credentialType().intersect(allowedTypes).isNotEmpty()) {
                    credentials.add(Credential.fromVerifiableCredential(cred))
                }
            }
            // Credentials are grouped by the pair of creation time and type list. For example, two
            // email credentials with the same created value form one group, while different
            // created values give two groups with the same types. groupBy keeps the order in which
            // each group's first credential appears.
            return credentials.groupBy { it.created() to it.types() }.map {
                CredentialsByType(it.key.second, it.value)
            }
        } catch (ex: Exception) {
            // Any failure in lookup or conversion is logged, and the method returns an empty list
            // instead of partial groups.
            Logger.e("getCredentialsByType", ex)
            return emptyList()
        }
    }
}
