/*
 * Serializes a CoreFileRef to and from a ByteBuffer as nine fields in a fixed order: three
 * strings, an unsigned 64-bit size, three optional unsigned ints, an optional string and a
 * boolean. read rebuilds the object positionally, allocationSize sums each field's encoded size so
 * a buffer can be sized before write, and write emits the fields in the same order read consumes
 * them.
 */
package uniffi.drasalor_core

import java.nio.ByteBuffer

public object FfiConverterTypeCoreFileRef: FfiConverterRustBuffer<CoreFileRef> {
  override fun read(buf: ByteBuffer): CoreFileRef {
    // Arguments are positional, so their order must match both the constructor's parameter order
    // and the order write uses.
    return CoreFileRef(
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterULong.read(buf),
      FfiConverterOptionalUInt.read(buf),
      FfiConverterOptionalUInt.read(buf),
      FfiConverterOptionalUInt.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterBoolean.read(buf),
    )
  }

  override fun allocationSize(value: CoreFileRef) = (
      FfiConverterString.allocationSize(value.`id`) +
      FfiConverterString.allocationSize(value.`uniqueId`) +
      FfiConverterString.allocationSize(value.`mime`) +
      FfiConverterULong.allocationSize(value.`sizeBytes`) +
      FfiConverterOptionalUInt.allocationSize(value.`w`) +
      FfiConverterOptionalUInt.allocationSize(value.`h`) +
      FfiConverterOptionalUInt.allocationSize(value.`durationMs`) +
      FfiConverterOptionalString.allocationSize(value.`filename`) +
      FfiConverterBoolean.allocationSize(value.`local`)
  )

  override fun write(value: CoreFileRef, buf: ByteBuffer) {
    FfiConverterString.write(value.`id`, buf)
    FfiConverterString.write(value.`uniqueId`, buf)
    FfiConverterString.write(value.`mime`, buf)
    FfiConverterULong.write(value.`sizeBytes`, buf)
    FfiConverterOptionalUInt.write(value.`w`, buf)
    FfiConverterOptionalUInt.write(value.`h`, buf)
    FfiConverterOptionalUInt.write(value.`durationMs`, buf)
    FfiConverterOptionalString.write(value.`filename`, buf)
    FfiConverterBoolean.write(value.`local`, buf)
  }
}
