/*
 * Encodes a Verification as its wire string and decodes through fromWire. For example, an
 * unrecognized string such as "skipped" decodes as Reported instead of throwing.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object VerificationSerializer : KSerializer<Verification> {
    /**
     * Declared as a primitive string, so formats treat the value as a bare JSON string rather than
     * an enum descriptor.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Verification", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: Verification) = encoder.encodeString(value.wire)
    override fun deserialize(decoder: Decoder): Verification = Verification.fromWire(decoder.decodeString())
}
