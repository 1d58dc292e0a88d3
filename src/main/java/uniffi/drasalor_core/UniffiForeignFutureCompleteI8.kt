/*
 * A JNA callback that receives a Long callbackData and an I8 result struct by value.
 */
package uniffi.drasalor_core

interface UniffiForeignFutureCompleteI8: com.sun.jna.Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructI8.UniffiByValue)
}
