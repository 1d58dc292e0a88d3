/*
 * Binds the native drasalor_core library through JNA: each Kotlin function here is matched by name
 * to an exported native symbol, and the lazily built INSTANCE is the one entry through which
 * callers reach them. Loading runs the contract check and the checksum check, then registers the
 * WsListener callback table, all before INSTANCE is handed out, so no call reaches the library
 * ahead of those steps. Object handles for mafoldcore, room and wshandle travel as Pointers
 * through constructor, clone, method and free calls, and data travels in RustBuffer values. Calls
 * returning a bare Long are driven through the rust_future families, and a trailing
 * UniffiRustCallStatus reports each call's error outcome.
 */
package uniffi.drasalor_core

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * Extending JNA's Library lets Native.load build a proxy whose methods dispatch to native symbols
 * with exactly these names, so renaming or misspelling a function here makes the lookup fail when
 * that function is first invoked.
 */
internal interface UniffiLib : Library {
    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first accesses load the library
         * only once. If any step in this block throws, INSTANCE stays uninitialized and the next
         * access runs the whole block again.
         */
        internal val INSTANCE: UniffiLib by lazy {
            // The name from findLibraryName is handed to JNA, which resolves it to a platform
            // library file and maps this interface onto it.
            Native.load<UniffiLib>(
                findLibraryName(componentName = "drasalor_core"),
                UniffiLib::class.java
            )
            .also { lib: UniffiLib ->
                uniffiCheckContractApiVersion(lib)
                // Both checks run inside also, before the lazy block returns, so a mismatch aborts
                // initialization instead of publishing an instance whose entry points disagree
                // with the loaded library.
                uniffiCheckApiChecksums(lib)
                // Registration is the last step and follows both checks, so the WsListener
                // callback table is installed before any caller can reach connect_ws through
                // INSTANCE.
                uniffiCallbackInterfaceWsListener.register(lib)
            }
        }
        
        /**
         * Separate from INSTANCE: this is created on its first access only, and loading the
         * library does not create it.
         */
        internal val CLEANER: UniffiCleaner by lazy {
            UniffiCleaner.create()
        }
    }

    /**
     * For each object type, clone returns a further reference to the same native object, and that
     * reference needs its own free call. A pointer must not be passed to any function after its
     * free.
     */
    fun uniffi_drasalor_core_fn_clone_mafoldcore(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer?
    fun uniffi_drasalor_core_fn_free_mafoldcore(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Returns the pointer of a new native object. Every mafoldcore method takes that pointer as
     * its first argument, and the pointer must eventually reach free_mafoldcore exactly once.
     */
    fun uniffi_drasalor_core_fn_constructor_mafoldcore_open(`dbPath`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    /**
     * A returned RustBuffer.ByValue holds native memory. It must go back through
     * ffi_drasalor_core_rustbuffer_free after reading, never to the JVM allocator.
     */
    fun uniffi_drasalor_core_fn_method_mafoldcore_active_langpack_json(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * The language code comes back in a native buffer, which is released as the comment above
     * requires.
     */
    fun uniffi_drasalor_core_fn_method_mafoldcore_active_language(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_drasalor_core_fn_method_mafoldcore_conversations(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Both the plain and the _json form return a RustBuffer, and the bytes differ only in their
     * encoding, so the reader applied afterwards must match the variant that was called.
     */
    fun uniffi_drasalor_core_fn_method_mafoldcore_conversations_json(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Returns Unit, so a failed delete shows only in the status structure, which the caller must
     * inspect after the call.
     */
    fun uniffi_drasalor_core_fn_method_mafoldcore_delete_messages(`ptr`: Pointer,`conversationId`: RustBuffer.ByValue,`ids`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_drasalor_core_fn_method_mafoldcore_delete_messages_json(`ptr`: Pointer,`conversationId`: RustBuffer.ByValue,`idsJson`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Booleans cross as one Byte, read as true when nonzero. For example, a returned 1 means the
     * flag is enabled and 0 means it is not.
     */
    fun uniffi_drasalor_core_fn_method_mafoldcore_flags_enabled(`ptr`: Pointer,`key`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    /**
     * The caller passes state as a JSON buffer and receives a buffer back, and that returned
     * buffer must be freed after it is read.
     */
    fun uniffi_drasalor_core_fn_method_mafoldcore_flags_ingest(`ptr`: Pointer,`stateJson`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_drasalor_core_fn_method_mafoldcore_flags_overrides(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_drasalor_core_fn_method_mafoldcore_flags_registry(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_drasalor_core_fn_method_mafoldcore_flags_resolved(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Both key and value are passed as buffers by value, and the result buffer is native memory
     * like the others.
     */
    fun uniffi_drasalor_core_fn_method_mafoldcore_flags_set_override(`ptr`: Pointer,`key`: RustBuffer.ByValue,`value`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Returns a single Byte, read as a boolean with the same nonzero rule as flags_enabled.
     */
    fun uniffi_drasalor_core_fn_method_mafoldcore_langpack_loaded(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun uniffi_drasalor_core_fn_method_mafoldcore_last_channel(`ptr`: Pointer,`conversationId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Takes only the handle and returns Unit, so its success or failure is visible only through
     * the status argument.
     */
    fun uniffi_drasalor_core_fn_method_mafoldcore_load_cached_language(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_drasalor_core_fn_method_mafoldcore_load_channels(`ptr`: Pointer,`conversationId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_drasalor_core_fn_method_mafoldcore_load_channels_json(`ptr`: Pointer,`conversationId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_drasalor_core_fn_method_mafoldcore_load_conv_apps(`ptr`: Pointer,`conversationId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_drasalor_core_fn_method_mafoldcore_load_conv_apps_json(`ptr`: Pointer,`conversationId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_drasalor_core_fn_method_mafoldcore_messages(`ptr`: Pointer,`conversationId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_drasalor_core_fn_method_mafoldcore_messages_json(`ptr`: Pointer,`conversationId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * n is a Double, so a fractional count such as 1.5 reaches the native side unchanged rather
     * than truncated to 1.
     */
    fun uniffi_drasalor_core_fn_method_mafoldcore_plural(`ptr`: Pointer,`key`: RustBuffer.ByValue,`n`: Double,`argsJson`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_drasalor_core_fn_method_mafoldcore_profile_cache(`ptr`: Pointer,`key`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_drasalor_core_fn_method_mafoldcore_replace_conversations(`ptr`: Pointer,`convs`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_drasalor_core_fn_method_mafoldcore_replace_conversations_json(`ptr`: Pointer,`json`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Both the conversation id and the message list are passed as separate buffers, and the call
     * returns nothing besides its status.
     */
    fun uniffi_drasalor_core_fn_method_mafoldcore_replace_messages(`ptr`: Pointer,`conversationId`: RustBuffer.ByValue,`msgs`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_drasalor_core_fn_method_mafoldcore_replace_messages_json(`ptr`: Pointer,`conversationId`: RustBuffer.ByValue,`json`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_drasalor_core_fn_method_mafoldcore_save_channels(`ptr`: Pointer,`conversationId`: RustBuffer.ByValue,`channels`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_drasalor_core_fn_method_mafoldcore_save_channels_json(`ptr`: Pointer,`conversationId`: RustBuffer.ByValue,`channelsJson`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_drasalor_core_fn_method_mafoldcore_save_conv_apps(`ptr`: Pointer,`conversationId`: RustBuffer.ByValue,`apps`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_drasalor_core_fn_method_mafoldcore_save_conv_apps_json(`ptr`: Pointer,`conversationId`: RustBuffer.ByValue,`appsJson`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_drasalor_core_fn_method_mafoldcore_save_profile_cache(`ptr`: Pointer,`key`: RustBuffer.ByValue,`json`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * The Kotlin Boolean has to be lowered to a Byte before this call: 1 for true, 0 for false.
     */
    fun uniffi_drasalor_core_fn_method_mafoldcore_set_flags_dev(`ptr`: Pointer,`dev`: Byte,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Unlike its neighbours, this takes no status argument and returns a Long, the handle type
     * taken by the rust_future families below. Errors therefore surface when the future is
     * completed, not from this call.
     */
    fun uniffi_drasalor_core_fn_method_mafoldcore_set_language(`ptr`: Pointer,`base`: RustBuffer.ByValue,`token`: RustBuffer.ByValue,`code`: RustBuffer.ByValue,
    ): Long
    fun uniffi_drasalor_core_fn_method_mafoldcore_set_last_channel(`ptr`: Pointer,`conversationId`: RustBuffer.ByValue,`channelId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * The key is passed together with an argsJson buffer, and the result buffer must be freed
     * after it is read.
     */
    fun uniffi_drasalor_core_fn_method_mafoldcore_t(`ptr`: Pointer,`key`: RustBuffer.ByValue,`argsJson`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Takes both a conversation id and a rootId, each as a separate buffer.
     */
    fun uniffi_drasalor_core_fn_method_mafoldcore_thread(`ptr`: Pointer,`conversationId`: RustBuffer.ByValue,`rootId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_drasalor_core_fn_method_mafoldcore_thread_json(`ptr`: Pointer,`conversationId`: RustBuffer.ByValue,`rootId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_drasalor_core_fn_method_mafoldcore_upsert_account(`ptr`: Pointer,`a`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_drasalor_core_fn_method_mafoldcore_upsert_account_json(`ptr`: Pointer,`json`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_drasalor_core_fn_method_mafoldcore_upsert_conversation(`ptr`: Pointer,`c`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_drasalor_core_fn_method_mafoldcore_upsert_conversation_json(`ptr`: Pointer,`json`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    fun uniffi_drasalor_core_fn_method_mafoldcore_upsert_message(`ptr`: Pointer,`m`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Unlike upsert_message, which returns Unit, this form returns a buffer, and that buffer must
     * be freed even if the caller ignores its contents.
     */
    fun uniffi_drasalor_core_fn_method_mafoldcore_upsert_message_json(`ptr`: Pointer,`json`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_drasalor_core_fn_clone_room(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer?
    fun uniffi_drasalor_core_fn_free_room(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Takes a snapshot buffer and actorHex. The room pointer returned here is the first argument
     * of every room method and must end in free_room.
     */
    fun uniffi_drasalor_core_fn_constructor_room_open(`snapshot`: RustBuffer.ByValue,`actorHex`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    /**
     * The remote change arrives as changeB64 text in a buffer, and the Byte result follows the
     * nonzero-is-true rule.
     */
    fun uniffi_drasalor_core_fn_method_room_apply_remote(`ptr`: Pointer,`changeB64`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun uniffi_drasalor_core_fn_method_room_counter_value(`ptr`: Pointer,`key`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    /**
     * by is a signed Long, so a negative value such as -3 passes through as-is. The result buffer
     * must be freed after reading.
     */
    fun uniffi_drasalor_core_fn_method_room_increment_counter(`ptr`: Pointer,`key`: RustBuffer.ByValue,`by`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_drasalor_core_fn_method_room_put(`ptr`: Pointer,`key`: RustBuffer.ByValue,`jsonValue`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * The plain and _json snapshot forms both return buffers that differ only in encoding.
     */
    fun uniffi_drasalor_core_fn_method_room_snapshot(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_drasalor_core_fn_method_room_snapshot_json(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun uniffi_drasalor_core_fn_clone_wshandle(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer?
    fun uniffi_drasalor_core_fn_free_wshandle(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * close is an ordinary method and takes the handle like any other. free_wshandle is still
     * needed afterwards to release the pointer.
     */
    fun uniffi_drasalor_core_fn_method_wshandle_close(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * listener is a Long handle for a foreign listener object, which the native side reaches
     * through the vtable registered when INSTANCE loads. The returned pointer is a wshandle.
     */
    fun uniffi_drasalor_core_fn_func_connect_ws(`url`: RustBuffer.ByValue,`listener`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer
    /**
     * This is a free function with no object pointer: only the status argument is passed, and a
     * version buffer comes back.
     */
    fun uniffi_drasalor_core_fn_func_core_version(
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Like set_language, this has no status argument and returns a Long handle for the rust_future
     * families, so errors appear only at completion.
     */
    fun uniffi_drasalor_core_fn_func_rpc(`base`: RustBuffer.ByValue,`token`: RustBuffer.ByValue,`method`: RustBuffer.ByValue,`body`: RustBuffer.ByValue,
    ): Long
    fun uniffi_drasalor_core_fn_func_vault_seal_for_devices(`recipientsJson`: RustBuffer.ByValue,`payloadJson`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Allocates a native buffer of size bytes, where size is a Long. The result belongs to the
     * caller until it is passed to rustbuffer_free.
     */
    fun ffi_drasalor_core_rustbuffer_alloc(`size`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Copies the caller's ForeignBytes into a new native buffer. The source memory stays owned by
     * the caller.
     */
    fun ffi_drasalor_core_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Each buffer obtained from these functions must be freed exactly once. Freeing it twice, or
     * freeing memory that did not come from this library, is not permitted.
     */
    fun ffi_drasalor_core_rustbuffer_free(`buf`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * The returned buffer supersedes buf, since its storage may have moved, so buf must not be
     * used again. For example, a buffer of length 10 with additional 20 comes back able to hold at
     * least 30 bytes.
     */
    fun ffi_drasalor_core_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Takes no status argument. Under JNA, the callback objects inside the vtable must stay
     * strongly referenced while native code can call them, or they may be collected.
     */
    fun uniffi_drasalor_core_fn_init_callback_vtable_wslistener(`vtable`: UniffiVTableCallbackInterfaceWsListener,
    ): Unit
    /**
     * Each result type has four calls. poll registers a continuation invoked with callbackData,
     * complete reads the result once the future is ready, cancel abandons it, and free releases
     * the handle, which must not be used afterwards.
     */
    fun ffi_drasalor_core_rust_future_poll_u8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_cancel_u8(`handle`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_free_u8(`handle`: Long,
    ): Unit
    /**
     * An unsigned u8 arrives in a signed Byte with the same bits, so 200 reads as -56 and needs
     * widening with 0xFF to recover 200.
     */
    fun ffi_drasalor_core_rust_future_complete_u8(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun ffi_drasalor_core_rust_future_poll_i8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_cancel_i8(`handle`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_free_i8(`handle`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_complete_i8(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte
    fun ffi_drasalor_core_rust_future_poll_u16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_cancel_u16(`handle`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_free_u16(`handle`: Long,
    ): Unit
    /**
     * u16 is carried in a Short, so 40000 reads as -25536 until masked with 0xFFFF.
     */
    fun ffi_drasalor_core_rust_future_complete_u16(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Short
    fun ffi_drasalor_core_rust_future_poll_i16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_cancel_i16(`handle`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_free_i16(`handle`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_complete_i16(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Short
    fun ffi_drasalor_core_rust_future_poll_u32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_cancel_u32(`handle`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_free_u32(`handle`: Long,
    ): Unit
    /**
     * u32 is carried in an Int, so values above 2147483647 read as negative until converted to
     * unsigned.
     */
    fun ffi_drasalor_core_rust_future_complete_u32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Int
    fun ffi_drasalor_core_rust_future_poll_i32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_cancel_i32(`handle`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_free_i32(`handle`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_complete_i32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Int
    fun ffi_drasalor_core_rust_future_poll_u64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_cancel_u64(`handle`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_free_u64(`handle`: Long,
    ): Unit
    /**
     * u64 shares the Long type with i64, so the unsigned reading must be applied by the caller.
     */
    fun ffi_drasalor_core_rust_future_complete_u64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    fun ffi_drasalor_core_rust_future_poll_i64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_cancel_i64(`handle`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_free_i64(`handle`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_complete_i64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    fun ffi_drasalor_core_rust_future_poll_f32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_cancel_f32(`handle`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_free_f32(`handle`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_complete_f32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Float
    fun ffi_drasalor_core_rust_future_poll_f64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_cancel_f64(`handle`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_free_f64(`handle`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_complete_f64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Double
    fun ffi_drasalor_core_rust_future_poll_pointer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_cancel_pointer(`handle`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_free_pointer(`handle`: Long,
    ): Unit
    /**
     * Unlike the object constructors, the pointer result here is nullable.
     */
    fun ffi_drasalor_core_rust_future_complete_pointer(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer?
    fun ffi_drasalor_core_rust_future_poll_rust_buffer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit
    /**
     * A completed rust_buffer result is native memory and must go through rustbuffer_free after
     * reading.
     */
    fun ffi_drasalor_core_rust_future_complete_rust_buffer(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    fun ffi_drasalor_core_rust_future_poll_void(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_cancel_void(`handle`: Long,
    ): Unit
    fun ffi_drasalor_core_rust_future_free_void(`handle`: Long,
    ): Unit
    /**
     * Returns nothing, so success or failure is known only from the status argument.
     */
    fun ffi_drasalor_core_rust_future_complete_void(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Each checksum function takes no arguments and returns a Short. There is one per exported
     * constructor, method and function, plus wslistener_on_event, and they are read when the
     * library is loaded, before any real call.
     */
    fun uniffi_drasalor_core_checksum_constructor_mafoldcore_open(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_active_langpack_json(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_active_language(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_conversations(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_conversations_json(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_delete_messages(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_delete_messages_json(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_flags_enabled(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_flags_ingest(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_flags_overrides(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_flags_registry(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_flags_resolved(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_flags_set_override(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_langpack_loaded(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_last_channel(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_load_cached_language(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_load_channels(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_load_channels_json(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_load_conv_apps(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_load_conv_apps_json(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_messages(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_messages_json(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_plural(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_profile_cache(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_replace_conversations(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_replace_conversations_json(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_replace_messages(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_replace_messages_json(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_save_channels(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_save_channels_json(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_save_conv_apps(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_save_conv_apps_json(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_save_profile_cache(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_set_flags_dev(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_set_language(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_set_last_channel(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_t(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_thread(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_thread_json(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_upsert_account(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_upsert_account_json(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_upsert_conversation(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_upsert_conversation_json(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_upsert_message(
    ): Short
    fun uniffi_drasalor_core_checksum_method_mafoldcore_upsert_message_json(
    ): Short
    fun uniffi_drasalor_core_checksum_constructor_room_open(
    ): Short
    fun uniffi_drasalor_core_checksum_method_room_apply_remote(
    ): Short
    fun uniffi_drasalor_core_checksum_method_room_counter_value(
    ): Short
    fun uniffi_drasalor_core_checksum_method_room_increment_counter(
    ): Short
    fun uniffi_drasalor_core_checksum_method_room_put(
    ): Short
    fun uniffi_drasalor_core_checksum_method_room_snapshot(
    ): Short
    fun uniffi_drasalor_core_checksum_method_room_snapshot_json(
    ): Short
    fun uniffi_drasalor_core_checksum_method_wshandle_close(
    ): Short
    fun uniffi_drasalor_core_checksum_func_connect_ws(
    ): Short
    fun uniffi_drasalor_core_checksum_func_core_version(
    ): Short
    fun uniffi_drasalor_core_checksum_func_rpc(
    ): Short
    fun uniffi_drasalor_core_checksum_func_vault_seal_for_devices(
    ): Short
    fun uniffi_drasalor_core_checksum_method_wslistener_on_event(
    ): Short
    /**
     * Takes no status argument and returns an Int. The contract check in INSTANCE runs before the
     * checksum check.
     */
    fun ffi_drasalor_core_uniffi_contract_version(
    ): Int
    
}
