package uniffi.drasalor_core

import java.nio.ByteBuffer

public object FfiConverterTypeCoreError : FfiConverterRustBuffer<CoreException> {
    override fun read(buf: ByteBuffer): CoreException {
        // The leading Int selects the variant, and 1 is Db. Any other tag throws, because the
        // remaining bytes cannot be interpreted.
        return when(buf.getInt()) {
            1 -> CoreException.Db(FfiConverterString.read(buf))
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: CoreException): ULong {
        return when(value) {
            is CoreException.Db -> (
                    // Add the size for the Int that specifies the variant plus the size needed for all fields
                    4UL
                    + FfiConverterString.allocationSize(value.v1)
                    )
        }
    }

    override fun write(value: CoreException, buf: ByteBuffer) {
        when(value) {
            is CoreException.Db -> {
                // This tag must equal the one read expects for Db. A new variant needs its own tag
                // in read, write and allocationSize.
                buf.putInt(1)
                FfiConverterString.write(value.v1, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}
