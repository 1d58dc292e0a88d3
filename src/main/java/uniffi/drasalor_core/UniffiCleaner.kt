/*
 * Registers a cleanup Runnable for an object; Room calls clean() once its call counter reaches
 * zero.
 */
package uniffi.drasalor_core

interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): Cleanable

    companion object
}
