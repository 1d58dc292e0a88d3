//! Backend rpc, the WebSocket client and the vault seal.
use crate::ffi::{RustBuffer, Status, R, E};
use crate::store::{http, js, pj};
use ring::{aead, agreement, hkdf, rand::{SecureRandom, SystemRandom}};
use serde::{Deserialize, Serialize};
use sha1::{Digest, Sha1};
use std::io::{BufRead, BufReader, Read, Write};
use std::net::{Shutdown, TcpStream};
use std::sync::atomic::{AtomicPtr, Ordering};
use std::sync::Arc;

/// POST {base}/rpc/{method} with the bearer token and the JSON body; returns the response body.
pub fn rpc(base: &str, token: &str, method: &str, body: &str) -> R<String> {
    let url = format!("{}/rpc/{}", base.trim_end_matches('/'), method);
    http(ureq::post(&url).set("Authorization", &format!("Bearer {token}")).set("Content-Type", "application/json").send_string(body))
}

// --- WebSocket listener callback interface (the foreign side lifts and frees the text buffer)
#[repr(C)]
pub struct VTable {
    on_event: extern "C" fn(u64, RustBuffer, *mut std::ffi::c_void, *mut Status),
    free: extern "C" fn(u64),
}
pub static VTABLE: AtomicPtr<VTable> = AtomicPtr::new(std::ptr::null_mut());
fn vtable<'a>() -> Option<&'a VTable> { unsafe { VTABLE.load(Ordering::SeqCst).as_ref() } }

/// A foreign listener handle, released through the vtable when dropped.
pub struct Listener(pub u64);
impl Listener {
    fn event(&self, text: String) {
        if let Some(vt) = vtable() {
            let (mut out, mut st) = (0u8, Status::default());
            (vt.on_event)(self.0, RustBuffer::from_vec(text.into_bytes()), &mut out as *mut u8 as _, &mut st);
        }
    }
}
impl Drop for Listener {
    fn drop(&mut self) { if let Some(vt) = vtable() { (vt.free)(self.0) } }
}

pub struct WsHandle(TcpStream);
impl WsHandle {
    pub fn close(&self) { let _ = self.0.shutdown(Shutdown::Both); }
}

trait Stream: Read + Write + Send {}
impl<T: Read + Write + Send> Stream for T {}

/// Connects to ws:// or wss:// and hands every text message to the listener from a reader thread.
pub fn connect_ws(url: &str, l: Listener) -> R<WsHandle> {
    let (tls, rest) = match url.split_once("://") {
        Some(("ws", r)) => (false, r),
        Some(("wss", r)) => (true, r),
        _ => return Err(E(format!("not a ws:// or wss:// url: {url}"))),
    };
    let i = rest.find(|c| c == '/' || c == '?').unwrap_or(rest.len());
    let (auth, path) = (&rest[..i], if rest[i..].starts_with('/') { rest[i..].to_string() } else { format!("/{}", &rest[i..]) });
    let (host, port) = match auth.rsplit_once(':') {
        Some((h, p)) => (h, p.parse::<u16>()?),
        None => (auth, if tls { 443 } else { 80 }),
    };
    let tcp = TcpStream::connect((host, port))?;
    let sock = tcp.try_clone()?;
    let mut s: Box<dyn Stream> = if tls {
        let mut roots = rustls::RootCertStore::empty();
        for c in rustls_native_certs::load_native_certs()? { let _ = roots.add(&rustls::Certificate(c.0)); }
        let cfg = rustls::ClientConfig::builder().with_safe_defaults().with_root_certificates(roots).with_no_client_auth();
        let conn = rustls::ClientConnection::new(Arc::new(cfg), host.try_into()?)?;
        Box::new(rustls::StreamOwned::new(conn, tcp))
    } else {
        Box::new(tcp)
    };
    let key = base64::encode(rand::random::<[u8; 16]>());
    write!(s, "GET {path} HTTP/1.1\r\nHost: {auth}\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\
        Sec-WebSocket-Key: {key}\r\nSec-WebSocket-Version: 13\r\n\r\n")?;
    s.flush()?;
    let mut r = BufReader::new(s);
    let accept = base64::encode(Sha1::digest(format!("{key}258EAFA5-E914-47DA-95CA-C5AB0DC85B11")));
    let (mut status, mut ok) = (String::new(), false);
    r.read_line(&mut status)?;
    loop {
        let mut line = String::new();
        if r.read_line(&mut line)? == 0 || line.trim().is_empty() { break }
        if let Some((k, v)) = line.split_once(':') { ok |= k.eq_ignore_ascii_case("sec-websocket-accept") && v.trim() == accept }
    }
    if !status.starts_with("HTTP/1.1 101") || !ok { return Err(E(format!("websocket handshake failed: {}", status.trim()))) }
    std::thread::spawn(move || read_loop(r, l));
    Ok(WsHandle(sock))
}

fn read_loop(mut r: impl Read, l: Listener) {
    let (mut msg, mut kind) = (Vec::new(), 0);
    while let Ok((fin, op, data)) = frame(&mut r) {
        match op {
            0..=2 => {
                if op != 0 { kind = op; msg.clear() }
                msg.extend(data);
                if fin && kind == 1 { l.event(String::from_utf8_lossy(&msg).into_owned()) }
            }
            8 => break,
            _ => {}
        }
    }
}

fn frame(r: &mut impl Read) -> std::io::Result<(bool, u8, Vec<u8>)> {
    let mut h = [0u8; 2];
    r.read_exact(&mut h)?;
    let len = match h[1] & 0x7f {
        126 => { let mut b = [0u8; 2]; r.read_exact(&mut b)?; u16::from_be_bytes(b) as usize }
        127 => { let mut b = [0u8; 8]; r.read_exact(&mut b)?; u64::from_be_bytes(b) as usize }
        n => n as usize,
    };
    let mut mask = [0u8; 4];
    if h[1] & 0x80 != 0 { r.read_exact(&mut mask)? }
    let mut data = vec![0u8; len];
    r.read_exact(&mut data)?;
    data.iter_mut().enumerate().for_each(|(i, b)| *b ^= mask[i % 4]);
    Ok((h[0] & 0x80 != 0, h[0] & 0x0f, data))
}

// --- vault seal
#[derive(Deserialize)]
#[serde(rename_all = "camelCase")]
struct Recipient { device_id: String, public_key: String }
#[derive(Serialize)]
#[serde(rename_all = "camelCase")]
struct Sealed { device_id: String, ephemeral_public_key: String, nonce: String, ciphertext: String }

/// Seals payloadJson to each [{deviceId, publicKey}] (base64 X25519): ephemeral X25519, HKDF-SHA256
/// (salt = ephemeral public key || recipient public key, info = "vault-seal"), ChaCha20-Poly1305
/// (ciphertext || tag, no AAD). Returns [{deviceId, ephemeralPublicKey, nonce, ciphertext}] in base64.
pub fn vault_seal(recipients: &str, payload: &str) -> R<String> {
    let list: Vec<Recipient> = pj(recipients)?;
    pj::<serde_json::Value>(payload)?;
    let rng = SystemRandom::new();
    let boxes = list.into_iter().map(|r| {
        let peer = base64::decode(&r.public_key)?;
        if peer.len() != 32 { return Err(E(format!("publicKey of {} is not an X25519 key", r.device_id))) }
        let eph = agreement::EphemeralPrivateKey::generate(&agreement::X25519, &rng)?;
        let epub = eph.compute_public_key()?.as_ref().to_vec();
        let salt = [&epub[..], &peer[..]].concat();
        let key = agreement::agree_ephemeral(eph, &agreement::UnparsedPublicKey::new(&agreement::X25519, &peer),
            ring::error::Unspecified, |shared| {
                let prk = hkdf::Salt::new(hkdf::HKDF_SHA256, &salt).extract(shared);
                Ok(aead::LessSafeKey::new(prk.expand(&[b"vault-seal"], &aead::CHACHA20_POLY1305)?.into()))
            })?;
        let mut nonce = [0u8; 12];
        rng.fill(&mut nonce)?;
        let mut data = payload.as_bytes().to_vec();
        key.seal_in_place_append_tag(aead::Nonce::assume_unique_for_key(nonce), aead::Aad::empty(), &mut data)?;
        Ok(Sealed { device_id: r.device_id, ephemeral_public_key: base64::encode(epub), nonce: base64::encode(nonce), ciphertext: base64::encode(data) })
    }).collect::<R<Vec<_>>>()?;
    Ok(js(&boxes))
}
