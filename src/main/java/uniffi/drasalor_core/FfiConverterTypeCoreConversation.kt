/*
 * Serializes a CoreConversation into a byte buffer field by field and rebuilds it from one,
 * handing each of its twenty fields to the matching type converter, including nested converters
 * for the participant account list and the optional messages. read, allocationSize and write must
 * name the fields in one shared order, because the bytes carry no labels and read assigns values
 * purely by position. allocationSize gives the space write will use, and write then puts each
 * field in turn.
 */
package uniffi.drasalor_core

import java.nio.ByteBuffer

object FfiConverterTypeCoreConversation: FfiConverterRustBuffer<CoreConversation> {
    override fun read(buf: ByteBuffer): CoreConversation {
        // Seven booleans, three UInts, two optional messages and four optional strings share types
        // with their neighbours. A misplaced line here compiles yet puts, for instance,
        // memberEditInfo's value into memberAddBots, so keep this list in step with write and the
        // constructor.
        return CoreConversation(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterSequenceTypeCoreAccount.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterOptionalTypeCoreMessage.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterOptionalTypeCoreMessage.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * The fixed part is one Long (8), three UInts (12) and seven Booleans (7), making 27 bytes.
     * The rest depends on the strings, the participant list and whether each optional message is
     * present.
     */
    override fun allocationSize(value: CoreConversation) = (
            FfiConverterString.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.kind) +
            FfiConverterOptionalString.allocationSize(value.title) +
            FfiConverterSequenceTypeCoreAccount.allocationSize(value.participants) +
            FfiConverterLong.allocationSize(value.updatedAtMs) +
            FfiConverterUInt.allocationSize(value.unreadCount) +
            FfiConverterOptionalTypeCoreMessage.allocationSize(value.lastMessage) +
            FfiConverterBoolean.allocationSize(value.unreadMention) +
            FfiConverterBoolean.allocationSize(value.isForum) +
            FfiConverterBoolean.allocationSize(value.forumMemberChannels) +
            FfiConverterBoolean.allocationSize(value.memberAddMembers) +
            FfiConverterBoolean.allocationSize(value.memberEditInfo) +
            FfiConverterBoolean.allocationSize(value.memberAddBots) +
            FfiConverterUInt.allocationSize(value.channelUnread) +
            FfiConverterBoolean.allocationSize(value.channelUnreadMention) +
            FfiConverterUInt.allocationSize(value.channelMutedUnread) +
            FfiConverterOptionalTypeCoreMessage.allocationSize(value.latestMessage) +
            FfiConverterOptionalString.allocationSize(value.latestChannelId) +
            FfiConverterOptionalString.allocationSize(value.latestChannelName) +
            FfiConverterOptionalString.allocationSize(value.latestChannelIcon)
    )

    /**
     * Each nested value is written inline at its position in the same buffer. Any change to how
     * CoreAccount or CoreMessage is encoded therefore shifts every later field here as well.
     */
    override fun write(value: CoreConversation, buf: ByteBuffer) {
        FfiConverterString.write(value.id, buf)
        FfiConverterString.write(value.kind, buf)
        FfiConverterOptionalString.write(value.title, buf)
        FfiConverterSequenceTypeCoreAccount.write(value.participants, buf)
        FfiConverterLong.write(value.updatedAtMs, buf)
        FfiConverterUInt.write(value.unreadCount, buf)
        FfiConverterOptionalTypeCoreMessage.write(value.lastMessage, buf)
        FfiConverterBoolean.write(value.unreadMention, buf)
        FfiConverterBoolean.write(value.isForum, buf)
        FfiConverterBoolean.write(value.forumMemberChannels, buf)
        FfiConverterBoolean.write(value.memberAddMembers, buf)
        FfiConverterBoolean.write(value.memberEditInfo, buf)
        FfiConverterBoolean.write(value.memberAddBots, buf)
        FfiConverterUInt.write(value.channelUnread, buf)
        FfiConverterBoolean.write(value.channelUnreadMention, buf)
        FfiConverterUInt.write(value.channelMutedUnread, buf)
        FfiConverterOptionalTypeCoreMessage.write(value.latestMessage, buf)
        FfiConverterOptionalString.write(value.latestChannelId, buf)
        FfiConverterOptionalString.write(value.latestChannelName, buf)
        FfiConverterOptionalString.write(value.latestChannelIcon, buf)
    }
}
