/*
 * A JNA structure that pairs a Long handle with a nullable free callback, with the fields laid out
 * in that order.
 */
package uniffi.drasalor_core

import com.sun.jna.Structure

@Structure.FieldOrder("handle", "free")
open class UniffiForeignFuture(
    @JvmField internal var `handle`: Long = 0L,
    @JvmField internal var `free`: UniffiForeignFutureFree? = null,
) : Structure() {
    internal class UniffiByValue(
        `handle`: Long = 0L,
        `free`: UniffiForeignFutureFree? = null,
    ): UniffiForeignFuture(`handle`,`free`,), Structure.ByValue

   /**
    * Copies both fields, so this structure ends up sharing the other one's free callback.
    */
   internal fun uniffiSetValue(other: UniffiForeignFuture) {
        `handle` = other.`handle`
        `free` = other.`free`
   }

}
