/*
 * Turns a native future into coroutine suspension. Each poll parks the coroutine in a
 * CancellableContinuation that is kept in the shared handle map under a Long handle. The native
 * side later calls uniffiRustFutureContinuationCallbackImpl with that handle, which removes the
 * continuation and resumes it with the poll result. uniffiRustCallAsync repeats this until the
 * result is ready, then completes the future, lifts the result and frees the future.
 */
package uniffi.drasalor_core

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Called by the native side with the data passed to poll and the poll result: 0 when the future
 * is ready, anything else to poll again.
 */
interface UniffiRustFutureContinuationCallback : com.sun.jna.Callback {
    fun callback(data: Long, pollResult: Byte)
}

internal const val UNIFFI_RUST_FUTURE_POLL_READY: Byte = 0

internal val uniffiContinuationHandleMap = UniffiHandleMap<CancellableContinuation<Byte>>()

internal object uniffiRustFutureContinuationCallbackImpl : UniffiRustFutureContinuationCallback {
    override fun callback(data: Long, pollResult: Byte) {
        // Removing before resuming means each handle resumes its continuation once, and the
        // resumed byte becomes the value of suspendCancellableCoroutine in the poll loop.
        uniffiContinuationHandleMap.remove(data).resume(pollResult)
    }
}

/**
 * Polls rustFuture until it is ready, completes it (throwing what the status reports) and frees
 * it exactly once, also when the coroutine is cancelled or complete throws.
 */
internal suspend fun <T, F, E : Exception> uniffiRustCallAsync(
    rustFuture: Long,
    pollFunc: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit,
    completeFunc: (Long, UniffiRustCallStatus) -> F,
    freeFunc: (Long) -> Unit,
    liftFunc: (F) -> T,
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
): T {
    try {
        do {
            val pollResult = suspendCancellableCoroutine<Byte> { continuation ->
                pollFunc(rustFuture, uniffiRustFutureContinuationCallbackImpl, uniffiContinuationHandleMap.insert(continuation))
            }
        } while (pollResult != UNIFFI_RUST_FUTURE_POLL_READY)
        return liftFunc(uniffiRustCallWithError(errorHandler) { status -> completeFunc(rustFuture, status) })
    } finally {
        freeFunc(rustFuture)
    }
}
