//! uniffi calling conventions: RustBuffer, call status, byte layout (big-endian, i32 lengths,
//! i8 option tags), futures driven by poll/complete/cancel/free.
use std::panic::{catch_unwind, AssertUnwindSafe};
use std::sync::{Arc, Mutex};

/// Error carried to the caller: code 1 (CoreError::Db) for typed calls, else code 2 (internal).
#[derive(Debug)]
pub struct E(pub String);
impl<T: std::fmt::Display> From<T> for E {
    fn from(e: T) -> E { E(e.to_string()) }
}
pub type R<T> = Result<T, E>;

/// Owned by whoever holds it: arguments are freed by Rust, results by the caller (rustbuffer_free).
#[repr(C)]
pub struct RustBuffer { pub capacity: u64, pub len: u64, pub data: *mut u8 }
unsafe impl Send for RustBuffer {}
impl Default for RustBuffer {
    fn default() -> Self { RustBuffer { capacity: 0, len: 0, data: std::ptr::null_mut() } }
}
impl RustBuffer {
    pub fn from_vec(mut v: Vec<u8>) -> Self {
        if v.capacity() == 0 { v.reserve(1) } // never hand out a dangling data pointer
        let mut v = std::mem::ManuallyDrop::new(v);
        RustBuffer { capacity: v.capacity() as u64, len: v.len() as u64, data: v.as_mut_ptr() }
    }
    pub fn into_vec(self) -> Vec<u8> {
        let b = std::mem::ManuallyDrop::new(self);
        if b.data.is_null() { return Vec::new() }
        unsafe { Vec::from_raw_parts(b.data, b.len as usize, b.capacity as usize) }
    }
}
impl Drop for RustBuffer {
    fn drop(&mut self) { drop(std::mem::take(self).into_vec()) }
}

#[repr(C)]
pub struct ForeignBytes { pub len: i32, pub data: *const u8 }

#[repr(C)]
#[derive(Default)]
pub struct Status { pub code: i8, pub error_buf: RustBuffer }

/// Value returned when a call fails.
pub trait Zero { fn zero() -> Self; }
macro_rules! zero { ($($t:ty),*) => { $(impl Zero for $t { fn zero() -> Self { Default::default() } })* } }
zero!((), i8, u8, i16, u16, i32, u32, i64, u64, f32, f64, RustBuffer);
impl<T> Zero for *const T { fn zero() -> Self { std::ptr::null() } }
impl<T> Zero for *mut T { fn zero() -> Self { std::ptr::null_mut() } }

/// Runs f, writing failures into the status (typed: CoreError::Db; otherwise / panics: internal).
pub fn call<T: Zero>(st: &mut Status, typed: bool, f: impl FnOnce() -> R<T>) -> T {
    let (code, msg) = match catch_unwind(AssertUnwindSafe(f)) {
        Ok(Ok(v)) => return v,
        Ok(Err(E(m))) => (if typed { 1 } else { 2 }, m),
        Err(p) => (2, p.downcast_ref::<&str>().map(|s| s.to_string())
            .or_else(|| p.downcast_ref::<String>().cloned()).unwrap_or_else(|| "panic".into())),
    };
    let mut b = Vec::new();
    if code == 1 { 1i32.put(&mut b); msg.put(&mut b) } else { b = msg.into_bytes() }
    *st = Status { code, error_buf: RustBuffer::from_vec(b) };
    T::zero()
}

/// Serialized form, as the Kotlin FfiConverters read and write it.
pub trait Ffi: Sized {
    fn put(&self, b: &mut Vec<u8>);
    fn get(r: &mut &[u8]) -> R<Self>;
}
fn take<'a>(r: &mut &'a [u8], n: usize) -> R<&'a [u8]> {
    if r.len() < n { return Err(E("buffer too short".into())) }
    let (a, b) = r.split_at(n);
    *r = b;
    Ok(a)
}
macro_rules! num { ($($t:ty),*) => { $(impl Ffi for $t {
    fn put(&self, b: &mut Vec<u8>) { b.extend_from_slice(&self.to_be_bytes()) }
    fn get(r: &mut &[u8]) -> R<Self> { Ok(<$t>::from_be_bytes(take(r, std::mem::size_of::<$t>())?.try_into().unwrap())) }
})* } }
num!(u8, i8, i32, u32, i64, u64);
impl Ffi for bool {
    fn put(&self, b: &mut Vec<u8>) { (*self as i8).put(b) }
    fn get(r: &mut &[u8]) -> R<Self> { Ok(i8::get(r)? != 0) }
}
impl Ffi for String {
    fn put(&self, b: &mut Vec<u8>) { (self.len() as i32).put(b); b.extend_from_slice(self.as_bytes()) }
    fn get(r: &mut &[u8]) -> R<Self> { let n = i32::get(r)? as usize; Ok(String::from_utf8(take(r, n)?.to_vec())?) }
}
impl<T: Ffi> Ffi for Option<T> {
    fn put(&self, b: &mut Vec<u8>) { match self { None => 0i8.put(b), Some(v) => { 1i8.put(b); v.put(b) } } }
    fn get(r: &mut &[u8]) -> R<Self> { Ok(if i8::get(r)? == 0 { None } else { Some(T::get(r)?) }) }
}
impl<T: Ffi> Ffi for Vec<T> {
    fn put(&self, b: &mut Vec<u8>) { (self.len() as i32).put(b); self.iter().for_each(|x| x.put(b)) }
    fn get(r: &mut &[u8]) -> R<Self> { (0..i32::get(r)?).map(|_| T::get(r)).collect() }
}

/// A top-level string is the buffer's raw UTF-8 bytes; everything else is the Ffi layout.
pub fn s(b: RustBuffer) -> R<String> { Ok(String::from_utf8(b.into_vec())?) }
pub fn rs(s: String) -> RustBuffer { RustBuffer::from_vec(s.into_bytes()) }
pub fn lift<T: Ffi>(b: RustBuffer) -> R<T> { let v = b.into_vec(); T::get(&mut &v[..]) }
pub fn low<T: Ffi>(v: &T) -> RustBuffer { let mut b = Vec::new(); v.put(&mut b); RustBuffer::from_vec(b) }

/// A future handle: the work runs on its own thread; poll calls back (ready = 0) once it is done.
type Cont = extern "C" fn(u64, i8);
#[derive(Default)]
pub struct Fut(Mutex<(Option<(Status, RustBuffer)>, Option<(Cont, u64)>)>);
impl Fut {
    fn finish(&self, st: Status, v: RustBuffer) {
        let cb = { let mut g = self.0.lock().unwrap(); if g.0.is_none() { g.0 = Some((st, v)) } g.1.take() };
        if let Some((cb, d)) = cb { cb(d, 0) }
    }
}
pub fn spawn(f: impl FnOnce() -> R<RustBuffer> + Send + 'static) -> i64 {
    let fut = Arc::new(Fut::default());
    let f2 = fut.clone();
    std::thread::spawn(move || { let mut st = Status::default(); let v = call(&mut st, true, f); f2.finish(st, v) });
    Arc::into_raw(fut) as i64
}
fn fut<'a>(h: i64) -> &'a Fut { unsafe { &*(h as *const Fut) } }
pub fn poll(h: i64, cb: Cont, data: u64) {
    { let mut g = fut(h).0.lock().unwrap(); if g.0.is_none() { g.1 = Some((cb, data)); return } }
    cb(data, 0)
}
pub fn cancel(h: i64) { fut(h).finish(Status { code: 2, error_buf: rs("cancelled".into()) }, RustBuffer::default()) }
pub fn complete(h: i64, out: &mut Status) -> RustBuffer {
    match fut(h).0.lock().unwrap().0.take() {
        Some((st, v)) => { *out = st; v }
        None => { *out = Status { code: 2, error_buf: rs("future not ready".into()) }; RustBuffer::default() }
    }
}
pub fn free(h: i64) { drop(unsafe { Arc::from_raw(h as *const Fut) }) }
