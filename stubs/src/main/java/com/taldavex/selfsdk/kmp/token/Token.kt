// Stand-in of the native SDK: tokens (opaque values the network issues).
package com.taldavex.selfsdk.kmp.token

import com.taldavex.selfsdk.kmp.crypto.string
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Token internal constructor(private val value: String) {
    fun value(): String = value
    internal fun toJson() = buildJsonObject { put("value", value) }

    internal companion object {
        fun fromJson(json: JsonObject) = Token(json.string("value"))
    }
}
