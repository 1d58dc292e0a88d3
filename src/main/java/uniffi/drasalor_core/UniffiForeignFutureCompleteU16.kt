/*
 * A JNA callback that receives a Long callbackData and a U16 result struct by value.
 */
package uniffi.drasalor_core

interface UniffiForeignFutureCompleteU16: com.sun.jna.Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructU16.UniffiByValue)
}
