/*
 * Serializes a CoreMessage to and from a ByteBuffer as eleven fields in a fixed order. The sender
 * goes through the CoreAccount converter, so its bytes sit inline between conversationId and
 * content. read consumes fields in exactly the order write produces them, and allocationSize adds
 * each field's encoded size, including the nested account, so a buffer can be sized before write.
 */
package uniffi.drasalor_core

import java.nio.ByteBuffer

public object FfiConverterTypeCoreMessage: FfiConverterRustBuffer<CoreMessage> {
  override fun read(buf: ByteBuffer): CoreMessage {
    return CoreMessage(
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterTypeCoreAccount.read(buf),
      FfiConverterString.read(buf),
      FfiConverterLong.read(buf),
      FfiConverterLong.read(buf),
      FfiConverterOptionalLong.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
    )
  }

  /**
   * This must list the same fields as write, or the buffer ends up too small for write.
   */
  override fun allocationSize(value: CoreMessage) = (
      FfiConverterString.allocationSize(value.`id`) +
      FfiConverterString.allocationSize(value.`conversationId`) +
      FfiConverterTypeCoreAccount.allocationSize(value.`sender`) +
      FfiConverterString.allocationSize(value.`content`) +
      FfiConverterLong.allocationSize(value.`createdAtMs`) +
      FfiConverterLong.allocationSize(value.`createdAtUs`) +
      FfiConverterOptionalLong.allocationSize(value.`finalizedAtMs`) +
      FfiConverterOptionalString.allocationSize(value.`clientMsgId`) +
      FfiConverterOptionalString.allocationSize(value.`threadRootId`) +
      FfiConverterOptionalString.allocationSize(value.`channelId`) +
      FfiConverterOptionalString.allocationSize(value.`payload`)
  )

  /**
   * Reordering lines here without the same change in read misassigns bytes: createdAtMs and
   * createdAtUs, both Longs, would silently swap.
   */
  override fun write(value: CoreMessage, buf: ByteBuffer) {
    FfiConverterString.write(value.`id`, buf)
    FfiConverterString.write(value.`conversationId`, buf)
    FfiConverterTypeCoreAccount.write(value.`sender`, buf)
    FfiConverterString.write(value.`content`, buf)
    FfiConverterLong.write(value.`createdAtMs`, buf)
    FfiConverterLong.write(value.`createdAtUs`, buf)
    FfiConverterOptionalLong.write(value.`finalizedAtMs`, buf)
    FfiConverterOptionalString.write(value.`clientMsgId`, buf)
    FfiConverterOptionalString.write(value.`threadRootId`, buf)
    FfiConverterOptionalString.write(value.`channelId`, buf)
    FfiConverterOptionalString.write(value.`payload`, buf)
  }
}
