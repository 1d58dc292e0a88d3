/*
 * A JNA callback that takes a single Long handle and is declared to throw InternalException.
 */
package uniffi.drasalor_core

interface UniffiCallbackInterfaceFree : com.sun.jna.Callback {
    @Throws(InternalException::class)
    fun callback(`handle`: Long, 
    )
}
