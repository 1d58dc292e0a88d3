/*
 * Exposes a native core to React Native JavaScript on Android, and every call settles through a
 * promise. Most calls wrap their arguments, the promise and an error code in a runnable object and
 * queue it on one single-thread executor, so store, i18n, flag, channel-cache and room calls run
 * one at a time in the order JS made them. Language switching and RPC instead launch coroutines on
 * an IO-backed scope. WebSocket connect and close run on the calling thread. Integer handles key
 * three concurrent registries of cores, rooms and sockets, and each socket event is forwarded to
 * JS as a device event tagged with its socket id.
 */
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
import kotlinx.coroutines.cancel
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
     * JS finds the module under this name in NativeModules, so it must match the name JS uses.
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
     * Teardown goes sockets, then rooms, then cores, and each registry is emptied. Store calls
     * still queued with old ids reject as not open, and queued close calls resolve null.
     */
    override fun invalidate() {
        // Each socket is stopped before its handle is destroyed. Each registry is cleared right
        // after its pass, so later lookups by id miss instead of finding a destroyed object.
        sockets.values.forEach { it.stop(); it.destroy() }
        sockets.clear()
        rooms.values.forEach { it.destroy() }
        rooms.clear()
        cores.values.forEach { it.destroy() }
        cores.clear()
        // The lane's thread and any network work end with the module.
        storeLane.shutdown()
        // shutdown lets already queued lane tasks run but accepts no new ones. Those queued tasks
        // are what meet the emptied registries. Cancelling the SupervisorJob cancels every
        // coroutine still running on the scope.
        netScope.cancel()
        super.invalidate()
    }

    // --- handle registries ------------------------------------------------

    internal val cores = ConcurrentHashMap<Int, DrasalorCore>()
    /**
     * Concurrent maps are needed because the registries are reached from the bridge thread
     * (setLanguage, connectWs, closeWs), the lane thread and IO threads.
     */
    internal val rooms = ConcurrentHashMap<Int, Room>()
    internal val sockets = ConcurrentHashMap<Int, WsHandle>()
    /**
     * getAndIncrement hands out 1, 2, 3 and so on, and an id is never handed out twice. connectWs
     * draws socket ids from it, and it is internal so other code in the package can draw from it
     * too.
     */
    internal val nextId = AtomicInteger(1)

    /**
     * Called at run time inside lane work, so a lookup made after an earlier queued teardown fails
     * with, for example, "core handle 7 is not open".
     */
    internal fun core(coreId: Int): DrasalorCore =
        cores[coreId] ?: throw IllegalStateException("core handle $coreId is not open")

    /**
     * Same lookup rule as core(), over the rooms registry.
     */
    internal fun room(id: Int): Room =
        rooms[id] ?: throw IllegalStateException("room $id is not open")

    // --- error mapping ----------------------------------------------------

    fun errMsg(e: Exception): String? = when (e) {
        is CoreException.Db -> e.v1
        else -> e.message
    }

    // --- event emitter ----------------------------------------------------

    @ReactMethod
    fun addListener(eventName: String) { /* required by NativeEventEmitter */ }

    /**
     * Both listener hooks keep no count. emit sends events whether or not JS has subscribers, and
     * it checks only for an active React instance.
     */
    @ReactMethod
    fun removeListeners(count: Int) { /* required by NativeEventEmitter */ }

    // --- lifecycle --------------------------------------------------------

    /** write: open, close */
    @ReactMethod fun open(dbPath: String, promise: Promise) {
        // open is queued on the same lane as store calls, so it runs in order with them. The
        // module is passed twice, in two argument positions of the runnable.
        storeLane.execute(OpenLaneRunnable(promise, "open", this, dbPath, this))
    }
    @ReactMethod fun close(coreId: Int, promise: Promise) {
        // A close queued after writes on the same id runs only after those writes finish.
        storeLane.execute(CloseLaneRunnable(promise, "close", this, this, coreId))
    }

    // --- read-only sync statics -----------------------------------------

    @ReactMethod fun coreVersion(promise: Promise) = storeLane.execute(CoreVersionLaneRunnable(promise, "coreVersion", this))

    // --- sealed-sender core: vault ----------------------------------------

    @ReactMethod fun vaultSealForDevices(recipientsJson: String, payloadJson: String, promise: Promise) =
        storeLane.execute(DrasalorCoreVaultSealRunnable(promise, "vaultSealForDevices", this, recipientsJson, payloadJson))

    // --- store ------------------------------------------------------------

    /** write: upsert/replace/delete; read: messages/thread/conversations/… */
    @ReactMethod fun upsertMessage(coreId: Int, json: String, promise: Promise) = storeLane.execute(DrasalorCoreUpsertMessageRunnable(promise, "upsertMessage", this, this, coreId, json))
    /**
     * These methods only enqueue work. JSON arguments pass through here as unparsed strings.
     * Because one thread drains the queue in submission order, an upsertMessage followed by
     * messages on the same conversation runs the write before the read.
     */
    @ReactMethod fun upsertConversation(coreId: Int, json: String, promise: Promise) = storeLane.execute(DrasalorCoreUpsertConversationRunnable(promise, "upsertConversation", this, this, coreId, json))
    @ReactMethod fun upsertAccount(coreId: Int, json: String, promise: Promise) = storeLane.execute(DrasalorCoreUpsertAccountRunnable(promise, "upsertAccount", this, this, coreId, json))
    @ReactMethod fun replaceConversations(coreId: Int, json: String, promise: Promise) = storeLane.execute(ReplaceConversationsLane(promise, "replaceConversations", this, this, coreId, json))
    @ReactMethod fun replaceMessages(coreId: Int, conv: String, json: String, promise: Promise) = storeLane.execute(ReplaceMessagesLane(promise, "replaceMessages", this, this, coreId, conv, json))
    @ReactMethod fun deleteMessages(coreId: Int, conv: String, idsJson: String, promise: Promise) = storeLane.execute(DeleteMessagesLaneRunnable(promise, "deleteMessages", this, this, coreId, conv, idsJson))
    @ReactMethod fun messages(coreId: Int, conv: String, promise: Promise) = storeLane.execute(MessagesLaneRunnable(promise, "messages", this, this, coreId, conv))
    @ReactMethod fun thread(coreId: Int, conv: String, root: String, promise: Promise) = storeLane.execute(DrasalorCoreThreadRunnable(promise, "thread", this, this, coreId, conv, root))
    @ReactMethod fun conversations(coreId: Int, promise: Promise) = storeLane.execute(ConversationsLaneRunnable(promise, "conversations", this, this, coreId))

    // --- i18n -------------------------------------------------------------

    /** read: t/plural/activeLangpackJson/activeLanguage/langpackLoaded */
    @ReactMethod fun t(coreId: Int, key: String, argsJson: String?, promise: Promise) = storeLane.execute(DrasalorCoreTRunnable(promise, "t", this, this, coreId, key, argsJson))
    /**
     * JS numbers arrive as Double, and n stays a Double down to the core.
     */
    @ReactMethod fun plural(coreId: Int, key: String, n: Double, argsJson: String?, promise: Promise) =
        storeLane.execute(PluralLaneRunnable(promise, "plural", this, this, coreId, key, n, argsJson))
    /**
     * Uses the generic onLane helper instead of a dedicated runnable. The core lookup sits inside
     * the lambda, so it happens when the lane runs the task, not when JS makes the call.
     */
    @ReactMethod fun activeLangpackJson(coreId: Int, promise: Promise) =
        onLane(promise, "activeLangpackJson") { core(coreId).activeLangpackJson() }
    /**
     * The language and langpack reads share the lane, so each one runs after every call queued
     * before it.
     */
    @ReactMethod fun activeLanguage(coreId: Int, promise: Promise) = storeLane.execute(ActiveLanguageLaneRunnable(promise, "activeLanguage", this, this, coreId))
    @ReactMethod fun langpackLoaded(coreId: Int, promise: Promise) =
        storeLane.execute(LangpackLoadedLaneRunnable(promise, "langpackLoaded", this, this, coreId))
    @ReactMethod fun loadCachedLanguage(coreId: Int, promise: Promise) = storeLane.execute(LoadCachedLanguageLaneRunnable(promise, "loadCachedLanguage", this, this, coreId))

    // --- feature flags ----------------------------------------------------

    /** write: setFlagsDev/flagsIngest/flagsSetOverride; read: flagsRegistry/
     * flagsResolved/flagsEnabled/flagsOverrides */
    @ReactMethod fun setFlagsDev(coreId: Int, dev: Boolean, promise: Promise) = storeLane.execute(SetFlagsDevLane(promise, "setFlagsDev", this, this, coreId, dev))
    @ReactMethod fun flagsIngest(coreId: Int, stateJson: String, promise: Promise) = storeLane.execute(FlagsIngestLaneRunnable(promise, "flagsIngest", this, this, coreId, stateJson))
    /**
     * The runnable takes hasValue before value, the reverse of the order in the JS signature.
     */
    @ReactMethod fun flagsSetOverride(coreId: Int, key: String, value: Boolean, hasValue: Boolean, promise: Promise) =
        storeLane.execute(FlagsSetOverrideLaneRunnable(promise, "flagsSetOverride", this, this, coreId, key, hasValue, value))
    /**
     * Flag reads run on the lane after any earlier queued setFlagsDev, flagsIngest or
     * flagsSetOverride.
     */
    @ReactMethod fun flagsResolved(coreId: Int, promise: Promise) = storeLane.execute(FlagsResolvedLaneRunnable(promise, "flagsResolved", this, this, coreId))
    @ReactMethod fun flagsEnabled(coreId: Int, key: String, promise: Promise) = storeLane.execute(FlagsEnabledLaneRunnable(promise, "flagsEnabled", this, this, coreId, key))
    @ReactMethod fun flagsOverrides(coreId: Int, promise: Promise) = storeLane.execute(FlagsOverridesLaneRunnable(promise, "flagsOverrides", this, this, coreId))
    @ReactMethod fun flagsRegistry(coreId: Int, promise: Promise) = storeLane.execute(FlagsRegistryLaneRunnable(promise, "flagsRegistry", this, this, coreId))

    // --- delivery-channel cache -------------------------------------------

    /** write: setLastChannel/saveChannels/saveConvApps;
     * read: lastChannel/loadChannels/loadConvApps */
    @ReactMethod fun setLastChannel(coreId: Int, conv: String, channel: String?, promise: Promise) = storeLane.execute(SetLastChannelLane(promise, "setLastChannel", this, this, coreId, conv, channel))
    /**
     * The channel argument of setLastChannel may be null from JS and is passed on as is.
     * lastChannel reads back through the same lane.
     */
    @ReactMethod fun lastChannel(coreId: Int, conv: String, promise: Promise) = storeLane.execute(LastChannelLaneRunnable(promise, "lastChannel", this, this, coreId, conv))
    @ReactMethod fun saveChannels(coreId: Int, conv: String, json: String, promise: Promise) = storeLane.execute(SaveChannelsLane(promise, "saveChannels", this, this, coreId, conv, json))
    @ReactMethod fun loadChannels(coreId: Int, conv: String, promise: Promise) = storeLane.execute(LoadChannelsLaneRunnable(promise, "loadChannels", this, this, coreId, conv))
    /**
     * Channel and conversation-app caches are keyed by the conv string and stored as JSON strings.
     */
    @ReactMethod fun saveConvApps(coreId: Int, conv: String, json: String, promise: Promise) =
        storeLane.execute(SaveConvAppsLane(promise, "saveConvApps", this, this, coreId, conv, json))
    @ReactMethod fun loadConvApps(coreId: Int, conv: String, promise: Promise) =
        storeLane.execute(LoadConvAppsLaneRunnable(promise, "loadConvApps", this, this, coreId, conv))

    // --- live room ----------------------------------------------------------

    /** write: roomOpen/roomClose/roomIncrementCounter/roomApplyRemote/roomPut;
     * read: roomSnapshotJson/roomSnapshot/roomCounterValue */
    @ReactMethod fun roomOpen(snapshotB64: String?, actorHex: String, promise: Promise) {
        // Rooms take no core handle and live in their own registry, apart from any open core. The
        // snapshot argument may be null.
        storeLane.execute(RoomOpenLane(promise, "roomOpen", this, snapshotB64, this, actorHex))
    }
    @ReactMethod fun roomClose(id: Int, promise: Promise) = storeLane.execute(RoomCloseLane(promise, "roomClose", this, this, id))
    /**
     * by arrives as a Double because JS numbers cross the bridge as Double.
     */
    @ReactMethod fun roomIncrementCounter(id: Int, key: String, by: Double, promise: Promise) =
        storeLane.execute(RoomIncrementCounterLane(promise, "roomIncrementCounter", this, this, id, key, by))
    @ReactMethod fun roomApplyRemote(id: Int, changeB64: String, promise: Promise) =
        storeLane.execute(RoomApplyRemoteLane(promise, "roomApplyRemote", this, this, id, changeB64))
    @ReactMethod fun roomCounterValue(id: Int, key: String, promise: Promise) =
        storeLane.execute(RoomCounterValueLane(promise, "roomCounterValue", this, this, id, key))
    @ReactMethod fun roomPut(id: Int, key: String, jsonValue: String, promise: Promise) =
        storeLane.execute(RoomPutLane(promise, "roomPut", this, this, id, key, jsonValue))
    @ReactMethod fun roomSnapshotJson(id: Int, promise: Promise) =
        storeLane.execute(RoomSnapshotJsonLane(promise, "roomSnapshotJson", this, this, id))
    @ReactMethod fun roomSnapshot(id: Int, promise: Promise) = storeLane.execute(RoomSnapshotLane(promise, "roomSnapshot", this, this, id))

    // --- transport ----------------------------------------------------------

    /** setLanguage runs on the network lane: resolve the core, then launch
     * the async call on netScope and settle the promise when it completes. */
    @ReactMethod
    fun setLanguage(coreId: Int, base: String, token: String, code: String, promise: Promise) {
        // The core is looked up on the calling thread before launching, so a missing id rejects at
        // once. The coroutine then holds the reference it captured instead of looking the id up
        // again.
        val core = cores[coreId]
            ?: return promise.reject("setLanguage", "core handle $coreId is not open")
        // launch returns at once. Settling the promise is left to runSetLanguage.
        netScope.launch {
            runSetLanguage(core, base, token, code, promise)
        }
    }

    @ReactMethod
    fun rpc(base: String, token: String, method: String, body: String, promise: Promise) {
        // rpc needs no core handle. Under the SupervisorJob, a failed call does not cancel the
        // scope or other running calls.
        netScope.launch {
            runRpc(promise, base, token, method, body)
        }
    }

    @ReactMethod
    fun connectWs(url: String, promise: Promise) {
        try {
            // The id is drawn before connecting so the listener closure can tag events with it. If
            // connecting throws, that id is used up: with 1 and 2 taken, a failed attempt uses 3
            // and the next socket gets 4.
            val id = nextId.getAndIncrement()
            val handle = uniffi.drasalor_core.connectWs(url, object : WsListener {
                // Each event text is forwarded with its socket id under WS_EVENT.
                override fun onEvent(text: String) { emit(WS_EVENT, id, text) }
            })
            // The handle is registered only after connectWs returns. Events that arrive earlier
            // are still emitted, because emit never consults sockets.
            sockets[id] = handle
            promise.resolve(id)
        } catch (e: Exception) {
            // The message falls back to a fixed text when the exception has none.
            promise.reject("connectWs", e.message ?: "connectWs failed", e)
        }
    }

    @ReactMethod
    fun closeWs(id: Int, promise: Promise) {
        // remove makes a repeated or unknown close a no-op that still resolves null. Stop and
        // destroy run in the same order as in invalidate.
        sockets.remove(id)?.let { it.stop(); it.destroy() }
        promise.resolve(null)
    }

    // --- helpers ------------------------------------------------------------

    /** Runs a sync-core [body] on the store lane, resolving the promise with
     * its result or rejecting it under the given code. */
    private fun onLane(promise: Promise, code: String, body: () -> Any?) =
        storeLane.execute(LaneRunnable(promise, body, code, this))

    /** Emits `{id, text}` as [event] to JS. No-op when there's no active
     * React instance. */
    private fun emit(event: String, wsId: Int, text: String) {
        val ctx = reactApplicationContext
        // Events that arrive with no active instance are dropped, not buffered.
        if (!ctx.hasActiveReactInstance()) return
        // JS receives a map of this shape, {id, text}.
        val map = Arguments.createMap().apply {
            putInt("id", wsId)
            putString("text", text)
        }
        // Sends through RCTDeviceEventEmitter, which JS subscribes to by event name.
        ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(event, map)
    }

    companion object {
        /**
         * Must equal the name JS uses to look up the module.
         */
        const val NAME = "DrasalorCore"
        /**
         * The event name JS listens on for WebSocket messages from every socket. The id field
         * tells sockets apart.
         */
        const val WS_EVENT = "DrasalorCoreWsEvent"
    }
}
