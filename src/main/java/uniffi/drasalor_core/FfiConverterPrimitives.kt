/*
 * Holds converters for fixed-width numbers, Boolean, String and ByteArray. Numbers cross a call
 * unchanged and take fixed big-endian widths inside a buffer. String and ByteArray differ only in
 * how they travel as a whole value.
 */
package uniffi.drasalor_core

import java.nio.ByteBuffer

/**
 * An Int is passed as itself across a call and takes 4 bytes inside a buffer; Long and Double
 * below take 8.
 */
public object FfiConverterInt : FfiConverter<Int, Int> {
    override fun lift(value: Int) = value
    override fun lower(value: Int) = value
    override fun read(buf: ByteBuffer) = buf.getInt()
    override fun allocationSize(value: Int) = 4UL
    override fun write(value: Int, buf: ByteBuffer) { buf.putInt(value) }
}

public object FfiConverterLong : FfiConverter<Long, Long> {
    override fun lift(value: Long) = value
    override fun lower(value: Long) = value
    override fun read(buf: ByteBuffer) = buf.getLong()
    override fun allocationSize(value: Long) = 8UL
    override fun write(value: Long, buf: ByteBuffer) { buf.putLong(value) }
}

public object FfiConverterDouble : FfiConverter<Double, Double> {
    override fun lift(value: Double) = value
    override fun lower(value: Double) = value
    override fun read(buf: ByteBuffer) = buf.getDouble()
    override fun allocationSize(value: Double) = 8UL
    override fun write(value: Double, buf: ByteBuffer) { buf.putDouble(value) }
}

/**
 * One byte: 0 false, anything else true.
 */
public object FfiConverterBoolean : FfiConverter<Boolean, Byte> {
    override fun lift(value: Byte) = value.toInt() != 0
    /**
     * Only 1 is ever written for true.
     */
    override fun lower(value: Boolean): Byte = if (value) 1 else 0
    override fun read(buf: ByteBuffer) = lift(buf.get())
    override fun allocationSize(value: Boolean) = 1UL
    override fun write(value: Boolean, buf: ByteBuffer) { buf.put(lower(value)) }
}

/**
 * As a whole argument or result the buffer holds the bare UTF-8 bytes; inside another value the
 * bytes follow an Int length.
 */
public object FfiConverterString : FfiConverter<String, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            // Uses len rather than the capacity, so unused allocated bytes are ignored; for
            // example, len 3 with capacity 8 decodes 3 bytes.
            val bytes = ByteArray(value.len.toInt())
            value.asByteBuffer()?.get(bytes)
            return bytes.toString(Charsets.UTF_8)
        } finally {
            // Freed even when decoding throws, since the buffer came with the call.
            RustBuffer.free(value)
        }
    }

    override fun lower(value: String): RustBuffer.ByValue {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // Sized to exactly the UTF-8 bytes with no length prefix, because as a whole value the
        // buffer's len gives the length.
        val rbuf = RustBuffer.alloc(bytes.size.toULong())
        rbuf.data!!.write(0, bytes, 0, bytes.size)
        rbuf.len = bytes.size.toLong()
        return rbuf
    }

    override fun read(buf: ByteBuffer): String {
        // The 4-byte length counts UTF-8 bytes, not characters; for example, "é" is prefixed with
        // 2.
        val bytes = ByteArray(buf.getInt())
        buf.get(bytes)
        return bytes.toString(Charsets.UTF_8)
    }

    /**
     * Encodes the string once only to size it; write encodes it again.
     */
    override fun allocationSize(value: String) = 4UL + value.toByteArray(Charsets.UTF_8).size.toULong()

    override fun write(value: String, buf: ByteBuffer) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        buf.putInt(bytes.size)
        buf.put(bytes)
    }
}

/**
 * An Int length, then the bytes, both as a whole value and inside another.
 */
public object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray> {
    /**
     * lift and lower come from FfiConverterRustBuffer, so even a whole ByteArray argument carries
     * its 4-byte length prefix, unlike String. For example, a 3-byte array needs 7 bytes.
     */
    override fun read(buf: ByteBuffer): ByteArray = ByteArray(buf.getInt()).also { buf.get(it) }
    override fun allocationSize(value: ByteArray) = 4UL + value.size.toULong()
    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}
