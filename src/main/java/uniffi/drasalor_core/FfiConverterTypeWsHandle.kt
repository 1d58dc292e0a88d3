/*
 * Converts a WsHandle to and from a native pointer. lower passes a clone of the handle's pointer,
 * lift wraps one in a new WsHandle, and read or write move it as an 8-byte long.
 */
package uniffi.drasalor_core

import com.sun.jna.Pointer
import java.nio.ByteBuffer

public object FfiConverterTypeWsHandle: FfiConverter<WsHandle, Pointer> {
    override fun lower(value: WsHandle): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): WsHandle = WsHandle(value)

    override fun read(buf: ByteBuffer): WsHandle {
        // Pointers are read as 8 bytes.
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: WsHandle) = 8UL

    override fun write(value: WsHandle, buf: ByteBuffer) {
        // Pointers are written as 8 bytes.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
