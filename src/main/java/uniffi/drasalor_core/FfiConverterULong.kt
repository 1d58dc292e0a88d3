/*
 * Moves a ULong as an 8-byte Long through a bit-for-bit conversion. ULong.MAX_VALUE becomes -1L on
 * the wire and comes back unchanged on lift.
 */
package uniffi.drasalor_core

import java.nio.ByteBuffer

public object FfiConverterULong: FfiConverter<ULong, Long> {
    override fun lift(value: Long): ULong {
        return value.toULong()
    }

    override fun read(buf: ByteBuffer): ULong {
        return lift(buf.getLong())
    }

    override fun lower(value: ULong): Long {
        return value.toLong()
    }

    override fun allocationSize(value: ULong) = 8UL

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}
