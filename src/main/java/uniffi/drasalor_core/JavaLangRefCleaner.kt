/*
 * Registers cleanup tasks with one shared java.lang.ref.Cleaner, which runs each task once its
 * registered object becomes phantom reachable.
 */
package uniffi.drasalor_core

import java.lang.ref.Cleaner

/**
 * A cleaner that uses `java.lang.ref.Cleaner`.
 */
internal class JavaLangRefCleaner : UniffiCleaner {
    val cleaner = Cleaner.create()
    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable {
        return JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
    }
}
