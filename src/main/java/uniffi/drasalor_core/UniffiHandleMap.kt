/*
 * Keeps a thread-safe table from counter-issued handles to objects, so native code can refer to
 * Kotlin objects by number.
 */
package uniffi.drasalor_core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Hands Kotlin objects to the native side as Long handles (never 0) and finds them again.
 */
internal class UniffiHandleMap<T : Any> {
    private val map = ConcurrentHashMap<Long, T>()
    private val counter = AtomicLong(0)

    /**
     * The first handle is 1, and later handles keep counting up, so a stale handle misses rather
     * than finding a newer object.
     */
    fun insert(obj: T): Long = counter.incrementAndGet().also { map[it] = obj }

    /**
     * Throws InternalException for an unknown or already removed handle.
     */
    fun get(handle: Long): T = map[handle] ?: throw InternalException("UniffiHandleMap.get: Invalid handle")

    /**
     * Returns the removed object; removing the same handle twice throws.
     */
    fun remove(handle: Long): T = map.remove(handle) ?: throw InternalException("UniffiHandleMap: Invalid handle")
}
