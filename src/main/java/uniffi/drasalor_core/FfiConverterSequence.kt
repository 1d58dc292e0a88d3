/*
 * Carries lists across the native boundary as an Int count followed by each element through an
 * element converter. The objects at the end bind it to the element types the bindings pass.
 */
package uniffi.drasalor_core

import java.nio.ByteBuffer

/**
 * An Int count, followed by the items one after another.
 */
public open class FfiConverterSequence<T>(private val inner: FfiConverter<T, *>) : FfiConverterRustBuffer<List<T>> {
    /**
     * Elements are read in order from one shared buffer, so each must consume exactly its own
     * bytes for the next one to line up.
     */
    override fun read(buf: ByteBuffer): List<T> = List(buf.getInt()) { inner.read(buf) }

    /**
     * For example, ["a", "bc"] takes 4 + (4 + 1) + (4 + 2) = 15 bytes.
     */
    override fun allocationSize(value: List<T>): ULong = value.fold(4UL) { sum, item -> sum + inner.allocationSize(item) }

    override fun write(value: List<T>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { inner.write(it, buf) }
    }
}

public object FfiConverterSequenceString : FfiConverterSequence<String>(FfiConverterString)
public object FfiConverterSequenceTypeCoreAccount : FfiConverterSequence<CoreAccount>(FfiConverterTypeCoreAccount)
public object FfiConverterSequenceTypeCoreChannel : FfiConverterSequence<CoreChannel>(FfiConverterTypeCoreChannel)
public object FfiConverterSequenceTypeCoreConvApp : FfiConverterSequence<CoreConvApp>(FfiConverterTypeCoreConvApp)
public object FfiConverterSequenceTypeCoreConversation : FfiConverterSequence<CoreConversation>(FfiConverterTypeCoreConversation)
public object FfiConverterSequenceTypeCoreMessage : FfiConverterSequence<CoreMessage>(FfiConverterTypeCoreMessage)
