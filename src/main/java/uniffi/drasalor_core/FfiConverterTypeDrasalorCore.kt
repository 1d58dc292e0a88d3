package uniffi.drasalor_core

import com.sun.jna.Pointer
import java.nio.ByteBuffer

public object FfiConverterTypeDrasalorCore: FfiConverter<DrasalorCore, Pointer> {
    override fun lower(value: DrasalorCore): Pointer = value.uniffiClonePointer()

    /**
     * Each lift wraps the given pointer in a new DrasalorCore object.
     */
    override fun lift(value: Pointer): DrasalorCore = DrasalorCore(value)

    override fun read(buf: ByteBuffer): DrasalorCore {
        // Pointers are read as 8 bytes.
        return lift(Pointer(buf.getLong()))
    }

    /**
     * Always 8, matching the long that read and write move, whatever the pointer width.
     */
    override fun allocationSize(value: DrasalorCore) = 8UL

    override fun write(value: DrasalorCore, buf: ByteBuffer) {
        // Pointers are written as 8 bytes.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
