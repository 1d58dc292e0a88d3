/*
 * A JNA callback that receives a Long callbackData and a U64 result struct by value.
 */
package uniffi.drasalor_core

interface UniffiForeignFutureCompleteU64: com.sun.jna.Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructU64.UniffiByValue)
}
