package com.drasalor.rn

/**
 * Lifecycle for the single private backdrop engine shared by every member.
 *
 * Plain `ArrayList` + nullable engine — no locks here; callers serialise access.
 */
class BackdropLife<M : Any, E : Any>(
    private val newEngine: () -> E,
    private val destroyEngine: (E) -> Unit,
) {
    private val list = ArrayList<M>(8)
    private var engine: E? = null

    /** Live member list (read for event routing / the notification mux). */
    val members: List<M>
        get() = list

    /**
     * Register [m]. Returns true when it was added. A duplicate join returns
     * false (no-op).
     */
    fun join(m: M): Boolean {
        if (m in list) return false
        list.add(m)
        return true
    }

    /**
     * Deregister [m]. Returns true when it was the LAST member; the shared
     * engine, if any, is destroyed then. Leaves the engine up (returns false)
     * while any member remains, and is a no-op for an unknown member.
     */
    fun leave(m: M): Boolean {
        // An unknown or already-removed member stops here, so a repeated leave never reaches the
        // teardown below.
        if (!list.remove(m)) return false
        if (list.isNotEmpty()) return false
        engine?.let {
            // The engine is cleared before destroyEngine runs. An engine() call made during
            // teardown therefore creates a new engine instead of handing out the one being
            // destroyed.
            engine = null
            destroyEngine(it)
        }
        return true
    }

    /**
     * The shared engine, created on demand. Every member gets this same
     * engine.
     */
    fun engine(): E {
        var e = engine
        if (e == null) {
            e = newEngine()
            engine = e
        }
        return e
    }
}
