/*
 * Converts a CoreAccount to and from a flat byte buffer by handing each of its eight fields, in
 * one fixed order, to the converter for that field's type. read, allocationSize and write all
 * follow the same order. The buffer carries no field names, so a field's position alone decides
 * which property it fills.
 */
package uniffi.drasalor_core

import java.nio.ByteBuffer

object FfiConverterTypeCoreAccount: FfiConverterRustBuffer<CoreAccount> {
    override fun read(buf: ByteBuffer): CoreAccount {
        // Arguments are passed by position, so this order must match the constructor's. The first
        // three are all strings, and swapping two of them would still compile but silently mix up
        // username, displayName and kind.
        return CoreAccount(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalTypeCoreFileRef.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: CoreAccount) = (
            FfiConverterString.allocationSize(value.username) +
            FfiConverterString.allocationSize(value.displayName) +
            FfiConverterString.allocationSize(value.kind) +
            FfiConverterOptionalTypeCoreFileRef.allocationSize(value.avatar) +
            FfiConverterOptionalString.allocationSize(value.parentUsername) +
            FfiConverterOptionalString.allocationSize(value.template) +
            FfiConverterOptionalString.allocationSize(value.language) +
            FfiConverterBoolean.allocationSize(value.verified)
    )

    override fun write(value: CoreAccount, buf: ByteBuffer) {
        FfiConverterString.write(value.username, buf)
        FfiConverterString.write(value.displayName, buf)
        FfiConverterString.write(value.kind, buf)
        FfiConverterOptionalTypeCoreFileRef.write(value.avatar, buf)
        FfiConverterOptionalString.write(value.parentUsername, buf)
        FfiConverterOptionalString.write(value.template, buf)
        FfiConverterOptionalString.write(value.language, buf)
        FfiConverterBoolean.write(value.verified, buf)
    }
}
