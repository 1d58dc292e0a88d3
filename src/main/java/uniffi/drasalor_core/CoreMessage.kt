/*
 * Declares the mutable message record exchanged with the native core. The sender is a nested
 * CoreAccount record, and five nullable fields are each written with a presence tag.
 */
package uniffi.drasalor_core

/**
 * Field order is the wire order FfiConverterTypeCoreMessage reads and writes.
 */
data class CoreMessage (
    var id: String, 
    var conversationId: String, 
    var sender: CoreAccount, 
    var content: String, 
    var createdAtMs: Long, 
    var createdAtUs: Long, 
    var finalizedAtMs: Long?, 
    var clientMsgId: String?, 
    var threadRootId: String?, 
    var channelId: String?, 
    var payload: String?
) {
    public companion object
}
