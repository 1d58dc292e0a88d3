/*
 * Holds one channel within a conversation; id, conversationId, name and order are required, and
 * the rest default to null, zero or false.
 */
package uniffi.drasalor_core

data class CoreChannel (
    var id: String, 
    var conversationId: String, 
    var name: String, 
    var order: Int, 
    var icon: String? = null, 
    var unreadCount: kotlin.UInt = 0u, 
    var closed: Boolean = false, 
    var pinned: Boolean = false, 
    var archived: Boolean = false, 
    var createdBy: String? = null, 
    var activityAtMs: Long = 0L
) {
    public companion object
}
