/*
 * A JNA callback that takes one Long handle; UniffiForeignFuture stores one as its free field.
 */
package uniffi.drasalor_core

interface UniffiForeignFutureFree: com.sun.jna.Callback {
    fun callback(`handle`: Long, 
    )
}
