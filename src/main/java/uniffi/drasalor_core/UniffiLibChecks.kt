/*
 * Checks that the loaded native library and these bindings agree. uniffiCheckContractApiVersion
 * compares the contract version. uniffiCheckApiChecksums calls one checksum function per exported
 * item and compares each result with the table, so any difference surfaces as a RuntimeException
 * instead of as calls with wrong signatures. findLibraryName picks the library to load.
 */
package uniffi.drasalor_core

/**
 * The native library's name: the system property uniffi.component.<name>.libraryOverride when
 * set, else the component name itself.
 */
internal fun findLibraryName(componentName: String): String =
    System.getProperty("uniffi.component.$componentName.libraryOverride") ?: componentName

internal fun uniffiCheckContractApiVersion(lib: UniffiLib) {
    // Any other value, higher or lower, fails the check.
    val expected = 29
    val actual = lib.ffi_drasalor_core_uniffi_contract_version()
    if (actual != expected) throw RuntimeException("UniFFI contract version mismatch: bindings $expected, library $actual")
}

/**
 * Each uniffi_drasalor_core_checksum_<name> function must return the value listed beside it.
 */
private val uniffiApiChecksums = """
constructor_mafoldcore_open 12116
method_mafoldcore_active_langpack_json 24132
method_mafoldcore_active_language 25581
method_mafoldcore_conversations 20040
method_mafoldcore_conversations_json 93
method_mafoldcore_delete_messages 30724
method_mafoldcore_delete_messages_json 6835
method_mafoldcore_flags_enabled 6976
method_mafoldcore_flags_ingest 1868
method_mafoldcore_flags_overrides 20042
method_mafoldcore_flags_registry 10627
method_mafoldcore_flags_resolved 26438
method_mafoldcore_flags_set_override 3623
method_mafoldcore_langpack_loaded 29370
method_mafoldcore_last_channel 31978
method_mafoldcore_load_cached_language 32204
method_mafoldcore_load_channels 23917
method_mafoldcore_load_channels_json 13402
method_mafoldcore_load_conv_apps 30979
method_mafoldcore_load_conv_apps_json 29475
method_mafoldcore_messages 7469
method_mafoldcore_messages_json 14913
method_mafoldcore_plural 27584
method_mafoldcore_profile_cache 8588
method_mafoldcore_replace_conversations 31434
method_mafoldcore_replace_conversations_json 5551
method_mafoldcore_replace_messages 3829
method_mafoldcore_replace_messages_json 3779
method_mafoldcore_save_channels 18410
method_mafoldcore_save_channels_json 10687
method_mafoldcore_save_conv_apps 9882
method_mafoldcore_save_conv_apps_json 14537
method_mafoldcore_save_profile_cache 17665
method_mafoldcore_set_flags_dev 31816
method_mafoldcore_set_language 25709
method_mafoldcore_set_last_channel 13772
method_mafoldcore_t 5529
method_mafoldcore_thread 2664
method_mafoldcore_thread_json 1195
method_mafoldcore_upsert_account 14372
method_mafoldcore_upsert_account_json 5421
method_mafoldcore_upsert_conversation 4395
method_mafoldcore_upsert_conversation_json 18736
method_mafoldcore_upsert_message 24319
method_mafoldcore_upsert_message_json 2398
constructor_room_open 2796
method_room_apply_remote 1345
method_room_counter_value 22768
method_room_increment_counter 22090
method_room_put 5906
method_room_snapshot 12973
method_room_snapshot_json 18910
method_wshandle_close 4120
func_connect_ws 5585
func_core_version 32156
func_rpc 11520
func_vault_seal_for_devices 6258
method_wslistener_on_event 1896
""".trim().lines()

/**
 * Stops at the first mismatch, so the message names only one item.
 */
internal fun uniffiCheckApiChecksums(lib: UniffiLib) {
    for (line in uniffiApiChecksums) {
        // Each table line is a name and a number separated by a single space; destructuring takes
        // the first two parts.
        val (name, expected) = line.split(' ')
        // The checksum function is found by reflection from the name, so a table entry with no
        // matching method throws NoSuchMethodException. Each function returns a Short.
        val actual = UniffiLib::class.java.getMethod("uniffi_drasalor_core_checksum_$name").invoke(lib) as Short
        // The table value is converted with toShort, so a value outside the Short range would
        // throw NumberFormatException rather than mismatch.
        if (actual != expected.toShort()) throw RuntimeException("UniFFI API checksum mismatch: $name is $actual, expected $expected")
    }
}
