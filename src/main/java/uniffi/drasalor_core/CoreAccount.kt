/*
 * Holds an account's identity and profile; verified defaults to false, and avatar, parent
 * username, template and language may be null.
 */
package uniffi.drasalor_core

data class CoreAccount (
    var username: String, 
    var displayName: String, 
    var kind: String, 
    var avatar: CoreFileRef?, 
    var parentUsername: String?, 
    var template: String?, 
    var language: String?, 
    var verified: Boolean = false
) {
    public companion object
}
