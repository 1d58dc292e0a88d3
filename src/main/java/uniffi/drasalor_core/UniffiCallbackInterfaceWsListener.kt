/*
 * Builds the table of native-callable entry points for WsListener and hands it to the library
 * through register. Each entry resolves its handle through FfiConverterTypeWsListener's handle
 * map, and uniffiFree is where the native side gives a handle back.
 */
package uniffi.drasalor_core

import com.sun.jna.Pointer

/**
 * Native calls into WsListener objects arrive here. The text buffer is handed over: it is lifted
 * and freed on this side. An exception from onEvent is reported as code 2 with its message.
 */
internal object uniffiCallbackInterfaceWsListener {
    internal object `onEvent` : UniffiCallbackInterfaceWsListenerMethod0 {
        override fun callback(`uniffiHandle`: Long, `text`: RustBuffer.ByValue, `uniffiOutReturn`: Pointer, uniffiCallStatus: UniffiRustCallStatus) {
            try {
                // The handle is looked up, not removed, so one listener serves every message until
                // uniffiFree runs.
                FfiConverterTypeWsListener.lift(uniffiHandle).onEvent(FfiConverterString.lift(text))
            } catch (e: Exception) {
                // Only Exception is caught. The message sent back is e.toString(), which includes
                // the class name.
                uniffiCallStatus.code = UniffiRustCallStatus.UNIFFI_CALL_UNEXPECTED_ERROR
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
                // Copies the changed status fields into native memory so the native caller sees
                // the error.
                uniffiCallStatus.write()
            }
        }
    }

    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Removing the entry lets the listener be garbage collected; a second free of the same
            // handle throws.
            FfiConverterTypeWsListener.drop(handle)
        }
    }

    // Held here for the life of the process: the native side keeps its address.
    internal val vtable = UniffiVTableCallbackInterfaceWsListener(`onEvent`, uniffiFree)

    /**
     * Passes the vtable held above, so the native side keeps an address that stays valid.
     */
    internal fun register(lib: UniffiLib) {
        lib.uniffi_drasalor_core_fn_init_callback_vtable_wslistener(vtable)
    }
}
