/*
 * Strategies for turning a code-1 status into an exception; uniffiCheckCallStatus throws whatever
 * lift returns.
 */
package uniffi.drasalor_core

/**
 * Turns the error buffer of a call that ended with code 1 into the exception it throws.
 */
interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}

/**
 * For calls that declare no error: a code 1 from them is itself unexpected.
 */
object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        // Nothing else reads this buffer, so it is freed here before the generic exception is
        // returned.
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
