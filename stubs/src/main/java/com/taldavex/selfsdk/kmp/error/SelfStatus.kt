// Stand-in of the native SDK: call statuses.
package com.taldavex.selfsdk.kmp.error

class SelfStatus internal constructor(private val code: Long, private val description: String = "") {
    fun code(): Long = code
    fun success(): Boolean = code == 0L
    fun description(): String = description.ifEmpty { SelfStatusName.getName(code) }
    fun errorMessage(): String = description
    override fun toString() = "SelfStatus(${SelfStatusName.getName(code)}${if (description.isEmpty()) "" else ": $description"})"

    internal companion object {
        val OK = SelfStatus(0L)
    }
}

object SelfStatusName {
    const val SUCCESS = 0L
    const val BAD_REQUEST = 400L
    const val UNAUTHORIZED = 401L
    const val FORBIDDEN = 403L
    const val NOT_FOUND = 404L
    const val CLIENT_USER_TERMINATED = 1001L

    private val names = mapOf(
        SUCCESS to "SUCCESS", BAD_REQUEST to "BAD_REQUEST", UNAUTHORIZED to "UNAUTHORIZED", FORBIDDEN to "FORBIDDEN",
        NOT_FOUND to "NOT_FOUND", CLIENT_USER_TERMINATED to "CLIENT_USER_TERMINATED",
    )

    fun getName(code: Long?): String = if (code == null) "null" else names[code] ?: "UNKNOWN($code)"
}
