package uniffi.drasalor_core

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class Room : Disposable, AutoCloseable, RoomInterface
{

  protected val pointer: Pointer?
  protected val cleanable: UniffiCleaner.Cleanable

  private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
  // Starts at 1 for the object's own reference. destroy removes that reference, each in-flight
  // call adds one, and reaching 0 frees the native object.
  private val callCounter: AtomicLong = AtomicLong(1L)

  constructor(pointer: Pointer) {
    this.pointer = pointer
    this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
  }

  /**
   * This constructor can be used to instantiate a fake object. Any
   * attempt to actually use an object constructed this way will fail as there is no
   * connected Rust object.
   */
  @Suppress("UNUSED_PARAMETER")
  constructor(noPointer: NoPointer) {
    this.pointer = null
    // pointer was set to null just above, so this clean action has nothing to free.
    this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
  }

  override fun destroy() {
    // Only allow a single call to this method.
    if (this.wasDestroyed.compareAndSet(false, true)) {
      // This decrement always matches the initial count of 1 given at creation time.
      if (this.callCounter.decrementAndGet() == 0L) {
        // If calls are still in flight, the last one to finish frees the object instead.
        cleanable.clean()
      }
    }
  }

  // Repeated close is harmless, because destroy acts only on its first call.
  @Synchronized
  override fun close() {
    this.destroy()
  }

  internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
    // Check and increment the call counter, to keep the object alive.
    // This needs a compare-and-set retry loop in case of concurrent updates.
    do {
      val c = this.callCounter.get()
      // Zero means the native object was already freed and must never be revived.
      if (c == 0L) {
        throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
      }
      // Stop before c + 1 wraps around to Long.MIN_VALUE.
      if (c == Long.MAX_VALUE) {
        throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
      }
    } while (! this.callCounter.compareAndSet(c, c + 1L))
    // Now we can safely do the method call without the pointer being freed concurrently.
    try {
      // The native call receives a cloned pointer, not this.pointer itself.
      return block(this.uniffiClonePointer())
    } finally {
      // This decrement always matches the increment we performed above.
      if (this.callCounter.decrementAndGet() == 0L) {
          // Reached when destroy ran while this call was in progress.
          cleanable.clean()
      }
    }
  }

  // Use a static inner class instead of a closure so as not to accidentally
  // capture `this` as part of the cleanable's action.
  private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
    override fun run() {
      // Null only for objects built with NoPointer, so there is nothing to free.
      pointer?.let { ptr ->
        uniffiRustCall { status ->
          UniffiLib.INSTANCE.uniffi_drasalor_core_fn_free_room(ptr, status)
        }
      }
    }
  }

  fun uniffiClonePointer(): Pointer {
    return uniffiRustCall() { status ->
      UniffiLib.INSTANCE.uniffi_drasalor_core_fn_clone_room(pointer!!, status)!!
    }
  }

  // Each method lowers its arguments, calls native code inside callWithPointer, then lifts the
  // result.
  override fun `applyRemote`(`changeB64`: kotlin.String): kotlin.Boolean =
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_room_apply_remote(
        it,
      FfiConverterString.lower(`changeB64`),
        _status)
}
    }.let {
        FfiConverterBoolean.lift(it)
    }

    override fun `counterValue`(`key`: kotlin.String): kotlin.Long =
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_room_counter_value(
        it,
      FfiConverterString.lower(`key`),
        _status)
}
    }.let {
        FfiConverterLong.lift(it)
    }

    override fun `incrementCounter`(`key`: kotlin.String, `by`: kotlin.Long): kotlin.String =
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_room_increment_counter(
        it,
      FfiConverterString.lower(`key`),
      FfiConverterLong.lower(`by`),
        _status)
}
    }.let {
        FfiConverterString.lift(it)
    }

    override fun `put`(`key`: kotlin.String, `jsonValue`: kotlin.String): kotlin.String =
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_room_put(
        it,
      FfiConverterString.lower(`key`),
      FfiConverterString.lower(`jsonValue`),
        _status)
}
    }.let {
        FfiConverterString.lift(it)
    }

    override fun `snapshot`(): kotlin.ByteArray =
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_room_snapshot(
        it,
        _status)
}
    }.let {
        FfiConverterByteArray.lift(it)
    }

    override fun `snapshotJson`(): kotlin.String =
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_room_snapshot_json(
        it,
        _status)
}
    }.let {
        FfiConverterString.lift(it)
    }

    companion object {
        // Opens a room from an optional snapshot for the given actor.
        fun `open`(`snapshot`: kotlin.ByteArray?, `actorHex`: kotlin.String): Room {
            return FfiConverterTypeRoom.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_drasalor_core_fn_constructor_room_open(
      FfiConverterOptionalByteArray.lower(`snapshot`),
      FfiConverterString.lower(`actorHex`),
        _status)
})
        }
    }
}
