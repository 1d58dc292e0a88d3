/*
 * Holds an app's id, position and JSON entry; order defaults to 0.
 */
package uniffi.drasalor_core

data class CoreConvApp (
    var appId: String, 
    var order: Int = 0, 
    var entryJson: String
) {
    public companion object
}
