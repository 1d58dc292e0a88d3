/*
 * Reads and writes a CoreConvApp as a string, an Int and a string, in the same order in all three
 * methods, so position alone tells appId and entryJson apart on read.
 */
package uniffi.drasalor_core

import java.nio.ByteBuffer

object FfiConverterTypeCoreConvApp: FfiConverterRustBuffer<CoreConvApp> {
    override fun read(buf: ByteBuffer): CoreConvApp {
        return CoreConvApp(
            FfiConverterString.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: CoreConvApp) = (
            FfiConverterString.allocationSize(value.appId) +
            FfiConverterInt.allocationSize(value.order) +
            FfiConverterString.allocationSize(value.entryJson)
    )

    override fun write(value: CoreConvApp, buf: ByteBuffer) {
        FfiConverterString.write(value.appId, buf)
        FfiConverterInt.write(value.order, buf)
        FfiConverterString.write(value.entryJson, buf)
    }
}
