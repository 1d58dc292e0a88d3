/*
 * A JNA callback that receives a Long callbackData and an I64 result struct by value.
 */
package uniffi.drasalor_core

interface UniffiForeignFutureCompleteI64: com.sun.jna.Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructI64.UniffiByValue)
}
