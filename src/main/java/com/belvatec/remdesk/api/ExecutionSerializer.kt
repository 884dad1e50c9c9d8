/*
 * Encodes Execution as a plain JSON string holding its wire value and decodes through fromWire.
 * Known states round-trip, and unrecognized input decodes to Unknown instead of throwing.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object ExecutionSerializer : KSerializer<Execution> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("Execution", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): Execution = Execution.fromWire(decoder.decodeString())

    /**
     * Unknown is written as "unknown", which decodes back to Unknown.
     */
    override fun serialize(encoder: Encoder, value: Execution) = encoder.encodeString(value.wire)
}
