/*
 * Adapts java.lang.ref.Cleaner to the UniffiCleaner interface and makes it what
 * UniffiCleaner.create returns.
 */
package uniffi.drasalor_core

import java.lang.ref.Cleaner

internal class JavaLangRefCleanable(val cleanable: Cleaner.Cleanable) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}

internal fun UniffiCleaner.Companion.create(): UniffiCleaner = JavaLangRefCleaner()
