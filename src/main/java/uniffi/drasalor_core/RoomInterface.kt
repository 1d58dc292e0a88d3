/*
 * Declares the six operations that Room implements; each implementation runs its native call
 * inside callWithPointer and converts the result with an FfiConverter.
 */
package uniffi.drasalor_core

interface RoomInterface {
    
    fun `applyRemote`(`changeB64`: kotlin.String): kotlin.Boolean
    
    fun `counterValue`(`key`: kotlin.String): kotlin.Long
    
    fun `incrementCounter`(`key`: kotlin.String, `by`: kotlin.Long): kotlin.String
    
    fun `put`(`key`: kotlin.String, `jsonValue`: kotlin.String): kotlin.String
    
    fun `snapshot`(): kotlin.ByteArray
    
    fun `snapshotJson`(): kotlin.String
    
    companion object
    
}
