/*
 * A JNA callback that receives a Long callbackData and an F32 result struct by value.
 */
package uniffi.drasalor_core

interface UniffiForeignFutureCompleteF32: com.sun.jna.Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructF32.UniffiByValue)
}
