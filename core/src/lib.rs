//! drasalor_core: the app's Rust core, exported with the uniffi calling conventions the Kotlin
//! bindings in uniffi/drasalor_core expect (contract version 29).
mod ffi;
mod net;
mod room;
mod store;
#[cfg(test)]
mod tests;

use ffi::*;
use net::{Listener, WsHandle};
use room::Room;
use std::ffi::c_void;
use std::sync::Arc;
use store::*;
type RB = RustBuffer;

/// An exported call: objects come as Arc pointers (a clone this call consumes); `typed` calls
/// fail with CoreError::Db (status 1), the others with an internal error message (status 2).
macro_rules! export {
    ($c:ident: $ty:ty, $typed:literal, fn $name:ident($($a:ident: $t:ty),*) -> $r:ty $body:block) => {
        #[no_mangle]
        pub extern "C" fn $name(ptr: *const $ty, $($a: $t,)* st: &mut Status) -> $r {
            let $c = unsafe { Arc::from_raw(ptr) };
            call(st, $typed, move || $body)
        }
    };
    ($typed:literal, fn $name:ident($($a:ident: $t:ty),*) -> $r:ty $body:block) => {
        #[no_mangle]
        pub extern "C" fn $name($($a: $t,)* st: &mut Status) -> $r { call(st, $typed, move || $body) }
    };
}
/// clone/free of an Arc object pointer.
macro_rules! object { ($ty:ty, $clone:ident, $free:ident) => {
    #[no_mangle]
    pub extern "C" fn $clone(ptr: *const $ty, _st: &mut Status) -> *const $ty { unsafe { Arc::increment_strong_count(ptr) }; ptr }
    #[no_mangle]
    pub extern "C" fn $free(ptr: *const $ty, _st: &mut Status) { drop(unsafe { Arc::from_raw(ptr) }) }
} }
object!(Core, uniffi_drasalor_core_fn_clone_mafoldcore, uniffi_drasalor_core_fn_free_mafoldcore);
object!(Room, uniffi_drasalor_core_fn_clone_room, uniffi_drasalor_core_fn_free_room);
object!(WsHandle, uniffi_drasalor_core_fn_clone_wshandle, uniffi_drasalor_core_fn_free_wshandle);

// --- DrasalorCore
export!(true, fn uniffi_drasalor_core_fn_constructor_mafoldcore_open(path: RB) -> *const Core {
    Ok(Arc::into_raw(Arc::new(Core::open(&s(path)?)?))) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_active_langpack_json() -> RB { Ok(rs(c.active_langpack_json())) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_active_language() -> RB { Ok(rs(c.active_language())) });
export!(c: Core, true, fn uniffi_drasalor_core_fn_method_mafoldcore_conversations() -> RB { Ok(low(&c.conversations()?)) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_conversations_json() -> RB { Ok(rs(js(&c.conversations()?))) });
export!(c: Core, true, fn uniffi_drasalor_core_fn_method_mafoldcore_delete_messages(conv: RB, ids: RB) -> () {
    c.delete_messages(&s(conv)?, lift(ids)?) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_delete_messages_json(conv: RB, ids: RB) -> () {
    c.delete_messages(&s(conv)?, pj(&s(ids)?)?) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_flags_enabled(key: RB) -> i8 { Ok(c.flags_enabled(&s(key)?)? as i8) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_flags_ingest(state: RB) -> RB { Ok(rs(c.flags_ingest(&s(state)?)?)) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_flags_overrides() -> RB { Ok(rs(c.flags_overrides()?)) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_flags_registry() -> RB { Ok(rs(c.flags_registry()?)) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_flags_resolved() -> RB { Ok(rs(js(&c.flags_resolved()?))) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_flags_set_override(key: RB, value: RB) -> RB {
    Ok(rs(c.flags_set_override(&s(key)?, lift(value)?)?)) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_langpack_loaded() -> i8 { Ok(c.langpack_loaded() as i8) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_last_channel(conv: RB) -> RB {
    Ok(low(&c.get(&format!("last_channel:{}", s(conv)?))?)) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_load_cached_language() -> () { c.load_cached_language() });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_load_channels(conv: RB) -> RB {
    Ok(low(&c.load_list::<CoreChannel>("channels", &s(conv)?)?)) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_load_channels_json(conv: RB) -> RB {
    Ok(rs(js(&c.load_list::<CoreChannel>("channels", &s(conv)?)?))) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_load_conv_apps(conv: RB) -> RB {
    Ok(low(&c.load_list::<CoreConvApp>("apps", &s(conv)?)?)) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_load_conv_apps_json(conv: RB) -> RB {
    Ok(rs(js(&c.load_list::<CoreConvApp>("apps", &s(conv)?)?))) });
export!(c: Core, true, fn uniffi_drasalor_core_fn_method_mafoldcore_messages(conv: RB) -> RB { Ok(low(&c.messages(&s(conv)?)?)) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_messages_json(conv: RB) -> RB { Ok(rs(js(&c.messages(&s(conv)?)?))) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_plural(key: RB, n: f64, args: RB) -> RB {
    Ok(rs(c.plural(&s(key)?, n, lift(args)?)?)) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_profile_cache(key: RB) -> RB {
    Ok(low(&c.get(&format!("profile:{}", s(key)?))?)) });
export!(c: Core, true, fn uniffi_drasalor_core_fn_method_mafoldcore_replace_conversations(list: RB) -> () { c.replace_conversations(lift(list)?) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_replace_conversations_json(json: RB) -> () {
    c.replace_conversations(pj(&s(json)?)?) });
export!(c: Core, true, fn uniffi_drasalor_core_fn_method_mafoldcore_replace_messages(conv: RB, list: RB) -> () {
    c.replace_messages(&s(conv)?, lift(list)?) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_replace_messages_json(conv: RB, json: RB) -> () {
    c.replace_messages(&s(conv)?, pj(&s(json)?)?) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_save_channels(conv: RB, list: RB) -> () {
    c.save_list("channels", &s(conv)?, &lift::<Vec<CoreChannel>>(list)?, |x| x.order) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_save_channels_json(conv: RB, json: RB) -> () {
    c.save_list("channels", &s(conv)?, &pj::<Vec<CoreChannel>>(&s(json)?)?, |x| x.order) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_save_conv_apps(conv: RB, list: RB) -> () {
    c.save_list("apps", &s(conv)?, &lift::<Vec<CoreConvApp>>(list)?, |x| x.order) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_save_conv_apps_json(conv: RB, json: RB) -> () {
    c.save_list("apps", &s(conv)?, &pj::<Vec<CoreConvApp>>(&s(json)?)?, |x| x.order) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_save_profile_cache(key: RB, json: RB) -> () {
    c.set(&format!("profile:{}", s(key)?), Some(&s(json)?)) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_set_flags_dev(dev: i8) -> () { c.set_flags_dev(dev != 0) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_set_last_channel(conv: RB, channel: RB) -> () {
    c.set(&format!("last_channel:{}", s(conv)?), lift::<Option<String>>(channel)?.as_deref()) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_t(key: RB, args: RB) -> RB { Ok(rs(c.t(&s(key)?, lift(args)?)?)) });
export!(c: Core, true, fn uniffi_drasalor_core_fn_method_mafoldcore_thread(conv: RB, root: RB) -> RB {
    Ok(low(&c.thread(&s(conv)?, &s(root)?)?)) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_thread_json(conv: RB, root: RB) -> RB {
    Ok(rs(js(&c.thread(&s(conv)?, &s(root)?)?))) });
export!(c: Core, true, fn uniffi_drasalor_core_fn_method_mafoldcore_upsert_account(a: RB) -> () { c.upsert_account(lift(a)?) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_upsert_account_json(json: RB) -> () { c.upsert_account(pj(&s(json)?)?) });
export!(c: Core, true, fn uniffi_drasalor_core_fn_method_mafoldcore_upsert_conversation(v: RB) -> () { c.upsert_conversation(lift(v)?) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_upsert_conversation_json(json: RB) -> () {
    c.upsert_conversation(pj(&s(json)?)?) });
export!(c: Core, true, fn uniffi_drasalor_core_fn_method_mafoldcore_upsert_message(m: RB) -> () { c.upsert_message(lift(m)?).map(drop) });
export!(c: Core, false, fn uniffi_drasalor_core_fn_method_mafoldcore_upsert_message_json(json: RB) -> RB {
    Ok(rs(js(&c.upsert_message(pj(&s(json)?)?)?))) });
#[no_mangle]
pub extern "C" fn uniffi_drasalor_core_fn_method_mafoldcore_set_language(ptr: *const Core, base: RB, token: RB, code: RB) -> i64 {
    let c = unsafe { Arc::from_raw(ptr) };
    spawn(move || { c.set_language(&s(base)?, &s(token)?, &s(code)?)?; Ok(RB::default()) })
}

// --- Room
export!(false, fn uniffi_drasalor_core_fn_constructor_room_open(snapshot: RB, actor: RB) -> *const Room {
    Ok(Arc::into_raw(Arc::new(Room::open(lift(snapshot)?, s(actor)?)?))) });
export!(r: Room, false, fn uniffi_drasalor_core_fn_method_room_apply_remote(change: RB) -> i8 { Ok(r.apply_remote(&s(change)?)? as i8) });
export!(r: Room, false, fn uniffi_drasalor_core_fn_method_room_counter_value(key: RB) -> i64 { Ok(r.counter_value(&s(key)?)) });
export!(r: Room, false, fn uniffi_drasalor_core_fn_method_room_increment_counter(key: RB, by: i64) -> RB {
    Ok(rs(r.increment_counter(s(key)?, by))) });
export!(r: Room, false, fn uniffi_drasalor_core_fn_method_room_put(key: RB, json: RB) -> RB { Ok(rs(r.put(s(key)?, &s(json)?)?)) });
export!(r: Room, false, fn uniffi_drasalor_core_fn_method_room_snapshot() -> RB { Ok(low(&r.snapshot())) });
export!(r: Room, false, fn uniffi_drasalor_core_fn_method_room_snapshot_json() -> RB { Ok(rs(r.snapshot_json())) });

// --- WebSocket, rpc, vault, version
export!(w: WsHandle, false, fn uniffi_drasalor_core_fn_method_wshandle_close() -> () { Ok(w.close()) });
#[no_mangle]
pub extern "C" fn uniffi_drasalor_core_fn_init_callback_vtable_wslistener(vtable: *mut net::VTable) {
    net::VTABLE.store(vtable, std::sync::atomic::Ordering::SeqCst)
}
export!(true, fn uniffi_drasalor_core_fn_func_connect_ws(url: RB, listener: u64) -> *const WsHandle {
    let l = Listener(listener);
    Ok(Arc::into_raw(Arc::new(net::connect_ws(&s(url)?, l)?))) });
export!(false, fn uniffi_drasalor_core_fn_func_core_version() -> RB { Ok(rs(env!("CARGO_PKG_VERSION").into())) });
#[no_mangle]
pub extern "C" fn uniffi_drasalor_core_fn_func_rpc(base: RB, token: RB, method: RB, body: RB) -> i64 {
    spawn(move || Ok(rs(net::rpc(&s(base)?, &s(token)?, &s(method)?, &s(body)?)?)))
}
export!(true, fn uniffi_drasalor_core_fn_func_vault_seal_for_devices(recipients: RB, payload: RB) -> RB {
    Ok(rs(net::vault_seal(&s(recipients)?, &s(payload)?)?)) });

// --- RustBuffer management
export!(false, fn ffi_drasalor_core_rustbuffer_alloc(size: u64) -> RB { Ok(RB::from_vec(vec![0; size as usize])) });
export!(false, fn ffi_drasalor_core_rustbuffer_from_bytes(b: ForeignBytes) -> RB {
    Ok(RB::from_vec(if b.data.is_null() { vec![] } else { unsafe { std::slice::from_raw_parts(b.data, b.len as usize) }.to_vec() })) });
export!(false, fn ffi_drasalor_core_rustbuffer_free(b: RB) -> () { Ok(drop(b)) });
export!(false, fn ffi_drasalor_core_rustbuffer_reserve(b: RB, additional: u64) -> RB {
    let mut v = b.into_vec(); v.reserve(additional as usize); Ok(RB::from_vec(v)) });

// --- futures (only void and rust_buffer futures are ever created)
macro_rules! futures { ($($t:ty: $poll:ident $cancel:ident $free:ident $complete:ident;)*) => { $(
    #[no_mangle] pub extern "C" fn $poll(h: i64, cb: extern "C" fn(u64, i8), data: u64) { poll(h, cb, data) }
    #[no_mangle] pub extern "C" fn $cancel(h: i64) { cancel(h) }
    #[no_mangle] pub extern "C" fn $free(h: i64) { free(h) }
    #[no_mangle] pub extern "C" fn $complete(h: i64, st: &mut Status) -> $t { let _v = complete(h, st); <$t as Zero>::zero() }
)* } }
futures! {
    u8: ffi_drasalor_core_rust_future_poll_u8 ffi_drasalor_core_rust_future_cancel_u8 ffi_drasalor_core_rust_future_free_u8 ffi_drasalor_core_rust_future_complete_u8;
    i8: ffi_drasalor_core_rust_future_poll_i8 ffi_drasalor_core_rust_future_cancel_i8 ffi_drasalor_core_rust_future_free_i8 ffi_drasalor_core_rust_future_complete_i8;
    u16: ffi_drasalor_core_rust_future_poll_u16 ffi_drasalor_core_rust_future_cancel_u16 ffi_drasalor_core_rust_future_free_u16 ffi_drasalor_core_rust_future_complete_u16;
    i16: ffi_drasalor_core_rust_future_poll_i16 ffi_drasalor_core_rust_future_cancel_i16 ffi_drasalor_core_rust_future_free_i16 ffi_drasalor_core_rust_future_complete_i16;
    u32: ffi_drasalor_core_rust_future_poll_u32 ffi_drasalor_core_rust_future_cancel_u32 ffi_drasalor_core_rust_future_free_u32 ffi_drasalor_core_rust_future_complete_u32;
    i32: ffi_drasalor_core_rust_future_poll_i32 ffi_drasalor_core_rust_future_cancel_i32 ffi_drasalor_core_rust_future_free_i32 ffi_drasalor_core_rust_future_complete_i32;
    u64: ffi_drasalor_core_rust_future_poll_u64 ffi_drasalor_core_rust_future_cancel_u64 ffi_drasalor_core_rust_future_free_u64 ffi_drasalor_core_rust_future_complete_u64;
    i64: ffi_drasalor_core_rust_future_poll_i64 ffi_drasalor_core_rust_future_cancel_i64 ffi_drasalor_core_rust_future_free_i64 ffi_drasalor_core_rust_future_complete_i64;
    f32: ffi_drasalor_core_rust_future_poll_f32 ffi_drasalor_core_rust_future_cancel_f32 ffi_drasalor_core_rust_future_free_f32 ffi_drasalor_core_rust_future_complete_f32;
    f64: ffi_drasalor_core_rust_future_poll_f64 ffi_drasalor_core_rust_future_cancel_f64 ffi_drasalor_core_rust_future_free_f64 ffi_drasalor_core_rust_future_complete_f64;
    *const c_void: ffi_drasalor_core_rust_future_poll_pointer ffi_drasalor_core_rust_future_cancel_pointer ffi_drasalor_core_rust_future_free_pointer ffi_drasalor_core_rust_future_complete_pointer;
    (): ffi_drasalor_core_rust_future_poll_void ffi_drasalor_core_rust_future_cancel_void ffi_drasalor_core_rust_future_free_void ffi_drasalor_core_rust_future_complete_void;
}
#[no_mangle] pub extern "C" fn ffi_drasalor_core_rust_future_poll_rust_buffer(h: i64, cb: extern "C" fn(u64, i8), data: u64) { poll(h, cb, data) }
#[no_mangle] pub extern "C" fn ffi_drasalor_core_rust_future_cancel_rust_buffer(h: i64) { cancel(h) }
#[no_mangle] pub extern "C" fn ffi_drasalor_core_rust_future_free_rust_buffer(h: i64) { free(h) }
#[no_mangle] pub extern "C" fn ffi_drasalor_core_rust_future_complete_rust_buffer(h: i64, st: &mut Status) -> RB { complete(h, st) }

// --- API checksums and contract version checked by the bindings at load
macro_rules! checksums { ($($name:ident = $v:literal,)*) => { $(#[no_mangle] pub extern "C" fn $name() -> u16 { $v })* } }
checksums! {
    uniffi_drasalor_core_checksum_constructor_mafoldcore_open = 12116,
    uniffi_drasalor_core_checksum_method_mafoldcore_active_langpack_json = 24132,
    uniffi_drasalor_core_checksum_method_mafoldcore_active_language = 25581,
    uniffi_drasalor_core_checksum_method_mafoldcore_conversations = 20040,
    uniffi_drasalor_core_checksum_method_mafoldcore_conversations_json = 93,
    uniffi_drasalor_core_checksum_method_mafoldcore_delete_messages = 30724,
    uniffi_drasalor_core_checksum_method_mafoldcore_delete_messages_json = 6835,
    uniffi_drasalor_core_checksum_method_mafoldcore_flags_enabled = 6976,
    uniffi_drasalor_core_checksum_method_mafoldcore_flags_ingest = 1868,
    uniffi_drasalor_core_checksum_method_mafoldcore_flags_overrides = 20042,
    uniffi_drasalor_core_checksum_method_mafoldcore_flags_registry = 10627,
    uniffi_drasalor_core_checksum_method_mafoldcore_flags_resolved = 26438,
    uniffi_drasalor_core_checksum_method_mafoldcore_flags_set_override = 3623,
    uniffi_drasalor_core_checksum_method_mafoldcore_langpack_loaded = 29370,
    uniffi_drasalor_core_checksum_method_mafoldcore_last_channel = 31978,
    uniffi_drasalor_core_checksum_method_mafoldcore_load_cached_language = 32204,
    uniffi_drasalor_core_checksum_method_mafoldcore_load_channels = 23917,
    uniffi_drasalor_core_checksum_method_mafoldcore_load_channels_json = 13402,
    uniffi_drasalor_core_checksum_method_mafoldcore_load_conv_apps = 30979,
    uniffi_drasalor_core_checksum_method_mafoldcore_load_conv_apps_json = 29475,
    uniffi_drasalor_core_checksum_method_mafoldcore_messages = 7469,
    uniffi_drasalor_core_checksum_method_mafoldcore_messages_json = 14913,
    uniffi_drasalor_core_checksum_method_mafoldcore_plural = 27584,
    uniffi_drasalor_core_checksum_method_mafoldcore_profile_cache = 8588,
    uniffi_drasalor_core_checksum_method_mafoldcore_replace_conversations = 31434,
    uniffi_drasalor_core_checksum_method_mafoldcore_replace_conversations_json = 5551,
    uniffi_drasalor_core_checksum_method_mafoldcore_replace_messages = 3829,
    uniffi_drasalor_core_checksum_method_mafoldcore_replace_messages_json = 3779,
    uniffi_drasalor_core_checksum_method_mafoldcore_save_channels = 18410,
    uniffi_drasalor_core_checksum_method_mafoldcore_save_channels_json = 10687,
    uniffi_drasalor_core_checksum_method_mafoldcore_save_conv_apps = 9882,
    uniffi_drasalor_core_checksum_method_mafoldcore_save_conv_apps_json = 14537,
    uniffi_drasalor_core_checksum_method_mafoldcore_save_profile_cache = 17665,
    uniffi_drasalor_core_checksum_method_mafoldcore_set_flags_dev = 31816,
    uniffi_drasalor_core_checksum_method_mafoldcore_set_language = 25709,
    uniffi_drasalor_core_checksum_method_mafoldcore_set_last_channel = 13772,
    uniffi_drasalor_core_checksum_method_mafoldcore_t = 5529,
    uniffi_drasalor_core_checksum_method_mafoldcore_thread = 2664,
    uniffi_drasalor_core_checksum_method_mafoldcore_thread_json = 1195,
    uniffi_drasalor_core_checksum_method_mafoldcore_upsert_account = 14372,
    uniffi_drasalor_core_checksum_method_mafoldcore_upsert_account_json = 5421,
    uniffi_drasalor_core_checksum_method_mafoldcore_upsert_conversation = 4395,
    uniffi_drasalor_core_checksum_method_mafoldcore_upsert_conversation_json = 18736,
    uniffi_drasalor_core_checksum_method_mafoldcore_upsert_message = 24319,
    uniffi_drasalor_core_checksum_method_mafoldcore_upsert_message_json = 2398,
    uniffi_drasalor_core_checksum_constructor_room_open = 2796,
    uniffi_drasalor_core_checksum_method_room_apply_remote = 1345,
    uniffi_drasalor_core_checksum_method_room_counter_value = 22768,
    uniffi_drasalor_core_checksum_method_room_increment_counter = 22090,
    uniffi_drasalor_core_checksum_method_room_put = 5906,
    uniffi_drasalor_core_checksum_method_room_snapshot = 12973,
    uniffi_drasalor_core_checksum_method_room_snapshot_json = 18910,
    uniffi_drasalor_core_checksum_method_wshandle_close = 4120,
    uniffi_drasalor_core_checksum_func_connect_ws = 5585,
    uniffi_drasalor_core_checksum_func_core_version = 32156,
    uniffi_drasalor_core_checksum_func_rpc = 11520,
    uniffi_drasalor_core_checksum_func_vault_seal_for_devices = 6258,
    uniffi_drasalor_core_checksum_method_wslistener_on_event = 1896,
}
#[no_mangle]
pub extern "C" fn ffi_drasalor_core_uniffi_contract_version() -> u32 { 29 }
