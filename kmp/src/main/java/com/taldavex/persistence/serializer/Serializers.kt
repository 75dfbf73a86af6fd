/*
 * Provides kotlinx.serialization serializers that write Realm's instant and UUID types as plain
 * strings, so models holding them fit into JSON.
 */
package com.taldavex.persistence.serializer

import io.realm.kotlin.types.RealmInstant
import io.realm.kotlin.types.RealmUUID
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Writes a RealmInstant as its RFC 3339 text. */
object RealmInstantSerializer : KSerializer<RealmInstant> {
    override val descriptor = PrimitiveSerialDescriptor("RealmInstant", PrimitiveKind.STRING)

    /**
     * Seconds and nanoseconds pass through kotlinx.datetime's Instant. For example, 0 s and
     * 500000000 ns is written as 1970-01-01T00:00:00.500Z and parsed back into the same two parts.
     */
    override fun serialize(encoder: Encoder, value: RealmInstant) =
        encoder.encodeString(Instant.fromEpochSeconds(value.epochSeconds, value.nanosecondsOfSecond).toString())

    override fun deserialize(decoder: Decoder): RealmInstant =
        Instant.parse(decoder.decodeString()).let { RealmInstant.from(it.epochSeconds, it.nanosecondsOfSecond) }
}

/**
 * Round-trips a RealmUUID through its string form: toString writes it and RealmUUID.from reads it
 * back.
 */
object RealmUUIDSerializer : KSerializer<RealmUUID> {
    override val descriptor = PrimitiveSerialDescriptor("RealmUUID", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: RealmUUID) = encoder.encodeString(value.toString())

    override fun deserialize(decoder: Decoder): RealmUUID = RealmUUID.from(decoder.decodeString())
}
