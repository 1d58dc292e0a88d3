package com.drasalor.rn

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import uniffi.drasalor_core.CoreException
import uniffi.drasalor_core.DrasalorCore
import uniffi.drasalor_core.Room
import uniffi.drasalor_core.WsHandle
import uniffi.drasalor_core.WsListener

/**
 * DrasalorCore RN bridge — Android.
 *
 * Store RPCs serialize on [storeLane] (single thread — the calls stay
 * totally ordered), network work runs on [netScope] (`Dispatchers.IO`).
 * Every promise is settled on its lane, off the JS thread.
 */
class DrasalorCoreModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JS looks the module up by this name.
     */
    override fun getName(): String = NAME

    // readable synchronously from JS
    override fun getConstants(): MutableMap<String, Any> = hashMapOf(
        "appSupportDir" to reactApplicationContext.noBackupFilesDir.absolutePath,
    )

    /** The single store lane: every store RPC body runs HERE, never on the
     * JS thread and never interleaved. One thread preserves call order. */
    private val storeLane: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "drasalor-core-store")
    }

    /** Scope for the core's NETWORK work (rpc, setLanguage): IO pool, off
     * the store lane. */
    private val netScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Teardown goes sockets, then rooms, then cores, and each registry is emptied. Later calls
     * with old ids reject as not open, and close calls resolve null.
     */
    override fun invalidate() {
        sockets.values.forEach { it.stop(); it.destroy() }
        sockets.clear()
        rooms.values.forEach { it.destroy() }
        rooms.clear()
        cores.values.forEach { it.destroy() }
        cores.clear()
        super.invalidate()
    }

    // --- handle registries ------------------------------------------------

    private val cores = ConcurrentHashMap<Int, DrasalorCore>()
    /**
     * Concurrent maps are needed because sockets, setLanguage and invalidate touch these
     * registries from threads other than the store lane.
     */
    private val rooms = ConcurrentHashMap<Int, Room>()
    private val sockets = ConcurrentHashMap<Int, WsHandle>()
    private val nextId = AtomicInteger(1)

    /**
     * The throw is caught by onLane and becomes a rejection under the calling method's code.
     */
    private fun core(coreId: Int): DrasalorCore =
        cores[coreId] ?: throw IllegalStateException("core handle $coreId is not open")

    private fun room(id: Int): Room =
        rooms[id] ?: throw IllegalStateException("room $id is not open")

    // --- error mapping ----------------------------------------------------

    fun errMsg(e: Exception): String? = when (e) {
        is CoreException.Db -> e.v1
        else -> e.message
    }

    // --- event emitter ----------------------------------------------------

    @ReactMethod
    fun addListener(eventName: String) { /* required by NativeEventEmitter */ }

    @ReactMethod
    fun removeListeners(count: Int) { /* required by NativeEventEmitter */ }

    // --- lifecycle --------------------------------------------------------

    /** write: open, close */
    @ReactMethod fun open(dbPath: String, promise: Promise) = onLane(promise, "open") {
        // Opening on the lane orders handle creation with every other store call.
        val core = DrasalorCore.open(dbPath)
        // One counter serves cores, rooms and sockets, so an id is unique across all three
        // registries and is never reused. It starts at 1.
        val handle = nextId.getAndIncrement()
        cores[handle] = core
        handle as Any?
    }
    @ReactMethod fun close(coreId: Int, promise: Promise) = onLane(promise, "close") {
        // Closing an unknown or already-closed handle resolves with null. Running on the lane
        // orders the close after store calls already queued for it.
        cores.remove(coreId)?.destroy()
        null as Any?
    }

    // --- read-only sync statics -----------------------------------------

    @ReactMethod fun coreVersion(promise: Promise) = onLane(promise, "coreVersion") { uniffi.drasalor_core.coreVersion() as Any? }

    // --- sealed-sender core: vault ----------------------------------------

    @ReactMethod fun vaultSealForDevices(recipientsJson: String, payloadJson: String, promise: Promise) =
        onLane(promise, "vaultSealForDevices") { uniffi.drasalor_core.vaultSealForDevices(recipientsJson, payloadJson) as Any? }

    // --- store ------------------------------------------------------------

    /** write: upsert/replace/delete; read: messages/thread/conversations/… */
    @ReactMethod fun upsertMessage(coreId: Int, json: String, promise: Promise) = onLane(promise, "upsertMessage") { core(coreId).upsertMessage(json) as Any? }
    @ReactMethod fun upsertConversation(coreId: Int, json: String, promise: Promise) = onLane(promise, "upsertConversation") { core(coreId).upsertConversation(json) as Any? }
    @ReactMethod fun upsertAccount(coreId: Int, json: String, promise: Promise) = onLane(promise, "upsertAccount") { core(coreId).upsertAccount(json) as Any? }
    @ReactMethod fun replaceConversations(coreId: Int, json: String, promise: Promise) = onLane(promise, "replaceConversations") { core(coreId).replaceConversations(json) as Any? }
    @ReactMethod fun replaceMessages(coreId: Int, conv: String, json: String, promise: Promise) = onLane(promise, "replaceMessages") { core(coreId).replaceMessages(conv, json) as Any? }
    @ReactMethod fun deleteMessages(coreId: Int, conv: String, idsJson: String, promise: Promise) = onLane(promise, "deleteMessages") { core(coreId).deleteMessages(conv, idsJson) as Any? }
    @ReactMethod fun messages(coreId: Int, conv: String, promise: Promise) = onLane(promise, "messages") { core(coreId).messages(conv) as Any? }
    @ReactMethod fun thread(coreId: Int, conv: String, root: String, promise: Promise) = onLane(promise, "thread") { core(coreId).thread(conv, root) as Any? }
    @ReactMethod fun conversations(coreId: Int, promise: Promise) = onLane(promise, "conversations") { core(coreId).conversations() as Any? }

    // --- i18n -------------------------------------------------------------

    /** read: t/plural/activeLangpackJson/activeLanguage/langpackLoaded */
    @ReactMethod fun t(coreId: Int, key: String, argsJson: String?, promise: Promise) = onLane(promise, "t") { core(coreId).t(key, argsJson) }
    /**
     * JS numbers arrive as Double. toLong truncates toward zero (2.9 becomes 2, -2.9 becomes -2),
     * NaN becomes 0, and out-of-range values clamp to the Long limits.
     */
    @ReactMethod fun plural(coreId: Int, key: String, n: Double, argsJson: String?, promise: Promise) =
        onLane(promise, "plural") { core(coreId).plural(key, n.toLong(), argsJson) }
    @ReactMethod fun activeLangpackJson(coreId: Int, promise: Promise) =
        onLane(promise, "activeLangpackJson") { core(coreId).activeLangpackJson() as Any? }
    @ReactMethod fun activeLanguage(coreId: Int, promise: Promise) = onLane(promise, "activeLanguage") { core(coreId).activeLanguage() as Any? }
    @ReactMethod fun langpackLoaded(coreId: Int, promise: Promise) =
        onLane(promise, "langpackLoaded") { core(coreId).langpackLoaded() }
    @ReactMethod fun loadCachedLanguage(coreId: Int, promise: Promise) = onLane(promise, "loadCachedLanguage") { core(coreId).loadCachedLanguage() }

    // --- feature flags ----------------------------------------------------

    /** write: setFlagsDev/flagsIngest/flagsSetOverride; read: flagsRegistry/
     * flagsResolved/flagsEnabled/flagsOverrides */
    @ReactMethod fun setFlagsDev(coreId: Int, dev: Boolean, promise: Promise) = onLane(promise, "setFlagsDev") { core(coreId).setFlagsDev(dev) as Any? }
    @ReactMethod fun flagsIngest(coreId: Int, stateJson: String, promise: Promise) = onLane(promise, "flagsIngest") { core(coreId).flagsIngest(stateJson) as Any? }
    /**
     * The bridge Boolean cannot carry null, so hasValue=false passes null regardless of value.
     */
    @ReactMethod fun flagsSetOverride(coreId: Int, key: String, value: Boolean, hasValue: Boolean, promise: Promise) =
        onLane(promise, "flagsSetOverride") { core(coreId).flagsSetOverride(key, if (hasValue) value else null) as Any? }
    @ReactMethod fun flagsResolved(coreId: Int, promise: Promise) = onLane(promise, "flagsResolved") { core(coreId).flagsResolved() }
    @ReactMethod fun flagsEnabled(coreId: Int, key: String, promise: Promise) = onLane(promise, "flagsEnabled") { core(coreId).flagsEnabled(key) }
    @ReactMethod fun flagsOverrides(coreId: Int, promise: Promise) = onLane(promise, "flagsOverrides") { core(coreId).flagsOverrides() }
    @ReactMethod fun flagsRegistry(coreId: Int, promise: Promise) = onLane(promise, "flagsRegistry") { core(coreId).flagsRegistry() }

    // --- delivery-channel cache -------------------------------------------

    /** write: setLastChannel/saveChannels/saveConvApps;
     * read: lastChannel/loadChannels/loadConvApps */
    @ReactMethod fun setLastChannel(coreId: Int, conv: String, channel: String?, promise: Promise) = onLane(promise, "setLastChannel") { core(coreId).setLastChannel(conv, channel) as Any? }
    @ReactMethod fun lastChannel(coreId: Int, conv: String, promise: Promise) = onLane(promise, "lastChannel") { core(coreId).lastChannel(conv) }
    @ReactMethod fun saveChannels(coreId: Int, conv: String, json: String, promise: Promise) = onLane(promise, "saveChannels") { core(coreId).saveChannels(conv, json) as Any? }
    @ReactMethod fun loadChannels(coreId: Int, conv: String, promise: Promise) = onLane(promise, "loadChannels") { core(coreId).loadChannels(conv) }
    @ReactMethod fun saveConvApps(coreId: Int, conv: String, json: String, promise: Promise) =
        onLane(promise, "saveConvApps") { core(coreId).saveConvApps(conv, json) as Any? }
    @ReactMethod fun loadConvApps(coreId: Int, conv: String, promise: Promise) =
        onLane(promise, "loadConvApps") { core(coreId).loadConvApps(conv) }

    // --- live room ----------------------------------------------------------

    /** write: roomOpen/roomClose/roomIncrementCounter/roomApplyRemote/roomPut;
     * read: roomSnapshotJson/roomSnapshot/roomCounterValue */
    @ReactMethod fun roomOpen(snapshotB64: String?, actorHex: String, promise: Promise) = onLane(promise, "roomOpen") {
        val room = Room.open(snapshotB64, actorHex)
        val id = nextId.getAndIncrement()
        rooms[id] = room
        id as Any?
    }
    /**
     * Same rules as close: an unknown id resolves with null, and the close is ordered after queued
     * room calls.
     */
    @ReactMethod fun roomClose(id: Int, promise: Promise) = onLane(promise, "roomClose") { rooms.remove(id)?.destroy(); null as Any? }
    /**
     * `by` is truncated the same way, so 1.5 increments by 1 and 0.4 by 0.
     */
    @ReactMethod fun roomIncrementCounter(id: Int, key: String, by: Double, promise: Promise) =
        onLane(promise, "roomIncrementCounter") { room(id).incrementCounter(key, by.toLong()) }
    @ReactMethod fun roomApplyRemote(id: Int, changeB64: String, promise: Promise) =
        onLane(promise, "roomApplyRemote") { room(id).applyRemote(changeB64) as Any? }
    @ReactMethod fun roomCounterValue(id: Int, key: String, promise: Promise) =
        onLane(promise, "roomCounterValue") { room(id).counterValue(key) }
    @ReactMethod fun roomPut(id: Int, key: String, jsonValue: String, promise: Promise) =
        onLane(promise, "roomPut") { room(id).put(key, jsonValue) as Any? }
    @ReactMethod fun roomSnapshotJson(id: Int, promise: Promise) =
        onLane(promise, "roomSnapshotJson") { room(id).snapshotJson() }
    @ReactMethod fun roomSnapshot(id: Int, promise: Promise) = onLane(promise, "roomSnapshot") { room(id).snapshot() }

    // --- transport ----------------------------------------------------------

    /** setLanguage runs on the network lane: resolve the core, then launch
     * the async call on netScope and settle the promise when it completes. */
    @ReactMethod
    fun setLanguage(coreId: Int, base: String, token: String, code: String, promise: Promise) {
        // The handle is resolved here, before launching. A missing core rejects at once and no
        // coroutine is started.
        val core = cores[coreId]
            ?: return promise.reject("setLanguage", "core handle $coreId is not open")
        netScope.launch {
            // This runs on the IO pool, not the store lane, so it is not ordered against store
            // writes on the same core.
            try { promise.resolve(core.setLanguage(base, token, code)) }
            catch (e: Exception) { promise.reject("setLanguage", errMsg(e) ?: "setLanguage", e) }
        }
    }

    @ReactMethod
    fun rpc(base: String, token: String, method: String, body: String, promise: Promise) {
        // This needs no core handle and never touches the store lane. It rejects with code "rpc"
        // and the mapped message.
        netScope.launch {
            try { promise.resolve(CoreEngine.rpc(base, token, method, body)) }
            catch (e: Exception) { promise.reject("rpc", errMsg(e) ?: "rpc", e) }
        }
    }

    @ReactMethod
    fun connectWs(url: String, promise: Promise) {
        // This runs on the calling bridge thread, not on the store lane, so it is not ordered with
        // store RPCs.
        try {
            // The id is reserved before connecting so the listener can tag every event with it. If
            // connectWs throws, that id stays consumed and is never handed out again.
            val id = nextId.getAndIncrement()
            val handle = uniffi.drasalor_core.connectWs(url, object : WsListener {
                override fun onEvent(text: String) { emit(WS_EVENT, id, text) }
            })
            sockets[id] = handle
            promise.resolve(id)
        } catch (e: Exception) {
            promise.reject("connectWs", e.message ?: "connectWs failed", e)
        }
    }

    @ReactMethod
    fun closeWs(id: Int, promise: Promise) {
        // Unknown or already-closed ids still resolve with null. The socket is stopped before its
        // handle is destroyed.
        sockets.remove(id)?.let { it.stop(); it.destroy() }
        promise.resolve(null)
    }

    // --- helpers ------------------------------------------------------------

    /** Runs a sync-core [body] on the store lane, resolving the promise with
     * its result or rejecting it under the given code. */
    private inline fun onLane(promise: Promise, code: String, crossinline body: () -> Any?) =
        storeLane.execute {
            // Only Exception is caught. A null message falls back to the method code, so the
            // rejection always carries text.
            try { promise.resolve(body()) }
            catch (e: Exception) { promise.reject(code, errMsg(e) ?: code, e) }
        }

    /** Emits `{id, text}` as [event] to JS. No-op when there's no active
     * React instance. */
    private fun emit(event: String, wsId: Int, text: String) {
        val ctx = reactApplicationContext
        // Events that arrive while no React instance is active are dropped, not queued.
        if (!ctx.hasActiveReactInstance()) return
        val map = Arguments.createMap().apply {
            // JS tells sockets apart by this id, which is the one connectWs resolved with.
            putInt("id", wsId)
            putString("text", text)
        }
        ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(event, map)
    }

    companion object {
        const val NAME = "DrasalorCore"
        /**
         * Event name JS subscribes to for socket text. One event carries all sockets, keyed by id.
         */
        const val WS_EVENT = "DrasalorCoreWsEvent"
    }
}
