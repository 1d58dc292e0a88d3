/*
 * A JNA callback that receives a Long callbackData and a U32 result struct by value.
 */
package uniffi.drasalor_core

interface UniffiForeignFutureCompleteU32: com.sun.jna.Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructU32.UniffiByValue)
}
