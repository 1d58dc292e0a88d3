/*
 * Owns a native socket handle whose lifetime is reference counted. The object itself holds one
 * count, and each callWithPointer holds another while its block runs. Whichever of destroy or the
 * last finishing call drops the count to zero runs the cleanable, which frees the native handle.
 * The registered cleaner does the same if the object is collected without destroy, and each native
 * method gets its own cloned pointer.
 */
package uniffi.drasalor_core

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * An open socket from connectWs. stop() closes it; destroy() (or the cleaner) frees the handle.
 */
open class WsHandle : Disposable, AutoCloseable {

  protected val pointer: Pointer
  protected val cleanable: UniffiCleaner.Cleanable

  private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
  // Same counting as Room: 1 for the object itself, plus one per call in flight.
  private val callCounter: AtomicLong = AtomicLong(1L)

  constructor(pointer: Pointer) {
    this.pointer = pointer
    // The clean action captures only the pointer, not this object, so the object can still become
    // unreachable and be collected.
    this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
  }

  override fun destroy() {
    // Only the first destroy gives up the object's own count; later calls do nothing.
    if (this.wasDestroyed.compareAndSet(false, true)) {
      if (this.callCounter.decrementAndGet() == 0L) {
        cleanable.clean()
      }
    }
  }

  @Synchronized
  override fun close() {
    this.destroy()
  }

  internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
    // Takes a count by compare-and-set and refuses once the count has reached 0. For example, with
    // the counter at 1 a call raises it to 2, a destroy during that call drops it to 1, and the
    // call's finally block drops it to 0 and frees the handle.
    do {
      val c = this.callCounter.get()
      if (c == 0L) {
        throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
      }
    } while (! this.callCounter.compareAndSet(c, c + 1L))
    try {
      return block(this.uniffiClonePointer())
    } finally {
      if (this.callCounter.decrementAndGet() == 0L) {
          cleanable.clean()
      }
    }
  }

  private class UniffiCleanAction(private val pointer: Pointer) : Runnable {
    override fun run() {
      uniffiRustCall { status ->
        UniffiLib.INSTANCE.uniffi_drasalor_core_fn_free_wshandle(pointer, status)
      }
    }
  }

  fun uniffiClonePointer(): Pointer {
    return uniffiRustCall() { status ->
      UniffiLib.INSTANCE.uniffi_drasalor_core_fn_clone_wshandle(pointer, status)
    }!!
  }

  /**
   * Closes the socket; the handle itself still needs destroy().
   */
  fun stop() =
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_wshandle_close(it, _status)
}
    }
}
