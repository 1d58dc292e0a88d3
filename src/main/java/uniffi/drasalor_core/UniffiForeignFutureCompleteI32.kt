/*
 * A JNA callback that receives a Long callbackData and an I32 result struct by value.
 */
package uniffi.drasalor_core

interface UniffiForeignFutureCompleteI32: com.sun.jna.Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructI32.UniffiByValue)
}
