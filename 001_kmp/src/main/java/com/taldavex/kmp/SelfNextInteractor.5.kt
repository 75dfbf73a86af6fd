package com.taldavex.kmp

import com.taldavex.common.Platform
import com.taldavex.persistence.SelfDao
import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.asset.BinaryObject
import com.taldavex.selfsdk.kmp.credential.Address
import com.taldavex.selfsdk.kmp.credential.CredentialBuilder
import com.taldavex.selfsdk.kmp.credential.PresentationBuilder
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.credential.VerifiablePresentation
import com.taldavex.selfsdk.kmp.error.SelfStatus
import com.taldavex.selfsdk.kmp.error.SelfStatusName
import com.taldavex.selfsdk.kmp.identity.OperationBuilder
import com.taldavex.selfsdk.kmp.identity.Role
import com.taldavex.selfsdk.kmp.identity.RoleSet
import com.taldavex.selfsdk.kmp.keypair.signing.PublicKey
import com.taldavex.selfsdk.kmp.message.IntroductionBuilder
import com.taldavex.selfsdk.kmp.platform.Push
import com.taldavex.selfsdk.kmp.time.Timestamp
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class SelfNextInteractor {

    private var onInfoRequest: ((String) -> Any?)? = null
    private var account: Account? = null
    private var cachedInfos: MutableMap<String, Map<String, Any>> = mutableMapOf()
    private lateinit var applicationAddress: String
    private lateinit var selfDao: SelfDao
    private lateinit var providerAddress: String

    // Builds the identity operation, attaches display name, avatar, liveness and alias
    // presentations and a push token, then sends the introduction to toAddress.
    private suspend fun sendIntroduction(
        inboxAddress: PublicKey,
        toAddress: PublicKey,
        groupAddress: PublicKey
    ) {
        // With no account the call returns before any key is created or anything is sent.
        if (this.account == null) return
        // Per-recipient info is keyed by the hex of toAddress. A cached non-empty
        // identifierAddress is reused, otherwise a new signing key becomes the identifier.
        val info = cachedInfos[toAddress.encodeHex()]
        val identifierAddressHex = info?.get("identifierAddress") as? String
        val identifierAddress = if (!identifierAddressHex.isNullOrEmpty()) {
            PublicKey.decodeHex(identifierAddressHex)
        } else {
            account!!.keychainSigningCreate()
        }

        // Each call creates three fresh signing keys, so repeated introductions never share
        // invocation, assertion or multirole keys.
        val invocationAddress = account!!.keychainSigningCreate()
        val assertionAddress = account!!.keychainSigningCreate()
        val multiroleAddress = account!!.keychainSigningCreate()

        // Sequence 0 and timestamp 0 mark this as the first operation of the identifier's
        // document. It is signed by the identifier, every granted key and the inbox key.
        val firstOperation = OperationBuilder()
            .identifier(identifierAddress)
            .sequence(0)
            .timestamp(0)
            .grantEmbeddedSigning(invocationAddress, RoleSet(arrayOf(Role.INVOCATION)))
            .grantEmbeddedSigning(assertionAddress, RoleSet(arrayOf(Role.ASSERTION)))
            .grantEmbeddedSigning(
                inboxAddress,
                RoleSet(arrayOf(Role.VERIFICATION, Role.AUTHENTICATION, Role.MESSAGING))
            )
            .grantEmbeddedSigning(
                multiroleAddress,
                RoleSet(
                    arrayOf(
                        Role.VERIFICATION,
                        Role.INVOCATION,
                        Role.ASSERTION,
                        Role.AUTHENTICATION
                    )
                )
            )
            .signWith(identifierAddress)
            .signWith(invocationAddress)
            .signWith(assertionAddress)
            .signWith(multiroleAddress)
            .signWith(inboxAddress)
            .finish()

        // The callback is turned into a suspension. The status is only logged, and the
        // introduction is built whatever it reports.
        val executeStatus = suspendCoroutine<SelfStatus> { continuation ->
            account!!.identityExecute(firstOperation) { status ->
                continuation.resume(status)
            }
        }
        logDebug("identityExecute status:${SelfStatusName.getName(executeStatus.code())}")

        val introBuilder = IntroductionBuilder().documentAddress(identifierAddress)

        // Display Name Credential
        val displayName = onInfoRequest?.invoke("displayName") as? String
            logDebug("introduction onUserInfoRequest displayName:${displayName}")
            if (!displayName.isNullOrEmpty()) {
                // Issuer and subject are both the inbox key, so the display name credential is
                // self-issued.
                val issuerAddress = Address.key(inboxAddress)
                val subjectAddress = Address.key(inboxAddress)
                val timestamp = Timestamp.now()
                val displayNameBuilder = CredentialBuilder()
                    .credentialType(arrayOf("VerifiableCredential", "CustomCredential"))
                    .credentialSubject(subjectAddress)
                    .credentialSubjectClaim("displayName", displayName)
                    .issuer(issuerAddress)
                    .validFrom(timestamp)
                    .signWith(inboxAddress, timestamp)
                    .finish()
                val displayNameVerifiableCredential = account!!.credentialIssue(displayNameBuilder)

                val unsignedPresentation = PresentationBuilder()
                    .presentationType(
                        arrayOf(
                            "VerifiablePresentation", "CustomPresentation"
                        )
                    )
                    .holder(Address.aureWithKey(identifierAddress, inboxAddress))
                    .credentialAdd(displayNameVerifiableCredential)
                    .finish()
                val signedPresentation: VerifiablePresentation = account!!.presentationIssue(unsignedPresentation)
                introBuilder.presentation(signedPresentation)
            }

            // Avatar Image Asset
            val avatarImage = onInfoRequest?.invoke("avatarImage") as? ByteArray
            logDebug("introduction onUserInfoRequest avatar size:${avatarImage?.size}")
            // A null or empty avatar adds no asset.
            if (avatarImage != null && avatarImage.isNotEmpty()) {
                val avatarImageObject = BinaryObject.create("image/jpg", avatarImage)

                val uploadStatus = suspendCoroutine<SelfStatus> { continuation ->
                    account!!.objectUpload(avatarImageObject, true) { status ->
                        continuation.resume(status)
                    }
                }
                // The asset is attached only after a successful upload; on failure the
                // introduction goes out without an avatar.
                if (uploadStatus.success()) {
                    introBuilder.asset(avatarImageObject)
                }
                logDebug("upload avatar status:${SelfStatusName.getName(uploadStatus.code())}")
            }

            // Liveness Presentation
            val livenessCredential = account?.credentialLookupByCredentialType(arrayOf("VerifiableCredential", "LivenessCredential"))
                ?.lastOrNull()
            if (livenessCredential != null) {
                val livenessUnsignedPresentation = PresentationBuilder()
                    .presentationType(
                        arrayOf(
                            "VerifiablePresentation", "LivenessPresentation"
                        )
                    )
                    .holder(Address.key(inboxAddress))
                    .credentialAdd(livenessCredential)
                    .finish()
                val livenessSignedPresentation = account!!.presentationIssue(livenessUnsignedPresentation)
                introBuilder.presentation(livenessSignedPresentation)
            }

            // Alias Credential Presentation
            val aliasCredentialBytes = info?.get("aliasCredential") as? ByteArray
            logDebug("introduction aliasCredential size:${aliasCredentialBytes?.size}")
            // The alias credential comes from the recipient's cached info, not from onInfoRequest.
            // Null or empty bytes skip it.
            if (aliasCredentialBytes != null && aliasCredentialBytes.isNotEmpty()) {
                    val aliasesBuilder = PresentationBuilder()
                        .presentationType(
                            arrayOf(
                                "VerifiablePresentation", "AliasesPresentation"
                            )
                        )
                        .credentialAdd(VerifiableCredential.decodeBytes(aliasCredentialBytes))
                        .holder(Address.aureWithKey(identifierAddress, inboxAddress))
                        .finish()
                    val aliasesVerifiablePresentation =
                        account!!.presentationIssue(aliasesBuilder)
                    introBuilder.presentation(aliasesVerifiablePresentation)
            }

            // Token Push
            val pushToken =
                SelfSdkKMP.onPushToken() as String
            logDebug("introduction pushToken size:${pushToken.length}")
            if (pushToken.isNotEmpty()) {
                // Only the platform name "android" selects FCM; every other platform uses APNs
                // with the same application key.
                val push = if ("android" == Platform.platformName()) {
                    Push.fcm(PublicKey.decodeHex(applicationAddress), pushToken)
                } else {
                    Push.apns(PublicKey.decodeHex(applicationAddress), pushToken)
                }
                // The push token is issued for groupAddress and tied to the provider's exchange
                // key.
                val accountToken = account!!.tokenIssuePush(
                    groupAddress,
                    com.taldavex.selfsdk.kmp.keypair.exchange.PublicKey.decodeHex(providerAddress),
                    push,
                    false
                )
                introBuilder.token(accountToken)
            }

            val statusMessageSend = account!!.messageSend(toAddress, introBuilder.finish())

            logDebug("send introduction status:${SelfStatusName.getName(statusMessageSend.code())} - toAddress:${toAddress.encodeHex()}")
            // Only an existing connection records the identifier used. If none exists, the sandbox
            // entry below stores an empty identifierAddress.
            var conn = selfDao.getConnection(toAddress.encodeHex())
            if (conn != null) {
                conn!!.myIdentifierAddress = identifierAddress.encodeHex()
                selfDao.saveConnection(conn)
            }
            val myIdentifierAddress = conn?.myIdentifierAddress ?: ""
            // This single shared key is overwritten on every call, so it reflects only the latest
            // introduction.
            cachedInfos["sandboxIntegration"] = mapOf(
                "identifierAddress" to myIdentifierAddress,
                "multiroleAddress" to multiroleAddress.encodeHex()
            )
    }
}
