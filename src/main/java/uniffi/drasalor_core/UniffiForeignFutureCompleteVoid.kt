/*
 * A JNA callback that receives a Long callbackData and a Void result struct by value.
 */
package uniffi.drasalor_core

interface UniffiForeignFutureCompleteVoid: com.sun.jna.Callback {
    fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructVoid.UniffiByValue)
}
