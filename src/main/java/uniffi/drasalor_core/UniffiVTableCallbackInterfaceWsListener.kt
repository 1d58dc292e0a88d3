package uniffi.drasalor_core

import com.sun.jna.Structure

/**
 * The listener vtable the native side keeps a pointer to: one function per WsListener method,
 * then the function that drops a listener handle.
 */
@Structure.FieldOrder("onEvent", "uniffiFree")
internal open class UniffiVTableCallbackInterfaceWsListener(
    @JvmField internal var `onEvent`: UniffiCallbackInterfaceWsListenerMethod0? = null,
    @JvmField internal var `uniffiFree`: UniffiCallbackInterfaceFree? = null,
) : Structure()
