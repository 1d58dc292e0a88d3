/*
 * Defines the conversion contract that every type crossing the native boundary follows, plus
 * shared RustBuffer helpers built on read, write and allocationSize. FfiConverterRustBuffer plugs
 * those helpers in as lift and lower for types that travel as a serialized buffer.
 */
package uniffi.drasalor_core

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * lift/lower move a value across the FFI as FfiType; read/write move it inside a RustBuffer
 * (big-endian), allocationSize bounds what write emits.
 */
public interface FfiConverter<KotlinType, FfiType> {
    fun lift(value: FfiType): KotlinType
    fun lower(value: KotlinType): FfiType
    fun read(buf: ByteBuffer): KotlinType
    fun allocationSize(value: KotlinType): ULong
    fun write(value: KotlinType, buf: ByteBuffer)

    /**
     * The returned buffer belongs to the native side once passed to it.
     */
    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue {
        val rbuf = RustBuffer.alloc(allocationSize(value))
        try {
            // The byte buffer views the native allocation directly; big-endian order must match
            // what the native reader expects.
            val bbuf = rbuf.data!!.getByteBuffer(0, rbuf.capacity).order(ByteOrder.BIG_ENDIAN)
            write(value, bbuf)
            // len records the bytes actually written, which can be fewer than the capacity
            // allocationSize asked for.
            rbuf.len = bbuf.position().toLong()
            return rbuf
        } catch (e: Throwable) {
            // Freed only on failure; on success the caller receives the buffer.
            RustBuffer.free(rbuf)
            throw e
        }
    }

    /**
     * Reads the whole buffer, then frees it; leftover bytes mean the layouts disagree.
     */
    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        try {
            // When asByteBuffer gives null, an empty buffer stands in, so any read that needs
            // bytes fails with a BufferUnderflowException.
            val bbuf = rbuf.asByteBuffer() ?: ByteBuffer.allocate(0)
            val item = read(bbuf)
            if (bbuf.hasRemaining()) throw RuntimeException("junk remaining in buffer after lifting")
            return item
        } finally {
            // Freed whether or not read throws, because the native side handed the buffer over
            // with the call.
            RustBuffer.free(rbuf)
        }
    }
}

public interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)
    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}
