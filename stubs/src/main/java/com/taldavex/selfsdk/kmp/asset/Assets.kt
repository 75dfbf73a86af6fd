// Stand-in of the native SDK: binary objects and the stand-in network's object store.
package com.taldavex.selfsdk.kmp.asset

import com.taldavex.selfsdk.kmp.crypto.Hash
import com.taldavex.selfsdk.kmp.crypto.string
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.ConcurrentHashMap

/** A binary object; as a reference in a message it carries its id (hex SHA3 of the data) and MIME type only. */
class BinaryObject private constructor(private val mimeType: String, private val data: ByteArray?, internal val id: String) {
    fun data(): ByteArray? = data
    fun mimeType(): String = mimeType
    fun hash(): ByteArray? = id.hexToByteArray()

    internal fun toJson(): JsonObject = buildJsonObject { put("id", id); put("mimeType", mimeType) }
    internal fun withData(data: ByteArray) = BinaryObject(mimeType, data, id)

    companion object {
        fun create(mimeType: String, data: ByteArray) = BinaryObject(mimeType, data, Hash.sha3(data).toHexString())
        internal fun fromJson(json: JsonObject) = BinaryObject(json.string("mimeType"), null, json.string("id"))
    }
}

/** The object store of the stand-in network, shared by every account of the JVM. */
internal object ObjectStore {
    private val objects = ConcurrentHashMap<String, ByteArray>()
    fun put(id: String, data: ByteArray) { objects[id] = data.copyOf() }
    fun get(id: String): ByteArray? = objects[id]?.copyOf()
}
