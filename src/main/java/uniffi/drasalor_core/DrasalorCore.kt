/*
 * Wraps a native object reached through JNA and exposes its operations as Kotlin methods that all
 * follow one shape: take a counted reference in callWithPointer, lower the arguments with
 * FfiConverter objects, call the matching UniffiLib.INSTANCE function with a fresh
 * UniffiRustCallStatus, check that status, then lift the returned value. Lifetime rests on
 * callCounter, which starts at 1 for the owner. Each running call adds one, and destroy removes
 * the owner's one; whichever step brings the counter to zero calls cleanable.clean, which runs the
 * native free action. Instances come from open in the companion object, or from the NoPointer
 * constructor, which has no native object behind it. Many operations come in pairs: one passes
 * typed records, the other passes JSON strings.
 */
package uniffi.drasalor_core

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Implements both Disposable and AutoCloseable, so it can be released through destroy or through a
 * use block; both paths end in the same counted release.
 */
open class DrasalorCore : Disposable, AutoCloseable, DrasalorCoreInterface {
    /**
     * Null only for instances built with the NoPointer constructor; on those, uniffiClonePointer
     * fails at pointer!!, so no method can reach native code.
     */
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    /**
     * Makes destroy drop the owner's count only once. Without it, a counter at 2 (the owner plus
     * one running call) could be driven to 0 by two destroy calls while that call is still using
     * the native object.
     */
    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Once at 0 the counter never rises again, because callWithPointer refuses to increment from
     * 0. Example: with two calls in flight it reads 3, destroy takes it to 2, and the last call to
     * finish takes it to 0 and triggers the free.
     */
    private val callCounter = AtomicLong(1)

    /**
     * Takes ownership of a native pointer; the counter's initial 1 stands for this owner.
     */
    constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        // The NoPointer parameter is never read; only the constructor's signature depends on it.
        this.pointer = null
        // pointer here is the property just set to null, so the registered action receives null
        // and its run does nothing.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * If no call is running, the counter goes from 1 to 0 and the native object is freed at once.
     * If calls are in flight, for example with the counter at 3, it goes to 2 and the free waits
     * for the last of them to finish.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    /**
     * Lets the object be released by a use block; because of destroy's own guard, a second close
     * has no further effect.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * Runs block with a fresh handle from uniffiClonePointer, not with pointer itself, while
     * holding a counted reference so that a concurrent destroy cannot free the native object
     * mid-call. Throws IllegalStateException if the object is already destroyed or the counter is
     * at its ceiling.
     */
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // If another thread changes the counter between get and compareAndSet, the set fails
            // and both checks repeat on the new value. This way, a destroy that lands in between
            // is seen as 0 instead of being resurrected.
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Without this check, c + 1 would wrap to Long.MIN_VALUE, and the counter would no
            // longer reach 0 in step with the decrements.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // uniffiClonePointer makes its own native call and can throw; the finally still runs,
            // so the increment above is undone either way.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        /**
         * Does nothing for a null pointer. Otherwise it calls the native free function once and
         * checks its status with the same null handler that the plain methods use.
         */
        override fun run() {
            pointer?.let { ptr ->
                val status = UniffiRustCallStatus()
                UniffiLib.INSTANCE.uniffi_drasalor_core_fn_free_mafoldcore(ptr, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            }
        }
    }

    /**
     * Each method passes this clone into its native call rather than the stored pointer. It is
     * public, so it can also be called outside callWithPointer, where the counter is not raised.
     */
    fun uniffiClonePointer(): Pointer {
        val status = UniffiRustCallStatus()
        val clone = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_clone_mafoldcore(pointer!!, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        // The JNA return type is nullable; a null from the clone function fails here instead of
        // inside the later native call.
        return clone!!
    }

    /**
     * Only the native call and the status check run inside callWithPointer. The lift in let runs
     * after the counter has already dropped, so converting the returned value to String happens
     * outside the counted section.
     */
    override fun activeLangpackJson(): String =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_active_langpack_json(it, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterString.lift(it)
        }


    /**
     * Same shape as activeLangpackJson: no arguments, and a String lifted after the status check
     * passes.
     */
    override fun activeLanguage(): String =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_active_language(it, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterString.lift(it)
        }


    /**
     * The methods that declare CoreException check status with CoreException.ErrorHandler; the
     * rest, every Json variant included, use UniffiNullRustCallStatusErrorHandler.
     */
    @Throws(CoreException::class)
    override fun conversations(): List<CoreConversation> =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_conversations(it, status)
            // A native error becomes a CoreException thrown here, before the returned value is
            // handed to FfiConverterSequenceTypeCoreConversation.
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
            value
        }.let {
            FfiConverterSequenceTypeCoreConversation.lift(it)
        }


    /**
     * Returns the native result as a raw String; Kotlin does no parsing of it.
     */
    override fun conversationsJson(): String =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_conversations_json(it, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterString.lift(it)
        }


    /**
     * Nothing is checked on the Kotlin side: an empty ids list or an empty conversationId is
     * lowered and passed as is.
     */
    @Throws(CoreException::class)
    override fun deleteMessages(`conversationId`: kotlin.String, `ids`: List<kotlin.String>) =
        callWithPointer {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_delete_messages(it, FfiConverterString.lower(`conversationId`), FfiConverterSequenceString.lower(`ids`), status)
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
        }


    /**
     * idsJson travels as a plain lowered string and is never parsed in Kotlin, so malformed JSON
     * can only be reported by the native call.
     */
    override fun deleteMessagesJson(`conversationId`: kotlin.String, `idsJson`: kotlin.String) =
        callWithPointer {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_delete_messages_json(it, FfiConverterString.lower(`conversationId`), FfiConverterString.lower(`idsJson`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }


    /**
     * The native boolean is converted by FfiConverterBoolean.lift only after the status check
     * passes.
     */
    override fun flagsEnabled(`key`: kotlin.String): kotlin.Boolean =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_flags_enabled(it, FfiConverterString.lower(`key`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterBoolean.lift(it)
        }


    /**
     * Takes the state as a JSON string and returns the string that the native call produces;
     * neither side is inspected here.
     */
    override fun flagsIngest(`stateJson`: kotlin.String): kotlin.String =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_flags_ingest(it, FfiConverterString.lower(`stateJson`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterString.lift(it)
        }


    /**
     * flagsOverrides, flagsRegistry and flagsResolved share one shape: no arguments, and a String
     * lifted after the null-handler check.
     */
    override fun flagsOverrides(): kotlin.String =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_flags_overrides(it, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterString.lift(it)
        }


    override fun flagsRegistry(): kotlin.String =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_flags_registry(it, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterString.lift(it)
        }


    override fun flagsResolved(): kotlin.String =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_flags_resolved(it, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterString.lift(it)
        }


    /**
     * value may be null, and FfiConverterOptionalBoolean.lower encodes null apart from true and
     * false, so null reaches native code as an absent value, not as false. The local is named
     * result because value already names the parameter.
     */
    override fun flagsSetOverride(`key`: kotlin.String, `value`: kotlin.Boolean?): kotlin.String =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val result = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_flags_set_override(it, FfiConverterString.lower(`key`), FfiConverterOptionalBoolean.lower(`value`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            result
        }.let {
            FfiConverterString.lift(it)
        }


    override fun langpackLoaded(): kotlin.Boolean =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_langpack_loaded(it, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterBoolean.lift(it)
        }


    /**
     * Lifted through FfiConverterOptionalString, so callers must handle null.
     */
    override fun lastChannel(`conversationId`: kotlin.String): kotlin.String? =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_last_channel(it, FfiConverterString.lower(`conversationId`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterOptionalString.lift(it)
        }


    /**
     * Takes no arguments and returns nothing; its only outcome is the status check.
     */
    override fun loadCachedLanguage() =
        callWithPointer {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_load_cached_language(it, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }


    /**
     * Lifts through FfiConverterSequenceTypeCoreChannel, the same converter saveChannels uses to
     * lower, so the typed read and write use one encoding.
     */
    override fun loadChannels(`conversationId`: kotlin.String): List<CoreChannel> =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_load_channels(it, FfiConverterString.lower(`conversationId`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterSequenceTypeCoreChannel.lift(it)
        }


    override fun loadChannelsJson(`conversationId`: kotlin.String): kotlin.String =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_load_channels_json(it, FfiConverterString.lower(`conversationId`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterString.lift(it)
        }


    /**
     * Mirrors loadChannels for CoreConvApp, and pairs with saveConvApps, which lowers through
     * FfiConverterSequenceTypeCoreConvApp.
     */
    override fun loadConvApps(`conversationId`: kotlin.String): List<CoreConvApp> =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_load_conv_apps(it, FfiConverterString.lower(`conversationId`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterSequenceTypeCoreConvApp.lift(it)
        }


    override fun loadConvAppsJson(`conversationId`: kotlin.String): kotlin.String =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_load_conv_apps_json(it, FfiConverterString.lower(`conversationId`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterString.lift(it)
        }


    /**
     * Checked with CoreException.ErrorHandler, so a failure throws before the list is lifted.
     */
    @Throws(CoreException::class)
    override fun messages(`conversationId`: kotlin.String): List<CoreMessage> =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_messages(it, FfiConverterString.lower(`conversationId`), status)
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
            value
        }.let {
            FfiConverterSequenceTypeCoreMessage.lift(it)
        }


    /**
     * Returns the messages as a raw String; no CoreException is declared.
     */
    override fun messagesJson(`conversationId`: kotlin.String): kotlin.String =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_messages_json(it, FfiConverterString.lower(`conversationId`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterString.lift(it)
        }


    /**
     * n is a Double lowered by FfiConverterDouble, so a fractional count such as 1.5 is passed
     * without rounding. argsJson may be null and is lowered as an optional string.
     */
    override fun plural(`key`: kotlin.String, `n`: kotlin.Double, `argsJson`: kotlin.String?): kotlin.String =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_plural(it, FfiConverterString.lower(`key`), FfiConverterDouble.lower(`n`), FfiConverterOptionalString.lower(`argsJson`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterString.lift(it)
        }


    /**
     * The result is lifted as an optional string, so a null return must be handled by the caller.
     */
    override fun profileCache(`key`: kotlin.String): kotlin.String? =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_profile_cache(it, FfiConverterString.lower(`key`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterOptionalString.lift(it)
        }


    /**
     * Argument lowering happens inside callWithPointer, so for a long convs list the conversion
     * cost falls within the counted section, unlike lifting, which happens after it.
     */
    @Throws(CoreException::class)
    override fun replaceConversations(`convs`: List<CoreConversation>) =
        callWithPointer {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_replace_conversations(it, FfiConverterSequenceTypeCoreConversation.lower(`convs`), status)
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
        }


    /**
     * The JSON string is lowered unparsed; errors in it can only surface through the native
     * status.
     */
    override fun replaceConversationsJson(`json`: kotlin.String) =
        callWithPointer {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_replace_conversations_json(it, FfiConverterString.lower(`json`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }


    /**
     * Both conversationId and the whole msgs list are lowered inside the counted section before
     * the single native call.
     */
    @Throws(CoreException::class)
    override fun replaceMessages(`conversationId`: kotlin.String, `msgs`: List<CoreMessage>) =
        callWithPointer {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_replace_messages(it, FfiConverterString.lower(`conversationId`), FfiConverterSequenceTypeCoreMessage.lower(`msgs`), status)
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
        }


    /**
     * Like replaceMessages, but with the list given as JSON text and no CoreException declared.
     */
    override fun replaceMessagesJson(`conversationId`: kotlin.String, `json`: kotlin.String) =
        callWithPointer {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_replace_messages_json(it, FfiConverterString.lower(`conversationId`), FfiConverterString.lower(`json`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }


    /**
     * Takes typed channels but declares no CoreException; a failure is reported through the null
     * handler instead.
     */
    override fun saveChannels(`conversationId`: kotlin.String, `channels`: List<CoreChannel>) =
        callWithPointer {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_save_channels(it, FfiConverterString.lower(`conversationId`), FfiConverterSequenceTypeCoreChannel.lower(`channels`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }


    /**
     * channelsJson is passed through as a string without validation in Kotlin.
     */
    override fun saveChannelsJson(`conversationId`: kotlin.String, `channelsJson`: kotlin.String) =
        callWithPointer {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_save_channels_json(it, FfiConverterString.lower(`conversationId`), FfiConverterString.lower(`channelsJson`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }


    /**
     * Writes the typed app list that loadConvApps reads back with the matching converter.
     */
    override fun saveConvApps(`conversationId`: kotlin.String, `apps`: List<CoreConvApp>) =
        callWithPointer {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_save_conv_apps(it, FfiConverterString.lower(`conversationId`), FfiConverterSequenceTypeCoreConvApp.lower(`apps`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }


    /**
     * appsJson is lowered as a plain string, just like the other Json variants.
     */
    override fun saveConvAppsJson(`conversationId`: kotlin.String, `appsJson`: kotlin.String) =
        callWithPointer {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_save_conv_apps_json(it, FfiConverterString.lower(`conversationId`), FfiConverterString.lower(`appsJson`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }


    /**
     * Both key and json are lowered as plain strings; Kotlin checks neither.
     */
    override fun saveProfileCache(`key`: kotlin.String, `json`: kotlin.String) =
        callWithPointer {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_save_profile_cache(it, FfiConverterString.lower(`key`), FfiConverterString.lower(`json`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }


    /**
     * The boolean is lowered by FfiConverterBoolean; there is no return value.
     */
    override fun setFlagsDev(`dev`: kotlin.Boolean) =
        callWithPointer {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_set_flags_dev(it, FfiConverterBoolean.lower(`dev`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }


    /**
     * callWithPointer covers only starting the native call. It is evaluated as an argument, so the
     * counter drops before uniffiRustCallAsync receives the future handle. The start call takes no
     * UniffiRustCallStatus, so nothing is checked at that point. uniffiRustCallAsync is given the
     * void-future poll, complete and free functions, an empty lift for Unit, and
     * CoreException.ErrorHandler.
     */
    @Throws(CoreException::class)override suspend fun setLanguage(`base`: kotlin.String, `token`: kotlin.String, `code`: kotlin.String) {
        return uniffiRustCallAsync(
            callWithPointer { thisPtr ->
                UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_set_language(
                    thisPtr,
                    FfiConverterString.lower(`base`),
                    FfiConverterString.lower(`token`),
                    FfiConverterString.lower(`code`)
                )
            },
            { future, callback, continuation -> UniffiLib.INSTANCE.ffi_drasalor_core_rust_future_poll_void(future, callback, continuation) },
            { future, continuation -> UniffiLib.INSTANCE.ffi_drasalor_core_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.INSTANCE.ffi_drasalor_core_rust_future_free_void(future) },
            { },
            CoreException.ErrorHandler,
        )
    }


    /**
     * channelId may be null; it is lowered as an optional string, so null is passed as absent, not
     * as an empty string.
     */
    override fun setLastChannel(`conversationId`: kotlin.String, `channelId`: kotlin.String?) =
        callWithPointer {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_set_last_channel(it, FfiConverterString.lower(`conversationId`), FfiConverterOptionalString.lower(`channelId`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }


    /**
     * Same call shape as plural without the count: a key plus an optional argsJson, with the
     * String lifted after the check.
     */
    override fun t(`key`: kotlin.String, `argsJson`: kotlin.String?): kotlin.String =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_t(it, FfiConverterString.lower(`key`), FfiConverterOptionalString.lower(`argsJson`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterString.lift(it)
        }


    /**
     * rootId is passed as given; which messages make up the thread is decided by the native call.
     */
    @Throws(CoreException::class)
    override fun thread(`conversationId`: kotlin.String, `rootId`: kotlin.String): List<CoreMessage> =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_thread(it, FfiConverterString.lower(`conversationId`), FfiConverterString.lower(`rootId`), status)
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
            value
        }.let {
            FfiConverterSequenceTypeCoreMessage.lift(it)
        }


    /**
     * Same arguments as thread, but returns a raw String and declares no CoreException.
     */
    override fun threadJson(`conversationId`: kotlin.String, `rootId`: kotlin.String): kotlin.String =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_thread_json(it, FfiConverterString.lower(`conversationId`), FfiConverterString.lower(`rootId`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterString.lift(it)
        }


    /**
     * The record is lowered whole through FfiConverterTypeCoreAccount before the call.
     */
    @Throws(CoreException::class)
    override fun upsertAccount(`a`: CoreAccount) =
        callWithPointer {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_upsert_account(it, FfiConverterTypeCoreAccount.lower(`a`), status)
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
        }


    override fun upsertAccountJson(`json`: kotlin.String) =
        callWithPointer {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_upsert_account_json(it, FfiConverterString.lower(`json`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }


    /**
     * The conversation is lowered through FfiConverterTypeCoreConversation, the single-record
     * converter, not the sequence one.
     */
    @Throws(CoreException::class)
    override fun upsertConversation(`c`: CoreConversation) =
        callWithPointer {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_upsert_conversation(it, FfiConverterTypeCoreConversation.lower(`c`), status)
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
        }


    override fun upsertConversationJson(`json`: kotlin.String) =
        callWithPointer {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_upsert_conversation_json(it, FfiConverterString.lower(`json`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }


    /**
     * Returns nothing, unlike upsertMessageJson, which returns a string.
     */
    @Throws(CoreException::class)
    override fun upsertMessage(`m`: CoreMessage) =
        callWithPointer {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_upsert_message(it, FfiConverterTypeCoreMessage.lower(`m`), status)
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
        }


    /**
     * Of the three upsert Json methods, only this one returns a value: a String lifted after the
     * check.
     */
    override fun upsertMessageJson(`json`: kotlin.String): kotlin.String =
        callWithPointer {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_method_mafoldcore_upsert_message_json(it, FfiConverterString.lower(`json`), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            value
        }.let {
            FfiConverterString.lift(it)
        }


    /**
     * Holds open, the factory that builds an instance backed by a native object.
     */
    companion object {
        /**
         * Status is checked before lifting, so a failed open throws CoreException and no
         * DrasalorCore is built around the returned pointer.
         */
        @Throws(CoreException::class)fun `open`(`dbPath`: kotlin.String): DrasalorCore {
            val status = UniffiRustCallStatus()
            // dbPath is lowered as a string and passed to the native constructor.
            val pointer = UniffiLib.INSTANCE.uniffi_drasalor_core_fn_constructor_mafoldcore_open(FfiConverterString.lower(`dbPath`), status)
            uniffiCheckCallStatus(CoreException.ErrorHandler, status)
            // Any DrasalorCore starts with callCounter at 1, so the caller owns the returned
            // instance and must release it with close or destroy.
            return FfiConverterTypeDrasalorCore.lift(pointer)
        }

    }

}
