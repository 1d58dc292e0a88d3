/*
 * Declares the single release hook that native-backed objects implement.
 */
package uniffi.drasalor_core

/**
 * An object holding native resources that destroy releases.
 */
interface Disposable {
    fun destroy()
}
