/*
 * Passes a Room across the boundary as a raw pointer. lower hands over a cloned pointer, lift
 * wraps a pointer in a new Room, and buffers carry it as 8 bytes.
 */
package uniffi.drasalor_core

import com.sun.jna.Pointer
import java.nio.ByteBuffer

public object FfiConverterTypeRoom: FfiConverter<Room, Pointer> {
    override fun lower(value: Room): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): Room = Room(value)

    override fun read(buf: ByteBuffer): Room {
        // Pointers are read as 8 bytes.
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: Room) = 8UL

    override fun write(value: Room, buf: ByteBuffer) {
        // Pointers are written as 8 bytes.
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
