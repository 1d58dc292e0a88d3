/*
 * Reuses the generic callback-interface converter for WsListener, adding no behaviour.
 */
package uniffi.drasalor_core

public object FfiConverterTypeWsListener: FfiConverterCallbackInterface<WsListener>()
