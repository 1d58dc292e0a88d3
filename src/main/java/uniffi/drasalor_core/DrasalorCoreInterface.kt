package uniffi.drasalor_core

/**
 * @suppress
 */
public interface DrasalorCoreInterface {
    
    /**
     * The active language pack JSON.
     */
    fun activeLangpackJson(): String
    
    /**
     * The active language code.
     */
    fun activeLanguage(): String
    
    /**
     * Each list-based method has a JSON twin that carries the same data as a string.
     */
    fun conversations(): List<CoreConversation>
    
    /**
     * JSON form of [conversations].
     */
    fun conversationsJson(): String
    
    fun deleteMessages(conversationId: String, ids: List<String>)
    
    /**
     * JSON form of [deleteMessages].
     */
    fun deleteMessagesJson(conversationId: String, idsJson: String)
    
    fun flagsEnabled(key: String): Boolean
    
    fun flagsIngest(stateJson: String): String
    
    fun flagsOverrides(): String
    
    fun flagsRegistry(): String
    
    fun flagsResolved(): String
    
    /**
     * value is nullable, so a caller can pass true, false or null for a key. The result comes back
     * as a string.
     */
    fun flagsSetOverride(key: String, value: Boolean?): String
    
    fun langpackLoaded(): Boolean
    
    fun lastChannel(conversationId: String): String?
    
    fun loadCachedLanguage()
    
    fun loadChannels(conversationId: String): List<CoreChannel>
    
    /**
     * JSON form of [loadChannels].
     */
    fun loadChannelsJson(conversationId: String): String
    
    fun loadConvApps(conversationId: String): List<CoreConvApp>
    
    /**
     * JSON form of [loadConvApps].
     */
    fun loadConvAppsJson(conversationId: String): String
    
    fun messages(conversationId: String): List<CoreMessage>
    
    /**
     * JSON form of [messages].
     */
    fun messagesJson(conversationId: String): String
    
    /**
     * n is a Double, so fractional counts can be passed as well as whole numbers.
     */
    fun plural(key: String, n: Double, argsJson: String?): String
    
    fun profileCache(key: String): String?
    
    fun replaceConversations(convs: List<CoreConversation>)
    
    /**
     * JSON form of [replaceConversations].
     */
    fun replaceConversationsJson(json: String)
    
    fun replaceMessages(conversationId: String, msgs: List<CoreMessage>)
    
    /**
     * JSON form of [replaceMessages].
     */
    fun replaceMessagesJson(conversationId: String, json: String)
    
    fun saveChannels(conversationId: String, channels: List<CoreChannel>)
    
    /**
     * JSON form of [saveChannels].
     */
    fun saveChannelsJson(conversationId: String, channelsJson: String)
    
    fun saveConvApps(conversationId: String, apps: List<CoreConvApp>)
    
    /**
     * JSON form of [saveConvApps].
     */
    fun saveConvAppsJson(conversationId: String, appsJson: String)
    
    fun saveProfileCache(key: String, json: String)
    
    fun setFlagsDev(dev: Boolean)
    
    /**
     * This is the only suspending method here. Callers must invoke it from a coroutine.
     */
    suspend fun setLanguage(base: String, token: String, code: String)
    
    fun setLastChannel(conversationId: String, channelId: String?)
    
    fun t(key: String, argsJson: String?): String
    
    fun thread(conversationId: String, rootId: String): List<CoreMessage>
    
    /**
     * JSON form of [thread].
     */
    fun threadJson(conversationId: String, rootId: String): String
    
    fun upsertAccount(a: CoreAccount)
    
    /**
     * JSON form of [upsertAccount].
     */
    fun upsertAccountJson(json: String)
    
    fun upsertConversation(c: CoreConversation)
    
    /**
     * JSON form of [upsertConversation].
     */
    fun upsertConversationJson(json: String)
    
    /**
     * This returns nothing, while its JSON twin upsertMessageJson returns a String.
     */
    fun upsertMessage(m: CoreMessage)
    
    /**
     * JSON form of [upsertMessage].
     */
    fun upsertMessageJson(json: String): String
    
    /**
     * This is empty but lets extension functions be declared on DrasalorCoreInterface.Companion.
     */
    companion object
    
}
