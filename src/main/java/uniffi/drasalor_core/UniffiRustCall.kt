/*
 * Wraps synchronous native calls. Each call gets a fresh status that the native side fills in, and
 * that status is checked only after the callback returns, so a failed call throws instead of
 * yielding its result. uniffiRustCall is the variant for calls that declare no error type.
 */
package uniffi.drasalor_core

/**
 * Runs one native call with a fresh status, then throws what the status reports.
 */
internal inline fun <U, E : Exception> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    callback: (UniffiRustCallStatus) -> U,
): U {
    val status = UniffiRustCallStatus()
    val result = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return result
}

internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U =
    uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)

/**
 * Every error buffer is read here exactly once and freed through the library.
 */
internal fun <E : Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    when {
        status.isSuccess() -> return
        // Ownership of error_buf passes to the handler, whose lift builds the exception thrown
        // here.
        status.isError() -> throw errorHandler.lift(status.error_buf)
        status.isPanic() -> throw InternalException(FfiConverterString.lift(status.error_buf).ifEmpty { "Rust panic" })
        else -> throw InternalException("Unknown rust call status: ${status.code}")
    }
}
