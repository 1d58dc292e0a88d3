/*
 * Declares JNA structures that mirror the native structs reporting a foreign future's outcome, one
 * per return type. Each pairs a returnValue of the matching JVM type with a call status, in the
 * order FieldOrder gives, because JNA lays out memory by that list rather than by property order.
 * The nested UniffiByValue subclass marks a struct to be passed by value instead of by pointer.
 */
package uniffi.drasalor_core

import com.sun.jna.Pointer
import com.sun.jna.Structure

// The result a foreign future hands to its UniffiForeignFutureComplete* callback: the value, then the status.

@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructU8(@JvmField var returnValue: Byte = 0, @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    /**
     * The defaults give JNA the no-argument constructor it needs; a new struct starts with zero
     * and a fresh status until the callback fills it.
     */
    class UniffiByValue : UniffiForeignFutureStructU8(), Structure.ByValue
}

/**
 * Signed and unsigned 8-bit values both map to Byte; only the native side decides how the bits are
 * read.
 */
@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructI8(@JvmField var returnValue: Byte = 0, @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    class UniffiByValue : UniffiForeignFutureStructI8(), Structure.ByValue
}

/**
 * 16-bit values travel as Short whether signed or not, so an unsigned 40000 shows up here as
 * -25536.
 */
@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructU16(@JvmField var returnValue: Short = 0, @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    class UniffiByValue : UniffiForeignFutureStructU16(), Structure.ByValue
}

@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructI16(@JvmField var returnValue: Short = 0, @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    class UniffiByValue : UniffiForeignFutureStructI16(), Structure.ByValue
}

/**
 * U32 and I32 share Int, so an unsigned 3000000000 reads here as -1294967296.
 */
@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructU32(@JvmField var returnValue: Int = 0, @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    class UniffiByValue : UniffiForeignFutureStructU32(), Structure.ByValue
}

@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructI32(@JvmField var returnValue: Int = 0, @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    class UniffiByValue : UniffiForeignFutureStructI32(), Structure.ByValue
}

/**
 * 64-bit values use Long for both signs, with the same wraparound above Long.MAX_VALUE for
 * unsigned values.
 */
@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructU64(@JvmField var returnValue: Long = 0, @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    class UniffiByValue : UniffiForeignFutureStructU64(), Structure.ByValue
}

@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructI64(@JvmField var returnValue: Long = 0, @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    class UniffiByValue : UniffiForeignFutureStructI64(), Structure.ByValue
}

/**
 * Float matches a 4-byte native float, and Double below an 8-byte one.
 */
@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructF32(@JvmField var returnValue: Float = 0.0f, @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    class UniffiByValue : UniffiForeignFutureStructF32(), Structure.ByValue
}

@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructF64(@JvmField var returnValue: Double = 0.0, @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    class UniffiByValue : UniffiForeignFutureStructF64(), Structure.ByValue
}

/**
 * returnValue starts as null, which is a null native pointer.
 */
@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructPointer(@JvmField var returnValue: Pointer? = null, @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    class UniffiByValue : UniffiForeignFutureStructPointer(), Structure.ByValue
}

/**
 * The RustBuffer is embedded by value, so its fields sit inline in the struct rather than behind a
 * pointer.
 */
@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureStructRustBuffer(@JvmField var returnValue: RustBuffer.ByValue = RustBuffer.ByValue(), @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    class UniffiByValue : UniffiForeignFutureStructRustBuffer(), Structure.ByValue
}

/**
 * A void result has no returnValue, so FieldOrder lists only the status.
 */
@Structure.FieldOrder("callStatus")
open class UniffiForeignFutureStructVoid(@JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) : Structure() {
    class UniffiByValue : UniffiForeignFutureStructVoid(), Structure.ByValue
}
