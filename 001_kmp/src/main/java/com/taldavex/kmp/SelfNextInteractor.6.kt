package com.taldavex.kmp

import com.taldavex.common.Utils
import com.taldavex.persistence.SelfDao
import com.taldavex.persistence.model.SelfAccountModel
import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.Address
import com.taldavex.selfsdk.kmp.credential.CredentialBuilder
import com.taldavex.selfsdk.kmp.credential.PresentationBuilder
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.crypto.Hash
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.Introduction
import com.taldavex.selfsdk.kmp.time.Timestamp
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.JsonPrimitive

class SelfNextInteractor {

    private lateinit var selfDao: SelfDao

    private var onInfoResponse: ((String, Map<String, Any>) -> Unit)? = null

    private var cachedInfos: MutableMap<String, MutableMap<String, Any>> = mutableMapOf()

    private var account: Account? = null

    private var _registrationStatus = false

    /**
     * If no connection is stored for fromAddress, the whole introduction is dropped: no info
     * callbacks and no token store.
     */
    private suspend fun handleReceivedIntroduction(toAddress: PublicKey, fromAddress: PublicKey, introduction: Introduction) {
        val presentations =  introduction.presentations(); 

        logDebug("received introduction documentAddress: ${introduction.documentAddress().encodeHex()} - assets:${introduction.assets().size} - presentations: ${presentations?.size}")

        // save the introduction
        val conn = selfDao.getConnection(fromAddress.encodeHex()) ?: return
        // The connection is saved before the presentations are read, so the identifier address
        // persists even if a later step throws.
        conn.theirIdentifierAddress = introduction.documentAddress().encodeHex()
        selfDao.saveConnection(conn)

        // retrieve the primary id presentation
        presentations?.forEach { presentation ->
            val pType = presentation.presentationType().toList()
            logDebug("types: $pType")
            val verifiedCredentials= presentation.credentials()

            for (credential in verifiedCredentials) {
                val cType = credential.credentialType().toList()
                val claims = credential.credentialSubjectClaims()
                logDebug("  credential:$cType $claims")

                claims.entries.forEach { claim ->
                    if (claim.key != "displayName" && claim.key != "applicationName") {
                        // This return only skips the current claim and moves on to the next one,
                        // like continue.
                        return@forEach
                    }
                    // A JSON string primitive yields its text without quotes. Any other JSON value
                    // falls back to its toString form.
                    val displayName = (claim.value as? JsonPrimitive)?.content ?: claim.value.toString()
                    if (displayName.isNotEmpty()) {
                        onInfoResponse?.invoke(fromAddress.encodeHex(), mapOf("displayName" to displayName))
                    }
                }
                if (cType.toList().contains("SelfAdminApplicationCredential")) {
                    val sandboxAddress = credential.credentialSubjectClaim("sandboxAddress")
                    val productionAddress = credential.credentialSubjectClaim("productionAddress") ?: ""

                    if (sandboxAddress.isNullOrEmpty().not()) {
                        // Cached sandboxIntegration entries are merged with the new addresses. On
                        // a key clash the new values win. productionAddress is sent as "" when the
                        // claim is absent.
                        onInfoResponse?.invoke(fromAddress.encodeHex(), mapOf("sandboxIntegration" to (cachedInfos["sandboxIntegration"] ?: mutableMapOf()) + mapOf("sandboxAddress" to sandboxAddress, "productionAddress" to productionAddress)))
                    }
                }
            }
        }

        // handle primary id image
        introduction.assets().forEach { asset ->
            val decryptedObject = suspendCoroutine<BinaryObject?> { continuation ->
                account?.objectDownload(asset) { downloadedObject, _ -> continuation.resume(downloadedObject) }
            }

            val data = decryptedObject?.data()

            // Failed downloads and empty payloads are skipped without a callback.
            if (decryptedObject != null && data != null && data.isNotEmpty()) {

                onInfoResponse?.invoke(fromAddress.encodeHex(), mapOf("avatarImage" to data))
            }
        }

        // store device token
        introduction.tokens().firstOrNull()?.let { deviceToken ->
            conn.apply {
                // Only the first token is used, and only when the connection has a group address.
                // The group key is passed as both the to and the for address.
                if (groupAddress.isNotEmpty()) {
                    val groupPublicKey = PublicKey.decodeHex(groupAddress)

                    // This throws if no account is set.
                    account!!.tokenStore(
                        identifierAddress = fromAddress,
                        toAddress = groupPublicKey,
                        forAddress = groupPublicKey,
                        token = deviceToken
                    )
                    logDebug("store push token fromAddress:${fromAddress.encodeHex()} - forAddress:${groupAddress}")
                }
            }
        }
    }

    /**
     * Check registration status
     * Returns true if user has been registered
     */
    internal fun getRegistrationStatus(): Boolean {
        // In test runs, registration is reported as done without touching storage.
        if (SelfSdkKMP.isRunTest?.invoke() == true && DevUtils.isTestMode()) {
            return true
        }
        // Once true, the flag stays cached for this instance. Storage is checked again only while
        // it is still false.
        if (!_registrationStatus) {
            getBackupImage().run {
                logDebug("getRegistrationStatus backup image:${this?.first?.length} - credential:${this?.second?.length}")

                // A non-empty backup image alone counts as registered, even when no credential was
                // saved.
                if (this?.first.isNullOrEmpty().not()) {
                    _registrationStatus = true
                }
            }
        }
        return _registrationStatus
    }

    internal fun getBackupImage(): Pair<String, String>? {
        val selfie = selfDao.getSelfAccount()
        val imageBase64 = selfie?.selfies?.get("BackupImage")
        val credentialHex = selfie?.credentials?.get("BackupImage")

        logDebug("getBackupImage image:${imageBase64?.length} - credential:${credentialHex?.length}")

        // The result is null when the image is missing or empty. A missing credential becomes "".
        return if (imageBase64.isNullOrEmpty()) null else Pair(imageBase64!!, credentialHex ?: "")
    }

    @OptIn(ExperimentalEncodingApi::class, ExperimentalStdlibApi::class)
    internal fun saveSelfieData(type: String, selfieData: ByteArray, credentialsHex: String) {
        // The image is stored as URL-safe base64 without padding. The SHA3 hash is taken over the
        // raw bytes, not the encoded text.
        val imageBase64 = Utils.base64UrlNoPadding.encode(selfieData)
        val hash = Hash.sha3(selfieData).toHexString()
        var selfAccount = selfDao.getSelfAccount()
        if (selfAccount == null) {
            selfAccount = SelfAccountModel()
        }
        selfAccount.selfies[type] = imageBase64
        selfAccount.hashes[type] = hash

        // An empty credential keeps any credential already stored for this type, while the image
        // and hash are replaced.
        if (credentialsHex.isNotEmpty()) {
            selfAccount.credentials[type] = credentialsHex
        }
        selfDao.saveOrUpdateSelfAccount(selfAccount)

        logDebug("saveSelfieData type:${type} - size:${selfieData.size} - credential hex length: ${credentialsHex.length}")
    }

    /**
     * The result is "" both when there is no account and when key creation fails.
     */
    fun generateAddress(): String {
        return try {
            account?.keychainSigningCreate()?.encodeHex() ?: ""
        } catch (ex: Exception) {
            ""
        }
    }

    fun presentationForAddress(forAddress: String, credentials: List<com.taldavex.kmp.models.Credential>): ByteArray {
        val subject = Address.key(PublicKey.decodeHex(forAddress))

        // Credentials with empty data are skipped. Non-empty ones are decoded and added to the
        // presentation in list order.
        val prodCredentials  = credentials.mapNotNull {
            if (it.data().isNotEmpty()) {
                VerifiableCredential.decodeBytes(it.data())
            } else null
        }

        val productionPresentation = PresentationBuilder()
            .presentationType(arrayOf("VerifiablePresentation", "LivenessPresentation"))
            .holder(subject)

        for (credential in prodCredentials) {
            productionPresentation.credentialAdd(credential)
        }
        val productionVerifiablePresentation = account!!.presentationIssue(productionPresentation.finish())
        return productionVerifiablePresentation.encodeBytes()
    }

    fun aliasCredential(identifierAddress: String, info: Map<String, String>): ByteArray {
        logDebug("aliasCredential info:${info}")
        val prodIdentifierHex = info["identifierAddress"];
        val prodMultiroleHex = info["multiroleAddress"];

        // The result is an empty array when either production address is missing or empty.
        if (prodIdentifierHex.isNullOrEmpty() || prodMultiroleHex.isNullOrEmpty()) {
            return byteArrayOf()
        }

        val prodIdentifierAddress = Address.aure(PublicKey.decodeHex(prodIdentifierHex))
        val prodMultirole = PublicKey.decodeHex(prodMultiroleHex)
        val sandboxIdentifierAddress = Address.aure(PublicKey.decodeHex(identifierAddress))
        val claims = HashMap<String, String>()
        claims["productionAddress"] = prodIdentifierAddress.toString()
        claims["sandboxAddress"] = sandboxIdentifierAddress.toString()

        // The production identity issues this alias for the sandbox identity and signs it with the
        // production multirole key.
        val userAliasesCredential = CredentialBuilder()
            .credentialType(arrayOf("VerifiableCredential", "AliasesCredential"))
            .credentialSubject(sandboxIdentifierAddress)
            .credentialSubjectClaims(claims)
            .issuer(prodIdentifierAddress)
            .validFrom(Timestamp.now())
            .signWith(prodMultirole, Timestamp.now())
            .finish()

        val userAliasesVerifiableCredential = account!!.credentialIssue(userAliasesCredential)
        return userAliasesVerifiableCredential.encodeBytes()
    }

}
