/*
 * Holds one conversation as a mutable data class: its id, kind, optional title, participants,
 * update time in milliseconds, unread count and optional last message, plus forum, permission and
 * channel fields.
 */
package uniffi.drasalor_core

/**
 * Every field from unreadMention onward has a default (false, 0u or null), so a caller can build
 * one from the first seven values alone.
 */
data class CoreConversation (
    var `id`: kotlin.String, 
    var `kind`: kotlin.String, 
    var `title`: kotlin.String?, 
    var `participants`: List<CoreAccount>, 
    var `updatedAtMs`: kotlin.Long, 
    var `unreadCount`: kotlin.UInt, 
    var `lastMessage`: CoreMessage?, 
    var `unreadMention`: kotlin.Boolean = false, 
    var `isForum`: kotlin.Boolean = false, 
    var `forumMemberChannels`: kotlin.Boolean = false, 
    var `memberAddMembers`: kotlin.Boolean = false, 
    var `memberEditInfo`: kotlin.Boolean = false, 
    var `memberAddBots`: kotlin.Boolean = false, 
    var `channelUnread`: kotlin.UInt = 0u, 
    var `channelUnreadMention`: kotlin.Boolean = false, 
    var `channelMutedUnread`: kotlin.UInt = 0u, 
    var `latestMessage`: CoreMessage? = null, 
    var `latestChannelId`: kotlin.String? = null, 
    var `latestChannelName`: kotlin.String? = null, 
    var `latestChannelIcon`: kotlin.String? = null
) {
    /**
     * The empty companion gives extension functions a place to attach.
     */
    companion object
}
