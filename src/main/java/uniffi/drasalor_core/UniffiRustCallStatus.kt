/*
 * JNA mirror of the status struct that every native call writes into; uniffiCheckCallStatus reads
 * its code to choose between success, a lifted error and an internal error.
 */
package uniffi.drasalor_core

import com.sun.jna.Structure

/**
 * Filled in by the native side on every call that takes uniffi_out_err: code 0 is success, 1 an
 * error whose error_buf holds the lowered error, 2 an internal error whose error_buf holds a
 * UTF-8 message (or nothing).
 */
@Structure.FieldOrder("code", "error_buf")
open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    /**
     * By-value variant for native signatures that pass the struct itself rather than a pointer to
     * it.
     */
    class ByValue : UniffiRustCallStatus(), Structure.ByValue

    fun isSuccess() = code == UNIFFI_CALL_SUCCESS
    fun isError() = code == UNIFFI_CALL_ERROR
    fun isPanic() = code == UNIFFI_CALL_UNEXPECTED_ERROR

    companion object {
        const val UNIFFI_CALL_SUCCESS: Byte = 0
        const val UNIFFI_CALL_ERROR: Byte = 1
        const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2
    }
}
