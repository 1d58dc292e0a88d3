/*
 * Encodes and decodes a CoreChannel as eleven fields laid end to end in a byte buffer, each
 * handled by its own type converter. The three methods must list the fields in the same order,
 * because read has only the bytes and relies on position. allocationSize reports the space that
 * write then fills.
 */
package uniffi.drasalor_core

import java.nio.ByteBuffer

object FfiConverterTypeCoreChannel: FfiConverterRustBuffer<CoreChannel> {
    override fun read(buf: ByteBuffer): CoreChannel {
        // This constructor call is positional, and the three leading strings and the three
        // booleans share types. A wrong order here still compiles but assigns values to the wrong
        // properties.
        return CoreChannel(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterLong.read(buf),
        )
    }

    /**
     * The fixed-width parts add up to 19 bytes: Int 4, UInt 4, three Booleans 3 and Long 8. The
     * strings and optional strings add sizes that grow with their content.
     */
    override fun allocationSize(value: CoreChannel) = (
            FfiConverterString.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.conversationId) +
            FfiConverterString.allocationSize(value.name) +
            FfiConverterInt.allocationSize(value.order) +
            FfiConverterOptionalString.allocationSize(value.icon) +
            FfiConverterUInt.allocationSize(value.unreadCount) +
            FfiConverterBoolean.allocationSize(value.closed) +
            FfiConverterBoolean.allocationSize(value.pinned) +
            FfiConverterBoolean.allocationSize(value.archived) +
            FfiConverterOptionalString.allocationSize(value.createdBy) +
            FfiConverterLong.allocationSize(value.activityAtMs)
    )

    override fun write(value: CoreChannel, buf: ByteBuffer) {
        FfiConverterString.write(value.id, buf)
        FfiConverterString.write(value.conversationId, buf)
        FfiConverterString.write(value.name, buf)
        FfiConverterInt.write(value.order, buf)
        FfiConverterOptionalString.write(value.icon, buf)
        FfiConverterUInt.write(value.unreadCount, buf)
        FfiConverterBoolean.write(value.closed, buf)
        FfiConverterBoolean.write(value.pinned, buf)
        FfiConverterBoolean.write(value.archived, buf)
        FfiConverterOptionalString.write(value.createdBy, buf)
        FfiConverterLong.write(value.activityAtMs, buf)
    }
}
