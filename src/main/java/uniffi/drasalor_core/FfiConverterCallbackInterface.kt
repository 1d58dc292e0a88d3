/*
 * Converts Kotlin callback objects to and from Long handles through a per-converter handle map.
 * Lowering the same object twice yields two handles, and drop releases each one separately.
 */
package uniffi.drasalor_core

import java.nio.ByteBuffer

/**
 * Lowering stores the object and passes its handle; the native side gives the handle back
 * through the vtable's uniffiFree when it drops the object.
 */
public abstract class FfiConverterCallbackInterface<CallbackInterface : Any> : FfiConverter<CallbackInterface, Long> {
    internal val handleMap = UniffiHandleMap<CallbackInterface>()

    internal fun drop(handle: Long) {
        handleMap.remove(handle)
    }

    /**
     * Lifting only looks up: the entry stays until drop, and an unknown handle throws.
     */
    override fun lift(value: Long): CallbackInterface = handleMap.get(value)
    override fun read(buf: ByteBuffer) = lift(buf.getLong())
    override fun lower(value: CallbackInterface) = handleMap.insert(value)
    override fun allocationSize(value: CallbackInterface) = 8UL
    /**
     * Each write inserts a new handle through lower, so writing the same object twice registers it
     * twice.
     */
    override fun write(value: CallbackInterface, buf: ByteBuffer) { buf.putLong(lower(value)) }
}
