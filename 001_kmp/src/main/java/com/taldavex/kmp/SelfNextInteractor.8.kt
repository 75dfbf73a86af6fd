package com.taldavex.kmp

import com.taldavex.common.Logger
import com.taldavex.common.exception.InvalidAccountException
import com.taldavex.common.toRFC3339String
import com.taldavex.kmp.models.Claim
import com.taldavex.persistence.SelfDao
import com.taldavex.selfsdk.kmp.account.Account
import com.taldavex.selfsdk.kmp.credential.Address
import com.taldavex.selfsdk.kmp.credential.CredentialBuilder
import com.taldavex.selfsdk.kmp.credential.VerifiableCredential
import com.taldavex.selfsdk.kmp.time.Timestamp
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

/**
 * Both lookup methods need account set, and getGroupAddressFromConnection needs selfDao set, or
 * they throw (an NPE through the !! and an UninitializedPropertyAccessException for the lateinit).
 */
class SelfNextInteractor {

    private lateinit var selfDao: SelfDao
    private var account: Account? = null

    fun getCredentialsByClaims(claims: List<Claim>): List<com.taldavex.kmp.models.Credential> {
        try {

            val credentials = mutableListOf<com.taldavex.kmp.models.Credential>()

            for (claim in claims) {
                // Liveness claims are skipped, so they add nothing to the result.
                if (!claim.types().contains("LivenessCredential")) {
                    var foundCredential: VerifiableCredential? = null

                    // Walk the stored credentials from the last one backwards; the first match wins
                    credential@ for (storedCredential in account!!.credentialLookupByCredentialType(
                        claim.types().toTypedArray()
                    ).reversed()) {
                        // Inside this loop claims means the stored credential's subject claims,
                        // not the requested list.
                        val claims = storedCredential.credentialSubjectClaims()
                        // Only credentials whose subject holds exactly one claim besides "id" can
                        // match.
                        if (claims.keys.count { it != "id" } > 1) {
                            continue@credential
                        }

                        // A missing key, a JSON null, or an object or array value skips this
                        // credential.
                        val jsonValue = claims[claim.subject()] as? JsonPrimitive ?: continue@credential

                        // The type is tried as string, then boolean, Int, Long, Double, and the
                        // claim value is parsed to match. An unknown operator never matches.
                        val isCompatible = when (claim.comparisonOperator()) {
                            "LESS_THAN" -> {
                                // Strings compare by character, so "10" is less than "9". An empty
                                // stored string never matches.
                                if (jsonValue.isString) {
                                    jsonValue.content.isNotEmpty() && jsonValue.content.compareTo(
                                        claim.value()
                                    ) < 0
                                } else if (jsonValue.booleanOrNull != null) {
                                    // false sorts before true. toBoolean() gives true only for
                                    // "true" in any case, so any other value counts as false.
                                    jsonValue.boolean.compareTo(claim.value().toBoolean()) < 0
                                } else if (jsonValue.intOrNull != null) {
                                    jsonValue.int < claim.value().toInt()
                                } else if (jsonValue.longOrNull != null) {
                                    // This branch is reached only for whole numbers outside the
                                    // Int range.
                                    jsonValue.long < claim.value().toLong()
                                } else if (jsonValue.doubleOrNull != null) {
                                    jsonValue.double < claim.value().toDouble()
                                } else {
                                    false
                                }
                            }
                            "LESS_THAN_OR_EQUALS" -> {
                                if (jsonValue.isString) {
                                    jsonValue.content.isNotEmpty() && jsonValue.content.compareTo(
                                        claim.value()
                                    ) <= 0
                                } else if (jsonValue.booleanOrNull != null) {
                                    jsonValue.boolean.compareTo(claim.value().toBoolean()) <= 0
                                } else if (jsonValue.intOrNull != null) {
                                    jsonValue.int <= claim.value().toInt()
                                } else if (jsonValue.longOrNull != null) {
                                    jsonValue.long <= claim.value().toLong()
                                } else if (jsonValue.doubleOrNull != null) {
                                    jsonValue.double <= claim.value().toDouble()
                                } else {
                                    false
                                }
                            }
                            "GREATER_THAN_OR_EQUALS" -> {
                                if (jsonValue.isString) {
                                    jsonValue.content.isNotEmpty() && jsonValue.content.compareTo(
                                        claim.value()
                                    ) >= 0
                                } else if (jsonValue.booleanOrNull != null) {
                                    jsonValue.boolean.compareTo(claim.value().toBoolean()) >= 0
                                } else if (jsonValue.intOrNull != null) {
                                    jsonValue.int >= claim.value().toInt()
                                } else if (jsonValue.longOrNull != null) {
                                    jsonValue.long >= claim.value().toLong()
                                } else if (jsonValue.doubleOrNull != null) {
                                    jsonValue.double >= claim.value().toDouble()
                                } else {
                                    false
                                }
                            }
                            "GREATER_THAN" -> {
                                if (jsonValue.isString) {
                                    jsonValue.content.isNotEmpty() && jsonValue.content.compareTo(
                                        claim.value()
                                    ) > 0
                                } else if (jsonValue.booleanOrNull != null) {
                                    jsonValue.boolean.compareTo(claim.value().toBoolean()) > 0
                                } else if (jsonValue.intOrNull != null) {
                                    jsonValue.int > claim.value().toInt()
                                } else if (jsonValue.longOrNull != null) {
                                    jsonValue.long > claim.value().toLong()
                                } else if (jsonValue.doubleOrNull != null) {
                                    jsonValue.double > claim.value().toDouble()
                                } else {
                                    false
                                }
                            }
                            "NOT_EQUALS" -> {
                                if (jsonValue.isString) {
                                    jsonValue.content.isNotEmpty() && jsonValue.content != claim.value()
                                } else if (jsonValue.booleanOrNull != null) {
                                    jsonValue.boolean != claim.value().toBoolean()
                                } else if (jsonValue.intOrNull != null) {
                                    jsonValue.int != claim.value().toInt()
                                } else if (jsonValue.longOrNull != null) {
                                    jsonValue.long != claim.value().toLong()
                                } else if (jsonValue.doubleOrNull != null) {
                                    jsonValue.double != claim.value().toDouble()
                                } else {
                                    false
                                }
                            }
                            "EQUALS" -> {
                                if (jsonValue.isString) {
                                    jsonValue.content.isNotEmpty() && jsonValue.content == claim.value()
                                } else if (jsonValue.booleanOrNull != null) {
                                    jsonValue.boolean == claim.value().toBoolean()
                                } else if (jsonValue.intOrNull != null) {
                                    jsonValue.int == claim.value().toInt()
                                } else if (jsonValue.longOrNull != null) {
                                    jsonValue.long == claim.value().toLong()
                                } else if (jsonValue.doubleOrNull != null) {
                                    jsonValue.double == claim.value().toDouble()
                                } else {
                                    false
                                }
                            }
                            else -> false
                        }

                        if (isCompatible && claims.keys.filter { it != "id" }.size == 1) {
                            // created() is in epoch seconds.
                            logDebug("claims:$claims - date:" + toRFC3339String(Instant.fromEpochSeconds(storedCredential.created())))

                            foundCredential = storedCredential
                            break@credential
                        }
                    }

                    // At most one credential is added per claim. A claim with no match adds
                    // nothing, so the result can be shorter than claims while keeping their order.
                    foundCredential?.let {
                        credentials.add(
                            com.taldavex.kmp.models.Credential.fromVerifiableCredential(
                                it
                            )
                        )
                    }
                }
            }

            return credentials
        } catch (ex: Exception) {
            Logger.e("getCredentialsByClaims", ex)
            return emptyList()
        }
    }

    fun createCredential(subject: String, value: String):com.taldavex.kmp.models.Credential {
        // Unlike the lookup, this reports an unset account by throwing rather than returning a
        // fallback.
        if (account == null) {
            throw InvalidAccountException("account is not initialized")
        }

        // Each call creates a new signing key, and both the subject and issuer addresses derive
        // from it.
        val signAddr = account!!.keychainSigningCreate()
        val subAddr = Address.key(signAddr)
        val iss = Address.aure(signAddr)

        // The same instant is used as the validity start and the signing time.
        val validFrom = Timestamp.now()

        val unsignedCredential = CredentialBuilder()
            .credentialType("VerifiableCredential","CustomCredential")
            .credentialSubject(subAddr)
            .credentialSubjectClaim(subject, value)
            .issuer(iss)
            .validFrom(validFrom)
            .signWith(signAddr, validFrom)
            .finish()

        val verifiableCredential = account!!.credentialIssue(unsignedCredential)

        return com.taldavex.kmp.models.Credential.fromVerifiableCredential(verifiableCredential)
    }

    private fun getGroupAddressFromConnection(address: String): String {
        val conn = selfDao.getConnection(address)
        // Falls back to the given address when there is no connection or its group address is null
        // or empty.
        return if (conn?.groupAddress.isNullOrEmpty()) address else conn!!.groupAddress!!
    }

}
