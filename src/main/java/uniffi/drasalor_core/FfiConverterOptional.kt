/*
 * Wraps any element converter so it carries nullable values by putting a presence byte first. The
 * objects at the end bind it to the element types the bindings use.
 */
package uniffi.drasalor_core

import java.nio.ByteBuffer

/**
 * A Byte tag, 0 for null and 1 for a value, followed by the value.
 */
public open class FfiConverterOptional<T>(private val inner: FfiConverter<T, *>) : FfiConverterRustBuffer<T?> {
    /**
     * Any nonzero tag reads as present, though write only ever puts 1.
     */
    override fun read(buf: ByteBuffer): T? = if (buf.get().toInt() == 0) null else inner.read(buf)

    /**
     * For example, "ab" takes 1 + 4 + 2 = 7 bytes, and null takes 1.
     */
    override fun allocationSize(value: T?): ULong = if (value == null) 1UL else 1UL + inner.allocationSize(value)

    override fun write(value: T?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            inner.write(value, buf)
        }
    }
}

public object FfiConverterOptionalBoolean : FfiConverterOptional<Boolean>(FfiConverterBoolean)
public object FfiConverterOptionalByteArray : FfiConverterOptional<ByteArray>(FfiConverterByteArray)
public object FfiConverterOptionalLong : FfiConverterOptional<Long>(FfiConverterLong)
public object FfiConverterOptionalString : FfiConverterOptional<String>(FfiConverterString)
public object FfiConverterOptionalUInt : FfiConverterOptional<UInt>(FfiConverterUInt)
public object FfiConverterOptionalTypeCoreFileRef : FfiConverterOptional<CoreFileRef>(FfiConverterTypeCoreFileRef)
public object FfiConverterOptionalTypeCoreMessage : FfiConverterOptional<CoreMessage>(FfiConverterTypeCoreMessage)
