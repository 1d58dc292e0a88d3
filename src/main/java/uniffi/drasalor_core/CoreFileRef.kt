/*
 * Declares the mutable file record passed to and from the native core; its nullable fields are
 * written with a presence tag before the value.
 */
package uniffi.drasalor_core

/**
 * Field order is the wire order FfiConverterTypeCoreFileRef reads and writes.
 */
data class CoreFileRef (
    var id: String, 
    var uniqueId: String, 
    var mime: String, 
    var sizeBytes: kotlin.ULong, 
    var w: kotlin.UInt?, 
    var h: kotlin.UInt?, 
    var durationMs: kotlin.UInt?, 
    var filename: String?, 
    var local: Boolean
) {
    public companion object
}
