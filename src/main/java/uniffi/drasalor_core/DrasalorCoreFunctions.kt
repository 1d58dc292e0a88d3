/*
 * Exposes the native core's top-level functions to Kotlin. Each call lowers its String arguments
 * into RustBuffers, calls the matching UniffiLib entry point with a call-status out parameter, and
 * lifts the result back into a String or a handle. The WithError variants turn an error status
 * into CoreException. rpc is asynchronous: it starts a native future and suspends until that
 * future completes. connectWs lowers the listener into a handle, so the listener stays reachable
 * until the native side frees that handle.
 */
package uniffi.drasalor_core

/**
 * The crate's version.
 */
fun `coreVersion`(): kotlin.String =
    FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_drasalor_core_fn_func_core_version(_status)
})

/**
 * Seals payloadJson to each device in recipientsJson; returns the sealed boxes as JSON.
 */
@Throws(CoreException::class)
fun `vaultSealForDevices`(`recipientsJson`: kotlin.String, `payloadJson`: kotlin.String): kotlin.String =
    FfiConverterString.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_drasalor_core_fn_func_vault_seal_for_devices(
      FfiConverterString.lower(`recipientsJson`),
      FfiConverterString.lower(`payloadJson`),
        _status)
})

/**
 * Sends body for method to the backend at base with the bearer token; returns the response body.
 */
@Throws(CoreException::class)
suspend fun `rpc`(`base`: kotlin.String, `token`: kotlin.String, `method`: kotlin.String, `body`: kotlin.String): kotlin.String {
    // The native call returns a future handle at once. uniffiRustCallAsync drives it with the poll
    // function, fetches the result with complete and releases it with free. The buffer is lifted
    // into a String, and error statuses are mapped through CoreException.ErrorHandler.
    return uniffiRustCallAsync(
        UniffiLib.INSTANCE.uniffi_drasalor_core_fn_func_rpc(
            FfiConverterString.lower(`base`),
            FfiConverterString.lower(`token`),
            FfiConverterString.lower(`method`),
            FfiConverterString.lower(`body`)
        ),
        { future, callback, continuation -> UniffiLib.INSTANCE.ffi_drasalor_core_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.INSTANCE.ffi_drasalor_core_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.INSTANCE.ffi_drasalor_core_rust_future_free_rust_buffer(future) },
        { FfiConverterString.lift(it) },
        CoreException.ErrorHandler,
    )
}

/**
 * Opens a WebSocket to url; every text message reaches listener.onEvent.
 */
@Throws(CoreException::class)
fun `connectWs`(`url`: kotlin.String, `listener`: WsListener): WsHandle =
    FfiConverterTypeWsHandle.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.INSTANCE.uniffi_drasalor_core_fn_func_connect_ws(
      FfiConverterString.lower(`url`),
      FfiConverterTypeWsListener.lower(`listener`),
        _status)
})
