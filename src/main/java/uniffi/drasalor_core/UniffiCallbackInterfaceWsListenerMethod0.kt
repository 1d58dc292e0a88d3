/*
 * A JNA callback that receives a handle, a RustBuffer of text, an out-return pointer and a call
 * status.
 */
package uniffi.drasalor_core

import com.sun.jna.Pointer

interface UniffiCallbackInterfaceWsListenerMethod0 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: Long, `text`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,
    )
}
