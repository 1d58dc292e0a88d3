/*
 * A JNA callback that receives a Long callbackData and a RustBuffer result struct by value.
 */
package uniffi.drasalor_core

interface UniffiForeignFutureCompleteRustBuffer: com.sun.jna.Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructRustBuffer.UniffiByValue)
}
