/*
 * Sealed error type whose Db case carries one string; the companion lifts a Rust error buffer into
 * a CoreException.
 */
package uniffi.drasalor_core

sealed class CoreException: kotlin.Exception() {
    
    class Db(
        val v1: kotlin.String
    ) : CoreException() {
        override val message
            get() = "v1=${ v1 }"
    }
    

    
    
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<CoreException> {
        override fun lift(error_buf: RustBuffer.ByValue): CoreException = FfiConverterTypeCoreError.lift(error_buf)
    }

    
}
