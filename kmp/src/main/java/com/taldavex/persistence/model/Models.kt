/*
 * Defines the serializable records that SelfDao keeps in its encrypted store. Every field has a
 * default, so a record whose stored JSON lacks a field still decodes. toKeyValue turns a stored
 * key-value into the app-facing KeyValue, mapping sensitive to isSensitive.
 */
package com.taldavex.persistence.model

import com.taldavex.kmp.models.KeyValue
import kotlinx.serialization.Serializable

@Serializable
class SelfAccountModel {
    var sdkStorageKey: String = ""
    var selfies: MutableMap<String, String> = mutableMapOf()
    var hashes: MutableMap<String, String> = mutableMapOf()
    var credentials: MutableMap<String, String> = mutableMapOf()
}

@Serializable
class ConnectionModel {
    var id: String = ""
    var groupAddress: String = ""
    var myIdentifierAddress: String = ""
    var theirIdentifierAddress: String = ""
}

@Serializable
class SigningRequestModel {
    var id: String = ""
    var operations: MutableList<DocumentOperationModel> = mutableListOf()
}

@Serializable
class DocumentOperationModel {
    var documentAddress: String = ""
    var operationHash: String = ""
    var operationHex: String = ""
}

@Serializable
class KeyValueModel {
    var key: String = ""
    /**
     * kotlinx.serialization writes a ByteArray into JSON as a list of numbers, one per byte.
     */
    var value: ByteArray = byteArrayOf()
    var mimeType: String = ""
    var sensitive: Boolean = false
}

@Serializable
class SettingModel {
    var key: String = ""
    var value: String = ""
}

fun toKeyValue(model: KeyValueModel): KeyValue = KeyValue(model.key, model.value, model.mimeType, model.sensitive)
